/*
 * Describes one network, saves it as a row of the USER_SDO_NETWORK_METADATA view, and reports
 * whether that view exists for the current connection. A caller builds an instance with the
 * network name, then fills in the category, direction, geometry type, hierarchy depth and table
 * and column names through the setters. It then calls commit(), which binds those fields into an
 * anonymous PL/SQL block that inserts the row or, on a duplicate key, updates the row with the
 * same network name. isDeployed() is static and keeps its probe result in one class-wide field
 * shared by every caller.
 */
package veltarel.spatial;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import veltarel.sql.SqlErrorCode;
import veltarel.util.DbConn;

/**
 * Instances are mutable holders and nothing reaches the database until commit(). Each commit()
 * writes the current value of every field, so every column of an existing row is replaced,
 * including with NULL for groups left unset.
 */
public class NetMetadata {
    
    /**
     * Written to NETWORK_CATEGORY: SPATIAL when _isLogical is false, LOGICAL otherwise.
     */
    public static final String SPATIAL = "SPATIAL";
    public static final String LOGICAL = "LOGICAL";
    /**
     * Written to LINK_DIRECTION by commit() according to _isDirected.
     */
    public static final String DIRECTED = "DIRECTED";
    public static final String UNDIRECTED = "UNDIRECTED";
    /**
     * Candidate values for setType(); commit() passes _type through unchanged and only for spatial
     * networks.
     */
    public static final String TYPE_SDO = "SDO_GEOMETRY";
    public static final String TYPE_LRS = "LRS_GEOMETRY";
    public static final String TYPE_TOPO = "TOPO_GEOMETRY";
    
    /**
     * Three states: null means no probe has given an answer yet, then true or false. Once set, the
     * answer is kept for the life of the class and never probed again.
     */
    private static Boolean isDeployed = null;
    
    /**
     * Runs a probe query once and treats the specific table-or-view-not-exists error as "not
     * deployed". Later calls return the cached answer without touching the database.
     */
    public static boolean isDeployed() throws SQLException {
        Statement stmt = null;
        if (isDeployed == null) {
            try {
                stmt = DbConn.getConnection().createStatement();
                // Only whether the query runs matters, not what it returns, so an empty view still
                // counts as deployed. The hint and ROWNUM=1 keep the probe to at most one row.
                stmt.execute("SELECT /*+ FIRST_ROWS(1) */ 1 FROM USER_SDO_NETWORK_METADATA " +
                        "WHERE ROWNUM=1");
                isDeployed = new Boolean(true);
            } catch (SQLException e) {
                // ORA-00942: the metadata view does not exist
                if (e.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) {
                    isDeployed = new Boolean(false);
                } else {
                    // Any other error leaves the cache at null, so the next call probes again.
                    throw e;
                }
            } finally {
                // Closed whether the probe succeeded or failed.
                if (stmt != null) {
                    stmt.close();
                }
            }
        }
        
        return isDeployed != null && isDeployed.booleanValue();
    }
    
    /**
     * Key of the row: the update branch of commit() matches on NETWORK equal to this name, and no
     * setter changes it.
     */
    private String _name;
    
    /**
     * These defaults make a new instance a logical, undirected network. While logical, commit()
     * stores NULL as GEOMETRY_TYPE and accepts null geometry columns for nodes and links.
     */
    private boolean _isLogical = true;
    private boolean _isDirected = false;
    private String _type;
    
    /**
     * Written as NO_OF_HIERARCHY_LEVELS with no range check.
     */
    private int _levelHierarchy = 1;
    
    private String _linkTableName;
    private String _linkGeomColumnName;
    private String _linkCostColumnName;
    
    private String _nodeTableName;
    private String _nodeGeomColumnName;
    private String _nodeCostColumnName;
    
    private String _lrsTableName;
    private String _lrsGeomColumnName;
    
    private String _pathTableName;
    private String _pathGeomColumnName;
    private String _pathLinkTableName;
    
    /**
     * Only the name is set. Every table and column name starts null, so each group left unset is
     * stored as NULL by commit().
     */
    public NetMetadata(String networkName) {
        _name = networkName;
    }
    
    public boolean isDirected() {
        return _isDirected;
    }
    
    public void setDirected(boolean directed) {
        _isDirected = directed;
    }
    
    public boolean isLogical() {
        return _isLogical;
    }
    
    public void setLogical(boolean logical) {
        _isLogical = logical;
    }
    
    public int getHierarchyDepth() {
        return _levelHierarchy;
    }
    
    public void setHierarchyDepth(int depth) {
        _levelHierarchy = depth;
    }
    
    public String getLinkTableName() {
        return _linkTableName;
    }
    
    public String getLinkGeomColumnName() {
        return _linkGeomColumnName;
    }
    
    public String getLinkCostColumnName() {
        return _linkCostColumnName;
    }
    
    /**
     * commit() writes these only if all three are non-null; a logical network needs no geometry
     * column. Otherwise the link table, geometry and cost columns are all stored as NULL.
     */
    public void setLink(String linkTableName, String linkGeomColumnName, String linkCostColumnName) {
        _linkTableName = linkTableName;
        _linkGeomColumnName = linkGeomColumnName;
        _linkCostColumnName = linkCostColumnName;
    }
    
    public String getName() {
        return _name;
    }
    
    public String getNodeTableName() {
        return _nodeTableName;
    }
    
    public String getNodeGeomColumnName() {
        return _nodeGeomColumnName;
    }
    
    public String getNodeCostColumnName() {
        return _nodeCostColumnName;
    }
    
    /**
     * All or nothing in commit(). If any of the three is null, all three node columns are stored
     * as NULL; a logical network's node table needs no geometry column.
     */
    public void setNode(String nodeTableName, String nodeGeomColumnName, String nodeCostColumnName) {
        _nodeTableName = nodeTableName;
        _nodeGeomColumnName = nodeGeomColumnName;
        _nodeCostColumnName = nodeCostColumnName;
    }
    
    public String getLrsTableName() {
        return _lrsTableName;
    }
    
    public String getLrsGeomColumnName() {
        return _lrsGeomColumnName;
    }
    
    /**
     * commit() stores the pair only when both are non-null; otherwise both are stored as NULL.
     */
    public void setLrs(String lrsTableName, String lrsGeomColumnName) {
        _lrsTableName = lrsTableName;
        _lrsGeomColumnName = lrsGeomColumnName;
    }
    
    public String getPathTableName() {
        return _pathTableName;
    }
    
    /**
     * Same pairing rule as the LRS pair: both non-null or both NULL in commit().
     */
    public void setPath(String pathTableName, String pathGeomColumnName) {
        _pathTableName = pathTableName;
        _pathGeomColumnName = pathGeomColumnName;
    }
    
    public String getPathLinkTableName() {
        return _pathLinkTableName;
    }
    
    public String getPathGeomColumnName() {
        return _pathGeomColumnName;
    }
    
    /**
     * Stored on its own by commit(), independent of whether setPath() was called.
     */
    public void setPathLink(String pathLinkTableName) {
        _pathLinkTableName = pathLinkTableName;
    }
    
    public String getType() {
        return _type;
    }
    
    /**
     * Ignored by commit() while the network is logical.
     */
    public void setType(String type) {
        _type = type;
    }
    
    /**
     * The block first tries an INSERT. When that raises ORA-00001 (bound to DUPLICATE_ENTRY
     * through code -1), it runs an UPDATE of every column of the row whose NETWORK equals the
     * name. NO_OF_PARTITIONS is always 1 and PARTITION_TABLE_NAME always NULL, whatever the fields
     * hold.
     */
    public void commit() throws SQLException {
        CallableStatement stmt = null;
        try {
            // Inserts the network metadata, or updates the existing entry on a duplicate key
            stmt = DbConn.getConnection().prepareCall(
                    "DECLARE" + 
                    "  DUPLICATE_ENTRY EXCEPTION;" + 
                    "  PRAGMA EXCEPTION_INIT(DUPLICATE_ENTRY, -1);" + 
                    "" + 
                    "  V_NETWORK                USER_SDO_NETWORK_METADATA.NETWORK%TYPE                  := ?;" + 
                    "  V_NETWORK_CATEGORY       USER_SDO_NETWORK_METADATA.NETWORK_CATEGORY%TYPE         := ?;" + 
                    "  V_GEOMETRY_TYPE          USER_SDO_NETWORK_METADATA.GEOMETRY_TYPE%TYPE            := ?;" + 
                    "  V_NO_OF_HIERARCHY_LEVELS USER_SDO_NETWORK_METADATA.NO_OF_HIERARCHY_LEVELS%TYPE   := ?;" + 
                    "  V_NO_OF_PARTITIONS       USER_SDO_NETWORK_METADATA.NO_OF_PARTITIONS%TYPE         := 1;" + 
                    "  V_LRS_TABLE_NAME         USER_SDO_NETWORK_METADATA.LRS_TABLE_NAME%TYPE           := ?;" + 
                    "  V_LRS_GEOM_COLUMN        USER_SDO_NETWORK_METADATA.LRS_GEOM_COLUMN%TYPE          := ?;" + 
                    "  V_NODE_TABLE_NAME        USER_SDO_NETWORK_METADATA.NODE_TABLE_NAME%TYPE          := ?;" + 
                    "  V_NODE_GEOM_COLUMN       USER_SDO_NETWORK_METADATA.NODE_GEOM_COLUMN%TYPE         := ?;" + 
                    "  V_NODE_COST_COLUMN       USER_SDO_NETWORK_METADATA.NODE_COST_COLUMN%TYPE         := ?;" + 
                    "  V_LINK_TABLE_NAME        USER_SDO_NETWORK_METADATA.LINK_TABLE_NAME%TYPE          := ?;" + 
                    "  V_LINK_GEOM_COLUMN       USER_SDO_NETWORK_METADATA.LINK_GEOM_COLUMN%TYPE         := ?;" + 
                    "  V_LINK_DIRECTION         USER_SDO_NETWORK_METADATA.LINK_DIRECTION%TYPE           := ?;" + 
                    "  V_LINK_COST_COLUMN       USER_SDO_NETWORK_METADATA.LINK_COST_COLUMN%TYPE         := ?;" + 
                    "  V_PATH_TABLE_NAME        USER_SDO_NETWORK_METADATA.PATH_TABLE_NAME%TYPE          := ?;" + 
                    "  V_PATH_GEOM_COLUMN       USER_SDO_NETWORK_METADATA.PATH_GEOM_COLUMN%TYPE         := ?;" + 
                    "  V_PATH_LINK_TABLE_NAME   USER_SDO_NETWORK_METADATA.PATH_LINK_TABLE_NAME%TYPE     := ?;" + 
                    "  V_PARTITION_TABLE_NAME   USER_SDO_NETWORK_METADATA.PARTITION_TABLE_NAME%TYPE     := NULL;" + 
                    "BEGIN" + 
                    "   INSERT INTO USER_SDO_NETWORK_METADATA (" + 
                    "    NETWORK, NETWORK_CATEGORY, GEOMETRY_TYPE, NO_OF_HIERARCHY_LEVELS," + 
                    "     NO_OF_PARTITIONS, LRS_TABLE_NAME, LRS_GEOM_COLUMN, NODE_TABLE_NAME," + 
                    "     NODE_GEOM_COLUMN, NODE_COST_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN," + 
                    "     LINK_DIRECTION, LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN," + 
                    "     PATH_LINK_TABLE_NAME, PARTITION_TABLE_NAME" + 
                    "   ) VALUES (" + 
                    "     V_NETWORK, V_NETWORK_CATEGORY, V_GEOMETRY_TYPE, V_NO_OF_HIERARCHY_LEVELS," + 
                    "     V_NO_OF_PARTITIONS, V_LRS_TABLE_NAME, V_LRS_GEOM_COLUMN, V_NODE_TABLE_NAME," + 
                    "     V_NODE_GEOM_COLUMN, V_NODE_COST_COLUMN, V_LINK_TABLE_NAME, V_LINK_GEOM_COLUMN," + 
                    "     V_LINK_DIRECTION, V_LINK_COST_COLUMN, V_PATH_TABLE_NAME, V_PATH_GEOM_COLUMN," + 
                    "     V_PATH_LINK_TABLE_NAME, V_PARTITION_TABLE_NAME" + 
                    "   );" + 
                    "EXCEPTION" + 
                    "  WHEN DUPLICATE_ENTRY THEN" + 
                    "     UPDATE USER_SDO_NETWORK_METADATA SET (" + 
                    "      NETWORK, NETWORK_CATEGORY, GEOMETRY_TYPE, NO_OF_HIERARCHY_LEVELS," + 
                    "       NO_OF_PARTITIONS, LRS_TABLE_NAME, LRS_GEOM_COLUMN, NODE_TABLE_NAME," + 
                    "       NODE_GEOM_COLUMN, NODE_COST_COLUMN, LINK_TABLE_NAME, LINK_GEOM_COLUMN," + 
                    "       LINK_DIRECTION, LINK_COST_COLUMN, PATH_TABLE_NAME, PATH_GEOM_COLUMN," + 
                    "       PATH_LINK_TABLE_NAME, PARTITION_TABLE_NAME" + 
                    "     ) = ( SELECT" + 
                    "       V_NETWORK, V_NETWORK_CATEGORY, V_GEOMETRY_TYPE, V_NO_OF_HIERARCHY_LEVELS," + 
                    "       V_NO_OF_PARTITIONS, V_LRS_TABLE_NAME, V_LRS_GEOM_COLUMN, V_NODE_TABLE_NAME," + 
                    "       V_NODE_GEOM_COLUMN, V_NODE_COST_COLUMN, V_LINK_TABLE_NAME, V_LINK_GEOM_COLUMN," + 
                    "       V_LINK_DIRECTION, V_LINK_COST_COLUMN, V_PATH_TABLE_NAME, V_PATH_GEOM_COLUMN," + 
                    "       V_PATH_LINK_TABLE_NAME, V_PARTITION_TABLE_NAME" + 
                    "     FROM DUAL )" + 
                    "     WHERE NETWORK = V_NETWORK;" + 
                    "END;");
            
            // Bind positions follow the order of the ":= ?" placeholders in the DECLARE section.
            // Position 12 is LINK_DIRECTION and 13 is LINK_COST_COLUMN, so the link group below
            // binds 10, 11 and 13, and direction is bound separately.
            stmt.setString(1, _name);
            stmt.setString(2, _isLogical ? LOGICAL : SPATIAL);
            // A logical network gets NULL here even if setType() was called.
            if (_isLogical) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, _type);
            }
            stmt.setInt(4, _levelHierarchy);
            if ((_lrsTableName != null) && (_lrsGeomColumnName != null)) {
                stmt.setString(5, _lrsTableName);
                stmt.setString(6, _lrsGeomColumnName);
            } else {
                stmt.setNull(5, Types.VARCHAR);
                stmt.setNull(6, Types.VARCHAR);
            }
            // A logical network's node table has no geometry column.
            if ((_nodeTableName != null) && (_isLogical || _nodeGeomColumnName != null) && (_nodeCostColumnName != null)) {
                stmt.setString(7, _nodeTableName);
                stmt.setString(8, _nodeGeomColumnName);
                stmt.setString(9, _nodeCostColumnName);
            } else {
                stmt.setNull(7, Types.VARCHAR);
                stmt.setNull(8, Types.VARCHAR);
                stmt.setNull(9, Types.VARCHAR);
            }
            // Same rule as the node group. A geometry column given for a logical network is still
            // written as given.
            if ((_linkTableName != null) && (_isLogical || _linkGeomColumnName != null) && (_linkCostColumnName != null)) {
                stmt.setString(10, _linkTableName);
                stmt.setString(11, _linkGeomColumnName);
                stmt.setString(13, _linkCostColumnName);
            } else {
                stmt.setNull(10, Types.VARCHAR);
                stmt.setNull(11, Types.VARCHAR);
                stmt.setNull(13, Types.VARCHAR);
            }
            // Written even when no link table is set, because direction comes only from
            // _isDirected.
            stmt.setString(12, _isDirected ? DIRECTED : UNDIRECTED);   
            if ((_pathTableName != null) && (_pathGeomColumnName != null)) {
                stmt.setString(14, _pathTableName);
                stmt.setString(15, _pathGeomColumnName);
            } else {
                stmt.setNull(14, Types.VARCHAR);
                stmt.setNull(15, Types.VARCHAR);
            }
            // The only single-value group: it needs no partner value and is stored whenever it is
            // non-null.
            if (_pathLinkTableName != null) {
                stmt.setString(16, _pathLinkTableName);
            } else {
                stmt.setNull(16, Types.VARCHAR);
            }
            // One call runs the insert-or-update. Any database error other than the duplicate key
            // reaches the caller as SQLException, and nothing is retried.
            stmt.execute();
        } finally {
            // Closed on both success and failure, since the statement is opened inside the try.
            if (stmt != null) {
                stmt.close();
            }
        }
    }
}
