package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

import veltarel.util.DbConn;
import veltarel.util.SqlHelper;

/**
 * Die Klasse wird fuer die Tabelle TB_STATE_INTERSECTION eingesetzt
 *
 */
public class TbStateIntersection
{
    public static final String STATE_INTERSECTION_TABLE_NAME = "TB_STATE_INTERSECTION";

    /**
     * Die Methode loescht eine Zeile nach der intersectionID
     * @param intersectionID
     * @throws SQLException
     */
    public static void delete(int intersectionID) throws SQLException
    {
        // Removes every row with this intersection id; no matching row is not an error.
        PreparedStatement pStatement = null;

        //das Statement, das die Zeile loescht
        String sql = "delete from "+ STATE_INTERSECTION_TABLE_NAME +  " where INTERSECTION_ID = ?";

        try
        {
            pStatement = DbConn.getConnection().prepareStatement(sql);
            pStatement.setInt(1,intersectionID);
            pStatement.execute();
        }
        finally
        {
            if (pStatement != null)
                pStatement.close();
        }

    }

    /**
     * Die Methode fuegt ein Array von IDs in die Tabelle TB_STATE_INTERSECTION ein
     * @param intersectionID
     * @throws SQLException
     */
    public static void insert(int intersectionID, ARRAY idArray) throws SQLException
    {
        // A null array inserts nothing, and an empty array likewise.
        if (null == idArray) return;

        //die einzufuegenden IDs
        int[] ids = idArray.getIntArray();

        PreparedStatement pStatement = null;

        try
        {
            // Ids continue from the current maximum, one row per array element. For example, a
            // maximum of 10 and ids {3, 5} give rows 11 and 12, both with this intersection id.
            int itemID = SqlHelper.getMaxID(STATE_INTERSECTION_TABLE_NAME);
            pStatement = DbConn.getConnection().prepareStatement("insert into "+ STATE_INTERSECTION_TABLE_NAME + " (id, INTERSECTION_ID,JOB_STATE_ID) values (?,?,?)");
            for (int i = 0; i < ids.length; i++)
            {
                pStatement.setInt(1,++itemID);
                pStatement.setInt(2,intersectionID);
                pStatement.setInt(3,ids[i]);
                pStatement.execute();
            }
        }
        finally
        {
            if (pStatement != null)
                pStatement.close();
        }
    }
}
