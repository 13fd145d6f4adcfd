/*
 * Computes the direction angle from one point to a second point. azimuth builds a Direction from
 * atan2 in radians, counter-clockwise from east, and converts it to the caller's convention with
 * transform. Azimut returns radians measured clockwise from the y (northing) axis. Its TBPoint
 * overload repackages easting and northing as Point2D values and delegates.
 */
package veltarel.math;

import java.awt.geom.Point2D;

import veltarel.spatial.JPoint;
import veltarel.util.AngleUnit;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;
import veltarel.util.TBPoint;

public class TBMath {
    /**
	 * Berechnet den Richtungswinkel von punkt1 nach punkt2
	 * und weist ihn transform() einer anderen Richtung zu.
	 * @param punkt1
	 * @param punkt2
	 * @param oldDirection
	 * @return Azimuth
	 */
	public static Direction azimuth(JPoint punkt1, JPoint punkt2, Direction oldDirection) {
	    double azimuth = Math.atan2(punkt2.getNorthValue() - punkt1.getNorthValue(), punkt2.getEastValue() - punkt1.getEastValue());
	    Direction newDirection = new Direction(AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE, azimuth, Direction.EAST);
	    return newDirection.transform(oldDirection);
	}

	public static double Azimut(TBPoint p1, TBPoint p2) throws EqualPointsException	{
		Point2D.Double ptP1 = new Point2D.Double(p1.m_dbEasting, p1.m_dbNorthing);
		Point2D.Double ptP2 = new Point2D.Double(p2.m_dbEasting, p2.m_dbNorthing);

		return TBMath.Azimut(ptP1, ptP2);
	}

	public static double Azimut(Point2D.Double p1, Point2D.Double p2) throws EqualPointsException {
		double dz, dr;
		double azimut = 0.0;
		double piHalf = Math.PI / 2;

		dz = p2.y - p1.y;
		dr = p2.x - p1.x;
		// Points closer than 1e-8 on both axes raise EqualPointsException, because atan2(0, 0)
		// would otherwise quietly give 0.
		if (java.lang.Math.abs(dz) < 1.0e-08 && java.lang.Math.abs(dr) < 1.0e-08)
			throw new EqualPointsException(p1.toString());

		azimut = Math.atan2(dz, dr);

		// Turns the counter-clockwise angle from the x axis into a clockwise angle from the y
		// axis. A step east (a = 0) gives π/2, south (a = -π/2) gives π, and west (a = π) gives
		// 5π/2 - π = 3π/2.
		if (azimut >= 0.0) {
			if (azimut < piHalf)
				azimut = piHalf - azimut;
			else
				azimut = 5 * piHalf - azimut;
		} else {
			azimut = piHalf - azimut;
		}
		
		return azimut;
	}
}
