/*
 * Runs UpdateStructure against H2 and compares the version_number values of TB_VERSION row id 1001
 * before and after.
 */
package veltarel.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import veltarel.H2;

/**
 * On H2 update() runs no step from an old version: the first one is the PL/SQL
 * block STRUCTURE_UPDATE_TOPOLOGY_FILTERING. A version after Structure.VERSION skips the steps and
 * only records the structure version.
 */
public class UpdateStructureTest {

	@BeforeClass
	public static void database() throws Exception {
		H2.start();
	}

	/**
	 * Returns each version_number of row id 1001 followed by ";", so one row reads "X;" and no row
	 * reads "".
	 */
	private static String versions() throws Exception {
		Statement st = H2.start().createStatement();
		try {
			ResultSet rs = st.executeQuery("select version_number from TB_VERSION where id = 1001");
			StringBuffer sb = new StringBuffer();
			while (rs.next())
				sb.append(rs.getString(1)).append(';');
			return sb.toString();
		} finally {
			st.close();
		}
	}

	@Test
	public void oldVersionStopsAtThePlsqlBlockBeforeRecordingTheVersion() throws Exception {
		String before = versions();
		try {
			new UpdateStructure("3.06.12").update();
			fail();
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("'" + UpdateStructureScripts.STRUCTURE_UPDATE_TOPOLOGY_FILTERING + "'") > 0);
		}
		// The failed update must leave TB_VERSION exactly as it was.
		assertEquals(before, versions());
	}

	@Test
	public void laterVersionRecordsTheStructureVersionOnce() throws Exception {
		new UpdateStructure("7.00.99").update();
		// Running twice still leaves a single row, which holds Structure.VERSION and not the
		// 7.00.99 passed in.
		new UpdateStructure("7.00.99").update();
		assertEquals(Structure.VERSION + ";", versions());
	}
}
