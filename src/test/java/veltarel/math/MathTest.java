/*
 * Checks Plane projection from 3D to 2D and back, and TBMath azimuths measured clockwise from
 * north.
 */
package veltarel.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import veltarel.spatial.JPoint;
import veltarel.util.AngleUnit;
import veltarel.util.Direction;
import veltarel.util.EqualPointsException;
import veltarel.util.TBPoint;

public class MathTest {

	@Test
	public void planeMapsPointsTo2DAndBack() {
		// The plane z = x, built from the first three vertices of a ring.
		double[] ring = {0,0,0, 1,0,1, 0,1,0, 0,0,0};
		Plane plane = new Plane(ring);
		// (5, -3, 5) has z = x and lies on the plane. (5, -3, 4) is 1 off, so to2D returns null
		// for it.
		assertTrue(plane.isOn(new double[] {5,-3,5}, 1e-9));
		assertFalse(plane.isOn(new double[] {5,-3,4}, 1e-9));
		assertNull(plane.to2D(new double[] {5,-3,4}, 1e-9));
		double[] uv = plane.to2DArray(ring, 1e-9, 4);
		// The first edge, from (0, 0, 0) to (1, 0, 1), is sqrt(2) long and must keep that length
		// in 2D.
		assertEquals(Math.sqrt(2), Math.hypot(uv[2] - uv[0], uv[3] - uv[1]), 1e-12);
		assertArrayEquals(ring, plane.to3DArray(uv, 4), 1e-12);

		// A horizontal plane at z = 5 given by origin and a normal that is not of unit length.
		Plane flat = new Plane(new double[] {1,1,5}, new Vector3d(0,0,2));
		// Relative to the origin (1, 1, 5), the point (3, 4, 5) maps to (2, 3).
		assertArrayEquals(new double[] {2,3}, flat.to2D(new double[] {3,4,5}, 1e-9), 1e-12);
		assertArrayEquals(new double[] {3,4,5}, flat.to3D(new double[] {2,3}), 1e-12);
	}

	@Test
	public void azimuthIsClockwiseFromNorth() throws Exception {
		// North is +y, so (1, 1) lies at PI/4, (0, -1) due south at PI, and (-1, 0) due west at 3
		// PI / 2.
		assertEquals(Math.PI / 4, TBMath.Azimut(new TBPoint(0,0), new TBPoint(1,1)), 1e-12);
		assertEquals(Math.PI, TBMath.Azimut(new TBPoint(0,0), new TBPoint(0,-1)), 1e-12);
		assertEquals(3 * Math.PI / 2, TBMath.Azimut(new TBPoint(0,0), new TBPoint(-1,0)), 1e-12);
		Direction gon = TBMath.azimuth(new JPoint(0,0), new JPoint(1,1),
				new Direction(AngleUnit.ANGLE_GON_CLOCKWISE, 0, Direction.NORTH));
		// A full turn is 400 gon, so the north-east azimuth is 50 gon.
		assertEquals(50, gon.getValue(), 1e-9);
	}

	@Test(expected = EqualPointsException.class)
	public void azimuthOfEqualPointsFails() throws Exception {
		TBMath.Azimut(new TBPoint(1,1), new TBPoint(1,1));
	}
}
