/*
 * Checks that topology definitions are stored per topology and that getDefinitions filters them by
 * type.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbTopologyDefTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void definitionsOfATopologyAreLoadedById() throws Exception {
		TbTopology topology = TbTopology.create("H2_DEF_NET", TbTopology.TOPOLOGY_TYPE_NETWORK, 0, 0, 0, 0);
		TbTopologyDef.create(topology, 4242, "CABLE_ID", "CABLE_ID = 'ETNB'", "line");
		TbTopologyDef.create(topology, 4243, null, null, "point");
		// Asked for LINE in upper case, only the definition created with type line comes back; the
		// point definition with null fields is left out.
		TbTopologyDef[] defs = topology.getDefinitions(new String[] { "LINE" });
		assertEquals(1, defs.length);
		assertEquals(4242, defs[0].getFeatureClassId());
		assertEquals("CABLE_ID", defs[0].getAddFields());
		assertEquals("CABLE_ID = 'ETNB'", defs[0].getAddStatement());
	}
}
