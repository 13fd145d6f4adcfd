/*
 * Management exception raised with an identifier's text as its message.
 */
package veltarel.feature.table;

import veltarel.management.ManagementException;

public class InvalidIdentifierException extends ManagementException {

	private static final long serialVersionUID = -2777998827446466931L;

	public InvalidIdentifierException(String identifierString) {
		super(identifierString);
	}
}
