/*
 * A feature tied to an attribute feature class; it only passes the class and fid to Feature.
 */
package veltarel.feature;

public class AttributeFeature extends Feature
{
	public AttributeFeature(AttributeFeatureClass afc, long fid)
	{
		super(afc, fid);
	}
}
