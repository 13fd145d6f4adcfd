/*
 * Writes each log message as a new row of TB_DD_LOG. The row holds an id from the tb_dd_log_s
 * sequence, the current timestamp, the message cut to 4000 characters, and the login name. The
 * login name is fetched from user_mgmt.GETVALUE('LOGIN_NAME') on first use and kept in a static
 * field shared by all instances.
 */
package veltarel.util.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.TBUtility;

/** TBDDLog */
public class TBDDLog implements ILoggingService {

    /**
     * Shared by every instance; null until the first successful lookup in getUser.
     */
    private static String _user = null;
    private static final String DD_LOG_TABLE_NAME = "TB_DD_LOG";


    public void writeLog(String stringWritable_sp) throws SQLException {
        int id = SqlHelper.getSequence("tb_dd_log_s.nextval");

        Timestamp timeStamp = TBUtility.getTimeStamp();
        // The lookup runs only while the name is still null. If the query returned no row, each
        // later call queries again and exec_user is stored as null.
        if (_user == null) {
            getUser();
        }
        Connection con = DbConn.getConnection();
        PreparedStatement stmt = con.prepareStatement("insert into " + DD_LOG_TABLE_NAME +
                                                      " (id," + " execute_time," +
                                                      " sql_statement," +
                                                      " exec_user) values (?,?,?,?)");

        try {
            stmt.setInt(1, id);
            stmt.setTimestamp(2, timeStamp);
            // save only the first 4000 chars of the sql statement
            String sqlStatement =
                stringWritable_sp.substring(0, stringWritable_sp.length() < 4000 ?
                                            stringWritable_sp.length() : 4000);
            // For example, a 5000-character message keeps characters 0 to 3999, and a
            // 300-character message is stored whole.
            stmt.setString(3, sqlStatement);
            stmt.setString(4, _user);

            stmt.execute();
        } finally {
            // Only the statement is closed here; the connection obtained from DbConn stays open.
            stmt.close();
        }
    }

    private void getUser() throws SQLException {
        Connection con = DbConn.getConnection();

        PreparedStatement stmt =
            con.prepareStatement("select user_mgmt.GETVALUE('LOGIN_NAME') from dual");
        try {
            ResultSet rset = stmt.executeQuery();
            if (rset.next()) {
                _user = rset.getString(1);
            }
        } finally {
            stmt.close();
        }
    }
}
