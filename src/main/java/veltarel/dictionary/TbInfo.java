/*
 * Keeps an in-memory cache of TB_INFO settings and reads and writes that table. A static map keyed
 * by row id holds either the text or the number of each row. fillHashMap loads the map from the
 * table, and readValue answers reads from it, reloading the whole table on a miss or when the
 * caller asks for a refresh. The insert and update methods write straight to the table and leave
 * the map alone, so a changed value of a cached id is seen only after a refresh or a call to
 * insertHashMap or deleteFromHashMap. getTriggerText supplies SQL for a table trigger that calls
 * procedures with those two names.
 */
package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import veltarel.management.ManagementException;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelExceptionCode;

/**
 * TB_INFO access 
 * 
 */
public class TbInfo {
	
	/**
	 * Shared by every instance and by the static methods. Keys are Long row ids, and values are
	 * either a String (VALUE_CHAR) or a Double (VALUE_NUMBER).
	 */
	private static HashMap infoValues = new HashMap(128);
	/**
	 * Row ids in TB_INFO, used as the id argument of the read and write methods.
	 */
	public static final int  TB_INFO_VELTAREL_STRUCT_VERSION = 1001;
	public static final int  TB_INFO_VELTAREL_TBSYS_NAME = 1002;
	public static final int  TB_INFO_VELTAREL_INDEX_TABLESPACE = 1003;
	public static final int  TB_INFO_JAVA_VM_MEMORY_SIZE = 1020;

	public static final int  TB_INFO_DEFAULT_SRID = 1004;
	public static final int  TB_INFO_DEFAULT_TOLERANCE = 1005;
	public static final int  TB_INFO_DEFAULT_DIMENSION = 1006;
	public static final int  TB_INFO_DEFAULT_MIN_X = 1007;
	public static final int  TB_INFO_DEFAULT_MIN_Y = 1008;
	public static final int  TB_INFO_DEFAULT_MIN_Z = 1009;
	public static final int  TB_INFO_DEFAULT_MAX_X = 1010;
	public static final int  TB_INFO_DEFAULT_MAX_Y = 1011;
	public static final int  TB_INFO_DEFAULT_MAX_Z = 1012;
	public static final int  TB_INFO_DEFAULT_ORIENTATION = 1016;

	public static final int  TB_INFO_FEATURE_LOCKING_TYPE =1031;

	
	/**
	 * Adds or overwrites an entry for each row that has a value. It never clears the map, so an id
	 * whose row was deleted stays cached unless deleteFromHashMap removes it.
	 */
	public static void fillHashMap( ) throws SQLException {
		//read the table and fill the hashmap
		String sql = "select id, value_char, value_number from tb_info " +
				"where value_char is not null or value_number is not null";
		PreparedStatement psQuery;
		ResultSet rs;
		psQuery = DbConn.getConnection().prepareStatement(sql);
		

		try{
			rs = psQuery.executeQuery(); 
			try{
				while (rs.next()) {
					// If a row has both columns set, the number put below replaces this text, so
					// the map keeps the Double.
					if (rs.getString("value_char") != null){
						infoValues.put(new Long(rs.getLong("ID")), rs.getString("value_char"));
					}
					if (rs.getString("value_number") != null){
						infoValues.put(new Long(rs.getLong("ID")), new Double(rs.getDouble("value_number")));
					}
				}
			}finally{
				rs.close();
			}
		}catch (SQLException e) {
			// Wraps the failure together with the SQL text. The finally clause still closes the
			// statement.
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		}finally{
			psQuery.close();
		}

	}
	
	/**
	 * Updates the cache only and does not write to TB_INFO. A later read returns this value until
	 * fillHashMap overwrites it from the table.
	 */
	public static void insertHashMap( int id , String value ) {
		infoValues.put(new Long(id), value);
	}

	public static void insertHashMap( int id , double value ) {
		infoValues.put(new Long(id), new Double(value));
	}

	public static void deleteFromHashMap( int id ) {
		infoValues.remove(new Long(id));
	}


	/**
	 * Returns DDL for a row trigger on TB_INFO. After an insert or an update of VALUE_CHAR or
	 * VALUE_NUMBER, the trigger passes the text if it is set, otherwise the number, to
	 * INSERTHASHMAP. After a delete, it passes the old id to DELETEFROMHASHMAP.
	 */
	public static String getTriggerText( ) {
		
		return "CREATE OR REPLACE TRIGGER TB_INFO_AIU " + 
								  "\nAFTER DELETE OR INSERT OR UPDATE OF VALUE_CHAR ,VALUE_NUMBER " + 
								  "\nON TB_INFO " + 	 
								  "\nREFERENCING NEW AS New OLD AS Old " + 	 
								  "\nFOR EACH ROW " + 	 
								  "\nDECLARE " + 	 
								  "\n/****************************************************************************** " + 	 
								  "\nNAME:       TB_INFO_AIU " + 	 
								  "\nPURPOSE:    Update the java in memory values of TB_INFO " + 
								  "\n " + 
								  "\nREVISIONS: " + 	 
								  "\nVer        Date        Author           Description " + 
								  "\n---------  ----------  ---------------  ------------------------------------ " + 	 
								  "\n1.0        9/13/2007               XYZ  Created this trigger. " + 
								  "\n1.1        9/14/2007               XYZ  update of the HashMap is not necessary, the put updates the value automatically " + 
								  "\n1.2        3/20/2008\t\t\t\tXYZ\t Pass the number values of the table as numbers to the stored procedure " + 
								  "\n " + 
								  "\nNOTES: " + 
								  "\n " + 
								  "\nObject Name:     TB_INFO_AIU " + 
								  "\nSysdate:         9/14/2007 " + 
								  "\nTable Name:      TB_INFO " + 	 
								  "\n******************************************************************************/ " + 	 
								  "\nBEGIN " +
								  "\nif not deleting then " +
								  "\n\tif(:new.value_char is not null) then " +
								  "\n\t\tTBInfo.INSERTHASHMAP(:new.ID,:new.value_char); " +
								  "\n\telsif(:new.value_number is not null) then " +
								  "\n\t\tTBInfo.INSERTHASHMAP(:new.ID,:new.value_number); " +
								  "\n\tend if; " +
								  "\nelse " +
								  "\n\tTBInfo.DELETEFROMHASHMAP(:old.id); " +
								  "\nend if; " + 	 
								  "\n " + 	 
								  "\nEXCEPTION " + 	 
								  "\n\tWHEN OTHERS THEN " + 	 
								  "\n\t\t-- Consider logging the error and then re-raise " + 	 
								  "\n\t\tRAISE; " + 	 
								  "\nEND TB_INFO_AIU;" ;
	}
	
	
	//COMMON TABLE ACCESS FUNCTIONS

	public static String getTBSysName( ) throws SQLException, ManagementException{
		String tbSysName = "";
		TbInfo tbInfo = new TbInfo();

		try {
			tbSysName=tbInfo.readString(TbInfo.TB_INFO_VELTAREL_TBSYS_NAME);//get the tbsys name
		} catch (NoRowInTbInfoFoundException e) {
			// A missing row is not an error here. Other failures, such as an SQLException, still
			// reach the caller.
			tbSysName = "TBSYS"; //fall back to the default name
		}

		return tbSysName;
	}

	/**
	 * The number is written into the SQL as a literal built with Double.toString. Only param and
	 * commentary are bound.
	 */
	public void insertNumber(int id, String param, double value, String commentary) throws SQLException {
		//insert the table with Double cast for the sql
		SqlExecuter.executeSqlBind("insert into tb_info (id, param, value_number, commentary) values  (" + Integer.toString(id) + ", ?, " + Double.toString(value) + " , ?)",
						new String[] {param, commentary}, 1);
	}
	
	public void insertNumber(int id, String param, long value, String commentary) throws SQLException {
		//insert the table with Long cast for the sql
		SqlExecuter.executeSqlBind("insert into tb_info (id, param, value_number, commentary) values  (" + Integer.toString(id) + ", ?, " + Long.toString(value) + " , ?)",
						new String[] {param, commentary}, 1);
	}

	public void insert(int id, String param, String commentary) throws SQLException {
			SqlExecuter.executeSqlBind("insert into tb_info (id, param, commentary) values  (" + Integer.toString(id) + ", ?, ?)",
								 new String[] {param, commentary}, 1);
	}

	public void insertString(int id, String param, String value, String commentary) throws SQLException {
		SqlExecuter.executeSqlBind("insert into tb_info (id, param, value_char, commentary) values  (" + Integer.toString(id) + ", ?, ? , ?)",
						new String[] {param, value, commentary}, 1);
	}
	
	/**
	 * Touches only the table. A cached value for this id stays in place until a read with
	 * updateHashTable true or a call to fillHashMap.
	 */
	public void updateNumber(int id, int value) throws SQLException {
		SqlExecuter.executeSql("update tb_info set value_number = " + Integer.toString(value)+ " where id = " + Integer.toString(id));
	}
	
	public double readNumber(int id) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		return readNumber(id, false);
	}

	/**
	 * The value stored for id must be numeric, because a cached String cannot be cast to Double.
	 */
	public double readNumber(int id, boolean updateHashTable) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		return ((Double)readValue(id, updateHashTable)).doubleValue();
	} 

	public int readNumberAsInt(int id, boolean updateHashTable) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		// The cast truncates toward zero: a stored 2.7 gives 2 and -2.7 gives -2.
		return (int)((Double)readValue(id, updateHashTable)).doubleValue();
	}
	
	public int readNumberAsInt(int id) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		// it is possible, that the int returned here, has a double saved in the table.
		return readNumberAsInt(id, false);
	}

	public String readString(int id) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		return readString(id, false);
	}

	public String readString(int id, boolean updateHashTable) throws SQLException, NoRowInTbInfoFoundException, ManagementException{
		// Works for either kind of entry. A number comes back in Double's text form, so a stored 5
		// reads as "5.0".
		return readValue(id, updateHashTable).toString();
	}
	
	private Object readValue(int id, boolean updateHashTable) throws SQLException, NoRowInTbInfoFoundException {
		Object value = null;
		value = infoValues.get(new Long(id));
		// A miss or a forced refresh reloads the whole table, not only this id.
		if (value == null || updateHashTable) {
			fillHashMap();
			value = infoValues.get(new Long(id));
			//if nothing could be found in HashMap after fill --> sql table does not contain an entry for this id
			if (value == null) {
				// Reached only when the reloaded table also has no value for id.
				throw new NoRowInTbInfoFoundException(VeltarelExceptionCode
						.getErrorMessage(VeltarelExceptionCode.NO_ROW_WITH_ID, Integer.toString(id)));
			}
		}
		return value;
	}
	public void updateString(int id, String value) throws SQLException{

		// The value is bound and the id is written into the SQL. As with updateNumber, the cache
		// is not updated.
		SqlExecuter.executeSqlBind("update tb_info set VALUE_CHAR = ? where id = " + id, new String[] { value });
	}
	
}
