package veltarel.management;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.ServerErrorLog;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
* Contains the functionality related to fid.<br/>
* Something like generating a new fid.<br/>
* <br/>
*/
public class Fid {

  /** Name of the sequence that generate the ufids */
  public final static String FID_SEQUENCE_NAME = "tb_ufid_s";


  /**
   * Main entry to this class
   *
   * @param args Command line arguments
   */
  public static void main(String[] args) throws SQLException, ManagementException {
    System.exit(0);
  }


  /**
   * To get a next fid via the internal plugin registration<br/>
   * <br/>
   * @param fid Returned next fid
   * @throws SQLException If any SQL exception occures
   */
  public static void getNextFid(Long fid[]) throws SQLException {
    // The caller must pass an array with at least one element; the new fid is returned in element
    // 0.
    long newFid = (new Fid()).getNext();
    fid[0] = new Long(newFid);
  }

  
  /**
   * To reset the fid's sequence.<br/>
   * The sequence is setted to the current maximal fid in the table tb_ufid.<br/>
   * <br/>
   * @throws SQLException If any SQL exception occures
   * @see SqlExecuter#executeSql
   */
  public static void resetUfidSequence() throws SQLException {
    (new Fid()).resetSequence();
  }


  /**
   * To get a next fid.<br/>
   * <br/>
   * @return Next ufid
   * @throws SQLException If any SQL exception occures
   */
  public static long getNextFid() throws SQLException {

    return (new Fid()).getNext();
  }

  /**
   * Private constructor used for plain sequence access.
   *
   */
  private Fid() {
  }

  /**
   * The feature class of this fid is read at once. A VeltarelException is thrown when no
   * dictionary row matches it.
   */
  public Fid(long fid) throws VeltarelException, SQLException {
    this._fid = fid;
    this.readFClassAttr();
  }

  /**
   * To reset the sequence.<br/>
   * The sequence is setted to the current maximal fid in the table tb_ufid.<br/>
   * <br/>
   * @throws SQLException If any SQL exception occures
   * @see SqlExecuter#executeSql
   */
  public void resetSequence() throws SQLException {

    long maxFid = SqlHelper.getMaxFID("fid","tb_ufid");
    // This fetch advances the sequence, so inc is the distance from the value just taken to the
    // table maximum.
    long inc = maxFid - (new Fid()).getNext();
    // When maxFid is 0 the step gains one, so the sequence lands on 1 rather than 0.
    if(maxFid == 0) {
      inc++;
    }

    // Oracle rejects an increment of 0, and in that case the sequence is already at the maximum.
    if(inc == 0) {
      return;
    }
    
    // Example: maxFid 100 and a fetched value of 40 give inc 60. The fetch below then returns 100,
    // and later fetches return 101 onward.
    SqlExecuter.executeSql("alter sequence " + Fid.FID_SEQUENCE_NAME + " increment by " + inc);
    (new Fid()).getNext();
    // The step must go back to 1, or every later fid would jump by inc.
    SqlExecuter.executeSql("alter sequence " + Fid.FID_SEQUENCE_NAME + " increment by 1");
  }

  public String getFeatureClassName() 
  { 
    return this._featureClassName;
  }
  
  public AbstractFeatureClass getFeatureClass() 
  throws SQLException, VeltarelException 
  {  
    return AbstractFeatureClass.forName(this._featureClassName);
  }
  
  public int getFeatureClassId()
  {
    return this._featureClassId;
  }


  /**
   * Each call uses up one sequence value. The result is 0 if the query returns no row.
   */
  private long getNext() throws SQLException {

    long fid = 0;

    String sqlStmt = "select " + Fid.FID_SEQUENCE_NAME + ".nextval from dual";

    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sqlStmt);

    try {

      ResultSet rs = pstmt.executeQuery();
      try {
        if (rs != null && rs.next()) {
          fid = rs.getLong(1);
        }
      } finally {
          rs.close();
      }
    } catch (SQLException e) {
        // The failure is logged together with the statement text and then rethrown as
        // VeltarelSqlException with the original error code.
        new veltarel.util.ServerErrorLog(1).putSqlErrorLine( "Fatal error in veltarel.management.Fid.getNext()", e, sqlStmt);
        throw new veltarel.sql.VeltarelSqlException(e.getMessage(), sqlStmt, e.getErrorCode());
    } finally  {
      if(pstmt != null)
        pstmt.close();
    }

    return fid;
  }
  
  private void readFClassAttr() 
  throws VeltarelException, SQLException 
  {
    // The subquery is compared with =, so tb_ufid must hold each fid at most once, or Oracle
    // raises an error.
    String sqlStmt = "select f_class_name, f_class_id from tb_dictionary "
      + "where f_class_id = (select f_class_id from tb_ufid where fid = ?)";
    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sqlStmt);
    
    try {
      pstmt.setLong(1, this._fid);
      ResultSet rs = pstmt.executeQuery();
      try {
        if (rs.next()) {
          this._featureClassName = rs.getString(1);
          this._featureClassId = rs.getInt(2);
        } else {
          // Reaching this branch means no dictionary row matches the fid.
          throw new VeltarelException(
            VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.NO_DATA_TB_UFID, Long.toString(this._fid)));
        }
      } finally {
          rs.close();
      }
    } catch (SQLException e) {
        throw new veltarel.sql.VeltarelSqlException(e.getMessage(), sqlStmt, e.getErrorCode());
    } finally  {
      if(pstmt != null)
        pstmt.close();
    }
  }

  public static void test() throws SQLException {
    Statement query = DbConn.getConnection().createStatement();
    String sql = "SELECT fid FROM ww_point where fid = 124";
    ResultSet rs = query.executeQuery(sql);
    if (rs.next()) {
    }
  }
  
  private long _fid= 0;
  private String _featureClassName = "";
  private int _featureClassId = 0;
}
