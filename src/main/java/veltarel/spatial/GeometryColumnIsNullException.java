/*
 * SpatialException subtype that always carries an empty message.
 */
package veltarel.spatial;

public class GeometryColumnIsNullException extends SpatialException {
	private static final long serialVersionUID = -1670155517206851021L;
	public GeometryColumnIsNullException() {
		super("");
	}
}
