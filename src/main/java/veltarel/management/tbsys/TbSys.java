package veltarel.management.tbsys;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OraclePreparedStatement;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.ManagementException;
import veltarel.management.NoEntryOnVersionOfTBSys;
import veltarel.management.PropertyFile;
import veltarel.management.PropertyFilePackage;
import veltarel.management.Structure;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * Sql statements and dependencies for the tbsys product.
 */
public class TbSys {

  /**
   * Grant all necessary rights for using the Tbsys to the user "public".
   * Raises a SqlException if it fails.
   * @throws SQLException on Sql exception
   */
  public static void createPublicGrants() throws SQLException {
    // No ignored error code here, so a missing VERSION table aborts the method. Grants on optional
    // program units pass 4042 and are skipped if the unit is absent. The table grants pass no
    // code, so a missing table aborts the method with the earlier grants already in place.
    SqlExecuter.executeSql("GRANT SELECT ON version TO PUBLIC");
    // 4042 = ora-04042: procedure, function or package does not exist; it is ignored
    SqlExecuter.executeSql("GRANT EXECUTE ON Structure TO PUBLIC", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("grant execute on NextFid to public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("grant execute on ResetFidSequence to public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON Topic TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON Relation TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON Domain TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON Label TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON FeatureClass TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON Feature TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("grant execute on TBDimension to public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON TBLabel TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON TBCompound TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON TBIntersection TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON TBUtility TO public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("grant execute on jobex to public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    
    SqlExecuter.executeSql("grant execute on mdsysex to public", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    
    SqlExecuter.executeSql("grant select on TB_DOCUMENT_VIEW_VIEWPORT to public");
    SqlExecuter.executeSql("grant delete, update, insert on TB_DOCUMENT_VIEW_VIEWPORT to public");
    SqlExecuter.executeSql("grant select on TB_VIEWPORT to public");
    SqlExecuter.executeSql("grant delete, update, insert on TB_VIEWPORT to public");
    SqlExecuter.executeSql("grant select on TB_DOCUMENT_VIEW_EXPL_GROUP to public");
    SqlExecuter.executeSql("grant delete, update, insert on TB_DOCUMENT_VIEW_EXPL_GROUP to public");
    SqlExecuter.executeSql("grant select on TB_DATAMODELCODES to public");
    
    SqlExecuter.executeSql("GRANT DELETE, INSERT, SELECT, UPDATE ON TB_DOCUMENT TO public");
    SqlExecuter.executeSql("GRANT DELETE, INSERT, SELECT, UPDATE ON TB_DOCUMENT_VIEW TO public");
    
    SqlExecuter.executeSql("GRANT EXECUTE ON numArray TO PUBLIC", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    SqlExecuter.executeSql("GRANT EXECUTE ON ARRAY_OF_NUMBERS TO PUBLIC", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
    
    SqlExecuter.executeSql("GRANT EXECUTE ON TBINFO TO PUBLIC", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);
  }

  /**
   * Retrieves a list of all Oracle user names which have an TBSys account.
   * @throws SQLException on Sql exception
   * @return list of java.lang.String
   */
  public static ArrayList getRestrictedUsers() throws SQLException {
    PreparedStatement st = null;
    ResultSet rs = null;
    ArrayList usernames = new ArrayList();
    // Selects users other than PUBLIC who own synonyms pointing at the connected user's
    // TB_WORKSPACE, TB_DOCUMENT and TB_USER. Only owners with all three matching synonyms are
    // kept, by the count = 3 condition.
    final String statement = "select distinct owner from all_synonyms where "
      + "table_owner = ? and owner != 'PUBLIC' "
      + "and table_name in ('TB_WORKSPACE', 'TB_DOCUMENT', 'TB_USER') "
      + "having count(owner) = 3 group by owner";
    try {
      st = DbConn.getConnection().prepareStatement(statement);
      // The table owner is the user of the current connection, so the result depends on which
      // schema is connected.
      st.setString(1, DbConn.getConnection().getMetaData().getUserName());
      rs = st.executeQuery();
      while (rs.next()) {
        usernames.add(rs.getString(1));
      }
    } finally {
      if(st != null) st.close();
      if(rs != null) rs.close();
    }
    
    return usernames;
  }

  /**
   * Creates a new TBSYS structure into the current database. 
   * In detail: creates types, fid procedures, packages, the triggers 
   * which insert TB_GUIDs into the tables and the public grants.
   * @throws NoRowInTbInfoFoundException if no row was defined in TB_INFO or
   * if NAME, VERSION or COUNTER_NUMBER (if used) are null.
   * @throws SQLException All Sql errors are declared as this exception
   * @throws ManagementException All other errors are declared as this exception
   */
  public static void createStructure() throws SQLException, ManagementException, NoRowInTbInfoFoundException {
    Statement st = DbConn.getConnection().createStatement();
    PreparedStatement ps = null;

    // numArray is replaced on every run. ARRAY_OF_NUMBERS uses plain CREATE with ORA-00955
    // ignored, so an existing type is kept as it is.
    SqlExecuter.executeSql("CREATE OR REPLACE type numArray as table of number");

    // array of numbers (fid arrays)
    SqlExecuter.executeSql("CREATE TYPE ARRAY_OF_NUMBERS AS VARRAY (1048576) OF NUMBER(10, 0)",
    SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

    // fid handling
    SqlExecuter.executeSql(
      "create or replace procedure NextFid(fid OUT NUMBER) AUTHID CURRENT_USER "
        + " as language java name 'veltarel.management.Fid.getNextFid(java.lang.Long[])';");
    // Both procedures are Java stored procedures with invoker rights. NextFid's OUT NUMBER maps to
    // a one-element Long[], because Java stored procedures return OUT values through arrays.
    SqlExecuter.executeSql(
      "create or replace procedure ResetFidSequence AUTHID CURRENT_USER  as "
        + "language java name 'veltarel.management.Fid.resetUfidSequence()';");

    // packages
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTopic"));
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createorReplacePackageRelation"));
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDomain"));
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel"));
    // These deploy() calls drop the package before creating it and grant EXECUTE to PUBLIC
    // themselves, unlike the CREATE OR REPLACE strings around them.
    PropertyFilePackage.FEATURECLASS.deploy();
    PropertyFilePackage.FEATURE.deploy();
    // Runs on st directly, so no error code is ignored and any failure aborts the rest of the
    // setup.
    st.execute(PropertyFile.SQL_FUNCTIONS.getString("createPackageTBLabel"));
    st.execute(PropertyFile.SQL_TBSYSPACKAGES.getString(
        "createOrReplacePackageInfo"));
    UpdateTBSysStructure.updateAllPackages();
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound"));
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
    PropertyFilePackage.TBUtility.deploy();
    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDimension"));
    veltarel.management.Package.TBPointNumber.deploy();

    // triggers
    String trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_DOCUMENT");
    // Each trigger is built from its table-specific header plus the shared TriggerBodyForGUID
    // text, so a change to that body affects all of these triggers.
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_DOCUMENT_VIEW");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_USER");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_USERGROUP");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_USERGROUP_WORKSPACE");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_VIEWPORT");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_WORKSPACE");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_WORKSPACE_DOCUMENT_VIEW");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_DATAMODELCODES");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
    trigger = PropertyFile.SQL_TBSYSPACKAGES.getString(
        "CreateOrReplaceTriggerTB_FUNCTIONALITEM_FILTER");
    st.execute(
      trigger + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));

    // grants
    createPublicGrants();

    // commit queued statements (DML statements)
    if (!DbConn.getConnection().getAutoCommit())
      DbConn.getConnection().commit();
  }
  
  /**
   * Updates to the current version of the TBsys structure. That means 
   * first to figure out the version of the TBSys and then 
   * to execute all necessary update scripts.
   * @throws SQLException All Sql errors are declared as this exception
   * @throws ManagementException All other errors are declared as this exception
   * @throws NoEntryOnVersionOfTBSys if table VERSION has no row
   * @throws VeltarelException on other Veltarel errors
   */
  public static void updateStructure() throws SQLException, ManagementException, NoEntryOnVersionOfTBSys, VeltarelException {
    String version = readVersion();
    // writeVersion always stores 7.00.41, so the version string here and in writeVersion must be
    // changed together.
    if (Structure.isNewerOrEqualVersion(version, "7.00.41")) {
      new UpdateTBSysStructure(version).update();
      // Written after a successful update, so an update that throws leaves the old version number
      // for the next attempt.
      writeVersion();
			
      // commit the update together with the new version number
      if (!DbConn.getConnection().getAutoCommit())
        DbConn.getConnection().commit();
    }
    return;
  }
	
  /**
   * @throws SQLException
   * @throws ManagementException
   * @throws NoRowInTbInfoFoundException if no row in TB_INFO is found
   * @return The name of the TBSys structure
   */
  public static String getCurrentName() throws SQLException, ManagementException, NoRowInTbInfoFoundException {
    // A null TBSYS_NAME falls back to the default name "TBSYS".
    String ret = Structure.getTmpValue("TBSYS_NAME");
    if(ret ==null) {
      return "TBSYS";
    } else {
      return ret;
    }
  }

	
  /**
   * Reads the version of the current tbsys structure from the version table
   * and returns it as a string in major.minor.revision form.
   * @throws SQLException All Sql errors are declared as this exception
   * @throws ManagementException All other errors are declared as this exception
   * @throws NoEntryOnVersionOfTBSys if table VERSION has no row
   * @return Version like 7.00.37
   */
  private static String readVersion() throws SQLException, VeltarelSqlException, NoEntryOnVersionOfTBSys, ManagementException {
    String sql = "select VERSION_NUMBER from VERSION";
    // The cast needs the Oracle JDBC driver; any other driver throws ClassCastException here.
    OraclePreparedStatement ps = (OraclePreparedStatement) DbConn.getConnection().prepareStatement(sql);
    try {
      ResultSet rs = ps.executeQuery();
      try {
        // Only the first row is read. An empty table throws NoEntryOnVersionOfTBSys instead of
        // returning null.
        if (!rs.next()) 
          throw new NoEntryOnVersionOfTBSys(PropertyFile.MESSAGES.getString("NoEntryOnVersionOfTBSys"));
        return rs.getString(1);
      } finally {
        rs.close();
      }
    } catch (SQLException e) {
      // Wraps the error with the SQL text and the original error code, so callers can see which
      // query failed.
      throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
    } finally {
      ps.close();
    }
  }
  
  /**
   * Writes the current version of the TBsys.
   * @throws SQLException All Sql errors are declared as this exception
   */
  private static void writeVersion() throws SQLException { 
	  // Has no WHERE clause, so it updates every row in VERSION.
	  SqlExecuter.executeSql("update version set VERSION_NUMBER = '7.00.41'");
  }
	
}
