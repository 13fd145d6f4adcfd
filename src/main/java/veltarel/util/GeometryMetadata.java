/*
 * Reads the dimension count and SRID registered for one geometry column in Oracle's
 * user_sdo_geom_metadata view, over the shared DbConn connection. The count of DIMINFO tolerance
 * entries gives the number of dimensions. When no metadata row exists, the defaults of 3
 * dimensions and SRID 0 stay in place.
 */
package veltarel.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.VeltarelSqlException;

public class GeometryMetadata {
	
	public GeometryMetadata(String table_name, String column_name) throws SQLException {
		String sql = "select count(b.sdo_tolerance), m.SRID " +
		"from user_sdo_geom_metadata m, table(m.DIMINFO) b " +
		"where m.TABLE_NAME = ? " +
			"and m.COLUMN_NAME = ? " +
		"group by m.srid";
		Connection con = DbConn.getConnection();
		PreparedStatement ps = con.prepareStatement(sql);
		try {
			// Names are upper-cased to match how the Oracle dictionary stores unquoted
			// identifiers.
			ps.setString(1,table_name.toUpperCase());
			ps.setString(2,column_name.toUpperCase());
			ResultSet rs = ps.executeQuery();
			try {
				if(rs.next()) {
					this._dimension = rs.getInt(1);
					this._srid = rs.getInt(2);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		} finally {
			ps.close();
		}
		
	}
	
	
	public int getNoOfDims() {
		return this._dimension;
	}
	
	public int getSrid() {
		return this._srid;
	}
	
	private int _dimension = 3;
	private int _srid = 0;

}
