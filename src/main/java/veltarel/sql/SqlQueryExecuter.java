package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.util.DbConn;

/**
 * Hilfsklasse zum Einfachen Ausfuehren von SELECT SQL Statements
 */
public class SqlQueryExecuter
{
	private PreparedStatement _pstmt = null;
	private String _sqlStatement = "";
	
	
	/**
	 * @param sqlStatement Ein SQL Statement welches ausgeführt werden soll.
	 */	
	public SqlQueryExecuter(String sqlStatement)
	{
		_sqlStatement = sqlStatement;
	}
	
	/**
	 * @return ResultSet Execute Ergebnis des SQL Statements
	 * @exception SQLException
	 */
	public ResultSet execute() throws SQLException
	{				
		// Each call replaces _pstmt, so close() only reaches the last statement. Closing it also
		// closes the returned ResultSet, so read the results before calling close().
		_pstmt = DbConn.getConnection().prepareStatement(_sqlStatement);
		try
		{
			return _pstmt.executeQuery();							
		}
		catch(SQLException exc)
		{						
			throw new VeltarelSqlException(exc.getMessage(),_sqlStatement,exc.getErrorCode());						
		}
	}
	
	public void close() throws SQLException
	{
		if(_pstmt != null)
			_pstmt.close();
	}
}
