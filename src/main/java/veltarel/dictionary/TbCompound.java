package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class represents the TB_COMPOUND dictionary table
 */
public class TbCompound
{
	/**
	 * Name of the compound dictionary table used by every statement in this class.
	 */
	private final String _compoundTableName = "TB_COMPOUND";
	/**
	 * Inserts a compound
	 * @param childFClassId the id of the Child feature class
	 * @param parentFClassId the id of the Parent feature class
	 * @return the id of the new compound
	 * @throws VeltarelException if one of the feature classes is already part of a compound
	 * @throws SQLException if a SQL error occurs
	 * @see #insertIntoCompound(int, int)
	 */
	public int insertCompound(int childFClassId, int parentFClassId) throws VeltarelException, SQLException
	{
		
		return insertIntoCompound(childFClassId, parentFClassId);
	}
	
	private int insertIntoCompound(int childFClassId, int parentFClassId) throws SQLException, VeltarelException
	{
		PreparedStatement stmt= null;
		int maxID =  -1;
		// A feature class may belong to one compound only, as parent or as child, so both ids are
		// checked before inserting.
		if (compoundNameExists(childFClassId))
		{
	    // raise exception, if cpdname already exists
			throw new CompoundNameAlreadyExistsException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_ID_EXISTS_COMPOUND, Integer.toString(childFClassId)));
		}
		if (compoundNameExists(parentFClassId))
		{
	    // raise exception, if fcnames already exists
			throw new CompoundNameAlreadyExistsException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_ID_EXISTS_COMPOUND, Integer.toString(parentFClassId)));
		}
		// The new id is the current maximum plus one; the same value is returned to the caller.
		maxID = SqlHelper.getMaxID(_compoundTableName);
		String rgsql = "insert into "+_compoundTableName+" (id, parent_f_class_id, child_f_class_id) values (?, ?, ?)";
		stmt = DbConn.getConnection().prepareStatement(rgsql);
		try
		{
			++maxID;
			stmt.setInt(1, maxID);
			stmt.setInt(2, parentFClassId);
			stmt.setInt(3, childFClassId);
			stmt.execute();
		}
	    catch( SQLException e )
	    {
	      // The SQL error is rethrown with the statement text and the original error code.
	      throw new VeltarelSqlException(e.getMessage(), rgsql, e.getErrorCode());
	    }
		finally
		{
			stmt.close();
		}
		return maxID;
	}
	
	/**
	 * Returns true when the feature class id appears as parent or child in any compound row.
	 */
	public boolean compoundNameExists(int fcId) throws SQLException
	{
		PreparedStatement stmt = null;
		String sqlStr = "select id from "+_compoundTableName+" where parent_f_class_id = ? or child_f_class_id = ?";
		
		stmt = DbConn.getConnection().prepareStatement(sqlStr);
		try
		{
			stmt.setInt(1, fcId);
			stmt.setInt(2, fcId);
			ResultSet rs = stmt.executeQuery();
			try
			{
				// Any one matching row is enough; the row values are not read.
				if (rs.next())
				{
					return true;
				}
				else
				{
					return false;
				} 
			}
			finally
			{
				rs.close();
			}
		}
	    catch( SQLException e )
	    {
	      throw new VeltarelSqlException(e.getMessage(), sqlStr, e.getErrorCode());
	    }
	    finally
	    {
	    	stmt.close();
	    }		
		
	}
	
	/**
	 * Delete a feature class from the compound dictionary table.
	 * 
	 * @param fcId the id of the feature class
	 * @throws SQLException if a SQL error occurs.
	 */
	public void deleteCompound(int fcId) throws SQLException
	{
		PreparedStatement stmt = null;
		// Removes every compound row in which the id is the parent or the child.
		String sqlStr = "delete from "+_compoundTableName+" where parent_f_class_id = ? or child_f_class_id = ?";
		stmt = DbConn.getConnection().prepareStatement(sqlStr);
		stmt.setInt(1, fcId);
		stmt.setInt(2, fcId);
		try 
		{
			// execute prepared statement
			stmt.execute(); 
		} catch(SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(), sqlStr, e.getErrorCode());
		} 
		finally 
		{
			stmt.close();
		}		

	}
	
}
