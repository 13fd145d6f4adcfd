package veltarel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.junit.Test;

public class VeltarelExceptionCodeTest {

	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("Messages");

	@Test
	public void textIsFollowedByTheParameters() {
		assertEquals("ORA-20145:" + MESSAGES.getString("UnableToFindTopic") + "@TOPIC_A@42|@",
				VeltarelExceptionCode.getErrorMessage(20145, "TOPIC_A;42"));
	}

	@Test
	public void missingLabelTextHasAText() {
		String text = MESSAGES.getString("MissingLabelText");
		assertTrue(text.length() > 0);
		assertEquals("ORA-20212:" + text, VeltarelExceptionCode.getErrorMessage(20212));
	}
}
