package veltarel.util.converter;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbDomain;
import veltarel.dictionary.TbRelations;
import veltarel.feature.AbstractFeatureClass;
import veltarel.table.DomainTable;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * This class is used for rolling back the database in case of erros during creation
 * of VeltaRel dictionary.
 *
 */
public class ConverterUndo implements Observer
{
  /**
   * MessageFormat patterns for the DDL and undo commands; {0}, {1}, … are filled in argument
   * order, and an empty argument leaves its slot blank.
   */
  public final static String REMOVE_TRIGGER = "drop trigger {0}";
  public final static String DROP_COLUMN = "alter table {0} drop ({1})";
  public final static String ADD_CONSTRAINT = "alter table {0} add (constraint {1} {2} ({3}))";
  public final static String ADD_FOREIGN_KEY = "alter table {0} add (constraint {1} foreign key({2}) references {3}({4}) {5})";
  public final static String DROP_CONSTRAINT = "alter table {0} drop constraint {1}";
  public final static String RENAME_COLUMN = "alter table {0} rename column {1} to {2}";
  public final static String UPDATE_GEOM_METADATA = 
                         "update user_sdo_geom_metadata set column_name = {0} " +
                         "where upper(table_name) = {1} and column_name = {2}";
  public final static String CREATE_SPATIAL_INDEX = 
    "CREATE INDEX {0} ON {1} ({2}) INDEXTYPE IS MDSYS.SPATIAL_INDEX PARAMETERS ({3})";
  public final static String DROP_INDEX = "drop index {0} force";
  public final static String DELETE_ENTRY = "delete from {0} where {1} = {2}";
  
  /**
   * the FeatureClass, which should be deleted in case of an error during creation.
   * @param afc
   */
  public void setFeatureClass(AbstractFeatureClass afc)
  {
    _featureClass = afc;
  }

  
  public void setDomainTable(DomainTable table)
  {
    _domainTable = table;
  }
   
  /**
   * this method receives the undo command for a change made on the database.
   */
   public void update(Observable o, Object arg)
   {
     // Every notification is taken as one SQL command; a null arg throws here.
     String stmt = arg.toString();
     // A stack, so rollback runs the commands in reverse: the latest change is undone first.
     undoStack.push(stmt);
   }

   /**
    * rolls back changes made on the database during conversion.
    * @throws SQLException
    * @throws VeltarelException
    */
   public void rollback() throws SQLException, VeltarelException
   {
     Statement stmt = null;
     try
     {
       stmt = DbConn.getConnection().createStatement();
       // Undoing in reverse matters when one change depends on another, e.g. a constraint added on
       // a column that was itself added earlier.
       while (!undoStack.empty())
       {
         String command = undoStack.pop().toString();
         try
         {
           // A failing undo command is ignored, so the remaining commands still run.
           stmt.execute(command);
         } catch (SQLException ex)
         {
         }
       }
       // Dictionary rows are removed only after the DDL undo commands have run.
       if (_featureClass != null)
       {
         TbDictionary.delete(_featureClass);
         TbAttribute.deleteByFC(_featureClass);
         TbRelations.deleteRelations(_featureClass.getName());
         // Reset so a second rollback does not delete the same dictionary entries again.
         _featureClass = null;
       }
       if (_domainTable != null)
       {
         new TbDomain(_domainTable.getName()).deleteFromDomain();
         TbRelations.deleteRelations(_domainTable.getName());
         _domainTable = null;
       }
     }
     finally
     {
       // Closed even when a dictionary deletion throws.
       if (stmt != null) stmt.close();
     }
   }
   
   /**
    * removes all entries from the undo stack. This method is called after a feature class
    * was converted completly. 
    */
   public void clearUndoStack()
   {
     // Called after a table converts, so a later failure does not undo it.
     undoStack.clear();
   }
   
   private Stack undoStack = new Stack();
   private AbstractFeatureClass _featureClass = null;
   private DomainTable _domainTable = null;
}
