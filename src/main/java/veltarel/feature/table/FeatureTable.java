/*
 * Base for tables that store features in an Oracle mdsys.sdo_geometry column. createTable makes
 * FID plus the geometry column and the primary key, and subclasses add their own columns through
 * createColumns. create inserts spatial metadata for the feature class before building the spatial
 * index, and drop removes that metadata before the table goes. Index creation and index dropping
 * each notify observers with the SQL that undoes them.
 */
package veltarel.feature.table;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.NoSdoGeomMetaDataFoundException;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureException;
import veltarel.management.ManagementException;
import veltarel.spatial.SdoMetadata;
import veltarel.spatial.SpatialIndex;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.VeltarelException;

public abstract class FeatureTable extends AttributeFeatureTable {

	public static final String SFX_SPATIAL_INDEX = "_S";

    /**
     * These defaults are not final, so assigning one changes it for all code in the process.
     */
    public static double DEFAULT_TOLERANCE = 0.0005;
    public static String  DEFAULT_SRID = "NULL";
    public static String DEFAULT_SPATIAL_MASK = "anyinteract";
    public static double DEFAULT_SPATIAL_MAX_X = 1000000;
    public static double DEFAULT_SPATIAL_MAX_Y = 1000000;
    public static double DEFAULT_SPATIAL_MAX_Z = 10000;
    public static double DEFAULT_SPATIAL_MIN_X = -10;
    public static double DEFAULT_SPATIAL_MIN_Y = -10;
    public static double DEFAULT_SPATIAL_MIN_Z = -10;


    public static String DEFAULT_GEOMETRY_COLUMN = "GEOM";

    /**
     * Used in the CREATE TABLE statement and the recreate-index statement; setGeoColumnName has to
     * be called before createTable to take effect there.
     */
    private String _geomColumnName = DEFAULT_GEOMETRY_COLUMN;


	public FeatureTable(String tableName) {
		super(tableName);
	}

	public abstract void createColumns() throws SQLException, VeltarelException ;

	public String getGeomColumnName() {
		return _geomColumnName;
	}

	public void setGeoColumnName(String name) {
		_geomColumnName = name;
	}

	@Override
	public void create(AbstractFeatureClass fc)
			throws SQLException, FeatureException, ManagementException, NoSdoGeomMetaDataFoundException, VeltarelException {
		super.create(fc);
		// The cast needs fc to be a FeatureClass; the metadata row is written before the index
		// because an Oracle spatial index needs its layer's metadata entry to exist.
		SdoMetadata sdo = new SdoMetadata((FeatureClass)fc);
		sdo.insert();
		createSpatialIndex();
	}

	@Override
	protected void createTable() throws SQLException, VeltarelException {
		String name = getName();
		String sql = "create table " + name + " (fid number(10), " +
				_geomColumnName + " mdsys.sdo_geometry )";
		try {
			SqlExecuter.executeDDLSql(sql);
		} catch (SQLException e) {
			// 955: name already used; accepted if the existing table has FID and GEOM
			if (e.getErrorCode() != SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT) {
				throw e;
			}
			Hashtable columnNames = this.getColumnNames();
			if (!columnNames.containsKey("FID") ||
                 !columnNames.containsKey("GEOM")) { 
				throw e;
			}
		}
		createPrimaryKey();
	}

    protected String getSpatialIndexName() {
		// Example: table ROADS gives index ROADS_S.
		return getName() + SFX_SPATIAL_INDEX;
	}

	@Override
	public void drop() throws SQLException, VeltarelException {
		// Metadata is removed before the table itself is dropped.
		SdoMetadata sdo = new SdoMetadata((FeatureClass)getFeatureClass());
		sdo.delete();
		super.drop();
	}

	public void createSpatialIndex() throws SQLException, FeatureException,
			ManagementException, NoRowInTbInfoFoundException {
		SpatialIndex.create("COLLECTION", 
				                             getSpatialIndexName(),getPhysicalTableName(),
							                 getGeomColumnName(),
											 getFeatureClass().getDimensions());
		setChanged();
		// observers get the statement that drops the new index again
		notifyObservers(
						MessageFormat.format("drop index {0} force",
							new String[] { getSpatialIndexName() }));
	}

	public void dropSpatialIndex(String parameters, String indexName)
			throws SQLException {
		// A null indexName means the table's default index name, both here and in the notified
		// statement.
		SpatialIndex.drop(indexName == null ? getSpatialIndexName()
									        : indexName);
		// Example: index ROADS_S, table ROADS, column GEOM and parameters p give CREATE INDEX
		// ROADS_S ON ROADS (GEOM) ... PARAMETERS ('p'); null parameters give PARAMETERS ().
		setChanged();
		// observers get the statement that recreates the dropped index
		notifyObservers(
				MessageFormat.format("CREATE INDEX {0} ON {1} ({2}) INDEXTYPE IS " +
					   "MDSYS.SPATIAL_INDEX PARAMETERS ({3})",
					new String[] {
						indexName == null ?
								getSpatialIndexName() : indexName,
								_tableName,
								_geomColumnName,
								parameters == null ? "" : "'" + parameters + "'" }));
	}

	public boolean existsSpatialIndex(boolean dropOnError) throws SQLException {
		// Uses the physical table name and the default index name, as index creation does, and
		// passes dropOnError on unchanged.
		return SpatialIndex.existsOnTable(getPhysicalTableName(),
										  getSpatialIndexName(),
										  dropOnError);
	}
}
