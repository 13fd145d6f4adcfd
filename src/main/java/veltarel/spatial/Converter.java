/*
 * Turns a SQL geometry expression into an Oracle STRUCT or into this package's JGeometry. It does
 * this by selecting the expression from dual over the connection from DbConn, reading the first
 * column of the first row. It also converts a STRUCT that is already loaded.
 */
package veltarel.spatial;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.STRUCT;

import veltarel.util.DbConn;

public abstract class Converter {
	
	public static STRUCT toStruct(String geomSql) throws SQLException, SpatialException {
		STRUCT result = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		// geomSql is placed into the statement text as it is, so it must be a complete SQL
		// expression that yields a geometry object. If the query returns no row, the method
		// returns null.
		String sql = "select " + geomSql + " from dual";
		
		try {
			stmt = DbConn.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
				
			if(rs.next()) {
				result = (STRUCT)rs.getObject(1);
			}
		} finally {
			if(stmt != null)
				stmt.close();
			if(rs != null)
				rs.close();
		}
		
		return result;
	}

	public static JGeometry toGeometry(String geomSql) throws SQLException, SpatialException {
		JGeometry result = null;
		Statement stmt = null;
		ResultSet rs = null;
		
		String sql = "select " + geomSql + " from dual";
		
		try {
			stmt = DbConn.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
				
			if(rs.next()) {
				STRUCT struct = (STRUCT)rs.getObject(1);
				// JGeometry.load reads the STRUCT, and its result is passed to this package's
				// JGeometry constructor.
				result = new JGeometry(JGeometry.load(struct));
			}
		} finally {
			if(stmt != null)
				stmt.close();
			if(rs != null)
				rs.close();
		}
		
		return result;
	}
	
	/**
	 * Konvertiert ein STRUCT in einen JGeometry
	 * @param struct zu konvertierendes STRUCT
	 * @return neuer JGeometry
	 * @throws SQLException
	 */
	public static JGeometry toGeometry(STRUCT struct) throws SQLException {
		return new JGeometry(JGeometry.load(struct));
	}
}
