/*
 * Checks that a dimension feature class named with exactly twenty characters makes
 * validateAttributes throw FeatureClassNameToLongException.
 */
package veltarel.feature;

import org.junit.Test;

/**
 * The name limit of a dimension class leaves room for its longest slave suffix "_P_TBL".
 */
public class DimensionFeatureClassTest {

	@Test(expected = FeatureClassNameToLongException.class)
	public void twentyCharacterNameIsRejected() throws Exception {
		DimensionFeatureClass dfc = new DimensionFeatureClass(null);
		dfc._featureClassName = "DIMENSION_NAME_20_CH";
		dfc.validateAttributes();
	}
}
