package veltarel.util;

/**
 * Base class for Veltarel specific checked exceptions.
 *
 */
public class VeltarelException extends Exception {
	private static final long serialVersionUID = -6767645859252895291L;

	/**
	 * Constructor.
	 * 
	 * @param msg error message.
	 */
	public VeltarelException(String msg) {
		super(msg);
	}
	
	public VeltarelException(Exception e) {
		// Keeps only the message; e is not attached as the cause. A null e throws
		// NullPointerException.
		super(e.getMessage());
	}

}
