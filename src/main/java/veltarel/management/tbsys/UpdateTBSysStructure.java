/*
 * Brings an existing TBSYS schema forward by running a fixed series of DDL changes, data copies,
 * grants and package deployments on the connection from DbConn. The constructor keeps the
 * installed version string. update() then walks its version blocks in source order, running each
 * one only when Structure.isNewerOrEqualVersion accepts _version against that block's version
 * string. Many steps hand SqlExecuter an SqlErrorCode naming an error to accept, so objects
 * already present or already gone do not end the run. The static helpers redeploy shared packages
 * for many blocks, and one Statement opened at the start of update() serves the blocks that
 * execute property-file SQL directly.
 */
package veltarel.management.tbsys;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import veltarel.dictionary.TbTable;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.management.PropertyFilePackage;
import veltarel.management.Structure;
import veltarel.spatial.SpatialIndex;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;

/**
 * this class is used for updating an existing TBSYS structure
 */
public class UpdateTBSysStructure {

	/**
	 * constructor
	 * @param version the installed (old) version which is to update
	 */
	public UpdateTBSysStructure(String version) {
		// Only the version string is kept here, and no database work happens until update() is
		// called. The value, null included, is passed unchanged to every
		// Structure.isNewerOrEqualVersion call in update().
		_version = version;
	}

	/**
	 * Update all Packages
	 * @throws SQLException 
	 * @throws ManagementException 
	 */
	public static void updateAllPackages() throws SQLException, ManagementException {

		// Runs the two package helpers in a fixed order, MDSYSEX first and the job package second,
		// so an exception from the first deploy leaves the job package untouched. It is static and
		// needs no instance. Many version blocks in update() call it, so one update() run can
		// repeat the same pair of deploys: when the 3.00.108, 3.00.109 and 3.00.110 guards all
		// accept _version, it runs three times in a row.
		updatePackageMDsysEx();
		updatePackageJob();
	}

	/**
	 * Deploys MDSYSEX through PropertyFilePackage with no accepted error code, so any SQLException
	 * from the deploy reaches the caller. It is used by updateAllPackages and called directly by
	 * the 3.00.65, 3.00.80, 5.00.15 and 7.00.33 blocks.
	 */
	private static void updatePackageMDsysEx() throws SQLException 
	{
		PropertyFilePackage.MDSYSEX.deploy();
	}
	
	/**
	 * Rebuilds the job package in an order that matters. JobEX is dropped with OBJECT_NOT_EXISTS
	 * as the accepted error, so a schema without it still passes. JobEx is then deployed afresh,
	 * and only after that is EXECUTE granted to PUBLIC, because a grant on an object that does not
	 * exist fails. The grant passes no accepted code, so a failure there ends the caller. Blocks
	 * that call PropertyFilePackage.JobEx.deploy() alone skip both the drop and the grant.
	 */
	private static void updatePackageJob() throws SQLException, ManagementException
	{
		SqlExecuter.executeSql("drop package JobEX", SqlErrorCode.OBJECT_NOT_EXISTS);
		PropertyFilePackage.JobEx.deploy();
		SqlExecuter.executeSql("GRANT EXECUTE ON JOBEX TO PUBLIC");
	}

	/**
	 * performes the update
	 * @throws SQLException 
	 * @throws VeltarelException 
	 */
	public void update() throws SQLException, VeltarelException {
		// The Statement created here is shared by every block that calls statement.execute, and
		// those calls pass no accepted error code. Any failure in them, like any other uncaught
		// SQLException, leaves every later block unrun. Guards compare only _version with a
		// literal, so whether a block runs never depends on what earlier blocks did. Only a few
		// blocks inspect the schema themselves: the TB_WORKSPACE, job_meta and
		// TB_DOCUMENT_VIEW.USER_ID checks.
		Statement statement = DbConn.getConnection().createStatement();

		// The inner check on TB_WORKSPACE makes this rebuild all or nothing per database. Once
		// TB_WORKSPACE exists, every drop, create and default-row insert in this block is skipped,
		// so a repeated update() leaves existing users, groups and workspaces in place.
		if (Structure.isNewerOrEqualVersion(_version, "3.00.59")) {
			// rebuild the workspace structure if the TB_WORKSPACE table does not exist yet
			if (!SqlHelper.tableExists("TB_WORKSPACE")) {
				// key first holds the default user's id and is then overwritten with the default
				// group's id. The mapping insert at the end reads key after that overwrite, so the
				// reassignment must stay between the group insert and the mapping insert.
				String key = "";

				// drop the old tables (a table that is already missing is ignored)
				SqlExecuter.executeSql("DROP TABLE TB_DOCUMENT", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);		
				SqlExecuter.executeSql("DROP TABLE TB_PROJECT", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
				SqlExecuter.executeSql("DROP TABLE TB_PROJECT_DOCUMENT", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
				SqlExecuter.executeSql("DROP TABLE TB_USER", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
				SqlExecuter.executeSql("DROP TABLE TB_USERGROUP", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
				SqlExecuter.executeSql("DROP TABLE TB_USERGROUP_PROJECT", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
				SqlExecuter.executeSql("DROP TABLE TB_USER_USERGROUP", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
								
				// create the new tables
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Workspace"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				// Each table or view comes from a named entry of PropertyFile.SQL_STATEMENTS and
				// accepts NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, so an object left by an
				// interrupted earlier run does not stop the others. The entry names must match the
				// property keys character for character, including spellings such as
				// createTableTB_Usergroup_Workpsace.
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Workspace_Doc_VIEW"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Document_View"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Document"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);							
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Viewport"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Usergroup"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_User_Usergroup"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_User"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Usergroup_Workpsace"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
				
		        // default user
		        key = "4c251b33-6181-4162-ad00-dd3a29f349b4";
				// Inserts the default administrator VELTAREL with ISADMIN 1 under a fixed id, and
				// the PASSWORD column receives the literal exactly as written.
				// UNIQUE_CONSTRAINT_VIOLATED is accepted, so an existing row with this id is kept.
				// The spatial metadata insert that follows accepts the same code, and the 3.00.82
				// block inserts that same metadata row again.
				SqlExecuter.executeSql("INSERT INTO TB_USER ( ID, USERNAME, PASSWORD, ISADMIN ) VALUES ('"
						+ 	key
						+	"', 'VELTAREL', 'gY3JUWBm8HiW02+dv9i4tg==', 1)", SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
		        // spatial metadata of TB_VIEWPORT
		        SqlExecuter.executeSql("INSERT INTO user_sdo_geom_metadata VALUES('TB_VIEWPORT', 'GEOM', MDSYS.SDO_DIM_ARRAY ( MDSYS.SDO_DIM_ELEMENT('X', -10.0 , 1000000.0, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -10.0 , 1000000.0, 0.005)), NULL)", SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);	
				// default group
				key = "b19d9a62-25f5-4a1a-a8a3-79b267808830";
				// The default group is named ADMIN with an empty description. The 6.00.12 block
				// finds it again by exactly this name when it assigns usergroup_id to
				// administrators, so the name here and that lookup must agree.
				SqlExecuter
					.executeSql("INSERT INTO TB_USERGROUP ( ID, NAME, DESCRIPTION ) VALUES ('"
						+	key
						+  	"', 'ADMIN', '')", SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
				// user to group mapping
				String key2 = "dcd65f1e-6f4d-478e-82cb-257878e54276";
				// Maps the default user into the ADMIN group. The row id is key2, USERGROUP_ID is
				// the group id now held in key, USER_ID repeats the user id literal from the user
				// insert, and PRIORITY is NULL. Both copies of the user id literal must stay
				// identical, or the mapping points at no user. The 6.00.10 block later drops
				// tb_user_usergroup.
				SqlExecuter
					.executeSql("INSERT INTO TB_USER_USERGROUP ( ID, USERGROUP_ID, USER_ID, PRIORITY ) VALUES ('"
						+ 	key2 +  "', '"
						+ 	key + "', '"
						+   "4c251b33-6181-4162-ad00-dd3a29f349b4', NULL)", SqlErrorCode.UNIQUE_CONSTRAINT_VIOLATED);
			}
		}
		// Replaces the topic, relation, domain and label packages from SQL_TBSYSPACKAGES and
		// deploys FEATURECLASS. It then replaces the compound and intersection packages and
		// deploys TBUtility. None of these calls passes an accepted error code, so any failure
		// ends update(). The key createorReplacePackageRelation, with its lower-case o, must match
		// the property file as spelled.
		if (Structure.isNewerOrEqualVersion(_version, "3.00.61")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTopic"));
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createorReplacePackageRelation"));
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDomain"));
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel"));
			PropertyFilePackage.FEATURECLASS.deploy();
			
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound"));
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
			PropertyFilePackage.TBUtility.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.63")) {
			updateAllPackages();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.64")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));		
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.65")) {
			updatePackageMDsysEx();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.66")) {
			// Deploys JobEx directly, without the drop and PUBLIC grant that updatePackageJob
			// wraps around the same deploy. The 3.00.67 block right after it runs the full helper.
			PropertyFilePackage.JobEx.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.67")) {
			updatePackageJob();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.68")) {
			// FEATURECLASS is redeployed by many blocks like this one, and each accepting block
			// calls the same deploy again, so one update() run can deploy it many times.
			PropertyFilePackage.FEATURECLASS.deploy();
		}		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.69")) {
			PropertyFilePackage.JobEx.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.71")) {
			updatePackageJob();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.72")) {
			PropertyFilePackage.FEATURECLASS.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.74")) {
			// change the column "USER_ID" in the table "TB_SETTINGS"
			// data type to varchar(36)
						
			// step 1: add a temporary column to the table "TB_Settings" with the
			// new data type
			SqlExecuter
				.executeSql(
						"alter table TB_Settings add(User_ID_2 varchar2(36))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

			// step 2: copy every user_id to the new column
			String statementString = "select ID, User_ID from TB_Settings";
			// pKeyValues and oldValues are filled together in one loop, so index i of one list
			// always belongs to index i of the other. Ids are stored as decimal strings and parsed
			// back to int in the update loop.
			List pKeyValues = new ArrayList();
			List oldValues = new ArrayList();
			PreparedStatement sta = DbConn.getConnection().prepareStatement(
					statementString);
			try {
				// The whole select is read before any update starts, and its ResultSet and
				// statement are closed in nested finally blocks. As a result, no update below runs
				// against TB_Settings while this cursor is still open.
				ResultSet rs = sta.executeQuery();
				try {
					while (rs.next()) {
						// ID is read with getInt, so the copy holds only for whole-number ids
						// within the int range; under JDBC a NULL ID reads as 0. getString returns
						// the text form of USER_ID whatever its old type, and that text then has
						// to fit the 36 characters of the new column.
						int dbKey = rs.getInt(1);
						String value = rs.getString(2);
						pKeyValues.add(Integer.toString(dbKey));
						oldValues.add(value);
					}
				} finally {
					rs.close();
				}
			} finally {
				sta.close();
			}

			for (int i = 0; i < pKeyValues.size(); i++) {
				// Rows whose USER_ID is NULL get no update, so User_ID_2 keeps the NULL it had
				// after the add and the renamed column keeps it too. Example: rows (7, 'a1') and
				// (8, NULL) give a single update, setting user_id_2 to 'a1' where id = 7. A fresh
				// PreparedStatement is prepared and closed for every row.
				if (oldValues.get(i) != null) {
					String sql = "update TB_Settings set user_id_2 = ? where id = ?";
					PreparedStatement psta = DbConn.getConnection()
							.prepareStatement(sql);
					try {
						psta.setString(1, oldValues.get(i).toString());
						psta.setInt(2, Integer.parseInt(pKeyValues.get(i)
								.toString()));
						psta.execute();
					} finally {
						psta.close();
					}
				}
			}

			// step 3: delete the old column "USER_ID"
			SqlExecuter.executeSql(
					"alter table TB_Settings drop column user_id");

			// step 4: change the name of the new column to "USER_ID"
			SqlExecuter.executeSql(
					"alter table TB_Settings rename column user_id_2 to user_id");

		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.77")) {
			// check that the table job_meta exists
			boolean exists = true;
			try {
				// The probe uses where 1 = 0, which returns no rows but still fails when the table
				// does not exist. Only TABLE_OR_VIEW_NOT_EXISTS clears exists; any other
				// SQLException is rethrown unchanged and ends update().
				SqlExecuter.executeSql("select 1 from job_meta where 1 = 0");
			} catch (SQLException exp) {
				if (exp.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) 
					exists = false;
				else throw exp;
			}
			if (exists) {
				// change the column "THOST_CONSTR" in the table "job_meta"
				// from an array to a comma separated varchar2
				// step 1: add a temporary column to the table "job_meta" with the new data type
				SqlExecuter.executeSql("alter table job_meta add(THOST_CONSTR_2 varchar2(4000 byte))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

				// step 2: copy every column value to the new column
				String statementString = "select frontend, THOST_CONSTR from job_meta";
				// frontendList and values grow together, one entry per job_meta row, so index i of
				// both lists describes the same row.
				List frontendList = new ArrayList();
				List values = new ArrayList();
				PreparedStatement sta = DbConn.getConnection().prepareStatement(
						statementString);
				try {
					ResultSet rs = sta.executeQuery();
					// rs has no close of its own. Closing sta in the finally also closes the
					// ResultSet it produced, as JDBC requires.
					while (rs.next()) {
						String value = "";
						frontendList.add(rs.getString(1));
						// THOST_CONSTR is read as a java.sql.Array whose getResultSet yields one
						// row per element, with the element index in column 1 and its value in
						// column 2, hence getString(2). Elements are joined with a comma before
						// every element but the first: A, B, C give "A,B,C". A NULL array and an
						// empty array both give the empty string. A NULL element adds the text
						// null through string concatenation.
						java.sql.Array valArray = rs.getArray(2);
						if (valArray != null) {
							ResultSet valRs = valArray.getResultSet();
							try {
								while (valRs.next()) {
									value += (value.length() > 0 ? "," : "")
										+ valRs.getString(2);
								}
							} finally {
								valRs.close();
							}
						}
						values.add(value);
					}
				} finally {
					sta.close();
				}

				// Rows are matched on frontend. When several rows share one frontend, each update
				// writes to all of them, so the value read last decides what they all hold. The
				// toString call on the frontend needs a non-NULL frontend; a NULL one would throw
				// NullPointerException.
				for (int i = 0; i < values.size(); i++) {
					String sql = "update job_meta set THOST_CONSTR_2 = ? where frontend = ?";
					PreparedStatement psta = DbConn.getConnection()
						.prepareStatement(sql);
					try {
						psta.setString(1, values.get(i).toString());
						psta.setString(2, frontendList.get(i).toString());
						psta.execute();
					} finally {
						psta.close();
					}
				}

				// step 3: delete the old column "THOST_CONSTR"
				SqlExecuter.executeSql("alter table job_meta drop column THOST_CONSTR");

				// step 4: change the name of the new column to "THOST_CONSTR"
				SqlExecuter.executeSql("alter table job_meta rename column THOST_CONSTR_2 to THOST_CONSTR");
				// The job package is rebuilt through updatePackageJob only when job_meta existed
				// and its column was converted. When the table does not exist, this block does
				// nothing.
				updatePackageJob();
			}
		}			

		if (Structure.isNewerOrEqualVersion(_version, "3.00.78")) {  
			updatePackageJob();
		}			

		if (Structure.isNewerOrEqualVersion(_version, "3.00.80")) {  
			updatePackageMDsysEx();
			updatePackageJob();
      // The PUBLIC grant on JOB_ALGLIB accepts
      // PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST, so a schema without that
      // package passes; the 3.01.42 and 3.01.79 blocks later drop JOB_ALGLIB. ALGORITHM_LIB$ is
      // dropped next with OBJECT_NOT_EXISTS accepted.
      SqlExecuter.executeSql("GRANT EXECUTE ON JOB_ALGLIB TO PUBLIC", SqlErrorCode.PROCEDURE_FUNCTION_PACKAGE_OR_PACKAGE_BODY_DOES_NOT_EXIST);      
      SqlExecuter.executeSql("drop package ALGORITHM_LIB$", SqlErrorCode.OBJECT_NOT_EXISTS);
		}				
    
		if (Structure.isNewerOrEqualVersion(_version, "3.00.82")) {		
        // Inserts the spatial metadata row for TB_VIEWPORT.GEOM, the same row the 3.00.59 block
        // writes. It has dimensions X and Y, each with lower bound -10.0, upper bound 1000000.0
        // and tolerance 0.005, and a NULL SRID. Here DOUBLE_ENTRY_WILL_BE_INSERT is the accepted
        // code, so a row from the earlier insert does not end the block. The 3.01.85 block deletes
        // every TB_VIEWPORT metadata row again.
        SqlExecuter.executeSql("INSERT INTO user_sdo_geom_metadata VALUES('TB_VIEWPORT', 'GEOM', MDSYS.SDO_DIM_ARRAY ( MDSYS.SDO_DIM_ELEMENT('X', -10.0 , 1000000.0, 0.005), MDSYS.SDO_DIM_ELEMENT('Y', -10.0 , 1000000.0, 0.005)), NULL)", SqlErrorCode.DOUBLE_ENTRY_WILL_BE_INSERT);	          
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.83")) {  
			PropertyFilePackage.FEATURECLASS.deploy();
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.88")) {  
			// Creates the Feature package specification. The label and buffer routines are call
			// specifications bound to static Java methods named in each NAME clause, with the
			// VARCHAR2 and NUMBER parameters mapped to the Java types listed there. The two
			// polygonDifference overloads are PL/SQL and get their code from the body below.
			// AUTHID CURRENT_USER makes the routines run with the caller's rights. The 3.00.136,
			// 3.00.137 and 3.01.14 blocks execute the same text again.
			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE Feature AUTHID CURRENT_USER AS "
			+ " FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int) return long'; \n"
			+ "FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER, x IN NUMBER, y IN NUMBER, orientation IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int, double, double, double) return long'; \n"
			+ "PROCEDURE UpdateLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabels(java.lang.String, long)'; \n"		
			+ "PROCEDURE UpdateLabelsText(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabelsText(java.lang.String, long)'; \n"				
			+ "PROCEDURE CreateAutoLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createAutoLabels(java.lang.String, long)'; \n"						
			+ "procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2); \n"
			+ "procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2); \n"			
			+ "Function bufferFeature(geom IN MDSYS.SDO_GEOMETRY,spatialTolerance IN NUMBER, buffer IN NUMBER) return MDSYS.SDO_GEOMETRY "
			+ " as language java \n"
			+"NAME 'veltarel.feature.Feature.bufferFeature(oracle.sql.STRUCT, double, double) return oracle.sql.STRUCT'; \n"
			+"END Feature;");
		
		
		// The body supplies only the two polygonDifference procedures, since Java-bound routines
		// need no PL/SQL body. The first builds a query around actGeom and the class name, takes
		// the tolerance from TB_DICTIONARY by case-insensitive class name, and writes
		// SDO_DIFFERENCE of the row's geom back to that row. The second subtracts the hole
		// feature's geom from the original's, using each table's GEOM dimension info from
		// user_sdo_geom_metadata, and updates the original row. The spec must exist first, because
		// a body compiles against its spec.
		SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE BODY Feature as \n"
			+ " procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2) \n"
			+ " is \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(geom, '|| actGeom ||', (select TOLERANCE from TB_DICTIONARY where upper(F_CLASS_NAME) = upper('''|| actFeatureClassName ||''') ) ) from ' || actFeatureClassName || '  where FID = :1' INTO geomDiff using lFID; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| actFeatureClassName ||' set geom = :1 where FID = :2' using geomDiff, lFID; \n"
			+ " end; \n"
			+ " procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2) \n"
			+ " is  \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(o.geom, mo.diminfo, h.geom, mh.diminfo ) from ' \n"
			+ "     || FeatureClassNameOrig || ' o, ' || FeatureClassNameHole || ' h, user_sdo_geom_metadata mo, user_sdo_geom_metadata mh ' || \n"
			+ "     ' where mo.table_name = upper(:1) and mo.column_name = ''GEOM'' and mh.table_name = upper(:2) and mh.column_name = ''GEOM'' and o.FID = :3 and h.FID = :4' \n"
			+ "     INTO geomDiff using FeatureClassNameOrig, FeatureClassNameHole, lFIDOrig, lFIDHole; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| FeatureClassNameOrig ||' set geom = :1 where FID = :2' using geomDiff, lFIDOrig; \n"
			+ " end; \n"
			+ " end Feature;");				
		    // EXECUTE on Feature is granted to PUBLIC here, after spec and body exist. The
		    // 3.00.136, 3.00.137 and 3.01.14 blocks rerun the same spec and body without granting
		    // again, and the 3.01.24 block drops the package.
		    SqlExecuter.executeSql("GRANT EXECUTE ON Feature TO PUBLIC");
		}				

		// the package user_mgmt and its synonym are not needed anymore
		if (Structure.isNewerOrEqualVersion(_version, "3.00.89")) {
			SqlExecuter.executeSql("drop package user_mgmt", SqlErrorCode.OBJECT_NOT_EXISTS);
			SqlExecuter.executeSql("drop public synonym tbsys_user_mgmt", SqlErrorCode.PUBLIC_SYNONYM_TO_DROP_NOT_EXIST);
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.90")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.92")) {
			// TB_DOCUMENT_ITEM is dropped with TABLE_OR_VIEW_NOT_EXISTS accepted. The
			// EXPLORER_GROUP_ID column added to TB_DOCUMENT_VIEW below is dropped again by the
			// 3.00.128 block while USER_ID still exists.
			SqlExecuter.executeSql("drop table TB_DOCUMENT_ITEM", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
		
			// add the new column "EXPLORER_GROUP_ID"
			SqlExecuter.executeSql("alter table TB_DOCUMENT_VIEW add(EXPLORER_GROUP_ID NUMBER (10))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
	    }
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.93")) {
			PropertyFilePackage.JobEx.deploy();
		}				

		if (Structure.isNewerOrEqualVersion(_version, "3.00.94")) {
			updatePackageJob();
		}				
		if (Structure.isNewerOrEqualVersion(_version, "3.00.95")) {
			updatePackageJob();
		}				
		if (Structure.isNewerOrEqualVersion(_version, "3.00.96")) {
			updatePackageJob();
		}				
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.97")) {
		    // The label and relation packages are replaced before FEATURECLASS is deployed, the
		    // same relative order the 3.00.61 block uses.
		    SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel"));		    
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createorReplacePackageRelation"));
			PropertyFilePackage.FEATURECLASS.deploy();
		}	

		if (Structure.isNewerOrEqualVersion(_version, "3.00.98")) {
			updatePackageJob();
		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.00.99")) {
			// TB_Server_prog is created from its property entry, accepting an existing object of
			// that name, before FEATURECLASS is redeployed.
			SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Server_prog"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			PropertyFilePackage.FEATURECLASS.deploy();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.103")) {
			PropertyFilePackage.JobEx.deploy();
		}

		// triggers which set the GUID
		if (Structure.isNewerOrEqualVersion(_version, "3.00.107")) {
			// the trigger body is the same for all tables
			String triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_DOCUMENT");
			// Each trigger's DDL is built by appending the shared TriggerBodyForGUID text to a
			// table-specific header from SQL_TBSYSPACKAGES; for TB_DOCUMENT, that is the
			// CreateOrReplaceTriggerTB_DOCUMENT entry followed by the body. These run through the
			// shared Statement with no accepted error code. A failing trigger therefore ends
			// update() and leaves the remaining triggers and blocks unrun.
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_DOCUMENT_VIEW");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USER");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USERGROUP");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USERGROUP_WORKSPACE");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_VIEWPORT");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_WORKSPACE");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_WORKSPACE_DOCUMENT_VIEW");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			updatePackageJob();
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.108")) {		
			updateAllPackages();
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.109")) {				
			updateAllPackages();
		}				

		if (Structure.isNewerOrEqualVersion(_version, "3.00.110")) {				
			updateAllPackages();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.111")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.112")) {	
			// position finder columns of TB_VIEWPORT
			SqlExecuter.executeSql("alter table TB_VIEWPORT add (position_finder_id number(10))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			SqlExecuter.executeSql("alter table TB_VIEWPORT add (position_finder_key_1 varchar2(255))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			SqlExecuter.executeSql("alter table TB_VIEWPORT add (position_finder_key_2 varchar2(255))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			SqlExecuter.executeSql("alter table TB_VIEWPORT add (position_finder_key_3 varchar2(255))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			SqlExecuter.executeSql("alter table TB_VIEWPORT add (position_finder_key_4 varchar2(255))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);					
			
			// the fid column is dropped
			String 	sql = "alter table TB_VIEWPORT drop column fid";
			// The drop of fid accepts INVALID_COLUMN_NAME, so a TB_VIEWPORT that no longer has fid
			// passes.
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);												
		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.00.113")) {
			updateAllPackages();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.114")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}				
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.115")) {
			updateAllPackages();
		}				
						
		if (Structure.isNewerOrEqualVersion(_version, "3.00.116")) {
			updateAllPackages();
		}				

		// new columns SHOWINTBCLIENT and INCLUDEINGG, both with a default value of 1
		if (Structure.isNewerOrEqualVersion(_version, "3.00.117")) {		
			// Each column is added with default 1 and NOT NULL, so Oracle fills every existing
			// TB_WORKSPACE_DOCUMENT_VIEW row with 1 during the add. Without the default, a NOT
			// NULL column could not be added to a table that already has rows.
			String 	sql = "alter table TB_WORKSPACE_DOCUMENT_VIEW add SHOWINTBCLIENT " +
							"number(1) default 1 not null";
			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			sql = "alter table TB_WORKSPACE_DOCUMENT_VIEW add INCLUDEINGG " +
							"number(1) default 1 not null";
			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);												
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.119")) {		
			updateAllPackages();										
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.120")) {		
			updateAllPackages();										
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.121")) {		
			updateAllPackages();										
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.00.122")) {
			// the trigger body is the same for all tables
			String triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_DOCUMENT");
			// Runs the same eight GUID trigger statements as the 3.00.107 block, header plus
			// shared body, through the shared Statement. Running them a second time depends on the
			// headers being replaceable statements, as their CreateOrReplace key names indicate.
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_DOCUMENT_VIEW");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USER");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USERGROUP");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_USERGROUP_WORKSPACE");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_VIEWPORT");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_WORKSPACE");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			
			triggerHeader = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_WORKSPACE_DOCUMENT_VIEW");
			statement.execute(triggerHeader + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));							
		}
					
		if (Structure.isNewerOrEqualVersion(_version, "3.00.123")) {
			updateAllPackages();										
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.124")) {	
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}
		
		// new table for the relation between TB_DOCUMENT_VIEW and TB_VIEWPORT
		if (Structure.isNewerOrEqualVersion(_version, "3.00.125")) {	
			// Creates TB_DOCUMENT_VIEW_VIEWPORT and opens it and TB_VIEWPORT to PUBLIC for select,
			// insert, update and delete. The grants pass no accepted code, so both tables must
			// exist at this point.
			SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Document_View_Viewport"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			SqlExecuter.executeSql("grant select on TB_DOCUMENT_VIEW_VIEWPORT to public");
			SqlExecuter.executeSql("grant delete, update, insert on TB_DOCUMENT_VIEW_VIEWPORT to public");
			SqlExecuter.executeSql("grant select on TB_VIEWPORT to public");
			SqlExecuter.executeSql("grant delete, update, insert on TB_VIEWPORT to public");
		}
		
		// the selected viewport of a document view is stored per user
		if(Structure.isNewerOrEqualVersion(_version, "3.00.126")) {
			// SELECTED is added with default 0 and NOT NULL, so existing rows get 0. USER_ID is a
			// nullable varchar2(36), the same width the 3.00.74 block gives TB_Settings.USER_ID.
			String sql = "alter table TB_DOCUMENT_VIEW_VIEWPORT add SELECTED " +
				"number(1) default 0 not null"; 
			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			sql = "alter table TB_DOCUMENT_VIEW_VIEWPORT add USER_ID VARCHAR2(36)";
			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_DOCUMENT_VIEW_EXPL_GROUP");
			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			SqlExecuter.executeSql("grant select on TB_DOCUMENT_VIEW_EXPL_GROUP to public");
			SqlExecuter.executeSql("grant delete, update, insert on TB_DOCUMENT_VIEW_EXPL_GROUP to public");
		}
		
		if(Structure.isNewerOrEqualVersion(_version, "3.00.127")) {
			updateAllPackages();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.128")) {
			// the old columns are only dropped if TB_DOCUMENT_VIEW still has the column USER_ID
			boolean exist = true;
			
			String statementString = "select USER_ID from TB_DOCUMENT_VIEW";
			
			try
			{
				// Probes for TB_DOCUMENT_VIEW.USER_ID by selecting it. INVALID_COLUMN_NAME means
				// the column is already gone and clears exist, so the cleanup below runs at most
				// once per schema. Any other error is rethrown as a new SQLException carrying the
				// original message.
				SqlExecuter.executeSql(statementString);
			}
			catch(SQLException e)
			{
				if(e.getErrorCode() == SqlErrorCode.INVALID_COLUMN_NAME)
				{
					exist = false;
				}
				else
					throw new SQLException(e.getMessage());
			}
			if(exist)
			{
				// Every selected flag in both mapping tables is reset to 0 before the per-user
				// columns of TB_DOCUMENT_VIEW are removed. USER_ID is dropped last, so the probe
				// above keeps finding it until the other three columns are gone. The four drops
				// accept no error code.
				SqlExecuter.executeSql("update TB_DOCUMENT_VIEW_EXPL_GROUP set selected = 0");
				SqlExecuter.executeSql("update TB_DOCUMENT_VIEW_VIEWPORT set selected = 0");
				SqlExecuter.executeSql("alter table TB_DOCUMENT_VIEW drop column DEFAULT_VIEWPORT_ID");
				SqlExecuter.executeSql("alter table TB_DOCUMENT_VIEW drop column DM_GROUP_ID");
				SqlExecuter.executeSql("alter table TB_DOCUMENT_VIEW drop column EXPLORER_GROUP_ID");
				SqlExecuter.executeSql("alter table TB_DOCUMENT_VIEW drop column USER_ID");	
			}			
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.129")) {
			String sql = "ALTER TABLE TB_DOCUMENT_VIEW_EXPL_GROUP"
				      +" MODIFY (EXPLORER_GROUP_ID NUMBER(10))";
			// EXPLORER_GROUP_ID of TB_DOCUMENT_VIEW_EXPL_GROUP is changed to NUMBER(10) with no
			// accepted error code, so any failure of the MODIFY ends update().
			SqlExecuter.executeSql(sql);
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.130")) {	
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel"));
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.131")) {	
			updateAllPackages();		
		}      
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.132")) {	
			updateAllPackages();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.133")) {	
			PropertyFilePackage.FEATURECLASS.deploy();
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.134")) {	
			PropertyFilePackage.FEATURECLASS.deploy();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.135")) {	
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel"));
			updateAllPackages();
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.00.136")) {	
			// Reruns the Feature spec and body from the 3.00.88 block with identical text. The
			// spec again precedes the body, and no grant follows.
			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE Feature AUTHID CURRENT_USER AS "
			+ " FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int) return long'; \n"
			+ "FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER, x IN NUMBER, y IN NUMBER, orientation IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int, double, double, double) return long'; \n"
			+ "PROCEDURE UpdateLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabels(java.lang.String, long)'; \n"		
			+ "PROCEDURE UpdateLabelsText(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabelsText(java.lang.String, long)'; \n"				
			+ "PROCEDURE CreateAutoLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createAutoLabels(java.lang.String, long)'; \n"						
			+ "procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2); \n"
			+ "procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2); \n"			
			+ "Function bufferFeature(geom IN MDSYS.SDO_GEOMETRY,spatialTolerance IN NUMBER, buffer IN NUMBER) return MDSYS.SDO_GEOMETRY "
			+ " as language java \n"
			+"NAME 'veltarel.feature.Feature.bufferFeature(oracle.sql.STRUCT, double, double) return oracle.sql.STRUCT'; \n"
			+"END Feature;");
		
		
		SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE BODY Feature as \n"
			+ " procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2) \n"
			+ " is \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(geom, '|| actGeom ||', (select TOLERANCE from TB_DICTIONARY where upper(F_CLASS_NAME) = upper('''|| actFeatureClassName ||''') ) ) from ' || actFeatureClassName || '  where FID = :1' INTO geomDiff using lFID; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| actFeatureClassName ||' set geom = :1 where FID = :2' using geomDiff, lFID; \n"
			+ " end; \n"
			+ " procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2) \n"
			+ " is  \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(o.geom, mo.diminfo, h.geom, mh.diminfo ) from ' \n"
			+ "     || FeatureClassNameOrig || ' o, ' || FeatureClassNameHole || ' h, user_sdo_geom_metadata mo, user_sdo_geom_metadata mh ' || \n"
			+ "     ' where mo.table_name = upper(:1) and mo.column_name = ''GEOM'' and mh.table_name = upper(:2) and mh.column_name = ''GEOM'' and o.FID = :3 and h.FID = :4' \n"
			+ "     INTO geomDiff using FeatureClassNameOrig, FeatureClassNameHole, lFIDOrig, lFIDHole; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| FeatureClassNameOrig ||' set geom = :1 where FID = :2' using geomDiff, lFIDOrig; \n"
			+ " end; \n"
			+ " end Feature;");				
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.00.137")) {
			// Same Feature spec and body text again, in the same spec-before-body order.
			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE Feature AUTHID CURRENT_USER AS "
			+ " FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int) return long'; \n"
			+ "FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER, x IN NUMBER, y IN NUMBER, orientation IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int, double, double, double) return long'; \n"
			+ "PROCEDURE UpdateLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabels(java.lang.String, long)'; \n"		
			+ "PROCEDURE UpdateLabelsText(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.updateLabelsText(java.lang.String, long)'; \n"				
			+ "PROCEDURE CreateAutoLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
			+ "NAME 'veltarel.feature.Feature.createAutoLabels(java.lang.String, long)'; \n"						
			+ "procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2); \n"
			+ "procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2); \n"			
			+ "Function bufferFeature(geom IN MDSYS.SDO_GEOMETRY,spatialTolerance IN NUMBER, buffer IN NUMBER) return MDSYS.SDO_GEOMETRY "
			+ " as language java \n"
			+"NAME 'veltarel.feature.Feature.bufferFeature(oracle.sql.STRUCT, double, double) return oracle.sql.STRUCT'; \n"
			+"END Feature;");
		
		
			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE BODY Feature as \n"
			+ " procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2) \n"
			+ " is \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(geom, '|| actGeom ||', (select TOLERANCE from TB_DICTIONARY where upper(F_CLASS_NAME) = upper('''|| actFeatureClassName ||''') ) ) from ' || actFeatureClassName || '  where FID = :1' INTO geomDiff using lFID; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| actFeatureClassName ||' set geom = :1 where FID = :2' using geomDiff, lFID; \n"
			+ " end; \n"
			+ " procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2) \n"
			+ " is  \n"
			+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
			+ " begin \n"
			+ "   -- calculate the SDO_Difference \n"
			+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(o.geom, mo.diminfo, h.geom, mh.diminfo ) from ' \n"
			+ "     || FeatureClassNameOrig || ' o, ' || FeatureClassNameHole || ' h, user_sdo_geom_metadata mo, user_sdo_geom_metadata mh ' || \n"
			+ "     ' where mo.table_name = upper(:1) and mo.column_name = ''GEOM'' and mh.table_name = upper(:2) and mh.column_name = ''GEOM'' and o.FID = :3 and h.FID = :4' \n"
			+ "     INTO geomDiff using FeatureClassNameOrig, FeatureClassNameHole, lFIDOrig, lFIDHole; \n"
			+ "   -- save the result \n"
			+ "   execute immediate 'update '|| FeatureClassNameOrig ||' set geom = :1 where FID = :2' using geomDiff, lFIDOrig; \n"
			+ " end; \n"
			+ " end Feature;");		
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.00")) {  
			updateAllPackages();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.01")) {  
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
		    // The structure package is replaced before SELECT on the version table is granted to
		    // PUBLIC, and that grant passes no accepted code.
		    SqlExecuter.executeSql("grant select on version to public");
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.02")) {  
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.03")) {
			// Creates TB_DATAMODELCODES and then its GUID trigger, built from the
			// CreateOrReplaceTriggerTB_DATAMODELCODES header plus the shared body, as in the
			// trigger blocks. A trigger cannot be created on a table that does not exist, so the
			// table must come first.
			String sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_DATAMODELCODES");

			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			sql = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_DATAMODELCODES");
			statement.execute(sql + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));
			SqlExecuter.executeSql("grant select on TB_DATAMODELCODES to public");
			SqlExecuter.executeSql("GRANT DELETE, INSERT, SELECT, UPDATE ON  TB_DOCUMENT TO PUBLIC");
			SqlExecuter.executeSql("GRANT DELETE, INSERT, SELECT, UPDATE ON  TB_DOCUMENT_VIEW TO PUBLIC");

		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.01.06")) {    
			// drop the job tables
			String sql = "drop table job_splog";
			// The job tables are dropped in the order job_splog, job_scope, job_context, job_list,
			// job_meta, each accepting TABLE_OR_VIEW_NOT_EXISTS. job_meta is the table whose
			// THOST_CONSTR column the 3.00.77 block converted.
			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);

			sql = "drop table job_scope";
			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
			sql = "drop table job_context";
			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
			sql = "drop table job_list";
			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
			sql = "drop table job_meta";
			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);

			// update procedures and grant privileges
			updateAllPackages();

		}	
		if(Structure.isNewerOrEqualVersion(_version, "3.01.14")) {
			// Third repeat of the Feature spec and body. The 3.01.24 block drops package FEATURE,
			// which is the same package because Oracle folds unquoted identifiers to upper case.
			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE Feature AUTHID CURRENT_USER AS "
					+ " FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
					+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int) return long'; \n"
					+ "FUNCTION CreateLabel(featureClassName IN VARCHAR2, fid IN NUMBER, labelDefId IN NUMBER, x IN NUMBER, y IN NUMBER, orientation IN NUMBER) RETURN NUMBER AS LANGUAGE JAVA \n"
					+ "NAME 'veltarel.feature.Feature.createLabel(java.lang.String, long, int, double, double, double) return long'; \n"
					+ "PROCEDURE UpdateLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
					+ "NAME 'veltarel.feature.Feature.updateLabels(java.lang.String, long)'; \n"		
					+ "PROCEDURE UpdateLabelsText(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
					+ "NAME 'veltarel.feature.Feature.updateLabelsText(java.lang.String, long)'; \n"				
					+ "PROCEDURE CreateAutoLabels(featureClassName IN VARCHAR2, fid IN NUMBER) AS LANGUAGE JAVA \n"
					+ "NAME 'veltarel.feature.Feature.createAutoLabels(java.lang.String, long)'; \n"						
					+ "procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2); \n"
					+ "procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2); \n"			
					+ "Function bufferFeature(geom IN MDSYS.SDO_GEOMETRY,spatialTolerance IN NUMBER, buffer IN NUMBER) return MDSYS.SDO_GEOMETRY "
					+ " as language java \n"
					+"NAME 'veltarel.feature.Feature.bufferFeature(oracle.sql.STRUCT, double, double) return oracle.sql.STRUCT'; \n"
					+"END Feature;");


			SqlExecuter.executeSql("CREATE OR REPLACE PACKAGE BODY Feature as \n"
					+ " procedure polygonDifference(lFID in number, actGeom in varchar2, actFeatureClassName in varchar2) \n"
					+ " is \n"
					+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
					+ " begin \n"
					+ "   -- calculate the SDO_Difference \n"
					+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(geom, '|| actGeom ||', (select TOLERANCE from TB_DICTIONARY where upper(F_CLASS_NAME) = upper('''|| actFeatureClassName ||''') ) ) from ' || actFeatureClassName || '  where FID = :1' INTO geomDiff using lFID; \n"
					+ "   -- save the result \n"
					+ "   execute immediate 'update '|| actFeatureClassName ||' set geom = :1 where FID = :2' using geomDiff, lFID; \n"
					+ " end; \n"
					+ " procedure polygonDifference(lFIDOrig in number, lFIDHole in number, FeatureClassNameOrig in varchar2, FeatureClassNameHole in varchar2) \n"
					+ " is  \n"
					+ "   geomDiff MDSYS.SDO_GEOMETRY; \n"
					+ " begin \n"
					+ "   -- calculate the SDO_Difference \n"
					+ "   execute immediate 'select SDO_GEOM.SDO_DIFFERENCE(o.geom, mo.diminfo, h.geom, mh.diminfo ) from ' \n"
					+ "     || FeatureClassNameOrig || ' o, ' || FeatureClassNameHole || ' h, user_sdo_geom_metadata mo, user_sdo_geom_metadata mh ' || \n"
					+ "     ' where mo.table_name = upper(:1) and mo.column_name = ''GEOM'' and mh.table_name = upper(:2) and mh.column_name = ''GEOM'' and o.FID = :3 and h.FID = :4' \n"
					+ "     INTO geomDiff using FeatureClassNameOrig, FeatureClassNameHole, lFIDOrig, lFIDHole; \n"
					+ "   -- save the result \n"
					+ "   execute immediate 'update '|| FeatureClassNameOrig ||' set geom = :1 where FID = :2' using geomDiff, lFIDOrig; \n"
					+ " end; \n"
					+ " end Feature;");		
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.01.17")) {  
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createorReplacePackageRelation"));

		}	

		if (Structure.isNewerOrEqualVersion(_version, "3.01.21")) {  
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));		

		}
	
		if (Structure.isNewerOrEqualVersion(_version, "3.01.22")) {  
			// AREATOPOLOGY is dropped, FEATURECLASS is redeployed, and only then is
			// Structure.createAllGrants called, so the grants are issued after this block's
			// packages are in place.
			SqlExecuter.executeSql("DROP PACKAGE AREATOPOLOGY", SqlErrorCode.OBJECT_NOT_EXISTS);	
			PropertyFilePackage.FEATURECLASS.deploy();
			Structure.createAllGrants();
		}
			
		if (Structure.isNewerOrEqualVersion(_version, "3.01.24")) {  
			SqlExecuter.executeSql("DROP PACKAGE FEATURE", SqlErrorCode.OBJECT_NOT_EXISTS);	
		}			
			
		if (Structure.isNewerOrEqualVersion(_version, "3.01.25")) {
			// copy of the geometry without SRID
			SqlExecuter.executeSql("ALTER TABLE TB_VIEWPORT ADD (GEOM_NOSRID MDSYS.SDO_GEOMETRY)", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
			// Fills GEOM_NOSRID with a copy of each row's GEOM, built from its gtype, point,
			// element info and ordinates but with a NULL SRID. The copy must run between the add
			// and the NOT NULL change, because NOT NULL cannot be set while the new column still
			// holds NULLs. The 3.01.85 block drops this column again.
			SqlExecuter.executeSql("UPDATE TB_VIEWPORT T SET GEOM_NOSRID=MDSYS.SDO_GEOMETRY(T.GEOM.SDO_GTYPE, NULL, T.GEOM.SDO_POINT, T.GEOM.SDO_ELEM_INFO, T.GEOM.SDO_ORDINATES)");
 			// COLUMN_ALREADY_NOT_NULL is accepted, so a rerun against a column that already has
 			// the constraint passes. updatePackageJob and the FEATURECLASS deploy follow.
 			SqlExecuter.executeSql("ALTER TABLE TB_VIEWPORT MODIFY (GEOM_NOSRID NOT NULL)", SqlErrorCode.COLUMN_ALREADY_NOT_NULL);
			updatePackageJob(); 
			PropertyFilePackage.FEATURECLASS.deploy();
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.26")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound"));
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.28")) {
			PropertyFilePackage.TBUtility.deploy();
			PropertyFilePackage.FEATURECLASS.deploy();
		}							
		if (Structure.isNewerOrEqualVersion(_version, "3.01.29")) {
			PropertyFilePackage.FEATURECLASS.deploy();
			// numArray is created as a nested table of NUMBER with CREATE OR REPLACE. EXECUTE on
			// it goes to PUBLIC only later, in the 3.01.46 and 3.01.53 blocks.
			SqlExecuter.executeSql("CREATE OR REPLACE type numArray as table of number");		
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.31")) {
			updatePackageJob();
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDimension"));
		}					

		if (Structure.isNewerOrEqualVersion(_version, "3.01.32")) {
			PropertyFilePackage.FEATURECLASS.deploy();	
		}	

		if (Structure.isNewerOrEqualVersion(_version, "3.01.33")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.36")) {
			// Unlike numArray, ARRAY_OF_NUMBERS is a VARRAY of at most 1048576 NUMBER(10, 0)
			// elements created without OR REPLACE. An existing type of that name is therefore
			// kept, through the accepted NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, not replaced.
			SqlExecuter.executeSql("CREATE TYPE ARRAY_OF_NUMBERS AS VARRAY (1048576) OF NUMBER(10, 0)", SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			SqlExecuter.executeSql("GRANT EXECUTE ON ARRAY_OF_NUMBERS TO PUBLIC");			
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.37")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
			//update java procedures and grant privileges
			updatePackageJob();
		}	

		if (Structure.isNewerOrEqualVersion(_version, "3.01.39")) {
			// SpatialIndex.drop is given the index name TB_VIEWPORT_S. The 3.01.85 block later
			// drops any remaining spatial index of TB_VIEWPORT by querying user_indexes.
			SpatialIndex.drop("TB_VIEWPORT_S");
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.41")) {
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.42")) {
			// JOB_ALGLIB is dropped here and again in the 3.01.79 block. Both drops accept
			// OBJECT_NOT_EXISTS, so the second passes when the first has already removed it.
			SqlExecuter.executeSql("DROP PACKAGE JOB_ALGLIB", SqlErrorCode.OBJECT_NOT_EXISTS);
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.44")) {		
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));	
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.01.46")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
			// numArray, created in the 3.01.29 block, gets EXECUTE for PUBLIC here and again in
			// the 3.01.53 block, right after the intersection package is replaced.
			SqlExecuter.executeSql("grant execute on numarray to public");
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.47")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.01.48")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}					
		if (Structure.isNewerOrEqualVersion(_version, "3.01.52")) {
			PropertyFilePackage.FEATURECLASS.deploy();
		}							

		if (Structure.isNewerOrEqualVersion(_version, "3.01.53")) {
			String sql;
		    sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDimension");
			SqlExecuter.executeSql(sql);
		    SqlExecuter.executeSql("grant execute on TBDimension to public");	
			SqlExecuter.executeSql("GRANT EXECUTE ON numArray TO PUBLIC");	
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.01.56")) {
			updatePackageJob();
		}							
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.58")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound"));
		}				
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.65")) {
			SqlExecuter.executeSql(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure"));
		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.01.70")) {
			SqlExecuter.executeSql("DROP TABLE TB_ICON", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
			SqlExecuter.executeSql("DROP TABLE TB_STYLE_DEF", SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.01.72")) {	
		}		

		if (Structure.isNewerOrEqualVersion(_version, "3.01.74")) {
			// From this block on, several intersection, structure, topic and label updates go
			// through the shared Statement instead of SqlExecuter. They carry no accepted error
			// code, so any failure ends update().
			statement.execute(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.75")) {
			// TB_NET is deployed by several blocks, and the 7.00.32 block finally drops package
			// TB_NET with OBJECT_NOT_EXISTS accepted.
			PropertyFilePackage.TB_NET.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.01.76")) {
			PropertyFilePackage.TB_NET.deploy();
		}
		if (Structure.isNewerOrEqualVersion(_version, "3.01.78")) {	
			PropertyFilePackage.FEATURECLASS.deploy();	
		}		

		if (Structure.isNewerOrEqualVersion(_version, "3.01.79")) {
			SqlExecuter.executeSql("DROP PACKAGE JOB_ALGLIB", SqlErrorCode.OBJECT_NOT_EXISTS);
			SqlExecuter.executeSql("DROP PACKAGE BUG2660473FIX$", SqlErrorCode.OBJECT_NOT_EXISTS);
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.80")) {
			PropertyFilePackage.TB_NET.deploy();
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.83")) {
			statement.execute(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.84")) {
		    String sql = "DROP PACKAGE JOB";
		    SqlExecuter.executeSql(sql, SqlErrorCode.OBJECT_NOT_EXISTS);			
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.85")) {
			String sql;
			// Tears down TB_VIEWPORT's spatial setup in order: the TB_VIEWPORT_TBI trigger, its
			// rows in user_sdo_geom_metadata, every spatial index, and finally GEOM_NOSRID. The
			// metadata delete succeeds even when no row matches, so it needs no accepted code.
			sql = "DROP trigger TB_VIEWPORT_TBI";
			SqlExecuter.executeSql(sql, SqlErrorCode.TRIGGER_NOT_EXISTS);

			sql = "delete from user_sdo_geom_metadata where table_name = 'TB_VIEWPORT'";
			SqlExecuter.executeSql(sql);

			// drop every spatial index of TB_VIEWPORT
			sql = "select INDEX_NAME from user_indexes u where table_name = 'TB_VIEWPORT' and u.ITYP_NAME = 'SPATIAL_INDEX'";
			Statement sta = null;
			ResultSet rs = null;
			try {
				sta = DbConn.getConnection().createStatement();
				// Index names come from user_indexes filtered on ITYP_NAME = 'SPATIAL_INDEX' and
				// are dropped one by one while the cursor is read. Each drop goes through
				// SqlExecuter and accepts SPECIFIED_INDEX_DOES_NOT_EXIST.
				rs = sta.executeQuery(sql);
				while (rs.next()) {					
					String indexName = rs.getString(1);
					sql = "DROP index " + indexName;
					SqlExecuter.executeSql(sql, SqlErrorCode.SPECIFIED_INDEX_DOES_NOT_EXIST);
				}
			} finally {
				if (sta != null) sta.close();
				if (rs != null) rs.close();
			}
			
			// GEOM_NOSRID, added in the 3.01.25 block, is dropped last, accepting
			// INVALID_COLUMN_NAME when it is already gone.
			sql = "alter table TB_VIEWPORT drop column geom_nosrid";
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			}	
				
		if (Structure.isNewerOrEqualVersion(_version, "3.01.86")) {	
			PropertyFilePackage.JobEx.deploy();
		}							
						
		if (Structure.isNewerOrEqualVersion(_version, "3.01.88")) {
			PropertyFilePackage.TB_NET.deploy();
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.91")) {	
			statement.execute(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}	
				
		if (Structure.isNewerOrEqualVersion(_version, "3.01.93")) {
			PropertyFilePackage.TBUtility.deploy();	
		}	
		
		if (Structure.isNewerOrEqualVersion(_version, "3.01.94")) {
			PropertyFilePackage.TBUtility.deploy();	
		}

		if (Structure.isNewerOrEqualVersion(_version, "3.01.96")) {
			PropertyFilePackage.TBUtility.deploy();	
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.01")) {
			// new tables
			String sql;
			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_Ufid");
			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			// TB_Ufid and the relation table are created from SQL_STATEMENTS. The key
			// createTableTB_Releations must keep that spelling to match the property file.
			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_Releations");
			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
			
			// new feature package
			PropertyFilePackage.FEATURE.deploy();

			sql = PropertyFile.SQL_FUNCTIONS.getString("createPackageTBLabel");
			// FEATURE is deployed first, then TBLabel is created from SQL_FUNCTIONS through the
			// shared Statement. Only then are the EXECUTE grants on Feature and TBLabel issued,
			// since each grant needs its package to exist.
			statement.execute(sql);
			SqlExecuter.executeSql("GRANT EXECUTE ON Feature TO PUBLIC");
			SqlExecuter.executeSql("GRANT EXECUTE ON TBLabel TO PUBLIC");
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.02")) {
			PropertyFilePackage.FEATURE.deploy();
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.05")) {
			SqlExecuter.executeSql("GRANT EXECUTE ON TBLabel TO PUBLIC");
		}		
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.06")) {
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.08")) {	
			statement.execute(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection"));
		}						
		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.11")) {
			String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure");
			statement.execute(sql);
		}	
		if (Structure.isNewerOrEqualVersion(_version, "3.03.13")) {
			PropertyFilePackage.TB_NET.deploy();
		}		
		if (Structure.isNewerOrEqualVersion(_version, "3.03.15")) {	
			PropertyFilePackage.FEATURE.deploy();
		}			
		if (Structure.isNewerOrEqualVersion(_version, "3.03.16")) {	
			PropertyFilePackage.FEATURECLASS.deploy();
		}				

		if (Structure.isNewerOrEqualVersion(_version, "3.05.01")) {
		}						
		
		if (Structure.isNewerOrEqualVersion(_version, "3.05.03")) {	
			PropertyFilePackage.FEATURECLASS.deploy();
		}			
		
		if (Structure.isNewerOrEqualVersion(_version, "3.05.05")) {
			String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure");
			statement.execute(sql);
		}		

		// remove workspace assignments of workspaces which do not exist anymore
		if (Structure.isNewerOrEqualVersion(_version, "3.05.06")) {
			// Example: a TB_USERGROUP_WORKSPACE row with WORKSPACE_ID 'w9' is deleted when no
			// TB_WORKSPACE row has id 'w9'. Under SQL NOT IN rules, rows whose WORKSPACE_ID is
			// NULL are kept, and no row at all is deleted if the subquery returns a NULL id.
			String sql = "delete from TB_USERGROUP_WORKSPACE where WORKSPACE_ID not in (select id from TB_WORKSPACE)";
			SqlExecuter.executeSql(sql);
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "3.05.07")) {
			String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure");
			statement.execute(sql);
		}		
								
		if (Structure.isNewerOrEqualVersion(_version, "3.05.09")) {
			PropertyFilePackage.FEATURE.deploy();
		}		

		if (Structure.isNewerOrEqualVersion(_version, "3.05.11")) {
			PropertyFilePackage.TBUtility.deploy();
		}	
				
		if (Structure.isNewerOrEqualVersion(_version, "4.00.23")) {
			String sql;
			sql = "ALTER TABLE TB_WORKSPACE ADD DRAWINGTEMPLATE varchar2(1024)";
			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
		}

		if (Structure.isNewerOrEqualVersion(_version, "4.00.24")) {
			PropertyFilePackage.JobEx.deploy();
			
			String sql = "drop package TB_TOPOEX";
			// TB_TOPOEX is dropped here and again in the 5.00.13 block, both with
			// OBJECT_NOT_EXISTS accepted, and TB_NET is deployed after the drop.
			SqlExecuter.executeSql(sql, SqlErrorCode.OBJECT_NOT_EXISTS);
			PropertyFilePackage.TB_NET.deploy();
		}
		
		if (Structure.isNewerOrEqualVersion(_version, "4.00.29")) {
			PropertyFilePackage.FEATURE.deploy();
		}
		
        if (Structure.isNewerOrEqualVersion(_version, "5.00.06")) {        	
        	String sql;
        	sql = "drop public synonym TBCompoundSurfaceLine";
        	// The public synonym TBCompoundSurfaceLine is dropped, accepting
        	// PUBLIC_SYNONYM_TO_DROP_NOT_EXIST when it is already gone.
        	SqlExecuter.executeSql(sql, SqlErrorCode.PUBLIC_SYNONYM_TO_DROP_NOT_EXIST);

        	// drop the display model tables
        	sql = "drop table TB_display_model CASCADE CONSTRAINTS";
        	// CASCADE CONSTRAINTS also drops foreign keys in other tables that reference the
        	// dropped table, so the display model tables can be dropped in any order, and each
        	// accepts TABLE_OR_VIEW_NOT_EXISTS.
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DISPLAY_MODEL_DEF CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DISPLAY_MODEL_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DISPLAY_MODEL_PRIO CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DISPLAY_PROTOTYPE CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DM_DM_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DM_GROUP_DM_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_DOCUMENT_DM_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);

        	sql = "drop table TB_DOCUMENT_VIEW_DM_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_LANGUAGE CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table tb_USERGROUP_MAPURL CASCADE CONSTRAINTS";
        	// tb_USERGROUP_MAPURL is dropped here, and the 6.00.12 block creates a
        	// TB_USERGROUP_MAPURL table again from its property entry.
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
        	
        	sql = "drop table TB_WORKSPACE_GROUP CASCADE CONSTRAINTS";
        	SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);


        	//////////////////////////////////////////////////////////////////////////// TB_DOCUMENT_VIEW
        	sql = "alter table TB_DOCUMENT_VIEW drop column name";  
			// Every column drop in this block accepts INVALID_COLUMN_NAME, so each passes whether
			// or not the column is still there. DM_GROUP_ID of TB_DOCUMENT_VIEW has already been
			// dropped by the 3.00.128 block on schemas where USER_ID existed.
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			sql = "alter table TB_DOCUMENT_VIEW drop column SHORTNAME";    	                                         
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
        	sql = "alter table TB_DOCUMENT_VIEW drop column DM_GROUP_ID";  
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			sql = "alter table TB_DOCUMENT_VIEW drop column DOCUMENT_VIEW_ID";    	                                         
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			sql = "alter table TB_DOCUMENT_VIEW drop column PICTUREFILE";    	                                         
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			                                                                             
			//////////////////////////////////////////////////////////////////////////// TB_WORKSPACE
        	sql = "alter table TB_WORKSPACE drop column WORKSPACE_ID"; 								                
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			sql = "alter table TB_WORKSPACE drop column WORKSPACE_GROUP_ID"; 								                
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			sql = "alter table TB_WORKSPACE drop column PICTUREFILE"; 									             
			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			                             
	        //////////////////////////////////////////////////////////////////////////// TB_WORKSPACE_DOCUMENT_VIEW
        	sql = "alter table TB_WORKSPACE_DOCUMENT_VIEW drop column SELECTED";
		  	SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
		  	sql = "alter table TB_WORKSPACE_DOCUMENT_VIEW drop column WINDOW";  
		  	SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
			
		  	//////////////////////////////////////////////////////////////////////////// TB_DOCUMENT
        	sql ="alter table TB_DOCUMENT drop column SHORTNAME";   
		  	SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
        }
        if (Structure.isNewerOrEqualVersion(_version, "5.00.07")) {
      	  	String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBIntersection");
			statement.execute(sql);
        } 
        
        if (Structure.isNewerOrEqualVersion(_version, "5.00.09")) {	
        	PropertyFilePackage.TB_NET.deploy();
     	   }
        

        if (Structure.isNewerOrEqualVersion(_version, "5.00.12")) {
  			PropertyFilePackage.FEATURE.deploy();
        }
        
        if (Structure.isNewerOrEqualVersion(_version, "5.00.13")) {
        	PropertyFilePackage.FEATURE.deploy();
        	
    		PropertyFilePackage.TB_NET.deploy();
    		
    		// the old topo packages are dropped
    		SqlExecuter.executeSql("drop package TB_TOPO", SqlErrorCode.OBJECT_NOT_EXISTS);
    		SqlExecuter.executeSql("drop package TB_TOPOEX", SqlErrorCode.OBJECT_NOT_EXISTS);
    		// After TB_TOPO and TB_TOPOEX are gone, JobEx is redeployed and the topic package is
    		// replaced through the shared Statement.
    		PropertyFilePackage.JobEx.deploy();
    		
    		String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTopic");
    		statement.execute(sql);
        }
        
        if (Structure.isNewerOrEqualVersion(_version, "5.00.14")) {	
        	// The compound and relation packages are replaced through the shared Statement before
        	// FEATURECLASS is redeployed.
        	String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound");
    		statement.execute(sql);
    		sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createorReplacePackageRelation");
    		statement.execute(sql);    		    		    		    		
    		
    		PropertyFilePackage.FEATURECLASS.deploy();
    	}

        if (Structure.isNewerOrEqualVersion(_version, "5.00.15")) {	
    		String sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel");
    		statement.execute(sql);
			PropertyFilePackage.FEATURE.deploy();
			
			// MDSYSEX is redeployed last in this block, after the label package and FEATURE.
			updatePackageMDsysEx();
   	    }
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.04")) {
  			PropertyFilePackage.FEATURE.deploy();
  		}
  	
  		// grants and synonyms for the restricted users
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.07")) {
  			ArrayList restrUsers = TbSys.getRestrictedUsers();
  			for (int i = 0; i < restrUsers.size(); i++) {		  			
  				// TbSys.getRestrictedUsers returns a list whose elements' toString is spliced in
  				// as grantee and as synonym schema. Example: a user R1 gets grant select on
  				// tb_settings_s1 to R1 and the private synonym R1.tb_settings_s1. The grants pass
  				// no accepted code. The synonym accepts
  				// NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, so a rerun keeps the existing one.
  				// An empty list issues no statement.
  				SqlExecuter.executeSql("grant select on tb_settings_s1 to " + restrUsers.get(i).toString());
  				SqlExecuter.executeSql("grant insert on TB_LICENSE to " + restrUsers.get(i).toString());
  				SqlExecuter.executeSql("grant insert on TB_GN_TOOLBAR to " + restrUsers.get(i).toString());
  				SqlExecuter.executeSql("grant insert on TB_GN_FLYIN_USER to " + restrUsers.get(i).toString());
  				String sql = "create synonym " + restrUsers.get(i).toString() + ".tb_settings_s1 for tb_settings_s1";
				SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			}
  		} 
		
  		// security log
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.08")) {
  			String sql;
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_SECURITY_LOG");
  			// Creates TB_SECURITY_LOG, its primary key entry with ONLY_ONE_PRIMARY_KEY_ON_TABLE
  			// accepted, and its sequence. It then calls resetSequence(1L) on a TbTable built for
  			// that table with a null second argument, and finally redeploys FEATURE.
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_SECURITY_LOG_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createSequence_TB_SECURITY_LOG_s");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			TbTable logTbl = new TbTable("TB_SECURITY_LOG", null);
  			logTbl.resetSequence(1L);
  			
  			PropertyFilePackage.FEATURE.deploy();
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.09")) {
  			// add synonym and grants on sequence for restricted users
  			ArrayList restrUsers = TbSys.getRestrictedUsers();
  			for (int i = 0; i < restrUsers.size(); i++) {		  			
  				SqlExecuter.executeSql("grant select on TB_SECURITY_LOG_S to " + restrUsers.get(i).toString());
  				String sql = "create synonym " + restrUsers.get(i).toString() + ".TB_SECURITY_LOG_S for TB_SECURITY_LOG_S";
				SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			}
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.10")) {
  			String sql;
  			sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageLabel");
  			statement.execute(sql);
  			
  			sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure");
  			statement.execute(sql);
  			
  			PropertyFilePackage.TB_NET.deploy();
  			
  			// a missing privilege to revoke is ignored
  			try {
  			// The revoke accepts SYSTEM_PRIVILEGE_NOT_GRANTED and USER_OR_ROLE_DOES_NOT_EXISTS. On
  			// top of that, the catch swallows any SQLException with error code 1031 and rethrows
  			// every other one, so in that case the drop of tb_user_usergroup below still runs.
  			String query = "revoke select any table from TBMAIN_ROLE";
  			SqlExecuter.executeSql(query, SqlErrorCode.SYSTEM_PRIVILEGE_NOT_GRANTED, SqlErrorCode.USER_OR_ROLE_DOES_NOT_EXISTS);
  			}
  			catch (SQLException e)
  			{
  				int errorCode = e.getErrorCode();
  				if (errorCode != 1031) 
  				{
  					throw e;
  				}
  			}
  			
	  		// remove orphan table 
	  		sql = "drop table tb_user_usergroup";
  			// tb_user_usergroup, which the 3.00.59 block filled with the default mapping, is
  			// dropped with TABLE_OR_VIEW_NOT_EXISTS accepted.
  			SqlExecuter.executeSql(sql, SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS);
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.12")) {
  			String sql;
  			String createOrReplaceLabelProcedures = PropertyFile.SQL_TBSYSPACKAGES
  					.getString("createOrReplacePackageLabel");
  			// The label package and the FEATURE package spec are executed straight from their
  			// property entries through the shared Statement, so neither carries an accepted error
  			// code.
  			statement.execute(createOrReplaceLabelProcedures);
  			
  			sql = PropertyFile.FEATURE_PKS.getString("CreateOrReplacePackage_FEATURE");
			statement.execute(sql);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createSequence_Tb_settings_s");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			// TbTable is given the sequence name TB_SETTINGS_S1 before resetSequence(1L) is
  			// called, so the reset comes after both the sequence creation and the name assignment.
  			TbTable settTbl = new TbTable("TB_SETTINGS", null);
  			settTbl.setSequenceName("TB_SETTINGS_S1");
  			settTbl.resetSequence(1L);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_APPLICATION_KEY");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_APPLICATION_KEY_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_LICENSE");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_LICENSE_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			// add usergroup column to users
  			sql = "alter table tb_user add USERGROUP_ID varchar2(40)";
  			// USERGROUP_ID is added as varchar2(40) so that the admin assignment later in this
  			// block has a column to fill.
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_MENU_FILTER");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_MENU_FILTER_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_MENU_FILTER_UGI_IDX");
  			// Secondary indexes accept both NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT and
  			// SPECIFIED_INDEX_ON_COLUMN_EXIST. An index already present under this name, or over
  			// the same columns, therefore passes. The _ID entries accept
  			// ONLY_ONE_PRIMARY_KEY_ON_TABLE instead.
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);
 
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_MENU_ITEM");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_MENU_ITEM_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_TOOLBAR");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_TOOLBAR_ITEM");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_ITEM_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_ITEM_BI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_FORM_LOCATION");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_FORM_LOCATION_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FORM_LOC_UI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FORM_LOC_CI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FORM_LOC_NAME_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);
  			
  			sql =PropertyFile.SQL_STATEMENTS.getString("createTableTB_WORKSPACE_LICENSE");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_WORKSPACE_LICENSE_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_WORKS_LIC_WI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_FLYIN_USER");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_USER_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_USER_NAME_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_USER_UI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_FLYIN");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_FLYIN_FILTER");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_FILTER_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_FILTER_UGI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_FLYIN_FILTER_FI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_USERGROUP_MAPURL");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_USERGROUP_MAPURL_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
  			
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_USERGROUP_MAPURL_UGI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_GN_TOOLBAR_FILTER");
 			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
 			
 			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_FILTER_ID");
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_FILTER_GI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);

  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_GN_TOOLBAR_FILTER_BI_IDX");
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST);
  			
  			// assign the ADMIN user group to the admin users without user group
  			sql = "update tb_user set usergroup_id = (select distinct id from tb_usergroup where name = 'ADMIN') " +
  				"where isadmin = 1 and usergroup_id is null";
  			// Sets usergroup_id for every admin user without one to the id of the ADMIN group from
  			// the 3.00.59 block. distinct folds equal ids, so the scalar subquery yields one value
  			// while all ADMIN rows share one id. With no ADMIN group it yields NULL, leaving
  			// usergroup_id NULL. INVALID_COLUMN_NAME is accepted.
  			SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
  			
  			// add synonyms for restricted users
  			ArrayList restrUsers = TbSys.getRestrictedUsers();
  			for (int i = 0; i < restrUsers.size(); i++) {		  			
  				// Each restricted user gets private synonyms JobEx and ResetFidSequence in its own
  				// schema, each accepting an existing object of that name so reruns pass.
  				sql = "create synonym " + restrUsers.get(i).toString() + ".JobEx for JobEx";
  				SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

  				sql = "create synonym " + restrUsers.get(i).toString() + ".ResetFidSequence for ResetFidSequence";
  				SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			}
  		}
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.14")) {
  			String sql;
  			PropertyFilePackage.TBUtility.deploy();
  			
  			// add user synonym TBUTILITY
  			ArrayList restrUsers = TbSys.getRestrictedUsers();
  			for (int i = 0; i < restrUsers.size(); i++) {		  			
  				// TBUtility is deployed before its synonyms are created for the restricted users.
  				// The synonyms accept an existing name, and no grant is issued here.
  				sql = "create synonym " + restrUsers.get(i).toString() + ".TBUTILITY for TBUTILITY";
  				SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  			}
  	    }
		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.18")) {
  			PropertyFilePackage.FEATURE.deploy();
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.20")) {
  			String sql;
  			sql = "alter table tb_gn_toolbar add (caption varchar2(255))";
  			// Adds caption to tb_gn_toolbar and the web columns to tb_workspace, each accepting
  			// COLUMN_BEING_ADDED_ALREADY_EXISTS. drawingtemplate repeats the column added in the
  			// 4.00.23 block, so on a schema that ran that block the accepted code absorbs this
  			// add.
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  			sql = "alter table tb_workspace add (weblayout varchar2(2000))";
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  			sql = "alter table tb_workspace add (webviewermode number(2) default 1)";
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  			sql = "alter table tb_workspace add (websymbollibrary varchar2(2000))";
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  			sql = "alter table tb_workspace add (drawingtemplate varchar2(1024))";
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);
  			
  	    }

  		if (Structure.isNewerOrEqualVersion(_version, "6.00.24")) {
  			PropertyFilePackage.JobEx.deploy();  	
  		}
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.25")) {
			String sql = "alter table TB_DOCUMENT drop column service";  
		  	SqlExecuter.executeSql(sql, SqlErrorCode.INVALID_COLUMN_NAME);
  		}
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.31")) {
  			PropertyFilePackage.FEATURE.deploy();
  		}	

        if (Structure.isNewerOrEqualVersion (_version, "6.00.34")) { 
            String sql;
            sql = PropertyFile.SQL_TBSYSPACKAGES.getString ("createOrReplacePackageInfo");
            // The info and label packages are replaced from SQL_TBSYSPACKAGES before
            // Structure.createAllGrants runs, and TBUtility is deployed only after the grants.
            SqlExecuter.executeSql (sql);

            sql = PropertyFile.SQL_TBSYSPACKAGES.getString ("createOrReplacePackageLabel");
            SqlExecuter.executeSql (sql);
            
            Structure.createAllGrants ();

            PropertyFilePackage.TBUtility.deploy ();
          }

  		if (Structure.isNewerOrEqualVersion(_version, "6.00.35")) { 
  			PropertyFilePackage.FEATURE.deploy();
  		}
  		
  		// drop the geometry set functions and types
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.36")) {
  			String objectName =  "bytestogeometry";
			String query = "drop function " + objectName;
			// The functions go first and TB_GEOM_SET_ROW last. A plain DROP TYPE fails while
			// dependent types or functions remain, so dependents have to be dropped before what
			// they use. Every drop accepts OBJECT_NOT_EXISTS.
			SqlExecuter.executeSql(query, SqlErrorCode.OBJECT_NOT_EXISTS);
			
		    objectName =  "GEOMETRYSET";
			query = "drop function " + objectName;
			SqlExecuter.executeSql(query, SqlErrorCode.OBJECT_NOT_EXISTS);
			
			objectName =  "GEOMETRYTOBYTES";
			query = "drop function " + objectName;
			SqlExecuter.executeSql(query, SqlErrorCode.OBJECT_NOT_EXISTS);
			
			objectName =  "TB_GEOM_SET_ROW_ARRAY";
			query = "DROP TYPE " + objectName;
			SqlExecuter.executeSql(query, SqlErrorCode.OBJECT_NOT_EXISTS);
			
			objectName = "TB_GEOM_SET_ROW";
			query = "DROP TYPE " + objectName;
			SqlExecuter.executeSql(query, SqlErrorCode.OBJECT_NOT_EXISTS);
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.39")) {
			String sql;
			sql = PropertyFile.SQL_TBSYSPACKAGES.getString ("createOrReplacePackageStructure");
			SqlExecuter.executeSql (sql);
		}

		if (Structure.isNewerOrEqualVersion(_version, "6.00.40")) {
			String sql;
			sql = PropertyFile.FEATURE_CLASS_PKS.getString ("createOrReplacePackageFeatureClass");
			// The feature class package is read from FEATURE_CLASS_PKS, not SQL_TBSYSPACKAGES, and
			// the 7.00.34 block runs the same entry again.
			SqlExecuter.executeSql (sql);
		}

		// grant job creation to the oracle users of the documents
		if (Structure.isNewerOrEqualVersion(_version, "6.00.42")) {  
		  ArrayList oracleUserNames = TbDocument.getOracleUserNames ();
		  for (int i = 0; i < oracleUserNames.size (); i++) {
		    // TbDocument.getOracleUserNames supplies the grantees. NULL entries are skipped before
		    // toString is called, and USER_OR_ROLE_DOES_NOT_EXISTS is accepted for names that no
		    // longer match a user.
		    if (oracleUserNames.get (i) != null)
		      SqlExecuter.executeSql ("GRANT CREATE JOB TO " + oracleUserNames.get (i).toString (), SqlErrorCode.USER_OR_ROLE_DOES_NOT_EXISTS);
		  }
		} 
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.45")) {
            String sql;
			sql = PropertyFile.SQL_TBSYSPACKAGES.getString ("createOrReplacePackageDimension");
			SqlExecuter.executeSql (sql);
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.47")) {
  			String sql;
  			sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageTBCompound");
            SqlExecuter.executeSql(sql);
		}

  		if (Structure.isNewerOrEqualVersion(_version, "6.00.53")) {
  			PropertyFilePackage.FEATURE.deploy();
  		}
		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.54")) {
  			PropertyFilePackage.FEATURECLASS.deploy();
			PropertyFilePackage.FEATURE.deploy();
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.57")) {
  			PropertyFilePackage.FEATURE.deploy();
  		}
  		
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.60")) {
            String sql;
  			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_FUNCTIONALITEM_FILTER");      
  			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  		  
  			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_FUNCTIONALITEM_FILTER_ID");      
  			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);

            //trigger
            sql = PropertyFile.SQL_TBSYSPACKAGES.getString("CreateOrReplaceTriggerTB_FUNCTIONALITEM_FILTER");  
  			// TB_FUNCTIONALITEM_FILTER gets its GUID trigger from its header entry plus the shared
  			// TriggerBodyForGUID, after the table and its primary key exist. The 7.00.37 block
  			// later gives restricted users a synonym and SELECT on this table.
  			statement.execute(sql + PropertyFile.SQL_TBSYSPACKAGES.getString("TriggerBodyForGUID"));

  		}
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.61")) {
            String sql;
            sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageInfo");
            SqlExecuter.executeSql(sql);
        }	
  		
        if (Structure.isNewerOrEqualVersion (_version, "6.00.64")) {
    		ArrayList restrUsers = TbSys.getRestrictedUsers ();
    		for (int i = 0; i < restrUsers.size (); i++) {
    	  			// Restricted users get SELECT on TB_GN_FLYIN_USER, in addition to the INSERT
    	  			// granted in the 6.00.07 block. No accepted code is passed.
    	  			SqlExecuter.executeSql ("grant select on TB_GN_FLYIN_USER to " + restrUsers.get (i).toString ());
    		}
        }
     
  		if (Structure.isNewerOrEqualVersion(_version, "6.00.71")) {
            String sql;
            sql = PropertyFile.FEATURE_PKS.getString ("CreateOrReplacePackage_FEATURE");
            // The FEATURE spec comes from FEATURE_PKS and the body from FEATURE_PKB, run in that
            // order because a package body compiles against its spec. The 7.00.17 and 7.00.33
            // blocks repeat the pair, and 7.00.28 runs the spec alone.
            SqlExecuter.executeSql (sql);
            
            sql = PropertyFile.FEATURE_PKB.getString ("CreateOrReplacePackageBody_FEATURE");
            SqlExecuter.executeSql (sql);
        }	  		  			
		
  		if (Structure.isNewerOrEqualVersion(_version, "7.00.12")) {
  			String sql;
  			sql = "alter table tb_workspace add (WebSymbolName varchar2(2000))";
  			SqlExecuter.executeSql(sql, SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);			
		}
  		if (Structure.isNewerOrEqualVersion(_version, "7.00.15")) {
			String sql;
			sql = PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageStructure");
			SqlExecuter.executeSql(sql);

		}

  		if (Structure.isNewerOrEqualVersion(_version, "7.00.17")) {
            String sql;
			sql = PropertyFile.SQL_STATEMENTS.getString("createTableTB_Settings_collection");      
			// Creates TB_Settings_collection with its primary key, unique index and sequence, then
			// its foreign key, each with its own accepted codes so a partly applied earlier run
			// can resume. The unique index accepts both UNIQUE_KEY_EXISTS and
			// CONSTRAINT_NAME_ALREADY_EXISTS.
			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_Settings_collection_ID");      
			SqlExecuter.executeSql(sql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
			
			sql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_Settings_collection_U");      
			SqlExecuter.executeSql(sql, SqlErrorCode.UNIQUE_KEY_EXISTS, SqlErrorCode.CONSTRAINT_NAME_ALREADY_EXISTS);
			
			sql = PropertyFile.SQL_STATEMENTS.getString("createSequence_Tb_settings_collection_s");
			SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

			sql = PropertyFile.SQL_STATEMENTS.getString("createFKTB_SETTINGS_COLLECTION_SETT_ID");
			// The foreign key accepts CONSTRAINT_REFERENCE_STILL_EXISTS and is created only after
			// the table it belongs to.
			SqlExecuter.executeSql(sql, SqlErrorCode.CONSTRAINT_REFERENCE_STILL_EXISTS);
			
            // The class is written with its full package name because a bare Package would resolve
            // to java.lang.Package, which is imported implicitly.
            veltarel.management.Package.TBPointNumber.deploy ();         

            sql = PropertyFile.FEATURE_PKS.getString ("CreateOrReplacePackage_FEATURE");
            SqlExecuter.executeSql (sql);
            
            sql = PropertyFile.FEATURE_PKB.getString ("CreateOrReplacePackageBody_FEATURE");
            SqlExecuter.executeSql (sql);

        }
        
  		if (Structure.isNewerOrEqualVersion(_version, "7.00.28")) {
	  		String sql;
  			sql = PropertyFile.FEATURE_PKS.getString("CreateOrReplacePackage_FEATURE");
  			SqlExecuter.executeSql(sql);
		}
		
		  if (Structure.isNewerOrEqualVersion(_version, "7.00.32"))
		  {
		      String sql;
		      sql = "DROP PACKAGE TB_NET";
		      // TB_NET, deployed by many earlier blocks, is dropped here with OBJECT_NOT_EXISTS
		      // accepted.
		      SqlExecuter.executeSql(sql, SqlErrorCode.OBJECT_NOT_EXISTS);
		  }
		
		  if (Structure.isNewerOrEqualVersion(_version, "7.00.33"))
		  {
			  updatePackageMDsysEx();
              
	  	      String sql;
	  	      sql = PropertyFile.FEATURE_PKS.getString("CreateOrReplacePackage_FEATURE");
	  	      SqlExecuter.executeSql(sql);
	  	      sql = PropertyFile.FEATURE_PKB.getString("CreateOrReplacePackageBody_FEATURE");
	  	      SqlExecuter.executeSql(sql);
		  }
		  
		    // synonyms and grants for the restricted users
	  	  if (Structure.isNewerOrEqualVersion(_version, "7.00.34"))
	        {
	        	ArrayList restrUsers = TbSys.getRestrictedUsers();
	        	for (int i = 0; i < restrUsers.size(); i++) {
	        		// For each restricted user, this creates synonyms for tb_settings_collection,
	        		// TBPOINTNUMBER and TB_COLOR_WEB and grants select, update and insert on
	        		// tb_settings_collection and select on TB_COLOR_WEB. Only the synonyms accept
	        		// an existing name, so a failing grant ends update().
	        		SqlExecuter.executeSql("create synonym " + restrUsers.get(i).toString() + ".tb_settings_collection for tb_settings_collection", SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	        		SqlExecuter.executeSql("grant select on tb_settings_collection to " + restrUsers.get(i).toString());
	        		SqlExecuter.executeSql("grant update on tb_settings_collection to " + restrUsers.get(i).toString());
	        		SqlExecuter.executeSql("grant insert on tb_settings_collection to " + restrUsers.get(i).toString());

	        		String sql = "create synonym " + restrUsers.get(i).toString() + ".TBPOINTNUMBER for TBPOINTNUMBER";
	        		SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	        		sql = "create synonym " + restrUsers.get(i).toString() + ".TB_COLOR_WEB for TB_COLOR_WEB";
	        		SqlExecuter.executeSql(sql, SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	        		sql = "grant select on TB_COLOR_WEB to " + restrUsers.get(i).toString();
	        		SqlExecuter.executeSql(sql);
	        	}
	        	// After the per-user loop, the feature class package is rerun from
	        	// FEATURE_CLASS_PKS, the entry the 6.00.40 block used.
	        	SqlExecuter.executeSql(PropertyFile.FEATURE_CLASS_PKS.getString("createOrReplacePackageFeatureClass"));
	       }

	  	  if (Structure.isNewerOrEqualVersion(_version, "7.00.37"))
	        {
	        	ArrayList restrUsers = TbSys.getRestrictedUsers();
	        	for (int i = 0; i < restrUsers.size(); i++) {
	        		SqlExecuter.executeSql("create synonym " + restrUsers.get(i).toString() + ".TB_FUNCTIONALITEM_FILTER for TB_FUNCTIONALITEM_FILTER", SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
	        		// The synonym accepts an existing name, while the SELECT grant on
	        		// TB_FUNCTIONALITEM_FILTER passes no accepted code.
	        		SqlExecuter.executeSql("grant select on TB_FUNCTIONALITEM_FILTER to " + restrUsers.get(i).toString());
	        	}
	       }
	  	  
		// The shared Statement, used by every statement.execute call above, is closed once the
		// last block has run.
		if (statement != null) {
			statement.close();
		}
	}

	/**
	 * _version starts as the empty string, but the only constructor always overwrites it with its
	 * argument, and update() reads it for every guard.
	 */
	protected String _version = "";

}
