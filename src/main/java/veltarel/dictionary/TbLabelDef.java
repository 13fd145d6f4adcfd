package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import veltarel.feature.FeatureException;
import veltarel.feature.LabelFeatureClass;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class reads the label meta data into the dictionary store and
 * provides access to it. This class also provides a trigger on
 * TB_LABEL_DEF which automatically updates the in-memory values when this database
 * table is updated.
 */
public class TbLabelDef {

	private static HashMap labelDefMap = new HashMap(128);
	private static HashSet invalidDefSet = new HashSet(8);
	private static Pattern idPattern = Pattern.compile("\\$id", Pattern.CASE_INSENSITIVE);
	/**
	 * This is set only by a fillHashMap run that reads every row, and nothing in this class resets
	 * it. Later inserts reach the cache through the stale set, which the trigger fills.
	 */
	private static boolean completelyCached = false;

	/**
	 * Fills the label definition map with all label definitions from
	 * the TB_LABEL_DEF table at once instead of loading the
	 * definitions separately.
	 * @throws SQLException on database errors
	 */
	public static void fillHashMap() throws SQLException {
		// The inner join on TB_LABEL means definitions without a matching TB_LABEL row are never
		// cached. The column list matches the one in read(int, boolean). Existing entries are
		// overwritten, but cached IDs missing from the table are not removed.
		PreparedStatement pStmt = DbConn.getConnection().prepareStatement(
			"select d.ID, d.SELECT_STATEMENT, d.ABSOLUTE_OFFSET_X, d.ABSOLUTE_OFFSET_Y, d.ORIENTATION"
				+ ", d.RELATIVE_OFFSET_X, d.RELATIVE_OFFSET_Y, d.IS_RELATIVE_ORIENTATION, d.ACTIVE"
				+ ", l.TBL_F_CLASS_ID, l.PARENT_F_CLASS_ID, d.AUTO_LABEL, d.POSITION_ALONG_OBJECT"
				+ ", d.PRE, d.SUF, d.USER_SELECTS_POSITION "
				+ ", d.SCALE_SELECT_STATEMENT, d.SELECT_STATEMENT_GEOMETRY, d.SCALE"
				+ ", d.TEXT_READABLE_ON_LAYOUT, d.OVERWRITE_LABEL_TEXT_WITH_NULL, d.horizontal_alignment, d.vertical_alignment"
				+ " from TB_LABEL l, TB_LABEL_DEF d where d.LABEL_ID = l.ID");
		try {
			ResultSet aResSet = pStmt.executeQuery();
			try {
				while (aResSet.next()) {
					TbLabelDef labelDef = new TbLabelDef();
	
					labelDef._id = aResSet.getInt("ID");
					labelDef._SQLStatement = aResSet.getString("SELECT_STATEMENT");
	
					labelDef._AO_easting = aResSet.getDouble("ABSOLUTE_OFFSET_X");
					labelDef._AO_northing = aResSet.getDouble("ABSOLUTE_OFFSET_Y");
					labelDef._orientation = aResSet.getDouble("ORIENTATION");
					labelDef._RO_easting = aResSet.getDouble("RELATIVE_OFFSET_X");
					labelDef._RO_northing = aResSet.getDouble("RELATIVE_OFFSET_Y");
					// getInt and getDouble return 0 for SQL NULL, so a NULL flag column reads as
					// false in the is... methods.
					labelDef._isRelativeOrientation = aResSet.getInt("IS_RELATIVE_ORIENTATION");
					labelDef._active = aResSet.getInt("ACTIVE");
					labelDef._tblFClassId = aResSet.getInt("TBL_F_CLASS_ID");
					labelDef._parentFClassId = aResSet.getInt("PARENT_F_CLASS_ID");
					labelDef._autoLabel = aResSet.getInt("AUTO_LABEL");
					labelDef._positionAlongObject = aResSet.getInt("POSITION_ALONG_OBJECT");
					labelDef._pre = aResSet.getString("PRE");
					labelDef._suf = aResSet.getString("SUF");
					labelDef._userSelectsPosition = aResSet.getInt("USER_SELECTS_POSITION");
					labelDef._ScaleSQLStatement = aResSet.getString("SCALE_SELECT_STATEMENT");
					labelDef._SQLStatementGeom = aResSet.getString("SELECT_STATEMENT_GEOMETRY");
					labelDef._useScaleSelect = aResSet.getInt("SCALE");
					labelDef._textReadable = aResSet.getInt("TEXT_READABLE_ON_LAYOUT");
					labelDef._overwriteLabelTextWithNull = aResSet.getInt("OVERWRITE_LABEL_TEXT_WITH_NULL");
					labelDef._horizontal_alignment = aResSet.getString("horizontal_alignment");
			        labelDef._vertical_alignment = aResSet.getString("vertical_alignment");
			        labelDefMap.put(new Integer(labelDef._id), labelDef);
				}
				// This is set only after every row has been loaded. An exception part way through
				// leaves it false, so the next readOfFeatureClass reloads everything.
				completelyCached = true;			
			} finally {
				aResSet.close();
			}
		} finally {
			pStmt.close();
		}
	}
	
	/**
	 * This only marks the ID. The cached object stays in use until read(id) or readOfFeatureClass
	 * re-reads it, and repeated marks collapse in the set.
	 */
	public static void updateHashMap(int id) throws SQLException {
		// just mark this label definition as invalid, it will be refreshed later.
		invalidDefSet.add(new Integer(id));
	}

	/**
	 * The ID is removed from both collections so a deleted definition is neither returned nor
	 * re-read.
	 */
	public static void deleteFromHashMap(int id) {
		labelDefMap.remove(new Integer(id));
		invalidDefSet.remove(new Integer(id));
	}
	
	/** Trigger on the TB_LABEL_DEF table responsible for updating the label dictionary */
	public static String getTriggerText() {
		// On insert or update the trigger passes :new.ID to Label.updateHashMap; on delete it
		// passes :old.ID to Label.deleteFromHashMap. Any error is re-raised, so the triggering DML
		// fails too.
		return 
		"CREATE OR REPLACE TRIGGER TB_LABEL_DEF_AIU \n" +
		"AFTER DELETE OR INSERT OR UPDATE \n" +
		"ON TB_LABEL_DEF \n" +
		"REFERENCING NEW AS New OLD AS Old \n" +
		"FOR EACH ROW \n" +
		"DECLARE \n" +
		"/****************************************************************************** \n" +
		"NAME:       TB_LABEL_DEF_AIU \n" + 
		"PURPOSE:    Update the java in memory values of TB_LABEL_DEF \n" +
		" \n" +
		"REVISIONS: \n" +
		"Ver        Date        Author           Description \n" +
		"---------  ----------  ---------------  ------------------------------------ \n" +
		"1.0        9/20/2007               BBB  Created this trigger. \n" + 
		" \n" +
		"NOTES: \n" +
		" \n" +
		"Object Name:     TB_LABEL_DEF_AIU \n" +
		"Sysdate:         9/20/2007 \n" +
		"Table Name:      TB_LABEL_DEF \n" +
		"******************************************************************************/ \n" + 
		"BEGIN \n" +
		"if not deleting then \n" +
		"\tLabel.updateHashMap(:new.ID); \n" +
		"else \n" +
		"\tLabel.deleteFromHashMap(:old.id); \n" + 
		"end if; \n" + 
		" \n" + 
		"EXCEPTION \n" +
		"\tWHEN OTHERS THEN \n" +
		"\t\t-- Consider logging the error and then re-raise \n" +
		"\t\tRAISE; \n" +
		"END TB_LABEL_DEF_AIU;";
	}
	
	/**
	 * Deletes the label definitions when a label feature class is deleted. This
	 * method has to be invoked before the referenced label feature class is
	 * dropped because the definitions are deleted manually.
	 * @param lfc The label feature class for which the label definitions should be deleted
	 * @throws SQLException on database errors
	 */
	public static void deleteFor(LabelFeatureClass lfc) throws SQLException {
		String aSql =
			"SELECT ID FROM TB_LABEL_DEF WHERE LABEL_ID IN (SELECT ID FROM TB_LABEL WHERE TBL_F_CLASS_ID = " + lfc.getId() + ")";
		// TODO call the delete statement from drop label def 
		PreparedStatement pstmtDelLabelDefinition = DbConn.getConnection()
			.prepareStatement("delete from TB_LABEL_DEF where ID = ?");
		PreparedStatement pstmtDelRegLabel = DbConn.getConnection()
			.prepareStatement("delete from TB_REGENERATE_LABEL where LABEL_DEF_ID = ?");
		Statement stmt = DbConn.getConnection().createStatement();
		try {
			//here delete all selected tb_label_def entries
			if (stmt.execute(aSql)) {
				ResultSet rs = stmt.getResultSet();
				while(rs.next()) {
					long labelDefId = rs.getLong(1);
					// Each TB_REGENERATE_LABEL row is deleted before its TB_LABEL_DEF row. The
					// in-memory collections are not changed by this method.
					pstmtDelRegLabel.setLong(1, labelDefId);
					pstmtDelLabelDefinition.setLong(1, labelDefId);
					pstmtDelRegLabel.execute();
					pstmtDelLabelDefinition.execute();
				}
			}
		}
		finally {
			stmt.close();
			pstmtDelRegLabel.close();
			pstmtDelLabelDefinition.close();
		}
	}
	
	/**
	 * Stale entries are refreshed first, then everything is loaded once if the cache was never
	 * filled. The result is an unordered scan of the whole cache and an empty list when nothing
	 * matches.
	 */
	public static List readOfFeatureClass(int parentFcId) throws SQLException {

		updateInvalidMetaData();
		checkMetaDataCache();

		List labelDefs = new ArrayList();
		Iterator it = labelDefMap.values().iterator();
		while (it.hasNext() ) {
			TbLabelDef labelDef = (TbLabelDef)it.next();
			if (    labelDef.getParentFClassID() == parentFcId ) {
				labelDefs.add(labelDef);
			}
		}
		return labelDefs;
	}

	public static TbLabelDef read(int id) throws SQLException {
		return read(id, false);
	}

	/** Reads the label definition with the given id, from the cache unless forced, missing or invalidated */
	public static TbLabelDef read(int id, boolean forceRefresh) throws SQLException {
		TbLabelDef labelDef = (TbLabelDef)labelDefMap.get(new Integer(id));
		// Re-reads when the ID is uncached, a refresh is forced, or the trigger has marked it
		// stale. If the query finds no row, a previously cached object is returned unchanged and
		// its ID stays marked. An ID never cached yields null.
		if (labelDef==null || forceRefresh || invalidDefSet.contains(new Integer(id))) {
			PreparedStatement pStmt = DbConn.getConnection().prepareStatement(
				"select d.ID, d.SELECT_STATEMENT, d.ABSOLUTE_OFFSET_X, d.ABSOLUTE_OFFSET_Y, d.ORIENTATION"
					+ ", d.RELATIVE_OFFSET_X, d.RELATIVE_OFFSET_Y, d.IS_RELATIVE_ORIENTATION, d.ACTIVE"
					+ ", l.TBL_F_CLASS_ID, l.PARENT_F_CLASS_ID, d.AUTO_LABEL, d.POSITION_ALONG_OBJECT"
					+ ", d.PRE, d.SUF, d.USER_SELECTS_POSITION "
					+ ", d.SCALE_SELECT_STATEMENT, d.SELECT_STATEMENT_GEOMETRY, d.SCALE"
					+ ", d.TEXT_READABLE_ON_LAYOUT, d.OVERWRITE_LABEL_TEXT_WITH_NULL, d.horizontal_alignment, d.vertical_alignment"
					+ " from TB_LABEL l, TB_LABEL_DEF d where d.LABEL_ID = l.ID and d.ID = ?");
			try {
		    	pStmt.setInt(1, id);	    	        	   		
				ResultSet aResSet = pStmt.executeQuery();
				try {
		            if (aResSet.next()) {
		 	           labelDef = new TbLabelDef();
		
		 	           labelDef._id = aResSet.getInt("ID");
		 	           labelDef._SQLStatement = aResSet.getString("SELECT_STATEMENT");
		
		 	           labelDef._AO_easting = aResSet.getDouble("ABSOLUTE_OFFSET_X");
		 	           labelDef._AO_northing = aResSet.getDouble("ABSOLUTE_OFFSET_Y");
		 	           labelDef._orientation = aResSet.getDouble("ORIENTATION");
		 	           labelDef._RO_easting = aResSet.getDouble("RELATIVE_OFFSET_X");
		 	           labelDef._RO_northing = aResSet.getDouble("RELATIVE_OFFSET_Y");
		 	           labelDef._isRelativeOrientation = aResSet.getInt("IS_RELATIVE_ORIENTATION");
		 	           labelDef._active = aResSet.getInt("ACTIVE");
		 	           labelDef._tblFClassId = aResSet.getInt("TBL_F_CLASS_ID");
		 	           labelDef._parentFClassId = aResSet.getInt("PARENT_F_CLASS_ID");
		 	           labelDef._autoLabel = aResSet.getInt("AUTO_LABEL");
		 	           labelDef._positionAlongObject = aResSet.getInt("POSITION_ALONG_OBJECT");
		 	           labelDef._pre = aResSet.getString("PRE");
		 	           labelDef._suf = aResSet.getString("SUF");
					   labelDef._userSelectsPosition = aResSet.getInt("USER_SELECTS_POSITION");
					   labelDef._ScaleSQLStatement = aResSet.getString("SCALE_SELECT_STATEMENT");
					   labelDef._SQLStatementGeom = aResSet.getString("SELECT_STATEMENT_GEOMETRY");
					   labelDef._useScaleSelect = aResSet.getInt("SCALE");
					   labelDef._textReadable = aResSet.getInt("TEXT_READABLE_ON_LAYOUT");
					   labelDef._overwriteLabelTextWithNull = aResSet.getInt("OVERWRITE_LABEL_TEXT_WITH_NULL");
					   labelDef._horizontal_alignment = aResSet.getString("horizontal_alignment");
			           labelDef._vertical_alignment = aResSet.getString("vertical_alignment");
				           
					   labelDefMap.put(new Integer(labelDef._id), labelDef);
					   // The stale mark is cleared only after the row has been re-read
					   // successfully.
					   invalidDefSet.remove(new Integer(labelDef._id));
		            }
				} finally {
				   aResSet.close();
				}
			} finally {
				pStmt.close();
			}
		}
		// Else return cached labelDef
		return labelDef;
	}

	public static String replaceSqlStatementPlaceholder(String stmt, String id) {
		// The replacement goes through Matcher.replaceAll, so '$' and '\' in id are treated as
		// group syntax. Example: "where fid = $ID" with "42" gives "where fid = 42", because
		// matching ignores case.
		return idPattern.matcher(stmt).replaceAll(id);
	}
	
	private static void updateInvalidMetaData() throws SQLException {
		// This iterates over a copy because read(id, true) removes IDs from invalidDefSet while
		// the loop runs.
		HashSet invalid = new HashSet(invalidDefSet);
		Iterator it = invalid.iterator();
		while (it.hasNext()) {
			Integer id = (Integer)it.next();
			// Re-read meta data from database
			read(id.intValue(), true);
		}
	}
	
	private static void checkMetaDataCache() throws SQLException {
		// do we really need this check on each read
		if(completelyCached) return;

		fillHashMap();
	}

	/** Creates a new LabelDef. */
	protected TbLabelDef() {
	}


	/**
	 * Only the ID is set here; every other field keeps the default declared below.
	 */
	public TbLabelDef(int id) {
		this._id = id;
	}

	// creates a label definition from the given values, not all fields are set
	public TbLabelDef(int id, String sqlStatement, int positionAlongObject, double aO_northing, double aO_easting, double rO_northing, double rO_easting, double orientation, int isRelativeOrientation, int overwriteLabelTextWithNull, String scaleSQLStatement, int useScaleSelect, String pre, String suf, int textReadable, String horizontal_alignment, String vertical_alignment) {
		// Fields not passed in keep their defaults: parent and table class IDs 0, active 1, auto
		// label 1, user-selected position 0, and geometry statement "". Note that northing comes
		// before easting in the parameter order.
		_id = id;
		_SQLStatement = sqlStatement;
		_AO_easting = aO_easting;
		_AO_northing = aO_northing;
		_orientation = orientation;
		_RO_easting = rO_easting;
		_RO_northing = rO_northing;
		_isRelativeOrientation = isRelativeOrientation;
		_positionAlongObject = positionAlongObject;
		_pre = pre;
		_suf = suf;
		_ScaleSQLStatement = scaleSQLStatement;
		_useScaleSelect = useScaleSelect;
		_textReadable = textReadable;
		_overwriteLabelTextWithNull = overwriteLabelTextWithNull;
		_horizontal_alignment = horizontal_alignment;
		_vertical_alignment = vertical_alignment;
	}

	// Removes this label definition from the database and the cache
	public void dropLabelDefinition() throws VeltarelSqlException, SQLException {
		// Regeneration rows are deleted first, and the cache is cleared only after both deletes
		// succeed. A failure in either delete is reported with this TB_LABEL_DEF statement text.
		String aSql =
			"delete from TB_LABEL_DEF where ID = ?";
		PreparedStatement pstmtDelLabelDefinition = DbConn.getConnection()
			.prepareStatement(aSql);
		PreparedStatement pstmtDelRegLabel = DbConn.getConnection()
			.prepareStatement("delete from TB_REGENERATE_LABEL where LABEL_DEF_ID = ?");
		try {
		   	pstmtDelRegLabel.setLong(1, _id);
		   	pstmtDelLabelDefinition.setLong(1, _id);
			pstmtDelRegLabel.execute();
		   	pstmtDelLabelDefinition.execute();
			deleteFromHashMap(_id);
		} catch(SQLException ex) {
			throw new VeltarelSqlException(ex.getMessage(), aSql, ex.getErrorCode());
		}
		finally {
			pstmtDelLabelDefinition.close();
			pstmtDelRegLabel.close();
		}
	}


	/**
	 * Returns the Id of this <code>LabelDef</code>.
	 * @return The id.
	 */
	public int getId() {
		return _id;
	}

	/**
	 * Returns the SQL statement of this <code>LabelDef</code>.
	 * @return The SQL statement.
	 */
	public String getSqlStatement() {
		return _SQLStatement;
	}

	/**
	 * Returns the Sql statement for scale dependent labeling.
	 * @return the SQL statement
	 */
	public String getScaleSqlStatement() {
		return _ScaleSQLStatement;
	}

	/**
	 * Returns the relative offset in easting direction.
	 * @return The relative offset in easting direction.
	 */
	public double getRelativeOffsetEasting() {
		return _RO_easting;
	}


	/**
	 * Returns the relative offset in northing direction.
	 * @return The relative offset in northing direction.
	 */
	public double getRelativeOffsetNorthing() {
		return _RO_northing;
	}

	/**
	 * Determines if the orientation is to be calculated or specified manually
	 * as an absolute value.
	 * @return True if the orientation is relative.
	 */
	public boolean isRelativeOrientation() {
		// Flag columns are integers, and only exactly 1 counts as true.
		return _isRelativeOrientation == 1;
	}

	/**
	 * Returns the absolute offset in northing direction.
	 * @return The absolute offset in northing direction.
	 */
	public double getAbsoluteOffsetNorthing() {
		return _AO_northing;
	}

	/**
	 * Returns the absolute offset in easting direction.
	 * @return The absolute offset in easting direction.
	 */
	public double getAbsoluteOffsetEasting() {
		return _AO_easting;
	}

	/**
	 * Returns the orientation of the label.
	 * @return The orientation of the label.
	 */
	 public double getOrientation() {
		return _orientation;
	}

	/**
	 * Returns the suf field.
	 * @return The suf field.
	 */
	public String getSuf() {
		return _suf;
	}

	/**
	 * Returns the pre field.
	 * @return The pre field.
	 */
	public String getPre() {
		return _pre;
	}


	/**
	 * Returns the table feature class ID.
	 * @return The table feature class ID.
	 */
	public int getTblFClassId() {
		return _tblFClassId;
	}


	/**
	 * Returns the parent feature class ID.
	 * @return The parent feature class ID.
	 */
	public int getParentFClassID() {
		return _parentFClassId;
	}

	/**
	 * Determines if the labels are generated automatically.
	 * @return True if the labels are generated automatically.
	 */
	public boolean isAutoLabel() {

		if (_autoLabel == 1) {
			return true;
		}

		return false;
	}


	/**
	 * Returns the field where the dynamic label position is stored.
	 * @return The field where the dynamic label position is stored.
	 */
	public int getPositionAlongObject() {
		return _positionAlongObject;
	}


	/**
	 * Determines if the user is allowed to select the label position
	 * manually.
	 * @return True if the user is allowed to select the label position.
	 */
	public boolean isUserSelectsPosition() {
		if (_userSelectsPosition == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the SQL statement for the label geometry.
	 * @return the SQL statement
	 */
	public String getSQLStatementGeom() {
		
		return _SQLStatementGeom;
		
	}

	/**
	 * Returns if the label should dependent on scale.
	 * @return true if the label should use a scale value
	 */
	public boolean isUseScaleSelect() {
		
		if(_useScaleSelect == 1)
			return true;
		
		return false;
	}

	/**
	 * Returns true if the generated labels should be readable when the veltarel map
	 * is printed on layout view.
	 * @return true if the text should be readable
	 */
	public boolean isTextReadable() {
		
		if(_textReadable == 1)
			return true;
		
		return false;
	}
	
	/**
	 * Returns if the label is active or not.
	 * @return true if the label is active
	 */
	public boolean isActive() {	
		if(_active == 1) {
			return true;
		}
		return false;
	}

	
	/**
	 * Returns this overwriteLabelTextWithNull property.
	 * @return true when this flag has been set
	 */
	public boolean isOverwriteLabelTextWithNull() {
		if(_overwriteLabelTextWithNull == 1) {
			return true;
		}
		return false;
	}


	/** Helper method to get the label scale.
	 * Returns 1000 if scale selection is disabled or the scale statement returns no row.
	 * @param featureId not used
	 * @return Scale
	 * @throws SQLException for Database problems
	 * @throws VeltarelException if the scale statement fails
	 */
	public double getLabelScale(long featureId) throws SQLException, VeltarelException{

		// This value is returned when scale selection is off, the statement is null, or it returns
		// no row. A first row of 500 gives 500.0, while no row gives 1000.0.
		int scaleDenom = 1000;

		String aSql =
			getScaleSqlStatement();
		//check if enabled
		if (isUseScaleSelect() && aSql != null){
			PreparedStatement pstmt = DbConn.getConnection()
			.prepareStatement(aSql);

			try {

				// The statement runs without parameters, so featureId has no effect on the result.
				ResultSet rs = pstmt.executeQuery();
				
				try {
					//read scale denominator
					if(rs.next()) { 			
						// Only the first column of the first row is used, and a NULL value becomes
						// 0.0.
						return rs.getDouble(1);
					}
				} finally {
				   	rs.close();
				}

			} catch (SQLException e) {
				// Any SQL error, including one from the configured scale statement, is rethrown
				// carrying the statement text.
				throw new FeatureException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_SQL_IN_LABEL_DEF, e.getMessage() + ": " + aSql));
			}
			finally {
				pstmt.close();
			}
		}
		return scaleDenom;
	}

	public String getHorizontal_alignment() {
		return _horizontal_alignment;
	}

	public String getVertical_alignment() {
		return _vertical_alignment;
	}


	//----------------------------------------
	// Instance member
	//----------------------------------------

	private int _id = 0;

	/**
	 * These defaults apply only to objects built by constructors. Database loads overwrite every
	 * field, and strings can become null.
	 */
	private String _SQLStatement = "";
	private String _ScaleSQLStatement = "";
	private String _SQLStatementGeom = "";

	private double _orientation = 0.0;
	private int _autoLabel = 1;
	private double _AO_easting = 0.0;
	private double _AO_northing = 0.0;
	private double _RO_northing = 0.0;
	private double _RO_easting = 0.0;
	private int _isRelativeOrientation = 1;
	private String _pre = "";
	private String _suf = "";
	private int _active = 1;
	private int _positionAlongObject;

	private int _tblFClassId;
	private int _parentFClassId;
	private int _userSelectsPosition = 0;
	private int _useScaleSelect = 0;
	private int _textReadable = 1;
	private int _overwriteLabelTextWithNull = 1;
	private String _horizontal_alignment = "Left";
	private String _vertical_alignment = "Baseline";
	
}
