/*
 * JLine models an infinite 2D line through two points, stored as y = _m*x + _c. A vertical line
 * keeps NaN in _m and its x in _c. The class intersects the line with other lines, circles and
 * arcs. For an arc, it intersects a JCircle built from the arc, then keeps only the hits that
 * isBetween places inside the arc's angular sweep. The isOn tests use exact equality, with no
 * tolerance.
 */
package veltarel.spatial;

import java.util.Vector;

import veltarel.util.EqualPointsException;

public class JLine extends JGeometry
{
   private static final long serialVersionUID = -1512119300561436638L;

   public static final double VERTICAL_LINE_DELTA_X = 0.000001d;

   /**
    * y = _m*x + _c; for a vertical line _m is NaN and _c holds x.
    */
   public final double _m, _c;

   public JLine (JPoint p0, JPoint p1)
   { super (new JGeometry (JGeometry.createLinearLineString (new double[] {p0.getX(), p0.getY(), p1.getX(), p1.getY()}, 2, 1)));

      // Points whose x values differ by less than VERTICAL_LINE_DELTA_X count as vertical;
      // otherwise (0,1),(2,5) gives _m=2, _c=1.
      if (Math.abs (p0.getX() - p1.getX()) < VERTICAL_LINE_DELTA_X)
         {_m = Double.NaN; _c = p0.getX();}
      else 
         {double x0=p0.getX(), y0=p0.getY(); _m = (y0-p1.getY())/(x0-p1.getX()); _c = y0-_m*x0;}
   }

   public boolean isVertical ()
   { return Double.isNaN (_m);
   }

   public double getY(double x)
   { return isVertical() ? Double.NaN : _m*x + _c;
   }

   public JPoint intersection (JLine other)
   { JPoint i = null;
      boolean isThisVert = isVertical(), isOtherVert = other.isVertical();
      if (isThisVert && isOtherVert)
      {// nop
      }
      else if (_m == other._m)
      {// nop
      }
      else if (!isThisVert && !isOtherVert)
      { double ix = (_c-other._c) / (other._m-_m), iy = _m*ix + _c;
        i = new JPoint (ix, iy);
      }
      else
      { JLine nonVerticalLine = isThisVert ? other : this;
        // nonVerticalLine's getY gives a real value at the vertical line's x.
        double ix = isThisVert ? _c : other._c, iy = nonVerticalLine.getY (ix);
        i = new JPoint (ix, iy);
      }
      return i;
   }

   private boolean isBetween (ArcSegment a, JPoint p) throws EqualPointsException
   { boolean ccw = a.isCCW();
     // For a clockwise arc the ends are swapped, so the sweep always runs counterclockwise from sp
     // to ep.
     JPoint sp = ccw ? a.getStartPoint() : a.getEndPoint();
     JPoint ep = ccw ? a.getEndPoint() : a.getStartPoint();
     double cx = a.getCenterPoint().getX(), cy = a.getCenterPoint().getY();
     double s = Math.atan2 (sp.getY()-cy, sp.getX()-cx);
     double e = Math.atan2 (ep.getY()-cy, ep.getX()-cx);
     double i = Math.atan2 (p.getY()-cy, p.getX()-cx);
     // atan2 returns angles in (-pi, pi], so a negative start shifts all three angles up by 2*pi.
     if (s < 0) {s+=2*Math.PI; e+=2*Math.PI; i+=2*Math.PI;}
     // An end at or before the start means the sweep crosses the wrap point; equal angles count as
     // a full turn.
     if (e <= s) e+=2*Math.PI;
     if (i < s) i += 2*Math.PI;
     return s <= i && i <= e;
   }

   public JPoint[] intersection (ArcSegment a) throws EqualPointsException
   { JPoint[] points = intersection (new JCircle(a));
     Vector p = new Vector(2);
     if (points.length > 0 && isBetween(a,points[0])) p.add (points[0]);
     if (points.length > 1 && isBetween(a,points[1])) p.add (points[1]);
     return (JPoint[]) p.toArray (new JPoint[p.size()]);
   }

   public JPoint[] intersection (JCircle c)
   { double a = c._a, b = c._b, r = c._r;

      JPoint[] i;
      if (isVertical())
      { double[] y = Util.solve (1d, -2d*b, b*b-r*r + (_c-a)*(_c-a));
        i = new JPoint[y.length];
        for (int n=0; n<y.length; n++) i[n] = new JPoint (_c,y[n]);
      }
      else
      { double[] x = Util.solve (1d+_m*_m, 2d*_m*(_c-b)-2d*a, a*a + (_c-b)*(_c-b)-r*r);
        // The quadratic comes from substituting y=_m*x+_c into the circle equation; one JPoint is
        // made for each root returned.
        i = new JPoint[x.length];
        for (int n=0; n<x.length; n++) i[n] = new JPoint (x[n], _m*x[n]+_c);
      }
      return i;
   }

   public boolean isOn (JPoint p)
   { return isVertical() ? p.getX() == _c : p.getY() == _m*p.getX()+_c;
   }

   public boolean isOn (StraightSegment s)
   { return isOn (s.getStartPoint()) && isOn (s.getEndPoint());
   }
} // JLine
