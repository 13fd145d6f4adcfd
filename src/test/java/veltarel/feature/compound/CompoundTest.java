/*
 * Feeds hand-made slave lines to TBLineString and TBSurface through subclasses whose getFeatures
 * returns the test's list, so no database is read. TBLineString.create is watched through an
 * overridden save that keeps the merged geometry and the error text. TBSurface's private
 * calculatePolygon is run by reflection, and its result is read from _geomPolygon.
 */
package veltarel.feature.compound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import veltarel.feature.Compound;
import veltarel.feature.FeatureClass;
import veltarel.management.PropertyFile;
import veltarel.spatial.JGeometry;
import veltarel.spatial.SlaveLine;
import veltarel.spatial.Spatial;

/**
 * Compound features built from hand-made slave lines: the line merge of TBLineString and the
 * ring building of TBSurface.
 */
public class CompoundTest {

	private static Compound compound(final char type) throws Exception {
		return new Compound(null) {
			public char getType() {
				return type;
			}
			public double getTolerance() {
				return 0.001;
			}
			public FeatureClass getSlaveClass() {
				return this;
			}
		};
	}

	/**
	 * The gtype is dims * 1000 + 2, so 2 gives 2002 and 3 gives 3002.
	 */
	private static SlaveLine line(long fid, int dims, double[] ordinates) {
		return new SlaveLine(fid, new JGeometry(new oracle.spatial.geometry.JGeometry(dims * 1000 + 2, 0,
				new int[] {1, 2, 1}, ordinates)));
	}

	/** The reason calculatePolygon gave in the last call of surface. */
	private static String[] reason;

	/** Runs the ring building of TBSurface on the given slave lines and returns the polygon. */
	private static oracle.spatial.geometry.JGeometry surface(final List lines) throws Exception {
		TBSurface s = new TBSurface(compound('S')) {
			protected List getFeatures(long fid) {
				return lines;
			}
		};
		Method m = TBSurface.class.getDeclaredMethod("calculatePolygon");
		m.setAccessible(true);
		reason = (String[]) m.invoke(s);
		Field f = TBSurface.class.getDeclaredField("_geomPolygon");
		f.setAccessible(true);
		return (oracle.spatial.geometry.JGeometry) f.get(s);
	}

	@Test
	public void lineStringMergesSlavesAndReportsTheRest() throws Exception {
		final List lines = new ArrayList();
		lines.add(line(1, 2, new double[] {0, 0, 1, 0}));
		lines.add(line(2, 2, new double[] {2, 0, 1, 0}));
		lines.add(line(3, 2, new double[] {5, 5, 6, 6}));
		final Object[] saved = new Object[2];
		new TBLineString(compound('I')) {
			protected List getFeatures(long fid) {
				return lines;
			}
			protected void save(oracle.spatial.geometry.JGeometry geom, long fid, String error) {
				saved[0] = geom;
				saved[1] = error;
			}
		}.create(7);
		assertEquals(2.0, new JGeometry((oracle.spatial.geometry.JGeometry) saved[0]).getLength(), 1e-9);
		assertEquals(PropertyFile.MESSAGES.getString("SlaveLineNotConnected") + "3", saved[1]);
	}

	@Test
	public void surfaceFromTwoLinesAndAnIsland() throws Exception {
		List lines = new ArrayList();
		lines.add(line(1, 2, new double[] {0, 0, 10, 0, 10, 10}));
		lines.add(line(2, 2, new double[] {0, 0, 0, 10, 10, 10}));
		lines.add(line(3, 2, new double[] {2, 2, 8, 2, 8, 8, 2, 8, 2, 2}));
		assertEquals(64.0, new JGeometry(surface(lines)).getArea(), 1e-9);
	}

	@Test
	public void surface3DHoleRunsAgainstOuterRing() throws Exception {
		List lines = new ArrayList();
		lines.add(line(1, 3, ring3D(new double[][] {{0, 0}, {10.3, 0.7}, {11.1, 9.9}, {0.4, 10.6}, {0, 0}})));
		lines.add(line(2, 3, ring3D(new double[][] {{2, 2}, {8, 2}, {8, 8}, {2, 8}, {2, 2}})));
		// The outer ring has five 3D vertices, which is fifteen ordinates, so the hole starts at
		// index 15. Its XY winding must differ from the outer ring's.
		double[] o = surface(lines).getOrdinatesArray();
		assertTrue(Spatial.isCCW(xy(o, 0)) != Spatial.isCCW(xy(o, 15)));
	}

	@Test(timeout = 10000)
	public void surfaceClosesWithinTolerance() throws Exception {
		List lines = new ArrayList();
		lines.add(line(1, 2, new double[] {0, 0, 10, 0}));
		lines.add(line(2, 2, new double[] {10, 0, 10, 10}));
		// The last end (0.0001, 0) misses the start (0, 0) by 0.0001, inside the 0.001 tolerance,
		// so the triangle closes with area 10 * 10 / 2 = 50. The timeout fails the test if ring
		// building has not finished within ten seconds.
		lines.add(line(3, 2, new double[] {10, 10, 0.0001, 0}));
		assertEquals(50.0, new JGeometry(surface(lines)).getArea(), 1e-3);
	}

	@Test
	public void onePointLineGivesAReason() throws Exception {
		List lines = new ArrayList();
		lines.add(line(1, 2, new double[] {0, 0, 10, 0}));
		lines.add(line(2, 2, new double[] {10, 0}));
		String invalid = PropertyFile.MESSAGES.getString("InvalidGeometryFound");
		// The reason is checked once with a valid line beside the one-point line, and once with
		// the one-point line alone via subList(1, 2).
		surface(lines);
		assertEquals(invalid, reason[0]);
		surface(lines.subList(1, 2));
		assertEquals(invalid, reason[0]);
	}

	/** A ring on a tilted plane at Swiss LV95 coordinates. */
	private static double[] ring3D(double[][] c) {
		// Each vertex gets z = 512.25 + 0.1 x + 0.2 y from its local coordinates, so all the
		// vertices lie on one sloping plane.
		double[] o = new double[c.length * 3];
		for (int i = 0; i < c.length; i++) {
			o[i * 3] = 2600000.125 + c[i][0];
			o[i * 3 + 1] = 1200000.375 + c[i][1];
			o[i * 3 + 2] = 512.25 + 0.1 * c[i][0] + 0.2 * c[i][1];
		}
		return o;
	}

	private static double[] xy(double[] o, int from) {
		// Reads exactly five vertices from the 3D ordinates starting at from and returns their ten
		// X and Y values.
		double[] r = new double[10];
		for (int i = 0; i < 5; i++) {
			r[i * 2] = o[from + i * 3];
			r[i * 2 + 1] = o[from + i * 3 + 1];
		}
		return r;
	}
}
