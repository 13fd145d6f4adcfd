/*
 * Checks TbInfo's cache of TB_INFO rows on the shared H2 database, starting from the base rows the
 * setup scripts load.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbInfoTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void fillHashMapReadsTheBaseRows() throws Exception {
		TbInfo.fillHashMap();
		assertEquals("7.00.26", new TbInfo().readString(1001));
		assertEquals(2, new TbInfo().readNumberAsInt(1006));
		assertEquals("TBSYS", TbInfo.getTBSysName());
	}

	@Test
	public void cacheMissReloadsTheTableOrRaises20192() throws Exception {
		Statement st = H2.start().createStatement();
		try {
			// Inserted directly after the cache was filled, so readNumber can find id 4711 only by
			// reloading the table.
			st.execute("insert into TB_INFO (id, param, value_number) values (4711, 'H2_TEST', 0.25)");
		} finally {
			st.close();
		}
		assertEquals(0.25, new TbInfo().readNumber(4711), 0);
		try {
			// 4712 exists nowhere, so even after a reload the read raises ORA-20192 at the start
			// of the message.
			new TbInfo().readString(4712);
			fail();
		} catch (NoRowInTbInfoFoundException e) {
			assertEquals(0, e.getMessage().indexOf("ORA-20192"));
		}
	}
}
