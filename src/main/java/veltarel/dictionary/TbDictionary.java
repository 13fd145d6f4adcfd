package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class represents the TB_DICTIONARY dictionary table
 */
public class TbDictionary
{
  /**
   * Name of the TB_DICTIONARY table
   */
  public static final String DICTIONARY_TABLE_NAME = "TB_DICTIONARY";

  /**
   * Inserts a feature class into the dictionary table
   * @param fct The feature class template
   * @throws VeltarelException if the feature class name already exists, 
   *         FeatureClassNameAlreadyExistsException will be thrown
   * @throws SQLException if a SQL error occurs
   */
  public static void insert( FeatureClassTemplate fct ) throws SQLException, VeltarelException
  {
    String rgsql = "insert into "+DICTIONARY_TABLE_NAME+" (f_class_id, f_class_name, caption, " +
    "f_class_type, read_only, table_does_not_exist, topic_id, parent_f_class_id, " +
    "dimension, tolerance, srid, SPATIAL_RELATE, max_x, max_y, max_z, min_x, min_y, min_z, user_defined_elevation) " +
    "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    PreparedStatement stmt = null;
    int iColumnIndex  = 0;
    // The topic is looked up by name before the try, so its errors are not wrapped with the
    // statement text.
    TbTopic tbTopic = new TbTopic(fct.getTopicName());
     
    try
    {
      // The name check ignores case, so names differing only in case count as duplicates.
      if (TbDictionary.existsFeatureClass(fct.getName()))
      {
        throw new FeatureClassNameAlreadyExistsException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.CLASS_NAME_EXISTS, fct.getName()));
      }
    
      stmt = DbConn.getConnection().prepareStatement(rgsql);
      // The new id comes from the TB_DICTIONARY sequence, not from the template.
      stmt.setInt(1, SqlHelper.getSequence("TB_DICTIONARY_s.nextval"));
      stmt.setString(2, fct.getName());
      stmt.setString(3, fct.getCaption());
      // The one-character type code is stored as a one-character string.
      stmt.setString(4, new String(new char[]{fct.getType()}));
      stmt.setInt(5, fct.isReadOnly() ? 1 : 0);
      stmt.setInt(6, fct.isVirtual() ? 1 : 0);
      stmt.setInt(7, tbTopic.getId() );
      // A parent id of zero or less means no parent and is stored as NULL.
      if (fct.getParentFeatureClasID() <= 0)
      {
        stmt.setNull(8, Types.NUMERIC);
      }
      else
      {
        stmt.setInt(8, fct.getParentFeatureClasID());
      }
      stmt.setLong(9, fct.getDimensions());
      stmt.setDouble(10, fct.getTolerance());
      stmt.setLong(11, fct.getSRID());
      stmt.setString(12, fct.getSpatialRelate());
      stmt.setDouble(13, fct.getMaxX());
      stmt.setDouble(14, fct.getMaxY());
      stmt.setDouble(15, fct.getMaxZ());
      stmt.setDouble(16, fct.getMinX());
      stmt.setDouble(17, fct.getMinY());
      stmt.setDouble(18, fct.getMinZ());
      
      // user_defined_elevation is 1 only for three-dimensional classes, otherwise 0.
      stmt.setInt(19, fct.getDimensions() == 3 ? 1 : 0);
      stmt.execute(); 
    }
    catch( SQLException e )
    {
      // The SQL error is rethrown with the statement text and the original error code.
      throw new VeltarelSqlException(e.getMessage(), rgsql, e.getErrorCode());
    }
    finally
    {
      if (stmt != null) stmt.close();
    }
  }
  
  /**
   * Update a feature class in the dictionary table; inserts it if it does not exist yet
   * @param afc The feature class
   * @throws SQLException if a SQL error occurs
   */
  public static void update( AbstractFeatureClass afc) throws SQLException, VeltarelException
  {
    String rgsql = "UPDATE " + DICTIONARY_TABLE_NAME + " SET " +
    "f_class_name = ?, caption = ?, f_class_type = ?, read_only = ?, table_does_not_exist = ?, topic_id = ?, " +
    "parent_f_class_id = ?, " +
    "dimension = ?, tolerance = ?, srid = ?, SPATIAL_RELATE = ?, max_x = ?, max_y = ?, max_z = ?, min_x = ?, min_y = ?, min_z = ? " +
    "WHERE f_class_id=?";      
        
    PreparedStatement stmt = null;
    int oldId = afc.getId();
   
    // A class whose name and id are not yet in the dictionary is inserted, and insert takes a new id from
    // the sequence.
    if (!TbDictionary.existsFeatureClass(afc.getName(), oldId))
    {
      // Passing the class to insert compiles only because AbstractFeatureClass is a
      // FeatureClassTemplate.
      TbDictionary.insert(afc);
      return;
    }
   
    try
    {
      stmt = DbConn.getConnection().prepareStatement(rgsql);

      stmt.setString(1, afc.getName());
      stmt.setString(2, afc.getCaption());
      stmt.setString(3, new String(new char[] { afc.getType() }));
      stmt.setInt(4, afc.isReadOnly() ? 1 : 0);
      stmt.setInt(5, afc.isVirtual() ? 1 : 0);
      stmt.setInt(6, afc.getTopic().getId());
      
      AbstractFeatureClass parentFc = afc.getParentClass();
      // A missing parent and a parent id of zero or less are both stored as NULL.
      int parentFcId = (parentFc == null ? -1 : parentFc.getId());
      if (parentFcId <= 0)
      {
        stmt.setNull(7, Types.NUMERIC);
      }
      else
      {
        stmt.setInt(7, parentFcId);
      }
      stmt.setLong(8, afc.getDimensions());
      stmt.setDouble(9, afc.getTolerance());
      stmt.setLong(10, afc.getSRID());
      stmt.setString(11, afc.getSpatialRelate());
      stmt.setDouble(12, afc.getMaxX());
      stmt.setDouble(13, afc.getMaxY());
      stmt.setDouble(14, afc.getMaxZ());
      stmt.setDouble(15, afc.getMinX());
      stmt.setDouble(16, afc.getMinY());
      stmt.setDouble(17, afc.getMinZ());

      // The row is found by the class id.
      stmt.setInt(18, oldId);
      stmt.execute();
      
    }
    catch (SQLException e)
    {
      throw new VeltarelSqlException(e.getMessage(), rgsql, e.getErrorCode());
    }
    finally
    {
      if (stmt != null)
        stmt.close();
    }
  }
  
  
  /**
   * Deletes a feature class from the dictionary table
   * @param obj the IDictionaryObject to remove
   * @throws SQLException if a SQL error occurs.
   */
  public static void delete( IDictionaryObject obj ) throws SQLException
  {
    // Only the object's name is used; rows are matched without regard to case.
    String rgsql = "delete from "+DICTIONARY_TABLE_NAME+" where upper(f_class_name) = ?";
    PreparedStatement stmt = null;
    try 
    {
      stmt = DbConn.getConnection().prepareStatement(rgsql);
      stmt.setString(1, obj.getName().toUpperCase());
      stmt.execute(); 
    } catch(SQLException e)
    {
      throw new VeltarelSqlException(e.getMessage(), rgsql, e.getErrorCode());
    } 
    finally 
    {
      if (stmt != null) stmt.close();
    }
  }

  /**
   * Returns a List containing all available feature classes
   * @return a List containing all available feature classes 
   * @throws SQLException if a SQL error occurs
   */
  public static List enumerateClassNames() throws SQLException
  {
    // A null filter returns every feature class name, in no defined order.
    return enumerateClassNames(null);
  }
  
  /**
   * Returns a List containing all available feature classes from an array 
   * of allowed class types
   * @return a List containing all availabe feature classes from an array of
   *         allowed class types
   * @throws SQLException if a SQL error occurs
   */
  public static List enumerateClassNames(char[] arAllowdChars) throws SQLException
  {
    List res = new ArrayList();
    StringBuffer stbQuery = new StringBuffer("select f_class_name from tb_dictionary");
    PreparedStatement stmt = null;
    ResultSet rs = null;
  
    try 
    {
      // A null or empty array adds no WHERE clause. Example: {'P','L'} gives "IN (?, ?)".
      if (arAllowdChars != null && arAllowdChars.length > 0)
      {
        stbQuery.append(" where f_class_type IN (");
        for (int i = 0; i < arAllowdChars.length; ++i) 
        {
          stbQuery.append((i > 0 ? ", " : "")+"?");
        }
        stbQuery.append(")");
      }
     
      stmt = DbConn.getConnection().prepareStatement(stbQuery.toString());
      for (int i = 0; ((arAllowdChars != null) && (arAllowdChars.length > 0) && (i < arAllowdChars.length)); ++i)
      {
        // Each allowed type is bound as a one-character string, in array order.
        stmt.setString(i+1, new String(new char[]{arAllowdChars[i]}));
      }
      rs = stmt.executeQuery();
   
      while(rs.next())
        res.add(rs.getString(1));
    }
    finally 
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
    return res;
  }

    
  /**
   * Determines whether a feature class exists 
   * @param fClassName the name of the feature class to check
   * @return true, if the feature class exists
   * @throws SQLException if a SQL error occurs
   */
  public static boolean existsFeatureClass( String fClassName ) throws SQLException
  {
    String rgsql = "select 1 from tb_dictionary where upper(f_class_name) = ?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int iColumnIndex  = 0;
    
    try
    {
      stmt = DbConn.getConnection().prepareStatement( rgsql );
      // The name must not be null; the comparison ignores case.
      stmt.setString( 1, fClassName.toUpperCase() );
      rs = stmt.executeQuery();
      
      // True as soon as one row matches; the row value is not read.
      return rs.next();
    }
    finally
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
  }  
    
  // Determines whether a feature class with the given name (ignoring case) or the given id exists
  private static boolean existsFeatureClass( String fClassName, int fClassId ) throws SQLException
  {
    String rgsql = "select 1 from tb_dictionary where upper(f_class_name) = ? or f_class_id = ?";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = DbConn.getConnection().prepareStatement( rgsql );
      stmt.setString( 1, fClassName.toUpperCase() );
      stmt.setInt( 2, fClassId );
      rs = stmt.executeQuery();
      return rs.next();
    }
    finally
    {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();
    }
  }

  // Returns the trigger which converts the value of column f_class_name to uppercase
	public static String getTriggerText()
	{
    // The trigger's name is the table name with the suffix "_TBIU".
    String trigger_name =DICTIONARY_TABLE_NAME + "_TBIU";

		// The trigger trims and uppercases f_class_name on every insert and update, so stored
		// names are always uppercase. On update it also calls featureclass.invalidateMapEntry with
		// the new and the old name, and any error is raised again.
		return new StringBuilder()
			.append("CREATE OR REPLACE TRIGGER ").append(trigger_name)
			.append(" \nBEFORE INSERT OR UPDATE ON ").append(DICTIONARY_TABLE_NAME)
			.append(" \nREFERENCING NEW AS New OLD AS Old \nFOR EACH ROW \nDECLARE \n")
			.append("/****************************************************************************** \n")
			.append("NAME:       ")
			.append(trigger_name)
			.append(" \nPURPOSE:    Set Feature Class name to uppercase, update the java in memory values of ")
			.append(DICTIONARY_TABLE_NAME)
			.append(" \n \nREVISIONS: \n")
			.append("Ver        Date        Author           Description \n---------  ----------  ---------------  ------------------------------------ \n")
			.append("1.0        10/26/2007              XYZ  Created this trigger. \n \n")
			.append("NOTES: \n \n")
		    .append("Object Name:     ").append(trigger_name).append(" \n")
			.append("Sysdate:         10/26/2007 \n")
			.append("Table Name:      ").append(DICTIONARY_TABLE_NAME).append(" \n")
			.append("******************************************************************************/ \n")
			.append("BEGIN \n")
			.append("if :new.f_class_name is not null then \n")
			.append("\t:new.f_class_name := upper(trim(:new.f_class_name)); \n")
			.append("end if; \n \n")
		    .append("if updating then \n")
			.append("\tfeatureclass.invalidateMapEntry(:new.f_class_name); \n")
			.append("\tfeatureclass.invalidateMapEntry(:old.f_class_name); \n")
			.append("end if; \n \n")
			.append("EXCEPTION \n\tWHEN OTHERS THEN \n")
			.append("\t\t-- Consider logging the error and then re-raise \n")
			.append("\t\tRAISE; \nEND ")
			.append(trigger_name)
			.append(";").toString();
	}
  
}
