package veltarel.util;

import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.SqlQueryExecuter;

/**
 * A helper class for database sequences<br>
 *
 */
public class TbSequence {

	    /**
	     * Constructor for TbSequence.
	     * The programmer must ensure that the sequence
	     * actually exists in the schema.
	     */
		public TbSequence (String sequencename) {
		    // The name is inserted into the SQL text as given, so it must be a valid sequence
		    // identifier.
		    _name = sequencename;
		}

		/**
		 * Drops the sequence from the database
		 */
		public void drop () throws SQLException {
		    SqlExecuter.executeSql("drop sequence " + _name, SqlErrorCode.SEQUENCE_DOES_NOT_EXIST);
		}
		
		/**
		 * Gets the next value of the sequence
		 * @see java.sql.Statement#executeQuery(String)
		 */
		public int getSequenceNextValue() throws SQLException {
			// Returns 0 when the query yields no row.
			int _id = 0;
		    String sql = "select "+_name+".nextval from dual";
		    SqlQueryExecuter qe = new SqlQueryExecuter(sql); 
		    try {
			    ResultSet rset = qe.execute();
			    if (rset.next()) {
			    	_id = rset.getInt(1); 
			    }
			    rset.close();
			}
		    finally {
			    qe.close();
			}
		    return _id;
		}
		
		public void create (long startwith) throws SQLException {
		    // nocache makes each nextval read the sequence directly, without preallocated values.
		    SqlExecuter.executeSql("create sequence "+_name+" start with "+startwith+" nocache");
		}
		
		public void incrementBy (long count) throws SQLException {
		    // Affects only the values returned by later nextval calls.
		    SqlExecuter.executeSql("alter sequence "+_name+" increment by "+Long.toString(count));
		}
		

		private String _name = "";

}
