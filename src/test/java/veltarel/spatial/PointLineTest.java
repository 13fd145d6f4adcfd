/*
 * Checks the geometry helpers against hand-worked cases: line-line and line-circle intersection, a
 * circle rebuilt from an arc, and point-to-segment distance and projection.
 */
package veltarel.spatial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PointLineTest {

	@Test
	public void lineIntersections() {
		JLine a = new JLine(new JPoint(2,1), new JPoint(4,5));   // y = 2x - 3
		JLine b = new JLine(new JPoint(0,3), new JPoint(3,0));   // y = -x + 3
		// Solving 2x - 3 = -x + 3 gives x = 2, then y = 1.
		JPoint i = a.intersection(b);
		assertEquals(2, i.getX(), 1e-12);
		assertEquals(1, i.getY(), 1e-12);

		JLine vertical = new JLine(new JPoint(1,-5), new JPoint(1,5));
		// The vertical line fixes x at exactly 1, and a then gives y = 2·1 - 3 = -1.
		i = vertical.intersection(a);
		assertEquals(1, i.getX(), 0);
		assertEquals(-1, i.getY(), 1e-12);

		// Parallel lines (both of slope 2) and two distinct vertical lines never meet, so both
		// calls yield null.
		assertNull(a.intersection(new JLine(new JPoint(0,0), new JPoint(1,2))));
		assertNull(vertical.intersection(new JLine(new JPoint(3,0), new JPoint(3,1))));

		// The three points fix the unit circle at the origin, and the x-axis crosses it at x = 1
		// and then x = -1.
		JPoint[] c = new JLine(new JPoint(-5,0), new JPoint(5,0))
				.intersection(new JCircle(new JPoint(1,0), new JPoint(0,1), new JPoint(-1,0)));
		assertEquals(2, c.length);
		assertEquals(1, c[0].getX(), 1e-12);
		assertEquals(-1, c[1].getX(), 1e-12);

		JGeometry.ArcSegment arc = new JGeometry(0, 0, 0).new ArcSegment(new JPoint(0, 0.1), new JPoint(0.3, 0.7), new JPoint(1.1, 0.2));
		assertTrue(new JCircle(arc).isOn(arc));
	}

	@Test
	public void pointDistancesAndProjection() {
		JPoint start = new JPoint(0,0), end = new JPoint(4,0);
		assertEquals(5, JPoint.getDistance(new JPoint(0,0), new JPoint(3,4)), 0);
		assertEquals(3, new JPoint(1,3).distanceTo(start, end), 1e-12);
		// A point before the start is nearest the start itself, so the distance is sqrt(2² + 1²) =
		// sqrt(5). The next case does the same past the end.
		assertEquals(Math.sqrt(5), new JPoint(-2,1).distanceTo(start, end), 1e-12);
		assertEquals(Math.sqrt(2), new JPoint(5,1).distanceTo(start, end), 1e-12);
		assertEquals(2, new JPoint(2,3).distanceTo(new JPoint(0,0), new JPoint(0,5)), 1e-12);
		assertEquals(Math.sqrt(8), new JPoint(2,7).distanceTo(new JPoint(0,0), new JPoint(0,5)), 1e-12);
		// When the segment collapses to one point, the result is the plain distance to that point,
		// 5.
		assertEquals(5, new JPoint(3,4).distanceTo(start, start), 1e-12);

		JPoint p = new JPoint(1,3).projection(start, end);
		assertEquals(1, p.getX(), 0);
		assertEquals(0, p.getY(), 0);
		// (5,3) lands at x = 5, past the end at x = 4, so there is no projection.
		assertNull(new JPoint(5,3).projection(start, end));
	}
}
