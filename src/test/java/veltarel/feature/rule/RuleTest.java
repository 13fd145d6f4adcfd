/*
 * Runs the rule catalogue against H2. The class setup creates the sequences and defaults that
 * PL/SQL would provide, registers three feature classes and refreshes CASCADE_DELETE once. Tests
 * read TB_RULE_DEF, TB_RULE_PARAM, TB_RULE_GROUP and TB_RULE_BASE through query, or check trigger
 * text, which on H2 only shows in an SQLException message. Each test that writes TB_RULE_BASE uses
 * its own class (A, B or C), so one test's rows cannot change another's result.
 */
package veltarel.feature.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbTopic;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClassTemplate;

/**
 * The rule catalogue: definitions in TB_RULE_DEF, their use by a class in TB_RULE_BASE and the
 * triggers built from both. refreshFeatureClass writes a rule of several sections (CASCADE_DELETE)
 * as one INSERT of UNION ALL branches whose bare ? H2 cannot type, so the class rows here come
 * from ROUND_GEOMETRY, which has one section.
 */
public class RuleTest {

	@BeforeClass
	public static void database() throws Exception {
		Statement st = H2.start().createStatement();
		// made by the program from SqlStatements createSequenceTB_Rule_Param_s, once a schema
		st.execute("create sequence if not exists TB_RULE_PARAM_S");
		// Stands in for trigger TB_RULE_BASE_ID (sqlFunctions createTriggerForTB_Rule_Base), PL/SQL
		// that H2 cannot run: the rows of refreshFeatureClass come without an ID.
		st.execute("create sequence if not exists TB_RULE_BASE_S");
		// With this default, rows inserted without an ID take the next TB_RULE_BASE_S value.
		st.execute("alter table TB_RULE_BASE alter column ID set default TB_RULE_BASE_S.nextval");
		st.close();
		new TbTopic("H2_RULE_TOPIC", true);
		String[] names = { "H2_RULE_A", "H2_RULE_B", "H2_RULE_C" };
		for (int i = 0; i < names.length; i++)
			TbDictionary.insert(new FeatureClassTemplate(names[i], "", "H2_RULE_TOPIC", "P", 0, 2, 0.01, null,
					"anyinteract", 1, 1, 1, 0, 0, 0, false, false));
		// A group rule: its tb_rule_group row is kept on a rerun only where ORA-00001 is the code
		// of a duplicate key, so it is refreshed once here (H2 reports 23505).
		Rule.CASCADE_DELETE.refreshDefinition();
	}

	/**
	 * Runs a query with positional parameters and flattens the result: columns are joined by ";"
	 * and rows by "|". A SQL NULL is appended as the text null, so rows (1, a) and (2, NULL) read
	 * "1;a|2;null". Closing the statement in finally also closes its result set.
	 */
	private static String query(String sql, Object... params) throws Exception {
		PreparedStatement st = H2.start().prepareStatement(sql);
		try {
			for (int i = 0; i < params.length; i++)
				st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			StringBuffer sb = new StringBuffer();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? ";" : sb.length() > 0 ? "|" : "").append(rs.getString(i));
			}
			return sb.toString();
		} finally {
			st.close();
		}
	}

	/**
	 * Builds a fresh ROUND_GEOMETRY rule whose only parameter is the number of decimals.
	 */
	private static Rule roundGeometry(String decimals) {
		Rule rule = new Rule(Rule.ROUND_GEOMETRY);
		rule.setParams(new String[] { decimals });
		return rule;
	}

	@Test
	public void refreshDefinitionWritesEachSectionAndItsParameters() throws Exception {
		// Rows 10 and 11 were written by the refresh in the class setup. Both belong to group 10,
		// and each has parameters at positions 1 and 2, the second defaulting to FID.
		assertEquals("10;CascadeDeleteCollect;1;1;10;100|11;CascadeDeleteBatch;0;1;10;100",
				query("select id, name, is_row, ad, rule_group_id, default_priority from TB_RULE_DEF where id in (10, 11) order by id"));
		assertEquals("10;1;null|10;2;FID|11;1;null|11;2;FID",
				query("select rule_def_id, position, default_value from TB_RULE_PARAM where rule_def_id in (10, 11) order by 1, 2"));
		assertEquals("CascadeDelete", query("select name from TB_RULE_GROUP where id = 10"));
	}

	@Test
	public void definitionWithAnAssemblyIsLeftAlone() throws Exception {
		Statement st = H2.start().createStatement();
		// Row 26 exists with an ASSEMBLY value before the refresh. Afterwards its name is
		// unchanged and trigger_text is still null.
		st.execute("insert into TB_RULE_DEF (ID, NAME, ASSEMBLY) values (26, 'H2 own perimeter check', 'h2.dll')");
		st.close();
		Rule.CHECK_PERIMETER.refreshDefinition();
		assertEquals("H2 own perimeter check;null", query("select name, trigger_text from TB_RULE_DEF where id = 26"));
	}

	@Test
	public void tenthParameterIsNotTakenForTheFirst() {
		String[] params = { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j" };
		// If %P1 were replaced inside %P10 the text would read "a a0". The expected "a j" shows
		// the tenth parameter is matched whole.
		TriggerBodySection section = new TriggerBodySection(1, "%P1 %P10");
		assertEquals(section.getHeader() + "a j" + section.getFooter(), section.toString(params));
	}

	@Test
	public void refreshFeatureClassWritesASectionOnce() throws Exception {
		AbstractFeatureClass afc = AbstractFeatureClass.forName("H2_RULE_A");
		Rule.ROUND_GEOMETRY.refreshDefinition();
		// After refreshing twice, first with 2 and then with 5, the class holds exactly one row
		// for rule 25, and parameter_1 is still 2.
		roundGeometry("2").refreshFeatureClass(afc);
		roundGeometry("5").refreshFeatureClass(afc);
		assertEquals("25;2;null;1;10;1;1;0",
				query("select rule_def_id, parameter_1, parameter_2, active, priority, bi, bu, ad"
						+ " from TB_RULE_BASE where f_class_id = ?", afc.getId()));
	}

	@Test
	public void forFeatureClassBuildsATriggerPerEventWithTheParameters() throws Exception {
		AbstractFeatureClass afc = AbstractFeatureClass.forName("H2_RULE_B");
		Rule.ROUND_GEOMETRY.refreshDefinition();
		roundGeometry("4").refreshFeatureClass(afc);
		RuleTrigger[] triggers = RuleTrigger.forFeatureClass(afc);
		assertEquals(2, triggers.length);
		RuleTrigger insert = triggers[triggers[0].getEvent() == 'I' ? 0 : 1];
		RuleTrigger update = triggers[triggers[0].getEvent() == 'I' ? 1 : 0];
		assertEquals("H2_RULE_B_BUR", update.getName());
		// With only GEOM watched, the update trigger is limited to UPDATE OF GEOM, and its section
		// is guarded by IF UPDATING ('GEOM').
		assertEquals("UPDATE OF GEOM", update.getEventModifier());
		assertTrue(update.getBodySection(25).body.startsWith("  IF UPDATING ('GEOM') THEN\n"));
		assertEquals("H2_RULE_B_BIR", insert.getName());
		try {
			insert.createOrReplace();
			fail();
		} catch (SQLException e) {
			// H2 runs no PL/SQL; the error carries the statement the trigger would be made with
			assertTrue(e.getMessage(), e.getMessage().indexOf("'CREATE OR REPLACE TRIGGER H2_RULE_B_BIR BEFORE INSERT ON H2_RULE_B"
					+ " FOR EACH ROW \nDECLARE\nBEGIN\n  IF NOT FeatureClass.IsTriggerProcessingEnabled() THEN RETURN; END IF;\n"
					+ "\n  FEATURE.SET_CURRENT_RULE(25);\n") > 0);
			assertTrue(e.getMessage(), e.getMessage().indexOf(":new.geom := feature.roundGeometry(:new.geom,4);") > 0);
		}
	}

	@Test
	public void updateRulesOnOtherColumnsShareATriggerForAnyColumn() throws Exception {
		int fcId = AbstractFeatureClass.forName("H2_RULE_C").getId();
		Statement st = H2.start().createStatement();
		st.execute("insert into TB_RULE_DEF (ID, NAME, TRIGGER_TEXT, EXECUTE_COLUMN, IS_ROW) values (7301, 'a', 'a1;', 'A, X', 1)");
		st.execute("insert into TB_RULE_DEF (ID, NAME, TRIGGER_TEXT, EXECUTE_COLUMN, IS_ROW) values (7302, 'b', 'b1;', 'B', 1)");
		st.close();
		// Both base rows switch on BU only, so a single before-update trigger is expected. The
		// priorities 1 and 2 come from the loop counter.
		PreparedStatement ps = H2.start().prepareStatement("insert into TB_RULE_BASE (ID, F_CLASS_ID, RULE_DEF_ID, ACTIVE,"
				+ " PRIORITY, BI, BU, BD, AI, AU, AD) values (?, ?, ?, 1, ?, 0, 1, 0, 0, 0, 0)");
		for (int i = 1; i <= 2; i++) {
			ps.setInt(1, 7310 + i);
			ps.setInt(2, fcId);
			ps.setInt(3, 7300 + i);
			ps.setInt(4, i);
			ps.execute();
		}
		ps.close();
		RuleTrigger[] triggers = RuleTrigger.forFeatureClass(AbstractFeatureClass.forName("H2_RULE_C"));
		assertEquals(1, triggers.length);
		assertEquals("H2_RULE_C_BUR", triggers[0].getName());
		// The two rules watch different columns, so the shared trigger fires on any UPDATE. Each
		// section tests its own columns, and 'A, X' becomes two UPDATING tests joined by OR.
		assertEquals("UPDATE", triggers[0].getEventModifier());
		assertEquals("  IF UPDATING ('A') OR UPDATING ('X') THEN\na1;\n  END IF;\n", triggers[0].getBodySection(7301).body);
		assertEquals("  IF UPDATING ('B') THEN\nb1;\n  END IF;\n", triggers[0].getBodySection(7302).body);
	}
}
