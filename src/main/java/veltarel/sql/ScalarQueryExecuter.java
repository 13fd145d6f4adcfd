package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * This class's methods all accept a SQL that selects only one value.
 * <p>
 * One has to make sure the type of scalar result 
 * matches with the return type of readXxxx() method,
 * otherwise SQLException may be thrown. The long and int returning methods
 * in this class return zero when they read a null value of the scalar result.
 * <p>
 * If the SQL selects no row, a NoRowSelectedException is thrown.
 * SQL errors are rethrown as VeltarelSqlException carrying the SQL text.
 */
public abstract class ScalarQueryExecuter
{
	/**
	 * Read a scalar from database. The SQL must have exactly one bind parameter,
	 * a long. Only the first column of the first row is read, as a long.
	 * <p>
	 * Example:
	 * <pre>
	 * long numberSeed = ScalarQueryExecuter.readLongBind(
	 *      "SELECT myseedcolumnname FROM myseedfile WHERE fid=?",
	 *      myseedfid);
	 * </pre>
	 * 
	 * @param sql The SQL executed.
	 * @param bind Only one bind parameter is supported.
	 * @return If this SQL returns a database null, zero is returned. 
	 */
	public static long readLongBind(String sql, long bind)
		throws SQLException, VeltarelException
	{
		// Prepared outside the try, so a failure to prepare reaches the caller as the plain
		// SQLException without the SQL text.
		PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
		long result = 0;
		try
		{
			pstmt.setLong(1,bind);
			ResultSet rs = pstmt.executeQuery();
			try
			{
				// Only the first row is read, and further rows are ignored. No row at all throws
				// NoRowSelectedException with the SQL as its message.
				if(!rs.next())
					throw new NoRowSelectedException(sql);
				// getLong returns 0 for a database null, so null and a stored 0 look the same.
				result = rs.getLong(1);
			}
			finally
			{
				// The result set is closed before the statement, which the outer finally closes
				// even while an exception propagates.
				rs.close();
			}
		}
		catch(SQLException e)
		{
			// Only the message, SQL text and vendor code carry over.
			throw new VeltarelSqlException(e.getMessage(),sql,e.getErrorCode());
		}
		finally
		{
			pstmt.close();
		}
		return result;
	}
	
	/**
	 * Read a scalar from database. The SQL must have three bind parameters:
	 * a long followed by two strings. Only the first column of the first row
	 * is read, as a long.
	 * <p>
	 * See {@link #readLongBind(String,long)} for more details.
	 * @param sql The SQL executed.
	 * @param bind The first bind parameter.
	 * @param b2 The second bind parameter.
	 * @param b3 The third bind parameter.
	 * @return If this SQL returns a database null, zero is returned. 
	 */
	public static long readLongBind(String sql, long bind, String b2, String b3)
	throws SQLException, VeltarelException
	{
		PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
		long result = 0;
		try
		{
			pstmt.setLong(1,bind);
			pstmt.setString(2,b2);
			pstmt.setString(3,b3);
			ResultSet rs = pstmt.executeQuery();
			try
			{
				if(!rs.next())
					throw new NoRowSelectedException(sql);
				result = rs.getLong(1);
			}
			finally
			{
				rs.close();
			}
		}
		catch(SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(),sql,e.getErrorCode());
		}
		finally
		{
			pstmt.close();
		}
		return result;
	}
	
	/**
	 * Read an integer result from the database. Exact the same as
	 * {@link #readLongBind(String,long,String,String)}.
	 */
	public static int readIntBind(String sql, long bind, String b2, String b3)
		throws SQLException, VeltarelException
	{
		// The cast keeps the low 32 bits, so 4294967297 becomes 1 and 2147483648 becomes
		// -2147483648.
		return (int)readLongBind(sql,bind,b2,b3);
	}

	public static int readIntBind(String sql, long bind)
		throws SQLException, VeltarelException
	{
		return (int)readLongBind(sql,bind);
	}

	public static int readIntBind(String sql, int bind) throws SQLException, VeltarelException
	{
		// The int bind widens to long and uses the single-bind read.
		return (int)readLongBind(sql,bind);
	}

	/**
	 * Read a string from database. The SQL must have exactly one bind parameter,
	 * a long. Only the first column of the first row is read, as a string.
	 * <p>
	 * Example:
	 * <pre>
	 * String matchedName = ScalarQueryExecuter.readStringBind(
	 *      "SELECT objectname FROM namesofobject WHERE fid=?",
	 *      myseedfid);
	 * </pre>
	 * 
	 * @param sql The SQL executed.
	 * @param bind Only one bind parameter is supported.
	 * @return If this SQL returns a database null, null is returned. 
	 */
	public static String readStringBind(String sql, long bind)
	throws SQLException, VeltarelException
	{
		PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
		String result = "";
		try
		{
			pstmt.setLong(1,bind);
			ResultSet rs = pstmt.executeQuery();
			try
			{
				if(!rs.next())
					throw new NoRowSelectedException(sql);
				// getString returns null for a database null, which replaces the initial "".
				result = rs.getString(1);
			}
			finally
			{
				rs.close();
			}
		}
		catch(SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(),sql,e.getErrorCode());
		}
		finally
		{
			pstmt.close();
		}
		return result;
	}
}
