/*
 * Checks the geometry that AlignedDimension and OrthogonalDimension build from _start, _end and an
 * offset point. The package fields are set directly, and the private calculateAbscissaPoint and
 * _startOrdinate are reached by reflection.
 */
package veltarel.feature.dimension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

import veltarel.feature.DimensionFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.spatial.JPoint;
import veltarel.spatial.JPoint3D;

/**
 * Geometry of aligned and orthogonal dimensions.
 */
public class DimensionTest {

	/**
	 * The getDimensions override decides whether the dimension writes 2D or 3D ordinates.
	 */
	private static FeatureClass lineClass(final int dims) throws Exception {
		return new FeatureClass(null) {
			public int getDimensions() {
				return dims;
			}
		};
	}

	@Test
	public void alignedAbscissaAndHelpLines() throws Exception {
		AlignedDimension d = new AlignedDimension(null);
		d._FeatureClassLine = lineClass(2);
		d._start = new JPoint(0, 0);
		d._end = new JPoint(10, 0);
		d.calculateOffset(new JPoint(5, -2));
		d.createAbscissaGeometry();
		d.createHelpLines();
		// The offset point (5, -2) moves the 0 to 10 baseline to y = -2. Each help line runs from
		// its end point down to that baseline.
		assertArrayEquals(new double[] {0, -2, 10, -2}, d._abscissa.getOrdinatesArray(), 1e-9);
		assertArrayEquals(new double[] {0, 0, 0, -2}, d._helpLineStart.getOrdinatesArray(), 1e-9);
		assertArrayEquals(new double[] {10, 0, 10, -2}, d._helpLineEnd.getOrdinatesArray(), 1e-9);
	}

	@Test
	public void orthogonalAbscissa3D() throws Exception {
		OrthogonalDimension d = new OrthogonalDimension(null);
		d._FeatureClassLine = lineClass(3);
		d._start = new JPoint3D(0, 0, 1);
		d._end = new JPoint3D(10, 0, 2);
		d.createAbscissaGeometry();
		// Without calculateOffset the abscissa joins start and end and keeps their z values 1 and
		// 2.
		assertArrayEquals(new double[] {0, 0, 1, 10, 0, 2}, d._abscissa.getOrdinatesArray(), 1e-9);
	}

	@Test
	public void orthogonalFootOnSlopingAbscissa() throws Exception {
		OrthogonalDimension d = new OrthogonalDimension(new DimensionFeatureClass(null) {
			public int getDimensions() {
				return 3;
			}
		});
		d._start = new JPoint3D(0, 0, 0);
		d._end = new JPoint3D(10, 0, 10);
		d.calculateOffset(new JPoint3D(5, 3, 0));
		Method m = OrthogonalDimension.class.getDeclaredMethod("calculateAbscissaPoint");
		m.setAccessible(true);
		m.invoke(d);
		Field f = OrthogonalDimension.class.getDeclaredField("_startOrdinate");
		f.setAccessible(true);
		JPoint foot = (JPoint) f.get(d);
		// The offset point (5, 3, 0) is dropped onto the sloping line from (0, 0, 0) to (10, 0,
		// 10), and the foot is expected at x 5, y 0.
		assertEquals(5.0, foot.getX(), 1e-9);
		assertEquals(0.0, foot.getY(), 1e-9);
	}

	@Test
	public void offsetPointOnEndAfterAnother() {
		OrthogonalDimension d = new OrthogonalDimension(null);
		d._start = new JPoint(0, 0);
		d._end = new JPoint(10, 0);
		d.calculateOffset(new JPoint(5, 3));
		d.calculateOffset(new JPoint(10, 0));
		// The second call, made with the end point itself, replaces the first offset of 3.
		assertEquals(0.0, d._offset, 1e-9);
		assertEquals(10.0, d._sO, 1e-9);
	}
}
