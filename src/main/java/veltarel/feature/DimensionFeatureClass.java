/*
 * Feature class for dimensions. On deployment it creates a family of linked slave classes, and
 * later it finds them again. deployInVeltarel builds line, label, help-line, point and point-label
 * classes from one reused template, records parent/child relations and writes one TB_Dimension
 * row. init reads the point, line and label IDs back from that row into fields, and getSlaveClass
 * turns those IDs into FeatureClass objects cached in a Hashtable. getFeatureHandler maps a type
 * code to one of five AbstractDimension handlers, and getFeature wraps a FID in a
 * DimensionFeature.
 */
package veltarel.feature;

import java.util.Hashtable;

import veltarel.dictionary.TbDimension;
import veltarel.dictionary.TbRelations;
import veltarel.feature.dimension.AbstractDimension;
import veltarel.feature.dimension.AlignedAbscissaOnly;
import veltarel.feature.dimension.AlignedDimension;
import veltarel.feature.dimension.AlignedTextOnly;
import veltarel.feature.dimension.OrthogonalDimension;
import veltarel.feature.dimension.OrthogonalExtension;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class DimensionFeatureClass extends AttributeFeatureClass {

	
  /**
   * Suffixes appended to the dimension class name to name its slave classes. With a class named
   * DIM they give DIM_L, DIM_P, DIM_TBL and DIM_HL, and the point and label suffixes combine into
   * the point-label class name.
   */
  public static final String SFX_DIMENSION_LINE_CLASS = "_L";
  public static final String SFX_DIMENSION_POINT_CLASS = "_P";
  public static final String SFX_DIMENSION_LABEL_CLASS = "_TBL";
  public static final String SFX_DIMENSION_LABEL_LINE_CLASS = "_HL";

  /**
   * Short type codes that getFeatureHandler accepts as aliases of the complete aligned and
   * orthogonal forms.
   */
  public static final String TYPE_ALIGNED = "A";
  public static final String TYPE_ORTHOGONAL = "O";
  
  
  /**
   * Two-letter type codes; getFeatureHandler compares them case-insensitively, so "ac" and "AC"
   * pick the same handler.
   */
  private static final String TYPE_ALIGNED_COMPLETE = "AC";
  private static final String TYPE_ALIGNED_ABSCISSA_ONLY = "AA";
  private static final String TYPE_ALIGNED_TEXT_ONLY = "AT";
  private static final String TYPE_ORTHOGONAL_COMPLETE = "OC";
  private static final String TYPE_ORTHOGONAL_EXTENSION = "OE";
  

 
    
  
  /**
   * Slave class IDs loaded by init from TB_Dimension; -1 means not known, and getSlaveClass only
   * resolves IDs greater than zero.
   */
  private int _lineFCID = -1;
  private int _pointFCID = -1;
  private int _labelFCID = -1;


  /**
   * Keys under which getSlaveClass caches the resolved slave classes in members.
   */
  private static final String KEY_SLAVE_POINT_CLASS = "slave_point";
  private static final String KEY_SLAVE_LINE_CLASS = "slave_line";
  private static final String KEY_SLAVE_LABEL_CLASS = "slave_label";

  /**
   * Cache of slave FeatureClass objects. It is used only once all three keys are present;
   * otherwise getSlaveClass loads the classes again from the ID fields.
   */
  private Hashtable members = new Hashtable ();


  

public DimensionFeatureClass(FeatureClassTemplate fct) throws
			java.sql.SQLException, VeltarelException {

	  super(fct);
}

  /**
   * Runs the parent deployment first, then builds the slave classes in a fixed order, because each
   * one's parent ID is the ID of a class created before it: line under this class, label under
   * line, help line under label, point under this class, point label under point. The TB_Dimension
   * row is written last with the line, point and label IDs; the help-line and point-label class
   * IDs are not stored there.
   */
  protected void deployInVeltarel() throws java.sql.SQLException, VeltarelException {
		  
	  super.deployInVeltarel();
	  
	  FeatureClass lineClass=null;
	  FeatureClass pointClass=null;
	  
	  LabelFeatureClass labelClass=null;
	  LabelFeatureClass pointLabelClass=null;

	  FeatureClass helpClass=null;
	  
	  int lineClassID=-1;
	  int pointClassID=-1;
	  int labelClassID=-1;
	  
	  // one template is reused for all slave classes
	  FeatureClassTemplate fct = new FeatureClassTemplate(this);
	  
	  String fcName = fct.getName();
	  fct._featureType = 'L';
	  fct._featureClassName = fcName+SFX_DIMENSION_LINE_CLASS;
	  fct._featureClassCaption = _featureClassCaption + 
		" ("+PropertyFile.MESSAGES.getString(
						"CaptionLine")+")";
	  fct._parentFeatureClassID=getId();
	  // The line class holds the dimension lines. FID_PARENT is the not-null link back to a
	  // dimension feature, and the NUMBER(20,8) columns hold the offset and the measured and
	  // calculated values.
	  lineClass = (FeatureClass)AbstractFeatureClass.instantiate(fct);
	  lineClass.addColumn("FID_PARENT","NUMBER(10,0) not null", 
						  -1, 
						  PropertyFile.MESSAGES.getString("ColumnParentFIDCaption"),
				"", 0, true);
	  lineClass.addColumn("LINE_TYPE", "VARCHAR2(5) not null", 
						  -1, 
						  PropertyFile.MESSAGES.getString("ColumnLineTypeCaption"),
				PropertyFile.MESSAGES.getString("ColumnDimLineTypeDesc"), 0, true);
	  lineClass.addColumn("OFFSET", "NUMBER(20,8)", 
						  -1,
                          PropertyFile.MESSAGES.getString("ColumnOffsetCaption"),
                          PropertyFile.MESSAGES.getString("ColumnOffsetDescription"), 0, true);
	  lineClass.addColumn("MEASURED_A", "NUMBER(20,8)", 
						  -1,
                          PropertyFile.MESSAGES.getString("ColumnMeasuredACaption"),
                          "", 0, true);
	  lineClass.addColumn("MEASURED_O", "NUMBER(20,8)", 
						  -1,
                          PropertyFile.MESSAGES.getString("ColumnMeasuredOCaption"),
                          "", 0, true);
	  lineClass.addColumn("CALCULATED_A", "NUMBER(20,8)", 
						  -1,
                          PropertyFile.MESSAGES.getString("ColumnCalculatedACaption"),
                          "", 0, true);
	  lineClass.addColumn("CALCULATED_O", "NUMBER(20,8)", 
						  -1,
                          PropertyFile.MESSAGES.getString("ColumnCalculatedOCaption"),
						  "", 0, true);
	  
	  lineClassID = lineClass.getId();
	  
	  // Records that the line class's FID_PARENT refers to this class's FID, with relation type
	  // "D".
	  TbRelations.insertRelation(getName(), "FID", 
								 lineClass.getName(), "FID_PARENT","D");
	  

	  // Clearing columns before every instantiate keeps the next slave from starting with columns
	  // the template still holds; the label class is created without added columns.
	  fct.clearColumns();
	  fct._featureType = 'A';
	  fct._featureClassName = fcName+SFX_DIMENSION_LABEL_CLASS;
	  fct._featureClassCaption = _featureClassCaption + 
		" ("+PropertyFile.MESSAGES.getString(
						"CaptionLabel")+")";
	  // The label class hangs under the line class, not directly under the dimension class.
	  fct._parentFeatureClassID=lineClassID;
	  labelClass = 
		  (LabelFeatureClass)AbstractFeatureClass.instantiate(fct);

	  labelClassID=labelClass.getId();
	  
	  fct.clearColumns();
	  fct._featureType = 'L';
	  fct._featureClassName = fcName+SFX_DIMENSION_LABEL_LINE_CLASS;
	  fct._featureClassCaption = _featureClassCaption + 
		" ("+PropertyFile.MESSAGES.getString(
						"CaptionHelp")+
				" "+PropertyFile.MESSAGES.getString(
						"CaptionLine")+")";
	  // The help-line class hangs under the label class and gets its own FID_PARENT relation to
	  // the label FID.
	  fct._parentFeatureClassID=labelClassID;
	  helpClass = (FeatureClass)AbstractFeatureClass.instantiate(fct);
	  helpClass.addColumn("FID_PARENT","NUMBER(10,0) not null", 
						  -1,
						  PropertyFile.MESSAGES.getString("ColumnParentFIDCaption"),
						  "", 0, true);

	  TbRelations.insertRelation(labelClass.getName(), "FID", 
								 helpClass.getName(), "FID_PARENT","D");

	  
	  fct._featureType = 'P';
	  fct._featureClassName = fcName+SFX_DIMENSION_POINT_CLASS;
	  fct._featureClassCaption = _featureClassCaption + 
		" ("+PropertyFile.MESSAGES.getString(
						"CaptionPoint")+")";
	  // The point class is a direct child of this class. It links to the dimension through
	  // FID_PARENT and to a line through FID_LINE, which has no not-null constraint.
	  fct._parentFeatureClassID = getId();
	  fct.clearColumns();
	  pointClass = (FeatureClass)AbstractFeatureClass.instantiate(fct);
	  pointClass.addColumn("FID_PARENT","NUMBER(10,0) not null", 
						   -1,
						   PropertyFile.MESSAGES.getString("ColumnParentFIDCaption"),
						   "", 0, true);
	  pointClass.addColumn("POINT_TYPE", "VARCHAR2(5) not null", 
						   -1,
						   PropertyFile.MESSAGES.getString("ColumnPointTypeCaption"),
						   PropertyFile.MESSAGES.getString("ColumnDimPointTypeDesc"), 0, true);
	  pointClass.addColumn("FID_LINE","number(10)",
						   -1,
                           PropertyFile.MESSAGES.getString("ColumnLineFIDCaption"),
                           "", 0, true);
	  
	  pointClassID = pointClass.getId();
	  
	  TbRelations.insertRelation(getName(), "FID", 
								 pointClass.getName(), "FID_PARENT","D");
	  // Second relation for points: FID_LINE refers to the FID of a row in the line class.
	  TbRelations.insertRelation(lineClass.getName(), "FID", 
								 pointClass.getName(), "FID_LINE","D");


	  fct.clearColumns();
	  fct._featureType = 'A';
	  // With a class named "DIM" this gives "DIM_P_TBL". Names pass the 19-character check, so
	  // slave names stay within 25 characters.
	  fct._featureClassName = fcName+
		    DimensionFeatureClass.SFX_DIMENSION_POINT_CLASS+
		    DimensionFeatureClass.SFX_DIMENSION_LABEL_CLASS;
	  fct._featureClassCaption = _featureClassCaption + 
		" ("+PropertyFile.MESSAGES.getString(
					"CaptionPoint")+
			" "+PropertyFile.MESSAGES.getString(
					"CaptionLabel")+")";
	  // The point-label class hangs under the point class; its ID is kept neither in a field nor
	  // in TB_Dimension.
	  fct._parentFeatureClassID = pointClassID;
	  pointLabelClass = 
		  (LabelFeatureClass)AbstractFeatureClass.instantiate(fct);

	  // init later reads this row back by the dimension class ID.
	  TbDimension dim = new TbDimension();
	  dim.insertDimension(getId(),
				lineClassID, pointClassID, labelClassID);
	  }
  
  
  /**
   * Rejects class names longer than 19 characters with error 20171.
   */
  protected void validateAttributes() 
  throws FeatureClassNameToLongException,
			ManagementException {
		  
	  if (! isValidName(_featureClassName)){
			  
		  String errorMessage = 
				VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.CLASS_NAME_TO_LONG_DIM,_featureClassName);
			  
		  throw new FeatureClassNameToLongException(errorMessage);
	  }
  }
  
  /**
   * Loads the slave class IDs written by deployInVeltarel. The select lists point, line, label in
   * that order, matching columns 1 to 3.
   */
  protected void init() throws java.sql.SQLException {
	  super.init();
	  
	  
	  
	  // getId() is bound as the dimension class ID, and at most the first matching row is read.
	  String query = 
		    "select point_f_class_id, line_f_class_id, label_f_class_id from TB_Dimension " +
		    "WHERE dimension_f_class_id = ?";

	  java.sql.PreparedStatement statement = null;
	  java.sql.ResultSet resultSet = null;

	  try {

		  statement = DbConn.getConnection().prepareStatement(query);
		  statement.setInt(1, getId());
		  resultSet = statement.executeQuery();
		  // When TB_Dimension holds a row for this class, the three IDs are taken from it in
		  // select order; getSlaveClass resolves them later.
		  if(resultSet.next()) {
			  this._pointFCID	= resultSet.getInt(1);
			  this._lineFCID	= resultSet.getInt(2);
			  this._labelFCID	= resultSet.getInt(3);
		  }
		  else {
			  this._labelFCID = -1;
			  this._labelFCID = -1;
			  this._pointFCID = -1;
		  }
        
      } finally {
	      // Each resource is closed only if it was opened, and the result set before its
	      // statement, so a failed prepare or query still releases what was acquired.
	      if (resultSet != null) {
		      resultSet.close();
	      }
	      if (statement != null) {
		      statement.close();
	      }
      }
  }

	
  /**
   * A name of exactly 19 characters passes and 20 throws, so the longest slave name, with "_P_TBL",
   * keeps to 25 characters. A null name throws NullPointerException.
   */
  private boolean isValidName(String s) throws FeatureClassNameToLongException, ManagementException {
	  if(s.length() > 19) {
	      throw new FeatureClassNameToLongException(
	      		VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.CLASS_NAME_TO_LONG_DIM,s));
	  }
	  else {
	      return true;
	  }
	
  }


	/**
	 * Picks the handler for a dimension type code. For example, "a" or "AC" gives AlignedDimension
	 * and "oe" gives OrthogonalExtension. An unknown code throws VeltarelException with the
	 * upper-cased code in the message, and a null type throws NullPointerException from
	 * toUpperCase.
	 */
	public AbstractDimension getFeatureHandler(String type)
				throws java.sql.SQLException, VeltarelException {
		AbstractDimension ad;
        String typeUC = type.toUpperCase();
		if (typeUC.equalsIgnoreCase(TYPE_ALIGNED_COMPLETE)
            || typeUC.equalsIgnoreCase(TYPE_ALIGNED)) {
			ad = new AlignedDimension(this);
		} else if (typeUC.equalsIgnoreCase(TYPE_ALIGNED_ABSCISSA_ONLY)) {
			ad = new AlignedAbscissaOnly(this);
		} else if (typeUC.equalsIgnoreCase(TYPE_ALIGNED_TEXT_ONLY)) {
			ad = new AlignedTextOnly(this);
		} else if (typeUC.equalsIgnoreCase(TYPE_ORTHOGONAL_COMPLETE)
                   || typeUC.equalsIgnoreCase(TYPE_ORTHOGONAL)) {
			ad = new OrthogonalDimension(this);
		} else if (typeUC.equalsIgnoreCase(TYPE_ORTHOGONAL_EXTENSION)) {
		  ad = new OrthogonalExtension(this);
		} else {
			throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(
                                    VeltarelExceptionCode.UNKNOWN_DIMENSION_TYPE,
                                    typeUC));
		}

		return ad;
	}

	/**
	 * Returns this class followed by its point, line and label slaves, in that order; slave
	 * entries are null where getSlaveClass could not resolve them.
	 */
	public AbstractFeatureClass[] getRelatedClasses() throws
		java.sql.SQLException {
		
			FeatureClass[] slaves = getSlaveClass();
			return (new AbstractFeatureClass[]{ this, slaves[0], slaves[1], slaves[2] });

	}

	/**
	 * Fills slots 0, 1 and 2 with the point, line and label classes. When all three are cached it
	 * returns them directly; otherwise it loads each class whose ID is positive through
	 * AbstractFeatureClass.forId and caches it. A failed lookup is not rethrown: the remaining
	 * slots stay null and all three IDs become -1, so later calls find no ID to resolve and return
	 * an array of nulls.
	 */
	public FeatureClass[] getSlaveClass() throws java.sql.SQLException {

	  FeatureClass[] retClasses = new FeatureClass[3];

	  if (members.containsKey(KEY_SLAVE_POINT_CLASS) &&
		  members.containsKey(KEY_SLAVE_LINE_CLASS) &&
		  members.containsKey(KEY_SLAVE_LABEL_CLASS)) {

		retClasses[0] = (FeatureClass) members.get(KEY_SLAVE_POINT_CLASS);
		retClasses[1] = (FeatureClass) members.get(KEY_SLAVE_LINE_CLASS);
		retClasses[2] = (FeatureClass) members.get(KEY_SLAVE_LABEL_CLASS);
	  }
	  else {

		try {
		  if (_pointFCID > 0) {

			retClasses[0] = (FeatureClass) AbstractFeatureClass.forId(_pointFCID);
			members.put(KEY_SLAVE_POINT_CLASS, retClasses[0]);
		  }

		  if (_lineFCID > 0) {
			retClasses[1] = (FeatureClass) AbstractFeatureClass.forId(_lineFCID);
			members.put(KEY_SLAVE_LINE_CLASS, retClasses[1]);
		  }

		  if (_labelFCID > 0) {
			retClasses[2] = (FeatureClass) AbstractFeatureClass.forId(_labelFCID);
			members.put(KEY_SLAVE_LABEL_CLASS, retClasses[2]);
		  }

		}
		catch (java.sql.SQLException sqle) {

		  this._pointFCID = -1;
		  this._lineFCID  = -1;
		  this._labelFCID = -1;
		}
		catch (veltarel.util.VeltarelException te) {

		  this._lineFCID  = -1;
		  this._pointFCID = -1;
		  this._labelFCID = -1;
		}
	  }
	  return retClasses;
	}



  /**
   * Wraps the FID in a DimensionFeature without reading the database.
   */
  public Feature getFeature (long fid){
	return new DimensionFeature(this,fid);
  }



}
