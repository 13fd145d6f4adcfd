package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * This exception says that a Feature class name already exists.
 */

public class FeatureClassNameAlreadyExistsException extends VeltarelException {

	/**
	 * Creates a new FeatureClassNameAlreadyExistsException
	 * @param message String with the error message.
	 */
  public FeatureClassNameAlreadyExistsException(String message)
  {
    // The argument becomes the exception message as is, not a bare class name.
    super(message);
  }

	private static final long serialVersionUID = -4302138088803673012L;



}
