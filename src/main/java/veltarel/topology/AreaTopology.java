package veltarel.topology;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import veltarel.feature.AbstractFeatureClass;
import veltarel.topology.area.SurfaceTable;
import veltarel.util.DbConn;
import veltarel.util.TbError;
import veltarel.util.VeltarelException;

/**
 * Database-side counterpart of an areas topology.
 *
 */
public class AreaTopology extends veltarel.topology.topoex.Topology {

  /** Result for surface identification when no surface was found at all. */
  public static final int iNoSurfaceFoundAtAll         = 0;

  /** Possible lower limit of the single point tolerance. */
  private static final double TOL_POINT_MIN = 0.0000001;

  /** Possible lower limit of the spatial tolerance of the whole topology. */
  private static final double TOL_SPATIAL_MIN = 0.0000005;

  /** Possible lower limit of the linearization tolerance of arcs. */
  private static final double TOL_LIN_ARC_MIN = 0.0001;

  /** Possible lower limit of the linearization tolerance of polygons. */
  private static final double TOL_LIN_POLY_MIN = 0.0001;

  /** Cache for recently used surfaces */
  private final Hashtable replacedSurfaces;

  /**
   * Opens an area topology by its unique name.
   *
   * @param topologyName Name of required topology
   * @return Instanciated area topology
   * @throws SQLException Thrown if database access error occured
   * @throws VeltarelException Thrown if topology metadata is invalid
   */
  public static AreaTopology getInstance(final String topologyName)
      throws SQLException, VeltarelException {

    // Every call builds a new instance and reloads its metadata through the superclass
    // constructor. Nothing is cached between calls.
    return new AreaTopology(topologyName);
  }

  /**
   * Private constructor, instances are created by {@link #getInstance(String)}.
   *
   * @param topologyName Name of target topology
   * @throws SQLException When database error occours
   * @throws VeltarelException When topology metadata is invalid
   */
  private AreaTopology(String topologyName) throws SQLException, VeltarelException  {
    // The superclass constructor runs load() before any line below, so replacedSurfaces is still
    // null while load() executes.
    super(topologyName);

    // set logging level
    TbError.setLevel(2);
    replacedSurfaces = new Hashtable(1000);
    // Table names come from getName(), which the superclass constructor has already set in upper
    // case.
    new SurfaceTable(this, replacedSurfaces);

    // Apply the allowed minimum if current tolerance values are lower.
    if (getPointTolerance() < TOL_POINT_MIN) {
      setPointTolerance(TOL_POINT_MIN);
    }
    if (getSpatialTolerance() < TOL_SPATIAL_MIN) {
      setSpatialTolerance(TOL_SPATIAL_MIN);
    }
    if (getArcLinTolerance() < TOL_LIN_ARC_MIN) {
      setArcLinTolerance(TOL_LIN_ARC_MIN);
    }
    if (getPolyLinTolerance() < TOL_LIN_POLY_MIN) {
      setPolyLinTolerance(TOL_LIN_POLY_MIN);
    }
  }

  /**
   * @see veltarel.topology.topoex.Topology#getMinValidPointTolerance()
   */
  @Override
  protected double getMinValidPointTolerance() {
    // These overrides return static constants so that they give the right value when the Topology
    // field initializers call them, before this constructor body runs.
    return TOL_POINT_MIN;
  }

  /**
   * @see veltarel.topology.topoex.Topology#getMinValidSpatialTolerance()
   */
  @Override
  protected double getMinValidSpatialTolerance() {
    return TOL_SPATIAL_MIN;
  }

  /**
   * @see veltarel.topology.topoex.Topology#getMinValidArcLinTolerance()
   */
  @Override
  protected double getMinValidArcLinTolerance() {
    return TOL_LIN_ARC_MIN;
  }

  /**
   * @see veltarel.topology.topoex.Topology#getMinValidPolyLinTolerance()
   */
  @Override
  protected double getMinValidPolyLinTolerance() {
    return TOL_LIN_POLY_MIN;
  }

  /**
   * Finds out if target featureclass is registered in any topology definition.
   *
   * @param afc Tested topology member
   * @return <code>true</code> if given featureclass is listed in the topology
   *        definitions, <code>false</code> oterwise or on database error
   */
  public static boolean containsAny(final AbstractFeatureClass afc) {
    PreparedStatement pre = null;
    ResultSet rs = null;
    boolean result = false;
    try {
      // Only the existence of a row matters here, for any topology type.
      pre = DbConn.getConnection().prepareStatement("SELECT 1 FROM TB_TOPOLOGY_DEF WHERE f_class_id=?");
      pre.setInt(1, afc.getId());
      rs = pre.executeQuery();
      // True when at least one definition row references the feature class.
      result = rs.next();
    } catch (SQLException e) {
      // Database operation failed.
      // Topology information may be unavaliable and we are forced to return
      // false as default value.
    } finally {
      // Close failures are ignored so that the result already read is still returned.
      try {
        if (rs != null) rs.close();
      } catch (SQLException e1) {
      }
      try {
        if (pre != null) pre.close();
      } catch (SQLException e1) {
      }
    }
    return result;
  }

  /**
   * For an given feature class return all existing area topologies with that
   * feature class as a member.
   *
   * @param afc Feature class to test for topology containment
   * @return all area topologies for that a feature class is a member
   * @throws SQLException Thrown in case of database error
   * @throws VeltarelException Thrown in case of inconsistend meta data
   */
  public static Vector getTopologiesFor(final AbstractFeatureClass afc)
      throws SQLException, VeltarelException {
    // Only rows of area type 'A' are returned. Each name builds a new AreaTopology, and one
    // failing instance discards the whole list.
    String sql = "select t.name from tb_topology t, tb_topology_def td " +
                 "where t.id = td.topology_id and t.type = 'A' and f_class_id = ?";
    PreparedStatement pre = null;
    ResultSet rs = null;
    Vector result = new Vector();

    try {
      pre = DbConn.getConnection().prepareStatement(sql);
      pre.setInt(1, afc.getId());
      rs = pre.executeQuery();
      while (rs.next()) {
        result.add(getInstance(rs.getString(1)));
      }
    } finally {
      // Closed in finally, so the statement is released even when getInstance throws part way
      // through.
      if (rs != null) {
        rs.close();
      }
      if (pre != null) {
        pre.close();
      }
    }

    return result;
  }

}
