/*
 * Wraps one versioning job, identified by its id, together with the database calls that act on it.
 * These are JOB3 package procedures that set the current job and add or drop VPD policies,
 * triggers and packages, plus queries on tb_job_perimeter and on the job's feature classes. The
 * static insertPerimeters and updateTopologyPerimeter drive perimeter building: each creates a
 * throwaway Job and a JobPerimeter for the same id and obtains a list of TopologyPerimeter
 * entries. It then assigns perimeter feature classes to topology rows in a batched update, and
 * finally inserts rows for the perimeter classes not yet covered. One list of processed perimeter
 * class names is passed through these steps, so each perimeter class is written at most once.
 * Feature classes are read once per Job instance and cached.
 */
package veltarel.versioning;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sql.STRUCT;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.PolygonFeatureClass;
import veltarel.management.Fid;
import veltarel.management.ManagementException;
import veltarel.spatial.SpatialException;
import veltarel.sql.PreparedStatementBatch;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.VeltarelSqlException;
import veltarel.topology.AreaTopology;
import veltarel.util.DbConn;
import veltarel.util.ErrorLog;
import veltarel.util.TBUtility;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;
import veltarel.util.logging.ILoggingService;
import veltarel.util.logging.TBDDLog;

/** Wrapper class for Versioning Jobs. */
public class Job {

    /**
     * One perimeter geometry paired with the topology it belongs to. The topology is null for the
     * merged job perimeter, which createTopologyPerimeter puts first in the list.
     */
    protected class TopologyPerimeter {
        AreaTopology _topology;
        STRUCT _perimeterStruct;
        boolean _bCleanUp;

        TopologyPerimeter(AreaTopology topo_sp, STRUCT perimeter_sp,
                          boolean clean_sp) {
            _topology = topo_sp;
            _perimeterStruct = perimeter_sp;
            _bCleanUp = clean_sp;
        }
    }

    /**
     * Passing this id to choose selects the live data instead of a job.
     */
    public static final int ID_LIVE = 1;

    /**
     * Used by setMaintenanceJob as the job id that lifts the job restriction.
     */
    public static final int ID_ALL = -1;

    /**
     * Sets the job with ID actId_sp as the actual one - the job with ID
     * ID_LIVE means live.
     *
     * @param actId_sp
     * @throws SQLException
     */
    public static void choose(int actId_sp) throws SQLException {
        // The Job object exists only for this call; nothing about it is kept.
        new Job(actId_sp).choose();
    }

    /**
     * Drops the VPD security policy for the given table name
     *
     * @param pfName_sp
     * @throws SQLException
     * @throws VPDNotSupportedException
     */
    public static void dropPolicy(String pfName_sp) throws SQLException,
                                                           VPDNotSupportedException {
        String sqlStmt = "call JOB3.DropPolicies(?)";
        CallableStatement cstmt;
        cstmt =
                DbConn.getConnection().prepareCall(sqlStmt);
        try {
            // The table name is always uppercased before the call; for example, "tb_road" is sent
            // as "TB_ROAD".
            cstmt.setString(1, pfName_sp.toUpperCase());
            cstmt.execute();
        } catch(SQLException sqlxcp) {
            // Error code 439 becomes VPDNotSupportedException. Code 28102 is ignored and the
            // method returns normally. Any other code is rethrown as VeltarelSqlException carrying
            // the statement text.
            switch(sqlxcp.getErrorCode()) {
                case SqlErrorCode.FEATURE_NOT_ENABLED_FINE_GRAINED_ACCESS_CONTROL:
                    throw new VPDNotSupportedException(VeltarelExceptionCode
                                                            .getErrorMessage(VeltarelExceptionCode.VPD_NOT_SUPPORTED));
                case SqlErrorCode.POLICY_DOESNT_EXISTS :
                    return;
                default:
                    throw new VeltarelSqlException(sqlxcp.getMessage(), sqlStmt, sqlxcp
                                                                               .getErrorCode());
            }
        } finally {
            // Runs on every path, including the early return for a missing policy.
            cstmt.close();
        }
    }

    /**
     * Adds the VPD security policy for the given table name
     *
     * @param tname_sp
     * @throws SQLException
     * @throws VPDNotSupportedException
     */
    public static void addPolicy(String tname_sp) throws SQLException,
                                                         VPDNotSupportedException {
        // Unlike dropPolicy, no error code is swallowed here, so every failure reaches the caller
        // as an exception.
        String sqlStmt = "call JOB3.AddPolicies(?)";
        CallableStatement cstmt;
        cstmt =
                DbConn.getConnection().prepareCall(sqlStmt);
        try {
            cstmt.setString(1, tname_sp.toUpperCase());
            cstmt.execute();
        } catch(SQLException sqlxcp) {
            // Error code 439 becomes VPDNotSupportedException. Any other code is rethrown as
            // VeltarelSqlException carrying the statement text.
            switch(sqlxcp.getErrorCode()) {
                case SqlErrorCode.FEATURE_NOT_ENABLED_FINE_GRAINED_ACCESS_CONTROL:
                    throw new VPDNotSupportedException(VeltarelExceptionCode
                                                            .getErrorMessage(VeltarelExceptionCode.VPD_NOT_SUPPORTED));
                default:
                    throw new VeltarelSqlException(sqlxcp.getMessage(), sqlStmt, sqlxcp
                                                                               .getErrorCode());
            }
        } finally {
            cstmt.close();
        }
    }


    /**
     * The only state a Job carries besides the cached feature class list; every query filters
     * tb_job_perimeter or tb_job_topic by it.
     */
    private int _id = 0;

    /**
     * Instanziates an object representing the job with given id
     *
     * @param id_sp
     */
    public Job(int id_sp) {
        _id = id_sp;
    }


    /**
     * Returns the ID of the actual job
     *
     * @return the ID of the actual job
     * @throws SQLException
     */
    public static int getActId() throws SQLException {
        // JOB3.GetJob is a function, so its result comes back through out parameter 1, registered
        // as INTEGER before execute.
        String sqlStmt = "{? = call JOB3.GetJob}";
        CallableStatement cstmt = DbConn.getConnection().prepareCall(sqlStmt);
        try {
            cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
            cstmt.execute();
            return cstmt.getInt(1);
        } finally {
            cstmt.close();
        }
    }

    /**
     * Inserts the the given areas specified by the fids in "mergaString_sp"
     * into the job's perimeter table - will merge the areas and determine the
     * perimeters for the topos which are involved - as well as for all other
     * feature types in the job
     *
     * @param jobId_sp
     * @param mergeString_sp
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void insertPerimeters(int jobId_sp, String mergeString_sp) throws
        SQLException, VeltarelException {
        // The Job and JobPerimeter both carry jobId_sp; the Job supplies the feature classes and
        // the private perimeter steps, and the JobPerimeter builds and writes the rows.
        Job dummy = new Job(jobId_sp);
        JobPerimeter jobPerimeter = new JobPerimeter(dummy);
        // For example, "1001;1002" unpacks to {1001, 1002}. If the array is empty, nothing below
        // runs and existing perimeters are left untouched.
        long[] fids = TBUtility.unpackLongs(mergeString_sp, ";");

        if (fids.length > 0) {
            String sqlString =
                "insert into tb_job_perimeter (job_id, job_perimeter_type_id, geom, topo_id, f_class_id) values (?,2,?,?,?)";
            ErrorLog eLog = new ErrorLog();
            eLog.setModuleName("JOBPERIMETER");
            PreparedStatementBatch batch =
                new PreparedStatementBatch(sqlString, eLog);
            // Only the first fid decides the surface feature class; the others are used solely to
            // build the merged perimeter.
            Fid lFid = new Fid(fids[0]);
            AbstractFeatureClass surfaceFc = AbstractFeatureClass.forId(lFid.getFeatureClassId());
            List listOfFC = dummy.getFeatureClasses();
            // This step deletes every earlier perimeter row of the job, then stores the merged
            // perimeter as type 1 and queues one type-2 row per topology reached.
            List listOfTopologyPerimeters =
                    dummy.createPerimeterGeometries(jobPerimeter, fids,
                                                    listOfFC,surfaceFc,
                                                    batch);
            // An empty list means neither the merged perimeter nor any topology perimeter could be
            // built, so no feature classes are assigned.
            if ( listOfTopologyPerimeters.size() > 0 ) {
                // The list created here is the same object that assignPerimeterFcToTopology fills
                // and returns, so the reassignment keeps the reference unchanged.
                ArrayList processedPerimFC = new ArrayList();
                processedPerimFC =
                dummy.assignPerimeterFcToTopology(listOfTopologyPerimeters,listOfFC,
                                                  processedPerimFC,
                                                  jobPerimeter, eLog);
                // This call needs the list to be non-empty, because it takes its geometry from the
                // first entry.
                dummy.insertNonTopologyPerimeters(jobPerimeter, surfaceFc,
                                                  listOfFC,
                                                  listOfTopologyPerimeters, processedPerimFC,
                                                  batch);
            }
        }
    }

    /**
     * Reads the perimeters already stored for the job and inserts the
     * perimeters for the other feature types in the job
     *
     * @param jobId_sp
     * @param surfFC_sp
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void updateTopologyPerimeter(int jobId_sp, int surfFC_sp) throws
        SQLException, VeltarelException {
        // Works from rows already stored for the job instead of building perimeters from fids, so
        // nothing is deleted first.
        Job dummy = new Job(jobId_sp);
        JobPerimeter jobPerimeter = new JobPerimeter(dummy);
        // The rows come back ordered by perimeter type, so the stored type-1 merged perimeter, if
        // present, is the first entry that insertNonTopologyPerimeters later uses.
        List listOfTopologyPerimeters =
                    jobPerimeter.getTopologyPerimeter();

        if ( listOfTopologyPerimeters.size() > 0 ) {
            String sqlString =
                "insert into tb_job_perimeter (job_id, job_perimeter_type_id, geom, topo_id, f_class_id) values (?,2,?,?,?)";
            ErrorLog eLog = new ErrorLog();
            eLog.setModuleName("JOBPERIMETER");
            PreparedStatementBatch batch =
                new PreparedStatementBatch(sqlString, eLog);
            List listOfFC = dummy.getFeatureClasses();
            ArrayList processedPerimFC = new ArrayList();
            processedPerimFC =
                dummy.assignPerimeterFcToTopology(listOfTopologyPerimeters,
                                                  listOfFC,
                                                  processedPerimFC,jobPerimeter,eLog);
            // The surface feature class is given by id here, while insertPerimeters derives it
            // from the first fid.
            AbstractFeatureClass surfaceFC = AbstractFeatureClass.forId(surfFC_sp);
            dummy.insertNonTopologyPerimeters(jobPerimeter, surfaceFC,
                                                  listOfFC,
                                                  listOfTopologyPerimeters, processedPerimFC,
                                                  batch);
        }
    }

    /**
     * Adds the VPD triggers for the given tables with TABLENAME
     *
     * @param tname_sp
     * @throws SQLException
     */
    public static void addTriggers(String tname_sp) throws SQLException {
        // The package is added first, and the trigger call then runs even if adding the package
        // failed. A failure of either JOB3 call is written to TB_DD_LOG and not thrown; only
        // failures of preparing the call or of logging reach the caller.
        addPackage(tname_sp);
        ILoggingService stringWriter = new TBDDLog();
        String sqlStmt = "call JOB3.AddTriggers(?)";
        CallableStatement cstmt;
        cstmt =
                DbConn.getConnection().prepareCall(sqlStmt);
        try {
            cstmt.setString(1, tname_sp.toUpperCase());
            cstmt.execute();
        } catch(SQLException sqlxcp) {
             // The log text names the procedure, the original table name as passed, and the
             // database message.
             stringWriter.writeLog("failed to execute: call JOB3.AddTriggers(" + tname_sp + ") " +  sqlxcp.getMessage());
        } finally {
            cstmt.close();
        }
    }

    /**
     * Adds packages for the given tables with TABLENAME
     *
     * @param tname_sp
     * @throws SQLException
     */
    public static void addPackage(String tname_sp) throws SQLException {
        ILoggingService stringWriter = new TBDDLog();
        String sqlStmt = "call JOB3.AddPackage(?)";
        CallableStatement cstmt;
        cstmt =
                DbConn.getConnection().prepareCall(sqlStmt);
        try {
            cstmt.setString(1, tname_sp.toUpperCase());
            cstmt.execute();
        } catch(SQLException sqlxcp) {
             stringWriter.writeLog("failed to execute: call JOB3.AddPackage(" + tname_sp + ") " +  sqlxcp.getMessage());
        } finally {
            cstmt.close();
        }
    }

    /**
     * Sets the job ID_ALL as act job value for the JOB3 package and therefore
     * deactivates security to be able to maintain jobs
     *
     * @throws SQLException
     */
    public static void setMaintenanceJob() throws SQLException {
        // Unlike choose, this prepares the call inside the try and checks for null in finally, so
        // a failed prepareCall leaves nothing to close.
        String sqlStmt = "call JOB3.SetJob(?)";
        CallableStatement cstmt = null;
        try {
            cstmt =
                    DbConn.getConnection().prepareCall(sqlStmt);
            cstmt.setInt(1, Job.ID_ALL);
            cstmt.execute();
        } finally {
            if (cstmt != null)
                cstmt.close();
        }
    }

    /**
     * Returns the Id of the job
     *
     * @return the Id of the job
     */
    public int getId() {
        return _id;
    }

    /**
     * call's the JOB3.SetJob package, which sets the actual job for the
     * different VPD security policies
     *
     * @throws SQLException
     */
    public void choose() throws SQLException {
        // Sets this instance's id as the current job for the VPD policies. Preparing the call
        // happens before the try, so a failure there propagates without reaching the close.
        String sqlStmt = "call JOB3.SetJob(?)";
        CallableStatement cstmt;
        cstmt =
                DbConn.getConnection().prepareCall(sqlStmt);
        try {
            cstmt.setInt(1, _id);
            cstmt.execute();
        } finally {
            cstmt.close();
        }
    }

    /**
     * Lazily filled: the first call reads the database, and later calls return the same list
     * without re-reading, even if the job's tables change.
     */
    public List getFeatureClasses() throws SQLException, VeltarelException {
        if (_listOfFeatureClasses == null)
            _listOfFeatureClasses = readFeatureClasses();
        return _listOfFeatureClasses;
    }

    private List _listOfFeatureClasses = null;

    /**
     * Maps each table name from getTables to its feature class through
     * AbstractFeatureClass.forName, keeping the query's order.
     */
    private List readFeatureClasses() throws SQLException, VeltarelException {
        List aList = new ArrayList();

        List listNames = this.getTables();
        Iterator itNames = listNames.iterator();
        while (itNames.hasNext()) {
            String className = (String)itNames.next();
            aList.add(AbstractFeatureClass.forName(className));
        }
        return aList;
    }

    /**
     * Returns the f_class_name of every dictionary entry whose class is linked to any topic of
     * this job; an id with no topics gives an empty list.
     */
    private List getTables() throws SQLException {
        List aList = new ArrayList();
        String lSql =
            "select f_class_name from tb_dictionary where f_class_id in " +
            "(select jf.f_class_id from tb_job_fclass jf, tb_job_topic jt where jf.JOB_TOPIC_ID = jt.ID and jt.job_id = ?)";
        PreparedStatement pStmt =
            DbConn.getConnection().prepareStatement(lSql);
        try {
            pStmt.setInt(1, getId());
            ResultSet rset = pStmt.executeQuery();
            try {
                while (rset.next()) {
                    aList.add(rset.getString(1));
                }
            } finally {
                rset.close();
            }
        } finally {
            pStmt.close();
        }
        return aList;
    }

    /**
     * Reads the type-1 (merged) perimeter row of the job. It returns null if no such row exists,
     * and if several exist only the first returned row is read.
     */
    public STRUCT getPerimeter() throws SQLException, VeltarelException {
        STRUCT aPerimeter = null;
        String sqlStmt =
            "select geom from tb_job_perimeter where job_id = ? and job_perimeter_type_id = 1";
        PreparedStatement pStmt = null;
        ResultSet rset = null;
        try {
            pStmt = DbConn.getConnection().prepareStatement(sqlStmt);
            pStmt.setInt(1, getId());
            rset = pStmt.executeQuery();
            if (rset.next())
                aPerimeter = (STRUCT)rset.getObject(1);
        } finally {
            if (rset != null)
                rset.close();
            if (pStmt != null)
                pStmt.close();
        }
        return aPerimeter;
    }

    /**
     * Returns -1 when the job has no type-1 perimeter row.
     */
    public int getPerimeterID() throws SQLException {
        int id = -1;
        PreparedStatement pStmt =
            DbConn.getConnection().prepareStatement("select ID from tb_job_perimeter where job_id = ? and job_perimeter_type_id = 1");
        try {
            pStmt.setInt(1, getId());
            ResultSet rset = pStmt.executeQuery();
            if (rset.next())
                id = rset.getInt(1);
        } finally {
            pStmt.close();
        }
        return id;
    }

    /**
     * For each plain FeatureClass whose perimeter class has no row yet, this queues an insert of
     * the first list entry's geometry. The row carries the surface class's first topology, no
     * clean-up, and the perimeter class id. The processed list is extended as it goes, so two
     * feature classes that share a perimeter class produce one row.
     */
    private void insertNonTopologyPerimeters(JobPerimeter jobPerimeter,
                                             AbstractFeatureClass surfaceFeatureClass,
                                             List listOfFC,
                                             List listOfTopologyPerimeters, ArrayList processedPerimFeatureClasses,
                                             PreparedStatementBatch batch) throws
        SQLException, VeltarelException {
        AreaTopology topo = null;

                TopologyPerimeter aTP;

                // Only the first topology of the surface feature class is used; if there is none,
                // topo stays null and the rows get a NULL topo_id.
                Iterator itTopos =
                    AreaTopology.getTopologiesFor(surfaceFeatureClass).iterator();
                if (itTopos.hasNext())
                    topo = (AreaTopology)itTopos.next();

                // built a batch to execute all together

                Iterator itList = listOfFC.iterator();

                while (itList.hasNext()) {
                    Object nextObj = itList.next();
                if (!(nextObj instanceof FeatureClass)) // for now we just look at normal, versioned feature classes.
                    continue;
                FeatureClass aFCWithPerimeter = (FeatureClass)nextObj;
                if (aFCWithPerimeter.getPerimeterClass() != null) {
                    String pFCName =
                        aFCWithPerimeter.getPerimeterClass().getName();
                    String processedFCName = null;
                    // check if the perimeter for this feature class already was calculated
                    Iterator itProcessed =
                        processedPerimFeatureClasses.iterator();
                    // A linear search by exact name equality; it stops at the first match.
                    while (itProcessed.hasNext() && processedFCName == null) {
                        String tmp = itProcessed.next().toString();
                        if (tmp.compareTo(pFCName) == 0) {
                            processedFCName = tmp;
                        }
                    }

                    if (processedFCName == null ) {
                        // Always the first entry: after createTopologyPerimeter or
                        // getTopologyPerimeter, this is the merged job perimeter whenever that
                        // exists.
                        aTP = (TopologyPerimeter)listOfTopologyPerimeters.get(0);

                        batch =
                                jobPerimeter.insertPerimeter(aTP._perimeterStruct,
                                                             topo, batch, false,
                                                             aFCWithPerimeter.getPerimeterClass().getId());
                        // Recording the name makes any later feature class with the same perimeter
                        // class skip the insert.
                        processedPerimFeatureClasses.add(aFCWithPerimeter.getPerimeterClass().getName());
                    }
                }
                }
                // Sends all queued inserts at once, including any rows already in the batch; it
                // runs even if no row was added in the loop.
                batch.executeBatch();
    }

    /**
     * For each plain FeatureClass with a perimeter class, this looks for a topology perimeter
     * whose topology's centroid class belongs to the same topic. The first match for each
     * perimeter class name queues an update that stores the class id on the job's row for that
     * topology. Later matches for an already recorded name are skipped. The list passed in is
     * extended and returned.
     */
    private ArrayList assignPerimeterFcToTopology(List listOfTopologyPerimeters,
                                         List listOfFC,
                                         ArrayList processedPerimeterFC,
                                         JobPerimeter jobPerimeter, ErrorLog eLog) throws
        SQLException {
        String updateStr =
            "update tb_job_perimeter set f_class_id = ? where job_id = ? and topo_id = ?";
        PreparedStatementBatch updateBatch = new PreparedStatementBatch(updateStr,eLog);
        Iterator itList = listOfFC.iterator();

        while (itList.hasNext()) {
            Object nextObj = itList.next();
            if (!(nextObj instanceof FeatureClass)) // for now we just look at normal, versioned feature classes.
                continue;
            FeatureClass aFCWithPerimeter = (FeatureClass)nextObj;
            PolygonFeatureClass pFC = aFCWithPerimeter.getPerimeterClass();
            if (pFC != null ) {
                Iterator itTopoPeri =
                    listOfTopologyPerimeters.iterator();
                while (itTopoPeri.hasNext()) {
                    TopologyPerimeter aTP =
                        (TopologyPerimeter)itTopoPeri.next();
                    // Entries with no topology (the merged perimeter) never match. The contains
                    // check means only the first matching topology receives a given perimeter
                    // class.
                    if (aTP._topology != null &&
                        aTP._topology.getCentroidFC().getTopic().getId() ==
                        aFCWithPerimeter.getTopic().getId() &&
                        !processedPerimeterFC.contains(pFC.getName())) {
                        processedPerimeterFC.add(pFC.getName());
                        // update the corresponding topo with the feature class
                        updateBatch =
                                jobPerimeter.updatePerimeter(updateBatch,
                                                             pFC.getId(),
                                                             aTP._topology);
                        }
                }
            }
        }
        // All collected updates are executed here, so the f_class_id values exist before
        // insertNonTopologyPerimeters runs.
        updateBatch.executeBatch();
        return processedPerimeterFC;
    }

    /**
     * Writes the merged perimeter as a type-1 row with no topo_id or f_class_id. It executes
     * immediately instead of joining the batch.
     */
    private void storeChoosenPerimeter(STRUCT perimeter_sp) throws SQLException {
        PreparedStatement pStmt =
            DbConn.getConnection().prepareStatement("insert into tb_job_perimeter (job_id,job_perimeter_type_id, geom) values (?, 1, ?)");
        try {
            pStmt.setInt(1, _id);
            pStmt.setObject(2, perimeter_sp);
            pStmt.execute();
        } finally {
            pStmt.close();
        }
    }

    /**
     * Delegates the geometry work to JobPerimeter. Then, when a batch was given and at least one
     * perimeter exists, it stores the first entry as the chosen perimeter and flushes the topology
     * inserts already queued in the batch.
     */
    private List createPerimeterGeometries(JobPerimeter jobPerimeter,
                                           long[] fids, List listOfFC,
                                           AbstractFeatureClass surfaceFc,
                                           PreparedStatementBatch batch) throws
        VeltarelSqlException, SpatialException, ManagementException,
        SQLException, VeltarelException {
        List listOfTopologyPerimeters =
            jobPerimeter.createTopologyPerimeter(fids,
                                                 listOfFC,
                                                 surfaceFc,
                                                 batch);
        // With no batch or no perimeter, nothing is stored or executed here.
        if (batch != null && listOfTopologyPerimeters.size() > 0) {
            // store the choosen perimeter
            TopologyPerimeter aTP =
                (TopologyPerimeter)listOfTopologyPerimeters.get(0);
            // If the merged perimeter could not be built, the first entry is a topology perimeter,
            // and that geometry is stored as the type-1 row instead.
            this.storeChoosenPerimeter(aTP._perimeterStruct);
            batch.executeBatch();
        }
        return listOfTopologyPerimeters;
    }
}
