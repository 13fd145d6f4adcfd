/*
 * Runs a spatial filter over the geom column of a named table and passes the rows to the inherited
 * retrieve. The mask, query type and operator shape the SQL text and the bound strings, so each
 * setter drops the cached statement and the next execute prepares it again, and a change of table
 * name does the same. Only the geometry is bound again on every call.
 */
package veltarel.spatial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.sql.STRUCT;

import veltarel.management.ManagementException;
import veltarel.sql.Query;
import veltarel.util.DbConn;
import veltarel.util.TBUtility;

public class SpatialQuery extends Query {
	public static final String ANYINTERACT = "ANYINTERACT"; 
	public static final String TOUCH = "TOUCH"; 
	public static final String OVERLAPBDYDISJOINT = "OVERLAPBDYDISJOINT"; 
	public static final String OVERLAPBDYINTERSECT = "OVERLAPBDYINTERSECT"; 
	public static final String EQUAL = "EQUAL"; 
	public static final String CONTAINS = "CONTAINS"; 
	public static final String COVERS = "COVERS"; 
	public static final String INSIDE = "INSIDE"; 
	public static final String COVEREDBY = "COVEREDBY"; 
	public static final String ON = "ON"; 
	public static final String WINDOW = "WINDOW"; 
	public static final String SDO_RELATE = "SDO_RELATE"; 
	public static final String SDO_FILTER = "SDO_FILTER"; 
	
	/**
	 * A mask may join several relations with plus, such as TOUCH+INSIDE, and each relation becomes
	 * its own sub-select.
	 */
	private String _mask = ANYINTERACT;
	private String _queryType = WINDOW;
	private String _operator = SDO_RELATE;

	/**
	 * Each sub-select holds three placeholders: geometry, parameter string and TRUE. For
	 * TOUCH+INSIDE with type WINDOW the bindings are 1 geom, 2 mask=TOUCH querytype=WINDOW, 3
	 * TRUE, 4 geom, 5 mask=INSIDE querytype=WINDOW, 6 TRUE. A row matching both masks comes back
	 * twice.
	 */
	public void execute(String tableName, STRUCT geom) throws SpatialException, ManagementException, SQLException {
		ResultSet rs = null;
		StringBuffer buf = new StringBuffer();
		
		if (_mask==null || _mask.length()==0) setMask(ANYINTERACT);
				
		try {
			Set set=_qryColumns.keySet() ;
			String [] qryColumns=(String[])set.toArray(new String[set.size()]);
					
			// one sub-select per mask token, joined by UNION ALL
			StringTokenizer st = new StringTokenizer(_mask, "+");
			int tokens = st.countTokens();
			
			// The cached statement has the table name in its text, so a different table, compared
			// ignoring case, forces a new prepare.
			if (!tableName.equalsIgnoreCase(_lastTableName)) invalidateStatement();
			
			if (ps==null) {
				String sql = 
				 	"SELECT " +(qryColumns.length>0? TBUtility.pack(qryColumns, ",") : "*") +
					" FROM "+ tableName + " T WHERE "+
					(_extraFilter==null || _extraFilter.length()==0? "" : _extraFilter+" AND ")+ 
					" "+ _operator + "(T.geom, ?, ?)=?"; 
				
				buf.append(sql);
	
				for (int i=1; i<tokens; i++) {
					buf.append(" UNION ALL ");
					buf.append(sql);
				}
				
				_lastTableName = tableName;
	
				ps = DbConn.getConnection().prepareStatement(buf.toString());
				
				int i=0;
				while(st.hasMoreTokens()) {
					// Mask strings are bound only when the statement is freshly prepared, which is
					// why the setters must invalidate it.
					ps.setString(i*3+2, "mask="+st.nextToken()+" querytype="+_queryType);
					ps.setString(i*3+3, "TRUE");
					i++;
				}
			}
			
			// The query geometry changes from call to call, so it is bound into every sub-select
			// each time.
			for (int i=0; i<tokens; i++) {
				ps.setObject(i*3+1, geom);
			} 
	
			rs = ps.executeQuery();
			retrieve(rs);
			rs.close();
		}
		catch(SQLException e) {
			throw  new SpatialException(e);
		}
		finally {
			if (rs!=null) rs.close();
		}
	}

	public String getMask() {
		return _mask;
	}

	public void setMask(String mask) {
		_mask = mask;
		
		invalidateStatement();
	}

	public String getType() {
		return _queryType;
	}

	public void setType(String type) {
		this._queryType = type;
		
		invalidateStatement();
	}

	public String getOperator() {
		return _operator;
	}

	public void setOperator(String operator) {
		this._operator = operator;
		invalidateStatement();
	}

	
}
