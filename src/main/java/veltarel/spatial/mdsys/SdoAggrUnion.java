/*
 * Merges the geom column of every row of a table, optionally narrowed by a raw WHERE text, into
 * one geometry with SDO_AGGR_UNION. The tolerance is the only bound parameter.
 */
package veltarel.spatial.mdsys;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.util.DbConn;

public abstract class SdoAggrUnion {
	public static STRUCT execute(String tableName, double tolerance, String sqlWhere) throws SQLException {
		STRUCT retval = null;
		String sql = 
			"SELECT SDO_AGGR_UNION("+
			"MDSYS.SDOAGGRTYPE(F.geom, ?)) "+
			"FROM "+tableName+" F "+
			(sqlWhere==null || sqlWhere.length()<=0? "" : " WHERE "+sqlWhere);
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = DbConn.getConnection().prepareStatement(sql);
			ps.setDouble(1, tolerance);
			rs = ps.executeQuery();
			// The aggregate yields a single row, and if no row is read the result stays null.
			if (rs.next()) {
				retval = (STRUCT)rs.getObject(1);
			}
		}
		finally {
			try { if (rs!=null) rs.close(); } catch(SQLException e) {}
			try { if (ps!=null) ps.close(); } catch(SQLException e) {}
		}
		return retval;
	}
}
