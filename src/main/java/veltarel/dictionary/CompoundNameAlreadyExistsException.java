package veltarel.dictionary;

import veltarel.util.VeltarelException;

/**
 * This exception says that a compound feature class with the name already exists.
 */

public class CompoundNameAlreadyExistsException extends VeltarelException {

	/**
	 * Creates a new CompoundNameAlreadyExistsException 
	 * @param datatype String with the error message.
	 */
  public CompoundNameAlreadyExistsException(String datatype)
  {
    // The argument becomes the exception message as is; callers pass an already formatted text.
    super(datatype);
  }

	private static final long serialVersionUID = -3924393063834902675L;

}
