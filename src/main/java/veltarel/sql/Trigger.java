package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import veltarel.util.DbConn;

/**
 * Represents a trigger of the database.
 */
public class Trigger
{
	/** Before trigger */
	public static final boolean BEFORE=true;
	/** After trigger */
	public static final boolean AFTER=false;
	/** Trigger on insert event */
	public static final char INSERT='I';
	/** Trigger on update event */
	public static final char UPDATE='U';
	/** Trigger on delete event */
	public static final char DELETE='D';
	
	public static final boolean FOR_EACH_ROW=true;
	public static final boolean FOR_EACH_STATEMENT=false;
	
	/**
	 * Returns a string array containing all trigger names of the given table.
	 * Only trigger of the current database user will be listed.
	 * @param tableName The name of the table for which you want to retrieve the trigger names.
	 * @return The trigger names of the table.
	 * @throws SQLException
	 */
	public static String[] getAllTriggerNames(String tableName) throws SQLException
	{
		// Names are matched in upper case, so a table stored under a mixed-case name is never
		// found. There is no ORDER BY, so the order is whatever the database returns. No match
		// gives an empty array.
		final String query="select trigger_name from user_triggers where table_name = ?";
		List<String> names=new ArrayList<String>();
		PreparedStatement stmt=null;
   		ResultSet rset=null; 		
		// SQLExceptions here pass on unwrapped, without the query text.
		try
		{
			stmt = DbConn.getConnection().prepareStatement(query);
			stmt.setString(1, tableName.toUpperCase());
			rset = stmt.executeQuery();
			while (rset.next())
			{
				names.add(rset.getString(1));
			}
		}
		finally
		{
			if (rset != null)
				rset.close();
			if (stmt!=null)
				stmt.close();			
		}
		return names.toArray(new String[names.size()]);
	}

	protected String _name;
	/**
	 * Null means not looked up yet. Once set, it is never reset, not even by drop(), enable() or
	 * disable().
	 */
	private Boolean _exists;
	private String _body;
	
	/**
	 * Creates a new Trigger.
	 * @param name Name of the trigger. 
	 */
	public Trigger(String name)
	{
		// A null name makes every lookup method fail on toUpperCase.
		_name=name;
	}
	
	/**
	 * Returns the name of the trigger.
	 * @return The trigger name.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Compiles the trigger on the DB.
	 * @throws SQLException
	 */
	public void compile() throws SQLException
	{
		// Identifiers cannot be bind parameters, so the name is spliced into the text as given.
		// This runs through executeSql, so neither the DDL logger nor error filtering applies.
		SqlExecuter.executeSql("alter trigger "+_name+" compile");
	}	
	
	/**
	 * Drops the trigger from the DB.
	 * @throws SQLException
	 */
	public void drop() throws SQLException
	{
		String sql="drop trigger "+_name;
		// An error with code 4080 is swallowed and the call returns normally. Any other error
		// propagates.
		SqlExecuter.executeDDLSql(sql, SqlErrorCode.TRIGGER_NOT_EXISTS);
	}
	
	/**
	 * Disables the trigger.
	 * @throws SQLException
	 */
	public void disable() throws SQLException
	{
		String sql="alter trigger "+_name+" disable";
		SqlExecuter.executeDDLSql(sql, SqlErrorCode.TRIGGER_NOT_EXISTS);
	}

	/**
	 * Enables the trigger.
	 * @throws SQLException
	 */
	public void enable() throws SQLException
	{
		String sql="alter trigger "+_name+" enable";
		SqlExecuter.executeDDLSql(sql, SqlErrorCode.TRIGGER_NOT_EXISTS);
	}

	
	/**
	 * Returns 'true' if the trigger exits on the DB, otherwise 'false'. 
	 * After the first call, the exists status will be cached locally so that 
	 * following calls to exists() will not require any DB connections. 
	 * @return True if the trigger exists, otherwise false.
	 */	
	public boolean exists() throws SQLException
	{
		final String query="select trigger_name from user_triggers where trigger_name = ?";
		PreparedStatement stmt=null;
   		ResultSet rset=null;    		
		// Answers from the cache, so a change on the database after the first lookup is not seen.
		if (_exists!=null)
			return _exists.booleanValue();
		try
		{
			stmt = DbConn.getConnection().prepareStatement(query);
			stmt.setString(1, _name.toUpperCase());
			rset = stmt.executeQuery();
			boolean exists=rset.next();
			_exists=new Boolean(exists);
			return exists;
		}
		catch(SQLException exc)
		{			
			throw new VeltarelSqlException(exc.getMessage(),query,exc.getErrorCode());				
		}		
		finally
		{
			if (rset!=null)
				rset.close();
			if (stmt!=null)
				stmt.close();
		}	
	}
	
	/**
	 * Returns the trigger body (procedural code) or null if trigger was not found.
	 * The body will be cached locally so that 
	 * following calls to getBody() will not require any DB connections. 
	 * @return The trigger body, without beginning 'create ...' and ending 'end;' statements.
	 * @throws SQLException
	 */
	public String getBody() throws SQLException
	{
		final String query="select trigger_body from user_triggers where trigger_name=?";
		PreparedStatement stmt=null;
   		ResultSet rset=null;
   		// A known body is returned from the cache. A null body is returned without a query only if
   		// exists() has already reported the trigger as missing.
   		if (_body==null)
   		{
   			if(_exists!=null&&!_exists)
   				return _body;
   		}
   		else
   			return _body;
   		
		try
		{
			stmt = DbConn.getConnection().prepareStatement(query);
			stmt.setString(1, _name.toUpperCase());
			rset = stmt.executeQuery();
			// When no row is found, _body stays null and the next call queries again.
			if (rset.next())
			{
				_body= rset.getString(1);
			}
			return _body;
		}
		catch(SQLException exc)
		{						
			throw new VeltarelSqlException(exc.getMessage(),query,exc.getErrorCode());				
		}		
		finally
		{
			if (rset!=null)
				rset.close();
			if (stmt!=null)
				stmt.close();
		}		   		
	}	
	
	/**
	 * Check if the trigger is valid. Trigger invalidated because of changes in the 
	 * database dictionary can be identified using this method. 
	 * @return true if the trigger is valid, otherwise false.
	 */
	public boolean isValid() throws SQLException
	{
		final String query="select object_name from user_objects " +
			"where object_name = ? and status = 'INVALID'";
		PreparedStatement stmt=null;
   		ResultSet rset=null;    		
		try
		{
			stmt = DbConn.getConnection().prepareStatement(query);
			stmt.setString(1, _name.toUpperCase());
			rset = stmt.executeQuery();
			// A missing row counts as valid, so a name with no object at all also yields true. Any
			// object of that name with status INVALID, not only a trigger, yields false.
			return !rset.next();
		}
		catch(SQLException exc)
		{						
			throw new VeltarelSqlException(exc.getMessage(),query,exc.getErrorCode());				
		}		
		finally
		{
			if (rset!=null)
				rset.close();
			if (stmt!=null)
				stmt.close();
		}
	}
	
	/**
	 * Returns 'true' if the trigger is enabled, otherwise 'false'.
	 * @return True if the trigger is enabled, otherwise false.
	 * @throws SQLException
	 */
	public boolean isEnabled() throws SQLException
	{
		final String query="select status from user_triggers where trigger_name=? and status='ENABLED'";
		PreparedStatement stmt=null;
   		ResultSet rset=null;    		
		try
		{
			stmt = DbConn.getConnection().prepareStatement(query);
			stmt.setString(1, _name.toUpperCase());
			rset = stmt.executeQuery();
			// False both for a disabled trigger and for one that does not exist.
			return rset.next();
		}
		catch(SQLException exc)
		{						
			throw new VeltarelSqlException(exc.getMessage(),query,exc.getErrorCode());				
		}		
		finally
		{
			if (rset!=null)
				rset.close();
			if (stmt!=null)
				stmt.close();
		}
	}
	
}
