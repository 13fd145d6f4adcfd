/*
 * Pairs a feature id with its line string geometry, fixed at construction, as the element
 * mergeLineStrings works on.
 */
package veltarel.spatial;

/**
 * A slave line of a compound: its FID and its line string.
 */
public class SlaveLine {
	private long _fid;
	private JGeometry _lineString;

	public SlaveLine(long fid, JGeometry lineString) {
		_fid = fid;
		_lineString = lineString;
	}

	public long getFID() {
		return _fid;
	}

	public JGeometry getLineString() {
		return _lineString;
	}
}
