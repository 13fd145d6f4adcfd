/*
 * Builds an orthogonal dimension: a base line (abscissa) from a start to an end point, and for
 * each offset point a perpendicular line (ordinate) from its foot on that base line, stored as
 * line and point features under one dimension feature. preparation or modifyDimension first load
 * _start, _end and _offsetPoints from flat coordinate arrays. createDimension then inserts the
 * dimension feature, the abscissa line and its two end points, and hands over to
 * processOffsetPoints; modifyDimension calls processOffsetPoints directly against an existing
 * abscissa. For each point, processOffsetPoints relies on the inherited calculateOffset to set
 * _offset, and calculateAbscissaPoint places the foot in the shared field _startOrdinate, which is
 * read right after. Feet lying before the start or past the end produce extension lines, and
 * labels of positive-offset ordinates are turned for readability.
 */
package veltarel.feature.dimension;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import oracle.sql.ARRAY;

import veltarel.dictionary.TbLabelDef;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.DimensionFeature;
import veltarel.feature.DimensionFeatureClass;
import veltarel.feature.Feature;
import veltarel.feature.FeatureClass;
import veltarel.feature.LabelFeature;
import veltarel.math.TBMath;
import veltarel.spatial.JGeometry;
import veltarel.spatial.JPoint;
import veltarel.spatial.JPoint3D;
import veltarel.spatial.SpatialException;
import veltarel.util.AngleUnit;
import veltarel.util.DbConn;
import veltarel.util.Direction;
import veltarel.util.VeltarelException;

/**
 * The abscissa line type and end point type are reached only through two protected getters, so a
 * subclass can retag the base line and its end point while reusing the whole construction.
 */
public class OrthogonalDimension extends AbstractDimension
{
  // LINETYPE
  /** Die Liniengeometrien der Ordinaten-Grafikobjekte erhalten diesen Linientyp. */
  public static final String LINE_TYPE_ORTHOGONAL_ORDINATE = "OO";
  /** Die Liniengeometrie der Abszissen-Grafikobjekte erhalten diesen Linientyp. */
  public static final String LINE_TYPE_ORTHOGONAL_ABSCISSA = "OA";
  /**
   * Line type for the segments processOffsetPoints adds when an ordinate foot falls before the
   * abscissa start or past its end; each segment joins that foot to the nearer abscissa end point.
   */
  public static final String LINE_TYPE_ORTHOGONAL_ABSCISSA_EXTENSION = "OAE";
  
  // POINTTYPE
  /** Endpunkte der Abszissen erhalten diesen Punkttyp. */
  protected static final String POINT_TYPE_END_ORTHOGONAL_ABSCISSA = "AE";
  /** Dieser Punkttyp wird Anfangspunkten der Abszissen zugewiesen. */
  private static final String POINT_TYPE_START_ORTHOGONAL_ABSCISSA = "AS";
  /**
   * Point type given to the foot of each ordinate on the abscissa; this point is inserted even
   * when the offset is zero.
   */
  private static final String POINT_TYPE_START_ORTHOGONAL_ORDINATE = "OS";
  /**
   * Point type of the ordinate end, inserted only when an ordinate line exists, that is for a
   * nonzero offset.
   */
  private static final String POINT_TYPE_END_ORTHOGONAL_ORDINATE = "OE";
  
  // Anfangspunkt der Ordinate.
  private JPoint _startOrdinate;
  
  // ------------------------------------------------------------------------
  /**
   * Der Konstruktor uebergibt die Bestaendeklasse an die Elternklasse.
   * 
   * @param dfc
   *          Bestaendeklasse, aus der die Dimension erstellt werden soll.
   */
  public OrthogonalDimension(DimensionFeatureClass dfc)
  {
    super(dfc);
  } // Ende Konstruktor
  
  /**
   * Linientyp der Abszisse.
   */
  protected String getAbscissaLineType()
  {
    // createDimension tags the base line with this code; OrthogonalExtension returns its baseline
    // code here instead.
    return LINE_TYPE_ORTHOGONAL_ABSCISSA;
  }
  
  /**
   * Punkttyp des Abszissen-Endpunktes.
   */
  protected String getAbscissaEndPointType()
  {
    // createDimension tags the abscissa end point with this code; OrthogonalExtension overrides it
    // with its own code.
    return POINT_TYPE_END_ORTHOGONAL_ABSCISSA;
  }
  
  // ------------------------------------------------------------------------
  /**
   * Liest Anfangs-, End- und Offsetpunkte aus den uebergebenen Koordinaten-Arrays.
   * 
   * @param startCoords
   *          Anfangspunkt der Messpunkt-Abszisse.
   * @param endCoords
   *          Endpunkt der Messpunkt-Abszisse.
   * @param offsetCoords
   *          Alle Punkte, die nicht zur Abszisse gehoeren.
   * @throws SQLException
   *           Fehler beim Lesen der Koordinaten.
   */
  @Override
  public void preparation(ARRAY startCoords, ARRAY endCoords, ARRAY offsetCoords)
      throws SQLException
  {
    
    // The point class follows _dim: with three dimensions, start and end take an elevation from
    // index 2, otherwise only east and north. The offset array is sized for a stride of three or
    // two values, so six values give two 3D points or three 2D points.
    if (_dim != null && _dim.getDimensions() == 3)
    {
      _start = new JPoint3D(startCoords.getDoubleArray()[0], startCoords.getDoubleArray()[1],
                            startCoords.getDoubleArray()[2]);
      _end = new JPoint3D(endCoords.getDoubleArray()[0], endCoords.getDoubleArray()[1],
                          endCoords.getDoubleArray()[2]);
      _offsetPoints = new JPoint3D[offsetCoords.length() / 3];
    }
    else
    {
      _start = new JPoint(startCoords.getDoubleArray()[0], startCoords.getDoubleArray()[1]);
      _end = new JPoint(endCoords.getDoubleArray()[0], endCoords.getDoubleArray()[1]);
      _offsetPoints = new JPoint[offsetCoords.length() / 2];
    }
    // Each iteration consumes a whole point. The pre-increments inside the constructor arguments,
    // evaluated left to right in Java, advance i past the north (and elevation) value, and the
    // loop's own i++ then moves to the next point's east value.
    int offsetPointCounter = 0;
    for (int i = 0; i < offsetCoords.length(); i++)
    {
      if (_dim != null && _dim.getDimensions() != 2)
      {
        _offsetPoints[offsetPointCounter] = new JPoint3D(offsetCoords.getDoubleArray()[i],
                                                         offsetCoords.getDoubleArray()[++i],
                                                         offsetCoords.getDoubleArray()[++i]);
      }
      else
      {
        _offsetPoints[offsetPointCounter] = new JPoint(offsetCoords.getDoubleArray()[i],
                                                       offsetCoords.getDoubleArray()[++i]);
      }
      offsetPointCounter++;
    } // Ende for
  } // Ende preparation
  
  // ------------------------------------------------------------------------
  /**
   * Die Dimension wird abschliessend erstellt.
   * 
   * @throws SpatialException
   *           Geometry nicht konstruierbar.
   * @throws VeltarelException
   * @throws SQLException
   * @throws CloneNotSupportedException
   */
  @Override
  public void createDimension() throws VeltarelException,
                               SQLException,
                               CloneNotSupportedException
  {
    
    // Bemassungsobjekt erstellen
    createFeature();
    
    // **** ABSZISSE ****
    createAbscissaGeometry();
    
    // Laenge der Linie kalkulieren
    double lengthAbscissa = _abscissa.getLength();
    // Grafikobjekt erzeugen
    Feature dimFea = DimensionFeature.insertLineFeature(_FeatureClassLine, _abscissa,
                                                        getAbscissaLineType(), _offset,
                                                        _feature.getFid(), lengthAbscissa, 0);
    
    // Endpunkt der Abzisse
    // ---------------------------------------------------------------------
    // Ermittlung des Azimuts von Anfangspunkt und Endpunkt.
    AngleUnit angleUnit = AngleUnit.getUnitForCode(TbUnitType.getInstance()
                                                                .getMajorUnitIdFromName(TbUnitType.UNIT_TYPE_ANGLE));
    // The reference direction is north with value 0.0 in the project's major angle unit, so the
    // azimuth below is measured from north in that unit.
    Direction leftDir = new Direction(angleUnit, 0.0, Direction.NORTH);
    // Azimuth of the abscissa from _start to _end. It orients the end point symbol, gives the
    // reversed angle for the start point, and is the base for every ordinate angle.
    double currentAzimuth = TBMath.azimuth(_start, _end, leftDir).getValue();
    DimensionFeature.insertPointFeature(_FeatureClassPoint, _end, getAbscissaEndPointType(),
                                        _feature.getFid(), currentAzimuth, dimFea.getFid());
    
    // Anfangspunkt der Abzisse
    double abscissaStartAngle = 0;
    // The start point faces back along the line, so half a circle is added and wrapped once. With
    // a full circle of 360, azimuth 270 gives 450 - 360 = 90, while azimuth 45 gives 225.
    if (currentAzimuth + angleUnit.getHalfcircle() >= angleUnit.getFullcircle())
      abscissaStartAngle = currentAzimuth + angleUnit.getHalfcircle() - angleUnit.getFullcircle();
    else
      abscissaStartAngle = currentAzimuth + angleUnit.getHalfcircle();
    
    // Jetzt kann das Bestaendepunkt-Objekt ausgegeben werden.
    DimensionFeature.insertPointFeature(_FeatureClassPoint, _start,
                                        POINT_TYPE_START_ORTHOGONAL_ABSCISSA, _feature.getFid(),
                                        abscissaStartAngle, dimFea.getFid());
    
    // Runs last because it needs _feature, the finished _abscissa and the azimuth. createFeature
    // and createAbscissaGeometry must run before it, since the fid and the abscissa geometry are
    // read from their fields.
    processOffsetPoints(angleUnit, currentAzimuth);
    
  } // Ende createDimension
  
  /**
   * Reports that this dimension type supports modifyDimension.
   */
  @Override
  public boolean canModifyDimension()
  {
    return true;
  }
  
  /**
   * Adds ordinates for new offset points to an existing dimension. Instead of using preparation,
   * it rebuilds _start and _end from the first and last vertex of the stored abscissa feature, and
   * inserts no new dimension feature or abscissa line before processOffsetPoints runs.
   */
  @Override
  public void modifyDimension(DimensionFeature dimension, ARRAY newOffsetCoords)
      throws CloneNotSupportedException,
      SQLException,
      VeltarelException
  {
    
    // _feature and _abscissa must be set before processOffsetPoints, which reads the fid and the
    // abscissa length from them.
    _feature = dimension;
    _abscissa = dimension.getAbscissaFeature().getGeometry();
    
    // ###################################################
    // # Collect params for dimension creation
    // ###################################################
    double[] startPoint = _abscissa.getFirstPoint();
    double[] endPoint = _abscissa.getLastPoint();
    // 3D points are used only when both vertices carry three ordinates; otherwise any extra value
    // is dropped and 2D points are built.
    if (startPoint.length == 3 && endPoint.length == 3)
    {
      _start = new JPoint3D(startPoint[0], startPoint[1], startPoint[2]);
      _end = new JPoint3D(endPoint[0], endPoint[1], endPoint[2]);
      _offsetPoints = new JPoint3D[newOffsetCoords.length() / 3];
    }
    else
    {
      _start = new JPoint(startPoint[0], startPoint[1]);
      _end = new JPoint(endPoint[0], endPoint[1]);
      _offsetPoints = new JPoint[newOffsetCoords.length() / 2];
    }
    
    int offsetPointCounter = 0;
    for (int i = 0; i < newOffsetCoords.length(); i++)
    {
      // The stride here follows _dim, not the stored abscissa vertices: new offset values are read
      // as pairs when _dim is two-dimensional and as triples otherwise.
      if (_dim.getDimensions() == 2)
      {
        _offsetPoints[offsetPointCounter] = new JPoint(newOffsetCoords.getDoubleArray()[i],
                                                       newOffsetCoords.getDoubleArray()[++i]);
      }
      else
      {
        _offsetPoints[offsetPointCounter] = new JPoint3D(newOffsetCoords.getDoubleArray()[i],
                                                         newOffsetCoords.getDoubleArray()[++i],
                                                         newOffsetCoords.getDoubleArray()[++i]);
      }
      offsetPointCounter++;
    }
    // ###################################################
    
    AngleUnit angleUnit = AngleUnit.getUnitForCode(TbUnitType.getInstance()
                                                                .getMajorUnitIdFromName(TbUnitType.UNIT_TYPE_ANGLE));
    // nach Nordrichtung normieren
    Direction leftDir = new Direction(angleUnit, 0.0, Direction.NORTH);
    // Same north-based azimuth as in createDimension, recomputed from the stored vertices because
    // it is a local value and is not kept between calls.
    double currentAzimuth = TBMath.azimuth(_start, _end, leftDir).getValue();
    
    processOffsetPoints(angleUnit, currentAzimuth);
  }
  
  /**
   * Ueberschreibt die Methode des Elternobjektes.
   * 
   * @throws SQLException
   */
  @Override
  protected void createFeature() throws SQLException
  {
    // The type code "O" is stored with the new dimension feature; its fid is passed to every later
    // line and point insert.
    _feature = DimensionFeature.insertFeature(_dim, "O");
  } // Ende createFeature
  
  // ------------------------------------------------------------------------
  /**
   * Erzeugt aus den angegebenen Punkten die Abszisse.
   * 
   * @throws SpatialException
   *           Falls keine Erzeugung der Geometrie erfolgen kann.
   * @throws CloneNotSupportedException
   */
  @Override
  protected void createAbscissaGeometry() throws SpatialException,
                                         CloneNotSupportedException
  {
    // Fall 1: 2-dimensionale Koordinaten. Hoehe egal.
    if (_FeatureClassLine.getDimensions() == 2)
      _abscissa = new JGeometry(JGeometry.createLinearLineString(new double[] {
          _start.getEastValue(), _start.getNorthValue(), _end.getEastValue(), _end.getNorthValue()
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
    
    // Fall 2: 3-dimensionale Koordinaten
    else if (_start instanceof JPoint3D && _end instanceof JPoint3D)
    {
      // The line class is not 2D and both points carry elevations, so the abscissa keeps the real
      // heights.
      JPoint3D start3D = (JPoint3D) _start;
      JPoint3D end3D = (JPoint3D) _end;
      _abscissa = new JGeometry(JGeometry.createLinearLineString(new double[] {
          start3D.getEastValue(), start3D.getNorthValue(), start3D.getElevation(),
          end3D.getEastValue(), end3D.getNorthValue(), end3D.getElevation()
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));

      // Fall 3: Geometriedimension passt nicht. Anfangspunkt 2-dimensional, Endpunkt
      // 3-dimensional
      // bzw. umgekehrt
    }
    else
    {
      // The line class is not 2D but at least one point lacks an elevation. Both vertices then get
      // 0.0, so the array still has three values per vertex.
      _abscissa = new JGeometry(JGeometry.createLinearLineString(new double[] {
          _start.getEastValue(), _start.getNorthValue(), 0.0, _end.getEastValue(),
          _end.getNorthValue(), 0.0
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
    }// Ende if-else
  } // Ende createAbscissaGeometry
  
  // =========================================================================
  /**
   * Konstruiert eine Ordinate zur Abszisse _abscissa.
   * 
   * @param ordinateStart
   *          Startpunkt der Ordinate.
   * @param ordinateEnd
   *          Endpunkt der Ordinate.
   * @return Liniengeometrie-Objekt der Ordinate.
   * @throws CloneNotSupportedException
   */
  private JGeometry calculateOrdinate(JPoint ordinateStart, JPoint ordinateEnd)
                                                                               throws CloneNotSupportedException
  {
    // Same three cases as createAbscissaGeometry, applied to the foot and the offset point.
    // Because calculateAbscissaPoint builds a 3D foot at elevation 0, the 3D case runs from height
    // 0 at the foot to the offset point's own height.
    JGeometry currentResult = null;
    
    // Fall 1: 2-dimensionale Koordinaten. Hoehe egal.
    if (_FeatureClassLine.getDimensions() == 2)
      currentResult = new JGeometry(JGeometry.createLinearLineString(new double[] {
        ordinateStart.getEastValue(), ordinateStart.getNorthValue(), ordinateEnd.getEastValue(),
        ordinateEnd.getNorthValue()
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
    
    // Fall 2: 3-dimensionale Koordinaten
    else if (ordinateStart instanceof JPoint3D && ordinateEnd instanceof JPoint3D)
    {
      JPoint3D start3D = (JPoint3D) ordinateStart;
      JPoint3D end3D = (JPoint3D) ordinateEnd;
      currentResult = new JGeometry(JGeometry.createLinearLineString(new double[] {
          start3D.getEastValue(), start3D.getNorthValue(), start3D.getElevation(),
          end3D.getEastValue(), end3D.getNorthValue(), end3D.getElevation()
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));

      // Fall 3: Geometriedimension passt nicht. Anfangspunkt 2-dimensional, Endpunkt
      // 3-dimensional
      // bzw. umgekehrt
    }
    else
    {
      currentResult = new JGeometry(JGeometry.createLinearLineString(new double[] {
          ordinateStart.getEastValue(), ordinateStart.getNorthValue(), 0.0,
          ordinateEnd.getEastValue(), ordinateEnd.getNorthValue(), 0.0
      }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
    }// Ende if-else
    return currentResult;
  } // Ende calculateOrdinate
  
  /**
   * For each offset point, inserts an ordinate line with its foot and end points and turns labels
   * of positive-offset ordinates. Afterwards it extends the abscissa to the foot lying farthest
   * before its start and to the one farthest past its end.
   */
  private void processOffsetPoints(AngleUnit angleUnit, double currentAzimuth)
                                                                             throws CloneNotSupportedException,
                                                                             SQLException,
                                                                             VeltarelException
  {
    // lastKuOrigin keeps the foot with the most negative distance along the abscissa, and
    // longestKuOrigin the one farthest beyond the abscissa length. Both stay null when every foot
    // lies on the abscissa.
    JPoint lastKuOrigin = null;
    JPoint longestKuOrigin = null;
    
    // The thresholds start at 0 and at the abscissa length, so only feet outside that range are
    // recorded. For example, length 10 with distances -2, 4, 13 and -5 ends with -5 and 13.
    double lengthRelativeLastPoint = 0;
    double lengthRelativeLastPointAbsolut = _abscissa.getLength();
    
    // The child class names are read once here and reused for each positive-offset ordinate.
    List labelClassNames = _FeatureClassLine.getAllChildrenNames('A');
    for (int i = 0; i < _offsetPoints.length; i++)
    {
      // Reset for every point so that a value set while handling the previous point cannot flip
      // the sign of this point's distance.
      _isBehindAbszissa = false;
      // Den Offset holen und ggf. Korrektur durchfuehren.
      calculateOffset(_offsetPoints[i]);
      // Offsets within the point class tolerance count as zero. Such points get no ordinate
      // geometry and no end point, only a foot point, and the zero offset selects the else branch
      // below for the foot angle.
      if (Math.abs(_offset) < _FeatureClassPoint.getTolerance())
        _offset = 0;
      // Anfangspunkt der Ordinate bestimmen
      calculateAbscissaPoint();
      // Because of the else-if, a foot is checked against the far threshold only when it is not a
      // new minimum; a negative distance can never exceed the length anyway.
      if (_distanceAbszissa < lengthRelativeLastPoint)
      {
        lengthRelativeLastPoint = _distanceAbszissa;
        lastKuOrigin = _startOrdinate;
      } else if (_distanceAbszissa > lengthRelativeLastPointAbsolut)
      {
        lengthRelativeLastPointAbsolut = _distanceAbszissa;
        longestKuOrigin = _startOrdinate;
      } // Ende if
      JGeometry ordinate = null;
      if (_offset != 0)
        // ... EndKu bereitstellen
        ordinate = calculateOrdinate(_startOrdinate, _offsetPoints[i]);
      
      double ordinatAngle;
      // The ordinate symbol is set a quarter circle (half of the half circle) from the azimuth, on
      // the side given by the offset sign and the unit's turning direction. With a half circle of
      // 180, azimuth 100 and clockwise turning, a positive offset gives 10 and a negative one
      // gives 190.
      if (_offset > 0)
      {
        if (angleUnit.turnClockwise())
          ordinatAngle = currentAzimuth - angleUnit.getHalfcircle() / 2;
        else
          ordinatAngle = currentAzimuth + angleUnit.getHalfcircle() / 2;
      } else
      {
        if (angleUnit.turnClockwise())
          ordinatAngle = currentAzimuth + angleUnit.getHalfcircle() / 2;
        else
          ordinatAngle = currentAzimuth - angleUnit.getHalfcircle() / 2;
      } // Ende if
      ordinatAngle = AngleUnit.normaliseAngle(ordinatAngle, angleUnit);
      // The line feature stores _distanceAbszissa and _offset as values; ordinate is null here
      // when the offset is zero.
      Feature netDimFea = DimensionFeature.insertLineFeature(_FeatureClassLine, ordinate,
                                                             LINE_TYPE_ORTHOGONAL_ORDINATE,
                                                             _offset, _feature.getFid(),
                                                             _distanceAbszissa, _offset);
      // Anfangspunkt der Ordinate
      DimensionFeature.insertPointFeature(_FeatureClassPoint, _startOrdinate,
                                          POINT_TYPE_START_ORTHOGONAL_ORDINATE, _feature.getFid(),
                                          ordinatAngle, netDimFea.getFid());
      
      // The end symbol faces the opposite way, half a circle from the foot angle, so 10 becomes
      // 190 before normalisation.
      if (ordinate != null)
      {
        // Endpunkt der Ordinate
        double ordinatAngleEnd = ordinatAngle + angleUnit.getHalfcircle();
        ordinatAngleEnd = AngleUnit.normaliseAngle(ordinatAngleEnd, angleUnit);
        DimensionFeature.insertPointFeature(_FeatureClassPoint, _offsetPoints[i],
                                            POINT_TYPE_END_ORTHOGONAL_ORDINATE, _feature.getFid(),
                                            ordinatAngleEnd, netDimFea.getFid());
        // Beschriftungen der Ordinate in allen Beschriftungsklassen anpassen
        if (_offset > 0)
        {
          // Every label class is looked up by name and its labels for this ordinate are checked.
          Iterator it = labelClassNames.iterator();
          while (it.hasNext())
          {
            FeatureClass fc = ((FeatureClass) AbstractFeatureClass.forName(it.next().toString()));
            updateOrdinateStartLabelOrientation(netDimFea.getFid(), fc, angleUnit);
          } // Ende while
        } // Ende if
      } // Ende if
    } // Ende for i
      
    JGeometry neuAbs;
    
    // es ist ein Punkt weiter links...
    if (lastKuOrigin != null)
    {
      // The extension before the start runs from _start to the rearmost foot, built with the same
      // three dimension cases as the abscissa.
      if (_FeatureClassLine.getDimensions() == 2)
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            _start.getEastValue(), _start.getNorthValue(), lastKuOrigin.getEastValue(),
            lastKuOrigin.getNorthValue()
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
      
      // Fall 2: 3-dimensionale Koordinaten
      else if (_start instanceof JPoint3D && lastKuOrigin instanceof JPoint3D)
      {
        JPoint3D start3D = (JPoint3D) _start;
        JPoint3D end3D = (JPoint3D) lastKuOrigin;
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            start3D.getEastValue(), start3D.getNorthValue(), start3D.getElevation(),
            end3D.getEastValue(), end3D.getNorthValue(), end3D.getElevation()
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));

        // Fall 3: Geometriedimension passt nicht. Anfangspunkt 2-dimensional, Endpunkt
        // 3-dimensional
        // bzw. umgekehrt
      }
      else
      {
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            _start.getEastValue(), _start.getNorthValue(), 0.0, lastKuOrigin.getEastValue(),
            lastKuOrigin.getNorthValue(), 0.0
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
      }// Ende if-else
      // Extension lines are inserted with offset 0.0 through the shorter insertLineFeature call,
      // without a parent line fid.
      DimensionFeature.insertLineFeature(_FeatureClassLine, neuAbs,
                                         LINE_TYPE_ORTHOGONAL_ABSCISSA_EXTENSION,
                                         0.0, _feature.getFid());
    } // Ende if
      
    // es ist ein Punkt weiter rechts...
    if (longestKuOrigin != null)
    {
      // The extension past the end runs from _end to the farthest foot beyond the abscissa length.
      if (_FeatureClassLine.getDimensions() == 2)
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            _end.getEastValue(), _end.getNorthValue(), longestKuOrigin.getEastValue(),
            longestKuOrigin.getNorthValue()
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
      
      // Fall 2: 3-dimensionale Koordinaten
      else if (_end instanceof JPoint3D && longestKuOrigin instanceof JPoint3D)
      {
        JPoint3D end3D = (JPoint3D) _end;
        JPoint3D farToEnd3D = (JPoint3D) longestKuOrigin;
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            end3D.getEastValue(), end3D.getNorthValue(), end3D.getElevation(),
            farToEnd3D.getEastValue(), farToEnd3D.getNorthValue(), farToEnd3D.getElevation()
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));

        // Fall 3: Geometriedimension passt nicht. Anfangspunkt 2-dimensional, Endpunkt
        // 3-dimensional
        // bzw. umgekehrt
      }
      else
      {
        neuAbs = new JGeometry(JGeometry.createLinearLineString(new double[] {
            _end.getEastValue(), _end.getNorthValue(), 0.0, longestKuOrigin.getEastValue(),
            longestKuOrigin.getNorthValue(), 0.0
        }, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
      }
      // Ende if-else
      DimensionFeature.insertLineFeature(_FeatureClassLine, neuAbs,
                                         LINE_TYPE_ORTHOGONAL_ABSCISSA_EXTENSION,
                                         0.0, _feature.getFid());
    } // Ende if
  } // Ende processOffsetPoints
    
  // =========================================================================
  /**
   * Diese Methode berechnet anhand des Offsets _offset und der Laenge der Abszisse
   * _distanceAbzisse beginnend am Anfangspunkt der Abszisse den Anfangspunkt der
   * Ordinate.<br>
   */
  private void calculateAbscissaPoint()
  {
    
    // The foot's distance from the start follows Pythagoras, sqrt(_sO^2 - _offset^2); with _sO 5
    // and _offset 3 this gives sqrt(25 - 9) = 4.
    _distanceAbszissa = Math.sqrt(Math.pow(_sO, 2.0) - Math.pow(_offset, 2.0));
    // A set _isBehindAbszissa negates the distance, which places the foot before the start.
    if (_isBehindAbszissa)
    {
      _distanceAbszissa *= -1;
    } // Ende if
    // The foot is shifted from _start by the distance times _a in north and times _o in east, so a
    // negative distance moves it backwards.
    double nordwert = _start.getNorthValue() + _a * (_distanceAbszissa - 0);
    double ostwert = _start.getEastValue() + _o * (_distanceAbszissa - 0);
    
    // For dimensions other than 2D, the foot is a 3D point at elevation 0; this feeds the 3D
    // branches of calculateOrdinate and of the extension lines.
    if (_dim != null && _dim.getDimensions() != 2)
    {
      _startOrdinate = new JPoint3D(ostwert, nordwert, 0d);
    } else
    {
      _startOrdinate = new JPoint(ostwert, nordwert);
    } // Ende if

  } // Ende calculateAbscissaPoint
  
  /**
   * Finds this class's labels attached to the given ordinate whose label definition has
   * POSITION_ALONG_OBJECT = 1. Each one whose definition reports unreadable text is turned half a
   * circle, its alignment is mirrored, and both changes are written back.
   */
  private void updateOrdinateStartLabelOrientation(long ordinatId,
                                                   FeatureClass fc,
                                                   AngleUnit angleUnit)
      throws SQLException, VeltarelException
  {
    
    // The class name is part of the SQL text because each class has its own label table; only the
    // parent fid is bound as a parameter.
    String sql = "select l.FID, l.ORIENTATION, l.HORIZONTAL_ALIGNMENT, l.VERTICAL_ALIGNMENT, l.LABEL_DEF_ID from "
                 + fc.getName()
                 + " l where l.FID_PARENT = ? and l.LABEL_DEF_ID in (select d.ID from tb_label_def d where d.POSITION_ALONG_OBJECT = 1)";
    PreparedStatement labelPstmt = null;
    try
    {
      labelPstmt = DbConn.getConnection().prepareStatement(sql);
      labelPstmt.setLong(1, ordinatId);
      ResultSet rs = labelPstmt.executeQuery();
      try
      {
        while (rs.next())
        {
          long labelId = rs.getLong(1);
          double orientation = rs.getDouble(2);
          String horizontalAlignment = rs.getString(3);
          String verticalAlignment = rs.getString(4);
          // check if label text is readable
          int labelDefId = rs.getInt(5);
          // Labels whose text is already readable are left unchanged.
          if (!TbLabelDef.read(labelDefId).isTextReadable())
          {
            LabelFeature lf = new LabelFeature(fc, labelId, verticalAlignment, horizontalAlignment);
            // Half a circle flips the label; orientation 300 with a half circle of 180 gives 480
            // before normalisation.
            orientation += angleUnit.getHalfcircle();
            // aus Gruenden der Lesbarkeit umkehren
            lf.setOrientation(AngleUnit.normaliseAngle(orientation, angleUnit));
            lf.mirrorAlignment();
            // The new orientation and the mirrored alignment are set first and then written
            // together by one update.
            lf.updateOrientationAndAlignment();
          } // Ende if (TextReadable)
        } // Ende while
      } finally
      {
        // The result set is closed in its own finally block, so it is released even when a label
        // update throws.
        rs.close();
      }
    } finally
    {
      // Errors while closing the statement are ignored, so they do not replace an exception from
      // the query or the update.
      try
      {
        if (labelPstmt != null)
          labelPstmt.close();
      } catch (SQLException ignore)
      {
      }
    }
  } // Ende updateOrdinateStartLabelOrientation
  
} // Ende class OrthogonalDimension
