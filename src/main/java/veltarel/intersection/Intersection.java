package veltarel.intersection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.ARRAY;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbIntersection;
import veltarel.dictionary.TbRelations;
import veltarel.dictionary.TbStateIntersection;
import veltarel.dictionary.TbTopic;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.feature.FeatureException;
import veltarel.feature.IFClassGroup;
import veltarel.feature.rule.Rule;
import veltarel.feature.table.AbstractFeatureTable;
import veltarel.feature.table.FeatureTable;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.management.Structure;
import veltarel.math.Real;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;
import veltarel.versioning.Job;

/**
 * Creates an Intersection between two FeatureClasses <br>
 * 
 * first FeatureClass is intersected against the second FeatureClass and
 * intersection FeatureClass is created.
 * 
 */
public class Intersection implements IFClassGroup {

    /**
     * polygon-polygon intersection type
     */
    public final static String INTERSECTION_TYPE_SURFACE_SURFACE = "OO";

    /**
     * polygon-line intersection type
     */
    public final static String INTERSECTION_TYPE_SURFACE_LINE = "OL";

   /**
    *  helper for line-polygon intersection type
    */
    public final static String WRONG_INTERSECTION_TYPE_SURFACE_LINE = "LO";

    /**
     * line-line intersection type
     */
    public final static String INTERSECTION_TYPE_LINE_LINE = "LL";

    /**
     * polygon-point intersection type
     */
    public final static String INTERSECTION_TYPE_SURFACE_POINT = "OP";

   /**
    *  helper for point-polygon intersection type
    */
    public final static String WRONG_INTERSECTION_TYPE_SURFACE_POINT = "PO";

    /**
     * line-point intersection type
     */
    public final static String INTERSECTION_TYPE_LINE_POINT = "LP";

   /**
    *  helper for point-line intersection type
    */
    public final static String WRONG_INTERSECTION_TYPE_LINE_POINT = "PL";

    /**
     * extension of intersection feature classes which contain errors
     */
    public final static String INTERSECTION_ERROR_SURFACES_EXTENSION = "_TSER";

    // attributes from the intersection repository (table TB_INTERSECTION)
    /**
     * ID of this intersection
     */
    private int _id = -1;
    /**
     * name of result intersection FeatureClass
     */
    private String _intersFeatureClassName = "";
    /**
     * caption of result intersection FeatureClass
     */
    private String _intersFeatureClassCaption = "";
    /**
     * name of this intersection
     */
    private String _intersName = "";
    /**
     * caption of this intersection
     */
    private String _intersCaption = "";
    /**
     * type of this intersection
     */
    private String _intersType = "";

    /**
     * tolerance in which first FeatureClass is POSITIONALY adjust against second
     * FeatureClass
     */
    private double _tolerance = 0.005;

    /**
     * tolerance for the difference of nominal area values from primary and
     * secondary FeatureClass, which should be enclosed in intersection
     */
    private double _toleranceAreaNominal = 0.5;

    /**
     * secondary FeatureClass should be adjusted agains primary FeatureClass
     * when 1 This is knows as NOT POSITIONALY adjust
     */
    private int _adjustSecond = 0;

    /**
     * where Clause which specifies features in second FeatureClass which won't
     * be adjusted agains primary FeatureClass
     */
    private String _adjustSpecification = "";

    /**
     * where Clause for primary FeatureClass. Can't begin with VELTAREL
     * keyword!!
     */
    private String _whereClausePrim = "";
    /**
     * where Clause for secondary FeatureClass. Can't begin with VELTAREL
     * keyword!!
     */
    private String _whereClauseSec = "";

    /**
     * job id of primary FeatureClass
     */
    private int _primJobID = 1;
    /**
     * job id of secondary FeatureClass
     */
    private int _secJobID = 1;

    /**
     * should geometry of result features be stored in result FeatureClass
     */
    private int _storeGeometry = 1;

    /**
     * update statement for primary FeatureClass
     */
    private String _primUpdateStatement = null;
    /**
     * update statement for secondary FeatureClass
     */
    private String _secUpdateStatement = null;

    /**
     * buffer area appended to area nominal of primary FeatureClass
     */
    private double _bufferSelectionPrimFC = 0.001;

    /**
     * by default do not create spatial index on intersection feature class
     */
    private boolean _createSpatialIndex = false;

    /**
     * Job of intersection created by this class
     */
    private Job _job;

    /*****************************************************************************
     * private variables
     ******************************************************************************/
    /**
     * primary FeatureClass of this intersection
     */
    private FeatureClass _primFC = null;
    /**
     * secondary FeatureClass of this intersection
     */
    private FeatureClass _secFC = null;

    /**
     * constructor
     * 
     * @param name
     *            name of intersection
     * @throws SQLException
     * @throws VeltarelException 
     */
    public Intersection(String name) throws SQLException, VeltarelException {
        // The name is the lookup key. getAllAttributes fills the stored fields from the repository
        // row of that name.
        _intersName = name;
        getAllAttributes();
    }

    /**
     * constructor
     * @param primFeatureClassName name of primary FeatureClass
     * @param secFeatureClassName name of secondary FeatureClass
     * @param intersFeatureClassName name of result intersection FeatureClass
     * @param intersFeatureClassCaption caption of result intersection
     * FeatureClass
     * @param intersName name of this intersection
     * @param intersCaption caption of this intersection
     * @param whereClausePrim where Clause for primary FeatureClass. Can't begin
     * with VELTAREL keyword!!
     * @param whereClauseSec where Clause for secondary FeatureClass. Can't
     * begin with VELTAREL keyword!!
     * @param adjustSecond secondary FeatureClass should be adjusted against
     * primary FeatureClass when 1 This is knows as NOT POSITIONALY adjusting
     * @param toleranceAreaNominal tolerance for the difference of nominal area
     * values from primary and secondary FeatureClass, which should be enclosed
     * in intersection
     * @param adjustSpecification where Clause which specifies features in
     * second FeatureClass which won't be adjusted agains primary FeatureClass
     * @param primJobId job id of primary FeatureClass
     * @param secJobId job id of secondary FeatureClass
     * @param storeGeometry should geometry of result features be stored in
     * result FeatureClass
     * @param primUpdateStatement update statement for primary FeatureClass
     * @param secUpdateStatement update statement for secondary FeatureClass
     * @param bufferSelectionPrimFC buffer area appended to area nominal of
     * primary FeatureClass
     * @throws SQLException
     * @throws FeatureException
     * @throws ManagementException
     * @throws IntersectionException
     * @throws VeltarelException
     */
    private Intersection(String primFeatureClassName,
            String secFeatureClassName, String intersFeatureClassName,
            String intersFeatureClassCaption, String intersName,
            String intersCaption, String whereClausePrim,
            String whereClauseSec, int adjustSecond,
            double toleranceAreaNominal, String adjustSpecification,
            int primJobId, int secJobId, int storeGeometry,
            String primUpdateStatement, String secUpdateStatement, double bufferSelectionPrimFC)
            throws SQLException, FeatureException, ManagementException,
            IntersectionException, VeltarelException {

        // _intersType is not a parameter; it stays empty until getType derives it from these two
        // classes during create().
        _primFC = (FeatureClass) AbstractFeatureClass
                .forName(primFeatureClassName);
        _secFC = (FeatureClass) AbstractFeatureClass
                .forName(secFeatureClassName);
        // Stored in upper case. The class lookup, the relation rows and the error class name all
        // use this form.
        _intersFeatureClassName = intersFeatureClassName.toUpperCase();
        _intersFeatureClassCaption = intersFeatureClassCaption;
        _intersName = intersName;
        _intersCaption = intersFeatureClassCaption;
        _intersCaption = intersCaption; // intersection caption
        _whereClausePrim = whereClausePrim;
        _whereClauseSec = whereClauseSec;
        _adjustSecond = adjustSecond;
        _toleranceAreaNominal = toleranceAreaNominal;
        _adjustSpecification = adjustSpecification;
        _primJobID = primJobId;
        _secJobID = secJobId;
        _storeGeometry = storeGeometry;
        _primUpdateStatement = primUpdateStatement;
        _secUpdateStatement = secUpdateStatement;
        _bufferSelectionPrimFC = bufferSelectionPrimFC;
    }

    /**
     * check whether featureClass is contained in or used as intersection
     * 
     * @param featureClass
     * @return boolean
     * @throws SQLException
     */
    public static boolean containsAny(AbstractFeatureClass featureClass)
            throws SQLException {
        // ROWNUM<=1 with the FIRST_ROWS hint stops at the first match, since only existence
        // matters. The upper-cased name is bound to both the primary and the secondary column.
        String sql = "select /*+ FIRST_ROWS (1) */ name from tb_intersection where ROWNUM<=1 AND (F_CLASS_NAME_SEC=? or F_CLASS_NAME_PRIM=?)";

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        int col = 0;
        try {
            pstmt = DbConn.getConnection().prepareStatement(sql);
            String FCName = featureClass.getName().toUpperCase();
            pstmt.setString(++col, FCName);
            pstmt.setString(++col, FCName);
            rset = pstmt.executeQuery();

            // True when at least one intersection uses the class as primary or secondary.
            return rset.next();
        } finally {
            // Close failures are ignored so they never replace the result or an exception already
            // in flight.
            try {
                if (rset != null)
                    rset.close();
            } catch (SQLException ignore) {
            }
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * is featureClass used as intersection
     * 
     * @param featureClass
     * @return boolean
     * @throws SQLException
     */
    public static boolean isIntersectionFC(AbstractFeatureClass featureClass)
            throws SQLException {
        // Checks the result column only. A class used as primary or secondary does not count here;
        // see containsAny.
        String sql = "select /*+ FIRST_ROWS (1) */ name from tb_intersection where ROWNUM<=1 AND F_CLASS_NAME_INTER=?";

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        int col = 0;
        try {
            pstmt = DbConn.getConnection().prepareStatement(sql);
            pstmt.setString(++col, featureClass.getName().toUpperCase());
            rset = pstmt.executeQuery();

            return rset.next();
        } finally {
            try {
                if (rset != null)
                    rset.close();
            } catch (SQLException ignore) {
            }
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException ignore) {
            }
        }
    }

    /**
     * get all intersections for given feature class
     * 
     * @param featureClass
     * @return
     * @throws SQLException
     * @throws VeltarelSqlException
     */
    public static List getIntersectionsFor(AbstractFeatureClass featureClass)
            throws SQLException, VeltarelSqlException {
        ArrayList list = new ArrayList();
        // Unlike containsAny, the name is bound as given, not upper-cased, and every matching
        // intersection is returned.
        String sql = "select name from tb_intersection "
                + "where F_CLASS_NAME_SEC =  ? or F_CLASS_NAME_PRIM = ?";

        // Prepared outside the try, so a failure here propagates as a plain SQLException rather
        // than the wrapped one below.
        PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);

        try {
            pstmt.setString(1, featureClass.getName());
            pstmt.setString(2, featureClass.getName());
            ResultSet rs = pstmt.executeQuery();
            try {
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            // Wraps the error together with the SQL text.
            throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
        } finally {
            pstmt.close();
        }

        return list;
    }

    /**
     * public api for creating a Intersection. First creates intersection
     * (feature classes and triggers), then inserts intersection in tb_intersection
     * 
     * @param primFeatureClassName
     *            name of primary FeatureClass
     * @param secFeatureClassName
     *            name of secondary FeatureClass
     * @param intersFeatureClassName
     *            name of result intersection FeatureClass
     * @param intersFeatureClassCaption
     *            caption of result intersection FeatureClass
     * @param intersName
     *            name of this intersection
     * @param intersCaption
     *            caption of this intersection
     * @param whereClausePrim
     *            where Clause for primary FeatureClass. Can't begin with
     *            VELTAREL keyword!!
     * @param whereClauseSec
     *            where Clause for secondary FeatureClass. Can't begin with
     *            VELTAREL keyword!!
     * @param adjustSecond
     *            secondary FeatureClass should be adjusted against primary
     *            FeatureClass whe 1. This is knows as NOT POSITIONALY
     *            adjusting
     * @param toleranceAreaNominal
     *            tolerance for the difference of nominal area values from
     *            primary and secondary FeatureClass, which should be enclosed
     *            in intersection
     * @param adjustSpecification
     *            where Clause which specifies features in second FeatureClass
     *            which won't be adjusted agains primary FeatureClass
     * @param primJobId
     *            job id of primary FeatureClass
     * @param secJobId
     *            job id of secondary FeatureClass
     * @param storeGeometry
     *            should geometry of result features be stored in result
     *            FeatureClass
     * @param states
     *            states associated with the intersection
     * @param primUpdateStatement
     *            update statement for primary FeatureClass
     * @param secUpdateStatement
     *            update statement for secondary FeatureClass
     * @param bufferSelectionPrimFC
     *          buffer area appended to area nominal of primary FeatureClass
     * @return id of the created intersection
     * @throws SQLException
     * @throws FeatureException
     * @throws ManagementException
     * @throws IntersectionException
     * @throws VeltarelException
     */
    public static int createIntersection(String primFeatureClassName,
            String secFeatureClassName, String intersFeatureClassName,
            String intersFeatureClassCaption, String intersName,
            String intersCaption, String whereClausePrim,
            String whereClauseSec, int adjustSecond,
            double toleranceAreaNominal, String adjustSpecification,
            int primJobId, int secJobId, int storeGeometry, ARRAY states, 
            String primUpdateStatement, String secUpdateStatement, double bufferSelectionPrimFC)
            throws SQLException, FeatureException, ManagementException,
            IntersectionException, VeltarelException {

        // The private constructor only stores the arguments. Nothing is written to the database
        // until create().
        Intersection intersection = new Intersection(primFeatureClassName,
                secFeatureClassName, intersFeatureClassName,
                intersFeatureClassCaption, intersName, intersCaption,
                whereClausePrim, whereClauseSec, adjustSecond,
                toleranceAreaNominal, adjustSpecification, primJobId,
                secJobId, storeGeometry, primUpdateStatement, secUpdateStatement, bufferSelectionPrimFC);
        // create() assigns _id from the tb_intersection insert, so it has to run before the states
        // are inserted under that id.
        intersection.create();

        // insert states
        TbStateIntersection.insert(intersection._id, states);

        return intersection._id;
    }

    @Override
    public AbstractFeatureClass[] getRelatedClasses() {
        // An intersection reports no related classes; this is always an empty array.
        AbstractFeatureClass aClasses[] = {};
        return aClasses;
    }

    /**
     * deletes <code>Intersection</code> with its topic and feature classes,
     * its entry in tb_intersection, its relations and its states
     * 
     * @param intersName
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void dropIntersection(String intersName) throws SQLException,
            VeltarelException {

        // The stored attributes are loaded by name first, because drop() needs the result class
        // name and the id.
        Intersection intersection = new Intersection(intersName);
        intersection.drop();
    }

    /**
     * Get name of primary feature class
     * @return name
     */
    public String getPrimFeatureClassName() {
        return _primFC.getName();
    }

    /**
     * Get ID of primary feature class
     * @return id
     */
    public int getPrimFeatureClassID() {
        return _primFC.getId();
    }

    /**
     * Get name of secondary feature class
     * @return name
     */
    public String getSecFeatureClassName() {
        return _secFC.getName();
    }

    /**
     * Get name of intersection
     * @return name
     */
    public String getIntersectionName() {
        return _intersName;
    }

    /**
     * Get caption of intersection
     * @return name
     */
    public String getIntersectionCaption() {
        return _intersCaption;
    }

    /**
     * Get name of intersection feature class
     * @return name
     */
    public String getIntersFeatureClassName() {
        return _intersFeatureClassName;
    }

    /**
     * Get type of intersection
     * @return name
     */
    public String getIntersType() {
        return _intersType;
    }

    /**
     * Get tolerance of nominal area
     * @return tolerance
     */
    public double getToleranceAreaNominal() {
        return _toleranceAreaNominal;
    }

    /**
     * get buffer selection primary fc
     * 
     * @return
     */
    public double getBufferSelectionPrimFC() {
        return _bufferSelectionPrimFC;
    }
    
    /**
     * Get should secondary FeatureClass be adjusted against primary
     * @return adjust second
     */
    public int getAdjustSecond() {
        return _adjustSecond;
    }

    /**
     * Get where Clause for primary feature class
     * @return where clause
     */
    public String getWhereClausePrim() {
        // Null and empty are both returned as null, so callers test for only one no-filter value.
        return (_whereClausePrim != null && _whereClausePrim.length() > 0) ? _whereClausePrim
                : null;
    }

    /**
     * Get where Clause for secondary feature class
     * @return where clause
     */
    public String getWhereClauseSec() {
        // Same rule as the primary clause: empty becomes null.
        return (_whereClauseSec != null && _whereClauseSec.length() > 0) ? _whereClauseSec
                : null;
    }

    /**
     * Get where Clause which specifies features in second feature class which
     * won't be adjusted agains primary feature class
     * @return where clause
     */
    public String getWhereClauseExcludeAdjust() {
        // Returned as stored. Unlike the two clauses above, an empty string is not turned into
        // null.
        return _adjustSpecification;
    }

    /**
     * Get job id of primary feature class
     * @return jobId
     */
    public int getJobIDPrim() {
        return _primJobID;
    }

    /**
     * Get job id of secondary feature class
     * @return jobId
     */
    public int getJobIDSec() {
        return _secJobID;
    }

    /**
     * Get job
     * @return job
     */
    public Job getJob() {
        return _job;
    }

    /**
     * Get the id of 'this' intersection
     * @return id
     */
    public int getID() {
        return _id;
    }

    /**
     * Assign a job to 'this' intersection
     * @param jobId
     */
    public void setJob(int jobId) {
        // Replaces any previous job; only the id comes from the caller.
        _job = new Job(jobId);
    }

    /**
     * Should geometry of result features be stored in result feature class
     * @return geometry
     */
    public int getStoreGeometry() {
        return _storeGeometry;
    }

    /**
     * Get update statement for primary feature class
     * @return stmt
     */
    public String getPrimUpdateStatement() {
        return _primUpdateStatement;
    }

    /**
     * Get update statement for secondary feature class
     * @return stmt
     */
    public String getSecUpdateStatement() {
        return _secUpdateStatement;
    }

    /**
     * Get tolerance
     * @return tolerance
     */
    public double getTolerance() {
        // 0.005 until create derives it from the classes or getAllAttributes reads the stored
        // value.
        return _tolerance;
    }

    /**
     * Should spatial index on intersection feature class be created or not
     * @param createSpatialIndex
     */
    public void setCreateSpatialIndex(boolean createSpatialIndex) {
        this._createSpatialIndex = createSpatialIndex;
    }

    /**
     * Should spatial index on intersection feature class be created or not
     * @return
     */
    public boolean getCreateSpatialIndex() {
        return this._createSpatialIndex;
    }

    /**
     * Get error class name
     * @return name
     */
    public String getErrorClassName() {
        // The default name is the result class name plus _TSER. Above 25 characters it is rebuilt
        // from at most 10 characters of each class name, giving at most 25. Example: primary
        // BUILDINGS_MAIN and secondary ZONES give BUILDINGS_ZONES_TSER. getType may swap the
        // classes, so the short form depends on the order after that swap.
        String retStr = _intersFeatureClassName
                + INTERSECTION_ERROR_SURFACES_EXTENSION;
        if (retStr.length() > 25) {
            String primName = _primFC.getName();
            String secName = _secFC.getName();
            retStr = primName.substring(0, Math.min(10, primName.length()))
                    + secName.substring(0, Math.min(10, secName.length()))
                    + INTERSECTION_ERROR_SURFACES_EXTENSION;
        }
        return retStr;
    }

    /**
     * create intersection and insert it into tb_intersection
     * 
     * @throws SQLException
     * @throws FeatureException
     * @throws ManagementException
     * @throws IntersectionException
     * @throws VeltarelException
     */
    private void create() throws SQLException, FeatureException,
            ManagementException, IntersectionException, VeltarelException {

        // create intersection feature class (also create intersection error
        // class) and other dependencies
        preIntersection(false);
        // Built only after preIntersection has set _intersType, the final class order and the
        // tolerance.
        TbIntersection tbIntersection = new TbIntersection(this);
        // Links each source class FID to its key column in the result class. After a swap in
        // getType, the primary here is the swapped one.
        TbRelations.insertRelation(_primFC.getName(), "FID", _intersFeatureClassName, "FID_PRIM", "L");
        TbRelations.insertRelation(_secFC.getName(), "FID", _intersFeatureClassName, "FID_SEC", "L");

        // insert intersection into tb_intersection
        _id = tbIntersection.insertIntoTBIntersection();
    }

    /**
     * Creates a result FeatureClass here. Also adds few rules on it
     * 
     * @throws SQLException
     * @throws ManagementException
     * @throws IntersectionException
     * @throws FeatureException
     * @throws VeltarelException
     */
    private FeatureClass createIntersectionFeatureClass(String featureClassType)
            throws SQLException, ManagementException, IntersectionException,
            FeatureException, VeltarelException {

        AbstractFeatureClass afc = null;
        FeatureClass intersectionFeatureClass = null;

        // check if feature class with given name and given topic already exists
        afc = AbstractFeatureClass.forName(_intersFeatureClassName);
        // An existing class of this name is reused only when it already sits in this
        // intersection's topic. It is then left untouched and null is returned. In any other topic
        // it fails with 20159.
        if (afc != null) { // feature class with given name already exists
            if (_intersName.equalsIgnoreCase(afc.getTopicName())) {
                /**
                 * feature class with given name already exist and is in correct
                 * topic --> old intersection topic is taken
                 */
            } else {
                // feature class with given name already exist, but it is in
                // different topic
                throw new IntersectionException(VeltarelExceptionCode
                        .getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_OF_INTERSECTION_EXISTS, _intersFeatureClassName));
            }
        } else { // feature class does not exist yet

            /**
             * check primaryFeatureClass and secondaryFeatureClass if they are
             * compatible. If both classes don't have the same SRID or the same
             * dimensions, Intersection can't be created. SRID for intersection
             * is taken from primary feature class
             */
            int currentSRID = _primFC.getSRID();
            // Both classes must share one SRID. The result and error classes take the primary's.
            if (currentSRID != _secFC.getSRID()) {
                throw new DifferentSRIDException(
                        VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.DIFFERENT_SRID));
            }
            String intersectionSRID = FeatureTable.DEFAULT_SRID;
            // SRID 0 falls back to the feature table default instead of being written as 0.
            if (currentSRID != 0)
                intersectionSRID = Integer.toString(currentSRID);

            // Dimensions must match as well, and the result classes take the primary's.
            if (_primFC.getDimensions() != _secFC.getDimensions()) {
                throw new DifferentDimException(
                        VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.DIFFERENT_DIMENSIONS));
            }

            // set tolerance to intersection FeatureClass
            _tolerance = setTolerance(_primFC, _secFC);

            // create intersection feature class
            FeatureClassTemplate intersectionTemplate = new FeatureClassTemplate(
                    _intersFeatureClassName, _intersFeatureClassCaption,
                    _intersName, featureClassType, -1, _primFC.getDimensions(),
                    _tolerance, intersectionSRID,
                    FeatureTable.DEFAULT_SPATIAL_MASK,
                    FeatureTable.DEFAULT_SPATIAL_MAX_X,
                    FeatureTable.DEFAULT_SPATIAL_MAX_Y,
                    FeatureTable.DEFAULT_SPATIAL_MAX_Z,
                    FeatureTable.DEFAULT_SPATIAL_MIN_X,
                    FeatureTable.DEFAULT_SPATIAL_MIN_Y,
                    FeatureTable.DEFAULT_SPATIAL_MIN_Z, false, false);

            // add columns
            intersectionTemplate.addColumn("FID_Prim", "Number(10) not null");
            // Both source FIDs are mandatory, so every result row points at one feature of each
            // class.
            intersectionTemplate.addColumn("FID_Sec", "Number(10) not null");
            intersectionTemplate.addColumn("Area_nominal", "Number(20,8)");
            intersectionTemplate.addColumn("PRIM_1", "VARCHAR2(4000 CHAR)");
            intersectionTemplate.addColumn("PRIM_2", "VARCHAR2(4000 CHAR)");
            intersectionTemplate.addColumn("PRIM_3", "NUMBER(20,8)");
            intersectionTemplate.addColumn("SEC_1", "VARCHAR2(4000 CHAR)");
            intersectionTemplate.addColumn("SEC_2", "VARCHAR2(4000 CHAR)");
            intersectionTemplate.addColumn("SEC_3", "NUMBER(20,8)");
            intersectionTemplate
                    .addColumn("ATTRIBUTE_1", "VARCHAR2(4000 CHAR)");
            intersectionTemplate
                    .addColumn("ATTRIBUTE_2", "VARCHAR2(4000 CHAR)");
            intersectionTemplate
                    .addColumn("ATTRIBUTE_3", "VARCHAR2(4000 CHAR)");
            intersectionTemplate
                    .addColumn("ATTRIBUTE_4", "VARCHAR2(4000 CHAR)");
            intersectionTemplate.addColumn("JOB_ID", "NUMBER(10)");

            // The result class must exist before the error class template is built, because that
            // template takes its id as parent.
            intersectionFeatureClass = (FeatureClass) AbstractFeatureClass
                    .instantiate(intersectionTemplate);

            /**
             * error feature class has the same SRID and dimensions as
             * intersection feature class
             */
            FeatureClassTemplate errorFCTemplate = new FeatureClassTemplate(
                    getErrorClassName(),
                    _intersFeatureClassCaption
                            + " "
                            + PropertyFile.MESSAGES.getString("Error"),
                    _intersName, String.valueOf('C'),
                    intersectionFeatureClass.getId(),
                    _primFC.getDimensions(), _tolerance, intersectionSRID,
                    FeatureTable.DEFAULT_SPATIAL_MASK,
                    FeatureTable.DEFAULT_SPATIAL_MAX_X,
                    FeatureTable.DEFAULT_SPATIAL_MAX_Y,
                    FeatureTable.DEFAULT_SPATIAL_MAX_Z,
                    FeatureTable.DEFAULT_SPATIAL_MIN_X,
                    FeatureTable.DEFAULT_SPATIAL_MIN_Y,
                    FeatureTable.DEFAULT_SPATIAL_MIN_Z, false, false);
            // The error class keeps only the two source FIDs. The unique constraint below limits
            // it to one row per pair.
            errorFCTemplate.addColumn("FID_PRIM", "Number(10) not null");
            errorFCTemplate.addColumn("FID_SEC", "Number(10) not null");

            // create initial intersection error feature class
            FeatureClass errorFC = (FeatureClass) AbstractFeatureClass.instantiate(errorFCTemplate);

            Rule rule = null;

            // create rules on the intersection feature class
            // coordinate precision derived from tolerance
            int precision = Real.precision(_tolerance);

            // 1. for area intersection we have a validation rule and an
            // area nominal rule
            if (_intersType.compareTo(INTERSECTION_TYPE_SURFACE_SURFACE) == 0) {

                // The spatial variant also gets the coordinate precision derived from the
                // tolerance. The other variant takes only the error class name and the upper-cased
                // intersection name.
                if (Structure.isSpatialInstalled()) {
                    rule = new Rule(Rule.VALIDATE_INTERS_SURFACE_10G_Spatial);

                    rule.setParams(new String[] { getErrorClassName(),
                            _intersName.toUpperCase(), Integer.toString(precision) });
                } else {
                    rule = new Rule(Rule.VALIDATE_INTERS_SURFACE_10G);

                    rule.setParams(new String[] { getErrorClassName(),
                            _intersName.toUpperCase() });
                }

                intersectionFeatureClass.addRule(rule);

                // Surface results also get area_nominal filled by this rule, with the same
                // parameter 0 that getType uses for the source classes.
                rule = new Rule(Rule.CALC_AREA_NOMINAL);

                rule.setParams(new String[] { Integer.toString(0) });

                intersectionFeatureClass.addRule(rule);
            }
            // 2. for intersection of surface and line
            else if (_intersType.compareTo(INTERSECTION_TYPE_SURFACE_LINE) == 0) {

                // Line results get only a validation rule, and the intersection name is passed as
                // stored, not upper-cased. All other types get no rules at all.
                rule = new Rule(Rule.VALIDATE_INTERS_LINE_10G);

                rule.setParams(new String[] { getErrorClassName(),
                        _intersName });

                intersectionFeatureClass.addRule(rule);
            }

            // refresh rules
            intersectionFeatureClass.getFeatureTable().refreshRuleTriggers();

            // unique constraint for error FeatureClass
            SqlExecuter.executeSql("ALTER TABLE "
                    + errorFC.getName()
                    + " ADD CONSTRAINT "
                    + errorFC.getName()
                    + "_U UNIQUE (FID_PRIM, FID_SEC) ENABLE VALIDATE");

            errorFC.dropSpatialIndex();
        }
        // Null when an existing class was reused.
        return intersectionFeatureClass;
    }

    /**
     * delete intersection from tb_intersection delete all intersection tables
     * primary geometry is not deleted! delete also topic relations
     * 
     * @throws SQLException
     * @throws VeltarelException
     */
    private void drop() throws SQLException, VeltarelException {

        // The topic, together with the classes in it, is dropped before the repository row is
        // removed.
        if (TbTopic.topicExists(_intersName)) {
            // delete topic and all FeatureClasses, it tables and feature
            // relations are in
            TbTopic.dropTopic(_intersName);
        }

        // The id must be read before the row is deleted, because it keys the state rows removed
        // below.
        TbIntersection tbIntersection = new TbIntersection(_intersName);
        // get id
        _id = tbIntersection.getID();
        // delete from repository
        tbIntersection.deleteFromTBIntersection();

        // delete repositories
        TbRelations.deleteRelations(_intersFeatureClassName);
        // States are deleted only when a row with a valid id was found.
        if (_id > -1) {
          TbStateIntersection.delete(_id);
        }
    }

    /**
     * reads the attributes of the intersection whose name was given in the
     * constructor
     * 
     * @throws SQLException
     * @throws VeltarelException
     */
    private void getAllAttributes() throws SQLException, VeltarelException {

        // Reads the row stored under _intersName. The fields below are overwritten from it,
        // including the tolerance fixed at creation.
        TbIntersection tbIntersection = new TbIntersection(_intersName);
        tbIntersection.getIntersection();

        /*
         * set private variables
         */
        _adjustSecond = tbIntersection._adjustSecondFC;
        _intersCaption = tbIntersection._intersCaption;
        _adjustSpecification = tbIntersection._whereClauseExclude;
        _intersFeatureClassName = tbIntersection._interFeatureClassName;
        _intersType = tbIntersection._intersType;
        _primFC = (FeatureClass) AbstractFeatureClass
                .forName(tbIntersection._primFeatureClassName);
        _primJobID = tbIntersection._primJobID;
        _primUpdateStatement = tbIntersection._primUpdateStatement;
        _secFC = (FeatureClass) AbstractFeatureClass
                .forName(tbIntersection._secFeatureClassName);
        _secJobID = tbIntersection._secJobID;
        _secUpdateStatement = tbIntersection._secUpdateStatement;
        _storeGeometry = tbIntersection._storeGeometry;
        _tolerance = tbIntersection._tolerance;
        _toleranceAreaNominal = tbIntersection._toleranceAdjustAreaNominal;
        _whereClausePrim = tbIntersection._whereClausePrimFC;
        _whereClauseSec = tbIntersection._whereClauseSecFC;
        _bufferSelectionPrimFC = tbIntersection._bufferSelectionPrimFC;
        _id = tbIntersection._id;
    }

    /**
     * check if topic exists. If not create it
     * 
     * @param intersectionAlreadyGot -
     *            boolean true if intersection is already created. This is at
     *            the time when topology will be updated or at the time if
     *            intersection will be deleted
     * @throws VeltarelException
     * @throws SQLException
     */
    private void checkTopic(boolean intersectionAlreadyGot)
            throws VeltarelException, SQLException {

        // if topic does not yet exist it will be created
        if (!TbTopic.topicExists(TbIntersection.TOPIC_NAME)) {
            // All intersection topics hang under one common parent topic, which is created on
            // first use.
            TbTopic.createTopic(TbIntersection.TOPIC_NAME,
                    TbIntersection.TOPIC_NAME, null);
        }

        // if topic does not yet exist it will be created
        if (TbTopic.topicExists(_intersName)) {
            // An existing topic is accepted only when the intersection already exists. create()
            // passes false, so a name already used as a topic fails with 20158.
            if (!intersectionAlreadyGot) {
                throw new IntersectionException(VeltarelExceptionCode
                        .getErrorMessage(VeltarelExceptionCode.TOPIC_NAME_EXISTS, _intersName));
            }
        } else {
            // The new topic is named after the intersection and placed under the common parent.
            TbTopic.createTopic(_intersName, _intersCaption,
                    TbIntersection.TOPIC_NAME);
        }
    }

    /**
     * whether the feature class belongs to one of the initialized topologies
     * 
     * @param fcName
     *            name of feature class
     * @return boolean true if feature class belongs to an initialized topology
     * @throws SQLException
     * @throws VeltarelSqlException
     */
    protected boolean isFeatureTopology(String fcName) throws SQLException,
            VeltarelSqlException {

        // get topology names for initialized topologies
        String sql = "select name from TB_Topology where INITIALIZED = 1";

        // Prepared outside the try, so a failure here propagates unwrapped.
        PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
        try {
            ResultSet rs = pstmt.executeQuery();
            try {
                // fcName must already be upper case, since only the topology side is upper-cased.
                // Example: topology ROADS matches ROADS_TSUR and ROADS_TSER. The first match
                // returns at once.
                while (rs.next()) {
                    // get name of initialized topology
                    String topoName = rs.getString(1);

                    // if results (tsurface or tserfanes) contains name of
                    // feature class
                    if (((topoName + "_tsur")
                            .toUpperCase().compareTo(fcName) == 0)
                            || ((topoName + "_tser")
                                    .toUpperCase().compareTo(fcName) == 0))
                        return true;
                }
            } finally {
                rs.close();
            }
        } catch (SQLException e) {
            throw new VeltarelSqlException(e.getMessage(), sql, e
                    .getErrorCode());
        } finally {
            pstmt.close();
        }
        return false;
    }

    /**
     * this method makes that process of creation of topology is intercepted
     * here.
     * 
     * @param intersectionAlreadyGot
     *            boolean if intersection is already created when it is updated
     * @throws SQLException
     * @throws VeltarelException
     */
    private void preIntersection(boolean intersectionAlreadyGot)
            throws SQLException, VeltarelException {

        // getType must run first. It sets _intersType and may swap the primary and secondary
        // class, and both are read when the topic and the result class are created.
        String featureClassType = getType();
        checkTopic(intersectionAlreadyGot);
        createIntersectionFeatureClass(featureClassType);
    }

    /**
     * Determines the intersection type from the types of primary and secondary
     * feature class, switching them where needed, and returns the geometry
     * type of the result intersection feature class.
     * 
     * @throws SQLException
     * @throws VeltarelException
     * @throws VeltarelSqlException
     * @throws ManagementException
     */
    private String getType() throws SQLException, VeltarelException,
            VeltarelSqlException, ManagementException {
        /**
         * for error class of type surface -- intersection surface - surface
         */
        String type = "";

        /**
         * for error class of interseciton surface - line but polygon is in
         * result intersection FeatureClass
         */
        String surfaceType = new String(new char[] { 'O' });

        /**
         * for error class of intersection surface - line but line is in result
         * intersection FeatureClass
         */

        String l_string = new String(new char[] { 'L' });

        /**
         * for not error class of type surface -- to store primary feature class
         * type
         */
        String primTypeOfFC = "";

        /**
         * for not error class of type surface -- to store secondary feature
         * class type
         */
        String secTypeOfFC = "";

        // found out type of primary FeatureClass
        /* prefer polygon above all other types! */
        if (_primFC.instanceOf('S')) {
            primTypeOfFC = new String(new char[] { 'O' });
        } else if (_primFC.instanceOf('I')) {
            primTypeOfFC = new String(new char[] { 'L' });
        } else { /* other primary feature class types */
            primTypeOfFC = new String(new char[] { _primFC.getType() });
        }

        // found out type of secondary FeatureClass
        /* prefer polygon above all other types! */
        if (_secFC.instanceOf('S')) {
            secTypeOfFC = new String(new char[] { 'O' });
        } else if (_secFC.instanceOf('I')) {
            secTypeOfFC = new String(new char[] { 'L' });
        } else if (_secFC.instanceOf('E')) {
            // Only the secondary class maps E to point P. A primary of that type keeps the letter
            // from getType().
            secTypeOfFC = new String(new char[] { 'P' });
        } else { /* other secondary feature class types */
            secTypeOfFC = new String(new char[] { _secFC.getType() });
        }

        // define type of intersection
        _intersType = primTypeOfFC + secTypeOfFC;

        /*
         * switch primary and secondary feature class for intersection types
         * LO, PL and PO; they are transformed to OL, LP and OP respectively
         */
        if (_intersType.compareTo(WRONG_INTERSECTION_TYPE_SURFACE_LINE) == 0) {
            // After this, only OO, OL, LL, OP and LP remain. The reversed forms are turned into
            // these by swapping the classes. Example: a line primary and a surface secondary give
            // LO, which becomes OL with the surface as primary.
            _intersType = INTERSECTION_TYPE_SURFACE_LINE;
            switchIntersectionAttributes();
        } else if (_intersType
                .compareTo(WRONG_INTERSECTION_TYPE_LINE_POINT) == 0) {
            _intersType = INTERSECTION_TYPE_LINE_POINT;
            switchIntersectionAttributes();
        } else if (_intersType
                .compareTo(WRONG_INTERSECTION_TYPE_SURFACE_POINT) == 0) {
            _intersType = INTERSECTION_TYPE_SURFACE_POINT;
            switchIntersectionAttributes();
        }

        // in case when primary and secondary feature class are polygons
        if (_intersType.compareTo(INTERSECTION_TYPE_SURFACE_SURFACE) == 0) {
            // Surface-surface results are surfaces.
            type = surfaceType;

            /**
             * for not positionaly adjusted intersection add the area nominal
             * column and rule to both intersected FCs
             */
            if (_adjustSecond == 1) {
                // Only without positional adjustment do both source classes get an area_nominal
                // column and its rule.
                try {
                    // add new column
                    TbAttribute oneColumn = new TbAttribute(_primFC
                            .getFeatureTable().getName(),
                            "area_nominal", "number(20,8)", -1L,
                            "area_nominal", "", TbUnitType.getInstance()
                                    .getMajorUnitIdFromName(
                                            TbUnitType.UNIT_TYPE_AREA), true);
                    _primFC.getFeatureTable().addColumns(
                            new TbAttribute[] { oneColumn });
                } catch (SQLException ex) {
                    // Error code 942 is ignored here; any other SQL error is rethrown with its
                    // code.
                    if (ex.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS)
                        throw new VeltarelSqlException(ex.getMessage(), ex
                                .toString(), ex.getErrorCode());
                }

                try {
                    // add new column
                    TbAttribute oneColumn = new TbAttribute(_secFC
                            .getFeatureTable().getName(),
                            "area_nominal", "number(20,8)", -1L,
                            "area_nominal", "", TbUnitType.getInstance()
                                    .getMajorUnitIdFromName(
                                            TbUnitType.UNIT_TYPE_AREA), true);
                    _secFC.getFeatureTable()
                            .addColumns(new TbAttribute[] { oneColumn });
                } catch (SQLException ex) {
                    // Same handling as for the primary: 942 is ignored, anything else is rethrown.
                    if (ex.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS)
                        throw new VeltarelSqlException(ex.getMessage(), ex
                                .toString(), ex.getErrorCode());
                }
                
                Rule rule;

                // Parameter 0 matches the rule added to surface result classes in
                // createIntersectionFeatureClass.
                rule = new Rule(Rule.CALC_AREA_NOMINAL);

                rule.setParams(new String[] { Integer.toString(0) });

                _primFC.addRule(rule);

                rule = new Rule(Rule.CALC_AREA_NOMINAL);

                rule.setParams(new String[] { Integer.toString(0) });

                _secFC.addRule(rule);

                // refresh rules
                AbstractFeatureTable triggerFT1 = _primFC.getFeatureTable();
                AbstractFeatureTable triggerFT2 = _secFC.getFeatureTable();
                // Rules are created on each table before its triggers are refreshed, so the
                // refresh sees the new rule.
                triggerFT1.createRules(_primFC.getRules());
                triggerFT1.refreshRuleTriggers();
                triggerFT2.createRules(_secFC.getRules());
                triggerFT2.refreshRuleTriggers();
            }
        } else if (_intersType.compareTo(INTERSECTION_TYPE_SURFACE_LINE) == 0) {
            // in case when primary FC is polygon and secondary FC is line

            type = l_string;
        } else if (_intersType.compareTo(INTERSECTION_TYPE_LINE_LINE) == 0) {
            // in case when primary and secondary feature class are lines

            // lines cross in POINTS not lines
            type = new String(new char[] { 'P' });
        } else if (_intersType.compareTo(INTERSECTION_TYPE_SURFACE_POINT) == 0
                || _intersType.compareTo(INTERSECTION_TYPE_LINE_POINT) == 0) {
            // in case when primary FC is polygon or line and secondary
            // FC is POINT

            // polygon and point and line point FC intersection cross in POINTS
            type = new String(new char[] { 'P' });
        }

        // Empty for any combination not handled above.
        return type;
    }

    /**
     * switches primary and secondary FeatureClass attributes.
     */
    private void switchIntersectionAttributes() {
        // switch primary and secondary feature class
        FeatureClass fcTmp = _primFC;
        // Each pair is swapped together so that a class keeps its own where clause, update
        // statement and job id. Only these four pairs follow the classes; every other setting
        // keeps its position.
        _primFC = _secFC;
        _secFC = fcTmp;

        // switch primary and secondary feature class where Clauses
        String whereClauseTmp = _whereClausePrim;
        _whereClausePrim = _whereClauseSec;
        _whereClauseSec = whereClauseTmp;

        String updateStmtTmp = _primUpdateStatement;
        _primUpdateStatement = _secUpdateStatement;
        _secUpdateStatement = updateStmtTmp;
        // also switch jobs id
        int tmp = _primJobID;
        _primJobID = _secJobID;
        _secJobID = tmp;
    }

    /**
     * sets tolerance of second FeatureClass to primary FeatureClass tolerance
     * <br>
     * if tolerances of primary and second FeatureClass is the same use that one
     * if they are different take the smaller one
     * 
     * @return tol - the smaller tolerance
     */
    private double setTolerance(FeatureClass primFC, FeatureClass secFC) {

        double tolPrimFC = primFC.getTolerance();
        double tolSecFC = secFC.getTolerance();
        // The initial value is always replaced. Equal tolerances are kept, and different ones
        // yield the smaller. Example: 0.005 and 0.001 give 0.001.
        double tol = 0.0005;

        if (tolPrimFC != tolSecFC) {
            tol = (tolPrimFC < tolSecFC) ? tolPrimFC : tolSecFC;
        } else {
            tol = tolPrimFC;
        }

        return tol;
    }
}
