/*
 * Checks TbLabelDef's cache on the shared H2 database. Definitions are grouped by the parent class
 * of their TB_LABEL row, a definition without a label row is left out, and a cached object stays
 * in place until updateHashMap reloads it.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbLabelDefTest {

	@BeforeClass
	public static void database() throws Exception {
		Statement st = H2.start().createStatement();
		// Label 7101 links table class 7102 to parent class 7103.
		st.execute("insert into TB_LABEL (ID, TBL_F_CLASS_ID, PARENT_F_CLASS_ID) values (7101, 7102, 7103)");
		st.execute("insert into TB_LABEL_DEF (ID, LABEL_ID, SELECT_STATEMENT, ORIENTATION, IS_RELATIVE_ORIENTATION, PRE,"
				+ " HORIZONTAL_ALIGNMENT) values (7111, 7101, 'select name from roads where fid = $id', 0.5, 1, 'No.', 'Left')");
		// no TB_LABEL row 7109
		st.execute("insert into TB_LABEL_DEF (ID, LABEL_ID, SELECT_STATEMENT) values (7112, 7109, 'select 1 from dual')");
		st.close();
	}

	@Test
	public void fillHashMapCachesTheDefinitionsOfLabelRows() throws Exception {
		TbLabelDef.fillHashMap();
		// Looked up by parent class 7103, the definition carries 7102, the TBL_F_CLASS_ID of its
		// label.
		List defs = TbLabelDef.readOfFeatureClass(7103);
		assertEquals(1, defs.size());
		TbLabelDef def = (TbLabelDef) defs.get(0);
		assertEquals(7111, def.getId());
		assertEquals(7102, def.getTblFClassId());
		assertEquals(0.5, def.getOrientation(), 0);
		assertTrue(def.isRelativeOrientation());
		// Expected true although the insert above names no column for it.
		assertTrue(def.isActive());
		assertEquals("No.", def.getPre());
		assertEquals("Left", def.getHorizontal_alignment());
		// 7112 points at label 7109, which has no row, so it is not cached.
		assertNull(TbLabelDef.read(7112));
	}

	@Test
	public void readKeepsTheCachedDefinitionUntilItIsMarked() throws Exception {
		TbLabelDef cached = TbLabelDef.read(7111);
		Statement st = H2.start().createStatement();
		st.execute("update TB_LABEL_DEF set SUF = ' m' where ID = 7111");
		st.close();
		// The direct update stays unseen until updateHashMap(7111) reloads the entry.
		assertSame(cached, TbLabelDef.read(7111));
		TbLabelDef.updateHashMap(7111);
		assertEquals(" m", TbLabelDef.read(7111).getSuf());
	}
}
