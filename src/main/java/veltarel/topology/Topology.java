package veltarel.topology;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * Database-side counterpart of a topology.
 *
 */
public abstract class Topology {

  /** Type string for areas topology. */
  public static final String TYPE_AREA = "A";

  /** Type string for network topology. */
  public static final String TYPE_NET  = "N";

  /** Unique identifier of topology. */
  protected int _id;

  /** Unique name of topology. */
  protected String _name;

  /** Tolerance applied to single points. */
  protected double _pointTolerance = getMinValidPointTolerance();

  /** Spatial tolerance to be applied for surface processing. */
  protected double _spatialTolerance = getMinValidSpatialTolerance();

  /** Tolerance for arc linearization. */
  protected double _arcLinearizeTolerance = getMinValidArcLinTolerance();

  /** Tolerance for polygon linearization. */
  protected double _polyLinearizeTolerance = getMinValidPolyLinTolerance();

  /** Non-zero if topology was successfully initialized. */
  protected int _initialized;

  /** Comma separated additional fields. */
  protected String _lineAddFields = "";

  /** SQL-Snippet for feature class generation having the line table as source. */
  protected String _lineAddSqlStatement = "";

  /** Comma separated additional fields. */
  protected String _pointAddFields = "";

  /** SQL-Snippet for feature class generation having the point table as source. */
  protected String _pointAddSqlStatement = "";

  /** Cache for metadata of the underlying edges member. */
  protected FeatureClass _lineFC;

  /** Cache for metadata of the underlying centroid member. */
  protected FeatureClass _centroidFC;

  /**
   * Administration hash table to discriminate between all other member feature
   * classes of a topology except line and centroid.
   */
  protected Hashtable _otherTopologyFC;

  /**
   * Gets list of all topologies bound to given feature class.
   * The result list is never <code>null</code>, but may be empty if no topology
   * was found.
   *
   * @param afc Tested feature class bound to results
   * @return List of topologies having the feature class as member.
   *        Elements are created as one of these classes:
   *        <ul>
   *          <li>{@link AreaTopology}</li>
   *          <li>{@link NetworkTopology}</li>
   *        </ul>
   * @throws SQLException Thrown when topology access fails
   * @throws VeltarelException Thrown if metadata access fails
   */
  public static Vector getTopologiesFor(AbstractFeatureClass afc) throws SQLException, VeltarelException {
    Vector result = new Vector();
    Statement stmt = null;
    ResultSet rs = null;
    Topology topo = null;

    try {
      stmt = DbConn.getConnection().createStatement();
      rs = stmt.executeQuery(
        "select t.type, t.name from tb_topology t, tb_topology_def td " +
        "where t.id = td.topology_id and f_class_id = " + afc.getId());

      while (rs.next()) {
        final String type     = rs.getString(1);
        final String topologyName = rs.getString(2);

        // The type is compared ignoring case, so 'a' and 'A' both select an area topology.
        if (TYPE_AREA.equalsIgnoreCase(type)) {
          // Area topologies go through the factory, network topologies through the constructor.
          // Either one may throw, and then the list built so far is lost.
          topo = AreaTopology.getInstance(topologyName);
        } else if (TYPE_NET.equalsIgnoreCase(type)) {
          topo = new NetworkTopology(topologyName);
        }
        result.add(topo);
      }
    } finally {
      // Closed in finally, so cursors are released even when building a topology throws.
      if (rs != null) {
        rs.close();
      }
      if (stmt != null) {
        stmt.close();
      }
    }

    return result;
  }

  /**
   * Initializes the topology by its name and loads its data.
   *
   * @param topologyName Name of required topology
   * @throws SQLException Thrown if table access failed
   * @throws VeltarelException Thrown if table access failed
   */
  public Topology(final String topologyName) throws SQLException, VeltarelException {
    // Set before load() runs so that an overriding load() finds the table ready. Field
    // initializers have already called the abstract getMinValid... methods, so overrides must not
    // rely on subclass instance state.
    _otherTopologyFC = new Hashtable(5);
    // Names are always stored in upper case, so "roads" becomes "ROADS". A null name throws
    // NullPointerException here, before any database access.
    _name = topologyName.toUpperCase();
    // load() runs from this constructor, before subclass field initializers and constructor
    // bodies, so subclass fields are still unset inside it.
    load();
  }

  /**
   * Loads current topology data from the database.
   *
   * @throws SQLException Thrown if table access failed
   * @throws VeltarelException Thrown if topology data is invalid
   */
  abstract protected void load() throws SQLException, VeltarelException;

  /**
   * Gets unique name of topology.
   *
   * @return Name of target topology
   */
  public String getName() {
    return _name;
  }

  /**
   * Gets unique identifier of topology.
   *
   * @return Identifier of target topology
   */
  public int getId() {
    return _id;
  }

  /**
   * Gets the lines feature class instance.
   *
   * @return lines feature class
   */
  public FeatureClass getLineFC() {
      return _lineFC;
  }

  /**
   * Gets the centroid feature class instance.
   *
   * @return centroid feature class
   */
  public FeatureClass getCentroidFC() {
      return _centroidFC;
  }

  /**
   * Gathers the definitions of the other members, except line and centroid.
   * Hence a list of 0..n member objects is return, depending on the number of
   * defined other members in the topologies definition membership. The order of
   * the returned memeber objects is arbitrary!<br>
   * Both the array and the containing member objects will never be NULL.
   *
   * @return definitions of the other members of a topology
   */
  public Member[] getOtherTopologyFC() {
    // The array is sized to the exact member count so toArray fills it in place. The order follows
    // Hashtable iteration and is arbitrary.
    Member[] result = new Member[_otherTopologyFC.size()];
    return (Member[]) _otherTopologyFC.values().toArray(result);
  }

  /**
   * returns a certain topology specific feature class based on it's specified
   * fullname.
   *
   * @param fullname The full name of the target table
   * @return Table representation instance, <code>null</code> if no feature class
   *        belonging to current topology was found with given name.
   */
  public AbstractFeatureClass getOtherFC(String fullname) {
    // The lookup uses the exact, case-sensitive key. A null name throws NullPointerException,
    // because Hashtable rejects null keys.
    Object curFC = _otherTopologyFC.get(fullname);
    if (curFC==null) {
      return null;
    }
    return ((Member)curFC).getFeatureClass();
  }

  /**
   * Returns the point tolerance of the topology.
   *
   * @return point tolerance
   */
  public double getPointTolerance() {
    return _pointTolerance;
  }

  /**
   * Sets the point tolerance of the topology.
   *
   * @param pointTolerance new point tolerance
   */
  public void setPointTolerance(double pointTolerance) {
    // Setters accept any value, including values below the getMinValid... limits.
    _pointTolerance = pointTolerance;
  }

  /**
   * Returns the spatial tolerance of the topology.
   *
   * @return spatial tolerance of the areas
   */
  public double getSpatialTolerance() {
    return _spatialTolerance;
  }

  /**
   * Sets the spatial tolerance of the topology.
   *
   * @param  tolerance New tolerance value
   */
  public void setSpatialTolerance(final double tolerance) {
    _spatialTolerance = tolerance;
  }

  /**
   * Returns the tolerance for the linearization of arcs.
   *
   * @return tolerance for arc linearization
   */
  public double getArcLinTolerance() {
    return _arcLinearizeTolerance;
  }

  /**
   * Sets new tolerance for the linearization of arcs.
   *
   * @param arcTolerance new linearization tolerance of arcs
   */
  public void setArcLinTolerance(double arcTolerance) {
    _arcLinearizeTolerance = arcTolerance;
  }

  /**
   * Returns the tolerance for the linearization of polygons.
   *
   * @return polygon linearization tolerance
   */
  public double getPolyLinTolerance() {
    return _polyLinearizeTolerance;
  }

  /**
   * Sets new tolerance for the linearization of polygons.
   *
   * @param polyTolerance new linearization tolerance of polygons
   */
  public void setPolyLinTolerance(double polyTolerance) {
    _polyLinearizeTolerance = polyTolerance;
  }

  /**
   * Gets additional fields for edge fc.
   *
   * @return Comma separated additional fields
   */
  public String getLineAddFields() {
    return _lineAddFields;
  }

  /**
   * Sets additional fields for edge fc.
   *
   * @param lineAddFields Comma separated additional fields
   */
  public void setLineAddFields(final String lineAddFields) {
    _lineAddFields = lineAddFields;
  }

  /**
   * Gets the private _lineAddSqlStatement attribute from the selected topology.
   *
   * @return SQL-Snippet to create edge fc from source lines table
   */
  public String getLineAddSql() {
    return _lineAddSqlStatement;
  }

  /**
   * Set the private _lineAddSqlStatement for the selected topology.
   *
   * @param lineAddSql SQL-Snippet to create edge fc from source lines table
   */
  public void setLineAddSql(final String lineAddSql) {
    _lineAddSqlStatement = lineAddSql;
  }

  /**
   * Gets additional fields for centroid fc.
   *
   * @return Comma separated additional fields
   */
  public String getPointAddFields() {
    return _pointAddFields;
  }

  /**
   * Sets additional fields for centroid fc.
   *
   * @param pointAddFields Comma separated additional fields
   */
  public void setPointAddFields(final String pointAddFields) {
    _pointAddFields = pointAddFields;
  }

  /**
   * Gets the private _pointAddSqlStatement attribute from the selected topology.
   *
   * @return SQL-Snippet to create centroid fc from source points table
   */
  public String getPointAddSql() {
    return _pointAddSqlStatement;
  }

  /**
   * Set the private _pointAddSqlStatement for the selected topology.
   *
   * @param pointAddSql SQL-Snippet to create centroid fc from source points table
   */
  public void setPointAddSql(final String pointAddSql) {
    _pointAddSqlStatement = pointAddSql;
  }

  /**
   * Returns the initialize status of topology.
   *
   * @return topology status:<br>
   *      <code>true</code> - is in an initialized state<br>
   *      <code>false</code> - otherwise
   */
  public boolean isInitialized() {
    // Any non-zero value counts as initialized.
    return (_initialized != 0);
  }

  /**
   * Sets the initialize status of the topology.
   *
   * @param initialized new status:<br>
   *      <code>true</code> - means is now in an initialized state<br>
   *      <code>false</code> - means is now NOT in an initialized state
   * @throws SQLException declared for subclasses
   */
  public void setInitialized(boolean initialized) throws SQLException {
    // Only 1 or 0 is stored here.
    _initialized = (initialized ? 1 : 0);
  }

        /**
         * Gets minimum valid value of single point topology tolerance.
         *
         * @return Least value of point tolerance accepted by current topology
         */
        protected abstract double getMinValidPointTolerance();

        /**
         * Gets minimum valid value of spatial tolerance.
         *
         * @return Least value of spatial tolerance accepted by current topology
         */
        protected abstract double getMinValidSpatialTolerance();

        /**
         * Gets minimum valid value of arc linearization tolerance.
         *
         * @return Least value of arc linearization tolerance accepted by current topology
         */
        protected abstract double getMinValidArcLinTolerance();

        /**
         * Gets minimum valid value of polygon linearization tolerance.
         *
         * @return Least value of polygon linearization tolerance accepted by current topology
         */
        protected abstract double getMinValidPolyLinTolerance();

}
