/*
 * Creates a table with only a number(10) FID column and a primary key, and no geometry; an already
 * existing table is reused when it has an FID column.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.VeltarelException;

public class AttributeFeatureTable extends AbstractFeatureTable {

	public AttributeFeatureTable(String tableName) {
		super(tableName);
	}

	@Override
	protected void createTable() throws SQLException, VeltarelException {
		String sql = "create table " + getName() + " (fid number(10))";

		try {
			SqlExecuter.executeDDLSql(sql);
		} catch (SQLException e) {
			// 955: name already used; accepted if the existing table has the FID column
			if (e.getErrorCode() != SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT || !this.getColumnNames().containsKey("FID")) { 
				throw e;
            }
		}
		// Reached both after a fresh create and after an accepted existing table.
		createPrimaryKey();
	}

}
