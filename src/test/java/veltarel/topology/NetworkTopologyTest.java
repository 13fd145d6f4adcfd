/*
 * Checks that removing one feature's circuit connections leaves the other features' rows in the
 * topology's edge table. The test registers topology 9401 in TB_TOPOLOGY, creates its table with
 * the suffix _etbt, adds rows for fids 7 and 8 of class 5, and removes fid 7.
 */
package veltarel.topology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;

public class NetworkTopologyTest {

	/** The delete trigger's target removes the rows of that one feature from the topology's table. */
	@Test
	public void unFillCircuitConnectDeletesTheFeaturesRows() throws Exception {
		Statement stmt = H2.start().createStatement();
		stmt.executeUpdate("INSERT INTO TB_TOPOLOGY (ID, NAME, TYPE, POINT_SNAP, INITIALIZED) VALUES (9401, 'H2_UNFILL_NET', 'N', 0.1, 1)");
		stmt.executeUpdate("CREATE TABLE H2_UNFILL_NET_etbt (F_CLASS_ID NUMBER(10), FID NUMBER(10), CONN_F_CLASS_ID NUMBER(10), CONN_FID NUMBER(10), COST NUMBER)");
		stmt.executeUpdate("INSERT INTO H2_UNFILL_NET_etbt VALUES (5, 7, 6, 1, NULL)");
		stmt.executeUpdate("INSERT INTO H2_UNFILL_NET_etbt VALUES (5, 8, 6, 1, NULL)");
		// The name is given in lower case, while the table was created unquoted and so has an
		// upper-case name; afterwards only fid 8 may remain.
		NetworkTopology.unFillCircuitConnect("h2_unfill_net", 5, 7);
		ResultSet rs = stmt.executeQuery("SELECT FID FROM H2_UNFILL_NET_etbt");
		assertTrue(rs.next());
		assertEquals(8, rs.getInt(1));
		assertFalse(rs.next());
		stmt.close();
	}
}
