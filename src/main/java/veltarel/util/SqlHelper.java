/*
 * Collects small Oracle query helpers: maximum IDs, sequence values, session id and error text,
 * existence checks for tables and columns, and chunked IN clauses. Queries run either through
 * SqlQueryExecuter or through a statement on the shared DbConn connection. Table, column and
 * sequence names are spliced into the SQL text rather than bound, so callers must pass valid
 * identifiers or expressions.
 */
package veltarel.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.management.ManagementException;
import veltarel.management.tbsys.TbSys;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlQueryExecuter;

public class SqlHelper {
	/**
	 * Returns MAX(ID) for the table <code>sTableName</code>.
	 * @param sTableName
	 * @return ID
	 * @throws SQLException
	 */
	public static int getMaxID(String sTableName) throws SQLException {
		int iMaxId = 0;
		String sql = "select max(ID) from " + sTableName;
		SqlQueryExecuter exec = new SqlQueryExecuter(sql);
		try {
			ResultSet rs = exec.execute();
			// max over an empty table is SQL NULL, which getInt reads as 0, so an empty table
			// looks the same as one whose largest ID is 0.
			if(rs.next()) {
				iMaxId = rs.getInt(1);
			}
			rs.close();
		} finally {
			exec.close();
		}
		return iMaxId;
	}

	/**
	 * Returns MAX(FID) for the table <code>sTableName</code>.
	 * @param sTableName
	 * @return ID
	 * @throws SQLException
	 */
	public static long getMaxFID(String sFIDColumnName, String sTableName) throws SQLException {
		long lMaxFid = 0;
		// Works like getMaxID, but the caller names the column and the result is read as a long;
		// an empty table gives 0.
		String sql = "select max(" + sFIDColumnName + ") from " + sTableName;
		SqlQueryExecuter exec = new SqlQueryExecuter(sql);
		try {
			ResultSet rs = exec.execute();
			if(rs.next()) {
				lMaxFid = rs.getLong(1);
			}
			rs.close();
		} finally {
			exec.close();
		}
		return lMaxFid;
	}
	
	public static int getSequence(String seqName) throws SQLException {
		int seq = 0;
		// seqName becomes the whole select expression, so it must name the pseudo column to read,
		// such as seq.NEXTVAL.
		String sql = "select " + seqName + " from dual";
		SqlQueryExecuter exec = new SqlQueryExecuter(sql);
		try {
			ResultSet rs = exec.execute();
			if(rs.next()) {
				seq = rs.getInt(1);
			}
			rs.close();
		} finally {
			exec.close();
		}
		return seq;
	}
	

	/**
	 * Checks if table <code>sTableName</code> exists.
	 * @param sTableName
	 * @return true if table exists
	 * @throws SQLException
	 */
	public static boolean tableExists(String sTableName) throws SQLException {
		boolean result = true;
		String sql = "select count(*) from " + sTableName;
		Connection conn = DbConn.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			// Only whether the query runs matters; the count itself is discarded.
			ps.executeQuery().close();
		} catch (SQLException e) {
			// Only the missing-table code maps to false; every other error is rethrown.
			if(e.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) {
				result = false;
			} else {
				throw e;
			}
		} finally {
			ps.close();
		}
		return result;
	}
	
	/**
	 * get current session id of logged oracle user
	 * @return session id
	 * @throws SQLException
	 */
	public static int getSessionId() throws SQLException {
		int sessionId = 0;
		String sql = "SELECT TO_NUMBER(USERENV('SESSIONID')) FROM DUAL";
		Connection conn = DbConn.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ResultSet set = ps.executeQuery();
			// sessionId stays 0 if the query yields no row.
			if(set.next()) {
				sessionId = set.getInt(1);
			}
		} finally {
			ps.close();
		}
		return sessionId;
	}
	
	/**
	 * builds a sql where clause 'in' for the given keys, split into
	 * several 'in' lists joined by 'or' of at most 800 entries each.
	 * 
	 * @param sColumnName
	 * @param sortedKeys
	 * @return the 'in' string containing all given keys
	 */
	public static String getInClause(String sColumnName, List sortedKeys) {
		int paramLimit = 800;
		String result = "(" + sColumnName + " in ";
		
		// Each pass takes up to paramLimit keys, so 1700 keys give chunks 0-799, 800-1599 and
		// 1600-1699, joined by ' or col in '.
		for(int index=0; index < sortedKeys.size(); index += paramLimit) {
			
			// index is always a multiple of paramLimit, so this test only skips the separator
			// before the first chunk.
			if (index % paramLimit == 0 && index > 0) {
				result += " or " + sColumnName +" in "; 
			}
			int toIndex;
			if (sortedKeys.size() - index >= paramLimit) {
				toIndex = paramLimit;
			} else {
				toIndex = sortedKeys.size() - index; 
			}
			List sublist = sortedKeys.subList(index, index + toIndex);
			// Appends the List toString form, such as [1, 2, 3], so keys appear unquoted by their
			// toString. An empty list leaves '(col in )'.
			result += sublist;
			
		}
		result += ")";
		// Every bracket in the whole string is rewritten, so [1, 2, 3] becomes (1, 2, 3) and the
		// result reads '(col in (1, 2, 3))'.
		result = result.replace('[', '(');
		result = result.replace(']', ')');
		
		return result;
	}

	/**
	 * Returns the error message for the error code via TBUtility.getErrorMessage.
	 * @param int Error code
	 * @return String the error message
	 * @throws SQLException
	 */	
	public static String getErrorMessage(int errcode) throws SQLException, ManagementException, NoRowInTbInfoFoundException {
		String errText = "";
		
		// The code is negated in the call, so errcode 100 becomes getErrorMessage(-100). An empty
		// string is returned when no row comes back.
		String sql = "select " + TbSys.getCurrentName() + ".TBUtility.getErrorMessage(-" + errcode + ") from dual";
		SqlQueryExecuter exec = new SqlQueryExecuter(sql);
		try {
			ResultSet rs = exec.execute();
			if(rs.next()) {
				errText = rs.getString(1);
			}
			rs.close();
		} finally {
			exec.close();
		}
		return errText;
	}

	/**
	 * Checks if tableColumn <code>sColumnName</code> in table <code>sTableName</code> exists.
	 * @param sTableName
	 * @param sColumnName
	 * @return true if column exists
	 * @throws SQLException
	 */
	public static boolean columnExists(String sTableName, String sColumnName) throws SQLException {
		boolean result = true;
		// Selecting the column tests the table and the column together; a missing table and an
		// invalid column name both give false.
		String sql = "select " + sColumnName + " from " + sTableName;
		Connection conn = DbConn.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.executeQuery().close();
		} catch (SQLException e) {
			if(e.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS || e.getErrorCode() == SqlErrorCode.INVALID_COLUMN_NAME) {
				result = false;
			} else {
				return result;
			}
		} finally {
			ps.close();
		}
		return result;
	}

}
