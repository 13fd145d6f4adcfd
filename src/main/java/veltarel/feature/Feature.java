/*
 * Represents one row of a feature class table, identified by its FID. It inserts rows with fresh
 * FIDs, checks existence, compares a job copy with the live row, deletes rows and buffers geometry
 * through SdoGeom. Static entry points take a class name and FID, resolve the feature through
 * AbstractFeatureClass.forName(...).getFeature and hand off to the instance label methods. Labels
 * are LabelFeature rows built from TbLabelDef definitions. The instance methods write a label only
 * when its definition is active, its label class is not read-only, and its text is non-null or the
 * definition allows overwriting with null.
 */
package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.sql.STRUCT;

import veltarel.dictionary.TbLabelDef;
import veltarel.management.Fid;
import veltarel.math.Real;
import veltarel.spatial.JGeometry;
import veltarel.spatial.mdsys.DimInfo;
import veltarel.spatial.mdsys.SdoGeom;
import veltarel.sql.MutatingTableException;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public class Feature{


    /**
     * Class whose table holds the row; its name supplies the table in the SQL statements.
     */
    protected AbstractFeatureClass _featureClass;


    /**
     * FID of the row; 0 until the constructor sets it.
     */
    protected long _fid = 0;

  
    
    /**
     * Takes the next FID from Fid.getNextFid and inserts a row carrying only that FID, so every
     * other column gets its table default or null.
     */
    public static Feature insert(AbstractFeatureClass fc) throws SQLException{

	long fid = Fid.getNextFid();
	
	String sqlstmt = "insert into "+
                         fc.getName()+" (fid) values (?)";
    
    
	SqlExecuter.executeSqlBind(sqlstmt, fid);

	return new Feature(fc,fid);
    }

    /**
     * Inserts a row through insert(fc), then sets its geom column in a second statement bound to
     * the new FID.
     */
    public static Feature insert(AbstractFeatureClass fc, oracle.sql.STRUCT geom) throws SQLException
    {

	Feature feat = Feature.insert(fc);

	String sql = "update "+feat._featureClass._featureClassName+" set geom = ? where FID = ?";
    

	PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sql);
    
	try{
	    pstmt.setObject(1, geom);
	    pstmt.setLong(2, feat._fid);
	    pstmt.execute();
	}
	finally{
	    pstmt.close();
	}
    
    
	return feat;
    }



    /**
     * Returns the new label FID, or 0 when the instance createLabel yields no label (inactive
     * definition, read-only label class, or null text that may not overwrite). A class whose
     * getFeature returns null causes a VeltarelException.
     */
    public static long createLabel(String featureClassName, long fid, int label_def_id) throws
	SQLException, VeltarelException
    {
	Feature ft = null;
	long labelFID = 0;
	
	ft = AbstractFeatureClass.forName(featureClassName).getFeature(fid);
	if(ft  == null) throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(
	                VeltarelExceptionCode.NOT_IMPLEMENTED_FOR_FEATURE_CLASS_TYPE));
	
	LabelFeature lblFt = ft.createLabel(label_def_id);
	if(lblFt != null) {
	    labelFID = lblFt.getFid();
	}
	
	return labelFID;
    }
    
    

    /**
     * 2D form: passes dim 2 and z 0, and the full overload ignores z when building the point.
     */
    public static long createLabel(String featureClassName, long fid, int label_def_id,
	double x, double y, double orientation) throws
	SQLException, VeltarelException
    {
		return createLabel(featureClassName,fid,label_def_id,2,x,y,0,orientation);
	}
    
    

    /**
     * 3D form of the full overload, with dim 3.
     */
    public static long createLabel(String featureClassName, long fid, int label_def_id,
	double x, double y, double z, double orientation) throws
	SQLException, VeltarelException
    {
		return createLabel(featureClassName,fid,label_def_id,3,x,y,z,orientation);
	}
    
    

    /**
     * Creates a label at a given position and orientation instead of computing its placement.
     * Returns -1 when the label class is read-only, 0 when the text is null and the definition
     * does not allow overwriting with null, and the new FID otherwise. The FID is drawn before
     * both checks, so those returns still use one up. Unlike the instance createLabel, this method
     * does not check the definition's active flag.
     */
    public static long createLabel(String featureClassName, long fid, int label_def_id, int dim,
	double x, double y, double z, double orientation) throws
	SQLException, VeltarelException
    {
	Feature ft = null;

	ft = AbstractFeatureClass.forName(featureClassName).getFeature(fid);
	if(ft  == null) throw new VeltarelException(VeltarelExceptionCode.getErrorMessage(
	                VeltarelExceptionCode.LABEL_NOT_FOR_THIS_FC_TYPE));
	
	TbLabelDef labelDef = TbLabelDef.read(label_def_id);
	long newFID = Fid.getNextFid();
	LabelFeatureClass fClass = (LabelFeatureClass)AbstractFeatureClass.forId(labelDef.getTblFClassId());
	
	if (fClass.isReadOnly()) return -1; 
	
	LabelFeature newLabelFt = new LabelFeature(fClass, newFID, 
	                                            labelDef.getVertical_alignment(), 
	                                            labelDef.getHorizontal_alignment());
	// dim 2 builds a 2D point; any other value builds a 3D point using z.
	newLabelFt.setLabelPoint(dim==2 ? new JGeometry(x,y,fClass.getSRID()) : 
	                                   new JGeometry(x,y,z,fClass.getSRID()));
	newLabelFt.setOrientation(orientation);
	String labelText = null;
	// A MutatingTableException while reading the text is treated like null text, so the null check
	// below decides whether the label is still written.
	try
	{
	    labelText = newLabelFt.getLabelText(labelDef, ft.getFid());
	}
	catch (MutatingTableException ex)
	{
	    labelText = null;
	}
	if(labelText == null && !labelDef.isOverwriteLabelTextWithNull()) return 0;
	
	newLabelFt.create(labelDef, ft.getFid(), labelText, fClass.getName());

	return newFID;
    }

    
    /**
     * Does nothing when the class yields no feature for the FID.
     */
    public static void createAutoLabels(String featureClassName, long fid) throws
	SQLException, VeltarelException
    {
	Feature ft = AbstractFeatureClass.forName(featureClassName).getFeature(fid);
	if(ft  == null) return;
	
	ft.createAutoLabels();
    }

    
    /**
     * Passes false, so labels are repositioned as well as given new text; updateLabelsText passes
     * true to update text only.
     */
    public static void updateLabels(String featureClassName, long fid) throws
	SQLException, VeltarelException
    {
	Feature ft = AbstractFeatureClass.forName(featureClassName).getFeature(fid);
	if(ft == null) return;
	
	ft.updateLabels(false);
    }
    
    
    public static void updateLabelsText(String featureClassName, long fid) throws
	SQLException, VeltarelException
    {
	Feature ft = AbstractFeatureClass.forName(featureClassName).getFeature(fid);
	if(ft == null) return;
	
	ft.updateLabels(true);
    }

	
	/**
	 * Returns a null input unchanged. The input and the buffer result are normalized the same way:
	 * non-point geometries are rounded to Real.precision(tolerance), linearized and purified, and
	 * points get each coordinate rounded by Real.round with the negated precision. The SdoGeom
	 * helper is closed in finally even when buffering fails.
	 */
	public static STRUCT bufferFeature(oracle.sql.STRUCT sdoGeom,double tolerance, double bufferDistance)
								throws java.sql.SQLException,
									   veltarel.util.VeltarelException {
		
		if(sdoGeom == null) return sdoGeom;
		SdoGeom sdo = new SdoGeom();
		JGeometry returnValue = null;
		
		JGeometry geom = new JGeometry(JGeometry.load(sdoGeom));
		
		try{
			
			if (!geom.isPoint()){

				geom = geom.round(Real.precision(tolerance)).linearize(tolerance).purify(tolerance);
			}
			else {
				
				// Coordinates are read from a fresh load of the input, while geom supplies only
				// the dimension count and the SRID.
				oracle.spatial.geometry.JGeometry savedGeom = JGeometry.load(sdoGeom);
				
				int precision = Real.precision(tolerance);
				if(geom.getDimensions() == 2)
					geom = new JGeometry(Real.round(savedGeom.getPoint()[0],-precision), Real.round(savedGeom.getPoint()[1],-precision), geom.getSRID());
				else
					geom = new JGeometry(Real.round(savedGeom.getPoint()[0],-precision), Real.round(savedGeom.getPoint()[1],-precision), Real.round(savedGeom.getPoint()[2],-precision), geom.getSRID());

			}

			
			// The 2D or 3D diminfo matches the normalized geometry's dimension count and uses the
			// given tolerance.
			sdo.setDiminfo((geom.getDimensions() == 2) ? DimInfo.infinity2D(tolerance): DimInfo.infinity3D(tolerance));
			
			// The buffer is computed at bufferDistance on the stored, normalized geometry.
			JGeometry bufferGeom = new JGeometry(JGeometry.load((STRUCT)sdo.sdoBuffer(JGeometry.store(geom, DbConn.getConnection()),bufferDistance)));
			
			
			if (!bufferGeom.isPoint()){
				
				returnValue = bufferGeom.round(Real.precision(tolerance)).linearize(tolerance).purify(tolerance);
			}
			else {
				
				
				int precision = Real.precision(tolerance);
				if(bufferGeom.getDimensions() == 2)
					returnValue = new JGeometry(Real.round(bufferGeom.getPoint()[0],-precision), Real.round(bufferGeom.getPoint()[1],-precision), bufferGeom.getSRID());
				else
					returnValue = new JGeometry(Real.round(bufferGeom.getPoint()[0],-precision), Real.round(bufferGeom.getPoint()[1],-precision), Real.round(bufferGeom.getPoint()[2],-precision), bufferGeom.getSRID());

			}
			
			
		}
		finally{

			sdo.close();
			sdo = null;
		}
		return (JGeometry.store(returnValue, DbConn.getConnection()));
	}

	/**
	 * True when at least one row in the class's table has this FID.
	 */
	public boolean exists() throws java.sql.SQLException {


	  StringBuffer sb = new StringBuffer();

	  sb.append("select 1 from ");
	  sb.append(_featureClass.getName());
	  sb.append(" where FID = ?");


	  PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sb.toString());

	  try {

		pstmt.setLong(1, _fid);

		ResultSet rs = pstmt.executeQuery();

		try {

		  if(!rs.next()) return false;

		  else return true;
		}
		finally {

		  if(rs != null) rs.close();
		}
	  }
	  finally {

		if(pstmt != null) pstmt.close();
	  }
	}


	/**
	 * Builds a MINUS query: the job-table rows for this FID with job$status 0, minus the live row
	 * over the same columns. Returns true when nothing is left, meaning each such job row matches
	 * the live row on the listed columns, or no such job row exists. For example, a job row whose
	 * NAME differs from the live row survives the MINUS, so the result is false. columnList is
	 * inserted into both halves, so the same columns are compared.
	 */
	public boolean compareDoneJob (String columnList)
																		  throws java.sql.SQLException,
																				 FeatureTypeException {
	  String nameJob = getFeatureClass().getFeatureTable().getPhysicalTableName();

	  StringBuffer sb = new StringBuffer();

	  sb.append ("select ")
	    .append (columnList)
		.append (" from ")
		.append (nameJob)
		.append (" where fid = ? and job$status = 0 ")
		.append (" minus select ")
		.append (columnList)
		.append (" from ")
		.append (getFeatureClass().getName())
		.append (" where fid = ?");

	  PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sb.toString());

	  try {

		pstmt.setLong(1, getFid());
		pstmt.setLong(2, getFid());

		ResultSet rs = pstmt.executeQuery();

		try {
		  return!rs.next();
		}
		finally {

		  rs.close();
		}
	  }
	  finally {

		pstmt.close();
	  }
	}

    public Feature(AbstractFeatureClass fc, long fid){

	_featureClass = fc;
	_fid = fid;
    }


    public long getFid(){

	return _fid;
    }


    public AbstractFeatureClass getFeatureClass(){

	return _featureClass;
    }


    /**
     * SQL errors are rethrown as VeltarelSqlException carrying the message, the statement text and
     * the error code.
     */
    public void delete() throws SQLException{

	String sqlstmt = "delete from "+
                         getFeatureClass().getName()+
                             " where fid = ?";
    
	PreparedStatement pstmt = DbConn.getConnection().prepareStatement(sqlstmt);
    
	try{
	    pstmt.setLong(1, _fid);
	    pstmt.execute();
	}
	catch(SQLException e){

	    throw new VeltarelSqlException(e.getMessage(), sqlstmt, e.getErrorCode());
	}
	finally{
	    pstmt.close();
	}
    }

    
    /**
     * Returns null without writing anything for a missing or inactive definition, a read-only
     * label class, or null text that the definition may not overwrite; a FID is taken before the
     * text check. Label attributes are computed from this feature, and the label is stored with
     * this feature's FID as its parent.
     */
    public LabelFeature createLabel(TbLabelDef ld) throws SQLException, VeltarelException
    {
	if (ld == null || !ld.isActive())
	{
	    return null;
	}

	LabelFeatureClass labelFC = (LabelFeatureClass)(AbstractFeatureClass.forId(ld.getTblFClassId()));
	if (labelFC.isReadOnly()) return null; 
	
	long fidNew = Fid.getNextFid ();
	
	LabelFeature lf = new LabelFeature(labelFC, fidNew, ld.getVertical_alignment(), ld.getHorizontal_alignment());
	
	lf.calculateLabelAttributes(this, ld);
	
	String labelText = null;
	try
	{
	    labelText = lf.getLabelText(ld, getFid());
	}
	catch (MutatingTableException ex)
	{
	    labelText = null;
	}
	if(labelText == null && !ld.isOverwriteLabelTextWithNull()) return null;
	
	lf.create(ld, getFid(), labelText, labelFC.getName());
	    
	return (lf);
    }


    public LabelFeature createLabel(int label_def_id) throws SQLException, VeltarelException
    {
	TbLabelDef ld = TbLabelDef.read(label_def_id);
	return this.createLabel(ld);
    }    
    
    
    /**
     * Skips labels that have no definition or an inactive one, and labels in read-only classes.
     * With textOnly only the text is refreshed. Otherwise, labels whose definition lets the user
     * pick the position keep their placement and get only new text, and the rest get a full
     * update.
     */
    public void updateLabels(boolean textOnly) throws SQLException, VeltarelException
    {
	List labels = this.getLabels();
	
	for(Iterator iter = labels.iterator(); iter.hasNext();)
	{
	    LabelFeature lbl = (LabelFeature)iter.next();
	    
	    TbLabelDef ld = lbl.getLabelDef();
	    
	    if(ld == null || !ld.isActive())
	    {
		continue;
	    }
	    
	    if (lbl._featureClass.isReadOnly())
	    {
		continue;
	    }
	    
	    if (textOnly)
	    {
		lbl.updateText(ld, this);
	    }
	    else
	    {
		if (ld.isUserSelectsPosition() == true)
		{
			lbl.updateText(ld, this);	
		}
		else
		{
		    lbl.update(ld, this);
		}
	    }
	}
    }


    
    /**
     * Creates a label for each definition of this feature's class that is automatic, active and
     * not user-positioned.
     */
    public void createAutoLabels() throws SQLException, VeltarelException
    {
	int fcId = this.getFeatureClass().getId();
	
	List labels = TbLabelDef.readOfFeatureClass(fcId);
	
	for (Iterator iter = labels.iterator(); iter.hasNext();)
	{
	    TbLabelDef ld = (TbLabelDef)iter.next();
	    
				if(ld.isAutoLabel() && !ld.isUserSelectsPosition() && ld.isActive())
				{
					createLabel(ld);
				}
	}
    }
    
    /**
     * Collects the labels whose fid_parent is this FID, reading only the first class returned by
     * getAllLabels; with no label classes the list is empty.
     */
    public List getLabels() throws SQLException, VeltarelException
    {
	LabelFeatureClass[] labels = this.getFeatureClass().getAllLabels();
	
	List res = new ArrayList();
	
	if(labels.length > 0)
	{
	    String query = "select fid from "+labels[0].getName()+" where fid_parent = ?";
	    
	    PreparedStatement pstmt = DbConn.getConnection().prepareStatement(query);
	    
	    try
	    {
		pstmt.setLong(1, this.getFid());
		
		ResultSet resSet = pstmt.executeQuery();
		
		try
		{
		    while(resSet.next())
		    {
			long labelFid = resSet.getLong(1);
			res.add(new LabelFeature(labels[0], labelFid));
		    }
		}
		finally
		{
		    resSet.close();
		}
	    }
	    finally
	    {
		pstmt.close();
	    }
	}
	
	return res;
    }
}
