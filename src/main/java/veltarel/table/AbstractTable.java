/*
 * Wraps one Oracle table by name. It runs DDL on the table through SqlExecuter and reads its
 * constraints, indexes and triggers from the USER_* dictionary views over DbConn's connection.
 * Methods that change the table (adding or dropping a constraint, creating an index, renaming a
 * column) first run the DDL. Only after that call returns do they mark the Observable changed and
 * pass observers the SQL text that reverses the change. Static helpers cover primary key status,
 * index uniqueness and foreign key relations for any table name. Subclasses supply the name
 * through the protected constructor.
 */
package veltarel.table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.SortedMap;
import java.util.TreeMap;

import veltarel.dictionary.TbRelations;
import veltarel.management.ManagementException;
import veltarel.management.Structure;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.TBUtility;
import veltarel.util.VeltarelException;

public abstract class AbstractTable extends Observable {

	//extensions for names of tables
	public static final String SFX_PK = "_P";
	/**
	 * Text placed between the constraint name and the column list in the ALTER TABLE statement
	 * built by createConstraint.
	 */
	public static final String CONSTRAINT_TYPE_PK = "primary key";
	public static final String CONSTRAINT_TYPE_U = "unique";
	/**
	 * Values of user_constraints.constraint_type used as bind parameters: R selects foreign keys,
	 * P primary keys.
	 */
	private static final String RELATION_CONSTRAINT_TYPE_FK = "R";//foreign key
	private static final String RELATION_CONSTRAINT_TYPE_PK = "P";//primary key
	
	/**
	 * Compared case-insensitively with the status column of USER_CONSTRAINTS and USER_TRIGGERS.
	 */
	protected static final String STATUS_ENABLED = "ENABLED";
	
	/**
	 * Lists primary key columns in key position order; bind 1 is the constraint type, bind 2 the
	 * upper-cased table name.
	 */
	private static final String GET_PRIMARY_KEY =
		"SELECT cc.column_name, cc.constraint_name" +
		" FROM user_constraints c, user_cons_columns cc" +
		" WHERE constraint_type = ?" +
		" AND cc.constraint_name = c.constraint_name" + 
		" and c.TABLE_NAME = ?"+ 
		" order by cc.POSITION asc";
	
    /**
     * Foreign keys owned by the given table. thisCC gives the child's own columns and cc the
     * columns of the referenced constraint, so each row pairs one child column with one parent
     * column.
     */
    private static final String GET_RELATIONAL_TABLES_OF_CHILD =
        "select c.constraint_name, c.constraint_type, c.DELETE_RULE, c.r_constraint_name, "
        + "c.table_name Child_table_name, thisCC.COLUMN_NAME Child_column_name, "
        + "cc.TABLE_NAME Parent_table_name, cc.COLUMN_NAME parent_column_name "
        + "from user_constraints c, user_CONS_COLUMNS cc, user_CONS_COLUMNS thisCC "
        + "where c.table_name = ? " 
        + "and c.CONSTRAINT_TYPE = ? "
        + "and c.R_CONSTRAINT_NAME = cc.CONSTRAINT_NAME "
        + "and thisCC.CONSTRAINT_NAME = c.CONSTRAINT_NAME";
    
    /**
     * Same select list as the child query, but filtered on the referenced side, so it finds
     * foreign keys of other tables that point at the given table.
     */
    private static final String GET_RELATIONAL_TABLES_OF_PARENT =
        "select c.constraint_name, c.constraint_type, c.DELETE_RULE, c.r_constraint_name, "
        +"c.table_name Child_table_name, thisCC.COLUMN_NAME Child_column_name, "
        +"cc.TABLE_NAME Parent_table_name, cc.COLUMN_NAME parent_column_name "
        +"from user_constraints c, user_CONS_COLUMNS cc, user_CONS_COLUMNS thisCC "
        + "where cc.table_name = ? "
        + "and c.CONSTRAINT_TYPE = ? " 
        + "and c.R_CONSTRAINT_NAME = cc.CONSTRAINT_NAME "
        + "and thisCC.CONSTRAINT_NAME = c.CONSTRAINT_NAME";
	
	/**
	 * Suffix for generated index names; createIndex appends a number to it, giving names such as
	 * ROADS_IX1.
	 */
	private static final String SFX_DEFAULT_INDEX = "_IX";
	/**
	 * Used as written inside DDL strings and upper-cased only for dictionary lookups, since Oracle
	 * stores unquoted identifiers in upper case.
	 */
	protected String _tableName = "";
	
	protected AbstractTable(final String tableName) {
		super();
		this._tableName = tableName;
	}

	/**
	 * Method overridden due to visibility protected of super class.
	 * Anyway for internal use only.
	 */
	@Override
	public synchronized void setChanged() {
		super.setChanged();
	}
	
	public String getName() {
		return this._tableName;
	}	
	/**
	 * gets primary key colummn for a table using table name. 
	 * @throws SQLException
	 * @return SortedMap - a SortedMap object with key item - constraint name
	 */
	public  SortedMap getPrimaryKeyColumn() throws SQLException {
		// TreeMap keeps the entries ordered by key.
		SortedMap retVal = new TreeMap();
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = DbConn.getConnection().prepareStatement(GET_PRIMARY_KEY);
			stmt.setString(1, RELATION_CONSTRAINT_TYPE_PK);
			stmt.setString(2, this.getName().toUpperCase());
			rset = stmt.executeQuery();
			while(rset.next()) {
				// The first row is keyed by the bare constraint name, and later rows append their
				// result-set row number. A key on columns A and B of constraint T_P thus gives
				// {T_P=A, T_P_2=B}, and no column overwrites another.
				if (rset.isFirst())
					retVal.put(rset.getString("CONSTRAINT_NAME"), rset.getString("COLUMN_NAME"));
				else {
					String name = rset.getString("CONSTRAINT_NAME");
					name += "_" + rset.getRow();
					retVal.put(name, rset.getString("COLUMN_NAME"));
				}
			}
		} finally {
			if(stmt != null) stmt.close();
			if (rset != null) rset.close();
		}
		return retVal;
	}

	/**
	 * Creates named constraint in table.
	 */
	public void createConstraint(
		String name,
		Collection columnNames,
		String constraintText)
		throws SQLException, ManagementException {
			
		// Builds e.g. ALTER TABLE ROADS ADD CONSTRAINT ROADS_P primary key (ID) using index
		// tablespace X; the tablespace clause is left out when Structure returns none.
		String sql = "ALTER TABLE "		
						+ this._tableName 
						+ " ADD CONSTRAINT "
						+ name 
						+ " "
						+ constraintText 
						+ " (" + TBUtility.pack(columnNames.toArray(),
									  ","
								  	)
						+ ") "
						+ (Structure.getIndexTableSpace() == null ? "" : "using index tablespace " + Structure.getIndexTableSpace());
		SqlExecuter.executeDDLSql(sql);
		// Observers receive the drop statement that undoes the constraint just added.
		setChanged();		
		this.notifyObservers(
			MessageFormat.format("alter table {0} drop constraint {1}",
		new String[] { _tableName,
					   name }));
	}
	
	/**
	 * Creates index to table on specified columns.
	 * @throws SQLException
	 * @throws ManagementException
	 */
	public void createIndex(final String name, final String columnNames)
		throws SQLException, ManagementException {
			
		String indexTableSpace = Structure.getIndexTableSpace(); 
		String indexName = name;
		// Without a name, one is generated from the highest numeric suffix already in use: with
		// ROADS_IX1 and ROADS_IX3 present the count is 3, and the new index is ROADS_IX4.
		if(indexName == null || indexName.length() == 0){						 
			int i = getNormalIndexCount() ;
			indexName = _tableName + SFX_DEFAULT_INDEX + ++i;
		}
		String sql = 
			"create index "
			+ indexName 
			+ " on "
			+ _tableName 
			+ " (" 
			+ columnNames 
			+ ") " +
			(indexTableSpace == null ? "" : " tablespace " + indexTableSpace);
		SqlExecuter.executeDDLSql(sql, SqlErrorCode.SPECIFIED_INDEX_ON_COLUMN_EXIST); //если индекс уже существует - то тоже считаем, что все норм. 
		// The notice carries a forced drop of this index as its undo statement.
		setChanged();		
		this.notifyObservers(
			MessageFormat.format("drop index {0} force", new String[] {indexName}));
	}
	/**
	 * Drops the constraint but leaves any index of the same name in place.
	 */
	public void dropConstraint(
		final String constraintName,
		final Object[] columnNames,
		final String constraintText
		) throws SQLException {
			dropConstraint(constraintName, columnNames, constraintText, false);
	}
	
	public void dropConstraint(
		final String constraintName,
		final Object[] columnNames,
		final String constraintText,
		final boolean withIndex)
		throws SQLException {
		String sql = "alter table " + this._tableName + " drop constraint " + constraintName;			
		SqlExecuter.executeDDLSql(sql);
		// The re-add statement can only be built when both the columns and the constraint text are
		// known; otherwise observers are not notified.
		if (columnNames != null && constraintText != null) {
			setChanged();		
			this.notifyObservers(
				MessageFormat.format("alter table {0} add (constraint {1} {2} ({3}))",
							new String[] { 
								_tableName,
								constraintName,
								constraintText,
								TBUtility.pack(columnNames, ",")
							}));
		}
		// An index named like the constraint is dropped afterwards, and a missing index is passed
		// as an accepted error code.
		if (withIndex)
			SqlExecuter.executeDDLSql("drop index " + constraintName, SqlErrorCode.SPECIFIED_INDEX_DOES_NOT_EXIST);
	}
	
	/**
	 * With byChildToParent true it returns the foreign keys defined on tableName; with false, the
	 * foreign keys of other tables that reference it. The map goes from constraint name to a
	 * TbRelations holding the parent and child table, the column pair and the delete rule.
	 */
	public static HashMap getForeignKeyRelations(
		final String tableName, final boolean byChildToParent
	) throws SQLException {
		HashMap map = new HashMap();
		String sql = null;
		if (byChildToParent)
			sql = GET_RELATIONAL_TABLES_OF_CHILD;
		else
			sql = GET_RELATIONAL_TABLES_OF_PARENT;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DbConn.getConnection().prepareStatement(sql);
			// Bind order differs from GET_PRIMARY_KEY: table name first, constraint type second,
			// matching the query text.
			stmt.setString(1, tableName.toUpperCase());
			stmt.setString(2, RELATION_CONSTRAINT_TYPE_FK);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String relationName = rs.getString("constraint_name");
				String childTable = rs.getString("Child_table_name");
				String childColumn = rs.getString("Child_column_name");
				String parentTable = rs.getString("Parent_table_name");
				String parentColumn = rs.getString("parent_column_name");
				String rule = rs.getString("DELETE_RULE");
				TbRelations relation = new TbRelations(
					parentTable, parentColumn, childTable, childColumn, rule
				);
				map.put(relationName, relation);
			}
		} finally {
			if (stmt != null)
				stmt.close();
			if (rs != null)
				rs.close();
		}
		return map;
	}
	/** 
	 * Enable/disable primary key
	 * @param tableName String
	 * @param value boolean (value=true-enable, value = false - disable)
	 * @throws SQLException
	 */
	public static void setStatusPK(String tableName, boolean value)
	throws SQLException{
		String opStatus = null;
		if (value){
			opStatus = "ENABLE";
		} else {
			opStatus = "DISABLE";
		}
	    // The name is not upper-cased here because it goes into DDL text, where Oracle folds
	    // unquoted names itself.
	    String sql = "ALTER TABLE " + tableName + " " + opStatus + " PRIMARY KEY";
	    
	    SqlExecuter.executeDDLSql(sql);
	}
	
	/**
	 * gets status for primary key
	 * @param tableName
	 * @return Boolean true - enabled, false = disabled, null - if table haven't Primary
	 * @throws SQLException
	 */
	public static Boolean getStatusPK (final String tableName) throws SQLException {
		Boolean retVal = null;
		String sql = "SELECT status FROM USER_CONSTRAINTS WHERE table_name=? AND constraint_type='P'";
		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			stmt = DbConn.getConnection().prepareStatement(sql);
			stmt.setString(1, tableName.toUpperCase());	        
			rset = stmt.executeQuery();
			// Only the first row is read, as a table has at most one primary key.
			if(rset.next()) {
				String status = rset.getString(1);
				retVal = new Boolean(STATUS_ENABLED.equalsIgnoreCase(status));	                	
			}	
		} finally {
	        // Close failures are swallowed so they cannot replace an exception thrown by the
	        // query.
	        try {
	    	    if (stmt != null) stmt.close();
	        } catch (SQLException ex) {
	        }
	        try {
	    	    if (rset != null) rset.close();
	        } catch (SQLException ex) {
	        }
		}
		return retVal;
	}
	
	public static boolean isIndexUnique(String indexName)
	throws SQLException{
		boolean retVal = false;
		String sql = "SELECT 1 FROM USER_INDEXES WHERE index_name=? AND uniqueness='UNIQUE'";		
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try {
			stmt = DbConn.getConnection().prepareStatement(sql);
			stmt.setString(1, indexName.toUpperCase());	        
			rset = stmt.executeQuery();
			// Any returned row means the index exists and is unique; an unknown index name gives
			// false.
			retVal = rset.next();	                	
		} finally {
	        try {
	    	    rset.close();
	        } catch (SQLException ex) {
	        }
	        try {
	    	    stmt.close();
	        } catch (SQLException ex) {
	        }
		}
		return retVal;
	}
		
    /**
     * Returns the largest number that follows TABLE_IX in this table's index names, or 0 if there
     * is none. substr starts one past the prefix length: for ROADS the prefix ROADS_IX has length
     * 8, so reading starts at position 9. regexp_substr keeps only all-digit remainders, so
     * ROADS_IX2A is ignored, and nvl turns an empty max into 0.
     */
    private int getNormalIndexCount() throws SQLException {
        String sql = 
            "select nvl(max(to_number(regexp_substr(substr(index_name,?),'^[0-9]+$'))),0) from user_indexes where table_name = ? and index_name like ?";
        int i = 0;
        PreparedStatement stmt = DbConn.getConnection().prepareStatement(sql);
        try {
        	
        	stmt.setInt(1, (_tableName + SFX_DEFAULT_INDEX).length() + 1);
            stmt.setString(2, _tableName.toUpperCase());
            stmt.setString(3, (_tableName + SFX_DEFAULT_INDEX).toUpperCase() + "%");            
            ResultSet rset = stmt.executeQuery();
            try {
            	if(rset.next()) i = rset.getInt(1);
            } finally {
            	rset.close();
            }
        } catch (SQLException e) {
            // Rethrown as VeltarelSqlException with the SQL text and the original error code
            // attached.
            throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
        } finally {
        	stmt.close();
        }
        return i;
    }
	
	/**
	 * Leaves the index name to be generated from the table name and the next free number.
	 */
	public void createIndex(final String columnNames) 
	throws SQLException, ManagementException {
		createIndex(null, columnNames);
	}
	
	public void renameColumn(
			final String oldName, 
			final String newName
	) throws SQLException {
		String sql = 
			"alter table " + _tableName + " rename column " + oldName + 
			" to " + newName;
		SqlExecuter.executeDDLSql(sql);
		// The notice renames the column back from newName to oldName.
		this.setChanged();
		this.notifyObservers(
			MessageFormat.format(
				"alter table {0} rename column {1} to {2}",
				new String[] {
						_tableName, newName, oldName						
				}
			)
		);
	}
	
	/**
	 * A null array reads every trigger on the table, and an empty array returns an empty map
	 * without a query; otherwise only the named triggers are read. Each trigger maps to true when
	 * its status is ENABLED.
	 */
	public Hashtable getTriggersEnabStates(final String[] triggerNames) 
		throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rset = null;
		Hashtable retVal = new Hashtable();
		StringBuffer triggers = null;
		if (triggerNames != null && triggerNames.length == 0)
			return retVal;
		if (triggerNames != null) {
			// one bind placeholder per trigger name
			triggers = new StringBuffer();
			// For three names this yields "?, ?, ?".
			for (int i = 0; i < triggerNames.length; i++) 
				triggers.append((i == 0 ? "" : ", ") + "?");
		}
		try {		
			String sql = 
				"SELECT trigger_name, status FROM USER_TRIGGERS" +
				" WHERE table_name = ?";
			if (triggers != null)
				sql += " AND trigger_name IN (" + triggers.toString() + ")";
			stmt = DbConn.getConnection().prepareStatement(sql);
			stmt.setString(1, _tableName.toUpperCase());
			if (triggerNames != null) {
				for (int i = 0; i < triggerNames.length; i++)
					stmt.setString(i + 2, triggerNames[i]);
			}
			rset = stmt.executeQuery();
			while (rset.next()) {
				String name = rset.getString(1);
				String enab = rset.getString(2);
				retVal.put(
					name, 
					new Boolean(STATUS_ENABLED.equalsIgnoreCase(enab)));
			}
		} finally {
			if (rset != null)
				rset.close();
			if (stmt != null)
				stmt.close();
		}
		return retVal;
	}
	
	/**
	 * Recompiles each trigger of this table whose object status is INVALID. When
	 * returnCompileErrors is false, the first failed compile is rethrown and later triggers are
	 * skipped; when true, every failure is swallowed and the loop goes on.
	 */
	public  void tryReCompileInvalidTrigger(final boolean returnCompileErrors) 
		throws SQLException {
		ResultSet rset = null;
		PreparedStatement stmt = null;
		try {
			String sql = 
				"select t.TRIGGER_NAME from user_triggers t, user_objects o"  		
				+ " where t.TABLE_NAME = ?"
    			+ " AND o.STATUS = 'INVALID'"
    			+ " AND t.TRIGGER_NAME = o.OBJECT_NAME";
			
			stmt = DbConn.getConnection().prepareStatement(sql);
			stmt.setString(1, _tableName.toUpperCase());
			rset = stmt.executeQuery();
			while (rset.next()) {
				String triggerName = rset.getString(1);
				try {
					SqlExecuter.executeSql("alter trigger " + triggerName + " compile");
				} catch (SQLException soe) {					
					if (!returnCompileErrors)
						throw soe;
				}
			}
		} finally {
			if (rset != null) 
				rset.close();
			if (stmt != null) 
				stmt.close();
		}
	} 
	
	public void truncate() throws SQLException {
		// drop storage releases the table's allocated space along with its rows.
		SqlExecuter.executeSql("truncate table " + this._tableName + " drop storage");
	}
	
	public void lock() throws SQLException {
		// Exclusive mode keeps other sessions from changing the table until the current
		// transaction ends.
		SqlExecuter.executeSql("lock table " + this._tableName + " in exclusive mode");
	}
	
	public void drop() throws SQLException, VeltarelException {
		// CASCADE CONSTRAINTS also drops foreign keys in other tables that reference this one.
		String sql = "drop table " + _tableName + " CASCADE CONSTRAINTS";
		try {
			SqlExecuter.executeDDLSql(sql);
		} catch (SQLException sqle) {
			// A table that is already gone counts as dropped, so drop can be repeated.
			if (sqle.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) {
				throw sqle;
			}
		}
	}
}
