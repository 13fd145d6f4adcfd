/*
 * A Trace subtype whose getTableName reports TB_ERROR_LOG.
 */
package veltarel.util;

public class ErrorLog extends Trace {

	public String getTableName() {
		return _tableName;
	}
	
	private String _tableName = "TB_ERROR_LOG";
}
