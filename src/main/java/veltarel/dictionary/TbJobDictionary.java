package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;

/* Class implements static methods only for the job dictionary table. */
public class TbJobDictionary {

    /** The table name of the tb_job_dictionary table */
    public static final String JOB_DICTIONARY_TABLE_NAME = "TB_JOB_DICTIONARY";

    /**
     * Delete the specified DictionaryObject from the
     * tb_jobDictionary table.
     * @param o The dictionary object to delete
     * @throws SQLException on database errors
     */
    static public void delete(IDictionaryObject o) throws SQLException {
	    // Rows are matched by the object's integer ID. The SQL text is kept in a variable so a
	    // failure can report it along with the driver's error code.
	    String aSql = "delete from " + JOB_DICTIONARY_TABLE_NAME +
	    	" where upper(f_class_id) = ?";
	    PreparedStatement aPstmt = null;
        try {
            aPstmt = DbConn.getConnection().prepareStatement(aSql);
            aPstmt.setInt(1, o.getId());
            aPstmt.execute();
        } catch (SQLException e) {
	   		throw new VeltarelSqlException(e.getMessage(), aSql, e.getErrorCode());
        } finally { 
			// Errors on close are ignored so they cannot replace an exception already thrown from
			// the try block.
			try { if (aPstmt != null) aPstmt.close(); } catch (SQLException ignore) { }
        }
    }

    /**
     * List the names of all feature classes registered in the job dictionary.
     * @return List of feature class names
     * @throws SQLException on database errors
     */
   	static public List enumerateFeatureClasses() throws SQLException {
        // Holds names of TB_DICTIONARY classes whose ID occurs in TB_JOB_DICTIONARY. The list is
        // empty, not null, when none match.
        List aReturn = new ArrayList();
        PreparedStatement aPstmt = null;
        ResultSet rs = null;
        try {
            aPstmt = DbConn.getConnection().prepareStatement(
            	"select f_class_name" + 
            	" from tb_dictionary" + 
            	" where f_class_id in" +
            	" (select f_class_id from tb_job_dictionary)");
            rs = aPstmt.executeQuery();
        	while (rs.next()) {
                aReturn.add(rs.getString(1));
            }
        } finally {
		   	if (rs!= null){
			   	rs.close();
		   	}
		   	if (aPstmt != null) aPstmt.close();
       	}
        return aReturn;
    }
}
