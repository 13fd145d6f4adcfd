/*
 * Runs one SQL statement many times, using a separate prepared statement for each row, and logs a
 * failing row by its FID instead of throwing. For each row the caller calls prepareStatement, sets
 * the parameters and calls addToBatch, which queues the current statement with the row's FID. On
 * every 250th queued row, executeBatch runs the queued statements one by one, closes each one and
 * clears the queue. Rows still queued after the last addToBatch run only when executeBatch is
 * called directly.
 */
package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import veltarel.util.DbConn;
import veltarel.util.ErrorLog;

/*
* Class used to execute PreparedStatement in batches
*/
public class PreparedStatementBatch
{
    private PreparedStatement _pstmt=null;
    private String _sqlStatement="";
    private int _count=0;
    private ErrorLog _log=null;
    	
	//Class used to store elements for making feedback if the execution for a PreparedStatement
	//fails
	private class statementObject
	{
		PreparedStatement _pstmt=null;
		long _lFID=0;
		String _fidDesc="";
		
		public statementObject(PreparedStatement pstmt,long lFID, String fidDesc)
		{
			_pstmt=pstmt;
			_lFID=lFID;
			_fidDesc=fidDesc;
		}
	}
	
	private ArrayList _listStatements = new ArrayList();
    /**
     * An empty SQL or a null log keeps the defaults, so with no log a failed row leaves no trace.
     */
    public PreparedStatementBatch(String sql,ErrorLog log) throws SQLException
    {
    	if (sql.length()!=0)
    	{
    		_sqlStatement=sql;
    	}
    	if (log!=null)
    	{
    		_log=log;
    	}
    }
    	
    public void prepareStatement() throws SQLException
    {
        // Replaces the current statement instead of reusing it, so this call must come before each
        // row's setters; queued rows keep their own reference.
        _pstmt=DbConn.getConnection().prepareStatement(_sqlStatement);   	
    }
   
    public void	setObject(int parameterIndex, Object x) throws SQLException
    {
    	_pstmt.setObject(parameterIndex,x);
    }
    
	public void	setLong(int parameterIndex, long x) throws SQLException
    {
    	_pstmt.setLong(parameterIndex,x);
    }
    
	public void	setNull(int parameterIndex, int sqlType) throws SQLException
    {
    	_pstmt.setNull(parameterIndex,sqlType);
    }
    
    public void setInt(int parameterIndex,int x) throws SQLException
    {
        _pstmt.setInt(parameterIndex,x);
    }
    
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
    	_pstmt.setDouble(parameterIndex,x);
    }
    
	public void	setString(int parameterIndex, String x) throws SQLException
    {	
	   	_pstmt.setString(parameterIndex,x);
	}
    
    public void addToBatch() throws SQLException
    {
    	addToBatch(0,"");
    }
    
    public void addToBatch(long lFID,String fidDesc) throws SQLException
    {
    	_count++;
    	// Queues the statement object itself with the row's FID and description; the no-argument
    	// form uses FID 0 and an empty description.
    	_listStatements.add(new statementObject(_pstmt,lFID,fidDesc));
        if (_count==250)
        {
        	executeBatch();
        	_count=0;
        }
    }
    
    public void executeBatch()throws SQLException
    {
    	for (int i=0;i<_listStatements.size();i++)
    	{
    		statementObject pstmtObject=(statementObject)_listStatements.get(i);
    		try
        	{
    			pstmtObject._pstmt.execute();
        	}
        	catch(SQLException e)
        	{
        		if (_log!=null)
        		{
        			// When the log asks for it, older entries for this FID are removed before the
        			// new message is written.
        			if (_log.getDeleteEntry())
        			{
        				_log.deleteLogEntryByFID(pstmtObject._lFID);
        			}
        			// Messages longer than 4000 characters are cut to their first 4000.
        			if (e.getMessage().length()>4000)
        				_log.putLine(e.getMessage().substring(0,4000),pstmtObject._lFID,pstmtObject._fidDesc);
        			else
        				_log.putLine(e.getMessage(),pstmtObject._lFID,pstmtObject._fidDesc);
        		}
        	}
        	finally
        	{
        		if (pstmtObject._pstmt!=null)
        			pstmtObject._pstmt.close();;
        	}
    	}
    	
    	//Clear the arraylist
    	_listStatements.clear();
    	    
    }
}
