package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import oracle.sql.STRUCT;

import veltarel.dictionary.TbLabelDef;
import veltarel.math.Vector2d;
import veltarel.spatial.JGeometry;
import veltarel.spatial.JPoint;
import veltarel.spatial.SlaveLine;
import veltarel.spatial.Spatial;
import veltarel.spatial.SpatialException;
import veltarel.sql.MutatingTableException;
import veltarel.sql.ScalarQueryExecuter;
import veltarel.sql.SqlErrorCode;
import veltarel.util.AngleUnit;
import veltarel.util.DbConn;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * The class LabelFeature represents a point feature object with label text attached.
 * It can be used for creating label features and assigning label definitions to feature
 * classes and/or features.
 * 
 */
public class LabelFeature extends PointFeature {

  /**
   * The vertical alignment of the label, stored in the column vertical_alignment.
   */
  private String _verticalAlignment;
  /**
   * Holds the values Left, Center and Right that mirrorAlignment checks. It stays null when the
   * short constructor is used and no mirroring has set it.
   */
  private String _horizontalAlignment;
  private double _orientation;
  /**
   * Set only by setOrientation. Once true, the two-argument calculateLabelAttributes uses
   * _orientation as the starting direction instead of one derived from the parent.
   */
  private boolean _bOrientationInitialized=false;
  private JGeometry _labelPoint=null;
	
  //---------- feature functions --------------------
  /*-------------------------------------------------
   * function: getLabelPoint
   * returns the point for the element
   *-------------------------------------------------
   */
  public JGeometry getLabelPoint() {
    return _labelPoint;
  }
  /*-------------------------------------------------
   * function: setLabelPoint
   * sets the point
   *-------------------------------------------------
   */
  public void setLabelPoint(JGeometry point) {
    _labelPoint = point;
  }
  /*-------------------------------------------------
   * function: getOrientation
   * returns the orientation
   *-------------------------------------------------
   */
  public double getOrientation() {
    return _orientation;
  }
  /*-------------------------------------------------
   * function: setOrientation
   * sets the orientation and marks it as initialized
   * orientation - the orientation
   *-------------------------------------------------
   */
  public void setOrientation(double orientation){
    _orientation = orientation;
    _bOrientationInitialized = true;
  }
  
  
  /**
   * Calculates point and orientation of the label.
   * The point geometry for the label will be alculated based on the anchor geometry and the
   * parameter TbLabelDef labelDef. The orientation will be calculated based on the orientation
   * given in parameter Direction. When parameter Direction is null
   * the orientation will be calculated by the anchor geomtery and the parameter TbLabelDef labelDef.
   * 
   * @param parentGeom the geometry that defines the position of the label (the anchor geometry)
   * @param labelDef the label definition
   * @throws SQLException
   */
  public void calculateLabelAttributes(
      JGeometry parentGeom,
      long fid,
      TbLabelDef labelDef,
      Direction transformEnd,
      Direction direction
      ) throws SQLException, VeltarelException{
    
    if (null == parentGeom)
      throw new java.lang.IllegalArgumentException("The parameter 'JGeometry parentGeom' must not be null");
    if (null == labelDef)
      throw new java.lang.IllegalArgumentException("The parameter 'TbLabelDef labelDef' must not be null");

    JGeometry anchorGeom = getAnchorGeometry(parentGeom, labelDef);
    // Returns without touching _labelPoint or _orientation, so earlier values stay.
    if (null == anchorGeom) return; // this happens in case of bad data
    
    oracle.spatial.geometry.JGeometry.Point point = null;
    JGeometry labelGeom = null;
    int posAlongObject = labelDef.getPositionAlongObject();      
    // type 2 is a line; position 3 is the end, position 1 the begin of the line
    if (parentGeom.getType() == 2 && posAlongObject == 3) {
      if (parentGeom.getDimensions() == 2) {
        point = anchorGeom.getPointAt(anchorGeom.getNumPoints()-1);
      } else {
        labelGeom = anchorGeom.get3DPointAt(anchorGeom.getNumPoints()-1);
      }
    }
    else if (parentGeom.getType() == 2 && posAlongObject == 1) {
      if (parentGeom.getDimensions() == 2) {
        point = anchorGeom.getPointAt(0);
      } else {
        labelGeom = anchorGeom.get3DPointAt(0);
      }
    } else {
      if (parentGeom.getDimensions() == 2) {
        point = anchorGeom.getMidPoint();
      } else {
        labelGeom = anchorGeom.get3DMidPoint();
      }
    }
      
    // A missing transform is replaced by a default Direction so the anchor direction can always be
    // transformed.
    if (null == transformEnd) transformEnd = new Direction();
    
    // Without an explicit direction the label follows the anchor's direction.
    if (null == direction) direction = anchorGeom.getDirection().transform(transformEnd);
    
    if(parentGeom.getDimensions() == 2) {
      transformToLabelDef(labelDef, labelDef.getLabelScale(fid), point, direction);
    } else {
      // A 2D copy of the 3D anchor point is built so transformToLabelDef can run on it.
      point = new oracle.spatial.geometry.JGeometry.Point();
      point.set(labelGeom.getPoint()[0], labelGeom.getPoint()[1]);
      transformToLabelDef(labelDef, labelDef.getLabelScale(fid), point, direction);
    }
    
    _orientation = direction.getValue();
    
    if (parentGeom.getDimensions() == 2) {
      _labelPoint = new JGeometry(point.getX(), point.getY(), _featureClass.getSRID());
    } else {
      double[] pts = labelGeom.getFirstPoint();
      _labelPoint = new JGeometry(point.getX(), point.getY(), pts[2], _featureClass.getSRID());
    }
  }
  /*-------------------------------------------------
   * function: calculateLabelAttributes
   *-------------------------------------------------
   */
  public void calculateLabelAttributes(
      Feature parentFeature,
      TbLabelDef labelDef
      ) throws SQLException, VeltarelException{
    
    if (null == parentFeature) throw new java.lang.IllegalArgumentException("The parameter 'Feature parentFeature' must not be null");
    if (null == labelDef) throw new java.lang.IllegalArgumentException("The parameter 'TbLabelDef labelDef' must not be null");

    JGeometry parentGeom = getParentGeometry(parentFeature, labelDef.getSQLStatementGeom());
    // no parent geometry, nothing to calculate
    if (null == parentGeom) return;

    Direction direction = null;
    // An orientation set earlier wins over the parent's direction. It may come from setOrientation
    // or from an ORIENTATION column just read in getParentGeometry. Nothing resets the flag.
    if(_bOrientationInitialized){
      Direction fixedOrientation = new Direction();
      fixedOrientation.setValue(_orientation);
      direction = fixedOrientation;
    }else if((parentFeature instanceof PointFeature) || (parentFeature instanceof CollectionFeature)){
      direction = ((GeometryFeature)parentFeature).getDirection().transform(new Direction());
    }

    calculateLabelAttributes(parentGeom,parentFeature.getFid(),labelDef,new Direction(), direction);
  }
  /*-------------------------------------------------
   * function: create
   *-------------------------------------------------
   */
  public void create(
      TbLabelDef labelDef,
      long parentFid,
      String labelText,
      String layer_class_name
      ) throws SQLException, VeltarelException {
    String insertStatement = "";
    
    // Create insert Statement
    if(_labelPoint != null){
      insertStatement =
        "insert into " + layer_class_name +
        " (fid, geom, orientation, label_def_id, fid_parent, label_text, horizontal_alignment,vertical_alignment, pre, suf)"
        + " values  (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }else{
      insertStatement =
        "insert into " + layer_class_name +
        " (fid, geom, orientation, label_def_id, fid_parent, label_text, horizontal_alignment, vertical_alignment, pre, suf)"
        + " values  (?, null, ?, ?, ?, ?, ?, ?, ?, ?)";
    }
    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(insertStatement); 
    int next=1;
    try {    
      
      // Set create statement value
      pstmt.setLong(next++, getFid());    
      if(_labelPoint != null)
        pstmt.setObject(next++, JGeometry.store(_labelPoint, DbConn.getConnection()));
      pstmt.setDouble(next++, _orientation);
      pstmt.setInt(next++, labelDef.getId());
      pstmt.setLong(next++, parentFid);
      // A missing label text is stored as an empty string.
      String value = (labelText != null) ? labelText : "";
      pstmt.setString(next++, value);
      pstmt.setString(next++, _horizontalAlignment);
      pstmt.setString(next++, _verticalAlignment);
      pstmt.setString(next++, labelDef.getPre());
      pstmt.setString(next++, labelDef.getSuf());
    
      pstmt.execute();
    } finally {
      pstmt.close();
    }
  }
  /*-------------------------------------------------
   * function: LabelFeature
   *-------------------------------------------------
   */
  public LabelFeature(FeatureClass featureClass, long fid) {
    super(featureClass, fid);
  }
  /*-------------------------------------------------
   * function: LabelFeature
   *-------------------------------------------------
   */
  public LabelFeature(FeatureClass featureClass, long fid,
  String vertical_alignment, String horizontal_alignment) {
    super(featureClass, fid);
    _verticalAlignment = vertical_alignment;
    _horizontalAlignment = horizontal_alignment;
  }
  /*-------------------------------------------------
   * function: update
   *-------------------------------------------------
   */
  public void update(TbLabelDef labelDef, Feature parentFeature) throws SQLException, VeltarelException {
    calculateLabelAttributes(parentFeature, labelDef);
    // Without a label point, from missing parent geometry or an unusable line, nothing is written.
    if (null == _labelPoint) return;

    String labelText;
    try {
      // getLabelText returns null when its query finds no row, and that null is written as
      // label_text.
      labelText = getLabelText(labelDef, parentFeature.getFid());	    	
    } catch (MutatingTableException e) {
      // The label text cannot be read from a mutating table, the label is not updated.
      return;
    }
    
    String updateStatement = "update " + _featureClass.getName() + " set " + "geom" + " = ?, ";
    updateStatement +=  "label_text" + " = ?, ";
    updateStatement += "orientation" + " = ? ";
    updateStatement +=  "where fid = ?";
    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(updateStatement);
        
    try {
      pstmt.setObject(1, JGeometry.store(_labelPoint, DbConn.getConnection()));
      pstmt.setString(2, labelText);
      pstmt.setDouble(3, _orientation);
      pstmt.setLong(4, getFid());
      pstmt.executeUpdate();
    } catch (SQLException e) {
      // Update failures surface as SpatialException carrying only the message.
      throw new SpatialException(e.getMessage());
    } finally {
      pstmt.close();
    }
  }
  /*-------------------------------------------------
   * function: updateText
   *-------------------------------------------------
   */
  public void updateText( TbLabelDef labelDef, Feature parentFeature
  ) throws SQLException, VeltarelException {    	    	
    String labelText;
    try {
      labelText = getLabelText(labelDef, parentFeature.getFid());
    } catch (MutatingTableException e) {
      // The label text cannot be read from a mutating table, the label is not updated.
      return;
    }
    
    String updateStatement = "update " + _featureClass.getName() + " set " + "label_text" + " = ? ";
    updateStatement +=  "where fid = ?";
    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(updateStatement);
    try {
      pstmt.setString(1, labelText);
      pstmt.setLong(2, getFid());
      pstmt.executeUpdate();
    } finally {
      pstmt.close();
    }   	
  }
  /*-------------------------------------------------
   * function: updateOrientationAndAlignment
   *-------------------------------------------------
   */
  public void updateOrientationAndAlignment() throws SQLException, VeltarelException {
    
    String updateStatement = "update " + _featureClass.getName() + " set ";
    updateStatement += "orientation" + " = ?, ";
    updateStatement += "horizontal_alignment" + " = ?, ";
    updateStatement += "vertical_alignment" + " = ? ";
    updateStatement +=  "where fid = ?";
    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(updateStatement);
    try {
      pstmt.setDouble(1, _orientation);
      pstmt.setString(2, _horizontalAlignment);
      pstmt.setString(3, _verticalAlignment);
      // The current fields are written as they are, so alignments never set are stored as null.
      pstmt.setLong(4, this._fid);

      pstmt.executeUpdate();
    } finally {
      pstmt.close();
    }   	
  }

  /*-------------------------------------------------
   * function: getLabelDef
   *-------------------------------------------------
   */
  public TbLabelDef getLabelDef() throws SQLException, VeltarelException{
    int tbLabelDefID;
    
    String selectStatement = "select " + "label_def_id" + " from " + this.getFeatureClass().getName() 
    + " where fid = ?";

    // The label definition id is read from this feature's own row.
    tbLabelDefID = ScalarQueryExecuter.readIntBind(selectStatement, getFid());      

    return TbLabelDef.read(tbLabelDefID);
  }  

  /*-------------------------------------------------
   * function: getLabelText
   *-------------------------------------------------
   */
  public String getLabelText(
      TbLabelDef labelDef,
      long fid
      ) throws SQLException, VeltarelException{
    
    Pattern p = Pattern.compile("\\?", Pattern.CASE_INSENSITIVE);

    String sqlStatement = TbLabelDef.replaceSqlStatementPlaceholder(labelDef.getSqlStatement(), "?");     
    int nParams = 0;
    // Appending "," keeps a trailing "?" countable, because String.split drops trailing empty
    // strings. With the comma, "... where fid = ?" splits into two pieces, which counts as one
    // parameter. Without it there is one piece and the count would be zero.
    nParams = p.split(sqlStatement + ",").length - 1;

    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sqlStatement);
    try {
      // Every placeholder is bound to the same fid, so the label statement can only ask for values
      // that depend on the parent fid.
      for (int index = 0; index < nParams; index++) {
        pstmt.setLong(index + 1, fid); 
      }

      ResultSet rsLabel = null;

      try {
        rsLabel = pstmt.executeQuery();

      } catch (SQLException e) {
        // Mutating table means that the label definition is based 
        // on a SpatialFeatureClass currently being edited
        if (e.getErrorCode() == SqlErrorCode.MUTATING_TRIGGER) {
          throw new MutatingTableException (e.getMessage(), sqlStatement, e.getErrorCode());
        } else {
          throw e;
        }
      }

      try {
        if (rsLabel.next()) {
          return rsLabel.getString(1);
        } else {
          return null;
        }
      } finally {
        if (rsLabel != null) rsLabel.close();
      }
    } catch (SQLException sql) {
      // Any SQL failure while binding, running or reading is reported as error 20166 together with
      // the statement text.
      throw new FeatureException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_SQL_IN_LABEL_DEF, sqlStatement));	    
    } finally {
      pstmt.close();
    }
  }
 

  //=================================================================
  //= private helper functions
  //=================================================================
  /*-------------------------------------------------
   * function: getAnchorGeometry
   * 
   * Calculates the anchor geometry for a given geometry.
   * For a line (type 2) it is a single segment chosen by the
   * position along the object of parameter TbLabelDef labelDef:
   * 
   * 2:         the middle segment
   * 3:         the last segment, an arc is replaced by its end tangent
   * otherwise: the first segment, an arc is replaced by its start tangent
   * 
   * Other geometries are returned unchanged.
   * 
   * @param geom A geometry (e.g. point, linestring or polygon)
   * @param labelDef Label devinition that defines the calculation of the label point
   * @return the anchor geometry, null for a line with less than two points
   *-------------------------------------------------
   */
  private JGeometry getAnchorGeometry(JGeometry geom, TbLabelDef labelDef){
    if (geom == null) return null;
    
    if (geom.getType() == 2) {
      // Fewer than two points cannot form a segment. The caller treats null as bad data and leaves
      // the label values as they were.
      if (geom.getNumPoints() < 2)
        return null;
      
      oracle.spatial.geometry.JGeometry anchorLine = null;
      
      // The segment is taken from the first multi segment of the line.
      if (geom.getDimensions() == 2) {
        ArrayList firstMultiSeg = (ArrayList) geom.getSegments().get(0);
        JGeometry.Segment segment = null;
        
        switch(labelDef.getPositionAlongObject()) {
        case 2:
          // The middle segment is taken by index: 5 segments give index 2, and 4 segments also
          // give index 2.
          segment = (JGeometry.Segment) firstMultiSeg.get(firstMultiSeg.size() / 2);
          break;
          
        case 3:
          segment = (JGeometry.Segment) firstMultiSeg.get(firstMultiSeg.size() - 1);
  
          if (segment instanceof JGeometry.ArcSegment) {
            try {
              JGeometry.ArcSegment arc = (JGeometry.ArcSegment)segment;
  
              // A vector as long as the arc is turned to the end angle, then a quarter turn in the
              // arc's sense, which gives the tangent at the end. The straight segment ends at the
              // arc's end point, so its direction matches the line's direction there.
              Vector2d newStart = new Vector2d(arc.getLength(), 0.0);
              newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, arc.getEndAngle()));
              if (arc.isCCW())
                newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, Math.PI / 2));
              else
                newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, -Math.PI / 2));
  
              JPoint sp = segment.getEndPoint();
              JPoint ep = new JPoint(sp.getX() - newStart.getEasting(), sp.getY() - newStart.getNorthing());
  
              segment = geom.new StraightSegment(ep, sp);
            }
  
            catch(EqualPointsException e) {
            }
          }
          break;
  
        default:
          segment = (JGeometry.Segment) firstMultiSeg.get(0);
  
          if (segment instanceof JGeometry.ArcSegment) {
            try {
              JGeometry.ArcSegment arc = (JGeometry.ArcSegment)segment;
  
              Vector2d newStart = new Vector2d(arc.getLength(), 0.0);
              newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, arc.getStartAngle()));
              if (arc.isCCW())
                newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, Math.PI / 2));
              else
                newStart.rotateBy(new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, -Math.PI / 2));
  
              // Here the tangent segment starts at the arc's start point and runs forward along
              // the start tangent.
              JPoint ep = segment.getStartPoint();
              JPoint sp = new JPoint(ep.getX() + newStart.getEasting(), ep.getY() + newStart.getNorthing());
  
              segment = geom.new StraightSegment(ep, sp);
            }
  
            catch(EqualPointsException e) {
            }
          }
          break;
        }
  
        // In Oracle Spatial, element info {1, 2, 2} marks a circular arc and {1, 2, 1} straight
        // lines; 2002 and 3002 are 2D and 3D line types. An arc remains here when it is the middle
        // segment or when its tangent points coincided.
        if (segment instanceof JGeometry.ArcSegment) {
          anchorLine = new oracle.spatial.geometry.JGeometry(
              2002, geom.getSRID(), new int[]{1, 2, 2}, 
              new double[]{
                  segment.getStartPoint().getX(), segment.getStartPoint().getY(), 
                  segment.getMidPoint().getX(), segment.getMidPoint().getY(), 
                  segment.getEndPoint().getX(), segment.getEndPoint().getY()
              }
          );
        }
        else {
          anchorLine = new oracle.spatial.geometry.JGeometry(
              2002, geom.getSRID(), new int[]{1, 2, 1}, 
              new double[]{
                  segment.getStartPoint().getX(), segment.getStartPoint().getY(), 
                  segment.getEndPoint().getX(), segment.getEndPoint().getY()
              }
          );
        }
      }
      else {  // 3D case
        double[] first, second;
        
        switch(labelDef.getPositionAlongObject()) {
        case 2:
          // The middle pair straddles numPoints / 2. Both 5 and 4 points give vertices 1 and 2,
          // and 2 points give 0 and 1. There are always at least two points here.
          first = geom.get3DPointAt(geom.getNumPoints() / 2 - 1).getFirstPoint();
          second = geom.get3DPointAt(geom.getNumPoints() / 2).getFirstPoint();
          break;
          
        case 3:
          first = geom.get3DPointAt(geom.getNumPoints() - 2).getFirstPoint();
          second = geom.get3DPointAt(geom.getNumPoints() - 1).getFirstPoint();
          break;

        default:
          first = geom.get3DPointAt(0).getFirstPoint();
          second = geom.get3DPointAt(1).getFirstPoint();
          break;
        }
        anchorLine = new oracle.spatial.geometry.JGeometry(
            3002, geom.getSRID(), new int[]{1, 2, 1}, 
            new double[]{
                first[0], first[1], first[2], 
                second[0], second[1], second[2]
            });
      }
      return new JGeometry(anchorLine);
    }
    else {  // not a line
      return geom;
    }
  }  

  /*-------------------------------------------------
   * function: getParentGeometry
   *-------------------------------------------------
   */
  private JGeometry getParentGeometry(
      Feature parentFeature, 
      String selectParetGeometrySQLStatement
      ) throws SQLException, SpatialException, VeltarelException {

    JGeometry parentGeometry = null;
    // If parent is an attribute feature, we need the parent's geometry through an SQL-Statment
    if (parentFeature instanceof AttributeFeature) {
      parentGeometry = 
        getParentGeometryFromSql(parentFeature, selectParetGeometrySQLStatement);
    }
    // If parent is an geometric feature, we have the parent's geometry 
    else if (parentFeature instanceof GeometryFeature) {
      parentGeometry = ((GeometryFeature)parentFeature).getGeometry();
    }
    else {
      throw new VeltarelException("Not supported parent feature class type for label creation");
    }
    return parentGeometry;
  }  
  /*-------------------------------------------------
   * function: transformToLabelDef
   *-------------------------------------------------
   */
  private void transformToLabelDef(TbLabelDef labelDef, double labelScale, oracle.spatial.geometry.JGeometry.Point point, Direction direction) {

    // The absolute offset takes precedence. The relative one is applied only when both absolute
    // components are zero.
    if (labelDef.getAbsoluteOffsetEasting() != 0 || labelDef.getAbsoluteOffsetNorthing() != 0) {
        point.set(point.getX() + labelDef.getAbsoluteOffsetEasting(), point.getY() + labelDef.getAbsoluteOffsetNorthing());
    } 
    else if (labelDef.getRelativeOffsetEasting() != 0 || labelDef.getRelativeOffsetNorthing() != 0) {
        // Relative offsets are per mille of the label scale. They are turned with the base
        // direction before the label orientation is added. For example, easting 2 at scale 500
        // moves the point 1 unit along the direction.
        double scale = labelScale / 1000;
        Vector2d relOffr = new Vector2d(
            labelDef.getRelativeOffsetEasting() * scale, 
            labelDef.getRelativeOffsetNorthing() * scale
        );
        relOffr.rotateBy(direction);
        point.set(point.getX() + relOffr.getEasting(), point.getY() + relOffr.getNorthing());
    }
    
    // A relative orientation adds to the geometric direction; otherwise the label definition's
    // value replaces it. The Direction object is changed in place, so one passed into
    // calculateLabelAttributes is modified.
    if (labelDef.isRelativeOrientation()) {
      direction.setValue(direction.getValue() + labelDef.getOrientation());
    } else {
      direction.setValue(labelDef.getOrientation());
    }
    
    // When the direction is flipped to read upright, the alignment is reset from the label
    // definition and mirrored, so the text keeps its side of the anchor point.
    if (labelDef.isTextReadable()) {
      if (direction.convertToUpdastanding())
          mirrorAlignment(labelDef);
    }
  }
  /*-------------------------------------------------
   * function: mirrorAlignment
   * mirrors the alignent (horizontal and vertical) by the align in labeldef
   * labeldef - the label definition with the aling info
   *-------------------------------------------------
   */
  public void mirrorAlignment(TbLabelDef labeldef){
    // This overwrites any alignment given in the constructor before mirroring.
    this._horizontalAlignment = labeldef.getHorizontal_alignment();
    this._verticalAlignment = labeldef.getVertical_alignment();
    mirrorAlignment();
  }
  /*-------------------------------------------------
   * function: mirrorAlignment
   * mirrors the alignent (horizontal and vertical) 
   *-------------------------------------------------
   */
  public void mirrorAlignment(){
    // Mirroring is a half turn. Left and Right swap, Top and Bottom swap, and Baseline and Capline
    // swap, while Center and Halfline stay. Pairs not listed are left unchanged. Both fields must
    // be non-null, or compareTo throws NullPointerException.
    if (("Center".compareTo(_horizontalAlignment) == 0) && ("Bottom".compareTo(_verticalAlignment) == 0))
      _verticalAlignment = "Top";
    else if (("Center".compareTo(_horizontalAlignment) == 0) && ("Baseline".compareTo(_verticalAlignment) == 0))
      _verticalAlignment = "Capline";
    else if (("Center".compareTo(_horizontalAlignment) == 0) && ("Top".compareTo(_verticalAlignment) == 0))
      _verticalAlignment = "Bottom";
    else if (("Center".compareTo(_horizontalAlignment) == 0) && ("Capline".compareTo(_verticalAlignment) == 0))
      _verticalAlignment = "Baseline";
    else if (("Left".compareTo(_horizontalAlignment) == 0) && ("Halfline".compareTo(_verticalAlignment) == 0))
      _horizontalAlignment = "Right";
    else if (("Right".compareTo(_horizontalAlignment) == 0) && ("Halfline".compareTo(_verticalAlignment) == 0))
      _horizontalAlignment = "Left";
    else if (("Left".compareTo(_horizontalAlignment) == 0) && ("Baseline".compareTo(_verticalAlignment) == 0)){
      _horizontalAlignment = "Right";
      _verticalAlignment = "Capline";
    }
    else if (("Right".compareTo(_horizontalAlignment) == 0) && ("Capline".compareTo(_verticalAlignment) == 0)) {
      _horizontalAlignment = "Left";
      _verticalAlignment = "Baseline";
    }
    else if (("Left".compareTo(_horizontalAlignment) == 0) && ("Bottom".compareTo(_verticalAlignment) == 0)) {
      _horizontalAlignment = "Right";
      _verticalAlignment = "Top";
    }
    else if (("Right".compareTo(_horizontalAlignment) == 0) && ("Top".compareTo(_verticalAlignment) == 0)) {
      _horizontalAlignment = "Left";
      _verticalAlignment = "Bottom";
    }
    else if (("Left".compareTo(_horizontalAlignment) == 0) && ("Capline".compareTo(_verticalAlignment) == 0))
    {
      _horizontalAlignment = "Right";
      _verticalAlignment = "Baseline";
    }
    else if (("Right".compareTo(_horizontalAlignment) == 0) && ("Baseline".compareTo(_verticalAlignment) == 0))
    {
      _horizontalAlignment = "Left";
      _verticalAlignment = "Capline";
    }
    else if (("Left".compareTo(_horizontalAlignment) == 0) && ("Top".compareTo(_verticalAlignment) == 0))
    {
      _horizontalAlignment = "Right";
      _verticalAlignment = "Bottom";
    }
    else if (("Right".compareTo(_horizontalAlignment) == 0) && ("Bottom".compareTo(_verticalAlignment) == 0))
    {
      _horizontalAlignment = "Left";
      _verticalAlignment = "Top";
    }
  }
  /*-------------------------------------------------
   * function: getParentGeometryFromSql
   *-------------------------------------------------
   */
  private JGeometry getParentGeometryFromSql(
      Feature parentFeature, 
      String selectParetGeometrySQLStatement
      ) throws SQLException, InvalidParameterCountException{
    
    List<JGeometry> parentGeomList = new ArrayList<JGeometry>(); 
    
    PreparedStatement selectStatement = DbConn.getConnection().prepareStatement(selectParetGeometrySQLStatement);
    try {
      // The statement must have exactly one bind parameter, the parent fid. A count mismatch
      // surfaces below as InvalidParameterCountException.
      selectStatement.setLong(1, parentFeature.getFid());

      ResultSet resultSet = selectStatement.executeQuery();
      try {
        while (resultSet.next()) {
          int nColumnIndex = 0;
          int nOrientationIndex = 0;
          try {
            nColumnIndex = 
               resultSet.findColumn ("GEOM");
          }
          catch (SQLException e) {
            // The 17006 error means "invalid column name". This is what is expected 
            // when the feature does not have a geometric attribute. All other errors are 
            // re-thrown.
            // The attribute nColumnIndex has the value zero at this point.
            if (e.getErrorCode() != SqlErrorCode.JDBC_INVALID_COLUMN_NAME)
              throw e;
          }

          // Fetch a geometric attribute value if one was found.
          oracle.spatial.geometry.JGeometry jgeom;
          // A missing GEOM column or a null geometry in any row returns null for the whole query,
          // dropping rows already collected.
          if (nColumnIndex <= 0) {
            return null;
          }
          STRUCT struct = (STRUCT)resultSet.getObject(nColumnIndex);
          if (struct == null) {
            return null;
          }
          jgeom = JGeometry.load(struct);
          // Points are rebuilt from their coordinates in 2D or 3D; other types are wrapped as
          // loaded.
          if(jgeom.isPoint()){
            JGeometry conJGeom;
            if(jgeom.getDimensions() == 2){
              conJGeom = new JGeometry(jgeom.getPoint()[0], jgeom.getPoint()[1], jgeom.getSRID());
            }else{
              conJGeom = new JGeometry(jgeom.getFirstPoint()[0], jgeom.getFirstPoint()[1],
              jgeom.getFirstPoint()[2], jgeom.getSRID());
            }
            parentGeomList.add(conJGeom);
          }else{
            parentGeomList.add(new JGeometry(jgeom));
          }

          try {
            nOrientationIndex = 
              resultSet.findColumn ("ORIENTATION");
          }
          catch (SQLException e) {
            // The 17006 error means "invalid column name". This is what is expected 
            // when the feature does not have an orientation attribute. All other errors are 
            // re-thrown.
            // The attribute nOrientationIndex has the value zero at this point.
            if (e.getErrorCode() != SqlErrorCode.JDBC_INVALID_COLUMN_NAME)
              throw e;
          }
          // With several rows the last ORIENTATION read wins. setOrientation also marks the
          // orientation as initialized.
          if (nOrientationIndex > 0) {
            double orientation = resultSet.getDouble(nOrientationIndex);
            setOrientation(orientation);
          }
        }
      }
      finally {
        resultSet.close();
      }
    } catch (SQLException sql) {
      // Throw an InvalidParameterCountException when the parameter count
      // in the query string does not match the number of User
      // Parameters in the feature definition.
      if (sql.getErrorCode() == 17041)
        throw new InvalidParameterCountException(20214);
      else if (sql.getErrorCode() == SqlErrorCode.INVALID_COLUMN_NAME ||
          sql.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS || 
          sql.getErrorCode() == 921) {
        // these errors are not re-thrown, the geometries read so far are used
      } else {
        throw sql;
      }
    } finally {
      selectStatement.close();

    }
    // select one parent
    return selectParentGeometry(parentGeomList,parentFeature.getFeatureClass().getTolerance());
  }
  /*-------------------------------------------------
   * function: selectParentGeometry
   * If there is more than one geometry in list and all
   * of them are line strings they are merged,
   * otherwise the first one is taken
   *-------------------------------------------------
   */
  private JGeometry selectParentGeometry(List<JGeometry> geoms, double fTolerance){
    // No rows gives no parent geometry.
    if(geoms.isEmpty()) return null;

    if(geoms.size() == 1){
      return geoms.get(0);
    }
    
    List<SlaveLine> c = new ArrayList<SlaveLine>();
    boolean allLS = true;
    for(ListIterator<JGeometry> it = geoms.listIterator(); it.hasNext() ;){
      JGeometry geom = it.next();
      // GType 2 is a line string. One other type among the rows stops merging, and the first
      // geometry is used.
      if(geom.getGType() != 2){
        allLS = false;
        break;
      }
      else{
        c.add(new SlaveLine(0L,geom));
      }
    }
    JGeometry geom=null;
    if(allLS){
      // All line strings are merged within the parent class tolerance into one geometry.
      geom = Spatial.mergeLineStrings(c, fTolerance);
    }else {
      geom = geoms.get(0);
    }
    return geom;
  }
}// End LabelFeature
