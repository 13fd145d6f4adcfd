package veltarel.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import veltarel.feature.Feature;
import veltarel.management.ManagementException;
import veltarel.util.DbConn;
import veltarel.util.TBUtility;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class allows one or more columns of data to be retrieved for a single row identified by
 * this class.
 * <pre>
 * Example:
 * get objectname from RIVER whare FID=1234
 * -------------------------------------------
 * Query getRiverName = new Query();		//create a query.
 * getRiverName.addColumn("objectname");	// select OBJECTNAME.
 * Feature f = ...						// f = RIVER with fid 1234.
 * getRiverName.execute(f);				// formulate SQL, execute and set result
 * ArrayList results = getRiverName.getColumnValues("objectname");
 * // results will contain one element, the value of objectname for that river
 * </pre>
 *
 */
public class Query
{
	/**Object representing null.*/
	protected static final Object NULL = new Object();
	/** A hashtable of column names as keys and value types as values */
    protected final Hashtable _qryColumns=new Hashtable();
    /** A hashtable of column names as keys and values as ArrayList of the values.
     * After execution, for each key in _qryColumns, a key in this hashtable
     * is created with record number as index. <br>
     * Note that empty values are repsented as java null, NOT the NULL object.
     */
    protected final Hashtable _qryResults=new Hashtable();
    /**Filter passed into "where" clause.*/
    protected String _extraFilter;
    /**PreparedStatement used by this Query.*/
    protected PreparedStatement ps=null;
    /**The name of last table executed.*/
    protected String _lastTableName;

    /**
     * Create a new query
     */
    public Query()
    {	
    	// FID is always present as BIGINT, so every generated SELECT includes it and its values
    	// come back as Long.
    	_qryColumns.put("FID", new Integer(Types.BIGINT));
	}
    
	/**
	 * This constructor is a convenient method for adding a single column
	 * name. <br/>
	 * For example, selecting objectname from a river with id 1234:
	 * <pre>
	 * Query getRiverName = new Query("objectname");
	 * Feature f = ...						// f = RIVER with fid 1234.
	 * getRiverName.execute(f);				// formulate SQL, execute and set result
	 * ArrayList results = getRiverName.getColumnValues("objectname");
	 * // results will contain one element, the value of objectname for that river
	 * </pre>
	 * See {@link #addColumn(String)}.
	 * @param columnName A single column name to be added to this Query.
	 */
	public Query(String columnName)
	{
		this(new String[]{columnName});
	}

	/**
	 * This constructor is a convenient method for adding multiple column names. <br/>
	 * For example, selecting objectname and length from a river with id 1234:
	 * <pre>
	 * Query getRiverInfo = new Query(new String[]{"objectname","length"});
	 * Feature f = ...						// f = RIVER with fid 1234.
	 * getRiverInfo.execute(f);				// formulate SQL, execute and set result
	 * ArrayList names = getRiverInfo.getColumnValues("objectname");
	 * // names will contain one element, the value of objectname for that river
	 * ArrayList distances = getRiverInfo.getColumnValues("length");
	 * // distances will contain one element, the value of length for that river
	 * </pre>
	 * See {@link #addColumn(String)}.
	 * @param columnNames One or more column names to be added to this Query.
	 */
	public Query(String[] columnNames)
	{
		this();
		for(int i=0;i<columnNames.length;i++)
			addColumn(columnNames[i]);
	}

	/**
     * Add the specified column name to the query and create a column to hold result.
     * <br/>
     * During execution, an SQL like "SELECT columnName FROM ..." is created. <br/>
     * Note that you do not need to supply information about the names of tables
     * and where clause.
     * <br/>
     * Also note that if the result set contains a column with with the same name
     * as one of the columns added by this method, name conflict will arise and
     * information regarding this column will be lost.
     * @param columnName Name of this column (case-insensitive).
     */
    public void addColumn(String columnName)
    {
    	addColumn(columnName,Types.NULL);
    }
    
	/**
	 * Special add method to specify a column to have a specific data type
	 * @param columnName
	 * @param dataType
	 * @see #addColumn(String)
	 */
	public void addColumn(String columnName, int dataType)
	{
		// Keys are upper case, so lookups ignore case. Types.NULL is stored as the NULL marker,
		// and the real type is then read from result metadata. Adding a name again replaces its
		// type, and the cached statement is dropped because the column list changed.
		_qryColumns.put(columnName.toUpperCase(), dataType==Types.NULL?NULL:new Integer(dataType));
		invalidateStatement();
	}

	/**
	 * Returns the columns associated with this query, which may be more than
	 * was queried for.
	 * @return Column names.
	 */
	public Enumeration getColumnNames()
	{
		// This includes FID, which every Query holds.
		return _qryColumns.keys();
	}

	/**
	 * Returns the retrieved value(s) for the specified column. <br/>
	 * For example, to print the results for the column objectname:
	 * <pre>
	 * Query getRiverName = new Query();
	 * getRiverName.addColumn("OBJECTNAME");
	 * Feature f = ...
	 * getRiverName.execute(f);
	 * ArrayList results = getRiverName.getColumnValues("objectname");
	 * for(int i=0;i is less than results.size();i=i+1)
	 * System.out.println("Result is " + results.get(i));
	 * </pre>
	 * @param columnName Name of the column of interest.
	 * @return Retrieved value(s) of the column of interest. 
	 * Empty values are null objects, not the NULL value.
	 */
	public java.util.ArrayList getColumnValues(String columnName)
	{
		// Returns null before the first execute or for a column never added. Otherwise the list
		// has one entry per returned row.
		columnName = columnName.toUpperCase();
		if(_qryResults.containsKey(columnName))
			return (ArrayList)_qryResults.get(columnName);
		else
			return null;
	}
	
	/**
	 * Return the extra where filter used in this Query. Null would be returned
	 * if setExtraFilter(String) is never called.
	 * @return the extra where filter used in this Query.
	 */
	public String getExtraFilter()
	{
		return _extraFilter;
	}
	
	/**
	 * Set the extra filter used in this Query.
	 * @param extraFilter Filter contains column names, comparison, numbers or quoted text,
	 * logical operators. Column names without alias are fine. A  example for a where
	 * filter is:
	 * <pre>objectname like 'River %' AND length>=1000</pre>
	 * When this value is changed, a cached preparedstatement is invalidated.
	 */
	public void setExtraFilter(String extraFilter)
	{
		this._extraFilter=extraFilter;
		invalidateStatement();
	}

	/**
	 * Release resources consumed by this object.
	 */
	public void close()
	{
		// The Query stays usable, and the next execute prepares a new statement.
		this.invalidateStatement();
	}

	/**
	 * Execute this Query with the specified Feature and retrieve the value
	 * associated with the provided column.
	 * <br/>
	 * <pre>
	 * Example:
	 * Query q = new Query();
	 * q.addColumn("objectname");
	 * <b>Object</b> objectname = q.execute(feat,"objectname");
	 * System.out.println("name="+objectname);
	 * </pre>
	 * @param feature Feature to be queried.
	 * @param column Name of the column of interest.
	 * @return The value for the specified column. See {@link #execute(Feature)} for more detail.
	 */
	public Object execute(Feature feature,String column) throws SQLException, ManagementException
	{
		Object result = null;
		this.execute(feature);
		ArrayList results = getColumnValues(column);
		// Gives the first row's value, or null when no row matched or the value is a database
		// null.
		if(results.size()>0)
		{
			result = results.get(0);
		}
		return result;
	}

	/**
	 * Execute the Query with a Feature's FID specified. <br/>
	 * The extra filter of this Query may also be used.
	 * @param feature Feature object of interest.
	 * @see #getExtraFilter()
	 * @see #setExtraFilter(String)
	 */
    public void execute(Feature feature) throws SQLException, ManagementException
    {
        ResultSet rs=null;
        String tableName = feature.getFeatureClass().getName();

        try
        {
            Set columns = _qryColumns.keySet();
            //get the string array of column names
            String[] colNames=(String[])columns.toArray(new String[columns.size()]);
            //check if prepared statement needs to be changed.
            if(!tableName.equalsIgnoreCase(_lastTableName))
            	invalidateStatement();
            if(ps==null)
            {
            	// Table name and filter are pasted into the text, not bound, and the alias T lets
            	// the filter qualify columns. With filter length>=1000 the clause reads WHERE
            	// length>=1000 AND  fid=?, and without one it reads WHERE  fid=?.
            	String sql="SELECT "+
                       ((colNames.length>0)?TBUtility.pack(colNames,","):"*")+
                       " FROM "+tableName+" T WHERE "+
                       ((_extraFilter!=null&&_extraFilter.length()!=0)?_extraFilter+" AND ":"")+
                       " fid=?";
                
                // This is recorded only when a statement is built.
                _lastTableName=tableName;
                ps = DbConn.getConnection().prepareStatement(sql);
            }
            // The single bind is the feature's FID, set again on every call.
            ps.setLong(1,feature.getFid());
            rs=ps.executeQuery();
            //collect data as requested
            retrieve(rs);
            // Closed here, so the finally only matters on failure. Close errors there are ignored
            // so they cannot replace the original exception.
            rs.close();
        }
        finally
        {
            try
            {
                if(rs!=null)
                	rs.close();
            }
            catch(SQLException e){}
        }
    }

    /**
     * Extract one or more columns of data for one feature
     * @param rs ResultSet from a SQL query.
     */
    protected void retrieve(ResultSet rs) throws SQLException, ManagementException
    {
        ResultSetMetaData metaData=rs.getMetaData();
        int columnCount=metaData.getColumnCount();

        for (int i=1;i<=columnCount;i++)
        {
            String colName=metaData.getColumnName(i);
            // A column added with an unknown type takes its JDBC type from metadata once, and
            // later executions keep that type.
            if(_qryColumns.get(colName.toUpperCase())==NULL)
            {
            	int type = metaData.getColumnType(i);
            	//$[TODO] for now, use the type directly.
                _qryColumns.put(colName.toUpperCase(),new Integer(type));
            }
        }
        //update results table
        _qryResults.clear();
        //initialize ArrayList for columns.
        for(Iterator itr=_qryColumns.keySet().iterator();itr.hasNext();)
        	_qryResults.put(itr.next(), new ArrayList());
        // Each row appends one value to every column's list, so index i is the same row in all
        // lists. With no rows, every list stays empty.
        while(rs.next())
        {
        	for(Iterator itr=_qryColumns.keySet().iterator();itr.hasNext();)
        	{
        		String colName=(String)itr.next();
        		Integer colType = (Integer)_qryColumns.get(colName);
        		ArrayList res = (ArrayList)_qryResults.get(colName);
        		res.add(getObject(rs,colName,colType.intValue()));
        	}
        }
    }
    
    /**
     * Retrieve the value from the result set.
     * @param rs ResultSet in SQL query.
     * @param columnName Name of the column.
     * @param dataType Type of data to be retrieved.
     * @return Object instance of the data value retrieved.
     * @throws SQLException if the data type is not supported.
     */
    protected Object getObject(ResultSet rs,String columnName, int dataType)
    	throws SQLException, ManagementException
    {
    	Object result = null;
    	switch(dataType)
    	{
			case Types.VARCHAR:
			case Types.CHAR:
	    		result = rs.getString(columnName);
	    		break;
	    	// wasNull turns a database null into null instead of 0.
	    	case Types.INTEGER:
	    		int v = rs.getInt(columnName);
	    		result = rs.wasNull()?null:new Integer(v);
	    		break;
	    	case Types.BIGINT:
	    		long lv = rs.getLong(columnName);
	    		result = rs.wasNull()?null:new Long(lv);
	    		break;
	    	case Types.FLOAT:
	    		float fv = rs.getFloat(columnName);
	    		result = rs.wasNull()?null:new Float(fv);
	    		break;
	    	// NUMERIC is read as a Double.
	    	case Types.NUMERIC:
	    	case Types.DOUBLE:
	    		double dv = rs.getDouble(columnName);
	    		result = rs.wasNull()?null:new Double(dv);
	    		break;
	    	case Types.DATE:	//$[TODO] do we need to deal with timezone here?
	    		result = rs.getDate(columnName);
	    		break;
	    	case Types.TIME:
	    		result = rs.getTime(columnName);
	    		break;
	    	case Types.TIMESTAMP:
	    		result = rs.getTimestamp(columnName);
	    		break;
	    	case Types.JAVA_OBJECT:
	    	case Types.STRUCT:
	    		result = rs.getObject(columnName);
	    		break;
	    	case Types.ARRAY:
	    		result = rs.getArray(columnName);
	    		break;
    		// Any other type, such as a column whose metadata reports BLOB, aborts the whole
    		// retrieve.
    		default:
    			throw new SQLException(
    				VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNSUPPORTED_DATA_TYPE));
    	}
	    	
    	return result;
    }
    
	/**Close the Prepared Statement.*/
	protected void invalidateStatement()
	{
		// Close errors are ignored. Setting ps to null makes the next execute prepare a fresh
		// statement.
		if(ps!=null)
		{
			try
			{
				ps.close();
			}
			catch(SQLException e)
			{
			}
			ps = null;
		}
	}
}
