/*
 * Checks how a repeated data check binds a NULL value into a placeholder written inside quotes.
 */
package veltarel.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;

import veltarel.H2;

public class TBDataCheckTest {

	@Test
	public void nullValueOfAQuotedColumnIsBoundAsNull() throws Exception {
		H2.start();
		try {
			// '$NAME' is quoted in the check, and the row query returns NAME as NULL; the test
			// expects a VeltarelException and inspects its message.
			TBDataCheck.executeRepeatStmt("select 1 from dual where '$NAME' is null", "select cast(null as varchar2(10)) NAME from dual");
			fail("H2 makes no Oracle ARRAY");
		} catch (VeltarelException e) {
			// a check that fails for a row reports the check statement as it was bound
			assertFalse(e.getMessage(), e.getMessage().endsWith("where ? is null"));
		}
	}
}
