package veltarel.spatial;

import veltarel.math.Vector3d;

/**
 * A JPoint with an elevation. All 3D distances include it.
 */
public class JPoint3D extends JPoint
{
   private double _z;

   public JPoint3D (oracle.spatial.geometry.JGeometry.Point p)
   { super (p.getX(), p.getY());
     // A 2D point carries no elevation, so it is set to 0.
     _z = 0;// An hypothesis...
   }

   public JPoint3D (double x, double y, double z)
      {super (x, y); _z=z;}

   public double getElevation()
      {return _z;}

   public void setElevation (double z)
      {_z=z;}

   /**
    * Get the distance between two JPoint3D.
    * @return 0.0 if two points are equal
    */
   public static double getDistance (JPoint3D p0, JPoint3D p1)
   { double p0x = p0.getX(), p0y = p0.getY(), p0z = p0.getElevation(),
            p1x = p1.getX(), p1y = p1.getY(), p1z = p1.getElevation();
      // A y or z pair is skipped when either side is NaN, so distance falls back to the remaining
      // axes.
      double sum = (p1x-p0x)*(p1x-p0x);
      if (!Double.isNaN(p0y) && !Double.isNaN(p1y))
         sum += (p1y-p0y)*(p1y-p0y);
      if (!Double.isNaN(p0z) && !Double.isNaN(p1z))
         sum += (p1z-p0z)*(p1z-p0z);
      return Math.sqrt (sum);
   }

   /**
    * To know if two points are distinct.
    * @param tolerance max
    * @return True if the points lie within the tolerance of each other.
    */
   public static boolean isDistinct (JPoint3D p0, JPoint3D p1, double tolerance)
   { double p0x = p0.getX(), p0y = p0.getY(), p0z = p0.getElevation(),
            p1x = p1.getX(), p1y = p1.getY(), p1z = p1.getElevation();
      double sum = 0, d2, h2;
         d2 = (p1x-p0x)*(p1x-p0x);
         sum += d2;
         h2 = 0;
         if (!Double.isNaN(p0y) && !Double.isNaN(p1y))
         { h2 = (p1y-p0y)*(p1y-p0y);
           sum += h2;
          }
         if (!Double.isNaN(p0z) && !Double.isNaN(p1z))
         { h2 = (p1z-p0z)*(p1z-p0z);
           sum += h2;
          }

      double d = Math.sqrt (sum);
      boolean distinct = d < tolerance;

      // vertical case
      if (distinct)
      { double deltaX = Math.abs(p0x-p1x),// error tolreance
               deltaY = Double.isNaN(p0y) || Double.isNaN(p1y) ? Double.NaN : Math.abs(p0y-p1y),
               deltaZ = Double.isNaN(p0z) || Double.isNaN(p1z) ? Double.NaN : Math.abs(p0z-p1z);
         distinct = deltaX < tolerance &&
                    (Double.isNaN(deltaY) || deltaY < tolerance) &&
                    (Double.isNaN(deltaZ) || deltaZ < tolerance);
      }
      return distinct;
   }

   /**
    * All three axes are always used, so any NaN coordinate makes the result NaN.
    */
   public double distanceTo (JPoint3D v2)
   { return Math.sqrt (
           (v2.getX()-getX())*(v2.getX()-getX())
         + (v2.getY()-getY())*(v2.getY()-getY())
         + (v2._z   -_z)*(v2._z-_z));
   }

   /**
    * Distance between a point and a segment.
    * @param startPoint The start point of the segment.
    * @param endPoint The end point of the segment.
    * @return The distance between our point and the input segment.
    */
   public double distanceTo (JPoint3D startPoint, JPoint3D endPoint)
   { // distance between a point and a segment
      // projection returns null for coincident ends, so the segment must have nonzero length.
      JPoint3D projectingPoint = projection(startPoint,endPoint);
      // compare the distance
      double dist1 = startPoint.distanceTo(projectingPoint);
      double dist2 = endPoint.distanceTo(projectingPoint);
      double dist3 = startPoint.distanceTo(endPoint);
      // The projection lies before the start. For start (0,0,0), end (4,0,0) and point (-2,1,0):
      // dist1=2, dist2=6 and dist3=4, so the start is used and the result is sqrt(5).
      if (dist1 < dist2 && dist2 > dist3) return distanceTo(startPoint);
      else if (dist2 < dist1 && dist1 > dist3) return distanceTo(endPoint);
      else return distanceTo(projectingPoint);
   }

   /**
    * To project a point on a segment
    * @param p1 The start point of the segment.
    * @param p2 The end point of the segment.
    * @return The projecting point <B>or null if the segment has zero length</B>
    */
   public JPoint3D projection (JPoint3D p1, JPoint3D p2)
   {
     Vector3d p10 = new Vector3d(p1.getX(),p1.getY(),p1.getElevation());
     Vector3d p21 = new Vector3d(p2.getX(),p2.getY(),p2.getElevation()).
                    substract(p10);
     // Coincident ends leave no direction to project on.
     if (p21.isNull()) return null;
     // With a unit direction, k is the signed length along the segment. The result lies on the
     // unbounded line and is never clamped to the ends.
     p21.normalize();
     p10 = new Vector3d (getX(),getY(),getElevation()).substract(p10);
     double k = p21.dotProduct(p10);
     p21.scale(k);
     return new JPoint3D (p1.getX()+p21.getX(), p1.getY()+p21.getY(), p1.getElevation()+p21.getZ());
   }

   public boolean isOn (JPoint3D p)
   {// p sur un point de geometry?
     return p.getX() == getX() && p.getY() == getY() && p.getElevation()== _z;
   }
} // JPoint3D
