package veltarel.spatial;

import veltarel.math.Real;
import veltarel.util.EqualPointsException;

/**
 * A point on the Oracle spatial point type. East is x and north is y.
 */
public class JPoint extends oracle.spatial.geometry.JGeometry.Point
{
   public JPoint (oracle.spatial.geometry.JGeometry.Point p)
      {super (p.getX(), p.getY());}

   public JPoint (double x, double y)
      {super (x, y);}

   public double getEastValue()
      {return super.getX();}

   public double getNorthValue()
      {return super.getY();}

   /**
    * Get the distance between two JPoint.
    * @return 0.0 if two points are equal
    */
   public static double getDistance (JPoint p0, JPoint p1)
   { double p0x = p0.getX(), p0y = p0.getY(),
            p1x = p1.getX(), p1y = p1.getY();
      // The y term is dropped when either y is NaN, so (0,NaN) to (3,4) gives 3.
      double sum = (p1x-p0x)*(p1x-p0x);
      if (!Double.isNaN(p0y) && !Double.isNaN(p1y))
         sum += (p1y-p0y)*(p1y-p0y);
      return Math.sqrt (sum);
   }

   /**
    * To know if two points are distinct.
    * @param tolerance max
    * @return True if the points lie within the tolerance of each other.
    */
   public static boolean isDistinct (JPoint p0, JPoint p1, double tolerance)
   { double p0x = p0.getX(), p0y = p0.getY(),
            p1x = p1.getX(), p1y = p1.getY();
      // When either y is NaN, only x is compared.
      double sum = 0, d2, h2;
         d2 = (p1x-p0x)*(p1x-p0x);
         sum += d2;
         h2 = 0;
         if (!Double.isNaN(p0y) && !Double.isNaN(p1y))
         {
            h2 = (p1y-p0y)*(p1y-p0y);
            sum += h2;
          }

      double d = Math.sqrt (sum);
      // The result is true when the points are closer than tolerance, despite the method name.
      boolean distinct = d < tolerance;

      // cas vertical
      if (distinct)
      { double deltaX = Math.abs(p0x-p1x),// error tolarance
               deltaY = Double.isNaN(p0y) || Double.isNaN(p1y) ? Double.NaN : Math.abs(p0y-p1y);
         distinct = deltaX < tolerance && (Double.isNaN(deltaY) || (deltaY < tolerance));
      }
      return distinct;
   }

   /**
    * @param v2 A JPoint.
    * @return The distance between our tuple and input.
    */
   public double distanceTo (JPoint v2)
   { double v2x = v2.getX(), v2y = v2.getY();
     // Unlike getDistance, a NaN y makes this result NaN.
     return Math.sqrt (
          (v2x-getX())*(v2x-getX())
        + (v2y-getY())*(v2y-getY()));
   }

   /**
    * Distance between a point and a segment.
    * @param segStart The start point of the segment.
    * @param segEnd The end point of the segment.
    * @return The distance between our point and the input segment.
    */
   public double distanceTo (JPoint segStart, JPoint segEnd)
   { double startX = segStart.getX(), startY = segStart.getY(), // fixed
            endX = segEnd.getX(), endY = segEnd.getY();       // fixed

     // Distance between end points - length of the segment
     double distance = getDistance(segEnd,segStart);
     if (distance == 0)
        return distanceTo(segStart);

     // Position of point P projection on an AB line,
     // it is written as: Base vector + Normal vector * ratio.
     // Ratio is a number from [0..1], and if it is outside this interval,
     // then the closest point on a line lies outside a segment.
     // We need to test all three clauses to find the shortest distance
     // from point P to a line.
     double ratio = ((getX() - startX) * (endX  - startX) +
                      (getY() - startY) * (endY  - startY)
                      ) / (distance * distance);
     // For start (0,0), end (4,0) and this point (1,3): ratio = 4/16 = 0.25, the projection is
     // (1,0), and the distance is 3.
     double projectedX = startX + ratio * (endX - startX);
     double projectedY = startY + ratio * (endY - startY);

     // A vertical segment has no x range, so the test is made on y instead. Exact equality is used
     // here, unlike the 0.000001 threshold in projection.
     if (startX == endX)
     {// vertical segment
        if ((startY < endY && projectedY >= startY && projectedY <= endY) ||
            (startY > endY && projectedY <= startY && projectedY >= endY))// ok
           distance = distanceTo(new JPoint(projectedX,projectedY));
        else if ((startY < endY && projectedY < startY) ||
                 (startY > endY && projectedY > startY))// start point
           distance = distanceTo(segStart);
        else if ((endY < startY && projectedY < endY) ||
                 (endY > startY && projectedY > endY))// end point
           distance = distanceTo(segEnd);
     }
     else if ((startX < endX && projectedX >= startX && projectedX <= endX) ||
              (startX > endX && projectedX <= startX && projectedX >= endX))// ok
        distance = distanceTo(new JPoint(projectedX,projectedY));
     else if ((startX < endX && projectedX < startX) ||
              (startX > endX && projectedX > startX))// start point
        distance = distanceTo(segStart);
     else if ((endX < startX && projectedX < endX) ||
              (endX > startX && projectedX > endX))// end point
        distance = distanceTo(segEnd);
     return distance;
   }

   /**
    * Intersects the line through the arc centre and this point with the arc. The nearer hit is
    * used, or the nearer arc end when the line misses the arc.
    */
   public double distanceTo (JGeometry.ArcSegment a) throws EqualPointsException
   { JLine l = new JLine (a.getCenterPoint(), this);
     JPoint[] p = l.intersection (a);
     double d;
     if (p.length == 1)
        d = distanceTo (p[0]);
     else if (p.length == 2)
     { double d0 = distanceTo (p[0]), d1 = distanceTo (p[1]);
       d = d0 < d1 ? d0 : d1;
     }
     else
     { double ds = distanceTo (a.getStartPoint()), de = distanceTo (a.getEndPoint());
       d = ds < de? ds : de;
     }
     return d;
   }

   /**
    * To project a point on a segment
    * @param a the input segment
    * @return the projecting point <B>or null if it is outside the segment</B>
    */
   public JPoint projection (JGeometry.ArcSegment a) throws EqualPointsException
   { JLine l = new JLine (a.getCenterPoint(), this);
     JPoint ip[] = l.intersection (a);
     JPoint p;
     if (ip.length == 0) p = null;
     else if (ip.length==1 || distanceTo(ip[0])<distanceTo(ip[1])) p = ip[0];
     else p = ip[1];
     return p;
   }

   /**
    * To project a point on a segment
    * @param a The start point of the segment.
    * @param b The end point of the segment.
    * @return The projecting point <B>or null if it is outside the segment</B>
    */
   public JPoint projection (JPoint a, JPoint b)
   { double startX = Real.round (a.getX(), -3), startY = Real.round (a.getY(), -3),// fixed
            endX = Real.round (b.getX(), -3), endY = Real.round (b.getY(), -3),// fixed
            pointX = getX(), pointY = getY();// tested

     // Distance between end points - length of the segment
     double distance = getDistance(b,a);

     // Position of point P projection on an AB line,
     // it is written as: Base vector + Normal vector * ratio.
     // Ratio is a number from [0..1], and if it is outside this interval,
     // then the closest point on a line lies outside a segment.
     // We need to test all three clauses to find the shortest distance
     // from point P to a line.
     double ratio = ((pointX - startX) * (endX  - startX) +
                      (pointY - startY) * (endY  - startY)
                      ) / (distance * distance);
     double projectedX = startX + ratio * (endX - startX),
            projectedY = startY + ratio * (endY - startY);
     JPoint projection = null;
     projectedX = Real.round (projectedX, -3); projectedY = Real.round (projectedY, -3);

     double deltaX = Math.abs(startX-endX);// error tolarance

     // Bounds are inclusive, so a projection onto an endpoint counts as inside. A zero-length
     // segment makes ratio NaN or infinite, which gives null.
     if ((deltaX < JLine.VERTICAL_LINE_DELTA_X && (// cas vertical
          (startY < endY && projectedY >= startY && projectedY <= endY) ||
          (startY > endY && projectedY <= startY && projectedY >= endY))) ||
         (deltaX >= JLine.VERTICAL_LINE_DELTA_X && ((// cas normal
          (startX < endX && projectedX >= startX && projectedX <= endX) ||
          (startX > endX && projectedX <= startX && projectedX >= endX))))
         )// ok
         projection = new JPoint (projectedX, projectedY);
     return projection;
   }

   public boolean isOn (JPoint p)
   {// p sur un point de geometry?
     // Exact coordinate equality, with no tolerance.
     return p.getX() == getX() && p.getY() == getY();
   }

} // JPoint
