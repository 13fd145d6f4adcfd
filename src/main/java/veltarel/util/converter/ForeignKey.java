package veltarel.util.converter;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Observable;

import veltarel.dictionary.TbRelations;
import veltarel.sql.SqlExecuter;

/**
 * Represents a foreign key constraint during conversion
 */
class ForeignKey extends Observable
{
  /**
   * the relation describing the foreign key relation
   */
  private TbRelations tbRelation;
  
  /**
   * the name of the foreign key constraint.
   */
  private String constraintName;
  
  /**
   * constructor.
   * @param constraintName
   * @param tbRelation
   */
  public ForeignKey(String constraintName, TbRelations tbRelation)
  {
    this.constraintName = constraintName;
    this.tbRelation = tbRelation;
  }
  
  /**
   * creates a foreign key on the database
   * @throws SQLException
   */
  public void create() throws SQLException
  {
    // {5} is the ON DELETE clause; it may be empty.
    String createFk = MessageFormat.format(ConverterUndo.ADD_FOREIGN_KEY,
        new String[]
        { tbRelation.getChildTableName(), constraintName, tbRelation.getChildColumn(),
            tbRelation.getParentTableName(), tbRelation.getParentColumn(), getDeleteRule() });
    
    SqlExecuter.executeDDLSql(createFk);
    // The undo command is only sent after the DDL succeeded; if it throws, observers record
    // nothing.
    setChanged();
    notifyObservers(MessageFormat.format(ConverterUndo.DROP_CONSTRAINT, new String[]
    { tbRelation.getChildTableName(), constraintName }));
  }
  
  /**
   * drops the foreign key from the database.
   * @throws SQLException
   */
  public void drop() throws SQLException
  {
    String command = MessageFormat.format(ConverterUndo.DROP_CONSTRAINT, new String[]
    { tbRelation.getChildTableName(), constraintName });
    SqlExecuter.executeDDLSql(command);
    
    setChanged();
    // The undo of a drop recreates the key with the same name, columns and delete rule.
    notifyObservers(MessageFormat.format(ConverterUndo.ADD_FOREIGN_KEY, new String[]
    { tbRelation.getChildTableName(), constraintName, tbRelation.getChildColumn(),
        tbRelation.getParentTableName(), tbRelation.getParentColumn(), getDeleteRule() }));
  }
  
  /**
   * returns the "On Delete" statement, which has to be added to the constraint definition.
   * @return
   */
  private String getDeleteRule()
  {
    // Any delete type other than "N" or "D" adds no ON DELETE clause. A null delete type throws.
    String rule = "";
    if (tbRelation.getDeleteType().equals("N"))
    {
      rule = "ON DELETE SET NULL";
    } else if (tbRelation.getDeleteType().equals("D"))
    {
      rule = "ON DELETE CASCADE";
    }
    return rule;
  }
}
