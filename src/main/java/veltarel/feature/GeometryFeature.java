/*
 * Feature whose geometry is read lazily: on first use getGeometry fetches the raw GEOM value
 * through getRawGeometry, converts it and caches the result. getDirection works from that cached
 * geometry.
 */
package veltarel.feature;

import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.spatial.JGeometry;
import veltarel.sql.Query;
import veltarel.util.Direction;
import veltarel.util.VeltarelException;

public class GeometryFeature extends Feature {
    /**
     * Null until loaded or supplied by the constructor; a null raw value keeps it null, so the
     * query runs again on the next call.
     */
    private JGeometry _geometry;

    public GeometryFeature(FeatureClass fc, long objId) {
        super(fc, objId);
        _geometry = null;
    }

    public GeometryFeature(FeatureClass fc, long objId, JGeometry geometry) {
        super(fc, objId);
        _geometry = geometry;
    }

    public JGeometry getGeometry() throws SQLException, VeltarelException {
        if (_geometry == null) {
            STRUCT data = getRawGeometry();

            if (data != null) {
                oracle.spatial.geometry.JGeometry geom = JGeometry.load(data);


                // Points are rebuilt from their coordinates and SRID, using x and y for two
                // dimensions and the first point's x, y and z otherwise; other shapes are wrapped
                // whole.
                if (geom.isPoint()) {
                    if (geom.getDimensions() == 2) {
                        _geometry = new JGeometry(geom.getPoint()[0],
                                geom.getPoint()[1], geom.getSRID());
                    } else {
                        _geometry = new JGeometry(geom.getFirstPoint()[0],
                                geom.getFirstPoint()[1], geom.getFirstPoint()[2], geom.getSRID());
                    }
                } else {
                    _geometry = new JGeometry(geom);
                }
            }
        }

        return _geometry;
    }


    public STRUCT getRawGeometry() throws SQLException, VeltarelException {
        Object result;
        Query query = new Query("GEOM");

        result = query.execute(this, "GEOM");
        query.close();

        return (STRUCT) result;
    }

    public Direction getDirection() throws SQLException, VeltarelException {
        return getGeometry().getDirection();
    }
}
