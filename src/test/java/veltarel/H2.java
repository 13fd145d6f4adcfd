/*
 * Test helper that sets the connection URL property and takes DbConn's connection. On the first
 * call only, it runs the setup scripts against that connection, then returns the same connection
 * to every caller.
 */
package veltarel;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;

import org.h2.tools.RunScript;

import veltarel.management.PropertyFile;
import veltarel.util.DbConn;

/**
 * Points DbConn at an in-memory H2 database in Oracle mode that holds stubs/h2-oracle.sql, the
 * project's schema scripts (tbsys.sql in schema TBSYS) and TB_JOB_DICTIONARY, which the program
 * creates from its own statement.
 * Every test shares the one database and DbConn's one connection, so tests use names of their own.
 */
public class H2 {

	/**
	 * MODE=Oracle accepts Oracle syntax and DEFAULT_NULL_ORDERING=HIGH sorts NULLs as the highest
	 * values. NON_KEYWORDS lets KEY, VALUE and CASE be used as identifiers, and DB_CLOSE_DELAY=-1
	 * keeps the in-memory data while no connection is open.
	 */
	public static final String URL = "jdbc:h2:mem:veltarel;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=KEY,VALUE,CASE;DB_CLOSE_DELAY=-1";

	private static boolean started = false;

	public static synchronized Connection start() throws Exception {
		System.setProperty(DbConn.URL_PROPERTY, URL);
		Connection conn = DbConn.getConnection();
		// started is set only after every script ran, and the synchronized method keeps two
		// callers from running them twice.
		if (!started) {
			// Path relative to the working directory, unlike the classpath resources read below.
			RunScript.execute(conn, new FileReader("stubs/h2-oracle.sql"));
			// Objects of tbsys.sql are created in schema TBSYS, and then PUBLIC becomes current
			// again for schema.sql.
			conn.createStatement().execute("SET SCHEMA TBSYS");
			RunScript.execute(conn, new InputStreamReader(H2.class.getResourceAsStream("/tbsys.sql"), "UTF-8"));
			conn.createStatement().execute("SET SCHEMA PUBLIC");
			RunScript.execute(conn, new InputStreamReader(H2.class.getResourceAsStream("/schema.sql"), "UTF-8"));
			PropertyFile.recreateObject("SqlStatements", "createTableTB_JOB_DICTIONARY");
			started = true;
		}
		return conn;
	}
}
