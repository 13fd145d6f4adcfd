package veltarel.management.tbsys;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import veltarel.util.DbConn;

public class TbDocument {

  

  /**
   * returns a list of all existing Oracle user names which 
   * have an TBSys account, too
   * @throws SQLException on Sql exception
   * @return list of java.lang.String
   */
  public static ArrayList getOracleUserNames() throws SQLException {
    ArrayList usernames = new ArrayList();
    Statement st = null;
    ResultSet rs = null;
    // Returns every username row, including duplicates and nulls, in no defined order.
    final String statement = "select username from tb_document";
    try {
      st = DbConn.getConnection().createStatement();
      rs = st.executeQuery(statement);
      while (rs.next()) {
        usernames.add(rs.getString("username"));
      }
    } finally {
      if(st != null) st.close();
      if(rs != null) rs.close();
    }
    
    return usernames;
  }

}
