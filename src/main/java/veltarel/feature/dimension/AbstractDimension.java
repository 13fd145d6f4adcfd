package veltarel.feature.dimension;

import java.sql.SQLException;

import oracle.sql.ARRAY;

import veltarel.feature.DimensionFeature;
import veltarel.feature.DimensionFeatureClass;
import veltarel.feature.Feature;
import veltarel.feature.FeatureClass;
import veltarel.math.Vector2d;
import veltarel.spatial.JGeometry;
import veltarel.spatial.JPoint;
import veltarel.spatial.JPoint3D;
import veltarel.spatial.SpatialException;
import veltarel.util.VeltarelException;

public abstract class AbstractDimension {
  public JPoint _start = null;
  public JPoint _end = null;
  public JPoint[] _offsetPoints = null;
  //die Dimension, für die eine Dimensionslinie erzeugt werden soll
  public Feature _feature = null;
  public FeatureClass _FeatureClassPoint = null;
  public FeatureClass _FeatureClassLine = null;
  public FeatureClass _FeatureClassLabel = null;
  public DimensionFeatureClass _dim;

  protected static final String INVISIBLE_FEATURE_SUFFIX = "_";

  /**
   * _o and _a are the east and north components of the start-to-end direction divided by the
   * length _s. _e is the elevation component and is set only when both points are 3D.
   */
  protected double _o = 0.0;
  protected double _e = 0.0;
  protected double _a = 0.0;
  protected double _s = 0.0;
  protected double _sO = 0.0;
  protected double _offset = 0.0;
  protected JGeometry _abscissa = null;
  protected double _distanceAbszissa = 0.0;
  protected boolean _isBehindAbszissa = false;

  /**
   * Der Konstruktor initiiert Variablen und belegt diese durch die Parameter
   *
   * @param dfc DimensionFeatureClass der Bemassung
   */
  public AbstractDimension(DimensionFeatureClass dfc) {
    _dim = dfc;
  }
 
  public abstract void createDimension() throws VeltarelException, SQLException, CloneNotSupportedException;
  
  public abstract void preparation(ARRAY startPoint, ARRAY endPoint, ARRAY offsetPoint)
      throws SQLException;

    
  /**
   * Always false here, matching the empty modifyDimension below.
   */
  public boolean canModifyDimension()
  {
    return false;
  }

  public void modifyDimension(DimensionFeature dimension, ARRAY coordinates)
    throws CloneNotSupportedException, SQLException, VeltarelException
  {
  }

  /**
   * Erzeugt eine Feature und setzt diese in _feature
   */
  protected abstract void createFeature() throws SQLException;

  /**
   * Erzeugt die Abszissengeometrie und speichert diese in _abscissa.
   * Sollte zuvor _start _end _offset und _feature gesetzt worden sein.
   */
  protected abstract void createAbscissaGeometry() throws SpatialException,
      CloneNotSupportedException;

  /**
   * Diese Methode berechnet den Abstand der Abszisse, sowie eine
   * Flag, ob die Abszisse hinter Start-und Endpunkt erzeugt werden soll
   *
   * @param point JPoint
   */
  protected void calculateOffset(JPoint point) {
    double angDiff;
    // A point on start or end gets offset 0 and _sO 0 or the length like any other point.
    Vector2d linevector = new Vector2d(_end.getEastValue() -
                                       _start.getEastValue(),
                                       _end.getNorthValue() -
                                       _start.getNorthValue());
    Vector2d offsetvector = new Vector2d(point.getEastValue() -
                                         _start.getEastValue(),
                                         point.getNorthValue() -
                                         _start.getNorthValue());
    angDiff = linevector.angle() - offsetvector.angle();
    // An angle difference between a quarter and three quarters of a turn puts the point behind
    // the start point along the line direction. The flag is never set back to false here.
    if (Math.abs(angDiff) > Math.PI / 2 &&
        Math.abs(angDiff) < 3 * Math.PI / 2) {
      _isBehindAbszissa = true;
    }
    _sO = Math.sqrt(Math.pow(point.getNorthValue() - _start.getNorthValue(),
                             2) +
                    Math.pow(point.getEastValue() - _start.getEastValue(), 2));
    // This is the signed perpendicular distance of the point from the start-end line. For example,
    // line (0,0)-(10,0) and point (3,4) give _sO 5 and an offset of magnitude 4.
    _offset = Math.sin(angDiff) * _sO;
    calculateTranslationConstants();

  }

  /**
   * For example, start (0,0) and end (3,4) give _s 5, _a 0.8 and _o 0.6. Start equal to end gives
   * _s 0, so the components become NaN. _s, _a and _o are taken in the plane, because the offsets
   * and distances they are applied to are plane ones.
   */
  protected void calculateTranslationConstants()
  {
    if (_start instanceof JPoint3D && _end instanceof JPoint3D) {
        JPoint3D start3D = (JPoint3D)_start;
        JPoint3D end3D = (JPoint3D)_end;
        this._e = (end3D.getElevation() - start3D.getElevation()) / start3D.distanceTo(end3D);
    }
    this._s = Math.sqrt(Math.pow(_end.getNorthValue() -
                                 _start.getNorthValue(), 2) +
                        Math.pow(_end.getEastValue() - _start.getEastValue(),
                                 2));
    this._a = (_end.getNorthValue() - _start.getNorthValue()) / _s;
    this._o = (_end.getEastValue() - _start.getEastValue()) / _s;
  }
}
