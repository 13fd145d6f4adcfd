/*
 * Creates and removes a domain table: a lookup table with a numeric ID key and a fixed set of
 * value columns, registered through TbDomain. create inserts the dictionary row first, then
 * creates the table, adds the default columns and finally the primary key on ID. drop works the
 * other way: it removes the table, then deletes the domain and relation entries.
 */
package veltarel.table;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbDomain;
import veltarel.dictionary.TbRelations;
import veltarel.management.ManagementException;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.VeltarelException;

/**
 * Класс для представления таблицы доменов в Топобейсе
 *  
 */
public class DomainTable extends AbstractTable {

	public static final String DOMAIN_EXTENSION = "_TBD";
	/**
	 * Single key column, created by createTable as id number(10).
	 */
	private static final String DEFAULT_PK_COLUMN = "ID";
	
	private String _caption;
	
	public DomainTable(final String tableName, final String caption) {
		super(tableName);
		this._caption = caption;
	}
	
	public int create() 
	throws ManagementException, NoRowInTbInfoFoundException, SQLException {
		TbDomain domain = new TbDomain(this._tableName);
		domain.setCaption(this._caption);
		// The dictionary row is inserted before the table exists, and its number is returned to
		// the caller.
		int domainNo = domain.insertDomainTable();
		createTable();
		return domainNo;
	}
	
	@Override
	public void drop() throws SQLException, VeltarelException {	
		// Unlike the parent drop, this statement has no CASCADE CONSTRAINTS; a missing table is
		// passed as an accepted error code before the dictionary cleanup below.
		SqlExecuter.executeDDLSql(
			"drop table " + this._tableName, 
			SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS
		);
		new TbDomain(this._tableName).deleteFromDomain();
		TbRelations.deleteRelations(this._tableName);
	}

	public void createPrimaryKey() 
	throws SQLException, ManagementException, NoRowInTbInfoFoundException {
		List list = new ArrayList();
		list.add(DomainTable.DEFAULT_PK_COLUMN);
		// Named after the table with the _P suffix, e.g. ROADS_P on ID.
		this.createConstraint(
			this._tableName + AbstractTable.SFX_PK,
			list,
			AbstractTable.CONSTRAINT_TYPE_PK
		);
	}
	
	private void createTable() 
	throws SQLException, ManagementException, NoRowInTbInfoFoundException {
		SqlExecuter.executeDDLSql(
			"create table " + this._tableName + " (id number(10))"
		);
		createDefaultColumns();
		createPrimaryKey();
	}
	
	/** 
 	 * @throws SQLException
	 */
	public void createDefaultColumns() 
	throws SQLException {		
		createColumn("SHORT_VALUE", "VARCHAR2(30 CHAR)");
		createColumn("VALUE", "VARCHAR2(255 CHAR)");
		createColumn("DATE_OF_CREATION", "DATE");		
		createColumn("DESIGNER", "VARCHAR2(255 CHAR)");
		createColumn("COMMENTARY", "VARCHAR2(2000 CHAR)");
		// ACTIVE defaults to 1 for new rows.
		createColumn("ACTIVE", "NUMBER(1) DEFAULT 1");
		createColumn("PRIORITY", "NUMBER(10)");
	}
	 
	/**
	 * @param columnName
	 * @param columnType
	 * @throws SQLException
	 */
	private void createColumn(final String columnName, final String columnType)
	throws SQLException {		
		try {
			SqlExecuter.executeDDLSql(
				"alter table "
				+ this._tableName
				+ " add ("
				+ columnName
				+ " "
				+ columnType
				+ ")"
			);
			super.setChanged();		
			super.notifyObservers(
				MessageFormat.format("alter table {0} drop ({1})",
					new String[] { _tableName, columnName }));
		} catch (SQLException soe) {
			// An existing column is accepted, so the defaults can be added again to a table that
			// already has some of them; no undo notice is sent then, as notification only follows
			// a successful add.
			if (soe.getErrorCode() != SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS)
				throw soe;	
		}
	}

}
