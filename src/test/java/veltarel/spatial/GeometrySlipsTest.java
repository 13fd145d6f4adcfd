/*
 * Checks the veltarel geometry wrapper, its arc segments, JLine, JPoint, JCircle and Real.round on
 * small hand-built inputs, so each expected value can be worked out from the coordinates.
 * Geometries come from geom, which wraps a library geometry built from a full SDO gtype, literal
 * element info and ordinates with SRID 0. polygon3DWithHole builds new arrays on every call, so no
 * test sees another test's changes.
 */
package veltarel.spatial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import veltarel.math.Real;

/**
 * Slips of the geometry model (veltarel.spatial.JGeometry, Real) on hand-made input.
 */
public class GeometrySlipsTest {

	/**
	 * The gtype's thousands digit sets how many ordinates make one vertex, so 3003 means three per
	 * vertex.
	 */
	private static JGeometry geom(int gtype, int[] elemInfo, double[] ordinates) {
		return new JGeometry(new oracle.spatial.geometry.JGeometry(gtype, 0, elemInfo, ordinates));
	}

	/** A 3D square with a square hole, both in z = 5. */
	private static JGeometry polygon3DWithHole() {
		// The exterior ring starts at ordinate 1 and the hole at ordinate 16, right after the
		// outer ring's five xyz vertices (15 values).
		return geom(3003, new int[] {1, 1003, 1, 16, 2003, 1}, new double[] {
				0, 0, 5, 10, 0, 5, 10, 10, 5, 0, 10, 5, 0, 0, 5,
				2, 2, 5, 2, 8, 5, 8, 8, 5, 8, 2, 5, 2, 2, 5});
	}

	@Test
	public void ring3DEndsBeforeTheHole() {
		JGeometry g = polygon3DWithHole();
		// Both rings are closed with five vertices, so each has four edges; the outer ring must
		// end at ordinate 15 and not take in the hole's vertices.
		assertEquals(4, g.getSegments().get(0).size());
		assertEquals(4, g.getSegments().get(1).size());
	}

	@Test
	public void multilineLength() {
		// (0,0)-(3,4) is 5 long and (10,0)-(10,2) is 2, so the total is 7; the gap of about 8.06
		// from (3,4) to (10,0) must not count.
		JGeometry g = geom(2006, new int[] {1, 2, 1, 5, 2, 1}, new double[] {0, 0, 3, 4, 10, 0, 10, 2});
		assertEquals(7.0, g.getLength(), 1e-9);
	}

	@Test
	public void rebuilds3DStayThreeDimensional() {
		JGeometry noHoles = polygon3DWithHole().removeHoles();
		// removeHoles keeps the outer ring, 5 vertices x 3 = 15 ordinates; purify at 0.001 keeps
		// all 10 vertices x 3 = 30, and neither result may drop to 2D.
		assertEquals(3, noHoles.getDimensions());
		assertEquals(15, noHoles.getOrdinatesArray().length);
		JGeometry purified = polygon3DWithHole().purify(0.001);
		assertEquals(3, purified.getDimensions());
		assertEquals(30, purified.getOrdinatesArray().length);
	}

	@Test
	public void arcTurningLeftAcrossNorthIsCCW() throws Exception {
		double s = Math.sin(Math.toRadians(10)), c = Math.cos(Math.toRadians(10));
		// ArcSegment is an inner class, so it is created through an enclosing geometry, here a
		// point at the origin.
		JGeometry g = new JGeometry(0, 0, 0);
		// Chord bearings 10 degrees, then 350 degrees.
		JGeometry.ArcSegment arc = g.new ArcSegment(new JPoint(0, 0), new JPoint(s, c), new JPoint(0, 2 * c));
		// The bearing change is 350 - 10 = 340 degrees, which as a turn is -20, a left turn, so
		// the arc from (0,0) through (s,c) to (0,2c) runs counter-clockwise.
		assertTrue(arc.isCCW());
	}

	@Test
	public void flatArcAcrossAngleZeroIsLinearized() {
		double a = Math.toRadians(0.5);
		// The points lie on the circle of radius 100 about the origin at -0.5, 0 and +0.5 degrees,
		// so the start angle is 359.5 and the arc passes angle zero; its sagitta, 100·(1 - cos
		// 0.5°) ≈ 0.0038, is below the 0.01 tolerance.
		JGeometry g = geom(2002, new int[] {1, 2, 2}, new double[] {
				100 * Math.cos(a), -100 * Math.sin(a), 100, 0, 100 * Math.cos(a), 100 * Math.sin(a)});
		assertFalse(g.linearize(0.01).hasCircularArcs());
	}

	@Test
	public void compoundLineLeftWithOneStraightElement() {
		// The last triplet is a pseudo triplet without ordinates of its own.
		JGeometry g = geom(2002, new int[] {1, 4, 2, 1, 2, 1, 5, 2, 2}, new double[] {0, 0, 3, 4});
		// Only (0,0)-(3,4) counts, 5 long; the arc triplet's offset 5 lies past the four
		// ordinates.
		assertEquals(5.0, g.getLength(), 1e-9);
	}

	@Test
	public void disjointPolygonsWrittenOnce() {
		double[] o = new double[30];
		for (int k = 0; k < 3; k++) {
			double x = 20 * k;
			double[] sq = {x, 0, x + 10, 0, x + 10, 10, x, 10, x, 0};
			System.arraycopy(sq, 0, o, 10 * k, 10);
		}
		// Three 10 x 10 squares lie 20 apart at ordinates 1, 11 and 21, none inside another; 30
		// ordinates out means every ring is written exactly once.
		JGeometry g = geom(2007, new int[] {1, 1003, 1, 11, 1003, 1, 21, 1003, 1}, o);
		assertEquals(30, g.removePolygonAsInnerring().getOrdinatesArray().length);
	}

	@Test
	public void roundKeepsLargeCoordinates() {
		// With -3 the value keeps three decimals even though it has seven integer digits.
		assertEquals(2600000.123, Real.round(2600000.1234, -3), 1e-6);
	}

	@Test
	public void ringAtOnTiltedRealCoordinates() {
		double x0 = 2600000.125, y0 = 1200000.375;
		// The offsets run counter-clockwise in x,y around a base near 2.6e6 and 1.2e6, with z on a
		// tilted plane.
		double[][] c = {{0, 0}, {10.3, 0.7}, {11.1, 9.9}, {0.4, 10.6}, {0, 0}};
		double[] o = new double[15];
		for (int i = 0; i < 5; i++) {
			o[i * 3] = x0 + c[i][0];
			o[i * 3 + 1] = y0 + c[i][1];
			o[i * 3 + 2] = 512.25 + 0.1 * c[i][0] + 0.2 * c[i][1];
		}
		JGeometry ring = geom(3003, new int[] {1, 1003, 1}, o).getRingAt(0, true);
		// 5 vertices x 3 = 15: at these magnitudes, orienting the ring must neither drop nor add a
		// vertex.
		assertEquals(15, ring.getOrdinatesArray().length);
	}

	@Test
	public void verticalLineMeetsCircleAtItsOwnX() {
		// x = 3 meets the circle of radius 5 where y² = 25 - 9 = 16, at y = ±4; the order is not
		// fixed, hence the absolute value.
		JPoint[] p = new JLine(new JPoint(3, -9), new JPoint(3, 9)).intersection(new JCircle(0, 0, 5));
		assertEquals(2, p.length);
		assertEquals(3, p[0].getX(), 1e-9);
		assertEquals(4, Math.abs(p[0].getY()), 1e-9);
	}

	@Test
	public void lineMeetsArcOnBothSidesOfAngleZero() throws Exception {
		// Counter-clockwise from 90 degrees through 180 to 45; y = 0.5 meets it at 150 and 30.
		double r = Math.sqrt(0.5);
		JGeometry.ArcSegment a = new JGeometry(0, 0, 0).new ArcSegment(new JPoint(0, 1), new JPoint(-1, 0), new JPoint(r, r));
		// The 30-degree point (0.866, 0.5) is reached only after the arc passes (1,0), as 390
		// degrees.
		assertEquals(2, new JLine(new JPoint(-2, 0.5), new JPoint(2, 0.5)).intersection(a).length);
	}

	@Test
	public void distanceToArcAlongTheRadius() throws Exception {
		JGeometry.ArcSegment a = new JGeometry(0, 0, 0).new ArcSegment(new JPoint(2, 0), new JPoint(0, 2), new JPoint(-2, 0));
		// This is the upper half of the radius-2 circle about the origin; (3,3) lies at 45
		// degrees, inside the sweep, √18 ≈ 4.243 from the centre, so it is 2.243 from the arc.
		assertEquals(Math.sqrt(18) - 2, new JPoint(3, 3).distanceTo(a), 1e-9);
	}

	@Test
	public void tangentOnArcIsPerpendicularToRadius() throws Exception {
		double x = Math.sqrt(3), y = 1;
		// (√3, 1) lies on that circle at 30 degrees (3 + 1 = 4); the tangent, from its first point
		// to its last, must have a zero dot product with that radius vector.
		JGeometry t = geom(2002, new int[] {1, 2, 2}, new double[] {2, 0, 0, 2, -2, 0}).getTangentProjected(x, y, 0.001);
		double[] f = t.getFirstPoint(), l = t.getLastPoint();
		assertEquals(0, (l[0] - f[0]) * x + (l[1] - f[1]) * y, 1e-9);
	}

	@Test
	public void ringInsideOnePolygonBecomesItsHole() throws Exception {
		JGeometry g = geom(2007, new int[] {1, 1003, 1, 11, 1003, 1, 21, 1003, 1}, new double[] {
				0, 0, 10, 0, 10, 10, 0, 10, 0, 0, 20, 0, 30, 0, 30, 10, 20, 10, 20, 0, 2, 2, 8, 2, 8, 8, 2, 8, 2, 2});
		JGeometry r = g.removePolygonAsInnerring();
		// The third ring, the square from 2 to 8, lies inside the first, so it becomes a 2003 hole
		// at ordinate 11 and the second square moves to 21; the area is 100 - 36 + 100 = 164.
		assertArrayEquals(new int[] {1, 1003, 1, 11, 2003, 1, 21, 1003, 1}, r.getElemInfo());
		assertEquals(164, r.getArea(), 1e-9);
	}

	@Test
	public void multilinePurifiedAndLinearized() {
		// The line (0,0)-(3,4) is 5 long; the arc through (10,0), (12,2), (14,0) is a half circle
		// of radius 2 about (12,0), 2π long, and both operations must keep it whole.
		JGeometry g = geom(2006, new int[] {1, 2, 1, 5, 2, 2}, new double[] {0, 0, 3, 4, 10, 0, 12, 2, 14, 0});
		assertEquals(5 + 2 * Math.PI, g.purify(0.001).getLength(), 1e-9);
		assertEquals(5 + 2 * Math.PI, g.linearize(0.001).getLength(), 1e-9);
	}

	@Test
	public void ringAt3DReversedKeepsItsPoints() {
		// The first corner is reflex, so the ring seen on its own plane runs clockwise.
		JGeometry g = geom(3003, new int[] {1, 1003, 1},
				new double[] {2, 1, 5, 1, 1, 5, 1, 2, 5, 0, 2, 5, 0, 0, 5, 2, 0, 5, 2, 1, 5});
		// In x,y the shoelace sum is +6, but the turn at the first corner (1,1) is clockwise
		// (cross product -1); the expected ring is the input read backwards from (2,1), keeping
		// all seven vertices.
		assertArrayEquals(new double[] {2, 1, 5, 2, 0, 5, 0, 0, 5, 0, 2, 5, 1, 2, 5, 1, 1, 5, 2, 1, 5},
				g.getRingAt(0, true).getOrdinatesArray(), 1e-9);
	}

	@Test
	public void area3DHoleIsSubtracted() throws Exception {
		// The 10 x 10 outer square gives 100, and the 6 x 6 hole from (2,2) to (8,8) takes away
		// 36.
		assertEquals(64.0, polygon3DWithHole().getArea(), 1e-9);
	}
}
