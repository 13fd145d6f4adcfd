/*
 * Reads the stored perimeter geometry for one job and one intersection from TB_TMP_PERIMETER and
 * returns it as an Oracle STRUCT, or null when nothing is found.
 */
package veltarel.dictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.STRUCT;

import veltarel.intersection.Intersection;
import veltarel.util.DbConn;

/**
 * This class provide methods to access table TB_TMP_PERIMETER.
 *
 */

public class TbTmpPerimeter {
	public final static String TMP_PERIMETER_TABLE_NAME = "TB_TMP_PERIMETER";

	public static STRUCT getPerimeterGeometry(String job_id, Intersection p_intersection) throws SQLException{
		
		Connection con = null;
		PreparedStatement pSt =  null;
		ResultSet rSet = null;
		STRUCT geom = null;
	

	// An empty job id skips the query and returns null, while a non-numeric one makes parseInt
	// throw NumberFormatException.
	if (job_id.length() > 0) {

			int jobId = Integer.parseInt(job_id);
			
			con = DbConn.getConnection();

			String sql = "select geom from TB_TMP_PERIMETER where job_id = ? " +
						 "and intersection_ID = ?";

			pSt = con.prepareStatement(sql);

			try {
				pSt.setInt(1, jobId);
				pSt.setInt(2, p_intersection.getID());

				rSet = pSt.executeQuery();
				// Only the first matching row is read; with no match geom stays null.
				if (rSet.next()) {
					geom = (STRUCT) rSet.getObject(1);
				}
			} finally {
				if (pSt != null) {
					pSt.close();
				}

				if (rSet != null) {
					rSet.close();
				}
			}
		}
		return geom;
	}
}
