package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * This exception says that a Feature class name already exists.
 */

public class FeatureClassNameAlreadyExistsException extends VeltarelException {

	/**
	 * Creates a new FeatureClassNameAlreadyExistsException
	 * @param className String with the error message.
	 */
  public FeatureClassNameAlreadyExistsException(String className)
  {
    // The argument becomes the exception message as is, not a bare class name.
    super(className);
  }

	private static final long serialVersionUID = -4302138088803673012L;



}
