package veltarel.spatial.mdsys;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.ManagementException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelExceptionCode;

/**
 * Class for processing certain operations of the SDO_GEOM package
 */
public class SdoGeom {

	/**
	 * Parameter 1 is the result. Difference and union take geometry, diminfo, geometry, diminfo in
	 * 2-5; validation takes geometry and diminfo in 2-3.
	 */
	private static final String sqlDifference ="{ ? = call SDO_GEOM.SDO_DIFFERENCE(?,?,?,?) }";
	private static final String sqlUnion ="{ ? = call SDO_GEOM.SDO_UNION(?,?,?,?) }";
	private static final String sqlValidate = "{ ? = call SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT(?,?) }";
	/**
	 * Buffer takes the geometry in 2, then either diminfo and distance, or distance and tolerance,
	 * in 3-4.
	 */
	private static final String sqlBuffer = "{ ? = call SDO_GEOM.SDO_BUFFER(?,?,?) }";
	
	/**
	 * Prepared on first use and then reused. Bound parameters persist between executions, so
	 * diminfo is bound once rather than on every call.
	 */
	private CallableStatement cstmtDifference, cstmtUnion, cstmtValidate, cstmtBuffer;

	private Object diminfo;
	private double _minTolerance;
	private double _maxTolerance;
	private String _validationResult;
	

	public Object getDiminfo() {
		return diminfo;
	}
	
	/**
	 * Rebinds diminfo on statements already prepared, which would otherwise keep the old value.
	 */
	private void setDiminfo(Object dim) throws SQLException {
		diminfo = dim;
		
		if (cstmtValidate!=null) cstmtValidate.setObject(3, dim);
		if (cstmtDifference!=null) {
			cstmtDifference.setObject(3, dim);
			cstmtDifference.setObject(5, dim);
		}
		if (cstmtBuffer!=null) {
			cstmtBuffer.setObject(2, dim);
		}
		if (cstmtUnion!=null) {
			cstmtUnion.setObject(3, dim);
			cstmtUnion.setObject(5, dim);
		}	
	}
	
	public void setDiminfo(DimInfo diminfo) throws SQLException {
		setDiminfo(diminfo.getDbObject());
	}


	/**
	 * @return minimum tolerance of this geometry
	 */
	public double getMinTolerance() {
		return _minTolerance;
	}

	/**
	 * @return maximum tolerance of this geometry
	 */
	public double getMaxTolerance() {
		return _maxTolerance;
	}

	/**
	 * Throws when the table has no row in USER_SDO_GEOM_METADATA. If its diminfo is NULL, the
	 * earlier diminfo and tolerances stay unchanged. Closing the result set and statement again in
	 * finally has no effect.
	 */
	public void setDiminfoFrom(String tableName) throws SQLException, ManagementException {
		// set diminfo for geometries belonging to tableName
		PreparedStatement ps = null;
		ResultSet rs = null;
		Object dim = null;
		try {
			ps = DbConn.getConnection().prepareStatement(
			"SELECT diminfo, MDSYSEX.GET_MIN_TOLERANCE(diminfo), MDSYSEX.GET_MAX_TOLERANCE(diminfo)"+
			"   FROM USER_SDO_GEOM_METADATA WHERE table_name=UPPER(?)");
			ps.setString(1, tableName);
	
			rs=ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException(
					VeltarelExceptionCode.getErrorMessage(
						VeltarelExceptionCode.NO_SPATIAL_METADATA_FOUND,
						tableName
					)
				);
			}
			dim = rs.getObject(1);
			// getDouble yields 0 for a NULL tolerance.
			double minTolerance = rs.getDouble(2);
			double maxTolerance = rs.getDouble(3);
			rs.close();
			ps.close();

			if (dim!=null) {
				setDiminfo(dim);
				_minTolerance = minTolerance;
				_maxTolerance = maxTolerance;
			}
		}
		finally {
			try { if (rs!=null) rs.close(); } catch(SQLException ee) {}
			try { if (ps!=null) ps.close(); } catch(SQLException ee) {}
		}
	}
	
	/**
	 * Executes SDO_GEOM.SDO_DIFFERENCE(...)
	 * @param inS1
	 * @param inS2
	 * @return Object with the type MDSYS.SDO_GEOMETRY
	 * @throws SQLException
	 */
	public Object sdoDifference(Object inS1, Object inS2) throws SQLException {
		if (cstmtDifference==null) {
			cstmtDifference = DbConn.getConnection().prepareCall(sqlDifference);
			cstmtDifference.registerOutParameter(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

			if (diminfo!=null) {
				cstmtDifference.setObject(3, diminfo);
				cstmtDifference.setObject(5, diminfo);
			}
		}
		
		cstmtDifference.setObject(2, inS1);
		cstmtDifference.setObject(4, inS2);
		
		cstmtDifference.execute();
		
		return cstmtDifference.getObject(1);
	}
	

	/**
	 * Executes SDO_GEOM.SDO_UNION(...)
	 * @param inS1
	 * @param inS2
	 * @return Object with the type MDSYS.SDO_GEOMETRY
	 * @throws SQLException
	 */
	public Object sdoUnion(Object inS1, Object inS2) throws SQLException {
		if (cstmtUnion==null) {
			cstmtUnion = DbConn.getConnection().prepareCall(sqlUnion);
			cstmtUnion.registerOutParameter(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

			if (diminfo!=null) {
				cstmtUnion.setObject(3, diminfo);
				cstmtUnion.setObject(5, diminfo);
			}
		}
		
		cstmtUnion.setObject(2, inS1);
		cstmtUnion.setObject(4, inS2);
		
		cstmtUnion.execute();
		
		return cstmtUnion.getObject(1);
	}

	
	/**
	 * Executes SDO_GEOM.SDO_BUFFER(...)
	 * @param inS1
	 * @param distance
	 * @return Object with the type MDSYS.SDO_GEOMETRY
	 * @throws SQLException
	 */
	public Object sdoBuffer(Object inS1, double distance) throws SQLException {
		if (cstmtBuffer==null) {
			cstmtBuffer = DbConn.getConnection().prepareCall(sqlBuffer);
			cstmtBuffer.registerOutParameter(1, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");
		}
		
		// Both branches bind all three inputs, so switching between them on the reused statement
		// leaves no stale value.
		if (diminfo != null) {
			cstmtBuffer.setObject(2, inS1);
			cstmtBuffer.setObject(3, diminfo);
			cstmtBuffer.setDouble(4, distance);
		} else {		
			cstmtBuffer.setObject(2, inS1);
			cstmtBuffer.setDouble(3, distance);
			// Uses the minimum tolerance, or the maximum when the minimum is 0. Both stay 0 until
			// setDiminfoFrom has loaded them.
			cstmtBuffer.setDouble(4, getMinTolerance()==0.0? getMaxTolerance() : getMinTolerance());
		}
	
		cstmtBuffer.execute();
		
		return cstmtBuffer.getObject(1);
	}
	
	
	/**
	 * Execute SDO_GEOM.VALIDATE_GEOMETRY_WITH_CONTEXT(...)
	 * @param inS
	 * @return the validation result string
	 * @throws SQLException
	 */
	public String validateGeometry(Object inS) throws SQLException {
		if (cstmtValidate==null) {
			cstmtValidate = DbConn.getConnection().prepareCall(sqlValidate);
			cstmtValidate.registerOutParameter(1, java.sql.Types.VARCHAR);

			if (diminfo!=null) 
				cstmtValidate.setObject(3, diminfo);
		}

		cstmtValidate.setObject(2, inS);
		cstmtValidate.execute();

		return cstmtValidate.getString(1);
	}

	/**
	 * 
	 * @param inS
	 * @return false if the geom is invalid, true otherwise
	 * @throws SQLException
	 */
	public boolean isValidGeometry(Object inS) throws SQLException {
		// The validation statement is closed after every check, so the next call prepares it again
		// with the current diminfo.
		try {
			// set validation result property
			this._validationResult = validateGeometry(inS);
			
			/*
			 * if resultstring = "TRUE xyz" then substring to "TRUE" entry
			 */
			int p = _validationResult.indexOf(" ");
			
			// Cut only when text precedes the first space: "13349 [Element <1>]" becomes "13349",
			// while "TRUE" stays whole.
			if (p>0) {
				_validationResult = _validationResult.substring(0, p);
			}
			
			// do the check
			return "TRUE".equalsIgnoreCase(getValidationResult());
		}		
		finally {
			if (cstmtValidate!=null) {
				cstmtValidate.close();
				cstmtValidate = null;
			}
		}
	}


	/**
	 * The fields keep the closed statements, so this object must not be used for difference, union
	 * or buffer after close.
	 */
	public void close() {
		try { if (cstmtDifference != null) cstmtDifference.close(); } catch(SQLException e) {}
		try { if (cstmtValidate != null) cstmtValidate.close(); } catch(SQLException e) {}
		try { if (cstmtBuffer != null) cstmtBuffer.close(); } catch(SQLException e) {}
		try { if (cstmtUnion != null) cstmtUnion.close(); } catch(SQLException e) {}
	}
	
	
	/**
	 * resets the validation statement, so it is prepared again on the next
	 * validation and a changed diminfo is used
	 */
	public void resetValidateStatement(){
		//invalidate the statement
		this.cstmtValidate = null;
	}

	/**
	 * Closes statements left open when close was never called.
	 */
	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * gets the detailed validation result
	 * @return the validation result
	 */
	public String getValidationResult() {
		return _validationResult;
	}

	/**
	 * gets a formatted validation message
	 */
	public String getValidationResultMsg() throws SQLException, NumberFormatException, ManagementException, NoRowInTbInfoFoundException {
		// Expects the numeric code left by a failed isValidGeometry. After "TRUE", or before any
		// validation, parseInt throws NumberFormatException. Example: "13349" gives "ORA-13349: "
		// followed by the message.
		String sErrMsg =  SqlHelper.getErrorMessage(Integer.parseInt(_validationResult));
		
		return "ORA-" + _validationResult + ": " + sErrMsg;
	}
}
