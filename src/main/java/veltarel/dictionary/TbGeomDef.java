package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;

/**
 * Class for TBGeomDef
 */
public class TbGeomDef {

	/**
	 * These one-letter codes are written to GEOMETRY_TYPE. Polygon uses "O" because "P" already
	 * means point.
	 */
	public static final String GEOM_DEF_POINT = "P";
	public static final String GEOM_DEF_LINE = "L";
	public static final String GEOM_DEF_POLYGON = "O";
	public static final String GEOM_DEF_LABEL = "A";
	/**
	 * Constructor of Class TBGeomDef
	 * 
	 * @param objectClassID ID of the objectclass
	 */
	public TbGeomDef(int objectClassID) {
		// With this constructor the geometry type stays the empty string, and setGeometryType then
		// writes it as is.
		_objectClassID = objectClassID;
	}

	/**
	 * Constructor of Class TBGeomDef
	 * 
	 * @param objectClassID ID of the objectclass
	 * @param geomType geometry type of FC
	 */
	public TbGeomDef(int objectClassID,  String geomType) {
		_geomType = geomType;
		_objectClassID = objectClassID;
	}

	/**
	 * adds geom_def to TB_Geom_Def
	 * 
	 * @param geomName name of the geometry definition
	 * @return int primary key of the new TB_GEOM_DEF row
	 * 
	 * @throws SQLException
	 */
	public int setGeometryType(String geomName) throws SQLException {

		String sqlInsertGeomDef =
			"insert into TB_GEOM_DEF"
				+ " (id, OBJECT_CLASS_ID, Name, GEOMETRY_TYPE)"
				+ " values (?, ?, ?, ?)";
		PreparedStatement psInsertGeomDef = null;
		int i = 1;
		int id = 0;
		try {
			// The new ID is the current maximum plus one, and the same value is returned to the
			// caller.
			id = SqlHelper.getMaxID("TB_GEOM_DEF");
			psInsertGeomDef =
				DbConn.getConnection().prepareStatement(sqlInsertGeomDef);
			psInsertGeomDef.setInt(i++, ++id);
			psInsertGeomDef.setInt(i++, _objectClassID);
			psInsertGeomDef.setString(i++, geomName);
			psInsertGeomDef.setString(i++, _geomType);
			psInsertGeomDef.execute();
		} catch (SQLException sqlEx) {
			throw new VeltarelSqlException(
				sqlEx.getMessage(),
				sqlInsertGeomDef,
				sqlEx.getErrorCode());
		}finally{
			//try to close the statement, if it's still open
			try{
				if (psInsertGeomDef != null) {
					psInsertGeomDef.close();
				}
			}catch (SQLException sqlEx){}
		}
		return id;
	}

    /**
      * delete entry in TB_Geom_Def if the objectClass is removed from the dictionary
      * 
     * @throws SQLException
      */
     public void dropObjectTable() throws SQLException {
		 // This removes every geometry definition of the object class, not only one.
		 String sqlDeleteObjectClass = "delete from TB_GEOM_DEF where " + OBJECT_CLASS_ID_COL_NAME + " = ?";
		 PreparedStatement psDeleteObjectClass = DbConn.getConnection().prepareStatement(sqlDeleteObjectClass);
		 psDeleteObjectClass.setInt(1, _objectClassID);
	     try {
		    psDeleteObjectClass.execute();
	     }catch(SQLException e) {
	        throw new VeltarelSqlException(e.getMessage(), sqlDeleteObjectClass, e.getErrorCode());
	     }finally {
	        psDeleteObjectClass.close();
	     }
     }

	/**
	 * returns the name of the table with the geometry data 
	 * 
	 * @param geomDefId ID of the row in TB_GEOM_DEF
	 * @return name of the geometry table 
	 * @throws SQLException
	 * @throws NoEntryInGeomDefFoundException 
	 */
	public static String getObjectGeometryTable(int geomDefId) throws SQLException, NoEntryInGeomDefFoundException{
		// The argument is compared with TB_GEOM_DEF.ID, not OBJECT_CLASS_ID. The subquery turns
		// that row ID into its object class, whose dictionary row supplies G_TABLE_NAME. A NULL
		// G_TABLE_NAME is returned as null.
		String sql = "select G_TABLE_NAME from TB_DICTIONARY where OBJECT_CLASS_ID = (select OBJECT_CLASS_ID from TB_GEOM_DEF where ID = ?)";
		PreparedStatement psGetGeometryTable = DbConn.getConnection().prepareStatement(sql);
		try{
			psGetGeometryTable.setInt(1, geomDefId);
			ResultSet resultSet = psGetGeometryTable.executeQuery();
			try{
				if (resultSet.next()){
					return resultSet.getString(1);
				}
				// This is reached when no dictionary row matched, including when the ID has no
				// TB_GEOM_DEF row at all.
				throw new NoEntryInGeomDefFoundException("No entry in Table TB_GEOM_DEF for ID = " + Integer.toString(geomDefId) + " '" + sql + "'");
			}finally{
				resultSet.close();
			}
		}catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		}finally{
			psGetGeometryTable.close();
		}
	}

	private String _geomType = ""; // Geometry type as string
	private int _objectClassID = 0; // ID of the objectclass
	private final static String OBJECT_CLASS_ID_COL_NAME = "OBJECT_CLASS_ID";
}
