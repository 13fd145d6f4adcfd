/*
 * A 2D vector with easting and northing components. add, substract and multiply return new
 * vectors, while rotateBy changes this one in place. angle and length give its polar form.
 */
package veltarel.math;

import veltarel.util.AngleUnit;
import veltarel.util.Direction;

public class Vector2d {
	private double _northing;
	private double _easting;
	
	/**
	 * The array must have exactly two entries, easting first; any other length throws
	 * IllegalArgumentException.
	 */
	public Vector2d(double[] coordinates){
		if(coordinates.length != 2)
			throw new IllegalArgumentException();
		
		_easting = coordinates[0];
		_northing = coordinates[1];
	}
	
	public Vector2d(double easting, double northing){
		_northing = northing;
		_easting = easting;
	}
	
	public double getNorthing(){
		return _northing;
	}

	public double getEasting(){
		return _easting;
	}

	public void rotateBy(Direction direction){
		// The direction is first converted to radians, counter-clockwise from east, so the
		// standard rotation matrix applies. For example, (1, 0) rotated by π/2 becomes (0, 1).
		double radians = direction.transform(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, Direction.EAST).getValue();
		
		// The line below overwrites the easting before the northing is computed, so the old
		// easting is saved here.
		double _easting_old = _easting;
		
		_easting = _easting * Math.cos(radians) - _northing * Math.sin(radians);
		_northing = _easting_old * Math.sin(radians) + _northing * Math.cos(radians);
	}
	
	public Vector2d add(Vector2d wert){
		return new Vector2d(
				this._easting + wert.getEasting(),
				this._northing + wert.getNorthing()
		);
	}
	
	public Vector2d substract(Vector2d wert){
		return new Vector2d(
				this._easting - wert.getEasting(),
				this._northing - wert.getNorthing()
		);
	}

	public Vector2d multiply(double scalar){
		return new Vector2d(
				this._easting * scalar,
				this._northing * scalar
		);
	}
	
	
	/**
	 * Berechnet den Winkel zwischen Ostachse und Vektor
	 * @return Winkel im Bogenmaß zwischen 0 und 2PI
	 */
	public double angle(){
		// A zero vector returns 0, which avoids dividing by zero in acos.
		if(length() == 0)
			return 0;
		
		// acos only yields 0 to π, so a negative northing is mirrored to 2π - α. For example, (0,
		// -1) gives π/2 from acos and then 3π/2.
		double alpha = Math.acos(getEasting() / length());
	    
	    if(getNorthing() < 0)
	        alpha = 2 * Math.PI - alpha;
	    
	    return alpha;
	}
	
	public double length(){
		return Math.sqrt(Math.pow(getEasting(), 2) + Math.pow(getNorthing(), 2));
	}
}
