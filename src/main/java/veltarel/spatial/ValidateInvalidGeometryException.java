/*
 * Exception carrying only a message, passed on to the VeltarelException constructor.
 */
package veltarel.spatial;

import veltarel.util.VeltarelException;

public class ValidateInvalidGeometryException extends VeltarelException {

	private static final long serialVersionUID = 8413044872766054985L;

	public ValidateInvalidGeometryException(String msg) {
		super(msg);
	}

	
}
