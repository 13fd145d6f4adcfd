/*
 * Checks that loading a network topology under a name that does not exist throws
 * TopologyException.
 */
package veltarel.topology.network;

import static org.junit.Assert.fail;

import org.junit.Test;

import veltarel.H2;
import veltarel.topology.TopologyException;

public class NetworkTopologyLoaderTest {

	@Test
	public void unknownNameFailsAgainOnTheSecondCall() throws Exception {
		H2.start();
		// The same call runs twice, and the second must fail as well rather than pass on state
		// left by the first.
		for (int i = 0; i < 2; i++) {
			try {
				NetworkTopologyLoader.setNetworkTopology("NO_SUCH_NET");
				fail("no error for an unknown topology, call " + (i + 1));
			} catch (TopologyException e) {
			}
		}
	}
}
