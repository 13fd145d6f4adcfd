/*
 * A Trace subtype whose getTableName reports TB_SERVER_ERROR_LOG; the int constructor passes the
 * trace id on to Trace.
 */
package veltarel.util;

public class ServerErrorLog extends Trace {

	public ServerErrorLog() {
		super();
	}
	public ServerErrorLog(int iTraceId) {
		super(iTraceId);
	}
	
	public String getTableName() {
		return _tableName;
	}
	private final String _tableName = "TB_SERVER_ERROR_LOG";
}
