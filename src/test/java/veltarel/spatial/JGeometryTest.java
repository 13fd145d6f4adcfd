/*
 * Checks the veltarel geometry wrapper on a square with a hole, a half disk, a half-circle line
 * and a line with a near-duplicate vertex. It covers segment lists, ring counts, signed and net
 * areas, removing and re-adding holes, linearization and purification.
 */
package veltarel.spatial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class JGeometryTest {

	private static JGeometry geom(int gtype, int[] elemInfo, double[] ordinates) {
		return new JGeometry(new oracle.spatial.geometry.JGeometry(gtype, 0, elemInfo, ordinates));
	}

	@Test
	public void polygonRingsHolesAreaAndCentre() throws Exception {
		// A 10 x 10 square with a clockwise 2 x 2 hole.
		JGeometry p = geom(2003, new int[] {1,1003,1, 11,2003,1},
				new double[] {0,0, 10,0, 10,10, 0,10, 0,0,  2,2, 2,4, 4,4, 4,2, 2,2});
		List<List<Object>> rings = p.getSegments();
		assertEquals(2, rings.size());
		assertEquals(4, rings.get(0).size());
		assertEquals(4, rings.get(1).size());
		assertEquals(2, p.getNumberRings());
		// 100 for the outer square minus 4 for the hole.
		assertEquals(96, p.getArea(), 1e-9);

		// The hole is stored clockwise, so read as stored its signed area is -4; passing true
		// orients it and gives +4.
		assertEquals(-4, p.getRingAt(1, false).getArea(), 1e-9);
		assertEquals(4, p.getRingAt(1, true).getArea(), 1e-9);

		JGeometry outer = p.removeHoles();
		assertArrayEquals(new int[] {1,1003,1}, outer.getElemInfo());
		assertEquals(100, outer.getArea(), 1e-9);
		// addHoles returns a library geometry, so it is wrapped again; the hole goes back at
		// ordinate 11.
		JGeometry again = new JGeometry(outer.addHoles(new oracle.spatial.geometry.JGeometry[] {p.getRingAt(1, false)}));
		assertArrayEquals(new int[] {1,1003,1, 11,2003,1}, again.getElemInfo());
		assertEquals(96, again.getArea(), 1e-9);

		oracle.spatial.geometry.JGeometry.Point centre = p.getMidPoint();
		assertEquals(5, centre.getX(), 1e-9);
		assertEquals(5, centre.getY(), 1e-9);

		// Half disk of radius 1: an arc from (2,0) over (1,1) to (0,0), closed by a straight edge.
		JGeometry halfDisk = geom(2003, new int[] {1,1005,2, 1,2,2, 5,2,1}, new double[] {2,0, 1,1, 0,0, 2,0});
		assertEquals(2, halfDisk.getSegments().get(0).size());
		assertEquals(Math.PI / 2, halfDisk.getArea(), 1e-9);
	}

	@Test
	public void arcLengthLinearizeAndMidPoint() {
		// Half circle of radius 1 from (0,0) over (1,1) to (2,0); its sagitta is 1.
		JGeometry arc = geom(2002, new int[] {1,2,2}, new double[] {0,0, 1,1, 2,0});
		assertTrue(arc.getSegments().get(0).get(0) instanceof JGeometry.ArcSegment);
		assertEquals(Math.PI, arc.getLength(), 1e-9);
		assertEquals(1, arc.getMidPoint().getY(), 1e-12);

		// With 0.5, below the sagitta of 1, the length stays π; with 2 the arc becomes two chords
		// through its three points, each √2 long.
		assertEquals(Math.PI, arc.linearize(0.5).getLength(), 1e-9);
		JGeometry flat = arc.linearize(2);
		assertArrayEquals(new int[] {1,2,1}, flat.getElemInfo());
		assertEquals(2 * Math.sqrt(2), flat.getLength(), 1e-9);
		oracle.spatial.geometry.JGeometry.Point mid = flat.getMidPoint();
		assertEquals(0.5, mid.getX(), 1e-12);
		assertEquals(0.5, mid.getY(), 1e-12);
	}

	@Test
	public void purifyMergesShortSegment() {
		JGeometry line = geom(2002, new int[] {1,2,1}, new double[] {0,0, 5,0, 5.0001,0, 10,0});
		// The 0.0001 step to (5.0001,0) is under the 0.001 tolerance, so that vertex goes and the
		// length stays 10.
		JGeometry clean = line.purify(0.001);
		assertArrayEquals(new double[] {0,0, 5,0, 10,0}, clean.getOrdinatesArray(), 0);
		assertEquals(10, clean.getLength2D(), 1e-12);
	}
}
