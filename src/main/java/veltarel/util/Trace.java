package veltarel.util;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;

/**
 * Subclasses only supply the table name. Output goes to the database by default unless setOutput
 * or the int constructor selects OUTPUT_TO_TRC_FILE.
 */
public abstract class Trace
{
    public static final int OUTPUT_TO_TRC_FILE      = 1;
    public static final int OUTPUT_TO_DB_TABLE      = 2;
    
    public Trace()
    {
    }
    
    public Trace(int iOuputType)
    {
        setOutput(iOuputType);
    }

    public abstract String getTableName();
    
    /**
     * Set the modulname.<br>
     * @param szModule
     */
    public void setModuleName(String szModule)
    {
        _szModulName = szModule;
    }
    
    /**
     * Kann für Fehlerausgaben die fClassID gesetzt werden, 
     * können mit deleteLogEntryByFC() bestimmte Tracezeilen gelöscht werden.
     * @param l
     */
    public void setFClassID(long l)
    {
        _fClassID = l;
    }
    
    /**
     * Setzt das Flag, ob Einträge gelöscht werden sollen.
     * 
     * @param b
     */
    public void setDeleteEntry(boolean b)
    {
        _fDeleteEntry = b;
    }

    /**
     * @return Liefert das Flag zurück, ob Einträge gelöscht werden sollen.
     */
    public boolean getDeleteEntry()
    {
        return _fDeleteEntry;
    }

    /**
     * Ausgabe einer String-Zeile.<br>
     * @param szMessage Fehlermeldung.
     * @throws SQLException
     */
    public void putSqlErrorLine(String szMessage, SQLException e, String szSQLStatement)
        throws SQLException
    {
        // e must not be null because e.toString() is called. The line is written with fid 0 and an
        // empty description, so both are stored as NULL.
        putLine(szMessage + ": " + e.toString() + ": '" + szSQLStatement + "'", 0, "");
    }
    
    /**
     * Ausgabe einer String-Zeile.<br>
     * @param szMessage Fehlermeldung.
     * @throws SQLException
     */
    public void putSqlErrorLine(String szMessage, String szSQLStatement)
        throws SQLException
    {
        putLine(szMessage + ": " + szSQLStatement, 0, "");
    }

    
    /**
     * Ausgabe in die Datenbank oder auf stdout.
     * @param iOutput OUTPUT_TO_TRC_FILE oder  OUTPUT_TO_DB_TABLE
     */
    public void setOutput(int iOutput)
    {
        _iOutptType = iOutput;    
    }
    
    /**
     * Aktivieren oder deaktivieren der Debug-Ausgabe.<br>
     * @param boDebug
     */
    public void setDebug(boolean boDebug)
    {
        _boDebug = boDebug;
    }

    /**
     * Ausgabe einer String-Zeile wenn der Tracer aktiviert ist <br>
     */
    public void putDebugLine(String text)
        throws SQLException
    {
        if(_boDebug)
            putLine(text, 0, "");
    }
    
    /**
     * Ausgabe einer String-Zeile in die Datenbank oder auf den Bildschirm
     */
    public void putLine(String text, long fid, String fidDescription)
        throws SQLException
    {
        // Only OUTPUT_TO_TRC_FILE goes to stdout; any other value, including unknown ones, goes to
        // the database.
        if(_iOutptType == Trace.OUTPUT_TO_TRC_FILE)
        {
            System.out.println(text);
        }
        else
        {
            putLineToDb(text, fid, fidDescription);
        }
    }
    
    private void putLineToDb(String text, long fid, String fidDescription)
        throws SQLException
    {
        // Table existence is checked on every line. When the table is missing, the line is dropped
        // without any error.
        if (!tableExists())
        {            
            return;
        }
        
        // The id always comes from the sequence TB_Error_Log_s, whatever getTableName() returns.
        String stmt = "insert into " + getTableName() + " (id, error_time, Error_Text, module_name, FID, fid_description, f_Class_id)" + 
                      " values (TB_Error_Log_s.nextval,sysdate, ?, ?, ?, ?, ?)";
        
        PreparedStatement pstmt = DbConn.getConnection().prepareStatement(stmt);
        try
        {
        pstmt.setString(1, text);
        // An empty module name is stored as "UNKNOWN". A null name set through setModuleName
        // throws NullPointerException here.
        pstmt.setString(2,_szModulName.length() == 0 ? "UNKNOWN" : _szModulName);
        
        // A zero fid, an empty description or a zero feature class id is written as SQL NULL, so 0
        // is never stored as an id. fidDescription must not be null.
        if(fid != 0)
        {
            pstmt.setLong(3, fid);
        }
        else
        {
            pstmt.setNull(3, java.sql.Types.NUMERIC);
        }

        if(fidDescription.length() > 0)
        {
            pstmt.setString(4, fidDescription);
        }
        else
        {
            pstmt.setNull(4, java.sql.Types.VARCHAR);            
        }
        
        if(_fClassID != 0)
        {
            pstmt.setLong(5, _fClassID);
        }
        else
        {
            pstmt.setNull(5,java.sql.Types.NUMERIC);
        }
        
        pstmt.execute();
        }
        finally
        {
            pstmt.close();
        }
    }

    
    /**
     * Löscht die Fehlertabelle.<br>
     * @throws SQLException
     */
    public void dropTable() throws SQLException
    {
        String szStmt = "drop table " + getTableName();
                
        // Swallowing error 942 lets dropTable be called whether or not the table exists; any other
        // SQL error propagates.
        try
        {
            SqlExecuter.executeSql(szStmt);
        }
        catch(SQLException e)
        {
            // ORA-00942: Tabelle existiert nicht
            if (e.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS)
            {
                throw e; 
            }
        }
    }

    /**
     * Anlegen der Fehlertabelle.<br>
     * @throws SQLException
     */
    public void createTable() throws SQLException
    {
   		String szStmt = "create table " + getTableName() + " (" + 
   							"id NUMBER, " + 
                            " error_time DATE, " + 
                            " error_text VARCHAR2(2000), " + 
                            " module_name VARCHAR2(100), " + 
                            " fid NUMBER, " + 
                            " fid_description VARCHAR2(2000), " + 
                            " f_class_id NUMBER)";
        
        SqlExecuter.executeSql(szStmt);
    }
    
    public boolean tableExists() throws SQLException
    {
        return  SqlHelper.tableExists(getTableName());
    }

    /**
     * Löscht Tracezeilen nach Feature ID
     * @param fId
     * @throws SQLException
     */
    public void deleteLogEntryByFID(long fId) throws SQLException
    {
        // Zero means no feature, so nothing is deleted.
        if (fId != 0)
        {
            String szStmt = "delete from " + getTableName() + " where FID = " + fId;
            SqlExecuter.executeSql(szStmt);
        }
    }

    /**
     * Löscht Tracezeilen nach Layerdefinition
     * @throws SQLException
     */
    public void deleteLogEntryByFC() throws SQLException
    {
        if (_fClassID != 0)
        {
            String szStmt = "delete from " + getTableName() + " where f_class_id = " + _fClassID;
            SqlExecuter.executeSql(szStmt);
        }
    }
    
    private boolean _boDebug = false;
    private int _iOutptType = OUTPUT_TO_DB_TABLE;
    private String _szModulName = "";
    private long _fClassID = 0;
    private boolean _fDeleteEntry = true;
}
