/*
 * A point feature type that adds nothing to PointFeature beyond its own class identity.
 */
package veltarel.feature;

public class AreaPointFeature extends PointFeature
{

	public AreaPointFeature(FeatureClass f_class, long fid) {
		super(f_class, fid);
	}
}
