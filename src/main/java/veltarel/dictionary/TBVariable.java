package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.management.ManagementException;
import veltarel.management.Structure;
import veltarel.util.DbConn;

/**
 * This class is used to query the VARIABLE dictionary table.
 */
public class TBVariable
{
    /**
     * Name of the dictionary table that holds the key/value variables read by this class.
     */
    public static final String DICTIONARY_TABLE_NAME = "TB_VARIABLE";

    /**
     * Get global variable
     * @param varName
     * @return
     * @throws SQLException
     * @throws ManagementException
     * @throws NoRowInTbInfoFoundException
     */
    public static String GetGlobalVariable(String varName) throws SQLException, ManagementException, NoRowInTbInfoFoundException
    {
        // Global lookup ignores the login and reads only rows whose user_id is null.
        return (GetVariable(varName, true));
    }

    /**
     * Get variable
     * 
     * @param varName
     * @return
     * @throws SQLException
     * @throws ManagementException
     * @throws NoRowInTbInfoFoundException
     */
    public static String GetVariable(String varName) throws SQLException, ManagementException, NoRowInTbInfoFoundException
    {
        // Per-user lookup: a row for the current login or a global row may match.
        return (GetVariable(varName, false));

    }

    /**
     * Get variable
     * 
     * @param varName
     * @param isGlobal
     * @return
     * @throws SQLException
     * @throws ManagementException
     * @throws NoRowInTbInfoFoundException
     */
    private static String GetVariable(String varName, boolean isGlobal) throws SQLException, ManagementException,
            NoRowInTbInfoFoundException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sqlStr = null, result = null, userID = null;

        try
        {
            if (isGlobal == false)
            {
                // A null login ID makes the lookup fall back to global rows only.
                userID = Structure.getLoginID();
            }

            // The key is matched without regard to case on both sides.
            sqlStr = "select value from tb_variable where upper(Key) = upper(?)";
            if (isGlobal == false && userID != null)
            {
                // A user row and a global row can both match; the user row sorts first and only the
                // first row is read.
                sqlStr += " and (user_id = ? or user_id is null) order by case when user_id is null then 1 else 0 end asc";
            }
            else
            {
                sqlStr += " and user_id is null";
            }

            stmt = DbConn.getConnection().prepareStatement(sqlStr);
            // The key is always parameter 1; the user ID, when used, is parameter 2.
            stmt.setString(1, varName);
            if (isGlobal == false && userID != null)
            {
                stmt.setString(2, userID);
            }

            rs = stmt.executeQuery();
            // No matching row yields null rather than an exception.
            if (!rs.next())
            {
                result = null;
            }
            else
            {
                result = rs.getString(1);
            }

        }
        finally
        {
            // close resultset
            if (rs != null)
            {
                rs.close();
            }

            // close prepared statement
            if (stmt != null)
            {
                stmt.close();
            }
        }
        return result;
    }
}
