/*
 * Validates the stored geometries of one feature class and appends the failures, keyed by feature
 * id, to the table TB_VAL_RESULTS. validateLayer creates the scratch table TB_VAL_RESULTS_TMP, or
 * empties it if it exists, and fills it with rowid and result pairs. 2D classes use the layer
 * procedure; other classes use two INSERT … SELECT checks. copyToClientValidationTable then reads
 * those pairs joined to the feature table, adds rows whose geometry parts are inconsistent, and
 * inserts everything into the client table. Only after that is the scratch table dropped. When
 * requested, the active job is switched to -1 for the run and restored afterwards.
 */
package veltarel.spatial;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureTypeException;
import veltarel.feature.table.FeatureTable;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;
import veltarel.versioning.Job;

public class GeometryValidaterWithContext {
  /**
   * Scratch table that is created for each run and dropped after its rows are copied. A copy left
   * over from an earlier run is truncated instead of re-created.
   */
  private static final String VALIDATION_TABLE_NAME = "TB_VAL_RESULTS_TMP";
  private static final String CLIENT_VALIDATION_TABLE_NAME = "TB_VAL_RESULTS";

  private final FeatureClass _featureClass;

/**
 * One failed feature: its fid and the result text from the database.
 */
private class InvalidRow {
	private int _fid;
	private String _result;
	
	public InvalidRow(int fid, String result) {
		_fid = fid;
		_result = result;
	}
	
	public int getFid() {
		return _fid;
	}
	
	public String getResult() {
		return _result;
	}
}

/**
 * Used only when the feature class is version-enabled. It adds the job version and the job id that
 * the client table stores.
 */
private class InvalidRowJobEnabled extends InvalidRow {
	private long _jobVersion;
	private int _jobId;
	
	public InvalidRowJobEnabled(int fid, String result, long jobVersion, int jobId) {
		super(fid, result);
		_jobVersion = jobVersion;
		_jobId = jobId;
	}
	
	public long getJobVersion() {
		return _jobVersion;
	}
	
	public int getJobId() {
		return _jobId;
	}
}
  
  public GeometryValidaterWithContext(FeatureClass fc) {
    _featureClass = fc;
  }
  
  /**
   * Returns the fids in insertion order. A feature can appear more than once when several checks
   * report it, for example both the validity check and the SRID check. The scratch table is set up
   * before the job is switched, so a failure here leaves the job unchanged.
   */
  public int[] validateLayer(boolean clearExisting, boolean chooseJob) throws SQLException, FeatureTypeException {
    createValidationTable();
    
    // The current job is captured before choose(-1), so the finally block can restore it.
    int job = Job.getActId();
    if (chooseJob) {
      Job.choose(-1);
    }
    
    try {
      FeatureTable ft = (FeatureTable) _featureClass.getFeatureTable();
      
      // For 2D classes, the database procedure writes its results into the scratch table. It is
      // given the physical table name, the column name and the scratch table name in upper case.
      if (_featureClass.getDimensions() == 2 ) {
	      CallableStatement cs = DbConn.getConnection().prepareCall("call sdo_geom.VALIDATE_LAYER_WITH_CONTEXT(?, ?, ?)");
	      
	      try {
	    	String tableName = ft.getPhysicalTableName().toUpperCase();
	    	String columnName = ft.getGeomColumnName().toUpperCase();
	    	
	        cs.setString(1, tableName);
	        cs.setString(2, columnName);
	        cs.setString(3, VALIDATION_TABLE_NAME);
	  
	        cs.execute();
	      } finally {
	        cs.close();
	      }
      }
      else {
    	  // Other dimensions run two checks that read the column GEOM directly. The first keeps
    	  // only rows where validate_geometry_with_context returned something other than 'TRUE'.
    	  String tableName = ft.getPhysicalTableName().toUpperCase();
    	  
    	  //--------------------------------------------------------
    	  // Geometrie ist gueltig?
    	  //--------------------------------------------------------
    	  String sql = "INSERT INTO TB_VAL_RESULTS_TMP (KEY, RESULT) " +
    		  "(SELECT KEY, RESULT FROM " +
    	          "(SELECT f.ROWID KEY,  sdo_geom.validate_geometry_with_context (f.geom, " + _featureClass.getTolerance() + ") RESULT " +
    	          "FROM " + tableName + " f " +
    	          "WHERE f.GEOM is not null" + ") WHERE RESULT <> 'TRUE')";    	  
          PreparedStatement stmt = DbConn.getConnection().prepareStatement(sql);          
    	  try {
    		  stmt.execute();
    	  } finally {
    		  stmt.close();
    	  }
    	  
    	  //--------------------------------------------------------
    	  // SRID stimmt mit den Metadaten ueberein?
    	  //--------------------------------------------------------
    	  sql = "INSERT INTO TB_VAL_RESULTS_TMP (KEY, RESULT) " +
    		"(SELECT f.ROWID KEY, '13365' RESULT " + 
    		"FROM " + tableName + " f, user_sdo_geom_metadata m " +
    		"WHERE m.TABLE_NAME = ? " + 
    		"AND f.GEOM is not null " +
    		"AND NVL(f.geom.sdo_srid, 0) <> NVL(m.srid, 0))";
          // The second check records the result '13365' for each row whose SRID differs from the
          // metadata SRID for this table. NVL maps a missing SRID to 0 on both sides, so null
          // against null is not reported.
          stmt = DbConn.getConnection().prepareStatement(sql);
    	  try {
    		  stmt.setString(1, tableName);
    		  stmt.execute();
    	  } finally {
    		  stmt.close();
    	  }
      }
      
      // The copy reads the scratch table, so it must run before the drop. If anything above
      // throws, the drop is skipped and the next run truncates the leftover table.
      int[] ids = copyToClientValidationTable(clearExisting);
      
      dropValidationTable();
    
      return ids;
    } finally {
      // The previous job is restored whether validation succeeds or throws.
      if (chooseJob) {
        Job.choose(job);
      }
    }
  }

  /**
   * Joins scratch rows back to the feature table by rowid. It skips results equal to 'NULL' and
   * lines that start with 'Rows Processed '. For version-enabled classes, an inner join on
   * TB_JOB_VERSION supplies the job id, so rows whose job version has no entry there are dropped.
   */
  private List getInvalidRows() throws SQLException {
	StringBuffer sql = new StringBuffer();
    sql.append("SELECT F.FID, R.RESULT ");
    
    if (_featureClass.isVersionEnabled()) {
      sql.append(", F.JOB_VERSION, J.JOB_ID FROM TB_JOB_VERSION J, " + VALIDATION_TABLE_NAME + " R, " + _featureClass.getName() + " F " +
    	  		"WHERE R.KEY = F.ROWID " +
    	  		"AND J.JOB_VERSION = F.JOB_VERSION AND ");
    } else {
      sql.append("FROM " + VALIDATION_TABLE_NAME + " R, " + _featureClass.getName() + " F " +
    	  		"WHERE R.KEY = F.ROWID " +
    	  		"AND ");
    }
    sql.append("R.RESULT != 'NULL' AND R.RESULT NOT LIKE 'Rows Processed %'");
    
    return fillInvalidRows(sql.toString());
  }

  /**
   * Reads the feature table directly, without the scratch table. It reports geometries that are
   * not null but have a null gtype, or have exactly one of elem_info and ordinates null, all with
   * one fixed message.
   */
  private List getInconsistentRows() throws SQLException {
		StringBuffer sql = new StringBuffer();
	    sql.append("select F.FID, 'Inconsistent geometry: GTYPE IS NULL, ELEM_INFO or SDO_ORDINATES' ");
	    
	    if (_featureClass.isVersionEnabled()) {
	      sql.append(", F.JOB_VERSION, J.JOB_ID FROM TB_JOB_VERSION J, " + _featureClass.getName() + " F " +
	    		  "WHERE J.JOB_VERSION = F.JOB_VERSION AND ");
	    } else {
	      sql.append("FROM " + _featureClass.getName() + " F WHERE ");
	    }
	    sql.append("F.geom is not null and " +
	    		"(" +
	    		"F.geom.sdo_gtype is null " +
	    		"or (F.geom.sdo_elem_info is null and F.geom.sdo_ordinates is not null) " +
	    		"or (F.geom.sdo_elem_info is not null and F.geom.sdo_ordinates is null)" + 
	    		")");
	    
	    return fillInvalidRows(sql.toString());
  }
  
  /**
   * The column layout is fixed: 1 is the fid and 2 is the result; version-enabled classes also
   * have 3 for the job version and 4 for the job id. Both query builders must keep this order,
   * because the row type is chosen here from the same isVersionEnabled flag.
   */
  private List fillInvalidRows(String sql) throws SQLException {
    List invalidRows = new ArrayList();
    PreparedStatement pStmt = DbConn.getConnection().prepareStatement(sql.toString());
    try {
      ResultSet rs = pStmt.executeQuery();
      try {
        while (rs.next()) {
          InvalidRow row = null;
          int fid = rs.getInt(1);
          String result = rs.getString(2);
          if (_featureClass.isVersionEnabled()) {
            long jobVersion = rs.getLong(3);
            int jobId = rs.getInt(4);
            row = new InvalidRowJobEnabled(fid, result, jobVersion, jobId);
          } else {
        	row = new InvalidRow(fid, result);
          }
          invalidRows.add(row);
        }
      } finally {
        rs.close();
      }
    } finally {
      pStmt.close();
    }
    
    return invalidRows;
  }
  
  private void createValidationTable() throws SQLException {
    String sql = "create table " + VALIDATION_TABLE_NAME + " (KEY ROWID, RESULT VARCHAR2(1000))";
    try {
      SqlExecuter.executeSql(sql);
    } catch (SQLException e) {
      // Only the "name already used" error means the table exists and gets truncated; any other
      // SQL error is rethrown.
      if (e.getErrorCode() == SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT) {
        truncateValidationTable();
      } else {
        throw e;
      }
    }
  }
  
  private void truncateValidationTable() throws SQLException {
    String sql = "truncate table " + VALIDATION_TABLE_NAME + " drop storage";
    
    SqlExecuter.executeSql(sql);
  }
  
  private void dropValidationTable() throws SQLException {
    String sql = "drop table " + VALIDATION_TABLE_NAME;
    
    SqlExecuter.executeSql(sql);
  }

  /**
   * The client table is emptied only when clearExisting is set; otherwise rows are appended. Each
   * insert computes its own ID as MAX(ID) + 1 from the client table, so on an empty table the
   * first row gets 1 and the next gets 2. The returned array holds fids, not these IDs.
   */
  private int[] copyToClientValidationTable(boolean clearExisting) throws SQLException {
    if (clearExisting) {
      truncateClientValidationTable();
    }
    
    List invalidRows = getInvalidRows();
    invalidRows.addAll(getInconsistentRows());
    
    int[] ids = new int[invalidRows.size()];
    
    String fClassName = _featureClass.getName();
    String sql = null;
    if (_featureClass.isVersionEnabled()) {
      sql = "INSERT INTO " + CLIENT_VALIDATION_TABLE_NAME + " (ID, FID, F_CLASS_NAME, RESULT, JOB_VERSION, JOB_ID) " +
      		"VALUES ((SELECT NVL(MAX(ID), 0) + 1 FROM " + CLIENT_VALIDATION_TABLE_NAME + "), ?, ?, ?, ?, ?)";
    } else {
      sql = "INSERT INTO " + CLIENT_VALIDATION_TABLE_NAME + " (ID, FID, F_CLASS_NAME, RESULT) " +
      		"VALUES ((SELECT NVL(MAX(ID), 0) + 1 FROM " + CLIENT_VALIDATION_TABLE_NAME + "), ?, ?, ?)";
    }

    PreparedStatement pStmt = DbConn.getConnection().prepareStatement(sql);
    try {
      for (int i = 0; i < invalidRows.size(); i++) {
    	InvalidRow row = (InvalidRow) invalidRows.get(i);
    	
        pStmt.setInt(1, row.getFid());
        pStmt.setString(2, fClassName);
        pStmt.setString(3, row.getResult());
        
        if (_featureClass.isVersionEnabled()) {
          // The cast holds because fillInvalidRows creates InvalidRowJobEnabled under the same
          // isVersionEnabled check.
          InvalidRowJobEnabled rowJobEnabled = (InvalidRowJobEnabled)row;
          pStmt.setLong(4, rowJobEnabled.getJobVersion());
          pStmt.setLong(5, rowJobEnabled.getJobId());
        }
        
        pStmt.execute();
        
        ids[i] = row.getFid();
      }
    } finally {
      pStmt.close();
    }
    
    return ids;
  }
  
  private void truncateClientValidationTable() throws SQLException {
    String sql = "truncate table " + CLIENT_VALIDATION_TABLE_NAME + " drop storage";
    
    SqlExecuter.executeSql(sql);
  }
}
