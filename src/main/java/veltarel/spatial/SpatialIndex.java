package veltarel.spatial;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Observable;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.ManagementException;
import veltarel.management.Structure;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;

/**
 * Static helpers that look up, create and drop Oracle Spatial domain indexes on the connection
 * from DbConn.
 */
public class SpatialIndex extends Observable {
	
	/**
	 * Values for LAYER_GTYPE in the PARAMETERS clause built by create.
	 */
	public static final String TYPE_POINT = "POINT";
	public static final String TYPE_LINE = "LINE";
	public static final String TYPE_MULTILINE = "MULTILINE";
	public static final String TYPE_POLYGON = "POLYGON";
	public static final String TYPE_MULTIPOLYGON = "MULTIPOLYGON";
	public static final String TYPE_COLLECTION = "COLLECTION";
	public static final String TYPE_MULTIPOINT = "MULTIPOINT";
	
	/**
	 * Used by the three-argument create, together with DEFAULT_DIMENSIONS.
	 */
	public static final String TYPE_DEFAULT = TYPE_COLLECTION;
	
	public static final int DEFAULT_DIMENSIONS = 2;
	
	/**
	 * Tests whether a spatial index exists on an entity <i>tableName</i> using the <i>USER_INDEXES</>.
	 * @param tableName Name of entity (table or view)
	 * @param validOnly Specify wether only valid spatial indexes should by checked
	 * @return <i>true</i> if index exists and <i>false</i> otherwise.
	 * @throws SQLException
	 */
	public static boolean existsOnTable(String tableName, boolean validOnly) throws SQLException {
		return executeQueryOnUserIndexes(tableName, null, validOnly, null, null);
	}
	
	/**
	 * Tests whether a spatial index exists on an entity <i>tableName</i> using the <i>USER_INDEXES</>.
	 * @param tableName Name of entity (table or view)
	 * @param indexName Name of spatial index to validate
	 * @param validOnly Specify wether only valid spatial indexes should by checked
	 * @return <i>true</i> if index exists and <i>false</i> otherwise.
	 * @throws SQLException
	 */
	public static boolean existsOnTable(String tableName, String indexName, boolean validOnly) throws SQLException {
		return executeQueryOnUserIndexes(tableName, indexName, validOnly, null, null);
	}
	
	/**
	 * Tests whether a spatial index exists on an entity <i>tableName</i> using the <i>USER_INDEXES</>.
	 * @param tableName Name of entity (table or view)
	 * @param validOnly Specify wether only valid spatial indexes should by checked
	 * @param outValues contains an array of size 3 filled with index_name, parameters and domidx_opstat
	 * @param columnName Name of spatial column (attribute) to check index for
	 * @return <i>true</i> if index exists and <i>false</i> otherwise.
	 * @throws SQLException
	 */
	public static boolean existsOnTable(String tableName, boolean validOnly, Object[] outValues, String columnName) throws SQLException {
		return executeQueryOnUserIndexes(tableName, null, validOnly, outValues, columnName);
	}
	/**
	 * Test whether a spatial index exists on an <i>USER_INDEXES</i> table entity
	 * @param tableName
	 * @param indexName
	 * @param validOnly
	 * @param outValues contains an array of size 3 filled with index_name, parameters and domidx_opstat
	 * @param columnName if set, only return records for the column specified
	 * @return true if an index exists
	 * @throws SQLException
	 */
	private static boolean executeQueryOnUserIndexes(
			String tableName, String indexName, boolean validOnly, Object[] outValues, String columnName) throws SQLException {
		// Searches only the current schema's dictionary views. Optional filters are appended in
		// the same order as their parameters are bound below.
		String sql= 
			"select i.INDEX_NAME, i.ITYP_NAME, i.PARAMETERS, i.DOMIDX_OPSTATUS " +
			" from user_ind_columns ic, user_indexes i " +
			" where i.table_name = ? and i.ityp_name = 'SPATIAL_INDEX' "+
			" and i.INDEX_NAME = ic.INDEX_NAME "+
			(indexName==null? "" : "and i.index_name = ?")+
			(columnName==null? "" : "and ic.COLUMN_NAME = ?");
		
		if (validOnly)
			sql += " and i.DOMIDX_OPSTATUS = 'VALID'";

		PreparedStatement ps = DbConn.getConnection().prepareStatement(sql);
		try {
			// Binding order must match the clause order: table, then index name, then column.
			// Names are upper-cased to match unquoted identifiers as the dictionary stores them,
			// so a quoted mixed-case name is not found.
			int index=1;
			ps.setString(index, tableName.toUpperCase());
			if (indexName!=null) ps.setString(++index, indexName.toUpperCase());
			if (columnName!=null) ps.setString(++index, columnName.toUpperCase());
	
			ResultSet rs = ps.executeQuery(); 
			try {
				// Only the first matching row is read. With several matches, the query does not
				// fix which one fills outValues.
				if (rs.next()) {
					// outValues needs at least three slots, filled with index name, parameters and
					// operation status.
					if (outValues!=null) {
						outValues[0] = rs.getString("index_name");
						outValues[1] = rs.getString("parameters");
						outValues[2] = rs.getString("domidx_opstatus");
					}
					return true;
				}
				return false;
			}
			finally { rs.close(); }
		}
		finally { ps.close(); }
	}
	
	/**
	 * Creates a spatial index.
	 * @param indexName Name of spatial index
	 * @param tableName Name of entity (table or view)
	 * @param columnName Name of column to index (must be attribute of type MDSYS.SDO_GEOMETRY)
	 * @throws SQLException
	 * @throws ManagementException
	 * @throws NoRowInTbInfoFoundException
	 */
	public static void create(String indexName, String tableName, String columnName) throws SQLException, ManagementException, NoRowInTbInfoFoundException {
		create(TYPE_DEFAULT, indexName, tableName, columnName, DEFAULT_DIMENSIONS);
	}
	
	/**
	 * Creates a spatial index.
	 * @param layerType Type of layer
	 * @param indexName Name of spatial index
	 * @param tableName Name of entity (table or view)
	 * @param columnName Name of column to index (must be attribute of type MDSYS.SDO_GEOMETRY)
	 * @param dims Dimensions of indexing
	 * @throws SQLException
	 * @throws ManagementException
	 */
	public static void create(String layerType, String indexName, String tableName, String columnName, int dims) throws SQLException, ManagementException {
		// The TABLESPACE option is added only when Structure returns an index tablespace.
		String tablespace = Structure.getIndexTableSpace();
		// Names are concatenated unquoted into the DDL. Example: create("LINE", "IX_ROADS",
		// "ROADS", "GEOM", 2) without an index tablespace runs CREATE INDEX IX_ROADS ON ROADS
		// (GEOM) INDEXTYPE IS MDSYS.SPATIAL_INDEX PARAMETERS ('SDO_INDX_DIMS=2 LAYER_GTYPE=LINE').
		SqlExecuter.executeDDLSql(
			"CREATE INDEX "+indexName+
			" ON "+tableName+" ("+columnName+")"+
			" INDEXTYPE IS MDSYS.SPATIAL_INDEX"+
			" PARAMETERS ('SDO_INDX_DIMS="+dims+
			     (tablespace==null? "" : " TABLESPACE="+tablespace)+
			     " LAYER_GTYPE="+layerType+"')"
	
		);
	}
	
	/**
	 * Drops the spatial index <i>indexName</i> using the command<br><code>drop index <i>indexName</i> force</code>.
	 * @param indexName Name of spatial index
	 * @throws SQLException
	 */
	public static void drop(String indexName) throws SQLException {
		// FORCE drops the domain index even if the indextype routine reports an error or the index
		// is marked in progress.
		String sql = "drop index "+indexName+" force";

		SqlExecuter.executeDDLSql(sql, SqlErrorCode.SPECIFIED_INDEX_DOES_NOT_EXIST);
	}
}
