package veltarel.feature;

import java.sql.SQLException;
import java.util.List;

import veltarel.dictionary.FeatureClassNameAlreadyExistsException;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbPerimeter;
import veltarel.management.ManagementException;
import veltarel.spatial.SdoMetadata;
import veltarel.spatial.ValidateInvalidGeometryException;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Factory to create and to manipulate a feature class.
 *
 */
public class FeatureClassFactory {
    /**
     * Factory method to create a VeltaRel feature class.
     * @param className Name of the class to create.
     * @param caption Caption of the class.
     * @param topicName Topic name.
     * @param featureType Feature type code (first character).
     * @param parentClassId Identifier of the parent class.
     * @param dimensions Number of dimensions.
     * @param tolerance Tolerance.
     * @param srid Spatial reference system id.
     * @param spatialRelate Spatial relate string.
     * @param maxX Maximum value X.
     * @param maxY Maximum value Y.
     * @param maxZ Maximum value Z.
     * @param minX Minimum value X.
     * @param minY Minimum value Y.
     * @param minZ Minimum value Z.
     * @param isReadOnly 1 | 0.
     * @param objectAlreadyExists 1 | 0.
     * @return Generated <code>AbstractFeatureClass</code> instance.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static AbstractFeatureClass createFeatureClass(String className, String caption, String topicName,
            String featureType, int parentClassId, int dimensions, double tolerance,
            String srid, String spatialRelate,
            double maxX, double maxY,
            double maxZ, double minX,
            double minY, double minZ,
            int isReadOnly, int objectAlreadyExists)
            throws SQLException, VeltarelException {
        // Upper-cases the name, rejects a name that already exists, then builds the class from a
        // template. isReadOnly and objectAlreadyExists count as on only when they are exactly 1;
        // 0, -1 or 2 all mean off.
        // A null className throws here. The upper-cased name is what gets checked and stored, so
        // "roads" and "ROADS" collide.
        className = className.toUpperCase();

        // check for existing class
        if (TbDictionary.existsFeatureClass(className)) {
            // A duplicate name fails before anything is created.
            throw new FeatureClassNameAlreadyExistsException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.CLASS_NAME_EXISTS, className));
        }

        // create the feature class
        return AbstractFeatureClass.instantiate(new FeatureClassTemplate(className,
                                                                                      caption,
                                                                                      topicName,
                                                                                      featureType,
                                                                                      parentClassId,
                                                                                      dimensions,
                                                                                      tolerance,
                                                                                      srid,
                                                                                      spatialRelate,
                                                                                      maxX, maxY,
                                                                                      maxZ, minX,
                                                                                      minY, minZ,
                                                                                      isReadOnly == 1,
                                                                                      objectAlreadyExists == 1));
    }

    /**
     * Factory method to create a VeltaRel feature class.
     * @param className Name of the class to create.
     * @param caption Caption of the class.
     * @param topicName Topic name.
     * @param featureType Feature type code (first character).
     * @param parentName Parent class name.
     * @param dimensions Number of dimensions.
     * @param tolerance Tolerance.
     * @param srid Spatial reference system id.
     * @param spatialRelate Spatial relate string.
     * @param maxX Max value X.
     * @param maxY Max value Y.
     * @param maxZ Max value Z.
     * @param minX Min value X.
     * @param minY Min value Y.
     * @param minZ Min value Z.
     * @param isReadOnly 1 | 0.
     * @param objectAlreadyExists 1 | 0.
     * @return Generated <code>AbstractFeatureClass</code> instance id.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int createFeatureClassAndGetId(String className, String caption,
                                                 String topicName, String featureType,
                                                 String parentName, int dimensions, double tolerance, String srid,
                                                 String spatialRelate,
                                                 double maxX, double maxY,
                                                 double maxZ, double minX,
                                                 double minY, double minZ,
                                                 int isReadOnly, int objectAlreadyExists)
            throws SQLException, VeltarelException {
        className = className.toUpperCase();
        int parentClassId = 0;
        // A null or empty parentName passes -1 as the parent id.
        AbstractFeatureClass parentClass = null;

        // get parent class id
        if (parentName != null && parentName.length() > 0) {
            parentClass = AbstractFeatureClass.forName(parentName);
        }

        // create the feature class
        AbstractFeatureClass afc =
                createFeatureClass(className, caption, topicName, featureType,
                                   (parentClass == null ? -1 : parentClass.getId()),
                                   dimensions, tolerance, srid, spatialRelate,
                                   maxX, maxY, maxZ, minX, minY, minZ, isReadOnly, objectAlreadyExists);
        AbstractFeatureClass.forName(className, true);

        // return the feature table id
        return afc.getId();
    }

    /**
     * Drops a VeltaRel geographic feature class.
     * @param className Name of the class to drop.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void dropFeatureClass(String className)
            throws SQLException, VeltarelException {
        // An unknown name does nothing.
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            afc.drop();
        }
    }

    /**
     * Empty a feature class.
     * @param className Name of the class to empty.
     * @throws SQLException
     * @throws ManagementException
     * @throws FeatureException
     * @throws VeltarelException
     */
    public static void emptyFeatureClass(String className)
            throws SQLException, ManagementException, FeatureException, VeltarelException {
        // A null or empty name fails, while an unknown non-empty name does nothing.
        if (className == null || className.length() == 0) {
            throw new FeatureException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.UNKNOWN_FEATURE_CLASS, className));
        }

        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            if (afc instanceof Compound) {
                ((Compound) afc).empty();
            } else {
                afc.truncate();
            }

            // Types 'T' and 'M' are excluded before the cast, so every other type must be a
            // FeatureClass. An existing index is dropped and rebuilt. createSpatialIndex(false)
            // first validates strictly with towardsOut off and throws on invalid geometry.
            if (afc.getType() != 'T' &&
                afc.getType() != 'M') {
                FeatureClass fc = (FeatureClass) afc;
                // if the feature class has a spatial index
                if (fc.existsSpatialIndex(false)) {
                    // drop the sdo_rtree spatial index
                    fc.dropSpatialIndex();
                    // re-create the sdo_rtree spatial index
                    fc.createSpatialIndex(false);
                }
            }
        }
    }

    /**
     * Add a column to feature class.
     * @param className Name of the class.
     * @param columnName Name of the column.
     * @param columnDefinition Type of the column.
     * @param attributeId Attribute id.
     * @param caption Caption of the column.
     * @param description Description of the column.
     * @param unitId Unit id.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void addColumnToFeatureClass(String className, String columnName, String columnDefinition,
            long attributeId, String caption, String description, int unitId)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            // An unknown class name is ignored without an error.
            afc.addColumn(columnName, columnDefinition, attributeId, caption, description, unitId, false);
        }
    }

    /**
     * Removes a column from a feature class.
     * @param className Name of the class.
     * @param attributeName Name of the column.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void dropColumnFromFeatureClass(String className, String attributeName)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            afc.dropColumn(attributeName);
        }
    }

    /**
     * Validate a whole feature class (all return rings).
     * @param className Name of the class.
     * @return 1 if the validation of the layer was successful.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int validateFeatureClass(String className)
            throws SQLException, VeltarelException {
        // 0 covers both an unknown class name and invalid geometry. Validation uses towardsOut
        // with non-strict checking.
        int bRes = 0;

        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            if (afc instanceof FeatureClass) {
                if (((FeatureClass) afc).validate(true, false)) {
                    bRes = 1;
                }
            } else {
                bRes = 1; // classes without geometry count as valid
            }
        }

        return bRes;
    }

    /**
     * Validate a whole feature class.
     * @param className Name of the class.
     * @param strict If true a valid geometry is checked with ORACLE. If false a polygon with more holes has not to be a hollow polygon.
     * @return 1 if the validation of the layer was successful.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int validateFeatureClass(String className, int strict)
            throws SQLException, VeltarelException {
        int bRes = 0;

        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            if (afc instanceof FeatureClass) {
                // Only strict == 1 requests strict checking; any other value is non-strict.
                if (((FeatureClass) afc).validate(true, strict == 1)) {
                    bRes = 1;
                }
            } else {
                bRes = 1; // classes without geometry count as valid
            }
        }

        return bRes;
    }

    /**
     * Creates a spatial index for the given feature class, the sdo_rings are blocked by default. Also checks the validity of the feature class and drops an existing old spatial index.
     * @param className Name of the class.
     * @param keepHoles Whether to use towards out during validation.
     * @throws SQLException
     * @throws VeltarelException
     * @throws ValidateInvalidGeometryException
     * @throws ManagementException
     */
    public static void createSpatialIndex(String className, int keepHoles)
            throws SQLException, VeltarelException, ValidateInvalidGeometryException, ManagementException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        // Names that are unknown or do not belong to a FeatureClass are ignored without an error.
        if (afc != null && afc instanceof FeatureClass) {
            // Validates with the caller's towardsOut, drops the old index, then rebuilds. If this
            // first validation fails, the old index stays in place. The rebuild validates a second
            // time, strictly and with towardsOut off.
            FeatureClass fc = (FeatureClass) afc;

            // check the validaty
            if (!fc.validate(keepHoles == 1, true)) {
                throw new ValidateInvalidGeometryException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_GEOMETRY, fc._featureClassName));
            }

            // drop the sdo_rtree spatial index
            fc.dropSpatialIndex();

            // (re-)create the sdo_rtree spatial index
            fc.createSpatialIndex(false);
        }
    }

    /**
     * Drops a spatial index for the given feature class.
     * @param className Name of the class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void dropSpatialIndex(String className)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        // Unknown names and types 'T' and 'M' are skipped before the cast.
        if (afc != null && afc.getType() != 'T' &&
                afc.getType() != 'M') {
            FeatureClass fc = (FeatureClass) afc;
            // drop the sdo_rtree spatial index
            fc.dropSpatialIndex();
        }
    }

    /**
     * Folds the check into 1 or 0. Unknown names and types 'T' and 'M' give 0.
     */
    private static int existsSpatialIndex(String className, boolean checkValid)
            throws SQLException, VeltarelException {
        boolean bRes = false;

        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null && afc.getType() != 'T' && afc.getType() != 'M') {
            FeatureClass fc = (FeatureClass) afc;
            bRes = fc.existsSpatialIndex(checkValid);
        }

        return (bRes ? 1 : 0);
    }

    /**
     * Check for a spatial index.
     * @param className Name of the class.
     * @return 1 iff there is a spatial index on the geometry column of the feature class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int existsSpatialIndex(String className)
            throws SQLException, VeltarelException {
        return existsSpatialIndex(className, false);
    }

    /**
     * Check for a valid spatial index.
     * @param className Name of the class.
     * @return 1 iff there is a valid spatial index on the geometry column of the feature class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int existsSpatialIndexValid(String className)
            throws SQLException, VeltarelException {
        return existsSpatialIndex(className, true);
    }

    /**
     * Get number of the class geometry dimension (2D or 3D).
     * @param className Name of the class.
     * @return Number of dimensions {2,3}.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int getDimensions(String className)
            throws SQLException, VeltarelException {
        // 0 also comes back for an unknown class name.
        int nDim = 0;
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            nDim = afc.getDimensions();
        }
        return nDim;
    }

    /**
     * Get the SRID of the class geometry.
     * @param className Name of the class.
     * @return SRID number.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int getSrid(String className)
            throws SQLException, VeltarelException {
        // An unknown class name yields SRID 0.
        int nSrid = 0;
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            nSrid = afc.getSRID();
        }
        return nSrid;
    }

    /**
     * Get the tolerance of the class geometry.
     * @param className Name of the class.
     * @return Oracle error tolerance.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static double getTolerance(String className)
            throws SQLException, VeltarelException {
        // An unknown class name yields a tolerance of 0.
        double dTol = 0;
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            dTol = afc.getTolerance();
        }
        return dTol;
    }

    /**
     * Check if a feature class exist.
     * @param className Name of the class.
     * @return true iff the class exists.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static boolean exists(String className)
            throws SQLException, VeltarelException {
        return AbstractFeatureClass.forName(className) != null;
    }

    /**
     * Get feature class name.
     * @param classID Identifier of the feature class.
     * @return Name of feature class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static String getFeatureClassName(int classID)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = null;
        String sClassName = null;

        // An unknown id yields a null name.
        afc = AbstractFeatureClass.forId(classID);
        if (afc != null) {
            sClassName = afc.getName();
        }

        return (sClassName);
    }

    /**
     * Get feature class identifier.
     * @param className Name of the class.
     * @return Identifier of the feature class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static int getFeatureClassID(String className)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = null;
        int classID = 0;

        // An unknown name yields id 0.
        afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            classID = afc.getId();
        }

        return (classID);
    }

    /**
     * Inserts or updates GEOM_METADATA table with the class properties.
     * @param className Name of the class.
     * @throws SQLException
     * @throws ManagementException
     * @throws VeltarelException
     */
    public static void insertOrUpdateGeomMetaData(String className) throws SQLException, ManagementException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            // Only FeatureClass instances have their geometry metadata refreshed. Other classes
            // and unknown names are skipped.
            if (afc instanceof FeatureClass) {
                SdoMetadata metaData = new SdoMetadata((FeatureClass) afc);
                metaData.refreshMetaData();
            }
        }
    }

    /**
     * Create or replace feature triggers.
     * @param className Name of the class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void refreshFeatureClassTriggers(String className)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            afc.getFeatureTable().refreshAllTriggers();
        }
    }

    /**
     * Update field triggers.
     * @param className Name of the class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void updateFeatureClassTrigger(String className)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            afc.getFeatureTable().refreshRuleTriggers();
        }
    }

    /**
     * Disable field triggers.
     * @param className Name of the class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void disableFeatureClassTriggers(String className)
            throws SQLException, VeltarelException {
        setFeatureClassTriggerState(className, false);
    }

    /**
     * Enable field triggers.
     * @param className Name of the class.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void enableFeatureClassTriggers(String className)
            throws SQLException, VeltarelException {
        setFeatureClassTriggerState(className, true);
    }

    /**
     * Set triggers state for a feature class.
     * @param className Name of the class.
     * @param enable trigger state.
     * @throws SQLException
     * @throws VeltarelException
     */
    private static void setFeatureClassTriggerState(String className, boolean enable)
            throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className);
        if (afc != null) {
            afc.getFeatureTable().setAllTriggerState(enable);
        }
    }

    /*
     * Loads all feature classes known to the dictionary by name.
     */
    public static void fillHashMap() throws VeltarelException, SQLException {
        // Each class name from the dictionary is looked up in turn; the returned classes are not
        // kept here.
        for (String currentClassName : (List<String>) TbDictionary.enumerateClassNames()) {
            AbstractFeatureClass.forName(currentClassName);
        }
    }

    /**
     * Create a Perimeter to use in FeatureClass.
     * @param perimeterId Id of the current perimeter.
     * @param className Name of the class.
     * @param isTowardsOut Non-zero to keep the holes of the perimeter.
     * @param minDist Buffer distance.
     * @return Perimeter id.
     * @throws SQLException
     * @throws VeltarelException
     */
    public static long createPerimeter(long perimeterId, String className, int isTowardsOut, double minDist)
            throws SQLException, VeltarelException {
        // -1 comes back when no class is found for className. A class that is not a FeatureClass
        // fails the cast. isTowardsOut is passed as keepHoles, so a non-zero value keeps holes.
        long resPerimeterId = -1;

        FeatureClass theme = (FeatureClass) AbstractFeatureClass.forName(className);
        if (theme != null) {
            TbPerimeter newPerimeter = theme.createPerimeter(perimeterId, isTowardsOut != 0, minDist);
            if (newPerimeter != null) {
                resPerimeterId = newPerimeter.getId();
            } else {
                // A null result means there was no geometry to work with, so the input id is
                // returned unchanged.
                resPerimeterId = perimeterId;
            }
        }

        return resPerimeterId;
    }

    public static void createOrReplaceFIDTrigger(String className) throws SQLException, VeltarelException {
        AbstractFeatureClass afc = AbstractFeatureClass.forName(className, true);
        afc.getFeatureTable().refreshFidTrigger();
    }

    /**
     * Disable the Compound Trigger on a monofeatureClass replacement.
     * @param className the name of the featureClass.
     * @throws SQLException The featureClass for classname could not be created.
     * @throws VeltarelException The featureClass for classname could not be created.
     */
    public static void disableCompoundTrigger(String className) throws SQLException, VeltarelException {

        // Every compound found for the class has its trigger disabled; a class without compounds
        // does nothing. These triggers are separate from those set by setFeatureClassTriggerState.
        FeatureClass theme = (FeatureClass) AbstractFeatureClass.forName(className);
        if (Compound.containsAny(theme)) {
            for (Compound comp : (List<Compound>) Compound.getCompoundsFor(theme)) {
                comp.disableCompoundTrigger();
            }
        }
    }

    /**
     * Enable the Compound Trigger on a monofeatureClass replacement.
     * @param className the name of the featureClass.
     * @throws SQLException The featureClass for classname could not be created.
     * @throws VeltarelException The featureClass for classname could not be created.
     */
    public static void enableCompoundTrigger(String className) throws SQLException, VeltarelException {

        // Counterpart of disableCompoundTrigger: only the compounds found for the class are
        // affected.
        FeatureClass theme = (FeatureClass) AbstractFeatureClass.forName(className);
        if (Compound.containsAny(theme)) {
            for (Compound comp : (List<Compound>) Compound.getCompoundsFor(theme)) {
                comp.enableCompoundTrigger();
            }
        }
    }
}
