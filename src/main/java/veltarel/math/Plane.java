/*
 * Describes a plane by an origin point and a unit normal, plus two unit in-plane axes u and v, so
 * points can move between 3D coordinates and 2D plane coordinates. Every constructor sets the
 * origin and the normal and then calls calculateUV, which replaces any axes set earlier. to2D
 * accepts only points within a tolerance of the plane, and returns null for any other point. The
 * array methods apply the single-point conversions to flat ordinate arrays, three numbers per
 * point in 3D and two per point in 2D.
 */
package veltarel.math;

import oracle.spatial.geometry.JGeometry;

public class Plane {
	private double[] point;
	private Vector3d pv;
	private Vector3d normal;
	private Vector3d u, v;
	
	public Plane(JGeometry poly, Vector3d normal){
		// Only the first three ordinates of the first point are read, so the geometry must carry z
		// values.
		double[] o = poly.getFirstPoint();

		this.point = new double[3];
		point[0] = o[0];
		point[1] = o[1];
		point[2] = o[2];
		
		this.pv = new Vector3d(point);
		
		// The caller's Vector3d is stored without a copy and normalize is called on that object,
		// so the caller and the plane share it.
		this.normal = normal;
		this.normal.normalize();
		
		calculateUV();
	}

	public Plane(double[] origin, Vector3d normal){
		this.point = new double[3];
		point[0] = origin[0];
		point[1] = origin[1];
		point[2] = origin[2];
		
		this.pv = new Vector3d(point);
		
		this.normal = normal;
		this.normal.normalize();
		
		calculateUV();
	}
	
	/**
	 * The normal is u × v of the first three points, so its direction follows their winding order.
	 * The edge vectors assigned to u and v here are replaced by calculateUV.
	 */
	public Plane(double[] shellcoordinates) {
		Vector3d p0 = new Vector3d(shellcoordinates[0], shellcoordinates[1], shellcoordinates[2]);
		Vector3d p1 = new Vector3d(shellcoordinates[3], shellcoordinates[4], shellcoordinates[5]);
		Vector3d p2 = new Vector3d(shellcoordinates[6], shellcoordinates[7], shellcoordinates[8]);

		u = p1.substract(p0);
		v = p2.substract(p0);
		
		normal = u.crossProduct(v);
		normal.normalize();
		
		this.point = new double[3];
		point[0] = shellcoordinates[0];
		point[1] = shellcoordinates[1];
		point[2] = shellcoordinates[2];
		
		this.pv = new Vector3d(point);
		
		calculateUV();
	}
	
	public double[] getOrigin(){
		return point;
	}
	
	public Vector3d getNormal(){
		return normal;
	}
	
	/**
	 * Berechne u und v
	 *
	 */
	private void calculateUV() {
		// The branch uses whichever of x or y has the larger magnitude, so the square root never
		// sees two near-zero terms. u = (z, 0, -x)/√(x² + z²) is perpendicular to the normal
		// because its dot product with it is xz - zx = 0. Example: a normal of (0, 0, 1) takes
		// this branch, since 0 ≥ 0, with scale 1, so u = (1, 0, 0) and v = (0, 1, 0).
		if(Math.abs(normal.getX()) >= Math.abs(normal.getY())){
			double scale = 1 / Math.sqrt(	normal.getX()	*
											normal.getX()	+
											normal.getZ()	*
											normal.getZ());	
			
			this.u = new Vector3d(	normal.getZ() * scale,
									0,
									-normal.getX() * scale); 					
		}
		else{
			double scale = 1 / Math.sqrt(	normal.getY()	* 
											normal.getY()	+ 
											normal.getZ()	*
											normal.getZ());	
		
			this.u = new Vector3d(	0,
									normal.getZ() * scale,
									-normal.getY() * scale);	
		}
		
		// The cross product of two perpendicular unit vectors is a unit vector, so u, v and the
		// normal form an orthonormal frame.
		this.v = normal.crossProduct(u);
	}

	/**
	 * Projeziert die 2D-Koordinaten (u, v) auf die Ebene.
	 * 
	 * @param uv Koordinaten in der Ebene
	 * @return x, y, z
	 */
	public double[] to3D(double[] uv){
		// The result is origin + uv[0]·u + uv[1]·v.
		Vector3d newPoint;

		Vector3d us = u.multiply(uv[0]);
		Vector3d vs = v.multiply(uv[1]);
		
		newPoint = pv.add(us).add(vs);
		
		double[] p3 = new double[3];
		p3[0] = newPoint.getX();
		p3[1] = newPoint.getY();
		p3[2] = newPoint.getZ();
		
		return p3;
	}

	/**
	 * uv must hold numPoints (u, v) pairs. p2 is reused on each pass, because to3D only reads it.
	 */
	public double[] to3DArray(double[] uv, int numPoints){
		double [] shellcoordinates = new double[numPoints * 3];
		double[] p2 = new double[2];
		for(int i = 0; i < numPoints; i++){
			p2[0] = uv[i*2];
			p2[1] = uv[i*2+1];
			double[] p3 = to3D(p2);
			
			shellcoordinates[i*3] 		= p3[0];
			shellcoordinates[i*3+1] 	= p3[1];
			shellcoordinates[i*3+2] 	= p3[2];
		}

		return shellcoordinates;
	}

	/**
	 * The normal has unit length, so n·(p - origin) is the signed distance of the point from the
	 * plane.
	 */
	public boolean isOn(double[] point, double tolerance){
		Vector3d p = new Vector3d(point);
		p = p.substract(pv);
		
		double d = normal.dotProduct(p);
		
		if(Math.abs(d) <= tolerance)
			return true;
		else
			return false;
	}
	
	/**
	 * The plane coordinates are the dot products of the offset from the origin with u and with v.
	 * Because u and v are orthonormal, to3D of this result gives the point back.
	 */
	public double[] to2D(double[] point, double tolerance){
		if(isOn(point, tolerance)){

			Vector3d p = new Vector3d(point);
			p = p.substract(pv);
			
			double[] p2 = new double[2];
			p2[0] = u.dotProduct(p);
			p2[1] = v.dotProduct(p);
			
			return p2;
		}
		else
			return null;
	}

	/**
	 * The first point off the plane makes the whole call return null; there is no partial result.
	 */
	public double[] to2DArray(double[] point, double tolerance, int numPoints){
		double[] shellcoordinates = new double[numPoints * 2];
		double[] p3 = new double[3];
		for(int i = 0; i < numPoints; i++){
			p3[0] = point[i*3];
			p3[1] = point[i*3+1];
			p3[2] = point[i*3+2];

			double[] p2 = to2D(p3, tolerance);
			if(p2 == null)
				return null;
			
			shellcoordinates[i*2] = p2[0];
			shellcoordinates[i*2+1] = p2[1];
		}

		return shellcoordinates;
	}
}
