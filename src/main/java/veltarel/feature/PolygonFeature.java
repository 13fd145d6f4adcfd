package veltarel.feature;

/**
 * Business class for an areal feature.
 */
public class PolygonFeature extends LineFeature
{
    /**
     * Creates a new surface feature.
     * 
     */
    public PolygonFeature( FeatureClass a_featureclass, long a_fid )
    {
        // Polygons reuse the line feature behaviour unchanged.
        super( a_featureclass, a_fid );
    }

}
