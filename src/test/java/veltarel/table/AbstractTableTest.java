/*
 * Checks that dropping a table that another session has locked reaches the caller as an
 * SQLException.
 */
package veltarel.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;
import veltarel.feature.table.AttributeFeatureTable;

public class AbstractTableTest {

	@Test
	public void failedDropTableIsRaised() throws Exception {
		Statement st = H2.start().createStatement();
		st.execute("create table H2_LOCKED_T (fid number(10))");
		st.close();
		// A second session holds a row lock, so the drop fails (ORA-00054 on Oracle).
		Connection other = DriverManager.getConnection(H2.URL);
		// With autocommit off the insert stays uncommitted, so that session holds its lock until
		// the rollback below.
		other.setAutoCommit(false);
		other.createStatement().execute("insert into H2_LOCKED_T values (1)");
		try {
			new AttributeFeatureTable("H2_LOCKED_T").drop();
			fail();
		} catch (SQLException e) {
			// 50200 is H2's lock-timeout error code.
			assertEquals(50200, e.getErrorCode());
		} finally {
			// Rolling back and closing frees the lock and the table.
			other.rollback();
			other.close();
		}
	}
}
