package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * Raised with a message text; the argument is stored as the exception message.
 */
public class NoEntryInGeomDefFoundException extends VeltarelException {

	/**
	 * Creates a new NoEntryInGeomDefFoundException
	 * @param message String with the error message.
	 */
  public NoEntryInGeomDefFoundException(String message)
  {
    super(message);
  }

	private static final long serialVersionUID = -5251078205250888329L;
}
