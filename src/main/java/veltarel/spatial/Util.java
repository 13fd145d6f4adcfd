package veltarel.spatial;

import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.math.TBMath;
import veltarel.util.AngleUnit;
import veltarel.util.DbConn;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;
import veltarel.util.TBPoint;

public class Util {

	/**
	 * Returns the bisecting direction of two lines at a point.
	 * If only one line is given, the direction of its tangent at the point is returned.
	 * @param b1Line First line
	 * @param b2Line Second line, may be null
	 * @param bPoint Point at which the direction is computed
	 * @param dDist Distance used for projecting the tangents
	 * @return the direction in radiants, counter clockwise
	 * @throws EqualPointsException
	 * @throws SQLException 
	 */ 
	public static Direction getBisector(STRUCT b1Line, STRUCT b2Line, STRUCT bPoint, double dDist) throws EqualPointsException, SQLException
	{
		// Nothing is computed unless bPoint is a point geometry. Otherwise direction 0 is
		// returned.
		double dWinkel = 0.0, dAzi1 = 0.0, dAzi2 = 0.0, dDiffAzi = 0.0;
		JGeometry geomBase = null;
		JGeometry geomSecond = null;
		JPoint jGeomPoint = null;

		geomBase = new JGeometry(JGeometry.load(b1Line));
		//get geometry of Second line
		if(b2Line != null)
			geomSecond = new JGeometry(JGeometry.load(b2Line));

		//is Current Primitive a point?
		if (JGeometry.load(bPoint).isPoint())
		{
			 jGeomPoint = new JPoint (JGeometry.load(bPoint).getPoint()[0], JGeometry.load(bPoint).getPoint()[1]);
		}
		//Bisector of one line
		if (geomBase.getGType() == 2 && geomSecond == null && jGeomPoint != null)
		{
			JGeometry tangent = geomBase.getTangentProjected (jGeomPoint.getX(), jGeomPoint.getY(), dDist);
			
			// Without a projected tangent, the first and last points of the whole base line give
			// the direction.
			if(tangent ==null)
				tangent = geomBase;
			
			// Coinciding end points have no azimuth, so direction 0 is used.
			if(tangent.getFirstPoint()[0] == tangent.getLastPoint()[0] && 
			   tangent.getFirstPoint()[1] == tangent.getLastPoint()[1])
			{
				dAzi1 = 0;
				dWinkel = dAzi1;
			}else
			{
				dAzi1 = TBMath.Azimut(new TBPoint(tangent.getFirstPoint()[0], tangent.getFirstPoint()[1]), 
									  new TBPoint(tangent.getLastPoint()[0], tangent.getLastPoint()[1]));
				//orientation of current line
				dWinkel = dAzi1;
			}
		
		// line and a line
	}else if(geomBase.getGType() == 2 && geomSecond != null && geomSecond.getGType() == 2 && jGeomPoint != null)
		{
			JGeometry tangent = geomBase.getTangentProjected (jGeomPoint.getX(), jGeomPoint.getY(), dDist);
			if(tangent == null)
				tangent = geomBase;
			
			dAzi1 = TBMath.Azimut(new TBPoint(tangent.getFirstPoint()[0], tangent.getFirstPoint()[1]), 
								  new TBPoint(tangent.getLastPoint()[0], tangent.getLastPoint()[1]));
			
			JGeometry tangent2 = geomSecond.getTangentProjected (jGeomPoint.getX(), jGeomPoint.getY(), dDist);
			if(tangent2 == null)
				tangent2 = geomSecond;

			dAzi2 = TBMath.Azimut(new TBPoint(tangent2.getFirstPoint()[0], tangent2.getFirstPoint()[1]), 
								  new TBPoint(tangent2.getLastPoint()[0], tangent2.getLastPoint()[1]));
			
			//If the angle between the two lines is greater than 180° (PI)
			//it is taken the other way round, through direction zero
			dDiffAzi = dAzi1 - dAzi2;
			if(dDiffAzi>Math.PI)
				dDiffAzi = dDiffAzi - 2*Math.PI;
			else if(dDiffAzi<-Math.PI)
				dDiffAzi = dDiffAzi + 2*Math.PI;
			//half of the angle between line1 and line2
			dWinkel = dDiffAzi/ 2.;
		
			// The sums are compared exactly. Example: azimuths 2 and 1 have difference 1, neither
			// test holds, and the result is 1 + 0.5 = 1.5.
			if(dAzi1+dDiffAzi == dAzi2)//start from dAzi1
				dWinkel = dAzi1 + dWinkel;
			else
			if(dAzi1+dDiffAzi - 2.* Math.PI == dAzi2)
				dWinkel = dAzi1 + dWinkel - 2.* Math.PI;
			else//start from dAzi2
				dWinkel = dAzi2 + dWinkel;
	}
			
	return new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, dWinkel);
	}

	
	/**
	 * Returns the real roots of a*x*x + b*x + c = 0. There are two for a positive discriminant,
	 * one when it is zero and none when it is negative. Example: a=1, b=-3, c=2 gives {2, 1}. a
	 * must not be 0.
	 */
	public static double[] solve(double a, double b, double c){
	     double d=b*b-4*a*c;
	     double[] res;
	     if(d>=0)
	     {
	     	double x1=(-b+Math.sqrt(d))/(2*a);
	     	double x2=(-b-Math.sqrt(d))/(2*a);
	     	if(d==0) res = new double[] {x1};
	     	else     res = new double[] {x1,x2};
	     }
	     else {
	     	res = new double[0];
	     }
	     return res;
	 }
	
	
	/**
	 * Purifies with the given tolerance and stores the result as a new STRUCT through the current
	 * connection.
	 */
	public static STRUCT purify(STRUCT source, double tolerance) throws SQLException{
		JGeometry jgeom = new JGeometry(JGeometry.load(source));

		jgeom = jgeom.purify(tolerance);
		
		return JGeometry.store(jgeom,DbConn.getConnection());
	}
}
