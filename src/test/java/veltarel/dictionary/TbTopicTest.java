/*
 * Checks, on the shared H2 database, that a topic can be created under a parent and that an
 * unknown parent is refused with ORA-20145. It also checks that dropping a topic removes its whole
 * subtree.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;
import veltarel.util.VeltarelException;

public class TbTopicTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	private static int parentOf(String name) throws Exception {
		// nvl turns a root topic's NULL parent into 0, and a missing topic gives -1, so the two
		// cases stay distinct.
		PreparedStatement st = H2.start().prepareStatement("select nvl(topic_id, 0) from TB_TOPIC where name = ?");
		try {
			st.setString(1, name);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			st.close();
		}
	}

	@Test
	public void createsTopicUnderExistingParent() throws Exception {
		int parent = new TbTopic("H2_CREATE_ROADS", true).getId();
		// The lower-case name is expected to be stored upper-case, since it is found as
		// H2_CREATE_MAIN.
		int id = TbTopic.createTopic("h2_create_main", "Main roads", "H2_CREATE_ROADS");
		assertEquals(id, new TbTopic("H2_CREATE_MAIN").getId());
		assertEquals(parent, parentOf("H2_CREATE_MAIN"));
	}

	@Test
	public void missingParentRaises20145AndCreatesNothing() throws Exception {
		try {
			TbTopic.createTopic("H2_ORPHAN", "", "H2_NO_SUCH_TOPIC");
			fail();
		} catch (VeltarelException e) {
			assertTrue(e.getMessage().startsWith("ORA-20145"));
			// The message is expected to end with the missing parent's name inside the markers
			// shown.
			assertTrue(e.getMessage().endsWith("@H2_NO_SUCH_TOPIC|@"));
		}
		// The refused call leaves no row behind.
		assertFalse(TbTopic.topicExists("H2_ORPHAN"));
	}

	@Test
	public void dropTopicDropsItsSubtree() throws Exception {
		new TbTopic("H2_DROP_ROADS", true);
		TbTopic.createTopic("H2_DROP_MAIN", "", "H2_DROP_ROADS");
		TbTopic.createTopic("H2_DROP_SIDE", "", "H2_DROP_MAIN");
		// ROADS holds MAIN, which holds SIDE, so dropping the top topic must remove two levels
		// below it.
		TbTopic.dropTopic("H2_DROP_ROADS");
		assertEquals(-1, parentOf("H2_DROP_ROADS"));
		assertEquals(-1, parentOf("H2_DROP_MAIN"));
		assertEquals(-1, parentOf("H2_DROP_SIDE"));
	}
}
