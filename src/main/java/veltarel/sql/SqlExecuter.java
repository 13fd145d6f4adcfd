package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import veltarel.util.DbConn;
import veltarel.util.logging.ILoggingService;
import veltarel.util.logging.TBDDLog;

/**
 * Hilfsklasse zum Einfachen Ausführen von SQL Statements.
 * Ermöglicht es im Fehlerfall schon mit dem SQL String klar
 * zu sehen welches Statement fehlgeschlagen ist.
 */
public class SqlExecuter
{
	/**
	 * Static and shared by every caller in the JVM, so setLogging changes logging for all of them.
	 * Only executeDDLSql writes to it.
	 */
	private static ILoggingService _log = new TBDDLog();
	/**
	 * When false, a failed DDL statement is only thrown and not logged at all.
	 */
	private static boolean _bLogDDLException = false;

	/**
	 * Logger für DDL Statements setzen.
	 * @param log Der Logger, welcher für DDL Statements verwendet wird.
	 * @param bLogDDLException Schalter ob Exceptions von DDL Statements auch geloggt werden sollen.
	 */
	public static void setLogging(ILoggingService log, boolean bLogDDLException)
	{
		// A null logger is stored as given, and the next executeDDLSql call then fails with a
		// NullPointerException on writeLog.
		_log = log;
		_bLogDDLException = bLogDDLException;
	}

	/**
	 * @param sqlStatement Ein SQL Statement welches ausgeführt werden soll.
	 * @exception SQLException
	 */
	public static void executeSql(String sqlStatement) throws SQLException
	{		
		// Created outside the try, so if this fails the driver's own SQLException escapes without
		// the statement text, and there is nothing to close.
		Statement stmt = DbConn.getConnection().createStatement();

		try
		{
			// Any SQLException is rewrapped so its message carries the SQL text, while the vendor
			// error code is kept for the error-code overloads.
			stmt.execute(sqlStatement);
		}
		catch(SQLException exc)
		{			
			throw new VeltarelSqlException(exc.getMessage(),sqlStatement,exc.getErrorCode());				
		}					
		finally
		{
			// An exception thrown by close() replaces one already thrown from the try or catch
			// block.
			stmt.close();
		}
	}
	
	/**
	 * Wird für DDL Statements (z.B. CREATE TABLE) eingesetzt.
	 * Logging ist getrennt von den nicht DDL Statements. 
	 * @param sqlStatement Ein SQL DDL Statement welches ausgeführt werden soll.
	 * @exception SQLException
	 */
	public static void executeDDLSql(String sqlStatement) throws SQLException
	{
		Statement stmt = DbConn.getConnection().createStatement();

		try
		{
			// The statement is logged only after execute returns, so the log holds just the DDL
			// that succeeded, unless the flag below adds failures.
			stmt.execute(sqlStatement);
			_log.writeLog(sqlStatement);
		}
		catch(SQLException exc)
		{
			// Logged before the rethrow, so when the flag is set a failure that an error-code
			// overload later ignores still shows up in the log.
			if(_bLogDDLException)
				_log.writeLog(sqlStatement + "\n -> " + exc.getLocalizedMessage());			
			
			throw new VeltarelSqlException(exc.getMessage(),sqlStatement,exc.getErrorCode());									
		}					
		finally
		{
			stmt.close();
		}
	}	
	
	/**
	 * Diese executeSQL Version wirft keine Exception, wenn der Fehler
	 * den übergebenen ErrorCode hat. Andere Fehler werden weitergereicht.
	 * @param sqlStatement
	 * @param intErrorCode
	 * @exception SQLException
	 */
	public static void executeSql(String sqlStatement, int intErrorCode) throws SQLException
	{
		try
		{
			// Filtering works because VeltarelSqlException keeps the vendor error code. A matching
			// failure returns normally and gives the caller no sign that the statement did not
			// run.
			executeSql(sqlStatement);
		}
		catch(SQLException exc)
		{
			if(exc.getErrorCode() != intErrorCode)
				throw exc;	
		}
	}

	/**
	 * Diese executeDDLSql Version wirft keine Exception, wenn der Fehler
	 * den übergebenen ErrorCode hat. Andere Fehler werden weitergereicht.
	 * @param sqlStatement
	 * @param intErrorCode
	 * @exception SQLException
	 */
	public static void executeDDLSql(String sqlStatement, int intErrorCode) throws SQLException
	{
		try
		{
			executeDDLSql(sqlStatement);
		}
		catch(SQLException exc)
		{			
			if(exc.getErrorCode() != intErrorCode)
				throw exc;	
		}
	}

	/**
	 * Diese executeDDLSql Version wirft keine Exception, wenn der Fehler
	 * einen der beiden übergebenen ErrorCodes hat. Andere Fehler werden weitergereicht.
	 * @param sqlStatement
	 * @param intErrorCode1
	 * @param intErrorCode2
	 * @exception SQLException
	 */
	public static void executeDDLSql(String sqlStatement, int intErrorCode1, int intErrorCode2) throws SQLException
	{
		try
		{
			executeDDLSql(sqlStatement);
		}
		catch(SQLException exc)
		{
			// Rethrown only if the code matches neither value. Passing the same code twice behaves
			// like the single-code overload.
			if(exc.getErrorCode() != intErrorCode1 && exc.getErrorCode() != intErrorCode2)
				throw exc;	
		}
	}

	/**
	 * Diese executeSQL Version wirft keine Exception, wenn der Fehler
	 * einen der beiden übergebenen ErrorCodes hat. Andere Fehler werden weitergereicht.
	 */
	public static void executeSql(String sqlStatement, int intErrorCode1, int intErrorCode2) throws SQLException
	{
		try
		{
			executeSql(sqlStatement);
		}
		catch(SQLException exc)
		{
			if(exc.getErrorCode() != intErrorCode1 && exc.getErrorCode() != intErrorCode2)
				throw exc;
		}
	}

	/**
	 * Ein SQL Statement ausführen, wobei noch eine Intvariable 
	 * als Statementparameter übergeben wird. 
	 * @param sqlStatement
	 * @param intBindParameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, int intBindParameter) throws SQLException
	{
		// Prepared outside the try, so a failure while preparing is not wrapped with the SQL text.
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			// JDBC parameter indices start at 1, so this value goes to the first '?' in the
			// statement.
			stmt.setInt(1,intBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{		
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,intBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * Ein SQL Statement ausführen, wobei noch eine Longvariable 
	 * als Statementparameter übergeben wird. 
	 * @param sqlStatement
	 * @param lngBindParameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, long lngBindParameter) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setLong(1,lngBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{		
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,lngBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}
	
	/**
	 * Ein SQL Statement ausführen, wobei noch 2 Integervariablen 
	 * als Statementparameter übergeben werden.
	 * @param sqlStatement
	 * @param intBindParameter1
	 * @param intBindParameter2
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, int intBindParameter1, int intBindParameter2) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setInt(1,intBindParameter1);
			stmt.setInt(2,intBindParameter2);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{		
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,intBindParameter1,intBindParameter2,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * Ein SQL Statement ausführen. 
	 * Als Parameter gibt es einen integerwert und einen Stringwert.
	 * @param sqlStatement
	 * @param intIntBindParameter, der erste parameter
	 * @param strBindParameter, der zweite parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, int intIntBindParameter, String strBindParameter) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setInt(1,intIntBindParameter);
			stmt.setString(2,strBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{					
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,intIntBindParameter,strBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * longwert und stringwert als Parameter
	 * @param sqlStatement
	 * @param lngLngBindParameter, der erste parameter
	 * @param strBindParameter, der zweite parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, long lngLngBindParameter, String strBindParameter) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setLong(1,lngLngBindParameter);
			stmt.setString(2,strBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{		
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,lngLngBindParameter,strBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	
	
	/**
	 * longwert und stringwert und intwert als Parameter
	 * @param sqlStatement
	 * @param lngLngBindParameter, der erste parameter
	 * @param strBindParameter, der zweite parameter
	 * @param intIntBindParameter, der dritte Parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, long lngLngBindParameter, String strBindParameter, int intIntBindParameter) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setLong(1,lngLngBindParameter);
			stmt.setString(2,strBindParameter);
			stmt.setInt(3,intIntBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{					
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,lngLngBindParameter,strBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}		

	/**
	 * longwert und stringwert und stringwert und intwert als Parameter
	 * @param sqlStatement
	 * @param lngLngBindParameter, der erste parameter
	 * @param strBindParameter, der zweite parameter
	 * @param strBindParameter2, der dritte Parameter
	 * @param intIntBindParameter2, der vierte parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, long lngLngBindParameter, String strBindParameter, String strBindParameter2, int intIntBindParameter2) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setLong(1,lngLngBindParameter);
			stmt.setString(2,strBindParameter);
			stmt.setString(3,strBindParameter2);
			stmt.setInt(4,intIntBindParameter2);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{					
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,lngLngBindParameter,strBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}		
	
	/**
	 * Stringwert und intwert als Parameter
	 * @param sqlStatement
	 * @param strBindParameter, der erste parameter
	 * @param intIntBindParameter, der zweite parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, String strBindParameter, int intIntBindParameter) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setString(1,strBindParameter);
			stmt.setInt(2,intIntBindParameter);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{		
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,strBindParameter,intIntBindParameter,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * Stringwert stringwert und intwert als Parameter
	 * @param sqlStatement
	 * @param strBindParameter, der erste parameter
	 * @param strBindParameter2, der zweite parameter
	 * @param intIntBindParameter2, der dritte parameter
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, String strBindParameter, String strBindParameter2, int intIntBindParameter2) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			stmt.setString(1,strBindParameter);
			stmt.setString(2,strBindParameter2);
			stmt.setInt(3,intIntBindParameter2);
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{					
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,strBindParameter,strBindParameter2,intIntBindParameter2,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * Stringarray als Parameter
	 * @param sqlStatement
	 * @param strBindParameterArray, die parameterarray mit 
	 * den parameters in der richtigen reihenfolge.
	 * @throws SQLException
	 */	
	public static void executeSqlBind(String sqlStatement, String[] strBindParameterArray) throws SQLException
	{
		PreparedStatement stmt = DbConn.getConnection().prepareStatement(sqlStatement);
		
		try
		{
			// Element i binds to placeholder i+1, e.g. {"a","b"} sets ?1="a" and ?2="b". The array
			// length must equal the number of placeholders. An empty array executes with no
			// bindings. A null array throws a NullPointerException, which is not wrapped but still
			// passes through finally and closes the statement.
			for(int i=0; i<strBindParameterArray.length; ++i)
			{
				stmt.setString((i+1),strBindParameterArray[i]);
			}
			stmt.execute();
		}
		catch(SQLException sqlexc)
		{					
			// Only the SQL text goes into this message, not the bound values.
			throw new VeltarelSqlException(sqlexc.getMessage(),sqlStatement,sqlexc.getErrorCode());				
		}		
		finally
		{
			stmt.close();
		}
	}	

	/**
	 * Bind Execute,
	 * Stringarray als Parameter,
	 * Diese executeSQL Version wirft keine Exception, wenn der Fehler
	 * den ErrorCode intErrorCode hat. Andere Fehler werden weitergereicht.
	 * @param sqlStatement
	 * @param strBindParameterArray, die parameterarray mit 
	 * den parameters in der richtigen reihenfolge.
	 * @throws SQLException
	 */
	public static void executeSqlBind(String sqlStatement, String[] strBindParameterArray, int intErrorCode) throws SQLException
	{
		try
		{
			executeSqlBind(sqlStatement, strBindParameterArray);
		}
		catch(SQLException sqlexc)
		{					
			// Relies on the error code carried by the VeltarelSqlException from the array
			// overload.
			if(sqlexc.getErrorCode() != intErrorCode)
				throw sqlexc;
		}		
	}	

}
