package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * This exception says that a compound feature class with the name already exists.
 */

public class CompoundNameAlreadyExistsException extends VeltarelException {

	/**
	 * Creates a new CompoundNameAlreadyExistsException 
	 * @param message String with the error message.
	 */
  public CompoundNameAlreadyExistsException(String message)
  {
    // The argument becomes the exception message as is; callers pass an already formatted text.
    super(message);
  }

	private static final long serialVersionUID = -3924393063834902675L;

}
