/*
 * Represents an angle as a value in an AngleUnit, measured from an optional zero angle, and
 * converts it between unit and zero-angle systems. setZeroAngle stores the zero angle converted
 * into this direction's unit. getZeroAngle falls back to EAST, whose value 0 reads the same in
 * every unit. transform rescales the value and zero angle through AngleUnit.convertToUnit, then
 * shifts by the difference of the zero angles. The no-argument constructor loads its unit and
 * value from TbInfo and always ends with NORTH as zero angle.
 */
package veltarel.util;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbUnitType;
import veltarel.management.ManagementException;

/**
 * A class representing angles of any kind (as e.g. directions or rotations).
 * It is assumed that all angles are normalised with respect to it's unit, i.e.
 * for values 0 <= angle <= 360 (in degrees). 
 * 
 */
public class Direction {

	/*
	 * Some useful standard directions (angles).
	 */
	public final static Direction EAST = new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE,0);
	/**
	 * The compass constants use radians counter clockwise with no zero angle, so each is measured
	 * from east.
	 */
	public final static Direction NORTH = new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE,Math.PI/2);
	public final static Direction WEST = new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE,Math.PI);
	public final static Direction SOUTH = new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE,Math.PI/2*3);

	public Direction() {
		super();
		this.setTBInfoDefaults();
	}

	/**
	 * The value is stored as given; only setValue normalises it.
	 */
	public Direction(AngleUnit unit,double value) {
		super();
		if(unit==null) {
			throw new IllegalArgumentException("The parameter 'AngleUnit unit' must not be null");			
		}
		this.unit = unit;
		this.value = value;
	}

	public Direction(AngleUnit unit, double value, Direction zeroAngle) {
		this(unit,value);
		// zeroAngle must not be null, since setZeroAngle reads its fields.
		this.setZeroAngle(zeroAngle);
	}

	public AngleUnit getUnit() {
		return this.unit;
	}
	
	public double getValue() {
		return this.value;
	}

	public void setValue(double value) {
		this.value = AngleUnit.normaliseAngle(value,unit);
	}

	public Direction getZeroAngle() {
		if(this.zeroAngle==null) {
			return Direction.EAST;
		} else {
			return this.zeroAngle;
		}
	}

	public void setZeroAngle(Direction zeroAngle) {
		// The stored copy has no zero angle of its own; NORTH set on a degree counter clockwise
		// direction is stored as 90 degrees.
		this.zeroAngle = new Direction(this.getUnit(), 
				AngleUnit.convertToUnit(zeroAngle.value,zeroAngle.getUnit(),this.getUnit()));
	}

	/**
	 * Returns the value turned by a half circle when the absolute direction
	 * (value plus zero angle) lies between a quarter and three quarters
	 * of a circle, otherwise the value itself.
	 *    	 		 
	 * @return the upstanding value
	 */
	public double getValueAsUpstanding()  {
		// Adding the zero angle gives the absolute direction. Both values are in this unit because
		// setZeroAngle converted the zero angle.
		double value = AngleUnit.normaliseAngle(this.getValue()+this.getZeroAngle().getValue(),unit);
		// The bounds of a quarter and three quarters of a circle are exclusive. In degrees with
		// zero angle 0, 120 becomes 300, while 30, 90 and 270 come back unchanged.
		if( value>unit.getHalfcircle()/2 && value < unit.getHalfcircle()*1.5 ) {
			return AngleUnit.normaliseAngle(this.getValue()+this.getUnit().getHalfcircle(),this.getUnit());
		} else {
			return this.getValue();
		}
	}
	
	
	/**
	 * Transform this system into target system.
	 * The relationship between source and target systems is given by targetZeroAngle.
	 * 
	 * @param targetUnit
	 * @param targetZeroAngle zero angle of target system measured in source system
	 * 
	 * @return transformed direction
	 */	
	public Direction transform(AngleUnit targetUnit, Direction targetZeroAngle) {
		if(targetUnit==null) {
			throw new IllegalArgumentException("The parameter 'AngleUnit targetUnit' must not be null");						
		}
		if(targetZeroAngle==null) {
			throw new IllegalArgumentException("The parameter 'Direction targetZeroAngle' must not be null");						
		}
		
		double result;
		double angleSourceToTarget;
		double zeroAngleValueInTagetUnit;

		result = this.getValue();
		// Read through getZeroAngle, so a missing zero angle counts as 0.
		zeroAngleValueInTagetUnit = this.getZeroAngle().getValue();
		if( ! targetUnit.equals(this.getUnit())) {
			result = AngleUnit.convertToUnit(result,this.getUnit(),targetUnit);
			zeroAngleValueInTagetUnit = AngleUnit
						.convertToUnit(zeroAngleValueInTagetUnit,
								this.getUnit(),targetUnit);
		}
		// Caution!! If both zero angle are equal no zero angles regularisation 
		// is allowed, due to precision rounding errors
		angleSourceToTarget = targetZeroAngle.getValue() - zeroAngleValueInTagetUnit;
		if(angleSourceToTarget != 0d) {
			result = AngleUnit.normaliseAngle(result - angleSourceToTarget,targetUnit);
		}
		
		// The new direction's zero angle is targetZeroAngle converted into targetUnit by
		// setZeroAngle.
		return new Direction(targetUnit,result,targetZeroAngle);
	}	

	/** 
	 * Transform this system into target system.
	 * The distance between angle unit and zero angle are defined by some
	 * given target system.
	 * 
	 * @param targetSystem
	 *  
	 *  @return transformed direction
	 */
	public Direction transform(Direction targetSystem) {
		if(targetSystem==null) {
			throw new IllegalArgumentException("The parameter 'Direction targetSystem' must not be null");						
		}
		// Neither class overrides equals, so these are identity checks. A null zeroAngle on this
		// direction never matches, since getZeroAngle on the target returns a non-null value.
		if(targetSystem.getUnit().equals(this.getUnit())
				&& targetSystem.getZeroAngle().equals(this.zeroAngle) ) { 
			return targetSystem;
		} else {
			return this.transform(targetSystem.getUnit(), targetSystem.getZeroAngle());
		}
	}

	/**
	 * Replaces the value of this direction by its upstanding value.
	 * 
	 * @return <code>true</code> this direction is converted
	 */
	public boolean convertToUpdastanding()  {
		double value_bak = this.value;
		this.value = this.getValueAsUpstanding();
		// The doubles are compared exactly. A direction outside the flipping range keeps its value
		// and returns false.
		return this.value != value_bak;
	}

	/**
	 * Reads the default direction and angle unit; on failure falls back to
	 * a horizontal radiant counter clockwise direction.
	 */
	private void setTBInfoDefaults()  {
		try {
			// The value is read before the unit, so a failure in either step replaces both with
			// the fallback.
			this.value = new TbInfo().readNumber(TbInfo.TB_INFO_DEFAULT_ORIENTATION);
			this.unit = AngleUnit.getUnitForCode(TbUnitType.getInstance().getMajorUnitIdFromName(TbUnitType.UNIT_TYPE_ANGLE));
		} catch (SQLException e) {
			this.unit = AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE;
			// The fallback is a quarter circle in radians counter clockwise.
			this.value = this.unit.getHorizontal();
			return;
		} catch (NoRowInTbInfoFoundException e) {
			this.unit = AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE;
			this.value = this.unit.getHorizontal();
			return;
		} catch (ManagementException e) {
			this.unit = AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE;
			this.value = this.unit.getHorizontal();
			return;
		} finally {
			// Runs after the try or any catch, even after their returns, so every default
			// direction gets NORTH converted into its unit.
			this.setZeroAngle(Direction.NORTH);
		} 
	}

	/** 
	 * That are standard angles used in VeltaRel for entities like bearings or directions
	 */
	private AngleUnit unit;
	
	/**
	 * Attribute that represent angle about a rotation about zeroAngle (if given). 
	 */
	private double value;
	
	/** 
	 * The system for expressing of a bearings or directions (angles)  must be
	 * independent from measured angel units. Therefore they may be realtivated
	 * by some zero angle.  
	 * 
	 * The terminology zeroAngle (or zerobearing) is used to describe the startline, 
	 * but it is important to notice that this is not unit, because the zerobearing is 
	 * not expressed by any unit. 
	 */
	private Direction zeroAngle;
	
}
