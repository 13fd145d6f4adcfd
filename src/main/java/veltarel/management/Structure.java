/*
 * Installs, upgrades and maintains the database side of a schema by issuing SQL through
 * SqlExecuter and the shared DbConn connection: synonyms that point into the TbSys schema,
 * triggers, packages, a view, rule definitions, lookup rows, and spatial metadata and indexes.
 * createStructure runs create() for a fresh schema. updateStructure runs update(), which reads the
 * stored structure version and upgrades only when VERSION is newer. The index tablespace and TbSys
 * name are stored through the user_mgmt package and read back by getTmpValue, which falls back to
 * TB_info for those two keys. Several maintenance entry points walk the feature classes listed in
 * TbDictionary or TbJobDictionary and rebuild triggers, policies, tables or indexes for each one.
 */
package veltarel.management;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.StringTokenizer;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.NoSdoGeomMetaDataFoundException;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbDomain;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbJobDictionary;
import veltarel.dictionary.TbJobPerimeter;
import veltarel.dictionary.TbLabelDef;
import veltarel.dictionary.TbRelations;
import veltarel.dictionary.TbTable;
import veltarel.dictionary.TbUnitType;
import veltarel.dictionary.TbVersion;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.rule.Rule;
import veltarel.management.tbsys.TbSys;
import veltarel.spatial.SdoMetadata;
import veltarel.spatial.SpatialIndex;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;
import veltarel.util.converter.Oracle2TBConverter;
import veltarel.versioning.Job;

public class Structure {
    /**
     * Structure version of this code. update() compares the version stored in the schema against
     * it, so a stored 7.00.20 is upgraded while a stored 7.00.26 is left alone.
     */
    public static final String	VERSION							= "7.00.26";

    /**
     * PL/SQL run after each logon to the schema. It first calls the TBINFO, LABEL and FeatureClass
     * routines through the synonyms that createAllSynonyme builds. It then looks up a job id in
     * TB_JOB_SWITCH for the session's IP address, accepting only a lease that is still in the
     * future, and passes it to JOB3.SetJob. If no row is found, it tries the DEFAULT_JOB_ID
     * setting in tb_settings for user ALL with no machine id. If that also finds nothing, the
     * logon proceeds with no job set.
     */
    public static final String	TRIGGER_ON_LOGON					= "CREATE OR REPLACE TRIGGER ON_LOGON AFTER LOGON ON SCHEMA \n"
																	+ "DECLARE \n"
																	+ "  ip_addr varchar2(255); \n"
																	+ "  jobid   number; \n"
																	+ "BEGIN \n"
																	+ "\tTBINFO.readtb_info(); \n"
																	+ "\tLABEL.readtb_label_def(); \n"
																	+ "\tFeatureClass.readFeatureClasses(); \n"
																	+ "\tip_addr := SYS_CONTEXT('USERENV', 'IP_ADDRESS'); \n"
																	+ "\texecute immediate 'SELECT job_id FROM TB_JOB_SWITCH WHERE ip=:1 AND SYSTIMESTAMP < lease' INTO jobid using ip_addr; \n"
																	+ "\tJOB3.SetJob(jobId); \n"
																	+ "EXCEPTION \n"
																	+ "   WHEN NO_DATA_FOUND THEN BEGIN \n"
																	+ "\t   execute immediate 'SELECT itemvalue FROM tb_settings WHERE user_id = upper(''ALL'') AND itemthema = upper(''VELTAREL.JOBS.OPTIONS'') AND itemkey = upper(''DEFAULT_JOB_ID'') AND MACHINE_ID is NULL' INTO jobid; \n"
																	+ "\t   JOB3.SetJob(jobId); \n"
																	+ "   EXCEPTION \n"
																	+ "      WHEN NO_DATA_FOUND THEN NULL; \n"
																	+ "   END; \n" + "END;";

    /**
     * Name of the horizontal alignment domain table, used by createLabelAlignmentDomain and
     * addRelationAlignment. fillLabelAlignment spells the same table name literally inside its
     * insert strings, so a rename has to change both places.
     */
    public static final String	TB_Hor_Align						= "TB_Hor_Alignment_TBD";

    /**
     * Vertical counterpart of TB_Hor_Align. fillLabelAlignment writes five rows into it, against
     * three for the horizontal table.
     */
    public static final String	TB_Ver_Align						= "TB_Ver_Alignment_TBD";

    /**
     * Creates a Veltarel structure with packages, views, triggers, ...
     */
    public static void createStructure() throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException,
	    NoSdoGeomMetaDataFoundException, VeltarelException {
	try {
	    new Structure().create();
	} catch (SQLException e) {
	    // Only the initial-extent error is translated. It becomes an OutOfTableSpaceException
	    // whose message names the index tablespace read from TB_info. Every other SQLException is
	    // rethrown unchanged.
	    if (e.getErrorCode() == SqlErrorCode.UNABLE_TO_CREATE_INITIAL_EXTENT) {
		String index_ts = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_INDEX_TABLESPACE);
		throw new OutOfTableSpaceException(VeltarelExceptionCode
			.getErrorMessage(
				VeltarelExceptionCode.OUT_OF_TABLESPACE,
				index_ts));
	    }
	    throw e;
	}
    }

    public static void createTBSYSStructure() throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	TbSys.createStructure();
    }

    /**
     * Updates the structure of Veltarel.
     */
    public static void updateStructure() throws SQLException,
	    VeltarelException {
	new Structure().update();
    }

    public static void updateTbSysStructure() throws SQLException,
	    ManagementException, NoEntryOnVersionOfTBSys, VeltarelException {
	TbSys.updateStructure();
    }

    /**
     * Resets the sequences for feature class, rule, label.
     */
    public static void resetTBSequences() throws SQLException {
	resetSequences();
    }

    /**
     * Rebuilds the session machinery of an existing schema. It redeploys JOB3 and its context,
     * replaces the logon trigger, and reruns the general update step. It then re-adds version
     * triggers for each version-enabled class, recompiles whatever became invalid, and redeploys
     * DataCheck.
     */
    public static void recreatePackagesAndTrigger() throws SQLException,
	    VeltarelException {
	Statement stmt = DbConn.getConnection().createStatement();
	PropertyFilePackage.JOB3.deploy();
	// The context name is derived from the connected user, so user SCOTT gets SCOTT_CONTEXT, bound
	// to the Job3 package deployed just before.
	SqlExecuter.executeSql("CREATE OR REPLACE CONTEXT "
		+ DbConn.getConnection().getMetaData().getUserName()
		+ "_CONTEXT USING Job3");
	// The trigger is dropped before stmt creates it again, and the call passes TRIGGER_NOT_EXISTS
	// for the case where no trigger exists yet.
	SqlExecuter.executeSql("drop trigger on_logon", SqlErrorCode.TRIGGER_NOT_EXISTS);
	stmt.execute(TRIGGER_ON_LOGON);
	PropertyFilePackage.JOB3.compile();
	// getIndexTableSpace can return null when neither user_mgmt nor TB_info holds a value, and
	// that null is passed on as it is.
	UpdateStructure.updateGeneralNecessary(getIndexTableSpace());
	String namesClass = null;
	Iterator iter = TbDictionary.enumerateClassNames().iterator();
	while (iter.hasNext()) {
	    namesClass = iter.next().toString();
	    AbstractFeatureClass afc = AbstractFeatureClass
		    .forName(namesClass);
	    // Only version-enabled classes get job triggers. Other classes are looked up but left
	    // untouched.
	    if (afc.isVersionEnabled())
		Job.addTriggers(afc.getName());
	}
	// The packages, the context and the triggers were just replaced, so dependent objects may now
	// be invalid. They are recompiled before DataCheck is deployed.
	reCompileInvalidObjects();
	Package.DataCheck.deploy();
    }
    
    public static void updateRuleDefinition(int version) throws SQLException{
    	Rule.updateDefinition(version);
    }

    /**
     * Create the generic synonyme for the VeltaRel structure.
     */
    public static void createAllSynonyme() throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	// Points the shared synonyms at the TbSys schema that TbSys currently reports.
	createAllSynonyme(TbSys.getCurrentName());
	// The view filters rows through FEATURE.GET_CURRENT_RULE(), which resolves through the feature
	// synonym created just before, so this statement has to follow createAllSynonyme.
	SqlExecuter
		.executeSql("CREATE or replace VIEW TB_TMP_FEATURE (ID,FID_PARENT) AS SELECT ID, FID_PARENT  FROM TB_TMP_FEATURE_TBL  WHERE RULE_ID = FEATURE.GET_CURRENT_RULE()");
	// Dropping and recreating synonyms invalidates the objects that depend on them, so those
	// objects are recompiled here.
	reCompileInvalidObjects();
    }

    public static void createAllGrants() throws SQLException {
	TbSys.createPublicGrants();
    }

    /**
     * Empties the feature tables of all non-model feature classes, rebuilds
     * their spatial indexes and removes the orphaned ufid and job version rows.
     */
    public static void emptyUser() throws VeltarelException, SQLException {
	String namesClass = null;

	Iterator iter = TbDictionary.enumerateClassNames().iterator();
	while (iter.hasNext()) {
	    namesClass = iter.next().toString();
	    AbstractFeatureClass afc = AbstractFeatureClass
		    .forName(namesClass);
	    // Model classes and classes without features keep their tables; all other classes are
	    // truncated.
	    if (!afc.isModelFC() && afc.hasFeatures())
		afc.getFeatureTable().truncate();
	    // The spatial index is dropped and recreated for every FeatureClass that has one, model
	    // classes included.
	    if (afc instanceof FeatureClass) {
		FeatureClass fc = (FeatureClass) afc;
		if (fc.existsSpatialIndex(false)) {
		    fc.dropSpatialIndex();
		    fc.createSpatialIndex(false);
		}
	    }
	}
	// Keeps only the ufid rows whose class id also appears as a model_f_class_id in tb_dictionary.
	// This delete has to run before the next one, which prunes job versions by the fids left in
	// tb_ufid.
	SqlExecuter
		.executeSql("delete from tb_ufid where f_class_id in (select f_class_id from tb_dictionary minus select model_f_class_id from tb_dictionary)");
	SqlExecuter
		.executeSql("delete from tb_job_version where fid not in (select fid from tb_ufid)");
    }

    public static void spatialDataForSystemTables() throws SQLException,
	    NoRowInTbInfoFoundException, VeltarelException {
	new Structure().createSpatialDataForSystemTable();
    }

    /**
     * For each feature class in TbJobDictionary, the job package is re-added and the policy is
     * dropped and then added again, so the add never meets a leftover policy of the same class.
     */
    public static void recreatePolicies() throws SQLException, VeltarelException {
	String namesClass = null;

	Iterator iter = TbJobDictionary.enumerateFeatureClasses().iterator();
	while (iter.hasNext()) {
	    namesClass = iter.next().toString();
	    AbstractFeatureClass afc = AbstractFeatureClass
		    .forName(namesClass);
	    Job.addPackage(afc.getName());
	    Job.dropPolicy(afc.getName());
	    Job.addPolicy(afc.getName());
	}
    }

    /**
     * Compares two version identifiers (structure versions) and returns true
     * if the second one is newer than the first one.
     */
    public static boolean isNewerVersion(String version1, String version2) {
	StringTokenizer st1 = new StringTokenizer(version1, ".");
	StringTokenizer st2 = new StringTokenizer(version2, ".");
	// Compares the numeric parts pairwise and stops at the first one that differs. For example,
	// "6.5" against "7.00.26" returns true at 6 < 7. Equal versions return false. If one string
	// runs out of parts while all shared parts are equal, the loop ends and false is returned. A
	// part that is not a number throws NumberFormatException.
	while (st1.hasMoreTokens() && st2.hasMoreTokens()) {
	    int i1 = Integer.parseInt(st1.nextToken());
	    int i2 = Integer.parseInt(st2.nextToken());
	    if (i1 < i2)
		return true;
	    else if (i1 > i2)
		return false;
	}
	return false;
    }

    /**
     * Same pairwise walk as isNewerVersion, but it returns true when both strings end on the same
     * equal part. For example, "7.00.26" against "7.00.26" gives true. "7.0" against "7.0.1"
     * leaves the loop with parts still remaining and returns false.
     */
    public static boolean isNewerOrEqualVersion(String version1, String version2) {
	StringTokenizer st1 = new StringTokenizer(version1, ".");
	StringTokenizer st2 = new StringTokenizer(version2, ".");
	while (st1.hasMoreTokens() && st2.hasMoreTokens()) {
	    int i1 = Integer.parseInt(st1.nextToken());
	    int i2 = Integer.parseInt(st2.nextToken());
	    if (i1 < i2)
		return true;
	    else if (i1 > i2)
		return false;
	    else if (!st1.hasMoreTokens() && !st2.hasMoreTokens())
		return true;
	}
	return false;
    }

    /**
     * Reads a per-session value through user_mgmt.getValue. Only the keys INDEX_TABLESPACE and
     * TBSYS_NAME, compared without regard to case, fall back to TB_info. The fallback applies
     * whether the call returns no row or a null value. Any other key yields null in those cases.
     */
    public static String getTmpValue(String aKey) throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	String rc = null;

	String sqlExec = "select user_mgmt.getValue(?) from dual";
	PreparedStatement pstmt = DbConn.getConnection().prepareStatement(
		sqlExec);
	try {
	    pstmt.setString(1, aKey);
	    ResultSet rs = pstmt.executeQuery();
	    try {
		if (rs.next()) {
		    rc = rs.getString(1);
		    // A row with a null value is handled like a missing row for the two keys that can fall
		    // back.
		    if (rc == null && aKey.toUpperCase().compareTo("INDEX_TABLESPACE") == 0)
			// get index tablespace from TB_info
			rc = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_INDEX_TABLESPACE);
		    else if (rc == null && aKey.toUpperCase().compareTo("TBSYS_NAME") == 0)
			rc = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_TBSYS_NAME);
		} else if (aKey.toUpperCase().compareTo("INDEX_TABLESPACE") == 0)
		    // get index tablespace from TB_info
		    rc = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_INDEX_TABLESPACE);
		else if (aKey.toUpperCase().compareTo("TBSYS_NAME") == 0)
		    rc = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_TBSYS_NAME);
	    } finally {
		rs.close();
	    }
	} catch (SQLException e) {
	    // Any SQLException in the block, including one raised by a TB_info fallback, is rewrapped
	    // with the SQL text and its original error code.
	    throw new VeltarelSqlException(e.getMessage(), sqlExec, e
		    .getErrorCode());
	} finally {
	    pstmt.close();
	}
	return rc;
    }

    /**
     * Builds a tablespace clause to append to DDL. For example, ("IDX", false) gives " using index
     * TABLESPACE IDX", ("IDX", true) gives " TABLESPACE IDX", and a null or empty name gives an
     * empty string.
     */
    public static String getTablespaceSuffix(String ts, boolean allOneString) {
	String rc = "";
	if (ts != null && ts.length() > 0) {
	    if (allOneString)
		rc = "";
	    else
		rc += " using index";
	    rc += " TABLESPACE " + ts;
	}
	return rc;
    }

    /**
     * A missing TB_info row is swallowed, so the caller gets null instead of
     * NoRowInTbInfoFoundException. Other errors still propagate.
     */
    public static String getIndexTableSpace() throws SQLException,
	    ManagementException {
	String rc = null;
	try {
	    rc = getTmpValue("INDEX_TABLESPACE");
	} catch (NoRowInTbInfoFoundException e) {
	}
	return rc;
    }

    public static String getOSName() throws SQLException, ManagementException,
	    NoRowInTbInfoFoundException {
	return getTmpValue("OS_NAME");
    }

    public static String getLoginName() throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	final String tmp = getTmpValue("LOGIN_NAME");
	// A missing login name defaults to "VELTAREL".
	if (tmp == null)
	    return "VELTAREL";
	return tmp;
    }

    public static boolean isGuestUser() throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	final String tmp = getTmpValue("IS_GUEST");
	if (tmp == null)
	    return false;
	// Any non-zero number means guest, so "0" is false and "1" or "2" is true. A stored value that
	// is not numeric throws NumberFormatException.
	return (Integer.parseInt(tmp) != 0);
    }

    public static String getLoginID() throws SQLException, ManagementException,
	    NoRowInTbInfoFoundException {
	return getTmpValue("LOGIN_ID");
    }

    /**
     * The three setters store their keys through setTmpValue, and getTmpValue reads the same keys
     * back through user_mgmt.getValue.
     */
    public static void setIndexTableSpace(String aValue) throws SQLException {
	setTmpValue("INDEX_TABLESPACE", aValue);
    }

    public static void setTBSysName(String aValue) throws SQLException {
	setTmpValue("TBSYS_NAME", aValue);
    }

    public static void setLoginName(String aValue) throws SQLException {
	setTmpValue("LOGIN_NAME", aValue);
    }

    /**
     * Seeds tb_rule_fclasstype with fixed pairs of rule definition id and class-type letter. Each
     * insert computes its id as NVL(MAX(id), 0) + 1, so an empty table starts at 1 and a table
     * whose highest id is 3 gets 4. Every statement is passed with UNIQUE_CONSTRAINT_VIOLATED, the
     * error raised when an insert collides with a unique constraint, which is the case when the
     * method runs against a table that already holds these rows.
     */
    public static void fillRuleFClassType() throws SQLException {
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'T')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'E')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'M')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'A')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'P')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 10, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 20, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 20, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 20, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 21, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 21, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 21, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 23, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 23, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 24, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 24, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'E')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'A')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 25, 'P')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'E')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'A')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 26, 'P')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 27, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 27, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 27, 'P')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 28, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 28, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 28, 'P')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 30, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 32, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 29, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 31, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 33, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 34, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'O')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'C')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'A')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 50, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 40, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 41, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 44, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 45, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 46, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 49, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 60, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 61, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 64, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 65, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 66, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 69, 'L')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);

	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 42, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 42, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 43, 'I')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
	SqlExecuter
		.executeSql(
			"INSERT INTO tb_rule_fclasstype(id, rule_def_id, f_class_type) VALUES((SELECT NVL(MAX(id), 0) + 1 FROM tb_rule_fclasstype), 43, 'S')",
			SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
    }

    /**
     * Creates both alignment domain tables, fills them and links them to the label classes. Runs
     * in that order because the rows and relations need the tables to exist.
     */
    public static void createLabelAlignmentDomain() throws SQLException,
	    VeltarelException {
	// Table Haligns
	try {
	    TbDomain
		    .createDomainTable(
			    TB_Hor_Align,
			    PropertyFile.MESSAGES
				    .getString("CommentaryHorAlignment"));
	} catch (SQLException e) {
	    // A table whose name is already taken, or a unique-constraint error, is tolerated so that
	    // a repeat run continues to the filling step. Any other error code is rethrown.
	    if (e.getErrorCode() != SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT && e.getErrorCode() != SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED)
		throw e;
	}

	// Table Valigns
	try {
	    TbDomain
		    .createDomainTable(
			    TB_Ver_Align,
			    PropertyFile.MESSAGES
				    .getString("CommentaryVerAlignment"));
	} catch (SQLException e) {
	    if (e.getErrorCode() != SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT && e.getErrorCode() != SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED)
		throw e;
	}

	// Inserts fixed ids 1 to 3 for horizontal alignment and 1 to 5 for vertical alignment.
	fillLabelAlignment();
	addRelationAlignment();
    }

    /**
     * Converts an existing Oracle database structure to Veltarel. All Oracle
     * objects are converted to VeltaRel objects.
     */
    public static void convertToVeltarel() throws Exception {
	Oracle2TBConverter.startConversion();
    }

    /**
     * Returns true when the sdo_version query yields a row. If the query itself fails, for example
     * because the function is not defined, the SQLException propagates instead of a false result.
     */
    public static boolean isSpatialInstalled() throws SQLException {
	Statement ps = null;
	ResultSet rs = null;
	boolean rc = false;

	String sqlSelect = "select sdo_version from dual";
	try {
	    ps = DbConn.getConnection().createStatement();
	    rs = ps.executeQuery(sqlSelect);
	    if (rs.next())
		rc = true;
	} finally {
	    if (ps != null)
		ps.close();
	    if (rs != null)
		rs.close();
	}
	return rc;
    }
    
    /**
     * Runs the same logon trigger text that create() and recreatePackagesAndTrigger use.
     */
    public static void createOnLogonTrigger() throws SQLException{
    	SqlExecuter.executeDDLSql(TRIGGER_ON_LOGON);
    }
    
    /**
     * Recreates the row trigger and the second trigger supplied by TbJobPerimeter, the same pair
     * that create() installs.
     */
    public static void createJobTriggers() throws SQLException {
        SqlExecuter.executeDDLSql(TbJobPerimeter.getRowTrigger());
        SqlExecuter.executeDDLSql(TbJobPerimeter.getADSTrigger());
    }

    /**
     * Creates the VeltaRel structure, i.e. views, triggers and packages.
     */
    public void create() throws SQLException, ManagementException,
	    NoRowInTbInfoFoundException, NoSdoGeomMetaDataFoundException,
	    VeltarelException {
	// sql statements
	SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS
		.getString("createTableTB_Tmp_MGMT"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	// create() first creates the TB_Tmp_MGMT table and deploys TB_NET. It then stores the TbSys
	// name and index tablespace taken from TB_info, builds the synonyms pointing at that TbSys
	// schema, and only then creates triggers, packages and views.
	PropertyFilePackage.TB_NET.deploy();
	
	// tbSysName is the schema that every synonym built below points into, so it is read once and
	// reused.
	String tbSysName = getValueTBInfo(TbInfo.TB_INFO_VELTAREL_TBSYS_NAME);
	setIndexTableSpace(getValueTBInfo(TbInfo.TB_INFO_VELTAREL_INDEX_TABLESPACE));
	setTBSysName(tbSysName);
	createAllSynonyme(tbSysName);
	// ----------------------------------

	// sql triggers
	SqlExecuter.executeDDLSql(TbDictionary.getTriggerText());
	// Each dictionary class supplies its own trigger DDL. The remaining triggers come from the SQL
	// property files.
	SqlExecuter.executeDDLSql(TbInfo.getTriggerText());
	SqlExecuter.executeDDLSql(TbLabelDef.getTriggerText());
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_STATEMENTS
			.getString("createTriggerTB_Topology_TBIU"));
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_STATEMENTS
			.getString("createTriggerTB_Net_Result_TBIU"));

	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createOrReplaceTriggerTB_INTERSECTION_TOL"));
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createTriggerForTB_Rule_Base"));
	// temporary feature
	SqlExecuter
		.executeDDLSql(
			PropertyFile.SQL_STATEMENTS
				.getString("createTableTB_Tmp_Feature_TBL"),
			SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createTriggerForTB_TMP_FEATURE_TBL"));

	// veltarel views
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_STATEMENTS
			.getString("createOrReplaceViewTB_Tmp_Feature"));

	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createTrigger_TB_LabelDef_ID"));

	// GUID triggers
	String sql_text = PropertyFile.SQL_TBSYSPACKAGES
		.getString("CreateOrReplaceTriggerTB_VIEW_DEFINITION");
	SqlExecuter.executeDDLSql(sql_text
		+ PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));

	// logon trigger
	SqlExecuter.executeDDLSql(TRIGGER_ON_LOGON);

	// others
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createTriggerTB_JOB_PERIMETER_ID"));
    // These two TbJobPerimeter triggers are the same pair that createJobTriggers recreates.
    SqlExecuter.executeDDLSql(TbJobPerimeter.getRowTrigger());
    SqlExecuter.executeDDLSql(TbJobPerimeter.getADSTrigger());
	// This trigger text comes from the same SQL_FUNCTIONS file as the job perimeter id trigger
	// above.
	SqlExecuter
		.executeDDLSql(PropertyFile.SQL_FUNCTIONS
			.getString("createTriggerTB_JOB_DICTIONARY_SETREL"));

	// package JOB3
	PropertyFilePackage.JOB3.deploy();
	// The context is created after JOB3 is deployed and names the connected user, for example
	// SCOTT_CONTEXT for user SCOTT.
	SqlExecuter.executeDDLSql("CREATE OR REPLACE CONTEXT "
		+ DbConn.getConnection().getMetaData().getUserName()
		+ "_CONTEXT USING Job3");
	// DataCheck is deployed right after JOB3 and its context.
	Package.DataCheck.deploy();

	// sql text trigger
	sql_text = PropertyFile.SQL_TBSYSPACKAGES
		.getString("CreateOrReplaceTriggerTB_FUNCTIONALITEM_FILTER");
	SqlExecuter.executeDDLSql(sql_text
		+ PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));

	// -------------------------------------
	// Compile some rules
	Rule.CALC_AREA_NOMINAL.refreshDefinition();
	// Re-reads the definitions of this fixed set of rules after the packages and synonyms they use
	// have been installed.
	Rule.CALC_EXACT_AREA_NOMINAL.refreshDefinition();
	Rule.COMPOUND_LINESTRING.refreshDefinition();
	Rule.COMPOUND_SURFACE.refreshDefinition();

	Rule.CASCADE_DELETE.refreshDefinition();
	Rule.ROUND_GEOMETRY.refreshDefinition();
	Rule.CHECK_PERIMETER.refreshDefinition();
	Rule.VALIDATE_GEOMETRY.refreshDefinition();
	Rule.LABEL.refreshDefinition();
	Rule.EXTRACT_COLLECTION_10G.refreshDefinition();
	Rule.VALIDATE_INTERS_LINE_10G.refreshDefinition();
	Rule.VALIDATE_INTERS_SURFACE_10G.refreshDefinition();
	Rule.VALIDATE_INTERS_SURFACE_10G_Spatial.refreshDefinition();
	Rule.DELETE_COMPOUND.refreshDefinition();

	// Others

	TbInfo.fillHashMap();
	// The TB_info values are reloaded and the unit type cache is cleared, so later reads see the
	// freshly created structure.
	TbUnitType.clearCache();

	// Rule class-type rows and the spatial metadata and indexes of the system perimeter tables
	// come last, after all triggers and packages exist.
	fillRuleFClassType();
	createSpatialDataForSystemTable();
	// trigger for the workflow table
	SqlExecuter
		.executeSql(PropertyFile.SQL_STATEMENTS
			.getString("createTriggerTB_WORKFLOW_TBI"));

    }

    /**
     * Updates an existing VeltaRel structure. Some objects are deleted and
     * recreated.
     */

    public void update() throws SQLException, VeltarelException {
	// vnumber starts empty, and the version number from TbVersion replaces it.
	String vnumber = "";
	TbInfo tbInfo = new TbInfo();
	// Version vs. Vorheriger Version
	vnumber = new TbVersion(TbVersion.VELTAREL_STRUCT_VERSION)
		.getVersionNumber();
	// An empty TbVersion entry falls back to the structure version kept in TB_info.
	if (vnumber.length() == 0)
	    vnumber = tbInfo.readString(TbInfo.TB_INFO_VELTAREL_STRUCT_VERSION);

	// For example, a stored "7.00.20" against VERSION "7.00.26" gives true and runs the upgrade. A
	// stored "7.00.26" gives false and returns without any change.
	if (Structure.isNewerVersion(vnumber, Structure.VERSION)) {

	    SqlExecuter
		    .executeSql(
			    PropertyFile.SQL_STATEMENTS
				    .getString("createTableTB_DD_log"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	    SqlExecuter
		    .executeSql(
			    PropertyFile.SQL_STATEMENTS
				    .getString("createSequence_Tb_DD_log_s"),
			    SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	    // The public synonym is dropped before the user_mgmt package is created, and the call
	    // passes the error code for a public synonym that does not exist.
	    SqlExecuter.executeSql("drop public synonym tbsys_user_mgmt", SqlErrorCode.PUBLIC_SYNONYM_TO_DROP_NOT_EXIST);
	    SqlExecuter
		    .executeSql(
			    PropertyFile.SQL_STATEMENTS
				    .getString("createTableTB_Tmp_MGMT"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	    // The package specification is created before its body, and both come before
	    // UpdateStructure runs.
	    SqlExecuter
		    .executeSql(PropertyFile.SQL_FUNCTIONS
			    .getString("CreateOrReplacePackageUser_MGMT"));
	    SqlExecuter
		    .executeSql(PropertyFile.SQL_FUNCTIONS
			    .getString("CreateOrReplacePackageBodyUser_MGMT"));

	    // UpdateStructure receives the old version so that it can decide which upgrade steps to
	    // apply.
	    new UpdateStructure(vnumber).update();

	    // Version bei den Packages
	    PropertyFilePackage.JOB3.compile();
	}
    }

    // -------------------------------------------------------------------
    // private methods

    /**
     * Reads a string value of TB_info depending on its id
     * 
     * @param aId
     *                is the info_id to be read
     * @return the string which is saved in TB_info
     */
    private static String getValueTBInfo(int aId) throws SQLException,
	    ManagementException, NoRowInTbInfoFoundException {
	TbInfo tbInfo = new TbInfo();
	return tbInfo.readString(aId);
    }

    /**
     * Stores a key and value through user_mgmt.setValue. A failure is rewrapped with the call text
     * and the original error code, and the statement is closed in all cases.
     */
    private static void setTmpValue(String aKey, String aValue)
	    throws SQLException {
	String sqlExec = "call user_mgmt.setValue(?,?)";
	PreparedStatement pstmt = DbConn.getConnection().prepareStatement(
		sqlExec);
	try {
	    pstmt.setString(1, aKey);
	    pstmt.setString(2, aValue);
	    pstmt.executeQuery();
	} catch (SQLException e) {
	    throw new VeltarelSqlException(e.getMessage(), sqlExec, e
		    .getErrorCode());
	} finally {
	    pstmt.close();
	}
    }

    /**
     * Each synonym is dropped, passing the error code for a missing private synonym, and then
     * created again pointing at the same object name in the tbsysName schema.
     */
    private static void createAllSynonyme(String tbsysName) throws SQLException {
	SqlExecuter.executeSql("drop synonym mdsysex", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym mdsysex for " + tbsysName
		+ ".mdsysex");

	SqlExecuter.executeSql("drop synonym TB_DATAMODELCODES", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym TB_DATAMODELCODES for "
		+ tbsysName + ".TB_DATAMODELCODES");

	// TB_STYLE is only dropped here. No synonym of that name is created again.
	SqlExecuter.executeSql("drop synonym TB_STYLE", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);

	// Global PackagesSynonyme
	SqlExecuter.executeSql("drop synonym feature", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	// A local package named feature is dropped so that the synonym of the same name can be
	// created, because a package and a synonym cannot share one name in a schema. TBLabel below is
	// handled the same way.
	SqlExecuter.executeSql("drop package feature", SqlErrorCode.OBJECT_NOT_EXISTS);
	SqlExecuter.executeSql("create synonym feature for " + tbsysName
		+ ".Feature");
	SqlExecuter.executeSql("drop synonym TBLabel", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("drop package TBLabel", SqlErrorCode.OBJECT_NOT_EXISTS);
	SqlExecuter.executeSql("create synonym TBLabel for " + tbsysName
		+ ".TBLabel");
	SqlExecuter.executeSql("drop synonym TBCompoundSurfaceLine", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	// The synonym name TBCompoundSurfaceLine points at the object TBCompound in the TbSys schema,
	// so the two names differ.
	SqlExecuter.executeSql("create synonym TBCompoundSurfaceLine for "
		+ tbsysName + ".TBCompound");
	SqlExecuter.executeSql("drop synonym TBINFO", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym TBINFO for " + tbsysName
		+ ".TBINFO");
	SqlExecuter.executeSql("drop synonym LABEL", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym LABEL for " + tbsysName
		+ ".LABEL");

	// create synonyms for job 3 package
	createSynonymsForJob3Package(tbsysName);
    }

    /**
     * Drops and recreates the TBUTILITY and featureClass synonyms, each pointing into tbsysName.
     * It is public so that it can be called apart from createAllSynonyme.
     */
    public static void createSynonymsForJob3Package(String tbsysName)
	    throws SQLException {
	// Global PackagesSynonyme
	SqlExecuter.executeSql("drop synonym TBUTILITY", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym TBUTILITY for " + tbsysName
		+ ".TBUTILITY");
	SqlExecuter.executeSql("drop synonym featureClass", SqlErrorCode.PRIVATE_SYNONYM_TO_DROP_NOT_EXIST);
	SqlExecuter.executeSql("create synonym featureClass for " + tbsysName
		+ ".FeatureClass");
    }

    /**
     * Recompiles the invalid packages, package bodies and triggers within the
     * user scheme.
     */
    public static void reCompileInvalidObjects() throws SQLException {
		// Package specifications are compiled first, then package bodies, then triggers, so bodies
		// compile against specifications that were fixed in the step before.
		reCompileInvalidPackage(false);
		reCompileInvalidPackage(true);
		reCompileInvalidTrigger();
    }

    private static void reCompileInvalidTrigger() throws SQLException {
	ResultSet rs = null;
	PreparedStatement ps = null;

	try {
	    // Names found in user_recyclebin are excluded, so dropped objects are not compiled.
	    String sql = "select object_name from user_objects where "
		    + "status = ? and object_type = ? AND object_name "
		    + "NOT IN (SELECT object_name FROM user_recyclebin)";
	    Connection con = DbConn.getConnection();
	    ps = con.prepareStatement(sql);
	    ps.setString(1, "INVALID");
	    ps.setString(2, "TRIGGER");
	    rs = ps.executeQuery();
	    String objectName = null;
	    while (rs.next()) {
		objectName = rs.getString(1);
		SqlExecuter.executeSql("alter trigger " + objectName
			+ " compile");
	    }
	} finally {
	    if (rs != null)
		rs.close();
	    if (ps != null)
		ps.close();
	}
    }

    private static void reCompileInvalidPackage(boolean isBody)
	    throws SQLException {
	ResultSet rs = null;
	PreparedStatement ps = null;

	try {
	    String sql = "select object_name from user_objects where "
		    + "status = ? and object_type = ? AND object_name "
		    + "NOT IN (SELECT object_name FROM user_recyclebin)";
	    Connection con = DbConn.getConnection();
	    ps = con.prepareStatement(sql);
	    ps.setString(1, "INVALID");
	    // The object type is "PACKAGE" for specifications and "PACKAGE BODY" for bodies, and the
	    // matching ALTER statement adds " body" in the second case.
	    ps.setString(2, "PACKAGE" + (isBody ? " BODY" : ""));
	    rs = ps.executeQuery();
	    String objectName = null;
	    while (rs.next()) {
		objectName = rs.getString(1);
		SqlExecuter.executeSql("alter package " + objectName
			+ " compile" + (isBody ? " body" : ""));
	    }
	} finally {
	    if (rs != null)
		rs.close();
	    if (ps != null)
		ps.close();
	}
    }

    /**
     * Restarts the ufid sequence and each listed table's sequence at 1. TB_LABEL_DEF is the
     * exception: its sequence name is set explicitly to TB_LABELDEF_S and it restarts at 10000.
     */
    private static void resetSequences() throws SQLException {
	Fid.resetUfidSequence();
	new TbTable("TB_RULE_BASE", null).resetSequence(1L);
	new TbTable("TB_DICTIONARY", "F_CLASS_ID").resetSequence(1L);
	new TbTable("TB_RULE_PARAM", null).resetSequence(1L);
	TbTable tbTable = new TbTable("TB_LABEL_DEF", null);
	tbTable.setSequenceName("TB_LABELDEF_S");
	tbTable.resetSequence(10000L);
	new TbTable("TB_ATTRIBUTE", null).resetSequence(1L);

	new TbTable("TB_NET_SCOND_DEF", null).resetSequence(1L);

	new TbTable("TB_JOB_FCLASS", null).resetSequence(1L);

	new TbTable("TB_JOB_PERIMETER", null).resetSequence(1L);
	new TbTable("TB_JOB_TOPIC", null).resetSequence(1L);
	new TbTable("TB_JOB_TOPIC_STATE", null).resetSequence(1L);
	new TbTable("TB_JOB_TYPE", null).resetSequence(1L);
	new TbTable("TB_JOB_TYPE_DEF", null).resetSequence(1L);
	new TbTable("TB_JOB_DICTIONARY", null).resetSequence(1L);
	new TbTable("TB_JOB", null).resetSequence(1L);
	new TbTable("TB_JOB_VERSION", "JOB_VERSION")
		.resetSequence(1L);
	new TbTable("TB_DATACHECK", null).resetSequence(1L);

    }

    /**
     * Writes fixed ids with a localized value, a fixed English short_value, a commentary, and a
     * designer text taken from the messages file. Horizontal alignment gets Left, Center and
     * Right; vertical alignment gets Bottom, Baseline, Halfline, Capline and Top.
     */
    private static void fillLabelAlignment() throws SQLException {
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Hor_Alignment_TBD (id, value, short_value, commentary, designer) values (1, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES.getString("HorAlignLeft"),
				"Left",
				PropertyFile.MESSAGES
					.getString("CommentaryHorAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Hor_Alignment_TBD (id, value, short_value, commentary, designer) values (2, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES
					.getString("HorAlignCenter"),
				"Center",
				PropertyFile.MESSAGES
					.getString("CommentaryHorAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Hor_Alignment_TBD (id, value, short_value, commentary, designer) values (3, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES.getString("HorAlignRight"),
				"Right",
				PropertyFile.MESSAGES
					.getString("CommentaryHorAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);

	SqlExecuter
		.executeSqlBind(
			"insert into TB_Ver_Alignment_TBD (id, value, short_value, commentary, designer) values (1, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES
					.getString("VerAlignBottom"),
				"Bottom",
				PropertyFile.MESSAGES
					.getString("CommentaryVerAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Ver_Alignment_TBD (id, value, short_value, commentary, designer) values (2, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES
					.getString("VerAlignBaseline"),
				"Baseline",
				PropertyFile.MESSAGES
					.getString("CommentaryVerAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Ver_Alignment_TBD (id, value, short_value, commentary, designer) values (3, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES
					.getString("VerAlignHalfline"),
				"Halfline",
				PropertyFile.MESSAGES
					.getString("CommentaryVerAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Ver_Alignment_TBD (id, value, short_value, commentary, designer) values (4, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES
					.getString("VerAlignCapline"),
				"Capline",
				PropertyFile.MESSAGES
					.getString("CommentaryVerAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
	SqlExecuter
		.executeSqlBind(
			"insert into TB_Ver_Alignment_TBD (id, value, short_value, commentary, designer) values (5, ?,?,?,?)",
			new String[] {
				PropertyFile.MESSAGES.getString("VerAlignTop"),
				"Top",
				PropertyFile.MESSAGES
					.getString("CommentaryVerAlignment"),
				PropertyFile.MESSAGES
					.getString("AutodeskIncorporation") },
			1);
    }

    private static void addRelationAlignment() throws SQLException,
	    VeltarelException {

	String namesClass = null;

	// Only the class names that TbDictionary returns for the type letter 'A' are linked to the
	// alignment domains.
	Iterator iter = TbDictionary.enumerateClassNames(new char[] {
		'A'}).iterator();
	AbstractFeatureClass aFC = null;

	while (iter.hasNext()) {
	    namesClass = iter.next().toString();
	    aFC = AbstractFeatureClass.forName(namesClass);

	    // Each relation is inserted only when it is missing, so running this again does not add
	    // duplicates. Both relations use short_value as the domain column and "L" as the last
	    // argument.
	    if (!TbRelations.exists(TB_Hor_Align, "short_value", aFC.getName(),
		    "horizontal_alignment"))
		TbRelations.insertRelation(TB_Hor_Align, "short_value", aFC
			.getName(), "horizontal_alignment", "L");
	    if (!TbRelations.exists(TB_Ver_Align, "short_value", aFC.getName(),
		    "vertical_alignment"))
		TbRelations.insertRelation(TB_Ver_Align, "short_value", aFC
			.getName(), "vertical_alignment", "L");
	}
    }

    private void createSpatialDataForSystemTable() throws SQLException,
	    NoRowInTbInfoFoundException, VeltarelException {
	// Reads the default SRID, extents and tolerance from TB_info. It writes the same spatial
	// metadata for the three perimeter tables and, except for guest users, rebuilds their spatial
	// indexes.
	TbInfo tbInfo = new TbInfo();

	double srid = 0.0;
	int dimension = 2;
	double xmin = 0.0, xmax = 0.0;
	double ymin = 0.0, ymax = 0.0;
	double zmin = 0.0, zmax = 0.0;
	double tolerance = 0.0;
	String sSRID = "NULL";
	SdoMetadata spatialData;

	srid = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_SRID);
	xmin = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MIN_X);
	xmax = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MAX_X);
	ymin = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MIN_Y);
	ymax = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MAX_Y);
	zmin = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MIN_Z);
	zmax = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_MAX_Z);
	tolerance = tbInfo.readNumber(TbInfo.TB_INFO_DEFAULT_TOLERANCE);

	// An SRID of 0 is written as "NULL". Any other value becomes its Double.toString text, so 1234
	// becomes "1234.0".
	if ((Double.toString(srid).compareTo("0.0")) != 0) {
	    sSRID = Double.toString(srid);
	}
	// One SdoMetadata object is reused: each init call sets the table and column, and the
	// refreshMetaData call that follows writes them. Dimension stays at 2 even though the Z bounds
	// are passed along.
	spatialData = new SdoMetadata(null);
	spatialData.init("TB_PERIMETER",
		"GEOM", dimension, tolerance,
		sSRID, xmax, ymax, zmax, xmin, ymin, zmin);
	spatialData.refreshMetaData();

	spatialData.init("TB_JOB_PERIMETER",
		"GEOM", dimension, tolerance, sSRID,
		xmax, ymax, zmax, xmin, ymin, zmin);
	spatialData.refreshMetaData();

	spatialData.init("TB_TMP_PERIMETER",
		"GEOM", dimension, tolerance, sSRID,
		xmax, ymax, zmax, xmin, ymin, zmin);
	spatialData.refreshMetaData();

	// Guest users get the metadata but no index work. Everyone else has each perimeter index
	// dropped when present and then created again as a COLLECTION index.
	if (!isGuestUser()) {
	    if (SpatialIndex.existsOnTable("TB_PERIMETER",
		    "TB_PERIMETER_S", false))
		SpatialIndex.drop("TB_PERIMETER_S");
	    SpatialIndex.create("COLLECTION",
		    "TB_PERIMETER_S", "TB_PERIMETER",
		    "GEOM", dimension);
	    if (SpatialIndex.existsOnTable("TB_JOB_PERIMETER",
		    "TB_JOB_PERIMETER_S", false))
		SpatialIndex.drop("TB_JOB_PERIMETER_S");
	    SpatialIndex.create("COLLECTION",
		    "TB_JOB_PERIMETER_S",
		    "TB_JOB_PERIMETER", "GEOM", dimension);
	    if (SpatialIndex.existsOnTable("TB_TMP_PERIMETER",
		    "TB_TMP_PERIMETER_S", false))
		SpatialIndex.drop("TB_TMP_PERIMETER_S");
	    SpatialIndex.create("COLLECTION",
		    "TB_TMP_PERIMETER_S",
		    "TB_TMP_PERIMETER", "GEOM", dimension);
	}

    }

    public static final Date	_DATE							= Date
																	.valueOf("2009-02-25");

    public final static String	TBSYS_VERSION					= "7.00.41";
}
