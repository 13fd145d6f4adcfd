package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.sql.STRUCT;

import veltarel.dictionary.TbPerimeter;
import veltarel.feature.table.FeatureTable;
import veltarel.spatial.GeometryValidaterWithContext;
import veltarel.spatial.JGeometry;
import veltarel.spatial.Spatial;
import veltarel.spatial.SpatialException;
import veltarel.spatial.ValidateInvalidGeometryException;
import veltarel.topology.topoex.Topology;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;
import veltarel.versioning.Job;
import veltarel.versioning.JobPerimeter;

/**
 * Class for the spatial feature classes of VeltaRel.
 *
 */
public class FeatureClass extends AttributeFeatureClass {

    /*
     * Some extra class information as property.
     * <Key, Object> = (perimeter, PolygonFeatureClass)
     */
    private static final String KEY_PERIMETER_CLASS = "perimeter";
    /**
     * Per-instance cache of related classes that are looked up on demand. Only KEY_PERIMETER_CLASS
     * is stored here, always mapped to a PolygonFeatureClass, so a missing key means the perimeter
     * class has not been resolved yet.
     */
    private Hashtable members = new Hashtable();

    /**
     * Creates a VeltaRel feature class from a template.
     * @param template Feature class template.
     * @throws SQLException
     * @throws VeltarelException
     */
    public FeatureClass(final FeatureClassTemplate template) throws SQLException, VeltarelException {
        super(template);
    }

    // ----------------------- //
    // Methods on this class   //
    // ----------------------- //

    /**
     * Gets the perimeter feature class. This could be <code>null</code> if this
     * does not have a perimeter feature class associated with it.
     * @return Perimeter polygon or null.
     */
    public PolygonFeatureClass getPerimeterClass() {
        // The perimeter class is resolved at most once. A cached entry is returned directly;
        // otherwise a positive _perimeterFClassId is looked up. An id of zero or below means there
        // is no perimeter class, and null is returned.
        PolygonFeatureClass pfc = null;
        if (this.members.containsKey(FeatureClass.KEY_PERIMETER_CLASS)) {
            pfc = (PolygonFeatureClass) this.members.get(FeatureClass.KEY_PERIMETER_CLASS);
        } else {
            if (_perimeterFClassId > 0) {
                try {
                    AbstractFeatureClass afc = this.forId(_perimeterFClassId);
                    // The type check guards the cast below, so a class of any other type is never
                    // cached.
                    if (afc.instanceOf('O')) {
                        pfc = (PolygonFeatureClass) afc;
                        this.members.put(FeatureClass.KEY_PERIMETER_CLASS, pfc);
                    } else {
                        // Resetting to -1 makes the id fail the positive test, so a wrong id is
                        // not looked up again on later calls.
                        _perimeterFClassId = -1;
                    }
                } catch (SQLException e) {
                    // Lookup errors are not passed on. The caller gets null, the same as when no
                    // perimeter class is configured.
                    _perimeterFClassId = -1;
                } catch (VeltarelException e) {
                    _perimeterFClassId = -1;
                }
            }
        }
        return pfc;
    }

    /**
     * Sets the perimeter feature class.
     * @param pfc Perimeter polygon.
     * @throws SQLException
     * @throws VeltarelException
     */
    public void setPerimeterClass(PolygonFeatureClass pfc)
            throws SQLException, VeltarelException {
        // pfc must be non-null because getId is called on it first. The field and the cache are
        // updated before commit, so if commit throws they already hold the new class.
        _perimeterFClassId = pfc.getId();
        this.members.put(FeatureClass.KEY_PERIMETER_CLASS, pfc);
        this.commit();
    }

    protected void init() throws SQLException {
    }

    // ----------------------- //
    // Management functions          //
    // ----------------------- //

    public void truncate() throws SQLException, VeltarelException {
        // Label classes are truncated before this class's own rows. If one of them throws, the
        // remaining labels and this class are left as they were.
        veltarel.feature.LabelFeatureClass[] allLabels = this.getAllLabels();
        for (int lc = 0; lc < allLabels.length; lc++) {
            allLabels[lc].truncate();
        }

        super.truncate();
    }

    /**
     * Checks the validity of the geometries inside this layer.
     *
     * @param towardsOut
     *            Whether to use towards out to remove self intersections. If set to false this will make a dissolve.
     * @param strict
     *            If true a valid geometry needs to be valid according to
     *            ORACLE. If false a polygon with more holes only has to be a
     *            closed polygon.
     * @return <code>false</code> iff there are invalid geometries.
     * @throws SQLException
     * @throws VeltarelException
     */
    public boolean validate(boolean towardsOut, boolean strict) throws SQLException, VeltarelException {
        // Valid means the validator reports no invalid feature ids; an empty result array returns
        // true.
        int[] invalidFeatureIds = null;

        int filterMask = 0;

        invalidFeatureIds = new GeometryValidaterWithContext(this).validateLayer(towardsOut, strict);
        return invalidFeatureIds.length == 0;
    }

    /**
     * Creates a spatial index. The sdo_rings are blocked by default.
     *
     * @param keepHoles
     *            Whether to use towards out to remove self intersections. If set to false this will make a dissolve.
     * @throws SQLException
     * @throws VeltarelException
     */
    public void createSpatialIndex(boolean keepHoles) throws SQLException,
            VeltarelException {
        // keepHoles is forwarded as the towardsOut flag of validate, and validation always runs.
        createSpatialIndex(true, keepHoles);
    }

    /**
     * Creates a spatial index. The sdo_rings are blocked by default.
     *
     * @throws SQLException
     * @throws VeltarelException
     */
    public void createSpatialIndex() throws SQLException,
            VeltarelException {
        // Validates with towardsOut set and strict checking before the index is built.
        createSpatialIndex(true, true);
    }

    /**
     * Creates a spatial index. Checks earlier for validity of the feature
     * class. The sdo_rings are blocked by default.
     *
     * @param doValidate
     *            Whether to check the validity of the feature class. If set to
     *            false <code>validate(keepHoles, true)</code> has to be called
     *            before!
     * @param keepHoles
     *            Whether to use towards out to remove self intersections. If set to false this will make a dissolve.
     * @throws SQLException
     * @throws VeltarelException
     */
    public void createSpatialIndex(boolean doValidate, boolean keepHoles) throws SQLException, VeltarelException {
        // With doValidate false no check is made here, so invalid geometry reaches the index
        // build. Validation is always strict; keepHoles only selects towardsOut.
        if (doValidate && !validate(keepHoles, true)) {
            throw new ValidateInvalidGeometryException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_GEOMETRY, _featureClassName));
        }
        // The versioning policy is removed for the duration of the build and re-added in the
        // finally block, so it is restored even when index creation throws.
        if (this.isVersionEnabled()) {
            Job.dropPolicy(_featureClassName);
        }
        try {
            ((FeatureTable) this.getFeatureTable()).createSpatialIndex();
        } finally {
            if (this.isVersionEnabled()) {
                Job.addPolicy(_featureClassName);
            }
        }
    }

    /**
     * Tests if a spatial index exists.
     *
     * @param checkValidity
     *            Check if the index is valid.
     * @return True iff index exists. If checkValidity flag is set, also tests
     *         for validity of the index.
     * @throws SQLException
     */
    public boolean existsSpatialIndex(boolean checkValidity) throws SQLException, FeatureTypeException {
        return ((FeatureTable) this.getFeatureTable()).existsSpatialIndex(checkValidity);
    }

    /**
     * Drops a spatial index.
     * @throws SQLException
     * @throws FeatureException
     */
    public void dropSpatialIndex() throws SQLException, FeatureException {
        ((FeatureTable) this.getFeatureTable()).dropSpatialIndex(null, null);
    }

    /**
     * @see veltarel.feature.AbstractFeatureClass#canVersionDisable()
     */
    public boolean canVersionDisable() throws SQLException, VeltarelException {
        // True only if this class and every label class can be disabled. The &= does not
        // short-circuit, so every label is asked.
        boolean canDisable = super.canVersionDisable();

        // check the labels
        LabelFeatureClass[] allLabels = this.getAllLabels();
        for (int i = 0; i < allLabels.length; i++) {
            canDisable &= allLabels[i].canVersionDisable();
        }

        return (canDisable);
    }

    /**
     * @see veltarel.feature.AbstractFeatureClass#versionEnable()
     */
    public void versionEnable() throws VeltarelException, SQLException {
        // The base class is enabled first, then the labels, then the compounds. A SQLException
        // from labels or compounds is rethrown as a VeltarelException that carries only its
        // message, and parts already enabled stay enabled.
        super.versionEnable();
        try {
            // also enable the labels
            LabelFeatureClass[] allLabels = this.getAllLabels();
            for (int i = 0; i < allLabels.length; i++) {
                allLabels[i].versionEnable();
            }

            // also enable the compounds
            if (Compound.containsAny(this)) {
                for (Compound comp : (List<Compound>) Compound.getCompoundsFor(this)) {
                    if (!comp.isVersionEnabled()) {
                        comp.versionEnable();
                    }
                }
            }
        } catch (SQLException ex) {
            throw new VeltarelException(ex.getMessage());
        }
    }

    /**
     * @see veltarel.feature.AbstractFeatureClass#versionDisable()
     */
    public void versionDisable() throws SQLException, VeltarelException {
        super.versionDisable();

        // also disable the labels
        LabelFeatureClass[] allLabels = this.getAllLabels();
        // Labels are disabled after the base class, so a label failure leaves this class already
        // disabled.
        for (int i = 0; i < allLabels.length; i++) {
            allLabels[i].versionDisable();
        }
    }

    // ------------------- //
    // Geometry management //
    // ------------------- //

    /**
     * empty all geographic objects in a theme.
     * @throws SQLException
     * @throws VeltarelException
     */
    public void empty()
            throws SQLException, VeltarelException {
        // Labels are emptied through their own empty method, then super.truncate is called
        // directly. Calling this.truncate would walk the labels a second time.
        LabelFeatureClass[] allLabels = this.getAllLabels();
        for (int i = 0; i < allLabels.length; i++) {
            allLabels[i].empty();
        }
        super.truncate();
    }

    /**
     * @see veltarel.feature.AbstractFeatureClass#getFeature(long)
     */
    public Feature getFeature(long featureId) {
        // Maps the class type code to a feature wrapper: 'E' and 'P' give point features, and 'R',
        // 'W' and 'X' give polygon features. 'D' and any code not listed return null.
        GeometryFeature feat = null;

        // depending on feature type
        switch (this.getType()) {
            case 'C':
                feat = new CollectionFeature(this, featureId);
                break;
            case 'D':
                feat = null;
                break;
            case 'E':
                feat = new PointFeature(this, featureId);
                break;
            case 'L':
                feat = new LineFeature(this, featureId);
                break;
            case 'P':
                feat = new PointFeature(this, featureId);
                break;
            case 'R':
                feat = new PolygonFeature(this, featureId);
                break;
            case 'W':
                feat = new PolygonFeature(this, featureId);
                break;
            case 'X':
                feat = new PolygonFeature(this, featureId);
                break;
        }

        return feat;
    }

    /**
     * Inserts a new point feature in this feature class.
     * @return The new point feature.
     * @throws SQLException
     */
    public Feature insertFeature()
            throws SQLException {
        return veltarel.feature.PointFeature.insert(this);
    }
    /**
     * Checks whether this feature class contains features.
     * @return <code>false</code> iff no features exist.
     * @throws SQLException
     */
    public boolean existsFeatures() throws SQLException {
        return super.hasFeatures();
    }

    /**
     * Creates a perimeter for this feature class from an existing perimeter,
     * extended by the topology surfaces and optionally buffered.
     * @param perimeterId Id of the existing perimeter.
     * @param keepHoles Whether holes are kept.
     * @param bufferDist Buffer distance; no buffering if not positive.
     * @return The resulting perimeter, or null if there is no geometry.
     */
    public veltarel.dictionary.TbPerimeter createPerimeter(long perimeterId, boolean keepHoles, double bufferDist)
            throws SQLException, SpatialException, veltarel.util.VeltarelException {
        // Possible outcomes: null when the source perimeter has no geometry or topology processing
        // leaves none. A new perimeter when the class has area topology, buffering is requested or
        // holes are dropped. Otherwise the source perimeter itself is returned and no new row is
        // created.
        veltarel.dictionary.TbPerimeter perimeter = new veltarel.dictionary.TbPerimeter(perimeterId);
        veltarel.spatial.JGeometry jperimeter = perimeter.getGeometry();
        if (jperimeter == null) {
            return null;
        }

        // buffer with topology
        veltarel.topology.topoex.Topology topo = Topology.getTopology(this);
        boolean hasTopology = topo != null;
        if (hasTopology) {
            // Job ids 1 and -1 skip the job perimeter shortcut and go straight to the surface
            // union.
            int actId = Job.getActId();
            boolean equalDbPerimeter = false;
            if (actId != 1 && actId != -1) {
                Job job = new Job(actId);
                // perimeter of the current job
                STRUCT jobPerimeter = job.getPerimeter();
                if (jobPerimeter != null) {
                    // check if this perimeter is already the perimeter of the
                    // current job
                    PreparedStatement stmt = null;
                    ResultSet rset = null;
                    try {
                        stmt = DbConn.getConnection().prepareStatement("SELECT SDO_EQUAL(T.geom, ?) FROM TB_PERIMETER T WHERE id = ?");
                        stmt.setObject(1, jobPerimeter);
                        stmt.setLong(2, perimeterId);
                        rset = stmt.executeQuery();
                        if (rset.next()) {
                            // SDO_EQUAL answers with the text TRUE or FALSE. If there is no row
                            // for perimeterId, the flag stays false.
                            equalDbPerimeter = "TRUE".equalsIgnoreCase(rset.getString(1));
                        }
                    } finally {
                        if (rset != null) {
                            rset.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                }

                if (equalDbPerimeter) {
                    Statement stmt = null;
                    ResultSet rset = null;
                    try {
                        stmt = DbConn.getConnection().createStatement();
                        // When the given perimeter equals the job perimeter, the stored job
                        // perimeter for this topology is reused as it is, and bufferDist is not
                        // applied on this path. If there is no row, processing falls through to
                        // the surface union.
                        rset = stmt.executeQuery("SELECT T.geom FROM TB_JOB_PERIMETER T WHERE job_id=" + actId + " AND topo_id=" + topo.getId());
                        if (rset.next()) {
                            JGeometry jg = new JGeometry(JGeometry.load((STRUCT) rset.getObject(1)));
                            if (!keepHoles) {
                                jg = jg.removeHoles();
                            }
                            return TbPerimeter.create(jg);
                        }
                    } finally {
                        if (rset != null) {
                            rset.close();
                        }
                        if (stmt != null) {
                            stmt.close();
                        }
                    }
                }
            }

            // check if the perimeter intersects the covered areas
            // Topology surfaces that overlap, are covered by, lie inside, contain or equal the
            // perimeter are merged into it.
            ArrayList fids = Spatial.getRelatedFeatures(topo.getSurfaceFC(), jperimeter, "OVERLAPBDYINTERSECT+COVEREDBY+INSIDE+CONTAINS+EQUAL");
            long[] fids2 = new long[fids.size()];
            for (int i = 0; i < fids.size(); i++) {
                fids2[i] = ((Long) fids.get(i)).longValue();
            }

            // if the geometry has an intersection
            if (fids2.length > 0) {
                // union with the related topology surfaces
                STRUCT struct = JGeometry.store(jperimeter, DbConn.getConnection());
                // Unions are chained: the first surface is merged with the original perimeter, and
                // each later one with the previous result. Three related surfaces cost three
                // store, union and load round trips.
                STRUCT sttopo = Spatial.unionSurfacesWithTolerance((PolygonFeatureClass) topo.getSurfaceFC(), fids2[0], struct);
                jperimeter = new JGeometry(JGeometry.load(sttopo));

                for (int i = 1; i < fids2.length; i++) {
                    struct = JGeometry.store(jperimeter, DbConn.getConnection());
                    sttopo = Spatial.unionSurfacesWithTolerance((PolygonFeatureClass) topo.getSurfaceFC(), fids2[i], struct);
                    jperimeter = new JGeometry(JGeometry.load(sttopo));
                }

                // clean up the faces
                jperimeter = jperimeter.cleanUp(topo.getSurfaceFC().getTolerance(), 4);
            }

            // if we got an empty perimeter
            if (jperimeter == null) {
                return null;
            }
        }

        // remove holes
        if (!keepHoles) {
            // On the topology path holes are removed after the union, so holes contributed by the
            // surfaces are removed too.
            jperimeter = jperimeter.removeHoles();
        }

        // buffer the perimeter
        if (bufferDist > 0) {
            // _buffer is set on this instance before expand is called with it, and it stays set
            // afterwards. The geometry is rounded and linearized before storing and again after
            // expanding, then purified with this class's tolerance.
            jperimeter = jperimeter.round(3).linearize(_tolerance);
            this._buffer = bufferDist;
            STRUCT struct = JGeometry.store(jperimeter, DbConn.getConnection());
            struct = JobPerimeter.expand(this, struct);
            // round and clean the buffered perimeter
            jperimeter = new JGeometry(JGeometry.load(struct));
            jperimeter = jperimeter.round(3).linearize(_tolerance).purify(_tolerance);
        }

        // now convert the perimeter int the output geometry
        if (hasTopology) {
            // With topology a new perimeter is always created, even when no surface was related
            // and the geometry is unchanged.
            perimeter = veltarel.dictionary.TbPerimeter.create(jperimeter);
        } else if (bufferDist > 0 || !keepHoles) {
            // instead of replacing existing perimeter we need to create a
            // new one here
            perimeter = veltarel.dictionary.TbPerimeter.create(jperimeter);
        }

        return perimeter;
    }
}
