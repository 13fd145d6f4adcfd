package veltarel.dictionary;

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
			TbTopology.forName("H2_NO_SUCH_TOPOLOGY").getName();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("ORA-20206:"));
		}
	}
}
