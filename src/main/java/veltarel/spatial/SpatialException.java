/*
 * Exception type for the spatial package, built from a message or wrapping another exception
 * through VeltarelException's constructors.
 */
package veltarel.spatial;

import veltarel.util.VeltarelException;

/**
 * An exception raised by the spatial classes.
 */
public class SpatialException extends VeltarelException {
	private static final long serialVersionUID = 1L;

	public SpatialException(String message) {
		super(message);
	}

	public SpatialException(Exception e) {
		super(e);
	}
}
