/*
 * Abstract base for building a compound's master geometry from the slave lines that point to it.
 * The Compound given to the constructor is kept for the object's life and read through
 * getCompound, and subclasses supply create and save. getFeatures loads one parent's slave lines
 * sorted by FID, and getConnectedLines picks the lines whose first or last point meets a given
 * point.
 */
package veltarel.feature.compound;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import veltarel.feature.Compound;
import veltarel.management.PropertyFile;
import veltarel.math.Real;
import veltarel.spatial.NoGeometryFoundException;
import veltarel.spatial.SlaveLine;
import veltarel.spatial.SpatialException;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.EqualPointsException;
import veltarel.util.VeltarelException;

public abstract class MasterFeature
{

    /**
     * Message text stored under CompoundNoError, used as the error value that means nothing went
     * wrong; TBLineString compares against it ignoring case.
     */
    protected static final String NO_ERROR = PropertyFile.MESSAGES.getString( "CompoundNoError" );
    private Compound cpnd = null;

    public MasterFeature( Compound compound )
    {
        cpnd = compound;
    }

    public abstract void create() throws SQLException, VeltarelException, NoGeometryFoundException;

    public abstract void create( long fid ) throws SQLException, VeltarelException, NoGeometryFoundException;

    /**
     * Writes the geometry for fid together with the error text; TBLineString also calls it with a
     * null geometry to clear what is stored.
     */
    protected abstract void save( JGeometry geometry, long fid, String error ) throws VeltarelSqlException, SQLException, EqualPointsException;

    /**
     * Returns a list of connected lines.
     * 
     * @param slaveLines
     *            list of slave lines to check
     * @param geomStart
     *            point the lines must start or end at
     * @param fid
     *            of the slave line to skip
     * @return List with connected lines
     */
    protected List getConnectedLines( List slaveLines, JGeometry geomStart, long fid ) throws SpatialException
    {
        // Both sides of every coordinate comparison are rounded with Real.round at -precision, so
        // points that differ only below the tolerance-derived precision count as the same point.
        int precision = Real.precision( getCompound().getTolerance() );
        List v = new ArrayList();

        SlaveLine sl;
        for (Iterator iter = slaveLines.iterator(); iter.hasNext();)
        {
            sl = (SlaveLine)iter.next();
            // The line with the given fid is left out of the result even when one of its ends
            // matches geomStart.
            if (sl.getFID() == fid)
                continue;

            // The dimension count comes from geomStart, not from the slave line: with 2 only x and
            // y are compared, otherwise x, y and z, and a line matches when geomStart equals its
            // last or its first point.
            int dims = geomStart.getDimensions();
            double points[] = geomStart.getPoint();

            if (dims == 2)
            {
                if (((Real.round( points[0], -precision ) == Real.round( sl.getLineString().getLastPoint()[0], -precision )) && (Real
                        .round( points[1], -precision ) == Real.round( sl.getLineString().getLastPoint()[1], -precision )))
                        || ((Real.round( points[0], -precision ) == Real.round( sl.getLineString().getFirstPoint()[0], -precision )) && (Real
                                .round( points[1], -precision ) == Real.round( sl.getLineString().getFirstPoint()[1], -precision ))))
                {
                    v.add( sl );
                }
            }
            else
            {
                if (((Real.round( points[0], -precision ) == Real.round( sl.getLineString().getLastPoint()[0], -precision ))
                        && (Real.round( points[1], -precision ) == Real.round( sl.getLineString().getLastPoint()[1], -precision )) && (Real.round(
                        points[2], -precision ) == Real.round( sl.getLineString().getLastPoint()[2], -precision )))
                        || ((Real.round( points[0], -precision ) == Real.round( sl.getLineString().getFirstPoint()[0], -precision ))
                                && (Real.round( points[1], -precision ) == Real.round( sl.getLineString().getFirstPoint()[1], -precision )) && (Real
                                .round( points[2], -precision ) == Real.round( sl.getLineString().getFirstPoint()[2], -precision ))))
                {
                    v.add( sl );
                }
            }
        }
        return v;
    }

    /**
     * True only for geometries with two or more points, the fewest a line string can have.
     */
    protected boolean checkLineString( JGeometry geom )
    {
        if (geom.getNumPoints() < 2)
            return false;

        return true;
    }

    protected List getFeatures( long fid ) throws SQLException, SpatialException
    {
        List v = new ArrayList();
        long id = 0;
        JGeometry geom;
        // Only slave rows that have a geometry and whose FID_Parent equals fid are read; the table
        // name is taken from the compound's slave class.
        String query = "select fid, geom from " + getCompound().getSlaveClass().getName()
                + " where geom is not null and FID_Parent = ?";
        PreparedStatement st = DbConn.getConnection().prepareStatement( query );
        try
        {
            st.setLong( 1, fid );

            ResultSet rs = st.executeQuery();
            try
            {
                while (rs.next())
                {
                    id = rs.getLong( 1 );
                    // The geometry is read as an Oracle STRUCT and wrapped in the veltarel
                    // JGeometry.
                    geom = JGeometry.load( (STRUCT)rs.getObject( 2 ) );
                    v.add( new SlaveLine( id, new veltarel.spatial.JGeometry( geom ) ) );
                }
                // The query has no ORDER BY, so the lines are put into ascending FID order here;
                // with no rows the list stays empty.
                v = sortListByFID( v );
            }
            finally
            {
                rs.close();
            }
        }
        finally
        {
            st.close();
        }
        return v;
    }

    /**
     * Insertion sort into a new list, where each line goes before the first kept line with a
     * larger FID or else at the end. For FIDs 5, 2, 8 the list goes [5], then [2, 5], then 8 is
     * appended to give [2, 5, 8]; an equal FID lands after the existing one.
     */
    private List sortListByFID( List lines )
    {
        List res = new ArrayList();
        SlaveLine line;
        for (int i = 0; i < lines.size(); i++)
        {
            line = (SlaveLine)lines.get( i );

            if (i == 0)
            {
                res.add( line );
                continue;
            }

            SlaveLine sortedLine;
            for (int j = 0; j < res.size(); j++)
            {
                sortedLine = (SlaveLine)res.get( j );
                if (line.getFID() < sortedLine.getFID())
                {
                    res.add( res.indexOf( sortedLine ), line );
                    break;
                }

                if (j == (res.size() - 1))
                {
                    res.add( line );
                    break;
                }

                sortedLine = (SlaveLine)res.get( j + 1 );
                if (line.getFID() < sortedLine.getFID())
                {
                    res.add( res.indexOf( sortedLine ), line );
                    break;

                }
            }

        }

        return res;
    }

    public Compound getCompound()
    {
        return cpnd;
    }
}
