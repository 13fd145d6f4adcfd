/*
 * Entry points that create or modify a dimension feature from raw Oracle geometry arrays. Each
 * method resolves the dimension feature class by name and picks a type-specific handler from it.
 * It wires the handler to the class's point, line and label subordinate classes, taken from
 * positions 1, 2 and 3 of getRelatedClasses(), and then delegates the geometric work. Both methods
 * return -1 when nothing was created or changed.
 */
package veltarel.feature;

import java.sql.SQLException;

import oracle.sql.ARRAY;

import veltarel.feature.dimension.AbstractDimension;
import veltarel.util.EqualPointsException;
import veltarel.util.VeltarelException;

/**
 * 注记对象的工厂
 */
public class DimensionFactory {

    public static long createDimension(String type, String dfc, ARRAY geometryPoint, ARRAY geometryLabelLine, ARRAY geometryLabel)
            throws SQLException, VeltarelException, CloneNotSupportedException {
        long fid = -1;
        DimensionFeatureClass featureClass = (DimensionFeatureClass) AbstractFeatureClass.forName(dfc);
        // An unknown class name, an empty point array or an empty label-line array returns -1
        // without any database work; the label array is not checked.
        if (featureClass == null || geometryPoint.length() <= 0 || geometryLabelLine.length() <= 0) {
            return fid;
        }

        AbstractFeatureClass[] slaveClass = featureClass.getRelatedClasses();
        AbstractDimension handler = featureClass.getFeatureHandler(type);

        handler._FeatureClassPoint = (FeatureClass) slaveClass[1];
        handler._FeatureClassLine = (FeatureClass) slaveClass[2];
        handler._FeatureClassLabel = (FeatureClass) slaveClass[3];
        handler.preparation(geometryPoint, geometryLabelLine, geometryLabel);

        try {
            handler.createDimension();
            fid = handler._feature._fid;
        } catch (EqualPointsException ex) {
        }
        return fid;
    }

    public static long modifyDimension(long fid, String dfc, ARRAY geometryPoint) throws SQLException, VeltarelException, CloneNotSupportedException {
        long resultFid = -1;
        DimensionFeatureClass featureClass = (DimensionFeatureClass) AbstractFeatureClass.forName(dfc);
        if (featureClass == null || geometryPoint.length() <= 0) {
            return resultFid;
        }

        DimensionFeature feature = (DimensionFeature) (featureClass.getFeature(fid));
        AbstractDimension handler = featureClass.getFeatureHandler(feature.getType());
        // Handlers that do not support modification leave the feature untouched, and -1 is
        // returned rather than the fid.
        if (handler.canModifyDimension()) {
            AbstractFeatureClass[] slaveClass = featureClass.getRelatedClasses();
            handler._FeatureClassPoint = (FeatureClass) slaveClass[1];
            handler._FeatureClassLine = (FeatureClass) slaveClass[2];
            handler._FeatureClassLabel = (FeatureClass) slaveClass[3];
            handler.modifyDimension(feature, geometryPoint);
            resultFid = fid;
        }
        return resultFid;
    }
}
