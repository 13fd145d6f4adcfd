package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.util.DbConn;

/**
 * This class provides methods to read from the job perimeter table and a 
 * method to get the trigger which updates the perimeter feature class.
 */
public class TbJobPerimeter {

    /** The default name of the job perimeter table */
    public static final String JOB_PERIMETER_TABLE_NAME = "TB_JOB_PERIMETER";

    /**
     * Returns the perimeter geometry stored with the given ID.
     * @param id  The ID of the perimeter row
     * @return The perimeter geometry as an STRUCT or null if no perimeter was stored
     * @throws SQLException on database access errors
     */
    static public STRUCT getPerimeterGeometry(int id) throws SQLException {
		ResultSet rs = null;
    	STRUCT gStruct = null;
		PreparedStatement pStmt = DbConn.getConnection()
			.prepareStatement("select geom from " + JOB_PERIMETER_TABLE_NAME + " where ID = ?");
		try {
	        pStmt.setInt(1, id);	   		
	        rs = pStmt.executeQuery();
			// Only the first matching row is read.
			if (rs.next()) {
				// The column must map to an Oracle STRUCT or the cast throws. A NULL geom gives
				// null, the same result as a missing row.
				gStruct = (STRUCT) rs.getObject(1);
			}
		} finally {
			if (pStmt != null) {
				pStmt.close();
			}
			if (rs != null) {
				rs.close();
			}
        }    	
        return gStruct;
    }
    
    /**
     * Returns the trigger definition which keeps the perimeter features
     * in a feature class in synch with the job perimeter table.
     * @return The CREATE TRIGGER SQL string
     */
    public static String getRowTrigger() {
        // This row trigger first looks up the perimeter feature class for the row's F_CLASS_ID:
        // the new value on insert or update, the old one on delete. If no class is found, it stops
        // on a delete or when JOB_PERIMETER_TYPE_ID is 2; otherwise it carries on with nFClass
        // null. Inserts and updates without an F_CLASS_ID go to job3.ADDDEFAULTPERIMETER. Deletes
        // set FEATURE.isPerimeterDeleted, which is reset and the error re-raised if the dynamic
        // delete fails. Only the trigger name uses the constant; the ON clause names
        // TB_JOB_PERIMETER literally.
        return 
	        "CREATE OR REPLACE TRIGGER " + JOB_PERIMETER_TABLE_NAME + "_CP2PERFC AFTER DELETE OR INSERT OR UPDATE ON TB_JOB_PERIMETER \n" +
	        "FOR EACH ROW \n" +
	        "DECLARE \n" +
	        	"\t" + "nFClass tb_dictionary.F_CLASS_NAME%TYPE; \n" +
				"\tp_exists char(1); \n" +
	        "BEGIN \n" +
	        	"\tIF NOT FeatureClass.IsTriggerProcessingEnabled() THEN RETURN; END IF; \n \n" +
	        	"\t-- check if the feaure class is really a perimeter feature class \n" +
				"\tdeclare \n" + 
				"\t\tfclassid tb_dictionary.f_class_id%type; \n" +
				"\tBegin \n" +
					"\t\tif not deleting then \n" +
					"\t\t\tfclassid := :new.f_class_id; \n" +
					"\t\telse \n" +
					"            fclassid := :old.f_class_id; \n" + 
					"\t\tend if; \n" +
					"\t\tselect distinct rtrim(d.f_class_name) into nFClass from tb_dictionary d, tb_job_dictionary jd" + 
					   " where jd.perimeter_f_class_id = d.f_class_id and jd.perimeter_f_class_id = fclassid; \n"+
				"\tEXCEPTION \n" + 
				"\t\tWHEN no_data_found THEN \n" + 
					"\t\t\t"+ "-- skip the trigger only if the default perimeter will be deleted \n" +
					"\t\t\t-- or if a buffered perimeter comes without f_class_id \n" + 
					"\t\t\t" + "if(deleting or :new.JOB_PERIMETER_TYPE_ID = 2) then \n" + 
						   "\t\t\t\t" + "return; \n" +
					"\t\t\t" + "end if; \n" +
				"\tend; \n \n" +
		        "\tif not deleting then \n" +
		        	"\t\t"+ "-- store the selected perimeter for later use \n" +
		        	"\t\t"+ "if (:new.f_class_id is null) then \n" +
	        			"\t\t\t"+ "job3.ADDDEFAULTPERIMETER(:new.geom); \n" +
	        		"\t\t" + "else \n" +
			        	"\t\t\t"+ "-- insert the perimeter to the perimeter feature class \n" +
							"\t\t\t" + "job3.ADDPERIMETER(nFClass, :new.geom, :new.topo_id); \n" +
	        		"\t\t" + "end if; \n" +
		    	"\t" + "else \n" +
					"\t\t" + "if (:old.f_class_id is null) then return; end if; \n \n" +
		    		"\t\tBEGIN \n" +
			    		" \t\t\t" + "-- Set flag isPerimeterDeleted \n" +
		    	        "\t\t\t" + "FEATURE.isPerimeterDeleted := TRUE; \n \n" +
		    	        "\t\t\t" + "-- delete the old perimeter of this job in the perimeter feature class \n" +
			  	        "\t\t\t" + "execute immediate 'delete from '|| nFClass || ' where fid in (select fid from tb_job_version where job_id = :1)' using :old.job_id; \n \n" +
	    	        "\t\tEXCEPTION" + " \n" +
	    	        	"\t\t\t" + "WHEN OTHERS THEN \n" +
	    	            	"\t\t\t\t" + "-- Reset flag isPerimeterDeleted \n" +
	    	                "\t\t\t\t" + "FEATURE.isPerimeterDeleted := FALSE; \n" +
	    	                "\t\t\t\t" + "RAISE; \n" +
	    	        "\t\tEND; \n" +
	            "\tend if; \n" +
	        "END;"
        ;
    }
    
    /**
     * Returns the statement trigger definition which deletes the cached
     * job perimeter of package JOB3 after rows of the job perimeter table are deleted.
     * @return The CREATE TRIGGER SQL string
     */
    public static String getADSTrigger() {
        // This trigger has no FOR EACH ROW, so it fires once per DELETE statement, after the row
        // triggers. It clears job3's cached perimeter and resets the isPerimeterDeleted flag that
        // the row trigger set.
        return 
	        "CREATE OR REPLACE TRIGGER " + JOB_PERIMETER_TABLE_NAME + "_ADS AFTER DELETE ON " + JOB_PERIMETER_TABLE_NAME + " \n" +
	        "DECLARE \n" +
	        "/****************************************************************************** \n" +
	        "NAME:       " + JOB_PERIMETER_TABLE_NAME + "_ADS \n" + 
	        "PURPOSE:    Deletes the cached job perimeter of package JOB3 \n" +
	        " \n" +
	        "REVISIONS: \n" +
	        "Ver        Date        Author           Description \n" +
	        "---------  ----------  ---------------  ------------------------------------ \n" +
	        "1.0        04.09.2008              AAA  1. Created this trigger. \n" +
	        "1.1        12.12.2008              BBB  Added isPerimeterDeleted check \n" +
	        "******************************************************************************/ \n" +
	        "BEGIN \n" +
		    	"\t" + "job3.DELETEPERIMETER; \n \n" +
		    	"\t" + "-- Reset flag isPerimeterDeleted \n" +
		    	"\t" + "FEATURE.isPerimeterDeleted := FALSE; \n \n" +
	        "EXCEPTION" + " \n" +
	        	"\t" + "WHEN OTHERS THEN \n" +
	            	"\t\t" + "-- Consider logging the error and then re-raise \n" +
	                "\t\t" + "RAISE; \n" +
	        "END " + JOB_PERIMETER_TABLE_NAME + "_ADS;" 
        ;
    }
    
}
