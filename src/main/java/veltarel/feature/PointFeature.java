package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.util.DbConn;
import veltarel.util.Direction;

/**
 * Business class for a geometric feature.
 */
public class PointFeature extends GeometryFeature
{
    /**
     * Stays empty when no feature class is given. getDirection(String) overwrites it.
     */
    private String _featureClassName = "";

    /**
     * Creates a new point feature.
     */
    public PointFeature( FeatureClass a_featureclass, long a_fid )
    {
        super( a_featureclass, a_fid );
        // A null feature class leaves the name empty, so a table name must then come from
        // getDirection(String).
        if (a_featureclass != null)
            _featureClassName = getFeatureClass().getName();
    }

    /**
     * gets the direction of a PointObject for a passed featureClassName
     * 
     * @see Direction
     */
    public Direction getDirection( String featureClassName ) throws SQLException
    {
        // The name is kept in the field, so later calls to getDirection() also read this table.
        _featureClassName = featureClassName;
        return getDirection();
    }

    /**
     * gets the direction of a PointObject (for featureClassName out of
     * PointFeature)
     * 
     * @see Direction
     */
    public Direction getDirection() throws SQLException
    {
        // The table name is concatenated into the SQL. Only the fid is bound.
        String query = "select orientation from " + _featureClassName + " where fid = " + "?";
        PreparedStatement st = DbConn.getConnection().prepareStatement( query );
        double angle = 0;
        ResultSet rs;
        try
        {
            st.setLong( 1, getFid() );
            rs = st.executeQuery();
            // With no matching row the angle stays 0, so a missing feature yields a direction of
            // 0.
            if (rs.next())
            {

                angle = rs.getDouble( 1 );
            }
            Direction direction = new Direction();
            direction.setValue( angle );
            return direction;

        }
        finally
        {
            st.close();
        }

    }

}
