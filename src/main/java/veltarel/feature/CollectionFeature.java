/*
 * A geometry feature that gets its direction by viewing the same class and fid as a PointFeature
 * and asking it.
 */
package veltarel.feature;

import java.sql.SQLException;

import veltarel.util.Direction;

public class CollectionFeature extends GeometryFeature
{

    public CollectionFeature(FeatureClass f_class, long fid)
    {
        super(f_class, fid);
    }

    public Direction getDirection()
        throws SQLException
    {
        // The cast requires the stored class to be a FeatureClass, or a ClassCastException is
        // thrown.
        PointFeature pf = new PointFeature((FeatureClass)_featureClass, _fid);
        return pf.getDirection();
    }

}
