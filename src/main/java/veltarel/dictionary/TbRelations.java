package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.rule.FeatureClassRule;
import veltarel.feature.rule.Rule;
import veltarel.feature.rule.RuleTrigger;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;

/**
 * One row of TB_RELATIONS: parent table and column, child table and column, and a one-letter code
 * for what happens to children when a parent is deleted. Names are stored upper case, and lookups
 * compare with upper().
 */
public class TbRelations
{

    public static final String TBL_TB_RELATIONS= "TB_RELATIONS";


    /**
     * Codes stored in DELETE_CHILD; the constructor maps the SQL rules SET NULL, CASCADE and NO
     * ACTION onto N, D and L.
     */
    public static final String DELETE_CHILD_TYPE_SET_TO_NULL = "N";

    public static final String DELETE_CHILD_TYPE_DELETE = "D";

    public static final String DELETE_CHILD_TYPE_NO_CHANGE = "L";
    
    public static final String DELETE_CHILD_TYPE_NOT_DELETABLE_IF_CHILDREN = "P";
    
    /**
     * With this code refreshFeatureRules works on the child table instead of the parent table.
     */
    public static final String DELETE_CHILD_TYPE_NOT_DELETABLE_IF_PARENTS = "C";
    
    
	
    /**
     * Mapping ignores case: null, empty or NO ACTION gives L. Any value other than the three SQL
     * rules, such as P or C, is kept exactly as passed.
     */
    public TbRelations(String parentTableName, 
						String parentColumnName, 
						String childTableName, 
						String childColumnName, 
						String deleteChild)
	{
    	
    	
    	_parentTableName = parentTableName;
		_parentColumnName = parentColumnName;
		_childTableName = childTableName;
		_childColumnName = childColumnName;
		
		//SQL-Loeschregeln in die internen Kennzeichen umsetzen
		if (null == deleteChild || deleteChild.length() ==0 ||
				deleteChild.equalsIgnoreCase("NO ACTION"))
			_deleteChild = TbRelations.DELETE_CHILD_TYPE_NO_CHANGE;
		else
			if (deleteChild.equalsIgnoreCase("SET NULL")) 
				_deleteChild = DELETE_CHILD_TYPE_SET_TO_NULL;
			else
				if (deleteChild.equalsIgnoreCase("CASCADE"))
					_deleteChild = DELETE_CHILD_TYPE_DELETE;
				else
					_deleteChild = deleteChild;
    	
	}

    
    /**
     * die Methode liefert den Tabellenname der ParentTabelle
     * @return
     */
    public String getParentTableName()
    {
    	// Only the parent name is returned upper case; the other getters return names as passed
    	// in.
    	return _parentTableName.toUpperCase();
    }
    
    /**
     * die Methode liefert den Tabellenname der ChildTabelle
     * @return
     */
    public String getChildTableName()
    {
    	return _childTableName;
    }
    
    /**
     * liefert den Loeschmodus
     * @return
     */
    public String getDeleteType()
    {
    	return _deleteChild;
    }
    
    public String getChildColumn()
    {
    	return _childColumnName;
    }
    
    public String getParentColumn()
    {
    	return _parentColumnName;
    }
    
    
    /**
     * Fügt eine neue Relation in die Tabelle TB_RELATIONS ein
     * das ParentColumn ist standardmäßig ID
     * der Delete-Flag ist Delete-Constraint
     * 
     * @param parentTableName
     * @param childTableName
     * @param childColumnName
     * @param deleteChild
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void insertRelationDomain(String parentTableName, 
    							String childTableName, 
    							String  childColumnName,
    							String deleteChild)  throws SQLException, VeltarelException
    {
    	// This overload always uses ID as the parent column.
    	insertRelation(parentTableName, DEFAULT_PARENT_COLUMN_DOMAIN, childTableName, childColumnName, deleteChild); 	
    }


    /**
     * Fügt eine neue Relation in die Tabelle TB_RELATIONS ein
     * 
     * @param parentTableName
     * @param parentColumnName
     * @param childTableName
     * @param childColumnName
     * @param deleteChild
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void insertRelationDomain(String parentTableName, 
    							String parentColumnName, 
    							String childTableName, 
    							String childColumnName, 
    							String deleteChild)  throws SQLException, VeltarelException
    {
    	insertRelation(parentTableName, parentColumnName, childTableName, childColumnName, deleteChild); 	
    }
    
    
    /**
     * Fügt eine neue Relation in die Tabelle TB_RELATIONS ein
     * 
     * @param parentTableName
     * @param parentColumnName
     * @param childTableName
     * @param childColumnName
     * @param deleteChild
     * @throws SQLException
     * @throws VeltarelException
     */
	public static void insertRelation(String parentTableName, 
										String parentColumnName, 
										String childTableName, 
										String childColumnName, 
										String deleteChild)  
			throws SQLException, VeltarelException
	{
    	// Order matters: refreshFeatureRules reads TB_RELATIONS, so the new row must exist before
    	// the rules are rebuilt.
    	TbRelations relation = new TbRelations(parentTableName, 
    											parentColumnName, 
    											childTableName, 
    											childColumnName, 
    											deleteChild);
    	relation.insertIntoRelation();
    	relation.createIndex();
    	
    	
    	relation.refreshFeatureRules();
    	
	}
	

	/**
	 * l?scht alle Relationen zwischen den Tabellen mit dem ?bergebenen Namen.
	 * 
	 * @param tableName der Name der Tabelle, deren Relationen gel?scht werden
	 *                  sollen
	 * @throws SQLException
	 * @throws VeltarelException
	 * @throws VeltarelSqlException
	
	 */
	public static void deleteRelations(String tableName
									   ) 
			throws SQLException, VeltarelException, VeltarelSqlException
	{
		deleteRelations(tableName
						 ,null
						);
	}

	
	/**
	 * l?scht alle Relationen, in denen die angegebene Tabelle und ggf. Spalte
	 * beteiligt sind.
	 * 
	 * @param tableName der Name der Tabelle, deren Relationen gel?scht werden
	 *                  sollen
	 * @param columnName der Name der Spalte, deren Relationen gel?scht werden 
	 *                   sollen oder null, um alle Relationen der angegebenen
	 *                   Tabelle zu l?schen
	 * @throws SQLException
	 * @throws VeltarelException
	 * @throws VeltarelSqlException
	 */
	public static void deleteRelations(	String tableName, String columnName
			) throws SQLException, VeltarelException, VeltarelSqlException
	{
		// Without a column, every relation in which the table is parent or child is removed. With
		// a column, table and column must match on the same side. Placeholders there run parent
		// table, parent column, child column, child table.
		String deleteStmt = "delete from " + TBL_TB_RELATIONS +		                   
			((columnName == null) ? 
				" where upper(parent_table_name)=? or upper(child_table_name)=?" : 
				" where (upper(parent_table_name)=? and upper(parent_column_name)=?)" +
				"     or (upper(child_column_name)=? and upper(child_table_name)=?)");
		                
		PreparedStatement pStatement = null;
		        
		try
		{
			pStatement = DbConn.getConnection().prepareStatement(deleteStmt);
			pStatement.setString(1, tableName.toUpperCase());
			if (columnName == null)
			{
				pStatement.setString(2,tableName.toUpperCase());
			}
			else
			{
				// Positions 3 and 4 are column then table, following the child clause.
				pStatement.setString(2, columnName.toUpperCase());
				pStatement.setString(3, columnName.toUpperCase());
				pStatement.setString(4, tableName.toUpperCase());				
			}                                                                    
			pStatement.execute();
		}
		catch(SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(), deleteStmt, e.getErrorCode());
		}
		finally
		{
			try
			{
				// An error while closing is ignored; the delete's own result or exception stands.
				if (pStatement != null) pStatement.close();
			} 
			catch(SQLException e1)
			{
			}
		}	                                   
	}
	
    /**
     * Liefert alle RelationElemente mit dem entsprechenden deleteChild-Typ
     * @param deleteChildType
     * @return
     * @throws SQLException
     */
    public static TbRelations[] forType(String deleteChildType) throws SQLException
    {
        ArrayList results = new ArrayList();
        // Only active relations are returned. The type is compared ignoring case and passed on
        // upper case, so codes such as D reach the constructor unchanged. No match gives an empty
        // array.
        String sql = "select parent_table_name, parent_column_name, child_table_name, child_column_name from TB_RELATIONS where active = 1 and upper(delete_child) = ?";
        PreparedStatement statement = null;
        ResultSet result = null;
        
        try
        {
            statement = DbConn.getConnection().prepareStatement(sql);
            statement.setString(1, deleteChildType.toUpperCase());
            result = statement.executeQuery();
            
            while(result.next())
            {
                results.add(new TbRelations(result.getString("parent_table_name"), 
                						result.getString("parent_column_name"), 
                						result.getString("child_table_name"), 
                						result.getString("child_column_name"), 
                						deleteChildType.toUpperCase()));
            }
        }
        finally
        {
            if(statement != null)
                statement.close();
            if(result != null)
                result.close();
        }
        return (TbRelations[])results.toArray(new TbRelations[results.size()]);
    }

    /**
     * Fährt eine Aktualisierung des Triggers den Regeln
     * @throws VeltarelException
     * @throws SQLException
     */
    public void refreshFeatureRules() throws VeltarelException, SQLException
    {
        //Feature Class der Tabelle holen
    	AbstractFeatureClass aFeatureClass = AbstractFeatureClass.forName((_deleteChild.compareTo(DELETE_CHILD_TYPE_NOT_DELETABLE_IF_PARENTS) == 0) ? _childTableName : _parentTableName);

        Vector rules = new Vector();
        PreparedStatement pStatement = null;
        ResultSet rs = null;

        // Without a feature class for the table, nothing is dropped or added. Code C uses the
        // child table, every other code the parent table.
        if( aFeatureClass == null)
            return;
        
        //Alle Trigger einer Featureklasse holen
        RuleTrigger[] aTriggerArray = RuleTrigger.forFeatureClass(aFeatureClass);
        // Every CASCADE_DELETE rule on every trigger of the class is dropped here and rebuilt
        // below from TB_RELATIONS; other rule types stay. If the query below fails, the dropped
        // rules are not recreated.
        for (int i = 0; i < aTriggerArray.length; i++)
        {
            //Regeln des Triggers löschen
            FeatureClassRule[] rulesToDrop = aTriggerArray[i].getAllBodySections();
            for (int j = 0; j < rulesToDrop.length; j++)
            {
                //nur die löschen, die Rule-Typ cascade_delete haben
                if (rulesToDrop[j].id == Rule.CASCADE_DELETE.id)
                    rulesToDrop[j].drop();
            }
        }
        
        try
        {
            // Every relation row naming this table is read, whatever its delete code or active
            // flag. Each row yields one CASCADE_DELETE rule with the class name and column as
            // parameters.
            String sql = "SELECT parent_column_name FROM TB_RELATIONS WHERE upper(parent_table_name)=?";
            if (_deleteChild.compareTo(DELETE_CHILD_TYPE_NOT_DELETABLE_IF_PARENTS) == 0)
            	sql = "SELECT child_column_name FROM TB_RELATIONS WHERE upper(child_table_name)=?";
            
    	    pStatement = DbConn.getConnection().prepareStatement(sql);
    	    pStatement.setString(1, aFeatureClass.getName().toUpperCase());
    	    rs = pStatement.executeQuery();
    
    	    while (rs.next())
    	    {
        		String columnName = rs.getString(1);
        		
        		Rule rule = new Rule(Rule.CASCADE_DELETE);
                rule.setParams(new String[]{aFeatureClass.getName(), columnName});
                rules.add(rule);
    	    }
    	    
    	    // When no relation matched, nothing is added and the class is left without cascade
    	    // rules.
    	    if (rules.size() > 0)
    	        aFeatureClass.addRules((Rule[])rules.toArray(new Rule[rules.size()]));
        }
        finally
        {
            if (rs != null)
                rs.close();
            if (pStatement != null)
                pStatement.close();
        }

    }

    
    
    private void createIndex() throws SQLException, VeltarelException
    {
    	// The index is built only when the child table belongs to a feature class.
    	AbstractFeatureClass aFeatureClass = AbstractFeatureClass.forName(_childTableName);
    	if(aFeatureClass != null)
			(aFeatureClass.getFeatureTable()).createIndex(_childColumnName);
    	
    }
    
    public void insertIntoRelation() throws SQLException 
    {
    	// The new id is one above the current maximum (see the ++ below), e.g. 41 gives 42.
    	int id = SqlHelper.getMaxID("TB_RELATIONS");
    	String sql = "insert into TB_RELATIONS (id, parent_table_name, parent_column_name, child_table_name, child_column_name, delete_child) values (?, ?, ?, ?, ?, ?)";
    	
    	PreparedStatement statement = DbConn.getConnection().prepareStatement(sql);
    	
    	statement.setInt(1, ++id);
    	// Stored upper case, which is why lookups compare with upper(column).
    	statement.setString(2, _parentTableName.toUpperCase());
    	statement.setString(3, _parentColumnName.toUpperCase());
    	statement.setString(4, _childTableName.toUpperCase());
    	statement.setString(5, _childColumnName.toUpperCase());
    	statement.setString(6, _deleteChild.toUpperCase());
    
    
    	try
    	{
    		statement.execute();
    	}
    	catch (SQLException e)
    	{
    		throw new VeltarelSqlException(e.getMessage()
    				, sql, e.getErrorCode());
    	}
    	finally
    	{    
    		statement.close();
    	}
    
    
    }
    
	/**
	 * Liefert <code>true</code> zurück, wenn die angegebene Kombination aus 
	 * Parent- und Childtabelle sowie entsprechenden Spalten bereits in der 
	 * DB-Tabelle TB_RELATIONS enthalten ist.
	 * 
	 * @param parentTableName der Name der Parenttabelle
	 * @param parentColumnName der Name der Parentspalte
	 * @param childTableName der Name der Childtabelle
	 * @param childColumnName der Name der Childspalte
	 * @return <code>true</code>, wenn die Relation existiert, ansonsten 
	 *         <code>false</code>
	 * @throws SQLException 
	 */
	public static boolean exists(String parentTableName,
								 String parentColumnName,
								 String childTableName,
								 String childColumnName
								 ) throws SQLException
	{
		PreparedStatement statement = null;
		ResultSet result = null;
    	// All four names are compared ignoring case; any matching row, active or not, gives true.
    	String stmt = "select 1 from " + TBL_TB_RELATIONS +
    					" where upper(parent_table_name) = ?" +
    					" and upper(parent_column_name) = ?" +
                        " and upper(child_table_name) = ?" +
                        " and upper(child_column_name) = ?";
		int retVal = 0;
    	
    	try
    	{
    		statement = DbConn.getConnection().prepareStatement(stmt);
    		statement.setString(1, parentTableName.toUpperCase());
    		statement.setString(2, parentColumnName.toUpperCase());
    		statement.setString(3, childTableName.toUpperCase());
    		statement.setString(4, childColumnName.toUpperCase());
			result = statement.executeQuery();
    		
    		return result.next();    				
    	}
    	finally
    	{	
			if (result != null)
				result.close();
    		if (statement != null)
    			statement.close();
    	}		
	}

    
    
    /**
     * _deleteChild holds one of the codes above, or a value the constructor passed through
     * unchanged.
     */
    private String 	_parentTableName, 
			    	_parentColumnName,
			    	_childTableName,
			    	_childColumnName,
			    	_deleteChild;							//Attribut gibt bei ParentDelete an

    private final static String DEFAULT_PARENT_COLUMN_DOMAIN = "ID";
    public final static String DEFAULT_PARENT_COLUMN = "FID";

}
