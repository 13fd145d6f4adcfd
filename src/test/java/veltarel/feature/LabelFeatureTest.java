/*
 * Drives LabelFeature.calculateLabelAttributes with a hand-built TbLabelDef and a line or point
 * geometry. It then reads back the label point and orientation, and reads the private alignment
 * fields through reflection. The last test calls mirrorAlignment on its own.
 */
package veltarel.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import veltarel.dictionary.TbLabelDef;
import veltarel.spatial.JGeometry;
import veltarel.util.AngleUnit;
import veltarel.util.Direction;

/**
 * Label placement: point, orientation and alignment from a hand-made label definition.
 */
public class LabelFeatureTest {

	private static final AngleUnit RAD = AngleUnit.ANGLE_RADIANT_COUNTER_CLOCKWISE;

	/**
	 * Each test gets a fresh label on a plain FeatureClass built with a null argument.
	 */
	private static LabelFeature label() throws Exception {
		return new LabelFeature(new FeatureClass(null), 1);
	}

	/**
	 * Only the named arguments vary between tests. The definition's alignments are always Left and
	 * Bottom, which the readable case turns round.
	 */
	private static TbLabelDef labelDef(int position, double aoNorthing, double aoEasting, double roEasting,
			double orientation, int relative, int readable) {
		return new TbLabelDef(1, "select 'x' from dual", position, aoNorthing, aoEasting, 0, roEasting,
				orientation, relative, 0, null, 0, "", "", readable, "Left", "Bottom");
	}

	private static String field(LabelFeature lf, String name) throws Exception {
		Field f = LabelFeature.class.getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(lf);
	}

	/**
	 * Element info {1, 2, 1} is one line string of straight segments starting at the first
	 * ordinate. Gtype 2002 makes it 2D and 3002 makes it 3D.
	 */
	private static JGeometry line(int gtype, double[] ordinates) {
		return new JGeometry(new oracle.spatial.geometry.JGeometry(gtype, 0, new int[] {1, 2, 1}, ordinates));
	}

	@Test
	public void lineEndWithRelativeOffsetIsTurnedReadable() throws Exception {
		LabelFeature lf = label();
		// A line running west; the label sits at its end, 2 along the line (scale 1000).
		lf.calculateLabelAttributes(line(2002, new double[] {10, 0, 4, 0, 0, 0}), 1,
				labelDef(3, 0, 0, 2, 0, 1, 1), new Direction(RAD, 0), null);
		// The end (0, 0) moved 2 further west along the line gives (-2, 0). With readable set to 1
		// the expected orientation is 0, and Left/Bottom come back as Right/Top.
		assertArrayEquals(new double[] {-2, 0}, lf.getLabelPoint().getPoint(), 1e-9);
		assertEquals(0.0, lf.getOrientation(), 1e-6);
		assertEquals("Right", field(lf, "_horizontalAlignment"));
		assertEquals("Top", field(lf, "_verticalAlignment"));
	}

	@Test
	public void pointWithAbsoluteOffsetAndFixedOrientation() throws Exception {
		LabelFeature lf = label();
		lf.calculateLabelAttributes(new JGeometry(3, 4, 0), 1, labelDef(2, 2, 1, 0, 0.5, 0, 0),
				new Direction(RAD, 0), new Direction(RAD, Math.PI / 2));
		// Adding easting 1 to x 3 and northing 2 to y 4 gives (4, 6). With relative 0 the
		// orientation is the definition's 0.5, not the PI/2 direction passed last.
		assertArrayEquals(new double[] {4, 6}, lf.getLabelPoint().getPoint(), 1e-9);
		assertEquals(0.5, lf.getOrientation(), 1e-9);
	}

	@Test
	public void offset3DLabelKeepsTheOffset() throws Exception {
		LabelFeature lf = label();
		lf.calculateLabelAttributes(line(3002, new double[] {0, 0, 5, 10, 0, 5}), 1,
				labelDef(1, 2, 1, 0, 0, 1, 0), new Direction(RAD, 0), null);
		// Easting 1 and northing 2 from (0, 0, 5) give (1, 2), and the z of 5 is kept as the third
		// ordinate.
		assertArrayEquals(new double[] {1, 2, 5}, lf.getLabelPoint().getPoint(), 1e-9);
	}

	@Test
	public void mirrorAlignmentHalfTurn() throws Exception {
		LabelFeature lf = new LabelFeature(new FeatureClass(null), 1, "Baseline", "Left");
		// Baseline/Left turns into Capline/Right.
		lf.mirrorAlignment();
		assertEquals("Right", field(lf, "_horizontalAlignment"));
		assertEquals("Capline", field(lf, "_verticalAlignment"));
	}
}
