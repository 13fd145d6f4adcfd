/*
 * Tracks progress for one row of tb_server_prog, identified by the id given at construction.
 * setPercent writes the percent column and isCanceled polls the cancel column, both through the
 * shared DbConn connection.
 */
package veltarel.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.SqlExecuter;

public class ProgressBar {
	
	public ProgressBar(int iId) {
		_progressId = iId;
	}

	public boolean isCanceled() throws SQLException {
		PreparedStatement stmt;
		stmt = DbConn.getConnection().prepareStatement("select cancel from " + PROG_TABLE_NAME + " where id = ?");
		try {
			stmt.setInt(1, _progressId);
			ResultSet res = stmt.executeQuery();
			try {
				boolean bCanceled = false;
				// A missing row reads as not canceled; any nonzero cancel value counts as
				// canceled.
				if (res.next()) {
					int iCancel = res.getInt(1);
					if (iCancel != 0) {
						bCanceled = true;
					}
				} 
				return bCanceled;
			} finally {
				res.close();
			}
		} finally {
			stmt.close();
		}
	}

	public void setPercent(int iPercent) throws SQLException {
		SqlExecuter.executeSqlBind("update " + PROG_TABLE_NAME + " set percent = ? where id = ?", iPercent, _progressId);
	}
	
	private static final String PROG_TABLE_NAME = "tb_server_prog"; 
	private int _progressId = 0;
}
