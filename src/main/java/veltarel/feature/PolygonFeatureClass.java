package veltarel.feature;

import java.sql.SQLException;

import veltarel.util.VeltarelException;

/**
 * Business class for managing surface feature classes.
 */
public class PolygonFeatureClass extends FeatureClass
{
    /**
     * 'O' is the feature type code of surface classes.
     */
    public static final char TYPE = 'O';

    /**
     * Creates a new surface feature class.
     * 
     * @param template
     *            The feature class template object for this surface feature
     *            class.
     */
    public PolygonFeatureClass( FeatureClassTemplate template ) throws SQLException, VeltarelException
    {
        super( template );
    }

    /**
     * Features of this class are always PolygonFeature objects.
     */
    public Feature getFeature( long fid )
    {
        return new PolygonFeature( this, fid );
    }

}
