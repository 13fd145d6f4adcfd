package veltarel.topology.network;

import java.sql.SQLException;
import java.util.Vector;

import veltarel.dictionary.TbTopology;
import veltarel.dictionary.TbTopologyDef;
import veltarel.feature.AbstractFeatureClass;
import veltarel.topology.NetworkTopology;
import veltarel.topology.Topology;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Set of methods to be executed on topology system level.
 *
 */
public abstract class NetFactory {

  /**
   * Create an empty unlabled network topology.<br>
   * Registeres provided fseatureclasses as members of a new created topology.
   *
   * @param name Name of a suggested new network topology.
   * @param network_pointF Name of the feature class used as nodes table
   * @param network_lineF Name of the feature class used as edges table
   * @return Unique identifier of the newly created network toplogy.
   * @throws SQLException Thrown on database error
   * @throws VeltarelException Thrown if the feature classes cannot form a new network topology
   */
  public static int create(final String name, final String network_pointF, final String network_lineF)
      throws SQLException, VeltarelException {

    final AbstractFeatureClass pointF = AbstractFeatureClass.forName(network_pointF);
    final AbstractFeatureClass lineF = AbstractFeatureClass.forName(network_lineF);

    final boolean bVersioned = pointF.isVersionEnabled();
    // Exclusive or: fails when exactly one of the two classes is version-enabled.
    if (bVersioned ^ lineF.isVersionEnabled()) {
      throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.BOTH_FEATURECLASS_IN_SAME_JOBSTATE));
    }

    // Membership in any topology, of either type, blocks creation.
    Vector related = Topology.getTopologiesFor(pointF);
    related.addAll(Topology.getTopologiesFor(lineF));
    if (related.size() > 0) {
      throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.ONE_BOTH_FEATURECLASS_BELONGSS_TO_MORE_TOPOLOGIES));
    }

    // check if it is possible to build a topology pair with these feature classes
    if (!NetworkTopology.canPair(pointF, lineF)) {
      throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FC_CAN_NOT_BE_NETWORK_PAIR));
    }

    // All four tolerances are passed as zero.
    final TbTopology topo = TbTopology.create(name, Topology.TYPE_NET, 0.0, 0.0, 0.0, 0.0);
    final TbTopologyDef pointDef = TbTopologyDef.create(topo, pointF.getId(), "", "", NetworkTopology.DEF_TYPE_POINT);
    final TbTopologyDef lineDef = TbTopologyDef.create(topo, lineF.getId(), "", "", NetworkTopology.DEF_TYPE_LINE);
    // Grouped only after both definitions exist.
    TbTopologyDef.group(new TbTopologyDef[] {pointDef, lineDef});

    // specificly create my extra tables
    final NodeFeatureClass nodeF = new NodeFeatureClass(topo, pointF, "COST");
    // Both extra tables use "COST" as their cost column, and this constructor throws unless lineF
    // is of type 'L'.
    final LinkFeatureClass linkF = new LinkFeatureClass(topo, lineF, "COST");

    if (bVersioned) {
      // Version enabling follows table creation, so the extra tables match the version state of
      // their base classes.
      nodeF.versionEnable();
      linkF.versionEnable();
    }

    // A fresh instance reloads the definitions just written before triggers are refreshed.
    new NetworkTopology(name).refreshTriggers();

    return topo.getId();
  }

  /**
   * Drop whole topology with their creatures.
   *
   * @param name Name of topology to be deleted
   * @throws SQLException Thrown on database error
   * @throws VeltarelException Thrown on invalid metadata
   */
  public static void drop(final String name)
      throws SQLException, VeltarelException {
    new NetworkTopology(name).drop();
  }

}
