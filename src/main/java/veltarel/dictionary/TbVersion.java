/*
 * Reads and writes rows of the TB_Version table, keyed by an integer id. Constructing an instance
 * loads that row's version number, data model code and module name into fields. Static methods
 * insert a new row, optionally with empty data model code and module name, or update the number
 * and date of an existing row. SQL errors are rethrown wrapped with the statement text, except
 * that a missing table during loading is tolerated.
 */
package veltarel.dictionary;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;

public class TbVersion
{
	public static int VELTAREL_STRUCT_VERSION = 1001;

	private static final String _versionTableName = "TB_Version";

	private int _id = 0;

	// Version of any import data model
	private String _versionNumber = "";

	// DataModel code, if the current db was imported from IO model
	private String _dataModelCode = "";

	// Model name, if the current db was imported from IO model
	private String _modelName = "";


	/**
	 * Queries immediately, so the object reflects the table as it was at construction. If no row
	 * has this id, or the table is missing, the getters return empty strings; NULL columns in an
	 * existing row come back as null.
	 */
	public TbVersion(int id) throws SQLException
	{
		_id = id;
		getValues(this._id);
	}

	public static void insertIntoTbVersion(int id, String versionNumber, java.sql.Date VersionDate, String dataModelCode, String moduleName) throws SQLException
	{
		insert(id, versionNumber, VersionDate, dataModelCode, moduleName);
	}

	public static void insertIntoTbVersion(int id, String versionNumber, java.sql.Date VersionDate) throws SQLException
	{
		// Delegates with empty strings for the data model code and module name.
		insert(id, versionNumber, VersionDate, "", "");
	}

	/**
	 * Changes only the number and date; the data model code and module name stay. An id with no
	 * row updates nothing and raises no error.
	 */
	public static void updateValue(int id, String versionNumber, java.sql.Date VersionDate) throws SQLException
	{
		String SQL = "update TB_Version set VERSION_NUMBER = ?, VERSION_DATE = ? where ID = ?";
    	PreparedStatement ps = DbConn.getConnection().prepareStatement(SQL);
    	try
		{
    		//Set the new value
    		ps.setString(1, versionNumber);
    		ps.setDate(2, VersionDate);
    		ps.setInt(3, id);

    		ps.execute();
		}
		catch(SQLException e)
		{
        	throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
		}
		finally
		{
			ps.close();
		}
	}

	public String getVersionNumber()
	{
		return _versionNumber;
	}

	public String getDataModelCode()
	{
		return _dataModelCode;
	}

	public String getModulName()
	{
		return _modelName;
	}

	/**
	 * Parameters bind in column order: id, number, date, data model code, module name.
	 */
	private static void insert(int id, String versionNumber, java.sql.Date VersionDate, String dataModelCode, String moduleName) throws SQLException
	{
		String SQL = "insert into TB_Version (id, VERSION_NUMBER, VERSION_DATE, DATA_MODEL_CODE, MODULE_NAME) values (?,?,?,?,?)";
    	PreparedStatement ps = DbConn.getConnection().prepareStatement(SQL);
    	try
		{
    		//Set the new value
    		ps.setInt(1, id);
    		ps.setString(2, versionNumber);
    		ps.setDate(3, VersionDate);
    		ps.setString(4, dataModelCode);
    		ps.setString(5, moduleName);

    		ps.execute();
		}
		catch(SQLException e)
		{
        	throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
		}
		finally
		{
			ps.close();
		}
	}

	private void getValues(int id) throws SQLException
	{
		String SQL = "select VERSION_NUMBER, VERSION_DATE, DATA_MODEL_CODE, MODULE_NAME from TB_Version where ID = ?";
    	PreparedStatement ps = DbConn.getConnection().prepareStatement(SQL);
    	try
		{
    		ps.setInt(1, id);

    		ResultSet rs = ps.executeQuery();
        	try
    		{
				//Get the results
				if(rs.next())
				{
					_versionNumber = rs.getString(1);

					_dataModelCode = rs.getString(3);

					_modelName = rs.getString(4);

				}
    		}
        	finally
    		{
    			rs.close();
    		}
		}
		catch(SQLException e)
		{
			// 942: table or view does not exist
			if (e.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS)
			{
				// Any other error is rethrown. For a missing table the fields keep their empty
				// defaults and the constructor returns normally.
				throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
			}
		}
		finally
		{
			ps.close();
		}
	}
}
