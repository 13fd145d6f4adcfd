package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import veltarel.feature.AbstractFeatureClass;
import veltarel.util.DbConn;

/**
 * Removes navigation controls that refer to a column or feature type name.
 */
public class TbGnControl {
	/**
	 * delete the reference to the given column name (inside a navigation object control)
	 */
	public static void deleteFor(AbstractFeatureClass fc, String columnNameOrFtypeName) throws SQLException {
		deleteFor(fc.getName(), columnNameOrFtypeName);
	}
	/**
	 * The table name is upper-cased to match TB_GN_DIALOG.TABLENAME, but the column name is
	 * compared exactly as given, so its case must match the stored value.
	 */
	public static void deleteFor(String dbTableName, String columnNameOrFTypeName) throws SQLException{
		String sqlDeleteGnControl = "delete from TB_GN_CONTROL where COLUMNNAME =? and DIALOG_ID"
			+ " IN (select id from TB_GN_DIALOG where TABLENAME=?)";
		PreparedStatement psDeleteGnControl = null; 
		try{
			psDeleteGnControl = DbConn.getConnection().prepareStatement(sqlDeleteGnControl);
			psDeleteGnControl.setString(1, columnNameOrFTypeName);
			psDeleteGnControl.setString(2, dbTableName.toUpperCase());
			psDeleteGnControl.execute();
		}finally{
			//try to close the statement, if it's still open
			try{
				if (psDeleteGnControl != null) {
					psDeleteGnControl.close();
				}
			}catch (SQLException sqlEx){}
		}
	}
}
