/*
 * Checks TbRelations on the shared H2 database. Names are stored upper-case, the delete rule text
 * is mapped to a one-letter DELETE_CHILD code, and deletions remove either a whole child table's
 * rows or those of one column. Each test uses child tables of its own, so rows from other tests
 * never match.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

public class TbRelationsTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	@Test
	public void insertRelationStoresUpperCaseNamesAndMappedDeleteType() throws Exception {
		// Passed in lower case, while exists is asked with upper-case names.
		TbRelations.insertRelation("tb_hor_alignment_tbd", "id", "h2_rel_roads", "hor_align", "set null");
		assertTrue(TbRelations.exists("TB_HOR_ALIGNMENT_TBD", "ID", "H2_REL_ROADS", "HOR_ALIGN"));
		Statement st = H2.start().createStatement();
		try {
			ResultSet rs = st.executeQuery("select delete_child from TB_RELATIONS where child_table_name = 'H2_REL_ROADS'");
			assertTrue(rs.next());
			// The rule "set null" is stored as N.
			assertEquals("N", rs.getString(1));
		} finally {
			st.close();
		}
	}

	@Test
	public void deleteRelationsRemovesTheTablesRows() throws Exception {
		TbRelations.insertRelation("TB_VER_ALIGNMENT_TBD", "ID", "H2_DEL_ROADS", "VER_ALIGN", "CASCADE");
		// A lower-case table name still removes the upper-case rows.
		TbRelations.deleteRelations("h2_del_roads");
		assertFalse(TbRelations.exists("TB_VER_ALIGNMENT_TBD", "ID", "H2_DEL_ROADS", "VER_ALIGN"));
	}

	@Test
	public void otherDeleteRulesAreMappedOrKept() throws Exception {
		// The query sorts by the columns a, b and c, so the codes come out in creation order.
		new TbRelations("H2_MAP_PARENT", "FID", "h2_map_roads", "a", "cascade").insertIntoRelation();
		new TbRelations("H2_MAP_PARENT", "FID", "h2_map_roads", "b", "").insertIntoRelation();
		new TbRelations("H2_MAP_PARENT", "FID", "h2_map_roads", "c", "p").insertIntoRelation();
		Statement st = H2.start().createStatement();
		try {
			ResultSet rs = st.executeQuery("select delete_child from TB_RELATIONS where child_table_name = 'H2_MAP_ROADS' order by child_column_name");
			StringBuffer codes = new StringBuffer();
			while (rs.next())
				codes.append(rs.getString(1));
			// cascade maps to D and an empty rule to L, while p is kept and stored upper-case as
			// P.
			assertEquals("DLP", codes.toString());
		} finally {
			st.close();
		}
	}

	@Test
	public void deleteRelationsOfAColumnKeepsTheTablesOtherRelations() throws Exception {
		new TbRelations("H2_COL_PARENT", "FID", "H2_COL_ROADS", "OWNER", "L").insertIntoRelation();
		new TbRelations("H2_COL_PARENT", "FID", "H2_COL_ROADS", "BUILDER", "L").insertIntoRelation();
		// Only OWNER's relation is removed, and BUILDER's stays.
		TbRelations.deleteRelations("h2_col_roads", "owner");
		assertFalse(TbRelations.exists("H2_COL_PARENT", "FID", "H2_COL_ROADS", "OWNER"));
		assertTrue(TbRelations.exists("H2_COL_PARENT", "FID", "H2_COL_ROADS", "BUILDER"));
	}
}
