/*
 * Builds the master line string of each compound row by merging its slave lines, then writes the
 * geometry, its length or lengths and an error text into the compound table. create() first
 * requires a valid spatial index and then handles every FID of the compound, while create(fid)
 * handles one. When saving fails, the geometry is checked and either the failure is recorded on
 * the parent row or the geometry is cleared with an error text.
 */
package veltarel.feature.compound;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import veltarel.feature.Compound;
import veltarel.management.PropertyFile;
import veltarel.spatial.JGeometry;
import veltarel.spatial.NoGeometryFoundException;
import veltarel.spatial.SlaveLine;
import veltarel.spatial.Spatial;
import veltarel.spatial.SpatialException;
import veltarel.spatial.mdsys.SdoGeom;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class TBLineString extends MasterFeature
{

    public TBLineString( Compound compound )
    {
        super( compound );
    }

    public void create( long fid ) throws SQLException, VeltarelException, NoGeometryFoundException
    {
        createLineString( fid );
    }

    public void create() throws SQLException, VeltarelException, NoGeometryFoundException
    {
        createAllCompounds();
    }

    private void createAllCompounds() throws SQLException, VeltarelException, NoGeometryFoundException
    {
        Compound compound = getCompound();
        // Without a valid spatial index nothing is built, and a SpatialException naming the
        // compound is thrown.
        if (!compound.existsSpatialIndex( true ))
        {
            throw new SpatialException( VeltarelExceptionCode.getErrorMessage( VeltarelExceptionCode.NO_VALID_SPATIAL_INDEX, compound
                    .getName() ) );
        }
        for (Iterator it = compound.getAllFID().iterator(); it.hasNext();)
            createLineString( ((Long)it.next()).longValue() );
    }

    private void createLineString( long fid ) throws SQLException, VeltarelException
    {

        List slaveFeatures = getFeatures( fid );
        Compound compound = getCompound();
        // The merge uses the slave class tolerance, not the compound's.
        JGeometry geom = Spatial.mergeLineStrings( slaveFeatures, compound.getSlaveClass().getTolerance() );

        SlaveLine slaveLine;

        String error = NO_ERROR;

        // Whenever slaveFeatures is non-empty after the merge call, error becomes the
        // SlaveLineNotConnected text followed by the FIDs separated by commas, so FIDs 3 and 7
        // append 3,7; an empty list keeps NO_ERROR.
        if (!slaveFeatures.isEmpty())
        {
            error = PropertyFile.MESSAGES.getString( "SlaveLineNotConnected" );
            for (Iterator it = slaveFeatures.iterator(); it.hasNext();)
            {
                slaveLine = (SlaveLine)it.next();
                error += slaveLine.getFID() + (it.hasNext() ? "," : "");
            }
        }
        try
        {
            save( geom, fid, error );
        }
        catch (SQLException e)
        {
            // On a failed save the geometry is stored as a database object and validated against
            // the compound's dimension info, and an invalid result replaces the error text.
            SdoGeom sdoGeom = new SdoGeom();
            sdoGeom.setDiminfoFrom( compound.getName() );

            if (!sdoGeom.isValidGeometry( oracle.spatial.geometry.JGeometry.store( geom, DbConn.getConnection() ) ))
            {
                error = PropertyFile.MESSAGES.getString( "InvalidGeometryFound" );
            }

            // If there is still no error text, the SQL message is written to the parent row as its
            // state; otherwise the row is saved with a null geometry and the error text.
            if (MasterFeature.NO_ERROR.equalsIgnoreCase( error ))
            {
                compound.updateParentWithState( fid, e.getMessage() );
            }
            else
            {
                save( null, fid, error );
            }

        }

    }

    protected void save( oracle.spatial.geometry.JGeometry geom, long fid, String error ) throws VeltarelSqlException, SQLException
    {
        String tablename = getCompound().getName();
        String query = "";
        double length = 0;
        double length2D = 0.0;

        // A null geometry clears geom and the length columns, picking the 2D or 3D column set from
        // the compound's dimension count.
        if (geom == null)
        {
            if (getCompound().getDimensions() == 2)
            {
                query = "update " + tablename + " set geom = null, length = null, invalid_geometry_error = ? where FID = ?";
            }
            else
            {
                query = "update " + tablename + " set geom = null, length2d = null, length3d = null, invalid_geometry_error = ? where FID = ?";
            }
        }
        else
        {

            JGeometry jgeom = new JGeometry( geom );
            // For a 2D geometry, length holds getLength; otherwise length2d gets getLength2D and
            // length3d gets getLength.
            if (geom.getDimensions() == 2)
            {
                length = jgeom.getLength();
                query = "update " + tablename + " set geom = ?, length = ?, invalid_geometry_error = ? where FID = ?";
            }
            else
            {
                length = jgeom.getLength();
                length2D = jgeom.getLength2D();
                query = "update " + tablename + " set geom = ?, length2d = ?, length3d = ?, invalid_geometry_error = ? where FID = ?";
            }
        }
        PreparedStatement st = DbConn.getConnection().prepareStatement( query );

        try
        {
            // Parameters are bound in the order of the placeholders in the query chosen above, and
            // the branch here is picked from the compound's dimension count.
            if (geom == null)
            {
                st.setString( 1, error );
                st.setLong( 2, fid );
            }
            else if (getCompound().getDimensions() == 2)
            {
                st.setObject( 1, oracle.spatial.geometry.JGeometry.store( geom, DbConn.getConnection() ) );
                st.setDouble( 2, length );
                st.setString( 3, error );
                st.setLong( 4, fid );
            }
            else
            {
                st.setObject( 1, oracle.spatial.geometry.JGeometry.store( geom, DbConn.getConnection() ) );
                st.setDouble( 2, length2D );
                st.setDouble( 3, length );
                st.setString( 4, error );
                st.setLong( 5, fid );
            }

            st.execute();
        }
        catch (SQLException e)
        {
            // The failure is rethrown with the query text and the database error code attached.
            throw new VeltarelSqlException( e.getMessage(), query, e.getErrorCode() );
        }
        finally
        {
            st.close();
        }
    }

}
