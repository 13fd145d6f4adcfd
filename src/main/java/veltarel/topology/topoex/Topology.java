/*
 * Abstract area-style topology whose definition is read from the dictionary tables TB_TOPOLOGY and
 * TB_TOPOLOGY_DEF. load fills the id and tolerances, then sorts the member rows. The single
 * centroid and single edge feature class go into dedicated fields, and every other member is
 * stored under its feature class name. Afterwards load records whether any member is
 * version-enabled and picks out the island helper. getSurfaceFC looks up the surface class among
 * those stored members by name suffix, and setInitialized writes the initialized flag back to
 * TB_TOPOLOGY.
 */
package veltarel.topology.topoex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import veltarel.dictionary.TbTopology;
import veltarel.dictionary.TbTopologyDef;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.sql.SqlExecuter;
import veltarel.topology.AreaTopology;
import veltarel.topology.Member;
import veltarel.topology.TopologyException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

public abstract class Topology extends veltarel.topology.Topology
{
    /**
     * getSurfaceFC appends this suffix to the topology name to find the surface member.
     */
    public static final String SURFACE_EXTENSION = "_TSUR";
    public static final String SURFACE_INVALID_EXTENSION = "_TSER";

    /**
     * Set by load from a member of island-helper type; it stays null when there is none, and with
     * several such members the last one read wins.
     */
    private FeatureClass _islandHelperFC;
    /**
     * True when any stored member, the line class or the centroid class is version-enabled.
     */
    private boolean _isVersioned;

    // ********************************************************************************
    // CONSTRUCTORS
    // ********************************************************************************
    protected Topology(String name) throws SQLException, VeltarelException
    {
        super(name);
    }

    /**
     * get the topology of a spatial feature class
     *
     * @param fc the feature class
     * @return the topology or null
     */
    public static Topology getTopology(FeatureClass fc) throws SQLException, VeltarelException
    {
        Vector topologies = AreaTopology.getTopologiesFor(fc);
        // Only the first topology returned is used and cast to AreaTopology; the others are
        // ignored.
        return topologies.size() > 0 ? (AreaTopology) topologies.get(0) : null;
    }

    // ********************************************************************************
    // PUBLIC METHODS
    // ********************************************************************************

    public FeatureClass getSurfaceFC()
    {
        AbstractFeatureClass fc = getOtherFC(getName() + SURFACE_EXTENSION);
        // A null lookup result is returned as null; any other result is cast to FeatureClass.
        return (fc == null ? null : (FeatureClass) fc);
    }

    @Override
    public void setInitialized(boolean isInitialized) throws SQLException
    {
        super.setInitialized(isInitialized);

        String stmt = "update tb_topology set initialized = ? where upper(name) = ?";
        // The flag is stored as 1 or 0, and the row is matched by upper-cased name, the same way
        // load finds it.
        SqlExecuter.executeSqlBind(stmt, isInitialized ? 1 : 0, getName().toUpperCase());
    }

    /**
     * get the attributes and others from the dictionary
     */
    @Override
    protected void load() throws SQLException, VeltarelException
    {
        PreparedStatement st = null;
        ResultSet rs = null;
        String statementTopology = "select id, name, point_snap, spatial_tolerance, arc_linearize, poly_linearize, initialized "
                +
                "from tb_topology where upper(name) = ?";
        String statementTopologyDef = "select t.f_class_id, t.add_sql_statement, t.def_type, t.id " +
                "from tb_topology_def t where t.topology_id=?";

        boolean lineFound = false, polyFound = false;

        try
        {
            st = DbConn.getConnection().prepareStatement(statementTopology);
            // The name is bound upper-cased and compared against upper(name), so the lookup
            // ignores case.
            st.setString(1, _name.toUpperCase());
            rs = st.executeQuery();

            // Only the first matching row is read; with no row, loading fails.
            if (rs.next())
            {
                _id = rs.getInt(1);
                _pointTolerance = rs.getDouble(3);
                _spatialTolerance = rs.getDouble(4);
                _arcLinearizeTolerance = rs.getDouble(5);
                _polyLinearizeTolerance = rs.getDouble(6);
                _initialized = rs.getInt(7);
            }
            else
                throw new TopologyException("Fatal error: No topology '" + _name + "' found in TB_TOPOLOGY");

            // The first statement is closed and its variables cleared before they are reused, so
            // the finally block closes only the second statement.
            if (rs != null)
            {
                rs.close();
                rs = null;
            }
            if (st != null)
            {
                st.close();
                st = null;
            }
            st = DbConn.getConnection().prepareStatement(statementTopologyDef);
            // _id comes from the first query, so the definitions read here belong to that
            // topology.
            st.setInt(1, _id); // given topology as argument
            rs = st.executeQuery();

            while (rs.next())
            {
                int fClassId = rs.getInt(1); // feature class id in the dictionary
                String addSQL = rs.getString(2); // custom add sql statement
                String type = rs.getString(3); // member type
                int definitionId = rs.getInt(4); // id of the definition

                // get the business SQL statement
                if (addSQL == null)
                    addSQL = "";

                AbstractFeatureClass fc = AbstractFeatureClass.forId(fClassId);
                // Rows whose feature class id does not resolve are skipped without error.
                if (fc == null)
                    continue; // can not determine feature class

                // save the correct feature class
                if (Member.TYPE_CENTROID.equalsIgnoreCase(type))
                {
                    // A second centroid row is an error rather than silently replacing the first
                    // one.
                    if (polyFound)
                        throw new TopologyException(
                                "Fatal error: too many centroid feature classes found in TB_TOPOLOGY_DEF for topology '"
                                        + _name + "'");
                    polyFound = true;
                    _centroidFC = (FeatureClass) fc;
                    _pointAddSqlStatement = addSQL;
                }
                else if (Member.TYPE_EDGE.equalsIgnoreCase(type))
                {
                    if (lineFound)
                        throw new TopologyException(
                                "Fatal error: too many line feature classes found in TB_TOPOLOGY_DEF for topology '"
                                        + _name + "'");
                    lineFound = true;
                    _lineFC = (FeatureClass) fc;
                    _lineAddSqlStatement = addSQL;
                }
                else
                {
                    // create a member object for this feature class
                    TbTopology topologyTemp = new TbTopology(_id);
                    TbTopologyDef definition = new TbTopologyDef(topologyTemp, definitionId);
                    Member member = new Member(fc, definition, type);
                    // store the new member
                    _otherTopologyFC.put(fc.getName(), member);
                }
            }

            // A definition without both a centroid and an edge class is rejected, so after a
            // successful load neither field is null.
            if (!lineFound || !polyFound)
                throw new TopologyException("Fatal error: invalid TB_TOPOLOGY_DEF for topology '" + _name + "'");
        }
        finally
        {
            // Close errors are swallowed so they cannot mask an exception thrown inside the try
            // block.
            try
            {
                if (rs != null)
                {
                    rs.close();
                    rs = null;
                }
            }
            catch (SQLException ignored){}
            try
            {
                if (st != null)
                {
                    st.close();
                    st = null;
                }
            }
            catch (SQLException ignored){}
        }
        // Recomputed from scratch on every load, after the result sets are closed.
        _isVersioned = false;
        Member[] members = getOtherTopologyFC();
        for (int i = 0; i < members.length; i++)
        {
            AbstractFeatureClass fc = members[i].getFeatureClass();
            _isVersioned = _isVersioned || fc.isVersionEnabled();
            String fcType = members[i].getType();
            // Edge helpers and centroid helpers need no field; only the island helper is recorded.
            if (Member.TYPE_EDGE_HELPER.equalsIgnoreCase(fcType))
                {/*nothing*/}
            else if (Member.TYPE_CENTROID_HELPER.equalsIgnoreCase(fcType))
                {/*nothing*/}
            else if (Member.TYPE_ISLAND_HELPER.equalsIgnoreCase(fcType))
                _islandHelperFC = (FeatureClass) fc;
        }
        // Also counts the line and centroid classes, which are kept in their own fields rather
        // than among the other members.
        if (_lineFC!=null && _centroidFC!=null)
            _isVersioned = _isVersioned || _lineFC.isVersionEnabled() || _centroidFC.isVersionEnabled();
    }

    public FeatureClass getIslandHelperFC(){return _islandHelperFC;}
}
