/*
 * Provides a feature table that leaves the database untouched: each column, key, rule, index and
 * trigger operation inherited from FeatureTable is overridden to do nothing. The overrides that
 * answer queries report nothing found. Code that drives table setup or maintenance through
 * FeatureTable can therefore be given this object and make no database change. The single real
 * action is in drop, which removes spatial metadata through SdoMetadata when the owning feature
 * class is a FeatureClass.
 */
package veltarel.feature.table;

import java.sql.SQLException;
import java.util.Hashtable;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.NoSdoGeomMetaDataFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureException;
import veltarel.feature.rule.Rule;
import veltarel.management.ManagementException;
import veltarel.spatial.SdoMetadata;
import veltarel.util.VeltarelException;

public class VirtualFeatureTable extends FeatureTable
{
	/**
	 * Only hands the name to FeatureTable; no columns, keys or metadata are set up here.
	 */
	public VirtualFeatureTable(String tableName)
	{
		super(tableName);
	}

	@Override
	public void addColumns(TbAttribute[] attInfos)
			throws SQLException, VeltarelException
	{
	}

	@Override
	public void create(AbstractFeatureClass featureClass) throws SQLException,
			FeatureException, ManagementException,
			NoSdoGeomMetaDataFoundException, VeltarelException
	{	
	}

	@Override
	public void createColumns() throws SQLException, VeltarelException
	{
	}

	@Override
	public void createPrimaryKey() throws SQLException, ManagementException,
			NoRowInTbInfoFoundException
	{	
	}

	@Override
	public void createRules(Rule[] rules) throws SQLException
	{	
	}

	@Override
	public String[] getTriggerName(StringBuffer triggeringEvent, boolean enabled)
			throws SQLException
	{
		// Returns an empty array rather than null, so callers can loop over the result without a
		// null check, whatever the event or enabled flag.
		return new String[0];
	}

	@Override
	protected void createTable() throws SQLException
	{
	}

	@Override
	public void createIndex(String indexName, String columnNames)
	{
	}

	@Override
	public void createSpatialIndex() throws SQLException, FeatureException,
			ManagementException, NoRowInTbInfoFoundException
	{
	}

	@Override
	public void dropSpatialIndex(String parameters, String indexName)
	{
	}

	@Override
	public void refreshFidTrigger() throws SQLException
	{
	}

	@Override
	public void refreshRuleTriggers() throws SQLException,
			InvalidTriggerException
	{
	}

	@Override
	public void refreshLabelTriggers() throws SQLException,
			InvalidTriggerException
	{
	}

	@Override
	public void setAllTriggerState(boolean enable) throws SQLException
	{
	}

	@Override
	public void setTriggerState(Hashtable triggers) throws SQLException
	{
	}

	@Override
	public void setGeoColumnName(String columnName)
	{
	}

	@Override
	public void truncate() throws SQLException
	{
	}

	@Override
	public boolean existsSpatialIndex(boolean dropOnError) throws SQLException
	{
		// Always reports that no spatial index exists, so dropOnError is never acted on.
		return false;
	}

	@Override
	public boolean dropColumn(String columnName) throws SQLException
	{
		// False reports that the column was not dropped; nothing is sent to the database.
		return false;
	}

	@Override
	public void dropLabelTriggers() throws SQLException
	{
	}

	@Override
	public void dropRuleTriggers() throws SQLException
	{
	}
	
	@Override
	public void drop() throws SQLException, VeltarelException
	{
		// A virtual table has no database table; only its spatial metadata is removed
		if(getFeatureClass() instanceof FeatureClass)
		{
			// A null feature class, or any AbstractFeatureClass that is not a FeatureClass, fails
			// the instanceof test, and drop then does nothing.
			new SdoMetadata((FeatureClass) getFeatureClass()).delete();
		}
	}
}
