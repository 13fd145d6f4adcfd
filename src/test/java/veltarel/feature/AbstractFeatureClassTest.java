/*
 * Checks AbstractFeatureClass lookups against rows that TbDictionary.insert writes to the shared
 * H2 database. Names match regardless of case, and lookup by id gives the same object as lookup by
 * name. setCaption writes through to TB_DICTIONARY, and a duplicate name raises ORA-20148.
 */
package veltarel.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;
import veltarel.dictionary.FeatureClassNameAlreadyExistsException;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbTopic;

public class AbstractFeatureClassTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
		// The classes of every test are filed under this topic.
		new TbTopic("H2_AFC_TOPIC", true);
	}

	@Test
	public void insertedClassIsFoundByNameAndId() throws Exception {
		TbDictionary.insert(new FeatureClassTemplate("H2_AFC_POINTS", "Points", "H2_AFC_TOPIC", "P", 0, 3, 0.01,
				"8307", "anyinteract", 100, 200, 30, -1, -2, -3, false, false));
		AbstractFeatureClass afc = AbstractFeatureClass.forName("h2_afc_points");
		// assertSame demands the identical instance, so both lookups must hand out one object.
		assertSame(afc, AbstractFeatureClass.forId(afc.getId()));
		afc.setCaption("Wells");
		// Read directly from the table, so the caption must already be written there and not only
		// held in memory.
		ResultSet rs = H2.start().createStatement().executeQuery("select caption from TB_DICTIONARY where f_class_id = " + afc.getId());
		rs.next();
		assertEquals("Wells", rs.getString(1));
	}

	@Test
	public void nameTakenInOtherCaseRaises20148() throws Exception {
		TbDictionary.insert(new FeatureClassTemplate("H2_AFC_LINES", "", "H2_AFC_TOPIC", "L", 0, 2, 0.01,
				null, "anyinteract", 1, 1, 1, 0, 0, 0, false, false));
		try {
			TbDictionary.insert(new FeatureClassTemplate("h2_afc_lines", "", "H2_AFC_TOPIC", "L", 0, 2, 0.01,
					null, "anyinteract", 1, 1, 1, 0, 0, 0, false, false));
			fail();
		} catch (FeatureClassNameAlreadyExistsException e) {
			assertTrue(e.getMessage().startsWith("ORA-20148"));
		}
	}

	@Test
	public void unknownNameGivesNull() throws Exception {
		// An unknown name gives null rather than an exception.
		assertNull(AbstractFeatureClass.forName("H2_AFC_NO_SUCH_CLASS"));
	}
}
