/*
 * Aligned dimension whose help lines are stored with the line type HL_ instead of HL.
 */
package veltarel.feature.dimension;

import veltarel.feature.DimensionFeatureClass;

public class AlignedAbscissaOnly extends AlignedDimension {

  public AlignedAbscissaOnly(DimensionFeatureClass dfc) {
    super(dfc);
  }

  protected String getHelpLineType() {
    return "HL_";
  }
  
}
