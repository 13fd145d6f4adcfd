package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

import veltarel.util.DbConn;

/**
 * This class functions as a data container for table conversion (update the information) and querying available
 * tables for conversion.
 * The Converter table keeps information about existing tables of an Oracle schema, not only about veltarel installed tables.
 */
public class TbConverter extends Observable
{
  /**
   * Newline-separated log of actions; empty means none have been recorded.
   */
  private String _action = "";
	/**
	 * Status values are the CONVERTER_STATUS_* constants; a new instance starts as READY.
	 */
	private String _status = CONVERTER_STATUS_READY;
	private String _tableName = "", _tableType = "", _primGeom = "";
    public static final String CONVERTER_TABLE_NAME = "TB_CONVERTER";

    public final static String CONVERTER_STATUS_ERROR               = "ERROR";
    public final static String CONVERTER_STATUS_READY               = "READY";
    public final static String CONVERTER_STATUS_CONVERTED           = "CONVERTED";
  /**
   * Holds TbRelations entries added through addRelation.
   */
  private List _relations = new ArrayList();

  // made public so that callers can mark this observable as changed
  @Override
  public synchronized void setChanged()
  {
      // Observable keeps this protected; it is public here so others can flag a change before
      // notifying.
      super.setChanged();
  }
  
  // made public so that callers can reset the changed state
  @Override
  public void clearChanged()
  {
      // Public for the same reason, so callers can drop a pending change flag.
      super.clearChanged();
  }
	
	/**
	 * Create an instance of a TbConvert object.
	 * @param tableName The table name.
	 * @param tableType The table type.
	 * @param primGeom The column name of the primary geometry.
	 */
	public TbConverter(String tableName, String tableType, String primGeom)
	{
		setTableName(tableName);
		setTableType(tableType);
		setPrimGeom(primGeom);
	}
/**
 * Set the converting status.
 * @param status The status.
 */
	public void setStatus(String status)
	{
		_status = status;
	}

/**
 * Get the current converting status.
 * @return The converting status.
 */
	public String getStatus()
	{
		return _status;
	}
	
	/**
	 * Append some actions taken place during conversion of this table.
	 * @param action
	 */
	public void appendAction(String action)
	{
		// Every action is stored with a trailing newline, so the log always ends with one.
		_action += action + "\n";
	}
	
  /**
   * Get the actions taken place during conversion of this table.
   * @return The list of actions taken place during the conversion.
   */
	public String getAction()
   {
   	return _action; 
   }

/**
 * Set the primary geometry column name of the table to be converted.
 * @param primGeom The column name of the primary geometry.
 */
	public void setPrimGeom(String primGeom)
	{
		_primGeom = primGeom;
	}

/**
 * Get the primary geometry name of the table.
 * @return The primary geometry column name.
 */
	public String getPrimGeom()
	{
		return _primGeom;
	}

/**
 * Set the table type.
 * @param tableType The table type.
 */
	public void setTableType(String tableType)
	{
		_tableType = tableType;
	}

/**
 * Get the table type.
 * @return The table type.
 */
	public String getTableType()
	{
		return _tableType;
	}
	
/**
 * Set the table name.
 * @param tableName The table name.
 */
	public void setTableName(String tableName)
	{
		_tableName = tableName;
	}

/**
 * Get the table name.
 * @return The table name.
 */
	public String getTableName()
	{
		// Returned uppercased, whatever case was passed to setTableName.
		return _tableName.toUpperCase();
	}
	
	public void addRelation(TbRelations relation)
	{
		_relations.add(relation);
	}
	
	public List getRelations()
	{
		// Returns the internal list itself, so changes by the caller affect this object.
		return _relations;
	}
	
	public void clearRelations()
	{
		_relations.clear();
	}

/**
 * Update the converter table with the current information of the table conversion.
 * @throws SQLException If a database error occurred.
 */
	public void update() throws SQLException
	{
		PreparedStatement stmt 				= null;

		String sqlStr = "update " + CONVERTER_TABLE_NAME + " set status = ?, action = ? where upper(table_name) = ?";

		try
		{
			 stmt = DbConn.getConnection().prepareStatement(sqlStr);
			 stmt.setString(1, this._status);
			 // An empty action log is stored as NULL rather than an empty string.
			 if (_action.length() <= 0)
			 {
			 	stmt.setNull(2, Types.VARCHAR);
			 }
			 else
			 {
			 	// Longer action logs are cut to their first 4000 characters before being written.
			 	int len = (_action.length() < 4000 ? _action.length() -1 : 4000);
			 	stmt.setString(2, _action.substring(0, len));
			 }
			 stmt.setString(3, getTableName());
			 stmt.execute();
		} 
	    finally 
	    {
			if (stmt != null) stmt.close();			
		}		

	}

  public void setUndoCommand(String undoCommand)
  {
    if (undoCommand!=null)
    {
      // Observable only notifies when the changed flag is set, so it is set first; a null command
      // sends nothing.
      setChanged();
      notifyObservers(undoCommand);
    }
  }
  

	/**
	 * Enumerate all tables from the TB_CONVERTER dictionary table, which are set to Ready.
	 * @return A Vector of TbConverter instances, which haven't been converted yet.
	 * @throws SQLException If a database error occurred.
	 */
	public static Vector enumerateTableNames() throws SQLException
	{
		Vector vc 										= new Vector();
		TbConverter curr_TbConverter 	= null;
		PreparedStatement stmt 				= null;
		ResultSet			rs						= null;
		
		String sqlStr = "select table_name, table_type, primary_geom from " + CONVERTER_TABLE_NAME
			+ " where upper(status) = ?"
			+ " order by table_name";
		
		try
		{
			stmt = DbConn.getConnection().prepareStatement(sqlStr);
			// Status is compared against the uppercased column value, so only READY rows in any
			// case are returned.
			stmt.setString(1, CONVERTER_STATUS_READY);
			rs = stmt.executeQuery();
			// Returns an empty Vector when no table is ready; entries come sorted by table name.
			while (rs.next())
			{
				String tName = rs.getString("table_name");
				String tType = rs.getString("table_type");
				String pGeom = rs.getString("primary_geom");
				// Table names are uppercased so they match the form returned by getTableName.
				curr_TbConverter = new TbConverter(tName.toUpperCase(), tType, pGeom);
				vc.add(curr_TbConverter);
			}

		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}

		return vc;
	}
}
