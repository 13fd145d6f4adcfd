package veltarel.feature.dimension;

import veltarel.feature.DimensionFeatureClass;

/**
 * Built like OrthogonalDimension, but the abscissa is stored as OAB with end point "AE_"; start
 * point and ordinates are inherited unchanged.
 */
public class OrthogonalExtension extends OrthogonalDimension
{
  public static final String LINE_TYPE_ORTHOGONAL_ABSCISSA_BASELINE = "OAB";
  
  /**
   * Der Konstruktor uebergibt die Bestaendeklasse an die Elternklasse.
   * 
   * @param dfc
   *          Bestaendeklasse, aus der die Dimension erstellt werden soll.
   */
  public OrthogonalExtension(DimensionFeatureClass dfc)
  {
    super(dfc);
  }
  
  @Override
  protected String getAbscissaLineType()
  {
    return LINE_TYPE_ORTHOGONAL_ABSCISSA_BASELINE;
  }
  
  @Override
  protected String getAbscissaEndPointType()
  {
    return "AE_";
  }
  
}
