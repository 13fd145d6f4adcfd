/*
 * Creates TB_DOCUMENT with a row that has no user name and runs the 6.00.42 system update. The
 * test holds when the update fails only at the later package statement, which shows the grant step
 * got past that row.
 */
package veltarel.management.tbsys;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;
import veltarel.management.PropertyFile;

public class UpdateTBSysStructureTest {

	@Test
	public void documentWithoutUserNameGetsNoGrant() throws Exception {
		Statement st = H2.start().createStatement();
		st.execute(PropertyFile.SQL_STATEMENTS.getString("createTableTB_Document"));
		st.execute("insert into TB_DOCUMENT (ID, NAME) values ('i7b', 'no user')");
		st.close();
		try {
			new UpdateTBSysStructure("6.00.42").update();
			fail();
		} catch (SQLException e) {
			// H2 runs no PL/SQL: past the grants of 6.00.42, the update stops at the package of 6.00.45
			assertTrue(e.getMessage(), e.getMessage().contains(PropertyFile.SQL_TBSYSPACKAGES.getString("createOrReplacePackageDimension")));
		}
	}
}
