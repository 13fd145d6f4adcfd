package veltarel.feature;

import veltarel.spatial.JGeometry;

/**
 * Business class for a geometric feature.
 */
public class LineFeature extends GeometryFeature
{
    /**
     * Creates a new line feature.
     */
    public LineFeature( FeatureClass a_featureclass, long a_fid )
    {
        super( a_featureclass, a_fid );
    }

    /**
     * This is the same as the two-argument constructor but starts with the given geometry.
     */
    public LineFeature( FeatureClass a_featureclass, long a_fid, JGeometry a_jgeom )
    {
        super( a_featureclass, a_fid, a_jgeom );
    }

}
