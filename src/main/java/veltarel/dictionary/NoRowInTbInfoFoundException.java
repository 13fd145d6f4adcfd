package veltarel.dictionary;

import veltarel.util.VeltarelException;

public class NoRowInTbInfoFoundException extends VeltarelException {

	/**
	 * Creates a new NoRowInTbInfoFoundException
	 * @param message String with the error message.
	 */
  public NoRowInTbInfoFoundException(String message)
  {
    // The argument becomes the whole exception message text.
    super(message);
  }

	private static final long serialVersionUID = 2768707129656234557L;

}
