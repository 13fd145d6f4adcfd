/*
 * Holds three double components and does vector arithmetic on them. add, substract, multiply and
 * crossProduct return fresh objects, but scale and normalize overwrite the fields, so every holder
 * of the same object sees that change.
 */
package veltarel.math;

/**
 * Dreidimensionaler Vektor. add, substract, multiply und crossProduct liefern neue Vektoren,
 * normalize und scale ändern den Vektor selbst.
 */
public class Vector3d {
	private double _x;
	private double _y;
	private double _z;
	
	public Vector3d(double x, double y, double z){
		_x = x;
		_y = y;
		_z = z;
	}
	
	/**
	 * Reads only indexes 0 to 2. A shorter array throws ArrayIndexOutOfBoundsException, and
	 * further entries are ignored.
	 */
	public Vector3d(double[] p){
		_x = p[0];
		_y = p[1];
		_z = p[2];
	}
	
	public double getX(){
		return _x;
	}

	public double getY(){
		return _y;
	}

	public double getZ(){
		return _z;
	}

	public Vector3d add(Vector3d wert){
		return new Vector3d(_x + wert.getX(), _y + wert.getY(), _z + wert.getZ());
	}
	
	public Vector3d substract(Vector3d wert){
		return new Vector3d(_x - wert.getX(), _y - wert.getY(), _z - wert.getZ());
	}

	public Vector3d multiply(double scalar){
		return new Vector3d(_x * scalar, _y * scalar, _z * scalar);
	}
	
	/**
	 * Right-handed cross product: (1,0,0) x (0,1,0) gives (0*0 - 0*1, 0*0 - 1*0, 1*1 - 0*0) =
	 * (0,0,1).
	 */
	public Vector3d crossProduct(Vector3d wert){
		return new Vector3d(_y * wert.getZ() - _z * wert.getY(),
							_z * wert.getX() - _x * wert.getZ(),
							_x * wert.getY() - _y * wert.getX());
	}
	
	public double dotProduct(Vector3d wert){
		return _x * wert.getX() + _y * wert.getY() + _z * wert.getZ();
	}
	
	public double length(){
		return Math.sqrt(_x * _x + _y * _y + _z * _z);
	}
	
	/**
	 * Bringt den Vektor auf die Länge 1.
	 */
	public void normalize(){
		// With length 0 the factor 1/0.0 is infinite, and 0 times infinity makes every component
		// NaN.
		scale(1 / length());
	}
	
	public void scale(double scalar){
		_x *= scalar;
		_y *= scalar;
		_z *= scalar;
	}
	
	/**
	 * Exact comparison with no tolerance; -0.0 also counts as zero.
	 */
	public boolean isNull(){
		return _x == 0 && _y == 0 && _z == 0;
	}
}
