/*
 * Checks that Fid.resetUfidSequence moves the fid sequence past the highest fid stored in TB_UFID.
 */
package veltarel.management;

import static org.junit.Assert.assertEquals;

import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class FidTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void resetMovesTheSequenceToTheHighestFid() throws Exception {
		Statement st = H2.start().createStatement();
		try {
			st.execute("insert into TB_UFID (fid, f_class_id) values (100, 1)");
		} finally {
			st.close();
		}
		Fid.getNextFid();
		Fid.resetUfidSequence();
		// With 100 as the highest stored fid, the next two values after the reset are 101 and 102.
		assertEquals(101, Fid.getNextFid());
		assertEquals(102, Fid.getNextFid());
	}
}
