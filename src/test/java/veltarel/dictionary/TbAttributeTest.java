/*
 * Checks TbAttribute against the shared H2 database. addValues writes a TB_ATTRIBUTE row for class
 * H2_ATTR_PIPES, and deleteValue removes that row whatever the case of the names passed in.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;
import veltarel.feature.FeatureClassTemplate;

public class TbAttributeTest {

	@BeforeClass
	public static void database() throws Exception {
		Statement st = H2.start().createStatement();
		// made by the program from SqlStatements createSequence_TB_ATTRIBUTE_s, once a schema
		st.execute("create sequence if not exists TB_ATTRIBUTE_S");
		st.close();
		// The topic and class are created once for the whole test class, and both tests attach
		// their attributes to H2_ATTR_PIPES.
		new TbTopic("H2_ATTR_TOPIC", true);
		TbDictionary.insert(new FeatureClassTemplate("H2_ATTR_PIPES", "", "H2_ATTR_TOPIC", "L", 0, 2, 0.01,
				null, "anyinteract", 1, 1, 1, 0, 0, 0, false, false));
	}

	private static String row(String name) throws Exception {
		// The join on f_class_id restricts the match to attributes of H2_ATTR_PIPES.
		PreparedStatement st = H2.start().prepareStatement("select a.caption, a.unit_id, a.is_system from TB_ATTRIBUTE a,"
				+ " TB_DICTIONARY d where a.f_class_id = d.f_class_id and d.f_class_name = 'H2_ATTR_PIPES' and a.name = ?");
		try {
			st.setString(1, name);
			ResultSet rs = st.executeQuery();
			// Returns caption;unit_id;is_system, or null when no row matches; concatenation turns
			// a NULL unit_id into the text null.
			return rs.next() ? rs.getString(1) + ";" + rs.getString(2) + ";" + rs.getInt(3) : null;
		} finally {
			st.close();
		}
	}

	@Test
	public void addValuesStoresTheRowWithItsUnit() throws Exception {
		// The lower-case name is looked up as DIAMETER, and the flag true is expected back as
		// is_system 1.
		new TbAttribute("H2_ATTR_PIPES", "diameter", "NUMBER(5) DEFAULT 0", 0, "Diameter", "inner", 1001, true).addValues();
		assertEquals("Diameter;1001;1", row("DIAMETER"));
	}

	@Test
	public void deleteValueIgnoresTheCaseOfTheName() throws Exception {
		new TbAttribute("H2_ATTR_PIPES", "MATERIAL", "VARCHAR2(30)", 0, "Material", "", 0, false).addValues();
		// A unit of 0 is expected to be stored as NULL.
		assertEquals("Material;null;0", row("MATERIAL"));
		new TbAttribute("h2_attr_pipes", "material", "VARCHAR2(30)", 0, "", "", 0, false).deleteValue();
		assertEquals(null, row("MATERIAL"));
	}
}
