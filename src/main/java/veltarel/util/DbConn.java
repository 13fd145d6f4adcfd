/*
 * Hands out one shared JDBC connection, kept in a static field and opened again only when it is
 * missing or closed. getConnection picks the target in order: a URL system property, then the
 * settings from External, then either the server's default connection or an Oracle thin connection
 * built from system properties. getLocalTbSysConnection opens a new, unshared connection on each
 * call.
 */
package veltarel.util;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;

import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbLabelDef;
import veltarel.dictionary.TbUnitType;
import veltarel.management.External;

public class DbConn {

	public static Connection getConnection() throws SQLException {
		if (conn == null || conn.isClosed()) {
			if (System.getProperty(URL_PROPERTY) != null) {
				// This path skips the server probe and the External check, but the account still
				// comes from External.
				conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY), External.getDbUserName(), External.getDbUserPassword());
				return conn;
			}
			// The probe runs once and is cached: in a headless JVM, showing a Frame throws, which
			// marks the code as running on the server.
			if (_isRunningOnServer == null) {
				try {
					Frame frame = new Frame();
					frame.show();
					frame.dispose();
					_isRunningOnServer = new Boolean(false);
				} catch (Exception ex) {
					_isRunningOnServer = new Boolean(true);
				}
			}
			if (External.isExtenalCall()) {
				conn = getClientConnection(
					External.getDbHost(), 
					External.getDbInstance(), 
					External.getDbUserName(), 
					External.getDbUserPassword());
			} else {
				if (_isRunningOnServer.booleanValue()) {//running on server
						conn = DriverManager.getConnection("jdbc:default:connection:");
				} else { 
					//running on client
						conn = getClientConnection("db-host-1.example", "orcl", System.getProperty(USER_PROPERTY), System.getProperty(PASSWORD_PROPERTY));
						// These calls run only when a new client connection has just been opened,
						// after conn is assigned.
						TbInfo.fillHashMap();
						TbUnitType.clearCache();
						TbLabelDef.fillHashMap();

				}
			}
		}
		return conn;
	}
	
	public static Connection getLocalTbSysConnection() throws SQLException {
		return getClientConnection("db-host-2.example", "orcl", System.getProperty(TBSYS_USER_PROPERTY), System.getProperty(TBSYS_PASSWORD_PROPERTY));
	}
	
	private static Connection getClientConnection(final String dbHost, final String dbInstance, final String user, final String password) throws SQLException {
		// The Oracle driver is registered at most once per class load, because the flag starts out
		// false.
		if( ! _isDriverRegistered) {
			DriverManager.registerDriver(new OracleDriver());
			_isDriverRegistered = true;
		}
		OracleDataSource ds = new OracleDataSource();
		ds.setUser(user);
		ds.setPassword(password);
		ds.setURL("jdbc:oracle:thin:@" + dbHost + ":1521:" + dbInstance);
		return ds.getConnection();
	}

	public static void closeConnection() throws SQLException {
		// conn stays set after closing, so the isClosed check in getConnection opens a new
		// connection on the next call.
		if (conn != null) {
			conn.close();
		}
	}

	/** Names a JDBC URL (such as the H2 stand-in's) that every connection goes to when it is set. */
	public static final String URL_PROPERTY = "veltarel.jdbc.url";
	/** Names the account of the client connection, used when neither External nor the URL property gives one. */
	public static final String USER_PROPERTY = "veltarel.jdbc.user";
	public static final String PASSWORD_PROPERTY = "veltarel.jdbc.password";
	/** Names the account of getLocalTbSysConnection. */
	public static final String TBSYS_USER_PROPERTY = "veltarel.tbsys.user";
	public static final String TBSYS_PASSWORD_PROPERTY = "veltarel.tbsys.password";

	private static Connection conn = null;
	private static boolean _isDriverRegistered;
	private static Boolean _isRunningOnServer = null;

}
