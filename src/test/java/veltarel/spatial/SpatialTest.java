/*
 * Checks that separate line strings merge into one ordered chain, and that ring orientation is
 * detected.
 */
package veltarel.spatial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SpatialTest {

	/**
	 * Wraps the ordinates in a 2D line-string geometry with SRID 0, tagged with the given fid.
	 */
	private static SlaveLine line(long fid, double[] ordinates) {
		return new SlaveLine(fid, new JGeometry(new oracle.spatial.geometry.JGeometry(2002, 0,
				new int[] {1,2,1}, ordinates)));
	}

	@Test
	public void mergeJoinsLinesOutOfOrderAndTurnsOneRound() {
		List<SlaveLine> lines = new ArrayList<SlaveLine>();
		lines.add(line(2, new double[] {1,0, 2,0}));
		lines.add(line(3, new double[] {3,0, 2,0}));   // reversed
		lines.add(line(1, new double[] {0,0, 1,0}));

		// The pieces arrive out of order and one runs backwards. The merge empties the list and
		// must reverse that piece to chain 0 to 3.
		JGeometry merged = Spatial.mergeLineStrings(lines, 0.01);

		assertTrue(lines.isEmpty());
		assertArrayEquals(new double[] {0,0, 1,0, 2,0, 3,0}, merged.getOrdinatesArray(), 1e-9);
		assertNull(JGeometry.concatenateGeometry(new ArrayList<JGeometry>(), 0.01));
	}

	@Test
	public void isCCW() {
		// The unit square walked right, up, then left is counterclockwise, and the reverse walk is
		// not.
		assertTrue(Spatial.isCCW(new double[] {0,0, 1,0, 1,1, 0,1, 0,0}));
		assertFalse(Spatial.isCCW(new double[] {0,0, 0,1, 1,1, 1,0, 0,0}));
	}
}
