package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.sql.VeltarelSqlException;
import veltarel.table.DomainTable;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Class TBDomain stores a domain
 */
public class TbDomain implements IDictionaryObject{

	public static final String TABLE_NAME = "TB_DOMAIN";

	/**
	 * Constructor of Class TBDomain
	 * 
	 * @param domainTableName name of the domain table
	 */
	public TbDomain(String domainTableName) {
		// The name is kept upper-case, so the TB_DOMAIN row and all lookups use that form. A null
		// name throws here.
		_domainTableName = domainTableName.toUpperCase();
	}
	
	public String getName() {
		return _domainTableName;
	}

	public int getId() {
		return _id;
	}

	/**
	 * sets the caption
	 * 
	 * @param caption name of the caption
	 */
	public void setCaption(String caption) {
		_caption = caption;
	}

	/**
	 * creates a domain table in the database
	 * 
	 * @param domainTableName
	 * @param caption
	 * @throws SQLException
	 * @throws VeltarelException
	 */
	public static int createDomainTable(String domainTableName, String caption)
		throws SQLException, VeltarelException {

		// The suffix is added before the length check, so the limit counts it. For example,
		// "ROAD_TYPE" becomes "ROAD_TYPE_TBD" (13 characters), and any name longer than 28
		// characters after this step is rejected before anything is created.
		if ( !domainTableName.endsWith("_TBD")) {
			domainTableName = domainTableName + "_TBD";
		}

		// check if oracle domain name is too long
		if (domainTableName.length() > 28) {
			throw new VeltarelException(
				VeltarelExceptionCode.getErrorMessage(
					VeltarelExceptionCode.DOMAIN_NAME_TO_LONG,
					domainTableName));
		}

		return new DomainTable(domainTableName, caption).create();
	}

	/**
	 * drops the given domain table
	 * @throws VeltarelException 
	 * @throws SQLException 
	 */
	public static void dropDomainTable(String domainTableName) throws VeltarelException, SQLException {
		// Dropping needs no caption, so null is passed.
		DomainTable dt = new DomainTable(domainTableName, null);
		dt.drop();
	}



	/**
	 * insert rows into TB_DOMAIN
	 * 
	 * @throws SQLException
	 */
	public int insertDomainTable() throws SQLException {

		int id = 0;
		PreparedStatement psInsertDomain = null;
		String sqlInsertDomain =
			"insert into " + TABLE_NAME + " (id, table_name, caption) "
				+ " values (?, ?, ?)";
		int i = 1;
		try {
			// The new ID is one above the current maximum. With a maximum of 7, the row gets 8 and
			// 8 is returned.
			id = SqlHelper.getMaxID(TABLE_NAME);
			psInsertDomain =
				DbConn.getConnection().prepareStatement(sqlInsertDomain);

			// set default value of caption
			if ("".equals(_caption)) {
				_caption = _domainTableName;
			}

			psInsertDomain.setInt(i++, ++id);
			psInsertDomain.setString(i++, _domainTableName.toUpperCase());
			psInsertDomain.setString(i++, _caption);

			psInsertDomain.execute();
			_id = id;
		} catch (SQLException sqlEx) {
			// The wrapped exception carries the insert text so the failing statement can be
			// identified.
			throw new VeltarelSqlException(
				sqlEx.getMessage(),
				sqlInsertDomain,
				sqlEx.getErrorCode());
		} finally {
			// close the statement
			if (psInsertDomain != null) {
				psInsertDomain.close();
			}
		}
		return id;
	}

	/**
	 * delete row from TB_DOMAIN
	 */
	public void deleteFromDomain() throws SQLException {
		PreparedStatement statementDelete =
			DbConn.getConnection().prepareStatement(
				"delete from " + TABLE_NAME + " where upper(TABLE_NAME) = ?");
		try {
			statementDelete.setString(1, _domainTableName.toUpperCase());
			statementDelete.execute();
		} finally {
			statementDelete.close();
		}
	}

	/**
	 * returns true if the domain table exists 
	 * @param domainTableName name of domain table
	 */
	public static boolean existsDomainTable(String domainTableName)
		throws SQLException {

		String sqlExistsDT =
			"select ID from "
				+ TABLE_NAME
				+ " where upper(table_name) = ?";
		PreparedStatement psExistsDT = null;
		ResultSet resultSet = null;
		try {
			psExistsDT = DbConn.getConnection().prepareStatement(sqlExistsDT);
			psExistsDT.setString(1, domainTableName.toUpperCase());
			resultSet = psExistsDT.executeQuery();
			// Any row counts. The false below is reached only when no row matched.
			if (resultSet.next()) {
				return true;
			}
		} finally {
			if (psExistsDT != null) {
				psExistsDT.close();
			}
			if (resultSet != null) {
				resultSet.close();
			}
		}
		return false;
	}

	private String _domainTableName = ""; // name of the domain table
	private String _caption = ""; // caption of the domain table
	private int _id = 0; // id of the database table
}
