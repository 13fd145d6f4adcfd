/*
 * Imitates Oracle's JGeometry with plain fields: the constructors split a full SDO gtype into bare
 * type and dimension count, the getters return the stored arrays, and load and store convert to
 * and from MDSYS.SDO_GEOMETRY through the Oracle driver.
 */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.jdbc.OracleConnection;
import oracle.sql.STRUCT;

/**
 * Stand-in replacing Oracle's sdoapi JGeometry, which no registry serves. It holds only the
 * members this code base calls, written from its callers: an SDO_GEOMETRY kept as bare type,
 * dimension count, SRID, SDO_POINT, element info and ordinates. load and store convert
 * MDSYS.SDO_GEOMETRY through the Oracle JDBC driver and need a live Oracle connection.
 */
public class JGeometry implements java.io.Serializable
    {
    private static final long serialVersionUID = 1L;

    public static final int GTYPE_POINT = 1;

    /** Bare type: 1 point, 2 line, 3 polygon, 4 collection, 5 multipoint, 6 multiline, 7 multipolygon. */
    private int      gtype;
    private int      dim;
    private int      srid;
    /** SDO_POINT, {x,y} or {x,y,z}; null when there is none. */
    private double[] point;
    private int[]    elemInfo;
    private double[] ordinates;

    /**
     * A point geometry (and the point in getMidPoint). Subclassed by JPoint.
     */
    public static class Point implements java.io.Serializable
        {
        private static final long serialVersionUID = 1L;
        private double x;
        private double y;

        public Point () {}

        public Point (double x, double y)
            {
            this.x = x;
            this.y = y;
            }

        public void set (double x, double y)
            {
            this.x = x;
            this.y = y;
            }

        public double getX () {return x;}

        public double getY () {return y;}
        }

    /** A 2D point held as SDO_POINT. */
    public JGeometry (double x, double y, int srid)
        {
        this.gtype = GTYPE_POINT;
        this.dim   = 2;
        this.srid  = srid;
        this.point = new double[] {x, y};
        }

    /** A 3D point held as SDO_POINT. */
    public JGeometry (double x, double y, double z, int srid)
        {
        this.gtype = GTYPE_POINT;
        this.dim   = 3;
        this.srid  = srid;
        this.point = new double[] {x, y, z};
        }

    /**
     * gtype is either the full SDO_GTYPE (2003, 3002...; the LRS digit is ignored) or the bare
     * type 1 to 7, which means two dimensions. The arrays are kept, not copied.
     */
    public JGeometry (int gtype, int srid, int[] elemInfo, double[] ordinates)
        {
        this.gtype     = gtype % 100;
        this.dim       = (gtype >= 1000 ? gtype / 1000 : 2);
        this.srid      = srid;
        this.elemInfo  = elemInfo;
        this.ordinates = ordinates;
        }

    public int getType ()
        {
        return gtype;
        }

    public int getDimensions ()
        {
        return dim;
        }

    public int getSRID ()
        {
        return srid;
        }

    public int[] getElemInfo ()
        {
        return elemInfo;
        }

    /** The live array: changes made through it change this geometry. */
    public double[] getOrdinatesArray ()
        {
        return ordinates;
        }

    public double[] getPoint ()
        {
        return point;
        }

    public boolean isPoint ()
        {
        return gtype == GTYPE_POINT;
        }

    public boolean isMultiPoint ()
        {
        return gtype == 5;
        }

    public int getNumPoints ()
        {
        if (ordinates == null)
            {
            return (point == null ? 0 : 1);
            }
        return ordinates.length / dim;
        }

    /** The first vertex, dim values long; for a point geometry the point. */
    public double[] getFirstPoint ()
        {
        return getVertex (0);
        }

    /** The last vertex, dim values long; for a point geometry the point. */
    public double[] getLastPoint ()
        {
        return getVertex (getNumPoints() - 1);
        }

    private double[] getVertex (int i)
        {
        if (ordinates == null || ordinates.length < dim)
            {
            return (point == null ? null : point.clone());
            }
        double[] v = new double[dim];
        System.arraycopy (ordinates, i * dim, v, 0, dim);
        return v;
        }

    public Point2D getJavaPoint ()
        {
        double[] p = (point != null ? point : getFirstPoint());
        return (p == null ? null : new Point2D.Double (p[0], p[1]));
        }

    /**
     * True when an element or sub-element is an arc (interpretation 2 on etype 2, 1003, 2003) or
     * a circle (interpretation 4).
     */
    public boolean hasCircularArcs ()
        {
        if (elemInfo == null)
            {
            return false;
            }
        for (int i = 0; i + 2 < elemInfo.length; i += 3)
            {
            int etype  = elemInfo[i + 1];
            int interp = elemInfo[i + 2];
            if ((etype == 2 || etype == 1003 || etype == 2003) && interp == 2)
                {
                return true;
                }
            if ((etype == 1003 || etype == 2003) && interp == 4)
                {
                return true;
                }
            }
        return false;
        }

    /**
     * The outline in x,y of the one straight-sided ring that the callers pass, as a closed path.
     */
    public Shape createShape ()
        {
        // Joins all ordinates with straight edges and ignores element info, so arcs, holes and
        // further elements merge into one closed outline, unlike Oracle's createShape, which
        // builds the whole geometry element by element.
        Path2D.Double path = new Path2D.Double ();
        path.moveTo (ordinates[0], ordinates[1]);
        for (int j = dim; j + 1 < ordinates.length; j += dim)
            {
            path.lineTo (ordinates[j], ordinates[j + 1]);
            }
        path.closePath ();
        return path;
        }

    /**
     * The circle through three points: {xc, yc, r, angle of the start, mid and end point}, the
     * angles counter-clockwise from +x in [0,2π). Null when the points are collinear or two of
     * them are equal.
     */
    public static double[] computeArc (double x1, double y1, double x2, double y2, double x3, double y3)
        {
        double ax = x2 - x1, ay = y2 - y1;
        double bx = x3 - x1, by = y3 - y1;
        double cross = ax * by - ay * bx;
        double la = Math.sqrt (ax * ax + ay * ay);
        double lb = Math.sqrt (bx * bx + by * by);
        if (la == 0 || lb == 0 || (x2 == x3 && y2 == y3) || Math.abs (cross) <= 1e-12 * la * lb)
            {
            return null;
            }
        double d  = 2 * cross;
        double a2 = ax * ax + ay * ay;
        double b2 = bx * bx + by * by;
        double xc = x1 + (by * a2 - ay * b2) / d;
        double yc = y1 + (ax * b2 - bx * a2) / d;
        double r  = Math.sqrt ((x1 - xc) * (x1 - xc) + (y1 - yc) * (y1 - yc));
        return new double[] {xc, yc, r,
                             angle (x1 - xc, y1 - yc),
                             angle (x2 - xc, y2 - yc),
                             angle (x3 - xc, y3 - yc)};
        }

    private static double angle (double dx, double dy)
        {
        double a = Math.atan2 (dy, dx);
        return (a < 0 ? a + 2 * Math.PI : a);
        }

    public static JGeometry createLinearLineString (double[] coords, int dims, int srid)
        {
        return new JGeometry (dims * 1000 + 2, srid, new int[] {1, 2, 1}, coords);
        }

    public static JGeometry createLinearPolygon (double[] coords, int dims, int srid)
        {
        return new JGeometry (dims * 1000 + 3, srid, new int[] {1, 1003, 1}, coords);
        }

    /** A circle polygon given by three points on it (interpretation 4). */
    public static JGeometry createCircle (double x1, double y1, double x2, double y2, double x3, double y3, int srid)
        {
        return new JGeometry (2003, srid, new int[] {1, 1003, 4}, new double[] {x1, y1, x2, y2, x3, y3});
        }

    /**
     * Reads an MDSYS.SDO_GEOMETRY. A NULL SDO_SRID gives 0; a point stored in the ordinates
     * (element info {1,1,1}) also fills the SDO_POINT.
     */
    public static JGeometry load (STRUCT st) throws SQLException
        {
        Object[] attrs = st.getAttributes();
        int gtype = ((Number)attrs[0]).intValue();
        int srid  = (attrs[1] == null ? 0 : ((Number)attrs[1]).intValue());
        JGeometry geom = new JGeometry (gtype, srid, toIntArray ((java.sql.Array)attrs[3]),
                                        toDoubleArray ((java.sql.Array)attrs[4]));
        if (attrs[2] != null)
            {
            Object[] p = ((Struct)attrs[2]).getAttributes();
            if (p[2] == null)
                geom.point = new double[] {((Number)p[0]).doubleValue(), ((Number)p[1]).doubleValue()};
            else
                geom.point = new double[] {((Number)p[0]).doubleValue(), ((Number)p[1]).doubleValue(),
                                           ((Number)p[2]).doubleValue()};
            }
        else if (geom.gtype == GTYPE_POINT && geom.ordinates != null && geom.ordinates.length >= geom.dim)
            {
            geom.point = geom.getFirstPoint();
            }
        return geom;
        }

    private static int[] toIntArray (java.sql.Array a) throws SQLException
        {
        if (a == null)
            {
            return null;
            }
        Object[] o = (Object[])a.getArray();
        int[] r = new int[o.length];
        for (int i = 0; i < o.length; i++)
            {
            r[i] = ((Number)o[i]).intValue();
            }
        return r;
        }

    private static double[] toDoubleArray (java.sql.Array a) throws SQLException
        {
        if (a == null)
            {
            return null;
            }
        Object[] o = (Object[])a.getArray();
        double[] r = new double[o.length];
        for (int i = 0; i < o.length; i++)
            {
            r[i] = ((Number)o[i]).doubleValue();
            }
        return r;
        }

    /**
     * Writes an MDSYS.SDO_GEOMETRY with SDO_GTYPE dims·1000 + type. SRID 0 is stored as NULL; a
     * point goes to SDO_POINT with element info and ordinates NULL.
     */
    public static STRUCT store (JGeometry geom, Connection conn) throws SQLException
        {
        OracleConnection oc = conn.unwrap (OracleConnection.class);
        Object[] attrs = new Object[5];
        attrs[0] = new BigDecimal (geom.dim * 1000 + geom.gtype);
        attrs[1] = (geom.srid == 0 ? null : new BigDecimal (geom.srid));
        if (geom.gtype == GTYPE_POINT && geom.point != null)
            {
            attrs[2] = oc.createStruct ("MDSYS.SDO_POINT_TYPE", new Object[] {
                                            BigDecimal.valueOf (geom.point[0]), BigDecimal.valueOf (geom.point[1]),
                                            (geom.point.length > 2 ? BigDecimal.valueOf (geom.point[2]) : null)});
            }
        else
            {
            attrs[3] = (geom.elemInfo == null ? null : oc.createOracleArray ("MDSYS.SDO_ELEM_INFO_ARRAY", geom.elemInfo));
            attrs[4] = (geom.ordinates == null ? null : oc.createOracleArray ("MDSYS.SDO_ORDINATE_ARRAY", geom.ordinates));
            }
        return (STRUCT)oc.createStruct ("MDSYS.SDO_GEOMETRY", attrs);
        }
    }
