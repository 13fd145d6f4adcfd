/*
 * Defines a fixed set of angle units and converts and normalises angle values between them. Each
 * unit has a numeric code, the size of a half circle in that unit, and a turning sense.
 * getUnitForCode maps six built-in codes to shared constants and derives any other unit from the
 * SCALE column of TB_UNIT over the shared DbConn connection. convertToUnit chains normaliseAngle,
 * a reflection when the turning sense differs, and a rescale by the ratio of half circles.
 * AngleUnit does not override equals, so two units compare equal only when they are the same
 * instance.
 */
package veltarel.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.math.Real;
import veltarel.sql.VeltarelSqlException;

public class AngleUnit {

	/**
	 * These codes are answered by getUnitForCode without a database lookup; any other code is
	 * looked up in TB_UNIT.
	 */
	private static final int ANGLE_DEGREE_CLOCKWISE_CODE = 3001;
	private static final int ANGLE_DEGREE_COUNTER_CLOCKWISE_CODE = 3002;
	private static final int ANGLE_GON_CLOCKWISE_CODE = 3003;
	private static final int ANGLE_GON_COUNTER_CLOCKWISE_CODE = 3004;
	private static final int ANGLE_RADIANT_CLOCKWISE_CODE = 3005;
	private static final int ANGLE_RADIANT_COUNTER_CLOCKWISE_CODE = 3006;

	public final static AngleUnit ANGLE_DEGREE_CLOCKWISE = 
					new AngleUnit(ANGLE_DEGREE_CLOCKWISE_CODE, 180, true);
	public final static AngleUnit ANGLE_DEGREE_COUNTER_CLOCKWISE = 
					new AngleUnit(ANGLE_DEGREE_COUNTER_CLOCKWISE_CODE, 180, false);
	public final static AngleUnit ANGLE_GON_CLOCKWISE = 
					new AngleUnit(ANGLE_GON_CLOCKWISE_CODE, 200, true);
	public final static AngleUnit ANGLE_GON_COUNTER_CLOCKWISE = 
					new AngleUnit(ANGLE_GON_COUNTER_CLOCKWISE_CODE, 200, false);
	/**
	 * The radian half circle is Math.PI passed through Real.round with -8, and the full and
	 * quarter circles of the radian units are derived from that value.
	 */
	public final static AngleUnit ANGLE_RADIANT_CLOCKWISE = 
					new AngleUnit(ANGLE_RADIANT_CLOCKWISE_CODE, Real.round(Math.PI, -8), true);
	public final static AngleUnit ANGLE_RADIANT_COUNTER_CLOCKWISE = 
					new AngleUnit(ANGLE_RADIANT_COUNTER_CLOCKWISE_CODE, Real.round(Math.PI , -8), false);

	
	/**
	 * Instance a unit object determined by a specified unit code.
	 * 
	 * @param unitCode code of the angle unit
	 * @return the unit, or null if no unit with this code exists
	 * @throws SQLException
	 */
	public static AngleUnit getUnitForCode(long unitCode) throws SQLException {
		// The int codes widen to long for comparison, so only these six exact values return the
		// shared constants.
		if(unitCode==ANGLE_DEGREE_CLOCKWISE_CODE) {
			return ANGLE_DEGREE_CLOCKWISE;				
		} else if(unitCode==ANGLE_DEGREE_COUNTER_CLOCKWISE_CODE) {
			return ANGLE_DEGREE_COUNTER_CLOCKWISE;				
		} else if(unitCode==ANGLE_GON_CLOCKWISE_CODE) {
			return ANGLE_GON_CLOCKWISE;				
		} else if(unitCode==ANGLE_GON_COUNTER_CLOCKWISE_CODE) {
			return ANGLE_GON_COUNTER_CLOCKWISE;				
		} else if(unitCode==ANGLE_RADIANT_CLOCKWISE_CODE) {
			return ANGLE_RADIANT_CLOCKWISE;				
		} else if(unitCode==ANGLE_RADIANT_COUNTER_CLOCKWISE_CODE) {
			return ANGLE_RADIANT_COUNTER_CLOCKWISE;				
		} 
		
		// Try  to create an unknown description of this unit type by scale TB_UNIT.
		String sql;
		// The connection belongs to DbConn and is not closed here; only the statement and result
		// set are closed.
		Connection conn = DbConn.getConnection();
		sql = "select SCALE from TB_UNIT where ID_UNIT_TYPE = 3 and ID = ?";
		PreparedStatement statement = conn.prepareStatement(sql);
		statement.setLong(1, unitCode);
		try {
			ResultSet resultSet = statement.executeQuery();
			try {
				if (resultSet.next()) {
					// SCALE is divided into PI to give the half circle, and its sign selects the
					// turning sense: a SCALE of -PI/180 gives -180, which is stored as 180
					// clockwise.
					double halfcircle = Math.PI / resultSet.getDouble(1); 
					halfcircle = Real.round(halfcircle, -8);
					return new AngleUnit(unitCode, Math.abs(halfcircle), halfcircle < 0);
				}
			} finally {
				resultSet.close();
			}
		} catch (SQLException e) {
			// Only failures after the statement is prepared are rewrapped with the SQL text; a
			// failure in getConnection or prepareStatement propagates unchanged.
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		} finally {
			statement.close();
		}
		// Reached when TB_UNIT has no angle row with this ID, so callers must handle null.
		return null;
	}
	
	/**
	 * Convert <code>sourceValue</code> from unit represented by <code>sourceUnit</code> 
	 * into unit represented by <code>targetUnit</code>.
	 * 
	 * @param <code>sourceValue</code> it is assumed that the value is normalised with 
	 * 			respect to <code>sourceUnit</code> 
	 * @param sourceUnit
	 * @param targetUnit
	 * 
	 * @return <code>sourceValue</code> converted into <code>targetUnit</code>
	 */
	public static double convertToUnit(double sourceValue, AngleUnit sourceUnit, AngleUnit targetUnit) {
		if(targetUnit==null || sourceUnit==null) {
			throw new IllegalArgumentException("The parameters 'AngleUnit sourceUnit, AngleUnit targetUnit' must not be null");						
		}
		
		// The same instance skips every step, so the value comes back unnormalised and unrounded.
		if(targetUnit.equals(sourceUnit)) {
			return sourceValue;
		} else {
			double value = normaliseAngle(sourceValue,sourceUnit); // 1. normalisation
			if(sourceUnit.turnClockwise!=targetUnit.turnClockwise) { // 2. reflex if rotation changes
				// Reflection maps the angle onto the opposite sense, e.g. 90 degrees clockwise
				// becomes 360 - 90 = 270 degrees counter clockwise. Normalising again turns a
				// reflected 0 into 0 rather than a full circle.
				value = normaliseAngle(sourceUnit.getFullcircle() - value, sourceUnit);
			}
			// For example, 90 degrees into gon gives 90 * (200 / 180) = 100.
			value = value * (targetUnit.getHalfcircle()/sourceUnit.getHalfcircle()); // 3. rescale
			// Rounds to five decimals, e.g. 99.9999999 becomes 100.0.
			return Math.round(value*100000)/100000d; // 4. Remove rounding errors
		}
	}
	

	/**
	 * Brings an angle into [0, full circle). Values at or above a full circle are reduced by
	 * remainder, so 370 degrees gives 10. Negative values get full circles added one at a time, so
	 * -30 gives 330.
	 */
	public static double normaliseAngle(final double angle, AngleUnit unit) {
		double value = angle;
		if (value >= unit.getFullcircle()) {
			value = value % unit.getFullcircle();
		}
		while (value < 0) {
			value = value + unit.getFullcircle();
		}
		return value;
	}

	public long getUnitCode() {
		return unitCode;
	}
	
	/**
	 * Returns a quarter circle, e.g. 90 for degrees and 100 for gon.
	 */
	public double getHorizontal() {
		return halfCircle/2;
	}

	public double getHalfcircle() {
		return halfCircle;
	}

	public double getFullcircle() {
		return halfCircle*2;
	}

	/**
	 * 
	 * @return true if angles in this unit turn clockwise.
	 */
	public boolean turnClockwise() {
		return turnClockwise;
	}

	/**
	 * The constructor is private, so units come only from the constants or getUnitForCode.
	 * halfCircle must be positive, or the loop in normaliseAngle never ends for negative input.
	 */
	private AngleUnit(long unitCode, double halfCircle, boolean turnClockwise) {
		super();
		this.unitCode = unitCode;
		this.halfCircle = halfCircle;
		this.turnClockwise = turnClockwise;
	}

	private long unitCode;
	
	private double halfCircle;
	
	private boolean turnClockwise;

}
