/*
 * Management exception about a trigger, carrying only a message string.
 */
package veltarel.feature.table;

import veltarel.management.ManagementException;

public class InvalidTriggerException extends ManagementException {

	private static final long serialVersionUID = -1264717348863970077L;

	public InvalidTriggerException(String string) {
		super(string);
	}

}
