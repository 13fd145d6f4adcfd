/*
 * Checks lookup of TbTopology by name, the ORA-20206 error for an unknown name, and that update
 * changes the stored values.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbTopologyTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void missingTopologyRaises20206() throws Exception {
		try {
			// The try covers both forName and getName, so either call may raise the error.
			TbTopology.forName("H2_NO_SUCH_TOPOLOGY").getName();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("ORA-20206:"));
		}
	}

	@Test
	public void createdTopologyIsFoundByNameWithQuote() throws Exception {
		TbTopology created = TbTopology.create("h2_o'neil_net", TbTopology.TOPOLOGY_TYPE_AREA, 0.5, 0.05, 0.1, 0.2);
		// The lookup ignores surrounding spaces and case and keeps the quote, while getName
		// returns the name as it was created.
		TbTopology found = TbTopology.forName(" H2_O'NEIL_NET ");
		assertEquals(created.getId(), found.getId());
		assertEquals("h2_o'neil_net", found.getName());
		assertEquals("A", found.getType());
		assertEquals(0.05, found.getSpatialTolerance(), 0);
		assertEquals(0.2, found.getPolyLinearize(), 0);
	}

	@Test
	public void updatedTopologyGivesTheNewValues() throws Exception {
		TbTopology topology = TbTopology.create("H2_UPDATED_NET", TbTopology.TOPOLOGY_TYPE_AREA, 0.5, 0.05, 0.1, 0.2);
		topology.update(0.7, 0.01, 0.1, 0.2);
		// The first numeric argument of create and update is the point snap.
		assertEquals(0.7, topology.getPointSnap(), 0);
	}
}
