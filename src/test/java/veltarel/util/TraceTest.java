/*
 * Checks that a log writing to a database table stores a line under its fid and deletes it by that
 * fid.
 */
package veltarel.util;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;

public class TraceTest {

	@Test
	public void createdTableTakesTheLinesPutToIt() throws Exception {
		Statement st = H2.start().createStatement();
		Trace log = new ServerErrorLog(Trace.OUTPUT_TO_DB_TABLE);
		log.setModuleName("I7B");
		log.createTable();
		try {
			log.putLine("line", 7, "fid seven");
			ResultSet rs = st.executeQuery("select count(*) from TB_SERVER_ERROR_LOG where error_text = 'line' and fid = 7");
			rs.next();
			assertEquals(1, rs.getInt(1));
			log.deleteLogEntryByFID(7);
			rs = st.executeQuery("select count(*) from TB_SERVER_ERROR_LOG where fid = 7");
			rs.next();
			assertEquals(0, rs.getInt(1));
		} finally {
			// Dropping the table in finally means a failed assertion still leaves no table or rows
			// behind.
			log.dropTable();
			st.close();
		}
	}
}
