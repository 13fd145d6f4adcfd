/*
 * Checks the message text built for error code 20145 from the Messages bundle and a parameter
 * string.
 */
package veltarel.util;

import static org.junit.Assert.assertEquals;

import java.util.ResourceBundle;

import org.junit.Test;

public class VeltarelExceptionCodeTest {

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("Messages");

	@Test
	public void textIsFollowedByTheParameters() {
		// The expected form is "ORA-", the code, a colon and the bundle text, then each
		// ';'-separated parameter preceded by '@', closed by "|@".
		assertEquals("ORA-20145:" + MESSAGES.getString("UnableToFindTopic") + "@TOPIC_A@42|@",
				VeltarelExceptionCode.getErrorMessage(20145, "TOPIC_A;42"));
	}
}
