package veltarel.topology.area;

import java.util.Hashtable;

import veltarel.topology.AreaTopology;

/**
 * Describes the characteristics of surfaces.<br>
 *
 * Tables behind.<br>
 * All tables belonging to an area topology are derived from the area topologie's
 * name as following.<br>
 * For the topology "topologyName":<br>
 * <ul>
 *   <li>topologyName_TVAL -> table of surfaces to be tested.
 *
 *   <li>topologyName_TSUR -> table of surfaces.
 *
 *   <li>topologyName_TSER -> table of surface faults.
 * </ul>
 *
 */
public class SurfaceTable {

  /** Suffix for table of surfaces to be tested.  */
  public static final String VALIDATE_EXTENSION =      "_TVAL";

  /**
   * Name of current surface table.
   * The table represents the area piece of the concrete area topology.
   */
  public final String _csTableName;

  /** Table name of surface errors. */
  public final String _csErrorTableName;

  /** Name of a surface validation table. */
  public final String _csValidationTableName;

  /**
   * Default constructor.<br>
   * Creates a new class object describing the tables of an area topology.
   *
   * @param topo Topology used for table naming
   * @param pSurfaces cache for recently used surfaces
   */
  public SurfaceTable(final AreaTopology topo, final Hashtable pSurfaces) {
    // All three names derive from the upper-case topology name. For "ROADS" they are ROADS_TSUR,
    // ROADS_TVAL and ROADS_TSER.
    final String tname = topo.getName();
    _csTableName = tname + "_TSUR";
    // Only the validation suffix is a shared constant. The other two suffixes exist only as
    // literals in this constructor.
    _csValidationTableName = tname + SurfaceTable.VALIDATE_EXTENSION;
    _csErrorTableName = tname + "_TSER";
  }

}
