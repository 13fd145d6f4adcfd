package veltarel.topology.network;

import java.sql.SQLException;
import java.util.Hashtable;

import veltarel.dictionary.TbTopic;
import veltarel.dictionary.TbTopology;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.feature.table.AbstractFeatureTable;
import veltarel.topology.Member;
import veltarel.util.VeltarelException;

/**
 * Feature class describing links inside a network topology.<br>
 * The table gets the link columns, indexed on start and end node.
 *
 */
public class LinkFeatureClass extends AppraiseableFeatureClass {

  /** Suffix for the link table name. */
  public static final String SFX_LINK = "_NLNK";

  /** Suffix for the start node index. */
  public static final String SFX_START_NODE_IDX        = "_ISN";

  /** Suffix for the end node index. */
  public static final String SFX_END_NODE_IDX          = "_IEN";

  /** Hash of fields which makes this table different to a usual feature table. */
  private static final Hashtable EXTRA_COLS = new Hashtable();

  /**
   * Creates link table feature class from base feature class.<br>
   * Both tables are linked via table feature class identifiers.
   *
   * @param nt Operated network topology
   * @param baseFc Feature class used as base of link table feature class
   * @param costColumn Name of table column used for cost factor description
   * @throws SQLException Thrown on invalid sql operation
   * @throws VeltarelException Thrown on invalid metadata
   */
  public LinkFeatureClass(final TbTopology nt, final AbstractFeatureClass baseFc, final String costColumn) throws SQLException, VeltarelException {
    // Delegation lets the topic be fetched before super(), where no local variable may be
    // declared.
    this(nt, baseFc.getTopic(), baseFc, costColumn);
  }

  /**
   * Private constructor used to get implicit topic.
   *
   * @param nt Operated network topology
   * @param topic Topic storing newly created table
   * @param baseFc Base feature class defining feature type and structure of links
   * @param costColumn Name of table column used for cost factor description
   * @throws SQLException Thrown on invalid sql operation
   * @throws VeltarelException Thrown on invalid metadata
   */
  private LinkFeatureClass(TbTopology nt, final TbTopic topic, final AbstractFeatureClass baseFc, final String costColumn) throws SQLException, VeltarelException {
    // The table name and label are the topology name plus "_NLNK", of type 'T', with spatial
    // settings copied from the base class. Arguments are evaluated left to right, so the template
    // is built and then the type check throws for a base class that is not 'L', before the
    // superclass constructor runs.
    super(nt, costColumn,
        new FeatureClassTemplate(nt.getName() + SFX_LINK,
             nt.getName() + SFX_LINK,
             topic.getTopicName(),
             new String(new char[] {'T'}),
             baseFc.getId(),
             baseFc.getDimensions(),
             baseFc.getTolerance(),
             Integer.toString(baseFc.getSRID()),
             baseFc.getSpatialRelate(),
             baseFc.getMaxX(),
             baseFc.getMaxY(),
             baseFc.getMaxZ(),
             baseFc.getMinX(),
             baseFc.getMinY(),
             baseFc.getMinZ(),
             false,
             false),
        ConstructorBreaker.conditionallyThrow(!baseFc.instanceOf('L'), "Expected type: L"));

    // EXTRA_COLS is static and shared by all instances. Each construction puts the same eight keys
    // again, so its content stays eight columns, giving 11 columns after deploy() adds its three.
    EXTRA_COLS.put("LINK_ID", "NUMBER");
    EXTRA_COLS.put("LINK_NAME", "VARCHAR2(32)");
    EXTRA_COLS.put("START_NODE_ID", "NUMBER");
    EXTRA_COLS.put("END_NODE_ID", "NUMBER");
    EXTRA_COLS.put("LINK_TYPE", "VARCHAR2(30)");
    EXTRA_COLS.put("ACTIVE", "VARCHAR2(1)");
    EXTRA_COLS.put("LINK_LEVEL", "NUMBER");
    EXTRA_COLS.put("PARENT_LINK_ID", "NUMBER");

    // call deploy method
    deploy(EXTRA_COLS, Member.TYPE_EDGE_HELPER, baseFc);
  }

  /**
   * Deploys feature class into existance and sets indexes.
   *
   * @param fields List of required columns
   * @param target Role of the feature class inside of the topology
   * @param baseFC Base feature class, which serves as role model
   *
   * @throws SQLException Thrown on database error
   * @throws VeltarelException Thrown on invalid metadata
   * @see AppraiseableFeatureClass#deploy(Hashtable, String, AbstractFeatureClass)
   */
  @Override
  protected void deploy(Hashtable fields, String target, AbstractFeatureClass baseFC) throws SQLException, VeltarelException {
    // preform the actions from the super class
    super.deploy(fields, target, baseFC);
    // get my actual table
    final AbstractFeatureTable ft = getFeatureTable();
    // create the additional indexes on this table
    ft.createIndex(ft.getPhysicalTableName()+SFX_START_NODE_IDX, "START_NODE_ID");
    // Start and end node indexes are created after super.deploy(), because the columns must
    // already exist.
    ft.createIndex(ft.getPhysicalTableName()+SFX_END_NODE_IDX, "END_NODE_ID");
  }

  /**
   * Reads common parameters and the cost column name.<br>
   *
   * @throws SQLException Thrown if error occurs while reading metadata
   */
  @Override
  protected void init() throws SQLException {
    // read all common parameters
    super.init();
    // read all specific values from the database
    super.init(Member.TYPE_EDGE_HELPER);
  }

}
