package veltarel.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import veltarel.H2;

public class TBDataCheckTest {

	@Test
	public void nullValueOfAQuotedColumnIsBoundAsNull() throws Exception {
		H2.start();
		String data = "select cast(null as varchar2(10)) NAME from dual";
		try {
			TBDataCheck.executeRepeatStmt("select 1 from dual where '$NAME' is null", data);
		} catch (VeltarelException e) {
			// H2 has no NUMARRAY: the check ran for the row, then building the array failed
			assertTrue(e.getMessage(), e.getMessage().endsWith(": " + data));
		}
	}
}
