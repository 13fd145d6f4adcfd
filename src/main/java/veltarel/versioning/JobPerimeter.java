/*
 * Adds perimeter handling to a Job with the same id. It builds the merged perimeter of selected
 * surfaces and one perimeter per topology that the job's feature classes use, queues inserts and
 * updates of tb_job_perimeter rows in a caller-supplied PreparedStatementBatch, and reads stored
 * rows back as TopologyPerimeter entries. createTopologyPerimeter first deletes every perimeter
 * row of the job, so it must run before new rows are queued. Queued statements are executed only
 * by the caller's executeBatch.
 */
package veltarel.versioning;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sql.STRUCT;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureTypeException;
import veltarel.feature.table.FeatureTable;
import veltarel.management.ManagementException;
import veltarel.math.Real;
import veltarel.spatial.JGeometry;
import veltarel.spatial.Spatial;
import veltarel.spatial.SpatialException;
import veltarel.spatial.SpatialQuery;
import veltarel.spatial.mdsys.SdoGeom;
import veltarel.sql.PreparedStatementBatch;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.topology.AreaTopology;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Wrapper for Perimeter handling - basically enriches {@link Job}
 */
public class JobPerimeter extends Job {

    /**
     * Holds the wrapped job; its id equals the one passed to super, so insertPerimeter and
     * updatePerimeter write the same job_id.
     */
    private Job _job;

    public JobPerimeter(Job job_sp) {
        super(job_sp.getId());
        _job = job_sp;
    }

    /**
     * Inserts perimeters into the jobs perimeter table.
     *
     * @param aPerimeter_sp
     * @param  topoType_sp
     * @param ps_sp
     * @param cleanup_sp if true, the given perimeter_sp will be cleant up
     * @param perimeterFC_sp perimeter feature class id, 0 for none
     * @throws SQLException
     * @throws VeltarelException
     */
    public PreparedStatementBatch insertPerimeter(STRUCT aPerimeter_sp,
                                                  AreaTopology topoType_sp,
                                                  PreparedStatementBatch ps_sp,
                                                  boolean cleanup_sp,  int perimeterFC_sp) throws SQLException,
                                                             VeltarelException {
        // A null perimeter queues nothing and returns null instead of the batch;
        // createTopologyPerimeter turns that null into a VersioningException.
        if (aPerimeter_sp == null) {
            return null;
        }
        STRUCT aPerimeter2BStored = aPerimeter_sp;
        // Clean-up dereferences topoType_sp, so a topology is required whenever cleanup_sp is
        // true. The tolerance and the precision derived from it both come from that topology.
        if (cleanup_sp) {
            oracle.spatial.geometry.JGeometry tmp = JGeometry.load(aPerimeter_sp);
            JGeometry perimeterForTopo =
                new JGeometry(tmp).cleanUp(topoType_sp.getSpatialTolerance(),
                                           Real.precision(topoType_sp.getSpatialTolerance()));

            // Clean-up can yield no geometry at all; that is reported the same way as a null
            // input.
            if (perimeterForTopo == null)
                return null;

            // The cleaned geometry is converted back to a STRUCT on the DbConn connection so it
            // can be bound as parameter 2.
            aPerimeter2BStored =
                    JGeometry.store(perimeterForTopo, DbConn.getConnection());
        }
        // The parameter positions assume the batch was built on the tb_job_perimeter insert used
        // in Job: job_id, geom, topo_id, f_class_id, with the perimeter type fixed at 2 in the
        // SQL.
        ps_sp.prepareStatement();
        ps_sp.setInt(1, _job.getId());
        ps_sp.setObject(2,
                        aPerimeter2BStored);
        if (topoType_sp == null ) {
            ps_sp.setNull(3, Types.NUMERIC);
        } else
            ps_sp.setInt(3, topoType_sp.getId());
        // Zero means no feature class; for example, createTopologyPerimeter passes 0, so its rows
        // start with a NULL f_class_id that assignPerimeterFcToTopology fills later.
        if ( perimeterFC_sp == 0 ) {
            ps_sp.setNull(4, Types.NUMERIC);
        } else {
            ps_sp.setInt(4, perimeterFC_sp);
        }

        // The row is only queued; nothing reaches the table until the caller runs executeBatch.
        ps_sp.addToBatch();
        return ps_sp;
    }

    /**
     * Binds parameters in the order of the Job update statement: f_class_id, then job_id, then
     * topo_id. type_sp must not be null.
     */
    public PreparedStatementBatch updatePerimeter ( PreparedStatementBatch ps_sp,
                                    int perimeters_fc, AreaTopology type_sp ) throws SQLException {

        ps_sp.prepareStatement();
        ps_sp.setInt(1, perimeters_fc );
        ps_sp.setInt(2, this.getId());
        ps_sp.setInt(3, type_sp.getId());

        ps_sp.addToBatch();
        return ps_sp;
    }

    /**
     * Constructs the perimeter from surfaces given by fids_sp.
     *
     * @param fids_sp
     * @return perimeter as STRUCT
     * @throws SQLException
     * @throws VeltarelException
     */
    public STRUCT constructFromSurfaces(long[] fids_sp) throws SQLException,
                                                               VeltarelException {
        // Both the merged job perimeter and each topology perimeter are built through this one
        // call with the same fixed arguments.
        return Spatial.constructFromSurfaces(fids_sp, true, 3);
    }

    public List createTopologyPerimeter(long[] fids_sp, List listOfFC_sp,
                                        AbstractFeatureClass surfaceFc_sp,
                                        PreparedStatementBatch batch_sp) throws
        SQLException, VeltarelException, VeltarelSqlException, SpatialException,
        ManagementException {

        // Filled in order: the merged perimeter of fids_sp first, when it exists, then one entry
        // per distinct topology found.
        List listOfTopologyPerimeters = new ArrayList();

        SdoGeom tools = new SdoGeom();

        // first wipe out the old perimeters
        deletePerimetersForJob();

        // When this is null, no entry is added, and later steps that take entry 0 get the first
        // topology perimeter instead.
        STRUCT perimeterSdo = this.constructFromSurfaces(fids_sp);
        if (perimeterSdo != null) {
            TopologyPerimeter aPerimeter =
                new TopologyPerimeter(null, perimeterSdo, false);
            listOfTopologyPerimeters.add(aPerimeter);
        }

        // now get the perimeters for each topology / feature class
        Iterator itList = listOfFC_sp.iterator();
        // Only plain FeatureClass instances are looked at; other AbstractFeatureClass kinds in the
        // list are skipped.
        while (itList.hasNext()) {
            Object nextObj = itList.next();
            if (!(nextObj instanceof FeatureClass)) // for now we just look at normal, versioned feature classes.
                continue;
            FeatureClass aFC = (FeatureClass)nextObj;

            // only the first topology of the feature class is used
            Iterator itTopologies =
                AreaTopology.getTopologiesFor(aFC).iterator();
            if (itTopologies.hasNext()) {
                AreaTopology aTopo =
                    (AreaTopology)itTopologies.next();
                // now is this perimeter (currently) already processed ?
                Iterator itTopoPeri =
                    listOfTopologyPerimeters.iterator();
                boolean found = false;
                // Topologies are matched by name, so a topology shared by several feature classes
                // is processed once; the null-topology merged entry never matches.
                while (itTopoPeri.hasNext() && !found) {
                    TopologyPerimeter aTP =
                        (TopologyPerimeter)itTopoPeri.next();
                    if (aTP._topology != null &&
                        aTP._topology.getName().compareTo(aTopo.getName()) ==
                        0) {
                        // perimeter already processed, skip this one
                        found = true;
                    }
                }
                if (!found) {
                    // we do not have a perimeter so far lets read it

                    // first get the related surfaces from the select window
                    SpatialQuery surfaceSearch = new SpatialQuery();
                    // A surface counts if it has any of these spatial relations with the merged
                    // perimeter.
                    surfaceSearch.setMask("OVERLAPBDYINTERSECT+COVERS+COVEREDBY+INSIDE+CONTAINS+EQUAL");
                    // Searches the topology's surface table within the merged perimeter; the FIDs
                    // found are then used to rebuild a perimeter for this topology alone.
                    surfaceSearch.execute(aTopo.getSurfaceFC().getName(), perimeterSdo);
                    surfaceSearch.close();
                    List surfaceFids = surfaceSearch.getColumnValues("FID");
                    // Converts the Long list to a primitive array; for example, [5L, 9L] becomes
                    // {5, 9}, and no hits give an empty array.
                    long[] surfFids = new long[surfaceFids.size()];
                    for (int i = 0; i < surfFids.length; i++) {
                        Long element = (Long)surfaceFids.get(i);
                        surfFids[i] = element.longValue();
                    }

                    STRUCT topoPerimeter = this.constructFromSurfaces(surfFids);
                    if (topoPerimeter != null) {
                        // The diminfo of the topology's surface table is set before the union, so
                        // the union uses that table's dimension settings.
                        tools.setDiminfoFrom(aTopo.getSurfaceFC().getName());
                        STRUCT aTopoPerimeter =
                            (STRUCT)tools.sdoUnion(topoPerimeter, topoPerimeter);

                        // The list keeps the uncleaned union, while insertPerimeter below cleans
                        // the geometry before queuing it, so stored and listed geometries can
                        // differ.
                        TopologyPerimeter aPerimeter =
                            new TopologyPerimeter(aTopo, aTopoPerimeter, true);
                        listOfTopologyPerimeters.add(aPerimeter);

                        // Queued with clean-up on and no perimeter class (0); the caller executes
                        // the batch.
                        batch_sp =
                                this.insertPerimeter(aTopoPerimeter, aTopo, batch_sp,
                                                     true, 0);
                        // A null return means the clean-up left no geometry; the whole operation
                        // stops with the topology's name in the message.
                        if (batch_sp == null)
                            throw new VersioningException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.NO_PERIMETER_CREATED,
                                                                                                aTopo.getName()));
                    }
                }
            }
        }
        return listOfTopologyPerimeters;
    }

    public List getTopologyPerimeter() throws SQLException,
                                              VeltarelException {
            // Reads every perimeter row of the job, type 1 first because of the ORDER BY. The
            // outer join gives rows without topo_id a null NAME, so they become entries with no
            // topology. All entries have clean-up off.
            List listOfTopologyPerimeters = new ArrayList();
            PreparedStatement perimeterStatement = null;
            ResultSet result = null;
            String sqlStr = "select geom, t.NAME from tb_job_perimeter p, tb_topology t where job_id = ? and t.ID(+) = p.TOPO_ID order by p.JOB_PERIMETER_TYPE_ID";
            try {
                perimeterStatement = DbConn.getConnection().prepareStatement(sqlStr);
                perimeterStatement.setInt(1,this.getId());
                result = perimeterStatement.executeQuery();
                while (result.next()) {
                    STRUCT geometry = (STRUCT)result.getObject("geom");
                    String topoName = result.getString("NAME");
                    if ( topoName == null ) {
                        listOfTopologyPerimeters.add(new Job.TopologyPerimeter(null,geometry,false));
                    } else {
                        // The topology is resolved by name from tb_topology.
                        listOfTopologyPerimeters.add(new Job.TopologyPerimeter(AreaTopology.getInstance(topoName),geometry,false));
                    }
                }
            } finally {
                // Only the statement is closed explicitly here.
                if (perimeterStatement != null)
                    perimeterStatement.close();
            }
        return listOfTopologyPerimeters;
    }

    /**
     * applies SDO_GEOM.SDO_BUFFER with the buffer of the feature class fc_sp
     * on the given geometry struct_sp
     *
     * @param fc_sp
     * @param struct_sp
     * @return struct_sp itself if the feature class has no buffer, otherwise
     *     the buffered STRUCT, which might be null if the query returns no row
     * @throws SQLException
     * @throws FeatureTypeException
     */
    public static STRUCT expand(FeatureClass fc_sp, STRUCT struct_sp) throws
        SQLException, FeatureTypeException {

        // Unions the geometry with itself using the feature table's metadata, then buffers the
        // result by the class's buffer distance; the metadata row is selected by physical table
        // name and geometry column.
        String query =
            "SELECT SDO_GEOM.SDO_BUFFER( sdo_geom.sdo_union(?,m.DIMINFO, ?, m.DIMINFO), m.diminfo, ?) FROM user_sdo_geom_metadata m WHERE m.table_name = ?  AND m.column_name = ?";

        // A buffer of exactly 0.0 skips the query and returns the input object itself.
        if ( fc_sp.getBuffer() == 0.0D ) {
            return struct_sp;
        }

        PreparedStatement pStmt =
            DbConn.getConnection().prepareStatement(query);
                // Assumes the feature class's table is a FeatureTable; otherwise the cast throws
                // before the try, and the prepared statement is not closed by the finally below.
                FeatureTable ft = (FeatureTable)fc_sp.getFeatureTable();
        try {
            pStmt.setObject(1, struct_sp);
            pStmt.setObject(2, struct_sp);
            pStmt.setDouble(3, fc_sp.getBuffer());
            pStmt.setString(4, ft.getPhysicalTableName());
            pStmt.setString(5, ft.getGeomColumnName());
            STRUCT expanded = null;
            ResultSet rset = pStmt.executeQuery();
            try {
                // Stays null when no metadata row matches the table and column names.
                if (rset.next())
                    expanded = (STRUCT)rset.getObject(1);
            } finally {
                rset.close();
            }
            return expanded;
        } finally {
            pStmt.close();
        }
    }

    private void deletePerimetersForJob() throws SQLException,
                                                 VeltarelException {
        // Removes every perimeter row of the job, both the type-1 merged perimeter and the type-2
        // topology rows.
        SqlExecuter.executeSqlBind("delete from TB_Job_Perimeter where job_id = ? ",
                               this.getId());
    }
}
