/*
 * Represents a dimension feature and writes the rows behind it. The static insert methods give
 * each new row a fresh fid and write the dimension row itself, its point rows and its line rows.
 * Point and line rows point back to the dimension through fid_parent. Instances load their
 * dimension type and their child lines lazily from the database. The child lines are split into
 * one abscissa line and a list of help lines.
 */
package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import veltarel.management.Fid;
import veltarel.spatial.JPoint3D;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;

/**
 * 注记对象
 */
public class DimensionFeature extends AttributeFeature {
    /**
     * Cached dimension type; null means it has not been read yet.
     */
    private String _type;
    private LineFeature _childAbscissaFeature;
    /**
     * Help lines of this dimension, every child line that is not the abscissa line.
     */
    private ArrayList _childHelpLines;

    /**
     * 构造函数
     *
     * @param dfc
     * @param fid
     */
    public DimensionFeature(DimensionFeatureClass dfc, long fid) {
        super(dfc, fid);
        _type = null;
        _childAbscissaFeature = null;
        _childHelpLines = new ArrayList();
    }

    /**
     * 构造函数
     *
     * @param dfc
     * @param fid
     * @param type
     */
    public DimensionFeature(DimensionFeatureClass dfc, long fid, String type) {
        super(dfc, fid);
        _type = type;
        _childAbscissaFeature = null;
        _childHelpLines = new ArrayList();
    }

    /**
     * 插入一条注记要素
     *
     * @param dfc 属于的注记
     * @param type 注记类型
     * @return 刚插入的注记要素
     * @throws SQLException
     */
    public static DimensionFeature insertFeature(DimensionFeatureClass dfc, String type) throws SQLException {
        long fid = Fid.getNextFid();
        String sql = "insert into " + dfc.getName() + " (fid, dimension_type) values (?,?)";
        // The fid is taken before the insert, so the returned object refers to the row just
        // written without reading it back.
        SqlExecuter.executeSqlBind(sql, fid, type);
        return new DimensionFeature(dfc, fid, type);
    }

    /**
     * 插入点要素
     *
     * @param afc 点要素类
     * @param p
     * @param type 点类别
     * @param fidParent 从属注记要素fid
     * @param orientation 朝向
     * @param midLineFid 从属垂距fid
     * @return 点要素
     * @throws SQLException
     */
    public static Feature insertPointFeature(AbstractFeatureClass afc, JGeometry.Point p, String type, long fidParent, double orientation,
            long midLineFid) throws SQLException {
        // 取得该点的FID
        long fid = Fid.getNextFid();

        String sql = "";
        // Coordinates and SRID are written into the SQL text rather than bound. Two-dimensional
        // classes get gtype 2001 and all others get 3001, and an SRID of 0 is written as null.
        if (afc.getDimensions() == 2) {
            sql = "insert into " + afc.getName()
                    + " (fid, fid_parent, geom, point_type, orientation, fid_line) values (?,?,MDSYS.SDO_GEOMETRY(2001," + (afc.getSRID() == 0 ? "null" : Integer.toString(afc.getSRID())) + ", MDSYS.SDO_POINT_TYPE(" + p.getX() + ", " + p.getY()
                    + ", NULL), NULL,NULL),?,?,?)";
        } else {
            double dZ = 0.0;
            // A plain point in a non-2D class is stored with elevation 0.0.
            if (p instanceof JPoint3D) {
                dZ = ((JPoint3D) p).getElevation();
            }
            sql = "insert into " + afc.getName()
                    + " (fid, fid_parent, geom, point_type, orientation, fid_line) values (?,?,MDSYS.SDO_GEOMETRY(3001," + (afc.getSRID() == 0 ? "null" : Integer.toString(afc.getSRID())) + ", MDSYS.SDO_POINT_TYPE(" + p.getX() + ", " + p.getY()
                    + ", " + dZ + "), NULL,NULL),?,?,?)";
        }
        PreparedStatement st = DbConn.getConnection().prepareStatement(sql);
        try {
            st.setLong(1, fid);
            st.setLong(2, fidParent);
            st.setString(3, type.toUpperCase());
            st.setDouble(4, orientation);
            // A midLineFid of 0 means no related line and is stored as NULL in fid_line.
            if (midLineFid == 0) {
                st.setNull(5, Types.NUMERIC);
            } else {
                st.setLong(5, midLineFid);
            }
            st.execute();
        } finally {
            st.close();
        }

        return new Feature(afc, fid);
    }

    /**
     * 插入线段要素
     *
     * @param afc 线要素类
     * @param g
     * @param type 线类别
     * @param offset 偏移量
     * @param fidParent 从属注记要素fid
     * @return 线要素
     * @throws SQLException
     */
    public static Feature insertLineFeature(AbstractFeatureClass afc, veltarel.spatial.JGeometry g, String type, double offset, long fidParent) throws SQLException {
        // Passing 0.0 for both calculated values makes the full overload store them as NULL.
        return insertLineFeature(afc, g, type, offset, fidParent, 0.0, 0.0);
    }

    /**
     * 插入线段要素
     *
     * @param afc 线要素类
     * @param g
     * @param type 线类别
     * @param offset 偏移量
     * @param fidParent 从属注记要素fid
     * @return 线要素
     * @throws SQLException
     */
    public static Feature insertLineFeature(AbstractFeatureClass afc, veltarel.spatial.JGeometry g, String type, double offset, long fidParent, double calculatedA, double calculatedO)
            throws SQLException {
        long fid = Fid.getNextFid();

        String sql;
        // A null geometry is written as a literal null, leaving one placeholder fewer. The running
        // index i keeps the later bindings aligned: six parameters without geometry, seven with
        // it.
        if (g == null) {
            sql = "insert into " + afc.getName() + " (fid, fid_parent, geom, line_type, offset, calculated_a,calculated_o) values (?,?,null,?,?,?,?)";
        } else {
            sql = "insert into " + afc.getName() + " (fid, fid_parent, geom, line_type, offset, calculated_a,calculated_o) values (?,?,?,?,?,?,?)";
        }
        PreparedStatement st = DbConn.getConnection().prepareStatement(sql);
        int i = 1;
        try {
            st.setLong(i++, fid);
            st.setLong(i++, fidParent);
            if (g != null) {
                st.setObject(i++, veltarel.spatial.JGeometry.store(g, DbConn.getConnection()));
            }
            st.setString(i++, type.toUpperCase());
            st.setDouble(i++, offset);
            // Exactly 0.0 is treated as not calculated and stored as NULL, so a genuine zero
            // cannot be stored.
            if (calculatedA == 0.0) {
                st.setNull(i++, Types.NUMERIC);
            } else {
                st.setDouble(i++, calculatedA);
            }
            if (calculatedO == 0.0) {
                st.setNull(i++, Types.NUMERIC);
            } else {
                st.setDouble(i++, calculatedO);
            }
            st.execute();
        } finally {
            st.close();
        }
        return new Feature(afc, fid);
    }

    /**
     * 取注记类型
     *
     * @return
     * @throws SQLException
     */
    public String getType() throws SQLException {
        if (_type == null) {
            String sql = "Select DIMENSION_TYPE from " + _featureClass.getName() + " where fid = ?";
            PreparedStatement st = DbConn.getConnection().prepareStatement(sql);
            try {
                st.setLong(1, _fid);
                ResultSet rs = st.executeQuery();
                try {
                    // If several rows match, the last one wins. If none match, _type stays null
                    // and the query runs again on the next call.
                    while (rs.next()) {
                        _type = rs.getString(1);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                st.close();
            }
        }
        return _type;
    }

    /**
     * 取横坐标线要素
     *
     * @return
     * @throws SQLException
     */
    public LineFeature getAbscissaFeature() throws SQLException {
        // A dimension without an abscissa line re-runs the child query on every call.
        if (_childAbscissaFeature == null) {
            getAllChildFeatures();
        }
        return _childAbscissaFeature;
    }

    /**
     * 取辅助线要素
     *
     * @return
     * @throws SQLException
     */
    public ArrayList getHelpLineFeatures() throws SQLException {
        // An empty list is indistinguishable from not loaded, so a dimension with no help lines
        // queries again each time.
        if (_childHelpLines.size() == 0) {
            getAllChildFeatures();
        }
        return _childHelpLines;
    }

    /**
     * 取此注记对象下所有的子要素
     *
     * @throws SQLException
     */
    private void getAllChildFeatures() throws SQLException {
        FeatureClass[] slaveClass = ((DimensionFeatureClass) (this._featureClass)).getSlaveClass();
        String sql = "select fid, geom, line_type from " + slaveClass[1].getName() + " where fid_parent = ?";
        PreparedStatement st = DbConn.getConnection().prepareStatement(sql);
        try {
            st.setLong(1, this._fid);
            ResultSet rs = st.executeQuery();
            try {
                // Only the help list is cleared, and the abscissa line is overwritten only when a
                // matching row is found.
                this._childHelpLines.clear();
                veltarel.spatial.JGeometry g = null;
                while (rs.next()) {
                    long fid = rs.getLong(1);
                    STRUCT s = (STRUCT) rs.getObject(2);
                    String type = rs.getString(3);
                    g = null;
                    if (s != null) {
                        g = new veltarel.spatial.JGeometry(veltarel.spatial.JGeometry.load(s));
                    }
                    // Types beginning with AL (case-sensitive) or equal to OA or OAB (ignoring
                    // case) mark the abscissa line; when several rows match, the last one read is
                    // kept.
                    if (type.startsWith("AL") || type.equalsIgnoreCase("OA") || type.equalsIgnoreCase("OAB")) {
                        this._childAbscissaFeature = new LineFeature(slaveClass[1], fid, g);
                    } else {
                        this._childHelpLines.add(new LineFeature(slaveClass[1], fid, g));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            st.close();
        }
    }
}
