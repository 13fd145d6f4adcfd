/*
 * Aligned dimension variant that stores no help lines and adds an underscore to the abscissa line
 * type.
 */
package veltarel.feature.dimension;

import veltarel.feature.DimensionFeatureClass;
import veltarel.spatial.JPoint;

public class AlignedTextOnly extends AlignedDimension {

  public AlignedTextOnly(DimensionFeatureClass dfc) {
    super(dfc);
  }

  protected void createHelpLines() throws CloneNotSupportedException {
    _helpLineStart = null;
    _helpLineEnd = null;
  }

  /**
   * Offset points are ignored; only a scalar offset from preparation can still move the abscissa.
   */
  protected void calculateOffset(JPoint offsetPoint) {
    _offset = 0;
  }

  protected String getAbscissaLineType() {
    return LINE_TYPE_ALIGNED_ABSCISSA + "_";
  }
}
