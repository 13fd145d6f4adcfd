/*
 * Maps the settings of an intersection to one row of TB_Intersection and back, using the name as
 * the key. Every lookup compares upper(name) with the upper-cased name, and insert stores the name
 * upper-cased, so names differing only in case are the same row. Build the object from a name
 * alone to read, delete or get the ID of that row. Build it from an Intersection or from explicit
 * values to insert a row. getIntersection fills the public fields from the stored row, and insert
 * refuses a name that already exists.
 */
package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.intersection.Intersection;
import veltarel.intersection.IntersectionException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelExceptionCode;

public class TbIntersection {
	/** name of the table TB_Intersection */
	public static final String TABLE_NAME = "TB_Intersection";
	/** topic of intersections tab items */
	public static final String TOPIC_NAME = PropertyFile.MESSAGES.getString("IntersectionTopicName");

	/**
	 * constructor with the intersection name only
	 */
	public TbIntersection(String intersName) {
		// Every other field keeps its default until getIntersection loads it.
		_intersName = intersName;
	}

	/**
	 * constructor, takes the values of the given intersection
	 * @param intersection
	 */
	public TbIntersection(Intersection intersection) {
		// Copies each setting of the intersection except the ID. _id stays -1 until
		// getIntersection reads it.
		_primFeatureClassName = intersection.getPrimFeatureClassName();
		_secFeatureClassName = intersection.getSecFeatureClassName();
		_interFeatureClassName = intersection.getIntersFeatureClassName();
		_intersType = intersection.getIntersType();
		_intersName = intersection.getIntersectionName();
		_intersCaption = intersection.getIntersectionCaption();
		_tolerance = intersection.getTolerance();
		_whereClausePrimFC = intersection.getWhereClausePrim();
		_whereClauseSecFC = intersection.getWhereClauseSec();
		_adjustSecondFC = intersection.getAdjustSecond();
		_toleranceAdjustAreaNominal = intersection.getToleranceAreaNominal();
		_whereClauseExclude = intersection.getWhereClauseExcludeAdjust();
		_primJobID = intersection.getJobIDPrim();
		_secJobID = intersection.getJobIDSec();
		_storeGeometry = intersection.getStoreGeometry();
		_primUpdateStatement = intersection.getPrimUpdateStatement();
		_secUpdateStatement = intersection.getSecUpdateStatement();
		_bufferSelectionPrimFC = intersection.getBufferSelectionPrimFC();
	}

	/**
	 * constructor with all values
	 */
	public TbIntersection(String primFeatureClassName, String secFeatureClassName, String interFeatureClassName, 
			String type, String intersName, String caption, 
			double tolerance, String whereClausePrim, String whereClauseSec,
			int adjustSecond, double toleranceAreaNominal,
			String whereClauseExcludeAdjust,int jobIDPrim, int jobIDSec, int storeGeometry, String primUpdateStatement, String secUpdateStatement,
			double bufferSelectionPrimFC) {
		// The feature class names and intersName must not be null, because insert upper-cases
		// them.
		_primFeatureClassName = primFeatureClassName;
		_secFeatureClassName = secFeatureClassName;
		_interFeatureClassName = interFeatureClassName;
		_intersType = type;
		_intersName = intersName;
		_intersCaption = caption;
		_tolerance = tolerance;
		_whereClausePrimFC = whereClausePrim;
		_whereClauseSecFC = whereClauseSec;
		_adjustSecondFC = adjustSecond;
		_toleranceAdjustAreaNominal = toleranceAreaNominal;
		_whereClauseExclude = whereClauseExcludeAdjust;
		_primJobID = jobIDPrim;
		_secJobID = jobIDSec;
		_storeGeometry = storeGeometry;
		_primUpdateStatement = primUpdateStatement;
		_secUpdateStatement = secUpdateStatement;
		_bufferSelectionPrimFC = bufferSelectionPrimFC;
	}

	/**
	 * delete row from TB_Intersection
	 */
	public void deleteFromTBIntersection() throws SQLException {
		// Public entry point. It deletes every row whose upper-cased name matches.
		delete();
	}

	/**
	 * returns the ID of the row with this intersection name, -1 if there is none
	 */
	public int getID() throws SQLException {

		// Stays -1 when no row matches. If several rows match, the ID of the first row returned is
		// used.
		int id = -1;
		ResultSet resultSet = null;

		PreparedStatement psGetID =
			DbConn.getConnection().prepareStatement(
				"select id from " + TABLE_NAME + " where upper(name) = ?");
		try {
			psGetID.setString(1, _intersName.toUpperCase());

			resultSet = psGetID.executeQuery();
			if (resultSet.next()) {
				id = resultSet.getInt(1);
			}
		} finally {
			if (psGetID != null) {
				psGetID.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return id;
	}

	/**
	 * reads the values of this intersection from TB_Intersection
	 */
	public void getIntersection() throws VeltarelSqlException, SQLException {

		// Column positions read below follow this select list, not the insert list. For example,
		// ADJUST_EXCLUDE is column 7 here, while insert binds TOL_AREA_NOMINAL before it.
		String sqlGetIntersection =
			"select "
				+ "f_class_name_prim,f_class_name_sec,Type, f_class_name_inter, "
				+ "Tolerance, ADJUST_SECOND, ADJUST_EXCLUDE, TOL_AREA_NOMINAL,"
				+ "where_clause_prim, where_clause_sec, PRIM_JOBID, SEC_JOBID,"
				+ "STORE_GEOMETRY, PRIM_UPDATE_STATEMENT, SEC_UPDATE_STATEMENT, "
				+ "BUFFER_PRIM_FC, "
				+ "ID, CAPTION "
				+ "from "
				+ TABLE_NAME
				+ " where upper(name) = ?";
		PreparedStatement psGetIntersection =
			DbConn.getConnection().prepareStatement(sqlGetIntersection);
		try {
			psGetIntersection.setString(1, _intersName.toUpperCase());
			ResultSet resultSetGetIntersection =
				psGetIntersection.executeQuery();
			try {
				// When no row matches, no exception is thrown and every field keeps its current
				// value.
				if (resultSetGetIntersection.next()) {
					_primFeatureClassName = resultSetGetIntersection.getString(1);
					_secFeatureClassName = resultSetGetIntersection.getString(2);
					_intersType = resultSetGetIntersection.getString(3);
					_interFeatureClassName = resultSetGetIntersection.getString(4);
					_tolerance = resultSetGetIntersection.getDouble(5);
					_adjustSecondFC = resultSetGetIntersection.getInt(6);
					_whereClauseExclude = resultSetGetIntersection.getString(7);
					_toleranceAdjustAreaNominal = resultSetGetIntersection.getDouble(8);
					_whereClausePrimFC = resultSetGetIntersection.getString(9);
					_whereClauseSecFC = resultSetGetIntersection.getString(10);
					_primJobID = resultSetGetIntersection.getInt(11);
					_secJobID = resultSetGetIntersection.getInt(12);
					_storeGeometry = resultSetGetIntersection.getInt(13);
					_primUpdateStatement = resultSetGetIntersection.getString(14);
					_secUpdateStatement = resultSetGetIntersection.getString(15);
					_bufferSelectionPrimFC = resultSetGetIntersection.getDouble(16);
					// This is the only place that sets _id. Insert returns its new ID but does not
					// store it in the field.
					_id = resultSetGetIntersection.getInt(17);
					_intersCaption = resultSetGetIntersection.getString(18);
				}
			} finally {
				resultSetGetIntersection.close();
			}
		} catch (SQLException sqlEx) {
			throw new VeltarelSqlException(
				sqlEx.getMessage(),
				sqlGetIntersection,
				sqlEx.getErrorCode());
		} finally {
			psGetIntersection.close();
		}
	}

	/**
	 * deletes the row with this intersection name
	 */
	private void delete() throws SQLException {
		// The statement is prepared outside the try block, so a failure while preparing it needs
		// no close.
		PreparedStatement statementDelete =DbConn.getConnection().prepareStatement("delete from " 
				+ TABLE_NAME
				+ " where upper(name) = ?");
		try {
			 statementDelete.setString(1, _intersName.toUpperCase());
			 statementDelete.execute();
		} finally {statementDelete.close();
		}
	}

	/**
	 * insert rows into TB_Intersection
	 * @return ID of inserted row
	 * 
	 * @throws SQLException
	 * @throws ManagementException
	 * @throws IntersectionException 
	 */
	public int insertIntoTBIntersection()
		throws SQLException, ManagementException, IntersectionException {
		// Public entry point. It returns the new ID or throws IntersectionException when the name
		// is taken.
		return insert();
	}

	/**
	 * insert a row in TB_INTERSECTION, fails if the intersection name already exists
	 * @return ID of inserted row
	 */
	private int insert()
		throws SQLException, ManagementException, IntersectionException {
		// Stays -1 only on the thrown path, so any value that is returned is a real ID.
		int id = -1;
		if (!existsIntersection(_intersName)) {
			// The new ID is one more than the value SqlHelper.getMaxID returns: for example, 41
			// gives 42 after the increment when it is bound.
			id = SqlHelper.getMaxID(TABLE_NAME);

			String sqlInsertIntersection =
				"insert into "
					+ TABLE_NAME
					+ " (ID,f_class_name_prim,f_class_name_sec,Type, f_class_name_inter, "
					+ "Name, Caption, "
					+ "Tolerance, WHERE_CLAUSE_PRIM, WHERE_CLAUSE_SEC,"
					+ "ADJUST_SECOND,TOL_AREA_NOMINAL, ADJUST_EXCLUDE, PRIM_JOBID, "
					+ "SEC_JOBID, STORE_GEOMETRY, PRIM_UPDATE_STATEMENT, SEC_UPDATE_STATEMENT, "
					+ "BUFFER_PRIM_FC) "
					+ " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement psInsertIntersection =
				DbConn.getConnection().prepareStatement(
					sqlInsertIntersection);
			int i = 1;
			try {
				// Bind order must match the 19 columns named in the insert statement one for one.
				// Shifting a single bind moves every later value into the wrong column.
				psInsertIntersection.setInt(i++, ++id);
				psInsertIntersection.setString(i++, _primFeatureClassName.toUpperCase());
				psInsertIntersection.setString(i++, _secFeatureClassName.toUpperCase());
				psInsertIntersection.setString(i++, _intersType);
				psInsertIntersection.setString(i++, _interFeatureClassName.toUpperCase());
				// Stored upper-cased so that later lookups on upper(name) match. The caption is
				// stored as given.
				psInsertIntersection.setString(i++, _intersName.toUpperCase());
				psInsertIntersection.setString(i++, _intersCaption);
				psInsertIntersection.setDouble(i++, _tolerance);
				psInsertIntersection.setString(i++, _whereClausePrimFC);
				psInsertIntersection.setString(i++, _whereClauseSecFC);
				psInsertIntersection.setInt(i++, _adjustSecondFC);
				psInsertIntersection.setDouble(i++, _toleranceAdjustAreaNominal);
				psInsertIntersection.setString(i++, _whereClauseExclude);
				psInsertIntersection.setInt(i++, _primJobID);
				psInsertIntersection.setInt(i++, _secJobID);
				psInsertIntersection.setInt(i++, _storeGeometry);
				// Both update statements default to null when the single-name constructor was
				// used.
				psInsertIntersection.setString(i++, _primUpdateStatement);
				psInsertIntersection.setString(i++, _secUpdateStatement);
				psInsertIntersection.setDouble(i++, _bufferSelectionPrimFC);

				psInsertIntersection.execute();
			} catch (SQLException sqlEx) {
				throw new VeltarelSqlException(
					sqlEx.getMessage(),
					sqlInsertIntersection,
					sqlEx.getErrorCode());
			} finally {
				// close the statement
				psInsertIntersection.close();
			}

		} else {
			// Raised when a row already has the same name ignoring case. For example, "Road"
			// clashes with a stored "ROAD".
			throw new IntersectionException(
				VeltarelExceptionCode.getErrorMessage(
					VeltarelExceptionCode.INTERSECTION_EXISTS,
					_intersName));
		}
		return id;
	}

	/**
	 * boolean determining if the intersection object exists in TB_INTERSECTION
	 * 
	 * @param intersName intersection name
	 */
	private static boolean existsIntersection(String intersName)
		throws SQLException {
		// Used only by insert. Any matching row counts as existing.
		String sqlExistsIntersection =
			"select id from " + TABLE_NAME + " where upper(Name) = ?";
		PreparedStatement psExistsIntersection =
			DbConn.getConnection().prepareStatement(
				sqlExistsIntersection);
		try {
			psExistsIntersection.setString(1, intersName.toUpperCase());
			ResultSet resultSet = psExistsIntersection.executeQuery();
			try {
				if (resultSet.next()) {
					return true;
				}
			} finally {
				resultSet.close();
			}
		} catch (SQLException sqlEx) {
			// Wraps the failure together with the SQL text. The finally clause still closes the
			// statement.
			throw new VeltarelSqlException(
				sqlEx.getMessage(),
				sqlExistsIntersection,
				sqlEx.getErrorCode());
		} finally {
			psExistsIntersection.close();
		}

		return false;
	}

	/**
	 * ID of TB_Intersection row
	 */
	public int _id = -1;
	/** tolerance of several intersections */
	public double _tolerance = 0.0;
	/** name of TB_Intersection row */
	public String _intersName = "";
	/** caption of TB_Intersection row */
	public String _intersCaption = "";
	/** type of  TB_Intersection row */
	public String _intersType = "";
	/** primary feature class of  TB_Intersection */
	public String _primFeatureClassName = "";
	/** secondary feature class of  TB_Intersection */
	public String _secFeatureClassName = "";
	/** intersection feature class of  TB_Intersection */
	public String _interFeatureClassName = "";
	/** Where clause of primary feature class*/
	public String _whereClausePrimFC = "";
	/** Where clause of secondary feature class*/
	public String _whereClauseSecFC = "";
	/** adjust 2nd FC to job extent */
	public int _adjustSecondFC = 0;
	/** tolerance areas nominal */
	public double _toleranceAdjustAreaNominal = 0.0;
	/** Where clause to exclude from adjustment*/
	public String _whereClauseExclude = "";
	/** primary job */
	public int _primJobID = 1;
	/** secondary job */
	public int _secJobID = 1;
	/** store intersection geometry to table */
	public int _storeGeometry = 1;
	/** update statement for primary feature class */
	public String _primUpdateStatement = null;
	/** update statement for secondary feature class */
	public String _secUpdateStatement = null;
	/** buffer selection fc */
	public double _bufferSelectionPrimFC = 0.0;

}
