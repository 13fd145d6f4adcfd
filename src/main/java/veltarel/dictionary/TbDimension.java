package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;

/**
 * Writes rows to TB_DIMENSION that link a dimension feature class to its line, point and label
 * classes.
 */
public class TbDimension
{
	private String _dimensionTableName = "TB_DIMENSION";

	
	/**
	 * Inserts a dimension entry
	 * @param fcDimension the id of the dimension feature class
	 * @param fcLine the id of the line feature class
	 * @param fcPoint the id of the point feature class
	 * @param fcLabel the id of the label feature class
	 * @throws SQLException if a SQL error occurs
	 * @see #insertIntoDimension(int, int, int, int)
	 */
	public void insertDimension(int fcDimension, int fcLine, int fcPoint, int fcLabel) throws SQLException
	{
		insertIntoDimension(fcDimension, fcLine, fcPoint, fcLabel);
	}
	
	private void insertIntoDimension(int fcDimension, int fcLine, int fcPoint, int fcLabel) throws SQLException
	{
		PreparedStatement stmt= null;
		// The new id is the current maximum plus one; it is not returned.
		int maxID =  SqlHelper.getMaxID(_dimensionTableName);	
		
		String rgsql = "insert into "+_dimensionTableName+" (id, dimension_f_class_id, line_f_class_id, point_f_class_id, label_f_class_id) values (?, ?, ?, ?, ?)";
		stmt = DbConn.getConnection().prepareStatement(rgsql);
		try
		{
			++maxID;
			stmt.setInt(1, maxID);
			// The four feature class ids are stored as given, without checking that they exist.
			stmt.setInt(2, fcDimension);
			stmt.setInt(3, fcLine);
			stmt.setInt(4, fcPoint);
			stmt.setInt(5, fcLabel);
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
	}
}
