package veltarel.topology.network;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import veltarel.topology.TopologyException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * <p>Title: Common Data</p>
 * <p>Description: This class contains only static arrays and string  which in some cases are
 * common between different classes in the validation and construction</p>
 * <p>PRIVATE!</p>
 *
 */

public class NetworkTopologyLoader {

        /** Prevents instantiation. */
        private NetworkTopologyLoader() {}

        /** Tables behind an columns */
  public static String csCircuitConnectTable = "TrasseabsKnoten_ETBT";
  /**
   * These defaults are replaced on the first successful load.
   */
  public static String csConnectPointTable   = "TrasseabsKnoten_NTBT";
  public static String csQuantityLineTable   = "TrasseabsKnoten_ccr";

        /** Name of the topology */
  public static String csNetworkTopologyName = "";

        /** table feature classes involved */
  public static Vector PointF_TABLE_IDArr      = new Vector();
  public static Vector LineF_TABLE_IDArr       = new Vector();
  public static Vector PointF_TABLE_NAMEArr    = new Vector();
  public static Vector LineF_TABLE_NAMEArr     = new Vector();
  public static Vector PointResistanceArr      = new Vector();
  public static Vector LineResistanceArr       = new Vector();

        /** Tolerance of topology */
  public static double dbTolerance           = 0.1;

        /** Status information */
  public static boolean boIsInitialized      = false;

        /** Current topology id */
  public static int    iTopologyId           = 0;

        /**
         * Switch to the topology listed under topologyName.
         * The member feature classes and their resistance statements are
         * loaded from the relation tb_topology_def.
         *
         * @param topologyName name of the topology
         * @throws SQLException thrown on database error
         * @throws VeltarelException thrown if no topology is registered under passed name
         *
         */
        public static void setNetworkTopology(String topologyName)
      throws SQLException, VeltarelException {

          // All state is static, so loading a topology replaces the previous one. The same name,
          // ignoring case, returns without querying even if the database changed;
          // resetNetworkTopology forces a reload.
          if (csNetworkTopologyName.compareToIgnoreCase(topologyName.toUpperCase())!=0) {

                  // save a static copy of this topology name
        csNetworkTopologyName = topologyName.toUpperCase();
        boolean loadDone = false;
        try {

        // load the static information located in tb_topology
          PreparedStatement stmt = DbConn.getConnection().prepareStatement(
          "select id, name, POINT_SNAP, INITIALIZED from tb_topology where upper(name) = ?");
          stmt.setString(1, csNetworkTopologyName);
          ResultSet rs = stmt.executeQuery();

          boolean topoFound = false;

          if (rs.next()) {
          // fetch the static information to populate static variables
                  iTopologyId                = rs.getInt(1);
                  // Table names are built from the upper-case topology name with lower-case
                  // suffixes.
                  csCircuitConnectTable      = csNetworkTopologyName + "_etbt";
                  csConnectPointTable        = csNetworkTopologyName + "_ntbt";
                  csQuantityLineTable        = csNetworkTopologyName + "_ccq";

                  dbTolerance                = rs.getDouble(3);
                  // Only 1 counts as initialized; any other value means not initialized.
                  if (rs.getInt(4)==1) {
                          boIsInitialized    = true;
                  } else {
                          boIsInitialized    = false;
                  }
                  topoFound = true;
          }
          rs.close();
          stmt.close();

          if (!topoFound) {
                  csNetworkTopologyName = "";
                  throw new TopologyException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.NO_ENTRY_TB_TOPOLOGY,topologyName));
          }

                  // load the feature class arrays
          PointF_TABLE_IDArr.removeAllElements();
          LineF_TABLE_IDArr.removeAllElements();
          PointF_TABLE_NAMEArr.removeAllElements();
          LineF_TABLE_NAMEArr.removeAllElements();
          PointResistanceArr.removeAllElements();
          LineResistanceArr.removeAllElements();

           PreparedStatement stmt2 =
            DbConn.getConnection().prepareStatement(
            "select d.f_class_name, d.f_class_type, t.RESISTANCE_STATEMENT, d.f_class_id " +
                  "from tb_topology_def t,  tb_dictionary d " +
                  "where d.f_class_id = t.f_class_id and topology_id = ?");
          stmt2.setInt(1, iTopologyId);

          // now get the resultset
          ResultSet rs2 = stmt2.executeQuery();
          try {
                  // loop over the member feature classes and sort them by type
                  while (rs2.next()) {
                          // The type is its first character. A null or empty type throws here.
                          char theFClassType = rs2.getString(2).charAt(0);
                                  String theFClassName = rs2.getString(1);
                                  int theFClassID = rs2.getInt(4);
                          // The vectors are parallel: index i of the ID, NAME and resistance
                          // vectors describes the same member.
                          if (theFClassType == 'P') {
                                  PointF_TABLE_IDArr.add(   new Integer(theFClassID)  );
                                  PointF_TABLE_NAMEArr.add( theFClassName );

                                                // read in the resistance statements
                                                String theResistance = rs2.getString(3);
                                                // A null resistance is stored as an empty string so
                                                // the three vectors keep the same length.
                                                if( theResistance != null ) {
                                                  PointResistanceArr.add(  new String( theResistance )  );
                                                } else {
                                                  PointResistanceArr.add(  new String( "" )  );
                                                }

                          }
                          else if (theFClassType == 'L') {
                                  LineF_TABLE_IDArr.add(   new Integer(theFClassID)  );
                                  LineF_TABLE_NAMEArr.add( theFClassName );

                                                // read in the resistance statements
                                                String theResistance = rs2.getString(3);
                                                if( theResistance != null ) {
                                                  LineResistanceArr.add(  new String( theResistance )  );
                                                } else {
                                                  LineResistanceArr.add(  new String( "" )  );
                                                }
                          }
                          else {
                              // Any type other than P or L aborts the load, and the vectors keep
                              // the members read up to that point.
                              throw new TopologyException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_TYPE_IN_TB_TOPOLOGY_DEF, String.valueOf(theFClassType)));
                          }
                  }
          } finally {
                  rs2.close();
                  stmt2.close();
          }
          loadDone = true;
          } finally {
                  if (!loadDone) {
                          csNetworkTopologyName = "";
                  }
          }
          }
        }

        /**
         * Switch to the topology listed under topologyName.
         * for a forced update
         *
         * @param topologyName name of the topology
         * @throws SQLException SQLException
         * @throws VeltarelException TopologyException if no topology is registered under passed name
         *
         * @see #setNetworkTopology
         */
        public static void resetNetworkTopology(String topologyName)
      throws SQLException, VeltarelException {
          // Clearing the name makes the comparison in setNetworkTopology differ, which forces a
          // reload.
          csNetworkTopologyName = "";
                  setNetworkTopology(topologyName);
        }

}
