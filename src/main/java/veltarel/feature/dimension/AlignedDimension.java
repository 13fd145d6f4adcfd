/*
 * Builds an aligned dimension: a measured span from a start to an end point, an abscissa parallel
 * to it at a perpendicular offset, help lines from each measured point to its abscissa point, and
 * arrowhead points at both abscissa ends. preparation reads the coordinate arrays into _start,
 * _end and either a scalar offset or offset points. createDimension must run after it and after
 * the point and line feature classes are set. It derives the offset, computes the abscissa points
 * and geometries, inserts the parent feature, and stores every line and arrowhead under that
 * feature's fid.
 */
package veltarel.feature.dimension;

import java.sql.SQLException;

import oracle.sql.ARRAY;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.DimensionFeature;
import veltarel.feature.DimensionFeatureClass;
import veltarel.feature.Feature;
import veltarel.management.ManagementException;
import veltarel.math.TBMath;
import veltarel.spatial.JGeometry;
import veltarel.spatial.JPoint;
import veltarel.spatial.JPoint3D;
import veltarel.spatial.SpatialException;
import veltarel.util.AngleUnit;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;

public class AlignedDimension
    extends AbstractDimension {

	/**
	 * Line type code stored with the abscissa line; getAbscissaLineType returns it unless a
	 * subclass overrides it.
	 */
	public static final String LINE_TYPE_ALIGNED_ABSCISSA = "AL";

	public static final String LINE_TYPE_ALIGNED_HELP = "HL";

  /**
   * Point type codes for the arrowhead points at the start and the end of the abscissa.
   */
  private static final String POINT_TYPE_START_ALIGNED_LINE = "S";

  private static final String POINT_TYPE_END_ALIGNED_LINE = "E";

  /**
   * Abscissa end points, null until createAbscissaGeometry runs; with offset 0 they are the very
   * _start and _end objects.
   */
  public JPoint _startAbscissa = null;
  public JPoint _endAbscissa = null;

  /**
   * Help line geometries; when one is null, createDimension stores no line for it.
   */
  protected JGeometry _helpLineStart = null;
  protected JGeometry _helpLineEnd = null;

  public AlignedDimension(DimensionFeatureClass dfc) {
    super(dfc);
  }

  public void preparation(ARRAY startPoint, ARRAY endPoint,
     ARRAY offsetPoint) throws SQLException
  {

    // Three coordinates per point are read only for a 3D dimension class; otherwise, including a
    // null class, the first two values of each array are taken as east and north.
    if (_dim != null && _dim.getDimensions() == 3) {
      _start = new JPoint3D(startPoint.getDoubleArray()[0],
                            startPoint.getDoubleArray()[1],
                            startPoint.getDoubleArray()[2]); //Einfuegepunkt
      _end = new JPoint3D(endPoint.getDoubleArray()[0],
                          endPoint.getDoubleArray()[1],
                          endPoint.getDoubleArray()[2]); //Endpunkt
    }else{
      _start = new JPoint(startPoint.getDoubleArray()[0],
                          startPoint.getDoubleArray()[1]); //Einfuegepunkt
      _end = new JPoint(endPoint.getDoubleArray()[0],
                        endPoint.getDoubleArray()[1]); //Endpunkt
    }
    // A single value is a signed scalar offset, so the translation constants are computed here,
    // since no offset points exist for createDimension to derive them from. An empty array leaves
    // _offset at 0, and calculateAbscissaPoints then reuses _start and _end without needing the
    // constants.
    if (offsetPoint.length() == 1) {
      this._offset = offsetPoint.getDoubleArray()[0];
      calculateTranslationConstants();
    }
    else if (offsetPoint.length() > 1) {
      // Offset points take 2 values each for a 2D class and 3 for any other count, so 6 values
      // give three 2D points or two 3D points.
      if (_dim.getDimensions() == 2) {
        _offsetPoints = new JPoint[offsetPoint.length() / 2]; //Abszissenpunkt
      }
      else {
        _offsetPoints = new JPoint3D[offsetPoint.length() / 3]; //Abszissenpunkt
      }
      int cnt = 0;
      // The pre-increments inside the constructor calls consume the remaining coordinates of a
      // point, so each pass reads one whole point; 2D values [1,2,5,6] give the points (1,2) and
      // (5,6).
      for (int i = 0; i < offsetPoint.length(); i++) {
        if (_dim.getDimensions() == 2) {
          _offsetPoints[cnt] = new JPoint(offsetPoint.getDoubleArray()[i],
                                          offsetPoint.getDoubleArray()[++i]);
        }
        else {
          _offsetPoints[cnt] = new JPoint3D(offsetPoint.getDoubleArray()[i],
                                            offsetPoint.getDoubleArray()[++i],
                                            offsetPoint.getDoubleArray()[++i]);
        }
        cnt++;
      }
    }
  }

  public void createDimension() throws
      SpatialException, SQLException, CloneNotSupportedException,
      EqualPointsException, NoRowInTbInfoFoundException, ManagementException
  {

    // Only the first offset point sets the offset; calculateOffset also computes the translation
    // constants that calculateAbscissaPoints needs.
    if (this._offsetPoints != null) {
      this.calculateOffset(_offsetPoints[0]);
    }

    // Order matters: the help lines use the abscissa points computed here, and the parent feature
    // must be inserted before any line or point that references its fid.
    createAbscissaGeometry();
    createHelpLines();
    createFeature();

    // The abscissa is stored with its line type, its offset and its length, linked to the parent
    // feature; its own fid is kept so the arrowhead points can refer to it.
    Feature abscissa = DimensionFeature.insertLineFeature(this._FeatureClassLine,
        _abscissa, getAbscissaLineType(), _offset, _feature.getFid(),
        _abscissa.getLength(), _offset);

     //die Messlinien speichern
     if(_helpLineStart != null) {
       // Help lines are stored with 0 in the slot where the abscissa passes its offset.
       DimensionFeature.insertLineFeature(_FeatureClassLine,
                                          _helpLineStart, getHelpLineType(), 0, _feature.getFid());
     }
     if(_helpLineEnd != null) {
       DimensionFeature.insertLineFeature(_FeatureClassLine,
                                          _helpLineEnd, getHelpLineType(), 0, _feature.getFid());
     }

    // (Pfeilspitze)
    AngleUnit angleUnit = AngleUnit
        .getUnitForCode(TbUnitType.getInstance().getMajorUnitIdFromName(TbUnitType.UNIT_TYPE_ANGLE));
    // The reference direction is 0 from north in the major angle unit looked up above, so the
    // arrowhead angles are stored in that unit.
    Direction direction = new Direction(angleUnit, 0.0, Direction.NORTH);
    // The direction from the start to the end abscissa point gives the angle of the end arrowhead.
    double angleEndpoint = TBMath.azimuth(_startAbscissa, _endAbscissa,
                                          direction).getValue(); // Alpha01

    DimensionFeature.insertPointFeature(this._FeatureClassPoint, _endAbscissa,
      POINT_TYPE_END_ALIGNED_LINE, _feature.getFid(), angleEndpoint,
    abscissa.getFid());//E

    // The start arrowhead points the opposite way: half a circle in the same unit is added, and
    // the sum is passed through normaliseAngle.
    double angleStartpoint = AngleUnit.normaliseAngle(angleEndpoint +
      angleUnit.getHalfcircle(), angleUnit); // Alpha + 180°

    DimensionFeature.insertPointFeature(this._FeatureClassPoint, _startAbscissa,
      POINT_TYPE_START_ALIGNED_LINE, _feature.getFid(), angleStartpoint,
    abscissa.getFid());//S

  }

  
  /**
   * Each help line has two vertices, from a measured point to its abscissa point; with offset 0
   * both vertices coincide. The line feature class's dimension count decides between 2D and 3D.
   */
  protected void createHelpLines() throws CloneNotSupportedException {
	  if (_FeatureClassLine.getDimensions() == 2) {
	      _helpLineStart = new JGeometry(JGeometry.createLinearLineString(new double[] {_start.getEastValue(), _start.getNorthValue(), _startAbscissa.getEastValue(), _startAbscissa.getNorthValue()}, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
	      _helpLineEnd = new JGeometry(JGeometry.createLinearLineString(new double[] {_end.getEastValue(), _end.getNorthValue(), _endAbscissa.getEastValue(), _endAbscissa.getNorthValue()}, _FeatureClassLine.getDimensions(), _FeatureClassLine.getSRID()));
	    }
	    else {
	      JPoint3D startP = null;
	      JPoint3D endP = null;
	      JPoint3D startAbsP = null;
	      JPoint3D endAbsP = null;

	      // Elevations are kept only when all four points are 3D; otherwise both ends of each 3D
	      // line get elevation 0.
	      if(_start instanceof JPoint3D && _end instanceof JPoint3D && _startAbscissa instanceof JPoint3D && _endAbscissa instanceof JPoint3D) {
	        startP = (JPoint3D) _start;
	        endP = (JPoint3D) _end;
	        startAbsP = (JPoint3D) _startAbscissa;
	        endAbsP = (JPoint3D) _endAbscissa;
	        _helpLineStart = new JGeometry(JGeometry
		          .createLinearLineString(new double[] { startP.getEastValue(),
		              startP.getNorthValue(), startP.getElevation(),
		              startAbsP.getEastValue(),
		              startAbsP.getNorthValue(),
		              startAbsP.getElevation()}, _FeatureClassLine.getDimensions(),
		                                      _FeatureClassLine.getSRID()));
	        _helpLineEnd = new JGeometry(JGeometry
		          .createLinearLineString(new double[] { endP.getEastValue(),
		              endP.getNorthValue(), endP.getElevation(),
		              endAbsP.getEastValue(),
		              endAbsP.getNorthValue(),
		              endAbsP.getElevation()}, _FeatureClassLine.getDimensions(),
		                                      _FeatureClassLine.getSRID()));
	      }else {
	        _helpLineStart = new JGeometry(JGeometry
		          .createLinearLineString(new double[] { _start.getEastValue(),
		              _start.getNorthValue(), 0,
		              _startAbscissa.getEastValue(),
		              _startAbscissa.getNorthValue(),
		              0}, _FeatureClassLine.getDimensions(),
		                                      _FeatureClassLine.getSRID()));
	        _helpLineEnd = new JGeometry(JGeometry
		          .createLinearLineString(new double[] { _end.getEastValue(),
		              _end.getNorthValue(), 0,
		              _endAbscissa.getEastValue(),
		              _endAbscissa.getNorthValue(),
		              0}, _FeatureClassLine.getDimensions(),
		                                      _FeatureClassLine.getSRID()));
	      }
	    }
  }
  
 

  /**
   * Inserts the parent dimension feature with type code A; every line and point of this dimension
   * is stored under its fid.
   */
  protected void createFeature() throws SQLException {
      _feature = DimensionFeature.insertFeature(this._dim, "A");
  }

  protected String getAbscissaLineType()
  {
    return LINE_TYPE_ALIGNED_ABSCISSA;
  }

  protected String getHelpLineType()
  {
    return LINE_TYPE_ALIGNED_HELP;
  }

  /**
   * Builds the abscissa from the points computed first; as with the help lines, a 3D line class
   * gets elevation 0 unless both abscissa points are 3D.
   */
  protected void createAbscissaGeometry() throws SpatialException,
      CloneNotSupportedException
  {

    //Abszissenpunkte berechnen
    calculateAbscissaPoints();
    //Abszissen erzeugen
    if (_FeatureClassLine.getDimensions() == 2) {
      _abscissa = new JGeometry(JGeometry
          .createLinearLineString(new double[] {_startAbscissa.getEastValue(),
                                  _startAbscissa.getNorthValue(),
                                  _endAbscissa.getEastValue(),
                                  _endAbscissa.getNorthValue()},
                                  _FeatureClassLine.getDimensions(),
                                  _FeatureClassLine.getSRID()));
    }
    else if (_startAbscissa instanceof JPoint3D &&
               _endAbscissa instanceof JPoint3D) {
      JPoint3D sa, ea; //Abszissenpunkte
      sa = (JPoint3D) _startAbscissa;
      ea = (JPoint3D) _endAbscissa;
      _abscissa = new JGeometry(JGeometry
          .createLinearLineString(new double[] {sa.getEastValue(),
                                  sa.getNorthValue(), sa.getElevation(),
                                  ea.getEastValue(),
                                  ea.getNorthValue(),
                                  ea.getElevation()},
                                  _FeatureClassLine.getDimensions(),
                                  _FeatureClassLine.getSRID()));
    }
    else {
      _abscissa = new JGeometry(JGeometry
          .createLinearLineString(new double[] {_startAbscissa.getEastValue(),
                                  _startAbscissa.getNorthValue(),
                                  0,
                                  _endAbscissa.getEastValue(),
                                  _endAbscissa.getNorthValue(),
                                  0},
                                  _FeatureClassLine.getDimensions(),
                                  _FeatureClassLine.getSRID()));
    }
  }

  /**
   * Berechnet die Anfangs und Endpunkte der Abszisse
   */
  private void calculateAbscissaPoints() {
    double east;
    double north;

    // A nonzero offset shifts both ends by _offset along the unit vector (_a, -_o), which points
    // right when looking from start to end. Since _o*_s and _a*_s are the east and north
    // differences, the end abscissa point is _end moved by that vector. For example, start (0,0),
    // end (3,4) and offset 2 give _a 0.8 and _o 0.6, an end abscissa point of (4.6, 2.8) and a
    // start abscissa point of (1.6, -1.2).
    if (this._offset != 0) {
      east = _start.getEastValue() + this._o * this._s
          + this._a * this._offset;
      north = this._start.getNorthValue() + this._a * this._s -
          this._o * this._offset;
      // The point's dimension follows the dimension class; a 3D abscissa point takes the elevation
      // of its measured point, or 0 if that point is 2D.
      if (_dim == null || _dim.getDimensions() == 2) {
        _endAbscissa = new JPoint(east,
                                  north);
      }else{
        if(_end instanceof JPoint3D) {
          double e = ((JPoint3D)_end).getElevation();
          _endAbscissa = new JPoint3D(east, north, e);
        }
        else
          _endAbscissa = new JPoint3D(east, north, 0);
      }

      // The same shift applied to _start; the zero terms stand for distance 0 along the span.
      east = this._start.getEastValue() + this._o * 0 +
          this._a * this._offset;
      north = this._start.getNorthValue() + this._a * 0 -
          this._o * this._offset;
      if (_dim == null || _dim.getDimensions() == 2) {
        _startAbscissa = new JPoint(east,
                                    north);
      }else{
        if(_start instanceof JPoint3D) {
          double e = ((JPoint3D)_start).getElevation();
          _startAbscissa = new JPoint3D(east, north, e);
        }
        else
          _startAbscissa = new JPoint3D(east, north, 0);

      }

    }
    else {
      // Offset 0 puts the abscissa on the measured points, so the same point objects are shared.
      _startAbscissa = _start;
      _endAbscissa = _end;
    }
  }

}
