/*
 * A feature class whose getFeature wraps any fid in a new AttributeFeature without touching the
 * database; construction is left to AbstractFeatureClass.
 */
package veltarel.feature;

import java.sql.SQLException;

import veltarel.util.VeltarelException;

public class AttributeFeatureClass extends AbstractFeatureClass
{
	public AttributeFeatureClass(FeatureClassTemplate template)
	throws SQLException, VeltarelException
	{
		super(template);
	}

	public Feature getFeature(long fid)
	{
		return new AttributeFeature(this, fid);
	}
}
