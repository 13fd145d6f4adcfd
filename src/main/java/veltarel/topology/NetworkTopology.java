/*
 * Loads one network topology from its tb_topology_def rows, pairs point and line feature classes
 * that share a grp_id, and sorts each pair into a band or a plane by its def_type. It also picks
 * up the two unpaired connect classes and keeps, for each member class, the additional fields and
 * SQL text stored with it. The first band becomes the topology's line and centroid class, which
 * the line and point getters and setters for those values use. Static helpers called from feature
 * triggers rebuild the circuit connect and connect point tables with spatial searches that use
 * NetworkTopologyLoader's tolerance. The class also holds a PL/SQL script that converts network
 * topologies to logical ones, together with the rule definitions that script points rule bases to.
 */
package veltarel.topology;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbTopology;
import veltarel.dictionary.TbTopologyDef;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureTypeException;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.topology.network.LinkFeatureClass;
import veltarel.topology.network.NetworkTopologyLoader;
import veltarel.topology.network.NodeFeatureClass;
import veltarel.topology.network.Pair;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class describes properties of an existing "network topology".
 * <br>
 * A network set up only with node and edge features. It contains multiple
 * bands (line feature class and point feature class pairs) and planes.
 */
public class NetworkTopology extends Topology
{
    /**
     * load compares each row's def_type with these constants using equalsIgnoreCase. The second
     * row of a grouped pair must match DEF_TYPE_POINT or DEF_TYPE_LINE, depending on which member
     * it is, for the pair to become a band. The two connect constants are only tested on rows that
     * have no partner.
     */
    public static final String DEF_TYPE_LINE = Member.TYPE_EDGE;
    public static final String DEF_TYPE_POINT = Member.TYPE_CENTROID;
    public static final String DEF_TYPE_CONN_LINK = Member.TYPE_EDGE_HELPER;
    public static final String DEF_TYPE_CONN_NODE = Member.TYPE_CENTROID_HELPER;

    /**
     * These plane types are checked only when the band test fails. A pair that matches neither is
     * still registered in _otherTopologyFC, but it lands in neither list.
     */
    public static final String DEF_TYPE_PLAN_LINE        = Member.TYPE_SURFACE;
    public static final String DEF_TYPE_PLAN_POINT        = Member.TYPE_ISLAND_HELPER;

    /**
     * Both vectors are created and filled only in load, in grp_id order. They stay null until load
     * has run, so getBands and getPlans depend on it.
     */
    private Vector/*<Pair>*/ _allBands;
    private Vector/*<Pair>*/ _allPlans;

    /**
     * Each is set only from a row without a partner whose def_type matches a connect constant, and
     * a second such row aborts load. Each stays null when no such row exists or when loadNode or
     * loadLink returns null, yet drop dereferences both.
     */
    private NodeFeatureClass _fcConnectNode;
    private LinkFeatureClass _fcConnectLink;
    
    // extra fields
    private Hashtable/*<FeatureClass, String>*/ _allAddFields;  //key:FeatureClass value string
    /**
     * Both tables are keyed by the member's feature class object. load stores "" for a NULL column
     * because Hashtable rejects null values, so a null from getAddFields or getAddSql means the
     * class is not a member. The setters change only these in-memory maps.
     */
    private Hashtable/*<FeatureClass, String>*/ _allAddStatements; //key:FeatureClass value string

    /**
     * The script loops over every tb_topology row of type 'N' and creates a <name>_CONN class with
     * five columns and relations to the line and point classes. It fills that class from the edge
     * class. For job-enabled topologies it also ranks open jobs by passes: a job whose parent
     * version's job is no longer in _temp gets the current priority, so with job 2 derived from
     * job 1, job 1 gets 1 and job 2 gets 2. A pass that moves no job raises an error. A failed
     * fill only sets initialized = 0, while a failed conversion drops _CONN and re-raises. On
     * success the script rewrites the metadata to 'L', remaps the rules and drops the node and
     * edge classes.
     */
    public static final String UPDATE_STRUCTURE_LOGICAL = 
            // begin of script
            "/* " + "\n" +
            "* Convert all network topologies to logical topologies. " + "\n" +
            "*/ " + "\n" +
            "DECLARE " + "\n" +
            "/* types */ " + "\n" +
            "  TYPE t_feature_class IS RECORD ( " + "\n" +
            "id tb_dictionary.f_class_id%TYPE, " + "\n" +
            "    name tb_dictionary.f_class_name%TYPE); " + "\n" +
            " " + "\n" +
            "/* locals */ " + "\n" +
            "  sql_statement varchar2(1000); " + "\n" +
            " " + "\n" +
            "jobId number; " + "\n" +
            "  currentJobId number; " + "\n" +
            "priority number; " + "\n" +
            "  isJobEnabled number; " + "\n" +
            "id number; " + "\n" +
            "  tbsysName varchar2(30); " + "\n" +
            "  lockingtype     varchar2(1); " + "\n" +
            "topicName tb_topic.name%TYPE; " + "\n" +
            " " + "\n" +
            "fromAttribute varchar2(30); " + "\n" +
            "  toAttribute varchar2(30); " + "\n" +
            "nodeClass t_feature_class; " + "\n" +
            "  edgeClass t_feature_class; " + "\n" +
            "pointClass t_feature_class; " + "\n" +
            "  lineClass t_feature_class; " + "\n" +
            "connClass t_feature_class; " + "\n" +
            " " + "\n" +
            "BEGIN " + "\n" +
            "SELECT value_char INTO tbsysName FROM tb_info WHERE id = 1002; " + "\n" +
            " " + "\n" +
            "/* select all network topologies*/ " + "\n" +
            "  FOR topology IN (SELECT id, name, initialized FROM tb_topology WHERE type = 'N') " + "\n" +
            "LOOP " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Converting topology ' || topology.name || '.'); " + "\n" +
            " " + "\n" +
            "/* find feature classes of network topology */ " + "\n" +
            "    SELECT f_class_id, f_class_name into nodeClass FROM tb_dictionary WHERE f_class_id = ( " + "\n" +
            "SELECT f_class_id FROM tb_topology_def " + "\n" +
            "      WHERE topology_id = topology.id AND def_type = 'M'); " + "\n" +
            "SELECT f_class_id, f_class_name INTO edgeClass FROM tb_dictionary WHERE f_class_id = ( " + "\n" +
            "SELECT f_class_id FROM tb_topology_def " + "\n" +
            "      WHERE topology_id = topology.id AND def_type = 'H'); " + "\n" +
            "SELECT f_class_id, f_class_name INTO pointClass FROM tb_dictionary WHERE f_class_id = ( " + "\n" +
            "SELECT f_class_id FROM tb_topology_def " + "\n" +
            "      WHERE topology_id = topology.id AND def_type = 'C'); " + "\n" +
            "SELECT f_class_id, f_class_name INTO lineClass FROM tb_dictionary WHERE f_class_id = ( " + "\n" +
            "SELECT f_class_id FROM tb_topology_def " + "\n" +
            "      WHERE topology_id = topology.id AND def_type = 'E'); " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Point: ' || pointClass.name || ', Line: ' || lineClass.name || " + "\n" +
            "    --  ', Node: ' || nodeClass.name || ', Edge: ' || edgeClass.name); " + "\n" +
            "execute immediate'SELECT FROM_ATTRIBUTE FROM tb_topology_def WHERE topology_id = :1 AND def_type = ''E'' ' INTO fromAttribute using topology.id; " + "\n" +
            "execute immediate'SELECT TO_ATTRIBUTE FROM tb_topology_def WHERE topology_id = :1 AND def_type = ''E''' INTO toAttribute using topology.id; " + "\n" +
            "--IF NOT fromAttribute IS NULL OR NOT toAttribute IS NULL THEN " + "\n" +
            "    --  DBMS_OUTPUT.PUT_LINE('from_attribute: ' || fromAttribute || ', to_attribute: ' || toAttribute); " + "\n" +
            "--END IF; " + "\n" +
            "    SELECT CASE WHEN EXISTS ( " + "\n" +
            "SELECT 1 FROM tb_job_dictionary WHERE f_class_id = pointClass.id OR f_class_id = lineClass.id) " + "\n" +
            "THEN 1 ELSE 0 END INTO isJobEnabled FROM dual; " + "\n" +
            "    IF isJobEnabled = 1 THEN " + "\n" +
            "jobId := job3.GetJob(); " + "\n" +
            "SELECT FEATURE_LOCKING_TYPE into lockingtype FROM tb_job_dictionary WHERE f_class_id = lineclass.ID; " + "\n" +
            "      --DBMS_OUTPUT.PUT_LINE('Topology is job-enabled.'); " + "\n" +
            "END IF; " + "\n" +
            " " + "\n" +
            "/* test if connectivity feature class already exists */ " + "\n" +
            "    SELECT name INTO topicName FROM tb_topic WHERE id = ( " + "\n" +
            "SELECT topic_id FROM tb_dictionary WHERE f_class_id = lineClass.id); " + "\n" +
            "connClass.name := topology.name || '_CONN'; " + "\n" +
            "    BEGIN " + "\n" +
            "SELECT f_class_id INTO connClass.id FROM tb_dictionary WHERE f_class_name = connClass.name; " + "\n" +
            "EXCEPTION WHEN no_data_found THEN " + "\n" +
            "SELECT null INTO connClass.id FROM dual; " + "\n" +
            "END; " + "\n" +
            "    IF NOT connClass.id is null THEN " + "\n" +
            "RAISE_APPLICATION_ERROR(-20148, 'Feature class ''{0}'' already exists! @' || connClass.Name || '|@'); " + "\n" +
            "END IF; " + "\n" +
            "    BEGIN " + "\n" +
            " " + "\n" +
            "/* create connectivity feature class */ " + "\n" +
            "      FOR fc IN (SELECT dimension, tolerance, srid, spatial_relate, " + "\n" +
            "\t\t\tmax_x, max_y, max_z, min_x, min_y, min_z FROM tb_dictionary d WHERE d.f_class_id = edgeClass.id) " + "\n" +
            "      LOOP " + "\n" +
            "connClass.id :=  featureclass.CreateFeatureClass(connClass.name, connClass.name, topicName, 'T', " + "\n" +
            "NULL, fc.dimension, fc.tolerance, fc.srid, fc.spatial_relate, " + "\n" +
            "          fc.max_x, fc.max_y, fc.max_z, fc.min_x, fc.min_y, fc.min_z, 0, 0); " + "\n" +
            "COMMIT; " + "\n" +
            "        SELECT tb_attribute_s.nextval INTO id from dual; " + "\n" +
            "featureClass.addColumnToFeatureClass(connClass.name, 'FID_FROM', 'NUMBER(10,0) NOT NULL', id, 'FID_FROM', null, 0); " + "\n" +
            "        SELECT tb_attribute_s.nextval INTO id from dual; " + "\n" +
            "featureClass.addColumnToFeatureClass(connClass.name, 'F_CLASS_ID_FROM', 'NUMBER(10,0) NOT NULL', id, 'F_CLASS_ID_FROM', null, 0); " + "\n" +
            "        SELECT tb_attribute_s.nextval INTO id from dual; " + "\n" +
            "featureClass.addColumnToFeatureClass(connClass.name, 'FID_TO', 'NUMBER(10,0) NOT NULL', id, 'FID_TO', null, 0); " + "\n" +
            "        SELECT tb_attribute_s.nextval INTO id from dual; " + "\n" +
            "featureClass.addColumnToFeatureClass(connClass.name, 'F_CLASS_ID_TO', 'NUMBER(10,0) NOT NULL', id, 'F_CLASS_ID_TO', null, 0); " + "\n" +
            "        SELECT tb_attribute_s.nextval INTO id from dual; " + "\n" +
            "featureClass.addColumnToFeatureClass(connClass.name, 'FLOW', 'NUMBER(2,0) DEFAULT 1 NOT NULL', id, 'FLOW', null, 0); " + "\n" +
            "        sql_statement := 'call ' || tbsysName || '.Relation.insertRelation(:tableName, ''FID'', ''' || connClass.name || ''', :columnName, ''L'')'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING lineClass.name, 'FID_FROM'; " + "\n" +
            "        EXECUTE IMMEDIATE sql_statement USING lineClass.name, 'FID_TO'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING pointClass.name, 'FID_FROM'; " + "\n" +
            "        EXECUTE IMMEDIATE sql_statement USING pointClass.name, 'FID_TO'; " + "\n" +
            "COMMIT; " + "\n" +
            "        IF isJobEnabled = 1 THEN " + "\n" +
            "job3.Enable(connClass.name, lockingtype); " + "\n" +
            "          COMMIT; " + "\n" +
            "job3.SetJob(1); " + "\n" +
            "          job3.SetModifiableInAllStates(connClass.name); " + "\n" +
            "END IF; " + "\n" +
            "        --DBMS_OUTPUT.PUT_LINE('Created feature class ' || connClass.name || '.'); " + "\n" +
            "END LOOP; " + "\n" +
            " " + "\n" +
            "IF connclass.ID IS NULL THEN " + "\n" +
            "\traise_application_error(-20999,'Unable to create feature class ''{0}''! @'|| connclass.NAME || '|@'); " + "\n" +
            "END IF; " + "\n" +
            " " + "\n" +
            "BEGIN " + "\n" +
            "/* insert _conn entries for live state */ " + "\n" +
            "        sql_statement := " + "\n" +
            "'insert into ' || connClass.name || ' (FID_FROM, F_CLASS_ID_FROM, FID_TO, F_CLASS_ID_TO, FLOW) " + "\n" +
            "select * from ( " + "\n" +
            "select " + "\n" +
            "(select FID_GEOM from ' || nodeClass.name || ' where FID = l.START_NODE_ID) as FID_FROM, " + "\n" +
            "    :pointFcId as F_CLASS_ID_FROM, FID_GEOM as FID_TO, :lineFcId as F_CLASS_ID_TO, :flow as FLOW " + "\n" +
            "from ' || edgeClass.name || ' l " + "\n" +
            "  union " + "\n" +
            "select " + "\n" +
            "FID_GEOM as FID_FROM, :lineFcId as F_CLASS_ID_FROM, " + "\n" +
            "    (select FID_GEOM from ' || nodeClass.name || ' where FID = l.END_NODE_ID), " + "\n" +
            ":pointFcId as F_CLASS_ID_TO, :flow as FLOW " + "\n" +
            "from ' || edgeClass.name || ' l " + "\n" +
            ") where not FID_FROM is null and not FID_TO is null'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING pointClass.id, lineClass.id, 1, lineClass.id, pointClass.id, 1; " + "\n" +
            "        COMMIT; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Created connectivity entries in live state.'); " + "\n" +
            " " + "\n" +
            "/* find all jobs that modify the topology */ " + "\n" +
            "IF isJobEnabled = 1 THEN " + "\n" +
            "sql_statement := " + "\n" +
            "'CREATE GLOBAL TEMPORARY TABLE ' || topology.name || '_jobs ( " + "\n" +
            "priority  NUMBER(10,0), id NUMBER(10,0) " + "\n" +
            ") ON COMMIT PRESERVE ROWS'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement; " + "\n" +
            "          sql_statement := " + "\n" +
            "'CREATE GLOBAL TEMPORARY TABLE ' || topology.name || '_temp ( " + "\n" +
            "id  NUMBER(10,0) " + "\n" +
            ") ON COMMIT DELETE ROWS'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement; " + "\n" +
            "          BEGIN " + "\n" +

            // select all jobs that have versions (for node or edge class) and are not finished (state <> 1)
            // that modify the topology by modifying either edges or nodes
            "sql_statement := " + "\n" +
            "'INSERT INTO ' || topology.name || '_temp " + "\n" +
            "SELECT DISTINCT job_id FROM tb_job_version " + "\n" +
            "INNER JOIN tb_ufid USING (fid) " + "\n" +
            "WHERE NOT state = 1 " + "\n" +
            "AND NOT job_id IN (SELECT id FROM tb_job WHERE NOT use_state = 0) " + "\n" +
            "AND (f_class_id = :nodeFcId OR f_class_id = :edgeFcId)'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING nodeClass.id, edgeClass.id; " + "\n" +
            " " + "\n" +
            "/* order the jobs by dependency */ " + "\n" +
            "            priority := 1; " + "\n" +
            "EXECUTE IMMEDIATE 'SELECT COUNT(ID) from ' || topology.name || '_temp' into id; " + "\n" +
            "            WHILE id > 0 LOOP " + "\n" +
            "sql_statement := " + "\n" +

            // add all jobs to the jobs table that do not have a parent 
            // job among the jobs selected above
            "'INSERT INTO ' || topology.name || '_jobs (priority, id) " + "\n" +
            "SELECT :priority, id FROM ' || topology.name || '_temp t " + "\n" +
            "WHERE NOT EXISTS ( " + "\n" +
            "SELECT job_id AS parent_job_id " + "\n" +
            "  FROM tb_job_version " + "\n" +
            "WHERE job_id in (SELECT id FROM ' || topology.name || '_temp) " + "\n" +
            "AND job_version IN ( " + "\n" +
            "    SELECT job_old_version FROM tb_job_version " + "\n" +
            "WHERE job_id = t.id AND NOT job_old_version = -1) " + "\n" +
            ")'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING priority; " + "\n" +
            "              sql_statement := " + "\n" +
            "'DELETE FROM ' || topology.name || '_temp WHERE id IN " + "\n" +
            "(SELECT id FROM ' || topology.name || '_jobs)'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement; " + "\n" +
            "              priority := priority + 1; " + "\n" +
            "EXECUTE IMMEDIATE 'SELECT COUNT(ID) from ' || topology.name || '_temp' into currentJobId; " + "\n" +

            // jobs are mutually dependent if a pass moves no job from the
            // temp table to the jobs table
            "              IF (id = currentJobId) THEN " + "\n" +
            "RAISE_APPLICATION_ERROR(-20999, 'The topology {0} has mutually dependent jobs! @' || topology.Name || '|@'); " + "\n" +
            "END IF; " + "\n" +
            "              id := currentJobId; " + "\n" +
            "END LOOP; " + "\n" +
            " " + "\n" +
            "/* loop over the jobs */ " + "\n" +
            "            BEGIN " + "\n" +
            "EXECUTE IMMEDIATE 'SELECT id FROM (SELECT id FROM ' || topology.name || '_jobs ORDER BY priority) WHERE ROWNUM = 1' into currentJobId; " + "\n" +
            "EXCEPTION WHEN no_data_found THEN " + "\n" +
            "SELECT null INTO currentJobId FROM dual; " + "\n" +
            "END; " + "\n" +
            "            WHILE not currentJobId is null LOOP " + "\n" +
            "EXECUTE IMMEDIATE 'DELETE FROM ' || topology.name || '_jobs WHERE id = :jobId' USING currentJobId; " + "\n" +
            " " + "\n" +
            "/* add _CONN class to job topic for _NLNK and _NNOD class */ " + "\n" +
            "              SELECT job_topic_id INTO id FROM tb_job_fclass jfc " + "\n" +
            "INNER JOIN tb_job_topic jt ON (jfc.job_topic_id = jt.id) " + "\n" +
            "                WHERE job_id = currentJobId AND ROWNUM = 1 " + "\n" +
            "AND (f_class_id = edgeClass.id OR f_class_id = nodeClass.id); " + "\n" +
            "INSERT INTO tb_job_fclass (id, job_topic_id, f_class_id) " + "\n" +
            "VALUES (tb_job_fclass_s.nextval, id, connClass.id); " + "\n" +
            " " + "\n" +
            "/* find all lines with modified or deleted _NLNK entries in the job */ " + "\n" +
            "              job3.SetJob(-1); " + "\n" +
            "sql_statement := " + "\n" +
            "'insert into ' || topology.name || '_temp " + "\n" +
            "select FID_GEOM from ' || edgeClass.name || ' where " + "\n" +
            "JOB_VERSION in ( " + "\n" +
            "select JOB_OLD_VERSION from TB_JOB_VERSION " + "\n" +
            "  inner join TB_UFID using (FID) " + "\n" +
            "where F_CLASS_ID = :fcId " + "\n" +
            "and JOB_ID = :jobId " + "\n" +
            "    and (JOB_OPERATION_ID = 2 or JOB_OPERATION_ID = 3) " + "\n" +
            ")'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING edgeClass.id, currentJobId; " + "\n" +
            " " + "\n" +
            "/* delete all _conn entries matching the lines */ " + "\n" +
            "              job3.SetJob(currentJobId); " + "\n" +
            "sql_statement := " + "\n" +
            "'DELETE FROM ' || connClass.name || ' " + "\n" +
            "WHERE fid_from IN (SELECT id FROM ' || topology.name || '_temp) " + "\n" +
            "OR fid_to IN (SELECT id FROM ' || topology.name || '_temp)'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement; " + "\n" +
            " " + "\n" +
            "/* insert new _conn entries for the job */ " + "\n" +
            "              sql_statement := " + "\n" +
            "'insert into ' || connClass.name || ' (FID_FROM, F_CLASS_ID_FROM, FID_TO, F_CLASS_ID_TO, FLOW) " + "\n" +
            "select * from ( " + "\n" +
            "select " + "\n" +
            "(select FID_GEOM from ' || nodeClass.name || ' where FID = l.START_NODE_ID) as FID_FROM, " + "\n" +
            "    :pointFcId as F_CLASS_ID_FROM, FID_GEOM as FID_TO, :lineFcId as F_CLASS_ID_TO, :flow as FLOW " + "\n" +
            "from ' || edgeClass.name || ' l " + "\n" +
            "  where JOB_VERSION in ( " + "\n" +
            "select JOB_VERSION from TB_JOB_VERSION " + "\n" +
            "    where JOB_ID = :jobId) " + "\n" +
            "union " + "\n" +
            "  select " + "\n" +
            "FID_GEOM as FID_FROM, :lineFcId as F_CLASS_ID_FROM, " + "\n" +
            "    (select FID_GEOM from ' || nodeClass.name || ' where FID = l.END_NODE_ID), " + "\n" +
            ":pointFcId as F_CLASS_ID_TO, :flow as FLOW " + "\n" +
            "from ' || edgeClass.name || ' l " + "\n" +
            "  where JOB_VERSION in ( " + "\n" +
            "select JOB_VERSION from TB_JOB_VERSION " + "\n" +
            "    where JOB_ID = :jobId) " + "\n" +
            ") where not FID_FROM is null and not FID_TO is null'; " + "\n" +
            "EXECUTE IMMEDIATE sql_statement USING pointClass.id, lineClass.id, 1, currentJobId, " + "\n" +
            "lineClass.id, pointClass.id, 1, currentJobId; " + "\n" +
            "COMMIT; " + "\n" +
            "              --DBMS_OUTPUT.PUT_LINE('Maintained connectivity entries for job ' || currentJobId || '.'); " + "\n" +
            " " + "\n" +

            // done with job
            "/* done with this job, get next job */ " + "\n" +
            "              BEGIN " + "\n" +
            "EXECUTE IMMEDIATE 'SELECT id FROM (SELECT id FROM ' || topology.name || '_jobs ORDER BY priority) WHERE ROWNUM = 1' into currentJobId; " + "\n" +
            "EXCEPTION WHEN no_data_found THEN " + "\n" +
            "SELECT null INTO currentJobId FROM dual; " + "\n" +
            "END; " + "\n" +
            "END LOOP; " + "\n" +
            " " + "\n" +

            "/* done with jobs, clean up temporary tables */ " + "\n" +
            "            EXECUTE IMMEDIATE 'DROP TABLE ' || topology.name || '_temp'; " + "\n" +
            "EXECUTE IMMEDIATE 'TRUNCATE TABLE ' || topology.name || '_jobs'; " + "\n" +
            "            EXECUTE IMMEDIATE 'DROP TABLE ' || topology.name || '_jobs'; " + "\n" +
            "EXCEPTION " + "\n" +
            "WHEN OTHERS THEN " + "\n" +
            "ROLLBACK; " + "\n" +
            "              BEGIN " + "\n" +
            "EXECUTE IMMEDIATE 'DROP TABLE ' || topology.name || '_temp'; " + "\n" +
            "EXCEPTION " + "\n" +
            "WHEN OTHERS THEN " + "\n" +
            "ROLLBACK; /* do nothing */ " + "\n" +
            "END; " + "\n" +
            "              BEGIN " + "\n" +
            "EXECUTE IMMEDIATE 'TRUNCATE TABLE ' || topology.name || '_jobs'; " + "\n" +
            "                EXECUTE IMMEDIATE 'DROP TABLE ' || topology.name || '_jobs'; " + "\n" +
            "EXCEPTION " + "\n" +
            "WHEN OTHERS THEN " + "\n" +
            "ROLLBACK; /* do nothing */ " + "\n" +
            "END; " + "\n" +
            "              RAISE; " + "\n" +
            "END; " + "\n" +
            "END IF; " + "\n" +
            "        DBMS_STATS.GATHER_TABLE_STATS(USER, connClass.name, CASCADE=>TRUE); " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Initialization successful.'); " + "\n" +
            " " + "\n" +
            "EXCEPTION " + "\n" +
            "WHEN OTHERS THEN " + "\n" +
            "/* initialization failed, clean up _conn entries and set topology to not initialized */ " + "\n" +
            "          ROLLBACK; " + "\n" +
            "featureclass.emptyFeatureClass(connClass.name); " + "\n" +
            "          COMMIT; " + "\n" +
            "UPDATE tb_topology SET initialized = 0 WHERE ID = topology.id; /* no commit here! */ " + "\n" +
            "          --DBMS_OUTPUT.PUT_LINE('Initialization failed, reason: ' || SQLERRM); " + "\n" +
            "END; " + "\n" +
            " " + "\n" +
            "/* done with initialization, re-set state of connection */ " + "\n" +
            "      IF isJobEnabled = 1 THEN " + "\n" +
            "job3.SetJob(jobId); " + "\n" +
            "        job3.UnsetModifiableInAllStates(connClass.name); " + "\n" +
            "END IF; " + "\n" +
            " " + "\n" +
            "/* modify topologye meta tables */ " + "\n" +
            "      UPDATE tb_topology SET type = 'L', default_flow = 1 WHERE id = topology.id; " + "\n" +
            "execute immediate 'UPDATE tb_topology_def SET def_type = ''F'', grp_id = null, from_attribute = null, to_attribute = null " + "\n" +
            "WHERE topology_id = :1 AND (def_type = ''C'' OR def_type = ''E'')' using topology.id; " + "\n" +
            "DELETE FROM tb_topology_def WHERE topology_id = topology.id AND f_class_id = nodeClass.id; " + "\n" +
            "execute immediate'UPDATE tb_topology_def SET f_class_id = :1, add_fields = null, def_type = ''T'' " + "\n" +
            "WHERE topology_id = :2 AND f_class_id = :3' using connClass.id, topology.id, edgeClass.id; " + "\n" +
            "INSERT INTO tb_topology_matrix (id, topology_id, from_f_class_id, to_f_class_id) " + "\n" +
            "VALUES (NVL((SELECT MAX(id) FROM tb_topology_matrix), 0) + 1, topology.id, lineClass.id, pointClass.id); " + "\n" +
            " " + "\n" +
            "/* modify job meta tables */ " + "\n" +
            "INSERT INTO tb_job_fclass (id, job_topic_id, f_class_id) " + "\n" +
            "SELECT tb_job_fclass_s.NEXTVAL, job_topic_id, connClass.id " + "\n" +
            "FROM ( " + "\n" +
            "SELECT DISTINCT job_topic_id " + "\n" +
            "FROM tb_job_fclass " + "\n" +
            " WHERE f_class_id=nodeClass.id or f_class_id=edgeClass.id) " + "\n" +
            "WHERE NOT job_topic_id IN ( " + "\n" +
            "  SELECT DISTINCT job_topic_id FROM tb_job_fclass " + "\n" +
            "   WHERE f_class_id=connClass.id); " + "\n" +
            "INSERT INTO tb_" + getJobTemplateToken() + "_def (id, f_class_id, " + getJobTemplateToken() + "_id) " + "\n" +
            "SELECT tb_" + getJobTemplateToken() + "_def_s.NEXTVAL, connClass.id, " + getJobTemplateToken() + "_id " + "\n" +
            " FROM ( " + "\n" +
            " SELECT DISTINCT " + getJobTemplateToken() + "_id " + "\n" +
            " FROM tb_" + getJobTemplateToken() + "_def " + "\n" +
            " WHERE f_class_id=nodeClass.id or f_class_ID=edgeClass.id); " + "\n" +
            " " + "\n" +
            "/* replace feature rules */ " + "\n" +
            "      UPDATE tb_rule_base " + "\n" +
            "SET rule_def_id = ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.logicaltopology.featurerules%' " + "\n" +
            "AND NAME = 'UpdateLogicalTopo_AI') " + "\n" +
            "WHERE rule_def_id IN ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "AND NAME LIKE 'UpdateNetworkTopo%_AI'); " + "\n" +
            "UPDATE tb_rule_base " + "\n" +
            "SET rule_def_id = ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.logicaltopology.featurerules%' " + "\n" +
            "AND NAME = 'UpdateLogicalTopo_BU') " + "\n" +
            "WHERE rule_def_id IN ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "AND NAME LIKE 'UpdateNetworkTopo%_BU'); " + "\n" +
            "UPDATE tb_rule_base " + "\n" +
            "SET rule_def_id = ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.logicaltopology.featurerules%' " + "\n" +
            "AND NAME = 'UpdateLogicalTopo_AU') " + "\n" +
            "WHERE rule_def_id IN ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "AND NAME LIKE 'UpdateNetworkTopo%_AU'); " + "\n" +
            "UPDATE tb_rule_base " + "\n" +
            "SET rule_def_id = ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.logicaltopology.featurerules%' " + "\n" +
            "AND NAME = 'UpdateLogicalTopo_BD') " + "\n" +
            "WHERE rule_def_id IN ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "AND NAME LIKE 'UpdateNetworkTopo%_BD'); " + "\n" +
            "UPDATE tb_rule_base " + "\n" +
            "SET rule_def_id = ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.logicaltopology.featurerules%' " + "\n" +
            "AND NAME = 'UpdateLogicalTopo_AD') " + "\n" +
            "WHERE rule_def_id IN ( " + "\n" +
            "SELECT id FROM tb_rule_def " + "\n" +
            "          WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "AND NAME LIKE 'UpdateNetworkTopo%_AD'); " + "\n" +
            "DELETE FROM tb_rule_def " + "\n" +
            "WHERE LOWER(assembly) like 'veltarel.networktopology.featurerules%' " + "\n" +
            "        AND NAME LIKE 'UpdateNetworkTopo%'; " + "\n" +
            "COMMIT; " + "\n" +
            "      --DBMS_OUTPUT.PUT_LINE('Topology converted.'); " + "\n" +
            " " + "\n" +
            "EXCEPTION " + "\n" +
            "WHEN OTHERS THEN " + "\n" +
            "/* conversion failed, clean up and re-throw */ " + "\n" +
            "        ROLLBACK; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Conversion failed, cleaning up.'); " + "\n" +
            "        BEGIN " + "\n" +
            "SELECT f_class_id INTO connClass.id FROM tb_dictionary WHERE f_class_name = connClass.name; " + "\n" +
            "EXCEPTION WHEN no_data_found THEN " + "\n" +
            "SELECT null INTO connClass.id FROM dual; " + "\n" +
            "END; " + "\n" +
            "        IF NOT connClass.id is null THEN " + "\n" +
            "featureclass.emptyFeatureClass(connClass.name); " + "\n" +
            "          featureclass.dropFeatureClass(connClass.name); " + "\n" +
            "DELETE FROM tb_job_fclass WHERE f_class_id = connClass.id; " + "\n" +
            "          COMMIT; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Dropped feature class ' || connClass.name); " + "\n" +
            "END IF; " + "\n" +
            "        RAISE; " + "\n" +
            "END; " + "\n" +
            " " + "\n" +
            "/* conversion successful, drop old tables */ " + "\n" +
            "    featureclass.emptyFeatureClass(nodeClass.name); " + "\n" +
            "featureclass.dropFeatureClass(nodeClass.name); " + "\n" +
            "    DELETE FROM tb_job_fclass WHERE f_class_id = nodeClass.id; " + "\n" +
            "COMMIT; " + "\n" +
            "    --DBMS_OUTPUT.PUT_LINE('Dropped feature class ' || nodeClass.name); " + "\n" +
            "featureclass.emptyFeatureClass(edgeClass.name); " + "\n" +
            "    featureclass.dropFeatureClass(edgeClass.name); " + "\n" +
            "DELETE FROM tb_job_fclass WHERE f_class_id = edgeClass.id; " + "\n" +
            "    COMMIT; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Dropped feature class ' || edgeClass.name); " + "\n" +
            "    IF NOT fromAttribute IS NULL THEN " + "\n" +
            "featureclass.dropColumnFromFeatureClass(lineClass.name, fromAttribute); " + "\n" +
            "      COMMIT; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Dropped attribute ' || lineClass.name || '.' || fromAttribute); " + "\n" +
            "END IF; " + "\n" +
            "    IF NOT toAttribute IS NULL THEN " + "\n" +
            "featureclass.dropColumnFromFeatureClass(lineClass.name, toAttribute); " + "\n" +
            "      COMMIT; " + "\n" +
            "--DBMS_OUTPUT.PUT_LINE('Dropped attribute ' || lineClass.name || '.' || toAttribute); " + "\n" +
            "END IF; " + "\n" +
            "END LOOP; " + "\n" +
            "END;"
            ; // end of script

    /**
     * Each block is a separate MERGE that inserts only when no row with the same key exists yet:
     * the group is keyed by lowercase name, a rule by name plus lowercase assembly. Calling this
     * method again therefore adds nothing. The conversion script's UPDATE tb_rule_base looks these
     * five rules up by name and assembly prefix, and its scalar subquery yields NULL for any rule
     * missing at that time.
     */
    public static void createLogicalTopoRuleDef() throws SQLException {
        {
            // The group must exist before the rule definitions, which look up its id by name. New
            // ids are max(id) + 1 once ids reach 8000, otherwise 8000: a max of 8123 gives 8124,
            // and an empty table (max null) gives 8000.
            SqlExecuter.executeSql("merge into tb_rule_group g " +
            "using (select lower('LogicalTopology') name from dual) rg " +
            "on (lower(g.NAME) = rg.name) " +
            "when not matched then insert " +
            "\t(ID, NAME) " +
            "values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_group),'LogicalTopology')");
        }
        {
            // This insert sets only the AD flag, the sixth of BI, BU, BD, AI, AU, AD, to 1. The id
            // comes from the same max-plus-one rule as the group, evaluated per statement, so the
            // five rule rows get consecutive ids when no other writer interleaves.
            SqlExecuter.executeSql("merge into TB_RULE_DEF d using (select 'UpdateLogicalTopo_AD' name, lower('Veltarel.LogicalTopology.FeatureRules.dll') assembly from dual) rd on (d.name = rd.name and lower(d.ASSEMBLY) = rd.assembly ) " +
            "when not matched then Insert " +
            "\t(id," +
            "TRIGGER_TEXT, EXECUTE_COLUMN, DESCRIPTION, IS_ROW, REQUIRES_ID," +
            "NAME, ASSEMBLY, CLASSNAME, IS_SYSTEM, DEFAULT_PRIORITY, " +
            "\tBI, BU, BD, AI, AU, AD, RULE_GROUP_ID, RULE_VERSION, IS_DEFAULT_RULE) " +
            "Values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_def), " +
            "NULL, NULL, 'Update the logical topology after deleting a feature. 2/2', 1, NULL, " +
            "\t'UpdateLogicalTopo_AD', 'Veltarel.LogicalTopology.FeatureRules.dll', 'Veltarel.LogicalTopology.FeatureRules.LogicalTopologyRules', 1, 115, " +
            "\t0, 0, 0, 0, 0, 1, (select id from tb_rule_group where lower(name) = lower('LogicalTopology')) , '6.00.44', '0')");
        }
        {
            // This insert differs from the previous one in its flags: only AI is 1. It uses the
            // same default priority column value as AD and AU.
            SqlExecuter.executeSql("merge into TB_RULE_DEF d using (select 'UpdateLogicalTopo_AI' name, lower('Veltarel.LogicalTopology.FeatureRules.dll') assembly from dual) rd on (d.name = rd.name and lower(d.ASSEMBLY) = rd.assembly ) " +
            "when not matched then Insert " +
            "\t(ID, TRIGGER_TEXT, EXECUTE_COLUMN, DESCRIPTION, IS_ROW, REQUIRES_ID, NAME, " +
            "ASSEMBLY, CLASSNAME, IS_SYSTEM, " +
            "\tDEFAULT_PRIORITY, BI, BU, BD, AI, AU, AD, RULE_GROUP_ID, RULE_VERSION, IS_DEFAULT_RULE) " +
            "Values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_def), " +
            "NULL, NULL, 'Update the logical topology after inserting a feature.', 1, " +
            "\tNULL, 'UpdateLogicalTopo_AI', 'Veltarel.LogicalTopology.FeatureRules.dll', 'Veltarel.LogicalTopology.FeatureRules.LogicalTopologyRules', 1, " +
            "\t115, 0, 0, 0, 1, 0, 0, (select id from tb_rule_group where lower(name) = lower('LogicalTopology')), '6.00.44', '0')");
        }
        {
            // Only the AU flag is set here. Together with the BU rule below it forms the two
            // update steps that the descriptions number 1/2 and 2/2.
            SqlExecuter.executeSql("merge into TB_RULE_DEF d using (select 'UpdateLogicalTopo_AU' name, lower('Veltarel.LogicalTopology.FeatureRules.dll') assembly from dual) rd on (d.name = rd.name and lower(d.ASSEMBLY) = rd.assembly ) " +
            "when not matched then Insert " +
            "\t(ID, TRIGGER_TEXT, EXECUTE_COLUMN, DESCRIPTION, IS_ROW, REQUIRES_ID, NAME, " +
            "ASSEMBLY, CLASSNAME, IS_SYSTEM, " +
            "\tDEFAULT_PRIORITY, BI, BU, BD, AI, AU, AD, RULE_GROUP_ID, RULE_VERSION, IS_DEFAULT_RULE) " +
            "Values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_def), " +
            "NULL, NULL, 'Update the logical topology after updating a feature. 2/2', 1, " +
            "\tNULL, 'UpdateLogicalTopo_AU', 'Veltarel.LogicalTopology.FeatureRules.dll', 'Veltarel.LogicalTopology.FeatureRules.LogicalTopologyRules', 1, " +
            "\t115, 0, 0, 0, 0, 1, 0, (select id from tb_rule_group where lower(name) = lower('LogicalTopology')), '6.00.44', '0')");
        }
        {
            // Only the BD flag is set, and the default priority column holds 75 instead of the 115
            // used by the three after-event rules.
            SqlExecuter.executeSql("merge into TB_RULE_DEF d using (select 'UpdateLogicalTopo_BD' name, lower('Veltarel.LogicalTopology.FeatureRules.dll') assembly from dual) rd on (d.name = rd.name and lower(d.ASSEMBLY) = rd.assembly ) " +
            "when not matched then Insert " +
            "\t(ID, TRIGGER_TEXT, EXECUTE_COLUMN, DESCRIPTION, IS_ROW, REQUIRES_ID, NAME, " +
            "ASSEMBLY, CLASSNAME, IS_SYSTEM, " +
            "\tDEFAULT_PRIORITY, BI, BU, BD, AI, AU, AD, RULE_GROUP_ID, RULE_VERSION, IS_DEFAULT_RULE) " +
            "Values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_def), " +
            "NULL, NULL, 'Update the logical topology after deleting a feature. 1/2', 1, " +
            "\tNULL, 'UpdateLogicalTopo_BD', 'Veltarel.LogicalTopology.FeatureRules.dll', 'Veltarel.LogicalTopology.FeatureRules.LogicalTopologyRules', 1, " +
            "\t75, 0, 0, 1, 0,  0, 0, (select id from tb_rule_group where lower(name) = lower('LogicalTopology')), '6.00.44', '0')");
        }
        {
            // Only the BU flag is set. Its priority value matches BD, the other before-event rule.
            SqlExecuter.executeSql("merge into TB_RULE_DEF d using (select 'UpdateLogicalTopo_BU' name, lower('Veltarel.LogicalTopology.FeatureRules.dll') assembly from dual) rd on (d.name = rd.name and lower(d.ASSEMBLY) = rd.assembly ) " +
            "when not matched then Insert " +
            "\t(ID, TRIGGER_TEXT, EXECUTE_COLUMN, DESCRIPTION, IS_ROW, REQUIRES_ID, NAME, " +
            "ASSEMBLY, CLASSNAME, IS_SYSTEM, " +
            "\tDEFAULT_PRIORITY, BI, BU, BD, AI, AU, AD, RULE_GROUP_ID, RULE_VERSION, IS_DEFAULT_RULE) " +
            "Values " +
            "\t((select case when max(id) >= 8000 then max(id) +1 else 8000 end case from tb_rule_def), " +
            "NULL, NULL, 'Update the logical topology after updating a feature. 1/2', 1, " +
            "\tNULL, 'UpdateLogicalTopo_BU', 'Veltarel.LogicalTopology.FeatureRules.dll', 'Veltarel.LogicalTopology.FeatureRules.LogicalTopologyRules', 1, " +
            "\t75, 0, 1, 0, 0, 0, 0, (select id from tb_rule_group where lower(name) = lower('LogicalTopology')), '6.00.44', '0')");
        }

    }

    /**
     * The static initializer of UPDATE_STRUCTURE_LOGICAL calls this method six times, so loading
     * the class runs six probe queries through SqlExecuter. The returned token forms the table
     * name tb_<token>_def, its sequence tb_<token>_def_s and the column <token>_id in the script.
     */
    private static String getJobTemplateToken() {
        try {
            // try table 'tb_job_type_def'
            SqlExecuter.executeSql("SELECT 1 FROM tb_job_type_def");
        } catch (SQLException e) {
            // Only the table-or-view-missing error code selects the older name; any other
            // SQLException is swallowed and falls through to "job_type".
            if (SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS == e.getErrorCode()) {
                // table is missing
                return "job_template";
            }
        }
        // table exists or the check failed for another reason
        return "job_type";
    }

    /**
     * Checks to see if an existing feature class can be paired with another
     * existing feature class.
     * 
     * @param first
     *            an existing feature class of type 'P'
     * @param second
     *            an existing feature class of type 'L'
     * @return <code>true</code> if both feature classes have the expected
     *         types and the same SRID; false if they cannot be paired up.
     */
    public static boolean canPair(AbstractFeatureClass first,
            AbstractFeatureClass second)
    {
        // Order matters: the first argument must be the 'P' class and the second the 'L' class, so
        // canPair(line, point) is false even for a valid pair. Evaluation short-circuits, so
        // getSRID is only called when both type checks pass.
        return first.instanceOf('P')
                && second.instanceOf('L')
                && (first.getSRID() == second.getSRID());
    }

    /**
     * Construct a network coverage/topology with the specified name. It must
     * correspond to an existing Network entry in the Veltarel Dictionary.
     * 
     * @param name
     *            the name used to identify the Network in Veltarel Dictionary.
     * @exception SQLException
     *                thrown if encountered at the JDBC layer.
     * @exception VeltarelException
     *                a Veltarel application error
     */
    public NetworkTopology(String name) throws SQLException, VeltarelException
    {
        // The band, plane, connect and extra-field fields are assigned only in load, so none of
        // the accessors below work before load has run for this instance.
        super(name);
    }

    /**
     * Returns a list of existing shape band feature class pairs in the
     * <code>NetworkTopology</code> .
     *
     * @return An array of existing bands
     */
    public Pair[] getBands()
    {
        // The method returns a new array on each call, so reordering or clearing it does not touch
        // _allBands. The Pair objects inside are shared with the topology.
        return (Pair[]) _allBands.toArray(new Pair[_allBands.size()]);
    }
    
    /**
     * Returns a list of existing planes feature class pairs in the
     * <code>NetworkTopology</code>. 
     *
     * @return An array of existing Planes
     */
    public Pair[] getPlans()
    {
        return (Pair[]) _allPlans.toArray(new Pair[_allPlans.size()]);
    }

    /**
     * Rule triggers are refreshed per band inside drop instead, so calling this method has no
     * effect.
     */
    public void refreshTriggers() throws FeatureTypeException, SQLException {
        // does nothing
    }

    /**
     * The band triggers are refreshed before any class is dropped. The link's topology metadata is
     * then deleted, and only after that are the link and node classes dropped. An exception at any
     * step leaves the later steps undone, and each step depends on load having set _fcConnectLink
     * and _fcConnectNode.
     */
    public void drop() throws SQLException, VeltarelException
    {
        // refresh the rule triggers of all bands first
        Pair[] bands = getBands();
        // Only bands are refreshed here; the point and line classes of planes are not visited.
        for (int i = 0; i < bands.length; i++) {
            bands[i]._fcPoint.getFeatureTable().refreshRuleTriggers();
            bands[i]._fcLine.getFeatureTable().refreshRuleTriggers();
        }

        // The metadata row is removed through the link object while that object still exists,
        // before its drop.
        _fcConnectLink.getTopologyMeta().delete();
        _fcConnectLink.drop();
        _fcConnectNode.drop();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#load()
     */
    @Override
    protected void load() throws SQLException, VeltarelException
    {
        // Both handles are declared outside the try so the finally block can close whichever was
        // opened, even when executeQuery or row handling throws.
        Statement stmt = null;
        ResultSet rs = null;

        // The key is the partner's f_class_id and the value is the first row's class. Trace rows A
        // (fc 10, pair 20) and B (fc 20, pair 10): A finds no key 10 and stores 20 -> A; B finds
        // key 20 and is paired with A.
        Hashtable/*<Integer, AbstractFeatureClass>*/ pairedMap = new Hashtable();
        
        // Fresh collections are created here, so a second load call starts from empty bands,
        // planes and extra-field maps. The connect class fields are not reset, though.
        _allBands = new Vector/*<Pair>*/();
        _allPlans = new Vector();

        _allAddFields = new Hashtable/*<FeatureClass, String>*/();
        _allAddStatements = new Hashtable/*<FeatureClass, String>*/();

        try {
            // The topology id and initialized flag come from the dictionary row looked up by
            // _name. The id then scopes the query below.
            TbTopology meta = TbTopology.forName(_name);
            _id = meta.getId();
            // A boolean is stored as 1 or 0 in _initialized.
            _initialized = meta.isInitialized() ? 1 : 0;
            
            stmt = DbConn.getConnection().createStatement();
            // pair_f_class_id is the other row of the same topology with the same grp_id, and it
            // is NULL when the row stands alone or grp_id is NULL, since NULL = NULL never
            // matches. A group with three or more rows makes the scalar subquery return several
            // rows, and Oracle then fails the query. ORDER BY grp_id sets the order in which bands
            // are appended.
            rs = stmt.executeQuery(
                    "SELECT f_class_id, add_fields, add_sql_statement, def_type, id, "
                    + " (SELECT f_class_id FROM tb_topology_def "
                    + "    WHERE topology_id=t.topology_id AND id<>t.id AND grp_id=t.grp_id) pair_f_class_id"
                    + " FROM tb_topology_def t"
                    + " WHERE topology_id=" + _id
                    + " ORDER BY grp_id");

            AbstractFeatureClass afc = null;
            while (rs.next()) {
                // getInt returns 0 for a NULL f_class_id, so such a row would be looked up as
                // class id 0.
                int fcId = rs.getInt(1);
                String addFields = rs.getString(2);
                String addSql = rs.getString(3);
                String defType = rs.getString(4);
                int defId = rs.getInt(5);

                afc = AbstractFeatureClass.forId(fcId);
                // Every row, paired or not, records its extra fields and SQL, including the
                // connect classes.
                _allAddFields.put(afc, addFields == null ? "" : addFields);
                _allAddStatements.put(afc, addSql == null ? "" : addSql);

                // getInt returns 0 for NULL, so wasNull is the only way to tell a missing partner
                // from id 0.
                int pairFcId = rs.getInt(6);
                if (rs.wasNull()) {
                    // An unpaired row whose def_type is neither connect constant records only its
                    // extra fields and is otherwise ignored.
                    if (DEF_TYPE_CONN_NODE.equalsIgnoreCase(defType)) {
                        if (_fcConnectNode == null) {
                            _fcConnectNode = loadNode(meta, afc.getParentClass());
                        }
                        else {
                            // The duplicate check works only if the first connect node loaded. If
                            // loadNode returned null, a second row reloads instead of failing.
                            throw new TopologyException(
                                    VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FATAL_ERROR_TOPOLOGY_DEF, _name));
                        }
                    }
                    else if (DEF_TYPE_CONN_LINK.equalsIgnoreCase(defType)) {
                        // This mirrors the node case for the connect link, with the same duplicate
                        // rule and the same dependence on a non-null first load.
                        if (_fcConnectLink == null) {
                            _fcConnectLink = loadLink(meta, afc.getParentClass());
                        }
                        else {
                            throw new TopologyException(
                                    VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FATAL_ERROR_TOPOLOGY_DEF, _name));
                        }
                    }
                }
                else {
                    // pairedMap keys are Integer objects, so the int is boxed before the lookup
                    // and compared by value through Integer.equals.
                    Integer fcIdInt = new Integer(fcId);
                    if (pairedMap.containsKey(fcIdInt)) {
                        AbstractFeatureClass pcl = (AbstractFeatureClass) pairedMap
                                .get(fcIdInt);
                        // createPair puts the 'P' class first whatever the row order, so
                        // bs._fcPoint is always the point class when it is not null.
                        Pair bs = createPair(pcl, afc);
                        // A null pair means the Pair constructor rejected the two classes, for
                        // example two classes that are not a point and a line.
                        if (bs == null) {
                            throw new TopologyException(
                                    VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.Fatal_Error_Illegal_Pair, _name));
                        }
                        // Only the second row of a group decides the pair's kind. If that row is
                        // the point, its def_type is compared with the point type, otherwise with
                        // the line type. With the rows in the order point then line, the line
                        // row's def_type must equal DEF_TYPE_LINE for the pair to become a band.
                        int pointId = bs._fcPoint.getId();
                        String compare;
                        if (pointId == fcId)
                            compare = DEF_TYPE_POINT;
                        else
                            compare = DEF_TYPE_LINE;
                        // A band match skips the plane test entirely, so a pair is never in both
                        // lists.
                        if (compare.equalsIgnoreCase(defType))
                        {
                            _allBands.add(bs);
                        }
                        else
                        {
                            // The same choice repeats for planes: the point row must carry
                            // DEF_TYPE_PLAN_POINT and the line row DEF_TYPE_PLAN_LINE.
                            if (pointId == fcId)
                                compare = DEF_TYPE_PLAN_POINT;
                            else
                                compare = DEF_TYPE_PLAN_LINE;
                            if (compare.equalsIgnoreCase(defType))
                            {
                                _allPlans.add(bs);        
                            }
                        }
                        // Both members are stored under their names with the def id and def type
                        // of the second row of the pair, so the first row's own def id is not kept
                        // here. A later member with the same name replaces the earlier entry.
                        _otherTopologyFC.put(bs._fcPoint.getName(),
                                new Member(bs._fcPoint, new TbTopologyDef(meta, defId), defType));
                        _otherTopologyFC.put(bs._fcLine.getName(),
                                new Member(bs._fcLine, new TbTopologyDef(meta, defId), defType));
                    }
                    else {
                        // The first row of a pair waits here under its partner's id until the
                        // partner row arrives. If the partner never comes, the row is simply left
                        // in the map.
                        pairedMap.put(new Integer(pairFcId), afc);
                    }
                }
            }

            // A topology with planes or connect classes but no band is rejected, because the line
            // and centroid classes are taken from a band.
            if (_allBands.size() == 0) {
                throw new TopologyException(
                        VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FATAL_ERROR_INVALID_TOPOLOGY_DEF, _name));
            }
            else {
                // The first band in grp_id order supplies the classes that getLineFC and
                // getCentroidFC key the line and point getters and setters on. Both casts need the
                // members to be FeatureClass instances.
                Pair bs = (Pair)_allBands.get(0);
                _lineFC = (FeatureClass) bs._fcLine;
                _centroidFC = (FeatureClass) bs._fcPoint;
            }
        } finally {
            // Close failures are swallowed so that they cannot replace an exception already thrown
            // inside the try block.
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ex) {
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException ex) {
            }
        }
    }

    /**
     * Only the first argument's type is tested. Checking that the other class is a line is left to
     * the Pair constructor, whose InstantiationException becomes a null result here.
     */
    private Pair createPair(AbstractFeatureClass one, AbstractFeatureClass other)
    {
        Pair bs = null;
        try{
            bs = one.instanceOf('P') ? new Pair(one,
                    other) : new Pair(other, one);
        } catch(InstantiationException e) {
            bs = null;
        }
        return bs;
    }
    
    /**
     * The wrapper is built only when the dictionary already knows the class. The anonymous
     * subclass gives the deploy hooks empty bodies and accepts any name, so constructing it skips
     * whatever those hooks do in NodeFeatureClass.
     */
    private NodeFeatureClass loadNode(TbTopology meta, AbstractFeatureClass afc)
            throws SQLException, VeltarelException
    {
        NodeFeatureClass nl = null;
        try {
            if (TbDictionary.existsFeatureClass(afc.getName())) {

                // The third constructor argument is passed as null, which matches the unused
                // options map of the overridden deploy.
                nl = new NodeFeatureClass(meta, afc, null) {
                    @Override
                    protected void deployInVeltarel() {
                        //empty
                    }

                    @Override
                    protected void deploy(Hashtable/* <String, String> */options,
                            String pkName, AbstractFeatureClass parentClass) {
                        //empty
                    }

                    @Override
                    protected boolean isInvalidName(String fcname) {
                        return false;
                    }
                };
            }
        }
        catch (Exception ex) {
        }
        // The result is null when the class is not in the dictionary or when anything in the try
        // throws, and load then leaves _fcConnectNode unset.
        return nl;
    }

    /**
     * This works the same way as loadNode but builds a LinkFeatureClass. Because every exception
     * is caught here, the method declares no checked exceptions.
     */
    private LinkFeatureClass loadLink(TbTopology meta, AbstractFeatureClass afc)
    {
        LinkFeatureClass lnl = null;
        try {
            if (TbDictionary.existsFeatureClass(afc.getName())) {

                lnl = new LinkFeatureClass(meta, afc, null) {
                    @Override
                    protected void deployInVeltarel() {
                        //empty
                    }

                    @Override
                    protected void deploy(Hashtable/* <String, String> */options,
                            String pkName, AbstractFeatureClass parentClass) {
                        //empty
                    }

                    @Override
                    protected boolean isInvalidName(String fcname) {
                        return false;
                    }
                };
            }
        }
        catch (Exception ex) {
        }
        return lnl;
    }

    /**
     * Obtain the additional fields stored for a member feature class of this
     * topology.
     * 
     * @param featureClass a feature class specified in the NetworkTopology
     * @return the additional fields of the feature class, an empty string when
     * none are defined, or null if the feature class is not a member.
     */
    public String getAddFields(AbstractFeatureClass featureClass) {
        // containsKey separates members, whose value is at least "", from non-members, which give
        // null. The lookup depends on the key's equals and hashCode.
        return _allAddFields.containsKey(featureClass) ? (String) _allAddFields
                .get(featureClass) : null;
    }

    /**
     * Obtain the additional SQL statement stored for a member feature class of
     * this topology.
     * 
     * @param featureClass a feature class specified in the NetworkTopology
     * @return the additional SQL statement of the feature class, an empty
     * string when none is defined, or null if the feature class is not a member.
     */
    public String getAddSql(AbstractFeatureClass featureClass) {
        return _allAddStatements.containsKey(featureClass) ? (String) _allAddStatements
                .get(featureClass) : null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#getLineAddFields()
     */
    @Override
    public String getLineAddFields()
    {
        // The value is keyed by getLineFC(); if that class was never recorded by load or a setter,
        // the result is null.
        return getAddFields(getLineFC());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#setLineAddFields(java.lang.String)
     */
    @Override
    public void setLineAddFields(String value)
    {
        // Hashtable.put throws NullPointerException for a null value, or for a null key when
        // getLineFC() returns null. The change stays in memory; nothing here writes it back to
        // tb_topology_def.
        _allAddFields.put(getLineFC(), value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#getLineAddSql()
     */
    @Override
    public String getLineAddSql()
    {
        // This reads the same map entry that setLineAddSql writes, so a value set earlier is
        // returned even though it was never stored.
        return getAddSql(getLineFC());
        
     }  

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#setLineAddSql(java.lang.String)
     */
    @Override
    public void setLineAddSql(String value)
    {
        // A null value throws NullPointerException from Hashtable.put, so "" is the way to clear
        // an entry. The change stays in memory only.
        _allAddStatements.put(getLineFC(), value);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#getPointAddFields()
     */
    @Override
    public String getPointAddFields()
    {
        // The point values are keyed by getCentroidFC(), the point class of the first band chosen
        // in load.
        return getAddFields(getCentroidFC());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#setPointAddFields(java.lang.String)
     */
    @Override
    public void setPointAddFields(String value)
    {
        // This has the same null and in-memory rules as setLineAddFields, but applies to the
        // centroid class.
        _allAddFields.put(getCentroidFC(), value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#getPointAddSql()
     */
    @Override
    public String getPointAddSql()
    {
        // The result is null when the centroid class has no entry, and "" when its
        // add_sql_statement column was NULL at load.
        return getAddSql(getCentroidFC());
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * veltarel.topology.Topology#setPointAddSql(java.lang.String)
     */
    @Override
    public void setPointAddSql(String value)
    {
        // A null value throws NullPointerException, as with the other setters, and the change
        // stays in memory.
        _allAddStatements.put(getCentroidFC(), value);
    }
    
    /**
     * @see veltarel.topology.Topology#getMinValidPointTolerance()
     */
    @Override
    protected double getMinValidPointTolerance(){
        // With a minimum of 0.0 every non-negative point tolerance passes whatever check the base
        // class applies to this value.
        return 0.0;
    }

    /**
     * @see veltarel.topology.Topology#getMinValidSpatialTolerance()
     */
    @Override
    protected double getMinValidSpatialTolerance(){
        // This returns the same zero minimum for the spatial tolerance.
        return 0.0;
    }

    /**
     * @see veltarel.topology.Topology#getMinValidArcLinTolerance()
     */
    @Override
    protected double getMinValidArcLinTolerance () {
        // This returns the same zero minimum for the arc linearization tolerance.
        return 0.0;
    }

    /**
     * @see veltarel.topology.Topology#getMinValidPolyLinTolerance()
     */
    @Override
    protected double getMinValidPolyLinTolerance (){
        // This returns the same zero minimum for the polygon linearization tolerance.
        return 0.0;
    }

    /**
     * Called through NetworkTopologyTrigger.FillCircuitConnect by the statement trigger of a line
     * class of the network after an insert or an update of geom. The line's rows in the circuit
     * connect table (&lt;TOPO&gt;_etbt) are replaced by one row for each point feature of the
     * network that lies within the point snap of the line's first or last vertex.
     */
    public static void fillCircuitConnect(String networkTopologyName, int fClassId, int fid, STRUCT geometry)
            throws SQLException, VeltarelException
    {
        // Running the unfill first removes the line's old rows, so an update replaces its rows
        // instead of adding to them. It also calls setNetworkTopology before any
        // NetworkTopologyLoader list is read below.
        unFillCircuitConnect(networkTopologyName, fClassId, fid);
        // JGeometry.load turns the Oracle STRUCT into an object whose first and last vertices can
        // be read as double arrays.
        JGeometry line = JGeometry.load(geometry);
        // The two entries are the start and end vertex, and each array holds at least x and y.
        double[][] ends = { line.getFirstPoint(), line.getLastPoint() };
        // The line and point lists of NetworkTopologyLoader are parallel: the index of fClassId in
        // LineF_TABLE_IDArr selects that class's resistance string. The same cost goes on every
        // row written for this line.
        String cost = (String) NetworkTopologyLoader.LineResistanceArr.get(
                NetworkTopologyLoader.LineF_TABLE_IDArr.indexOf(new Integer(fClassId)));
        for (int i = 0; i < ends.length; i++) {
            // A point geometry is built from x and y only, with the line's SRID, and stored back
            // as a STRUCT so it can be bound as the SDO_WITHIN_DISTANCE argument.
            STRUCT end = JGeometry.store(new JGeometry(ends[i][0], ends[i][1], line.getSRID()),
                    DbConn.getConnection());
            // Every point class of the network is searched, and index j also supplies that class's
            // id from PointF_TABLE_IDArr.
            for (int j = 0; j < NetworkTopologyLoader.PointF_TABLE_NAMEArr.size(); j++) {
                Vector points = featuresNear((String) NetworkTopologyLoader.PointF_TABLE_NAMEArr.get(j), end);
                for (int k = 0; k < points.size(); k++) {
                    // One row is written per end and per nearby point. A point within tolerance of
                    // both ends, such as on a short closed line, therefore gets two identical
                    // rows.
                    insertConnection(NetworkTopologyLoader.csCircuitConnectTable, fClassId, fid,
                            ((Integer) NetworkTopologyLoader.PointF_TABLE_IDArr.get(j)).intValue(),
                            ((Integer) ((Object[]) points.get(k))[0]).intValue(), cost);
                }
            }
        }
    }

    /**
     * Called through NetworkTopologyTrigger.UnFillCircuitConnect after a delete: removes the
     * line's rows from the circuit connect table.
     */
    public static void unFillCircuitConnect(String networkTopologyName, int fClassId, int fid)
            throws SQLException, VeltarelException
    {
        // Loading the named topology first sets up the table name and lists that this and the fill
        // methods read from NetworkTopologyLoader.
        NetworkTopologyLoader.setNetworkTopology(networkTopologyName);
        deleteConnections(NetworkTopologyLoader.csCircuitConnectTable, fClassId, fid);
    }

    /**
     * Called through NetworkTopologyTrigger.FillConnectedPoint by the statement trigger of a point
     * class of the network after an insert or an update of geom. The point's rows in the connect
     * point table (&lt;TOPO&gt;_ntbt) are replaced by one row for each line feature of the network
     * whose first or last vertex lies within the point snap of the point.
     */
    public static void fillConnectedPoint(String networkTopologyName, int fClassId, int fid, STRUCT geometry)
            throws SQLException, VeltarelException
    {
        // As with lines, the point's old rows are removed and the topology is set before the
        // loader lists are read.
        unFillConnectedPoint(networkTopologyName, fClassId, fid);
        // getPoint gives the point's coordinates, which isNear compares with each candidate line's
        // end vertices.
        double[] point = JGeometry.load(geometry).getPoint();
        String cost = (String) NetworkTopologyLoader.PointResistanceArr.get(
                NetworkTopologyLoader.PointF_TABLE_IDArr.indexOf(new Integer(fClassId)));
        for (int j = 0; j < NetworkTopologyLoader.LineF_TABLE_NAMEArr.size(); j++) {
            // The spatial search returns every line that passes within tolerance of the point
            // anywhere along it. The end-vertex test below keeps only lines that start or end
            // there.
            Vector lines = featuresNear((String) NetworkTopologyLoader.LineF_TABLE_NAMEArr.get(j), geometry);
            for (int k = 0; k < lines.size(); k++) {
                Object[] row = (Object[]) lines.get(k);
                JGeometry line = JGeometry.load((STRUCT) row[1]);
                // The || stops at the first end that matches, so each line gives at most one row
                // here, unlike the per-end loop in fillCircuitConnect. With tolerance 0.5, point
                // (10,10) and first vertex (10.3,10.4): 0.09 + 0.16 = 0.25 <= 0.25, so the line
                // connects.
                if (isNear(line.getFirstPoint(), point) || isNear(line.getLastPoint(), point)) {
                    // The row records the point as the feature and the line as the connected
                    // feature, with the point class's resistance as cost.
                    insertConnection(NetworkTopologyLoader.csConnectPointTable, fClassId, fid,
                            ((Integer) NetworkTopologyLoader.LineF_TABLE_IDArr.get(j)).intValue(),
                            ((Integer) row[0]).intValue(), cost);
                }
            }
        }
    }

    /**
     * Called through NetworkTopologyTrigger.UnFillConnectedPoint after a delete: removes the
     * point's rows from the connect point table.
     */
    public static void unFillConnectedPoint(String networkTopologyName, int fClassId, int fid)
            throws SQLException, VeltarelException
    {
        NetworkTopologyLoader.setNetworkTopology(networkTopologyName);
        deleteConnections(NetworkTopologyLoader.csConnectPointTable, fClassId, fid);
    }

    /**
     * fid (Integer) and geom (STRUCT) of each feature of the table within the point snap of the
     * loaded network topology from geometry.
     */
    private static Vector featuresNear(String tableName, STRUCT geometry) throws SQLException
    {
        // Each result entry is an Object[] holding an Integer fid and the raw geom object. Callers
        // cast index 0 and, for lines, index 1 to a STRUCT.
        Vector result = new Vector();
        PreparedStatement stmt = DbConn.getConnection().prepareStatement(
                "SELECT fid, geom FROM " + tableName + " WHERE SDO_WITHIN_DISTANCE(geom, ?, ?) = 'TRUE'");
        try {
            stmt.setObject(1, geometry);
            // The tolerance is passed as the SDO_WITHIN_DISTANCE parameter string, for example
            // "distance=0.05" for a tolerance of 0.05. The same tolerance is used by isNear.
            stmt.setString(2, "distance=" + NetworkTopologyLoader.dbTolerance);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new Object[] { new Integer(rs.getInt(1)), rs.getObject(2) });
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return result;
    }

    /** Whether the two vertices lie within the point snap of each other in x and y. */
    private static boolean isNear(double[] vertex, double[] point)
    {
        // Only x and y are compared, and the squared distance is tested against the squared
        // tolerance to avoid a square root. A point exactly at the tolerance still counts as near
        // because the test uses <=.
        double dx = vertex[0] - point[0];
        double dy = vertex[1] - point[1];
        return dx * dx + dy * dy <= NetworkTopologyLoader.dbTolerance * NetworkTopologyLoader.dbTolerance;
    }

    /**
     * One row of a connection table: the feature (fClassId, fid), the feature it is connected to
     * and the resistance statement of the feature's class as cost ("" gives NULL in Oracle).
     */
    private static void insertConnection(String tableName, int fClassId, int fid, int connFClassId,
            int connFid, String cost) throws SQLException
    {
        // A new statement is prepared for every row and closed in the finally block, even when
        // executeUpdate fails.
        PreparedStatement stmt = DbConn.getConnection().prepareStatement("INSERT INTO " + tableName
                + " (F_CLASS_ID, FID, CONN_F_CLASS_ID, CONN_FID, COST) VALUES (?, ?, ?, ?, ?)");
        try {
            stmt.setInt(1, fClassId);
            stmt.setInt(2, fid);
            stmt.setInt(3, connFClassId);
            stmt.setInt(4, connFid);
            // cost is the resistance string from the loader lists, bound as text into COST.
            stmt.setString(5, cost);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /** Removes the rows of the feature (fClassId, fid) from a connection table. */
    private static void deleteConnections(String tableName, int fClassId, int fid) throws SQLException
    {
        // Every row of the feature is removed whatever it is connected to. This clears the way for
        // the fill methods to write a fresh set.
        PreparedStatement stmt = DbConn.getConnection().prepareStatement(
                "DELETE FROM " + tableName + " WHERE F_CLASS_ID = ? AND FID = ?");
        try {
            stmt.setInt(1, fClassId);
            stmt.setInt(2, fid);
            stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }
}
