/*
 * Checks TbCompound on the shared H2 database. New compounds get consecutive ids, a compound is
 * found by either member, and a class already in a compound is refused with ORA-20150.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbCompoundTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void insertCompoundReturnsTheNewRowsId() throws Exception {
		TbCompound compounds = new TbCompound();
		int first = compounds.insertCompound(7401, 7402);
		// Two inserts in a row are expected to yield ids exactly one apart.
		assertEquals(first + 1, compounds.insertCompound(7403, 7404));
		assertTrue(compounds.compoundNameExists(7402));
		// Deleting by the second member removes the whole row, so the first member is no longer
		// found either.
		compounds.deleteCompound(7402);
		assertFalse(compounds.compoundNameExists(7401));
		assertTrue(compounds.compoundNameExists(7403));
	}

	@Test
	public void classInAnotherCompoundRaises20150() throws Exception {
		TbCompound compounds = new TbCompound();
		compounds.insertCompound(7411, 7412);
		try {
			compounds.insertCompound(7413, 7411);
			fail();
		} catch (CompoundNameAlreadyExistsException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-20150") && e.getMessage().indexOf("7411") > 0);
		}
		// The refused insert leaves no row for 7413.
		assertFalse(compounds.compoundNameExists(7413));
	}
}
