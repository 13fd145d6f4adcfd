/*
 * Converts the tables queued in TbConverter into VeltaRel feature or domain tables by writing
 * dictionary rows, adding an FID or ID key and recording relations. startConversion takes tables
 * from the front of the queue and moves any whose parent tables are not yet known to the back.
 * Once a whole round defers every remaining table, the next one is forced through. Every object
 * that changes the database during a table's conversion reports its inverse statement to the
 * shared ConverterUndo. On success its stack is cleared; on failure rollback replays it and the
 * table is marked ERROR. _undo is set by startConversion and used by all the other methods.
 */
package veltarel.util.converter;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Vector;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbConverter;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbDomain;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbRelations;
import veltarel.dictionary.TbTopic;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.feature.FeatureTypeException;
import veltarel.feature.rule.Rule;
import veltarel.feature.table.FeatureTable;
import veltarel.feature.table.InvalidTriggerException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.spatial.SdoMetadata;
import veltarel.spatial.SpatialIndex;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.table.AbstractTable;
import veltarel.table.DomainTable;
import veltarel.util.VeltarelException;
import veltarel.util.logging.ConverterLog;
import veltarel.util.logging.TBDDLog;

/**
 * this class converts oracle tables into VeltaRel tables, generating all dictionary- and
 * internal structures for them.
 */
public class Oracle2TBConverter
{
  // Status values for a TbConverter column
  private final static String CONVERTED = "CONVERTED";

  /**
   * Status written when converting a table throws; the exception message is appended to the
   * converter's actions as well.
   */
  private final static String ERROR = "ERROR";

  /**
   * start the conversion process.
   * @throws Exception
   */
  public static void startConversion() throws Exception
  {
    TbTopic topic = new TbTopic(PropertyFile.MESSAGES.getString("OraConverterTopicName"), true);
    _undo = new ConverterUndo();

    // tableSkipped counts deferrals since the last success. With three tables left and all three
    // deferred, it reaches 3, which equals tables.size(), so the next table is forced.
    int tableSkipped = 0;
    boolean conversionForced = false;
    Vector tables = TbConverter.enumerateTableNames();
    while (!tables.isEmpty())
    {
      if (tableSkipped == tables.size())
      {
        conversionForced = true;
      }
      TbConverter converter = (TbConverter) tables.firstElement();
      // The table is removed before it is attempted, and a deferred table is appended again at the
      // tail, so the loop ends only when every table has been attempted, whether it succeeded or
      // failed.
      tables.remove(converter);
      // SQL is logged against the current converter row until the final reset below.
      SqlExecuter.setLogging(new ConverterLog(converter), true);
      if (canConvert(converter, conversionForced))
      {
        // Makes the converter report to the shared undo stack, like the table and key objects
        // registered later.
        converter.addObserver(_undo);
        try
        {
          if (converter.getTableType().compareTo("D") == 0)
          {
            convertDomain(converter);
          } 
          else
          {
            convertTable(converter, topic);
          }
          // Clearing the stack and the references commits this table, so a rollback for a later
          // table cannot undo it.
          _undo.clearUndoStack();
          _undo.setFeatureClass(null);
          _undo.setDomainTable(null);
          converter.setStatus(CONVERTED);
          converter.update();
          converter.deleteObserver(_undo);
          tableSkipped = 0;
          conversionForced = false;
        } catch (Exception ex)
        {
          converter.setStatus(ERROR);
          converter.appendAction(ex.getMessage());
          converter.update();
          // Errors from rollback are swallowed so the remaining tables are still processed.
          try
          {
            _undo.rollback();
          } catch (Exception dex)
          {
          }
        }
      } else
      {
        tables.add(converter);
        tableSkipped++;
      }
    }
    // Restores the normal logging once the queue is empty.
    SqlExecuter.setLogging(new TBDDLog(), false);
  }

  private static void convertTable(TbConverter converter, TbTopic topic)
      throws SQLException, NoRowInTbInfoFoundException, ManagementException, VeltarelException,
      FeatureTypeException, InvalidTriggerException
  {
    TbInfo info = new TbInfo();
    FeatureClassTemplate fct = new FeatureClassTemplate(converter.getTableName(), converter
        .getTableName(), topic.getTopicName(), converter.getTableType(), 0, info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_DIMENSION), info
        .readNumber(TbInfo.TB_INFO_DEFAULT_TOLERANCE), info
        .readString(TbInfo.TB_INFO_DEFAULT_SRID), FeatureTable.DEFAULT_SPATIAL_MASK, info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MAX_X), info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MAX_Y), info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MAX_Z), info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MIN_X), info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MIN_Y), info
        .readNumberAsInt(TbInfo.TB_INFO_DEFAULT_MIN_Z), false, false);
    converter.appendAction(PropertyFile.MESSAGES.getString("CoverterTBDictionary")
          + converter.getTableName());
    // The dictionary row must exist before forName can load the class. Registering it with the
    // undo object makes a rollback delete its dictionary, attribute and relation rows.
    TbDictionary.insert(fct);
    AbstractFeatureClass afc = AbstractFeatureClass.forName(converter.getTableName(), true);
    _undo.setFeatureClass(afc);
    afc.getFeatureTable().addObserver(_undo);
    // The current trigger states are saved and all triggers are disabled while the table is
    // restructured; setTriggerState restores them near the end.
    Hashtable triggers = afc.getFeatureTable().getTriggersEnabStates(null);
    afc.getFeatureTable().setAllTriggerState(false);
    
    afc.addColumn("FID", "number(10)", -1L, PropertyFile.MESSAGES.getString("ColumnFIDCaption"),
        PropertyFile.MESSAGES.getString("ColumnFIDDescription"), 0, true);
    
    // The first key is used as the constraint name and its value as the column that child foreign
    // keys must reference to be dropped.
    SortedMap oldPrimaryKey = afc.getFeatureTable().getPrimaryKeyColumn();
    if (oldPrimaryKey.size() > 0)
    {
      String pkColName = oldPrimaryKey.get(oldPrimaryKey.firstKey()).toString();
      List foreignKeys = new ArrayList();

      // disable the foreign keys of existing relations
      Iterator childRelations = AbstractTable.getForeignKeyRelations(converter.getTableName(), false)
        .entrySet().iterator();
      while (childRelations.hasNext())
      {
        Map.Entry entry = (Map.Entry) childRelations.next();
        TbRelations rel = (TbRelations) entry.getValue();
        // Only foreign keys pointing at the old key column are dropped. Each drop pushes a
        // statement that would recreate the key.
        if (rel.getParentColumn().equals(pkColName))
        {
          ForeignKey fk = new ForeignKey(entry.getKey().toString(), rel);
          fk.addObserver(_undo);
          fk.drop();
          foreignKeys.add(fk);
        }
      }
      
      // The old primary key is turned into a unique constraint of the same name, so the dropped
      // foreign keys can point at it again.
      afc.getFeatureTable().dropConstraint(oldPrimaryKey.firstKey().toString(), 
        oldPrimaryKey.values().toArray(), "primary key", true); // drop the old pk
      afc.getFeatureTable().createConstraint(oldPrimaryKey.firstKey().toString(), 
        oldPrimaryKey.values(), "unique"); // create a unique constraint   

      Iterator fks = foreignKeys.iterator();
      while (fks.hasNext())
      {
        ForeignKey fk = (ForeignKey) fks.next();
        try
        {
          fk.create();
        } catch (SQLException sqlEx)
        {
          // An SQLException whose vendor error code lies from 2290 to 2299 is ignored and that key
          // stays absent; any other code is rethrown.
          if (sqlEx.getErrorCode() < 2290 || sqlEx.getErrorCode() > 2299) throw sqlEx;
        }
        fk.deleteObserver(_undo);
      }
    }

    converter.appendAction(MessageFormat.format(PropertyFile.MESSAGES
        .getString("ConverterFillColumn"),
        new String[]
        { "FID", converter.getTableName() }));
    // FIDs are filled before the primary key is created on that column.
    afc.insertFIDs();
    afc.getFeatureTable().createPrimaryKey();
    converter.appendAction(PropertyFile.MESSAGES.getString("ConverterFIDTrigger")
        + converter.getTableName());
    afc.getFeatureTable().refreshFidTrigger();
    if (afc.getFeatureTable() instanceof FeatureTable)
    {
      // The geometry column is renamed only when its name differs from the default, compared
      // without regard to case.
      if (converter.getPrimGeom().compareToIgnoreCase(FeatureTable.DEFAULT_GEOMETRY_COLUMN) != 0)
      {
        FeatureClass fc = (FeatureClass) afc;
        FeatureTable ft = (FeatureTable)fc.getFeatureTable();
        ft.setGeoColumnName(converter.getPrimGeom());
        
        boolean geomIndexed;
        Object[] geomIndex = new Object[3];
        // Checked before the rename because the lookup uses the old column name. It fills
        // geomIndex, whose slots 1 and 0 are later passed to dropSpatialIndex.
        geomIndexed = SpatialIndex.existsOnTable(converter.getTableName(),
                                                        false, geomIndex, converter.getPrimGeom());
        

        
        ft.renameColumn(converter.getPrimGeom(), FeatureTable.DEFAULT_GEOMETRY_COLUMN);
                
        SdoMetadata sdo = new SdoMetadata(fc);
        sdo.addObserver(_undo);
        // Metadata changes are recorded for undo only while sdo is observed.
        sdo.updateColumn(FeatureTable.DEFAULT_GEOMETRY_COLUMN);
        sdo.deleteObserver(_undo);
        
        // The old index is dropped and then rebuilt on the renamed column after the geometry
        // column name has been switched.
        if (geomIndexed)
        {
          ft.dropSpatialIndex(geomIndex[1] == null ? null : geomIndex[1].toString(), 
              geomIndex[0].toString());
          ft.setGeoColumnName(FeatureTable.DEFAULT_GEOMETRY_COLUMN);
          ft.createSpatialIndex();
        }
      }
      
      new TbAttribute(afc.getName(), 
                      FeatureTable.DEFAULT_GEOMETRY_COLUMN,
        "mdsys.sdo_geometry", -1L, PropertyFile.MESSAGES.getString("ColumnGEOMCaption"),
        PropertyFile.MESSAGES.getString("ColumnGEOMDescription"), 0L, true).addValues();

      ((FeatureTable) afc.getFeatureTable()).createColumns();
    }
    // Relations are added before triggers are restored and recompiled, and the table stops
    // reporting to the undo stack after that.
    addRelations(converter, afc.getFeatureTable());
    afc.getFeatureTable().setTriggerState(triggers);
    afc.getFeatureTable().tryReCompileInvalidTrigger(true);
    afc.getFeatureTable().deleteObserver(_undo);
  }

  /**
   * Accepts a relation whose parent is a loaded feature class or a domain table, and defers the
   * table if any parent is neither. When forced, only the accepted relations are kept.
   * clearRelations stops a retried table from gathering the same relations twice.
   */
  private static boolean canConvert(TbConverter converter, boolean conversionForced)
      throws SQLException, VeltarelException
  {
    boolean canConvert = true;
    converter.clearRelations();
    Iterator relations = AbstractTable.getForeignKeyRelations(converter.getTableName(), true)
        .values().iterator();
    while (relations.hasNext())
    {
      TbRelations entry = (TbRelations) relations.next();

      if (AbstractFeatureClass.forName(entry.getParentTableName()) != null
          || TbDomain.existsDomainTable(entry.getParentTableName()))
      {
        converter.addRelation(entry);
      } else
      {
        canConvert = false;
      }
    }

    if (conversionForced) canConvert = true;
    return canConvert;
  }

  private static void addRelations(TbConverter converter, AbstractTable table)
      throws SQLException, VeltarelException
  {
    List relations = converter.getRelations();

    // Each relation gets a dictionary row and an index on the child column. A parent that is a
    // feature class also gains a cascade-delete rule, while a domain parent does not.
    for (int i = 0; i < relations.size() ; i++)
    {
      TbRelations rel = (TbRelations) relations.get(i);
      rel.insertIntoRelation();
      table.createIndex(rel.getChildColumn());

      // create delete rules
      AbstractFeatureClass parentfc = AbstractFeatureClass.forName(rel.getParentTableName());
      if (parentfc != null)
      {
        parentfc.getFeatureTable().addObserver(_undo);
        Rule rule = new Rule(Rule.CASCADE_DELETE);
        rule.setParams(new String[]
        { rel.getParentTableName(), rel.getParentColumn() });
        parentfc.addRule(rule);
        parentfc.getFeatureTable().refreshRuleTriggers();
        parentfc.getFeatureTable().deleteObserver(_undo);
      }
    }
  }

  private static void convertDomain(TbConverter converter) throws SQLException, VeltarelException
  {
    DomainTable domainTable = new DomainTable(converter.getTableName(), null);
    domainTable.addObserver(_undo);
    _undo.setDomainTable(domainTable);

    TbDomain domain = new TbDomain(converter.getTableName());
    converter.appendAction(PropertyFile.MESSAGES.getString("CoverterTBDomain")
        + converter.getTableName());
    domain.insertDomainTable();

    try
    {
      // If the column already exists, the error is tolerated and no drop command is recorded, so a
      // rollback keeps a pre-existing ID column.
      SqlExecuter.executeDDLSql("alter table " + domainTable.getName() + " add (ID NUMBER(10))");

      converter.setUndoCommand(MessageFormat.format(ConverterUndo.DROP_COLUMN,
          new String[]
          { domainTable.getName(), "ID" }));
    } catch (SQLException sqlEx)
    {
      if (sqlEx.getErrorCode() != SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS) throw sqlEx;
    }
    
    domainTable.createDefaultColumns();
    
    try
    {
      // A temporary sequence starting at 10000 numbers only rows whose ID is null. The finally
      // block drops it even when numbering fails, so the fixed name can be used for the next
      // domain.
      SqlExecuter.executeSql("create sequence tb_domain_converter_s"
          + " start with 10000 nocache");

      converter.appendAction(MessageFormat.format(PropertyFile.MESSAGES
          .getString("ConverterFillColumn"),
          new String[]
          { "ID", domainTable.getName() }));
      SqlExecuter.executeSql("update " + domainTable.getName()
          + " set ID = tb_domain_converter_s.nextval where ID is null");
    } finally
    {
      SqlExecuter.executeSql("drop sequence tb_domain_converter_s", SqlErrorCode.SEQUENCE_DOES_NOT_EXIST);
    }

    SortedMap oldPrimaryKey = domainTable.getPrimaryKeyColumn();
    // A key made up only of ID means the table already has its new key. For example, {ID} gives
    // true and the key is left alone, while {CODE} is turned into a unique constraint and a new
    // primary key is created.
    boolean onlyNewPrimaryKey = oldPrimaryKey.size() == 1 && oldPrimaryKey.values().contains("ID"); 

    if (oldPrimaryKey.size() > 0 && !onlyNewPrimaryKey)
    {
      domainTable.dropConstraint(oldPrimaryKey.firstKey().toString(), 
        oldPrimaryKey.values().toArray(), "primary key"); // drop the old pk
      domainTable.createConstraint(oldPrimaryKey.firstKey().toString(), 
        oldPrimaryKey.values(), "unique"); // create a unique constraint   
    }

    if (!onlyNewPrimaryKey) 
      domainTable.createPrimaryKey();

    addRelations(converter, domainTable);
    domainTable.deleteObserver(_undo);
  }

  /**
   * Shared by all static methods, so conversions must not run concurrently.
   */
  private static ConverterUndo _undo = null;
}
