package veltarel.topology.network;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbTopology;
import veltarel.dictionary.TbTopologyDef;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.AttributeFeatureClass;
import veltarel.feature.FeatureClassTemplate;
import veltarel.feature.table.AbstractFeatureTable;
import veltarel.spatial.NetMetadata;
import veltarel.util.VeltarelException;

/**
 * Sets properties to describe labels of the used tables.
 *
 */
public abstract class AppraiseableFeatureClass extends AttributeFeatureClass {

  /** Suffix for the index on the geometry feature id column. */
  public static final String SFX_ATTRIBUTE_IDX         = "_I";

  /** Topology metadata object. */
  protected TbTopology _topoMeta;

  /** Name of attribute column used as cost factor. */
  protected String _costColumnName;

  /**
   * Constructor is not public available to make sure objects
   * of this class become instantiated from inside of factory
   * methods only.<br>
   * The given template instance is simply forwarded to constructor of
   * ancestor class {@link AttributeFeatureClass}. The boolean value
   * <code>bDoNotCastException</code> lets subclasses run a check before
   * the <code>super</code> call.
   *
   * @param topo Underlaying topology
   * @param costColumn Colum used as cost factor of an appraiseable table
   * @param deskr All needed information for feature class construction
   * @param bDoNotCastException Result of a check done before construction
   * @throws SQLException Thrown in case of sql error
   * @throws VeltarelException Thrown in case of consistency validation failure
   */
  AppraiseableFeatureClass(final TbTopology topo, final String costColumn,
      final FeatureClassTemplate deskr, final boolean bDoNotCastException)
      throws SQLException, VeltarelException {
    // The flag is never read. Its check has already happened when the caller evaluated the
    // argument, before this constructor runs.
    super(deskr);
    _topoMeta = topo;
    _costColumnName = costColumn;
  }

  /**
   * Deploys given feature class into existance.
   * The given columns together with the feature id columns and the cost column
   * are added to the table, and an index is created.<br>
   * Additionally the feature class is registered in the network metadata, if
   * deployed, and in the topology definitions.
   *
   * Wrapper for Oracle-Statement<br>
   * <code>alter table <i>tableName</i> add (<i>columnName</i>, ...)</code>
   *
   * @param fields List of column defitions, given as column names one one hand
   *        and data types of that names on other hand
   * @param typeDescr Role of altered feature class inside of it's parent topology
   * @param baseFC Base featureclass used for feature inheritance declaration
   * @throws SQLException Thrown in case of database error
   * @throws VeltarelException Thrown if invalid arguments to call some underlaying operation occured
   */
  protected void deploy(final Hashtable fields, final String typeDescr, final AbstractFeatureClass baseFC)
      throws SQLException, VeltarelException {
    // Three extra slots hold FID_ATTR, FID_GEOM and the cost column. A map with 8 fields gives an
    // array of 11.
    final TbAttribute toAdd[] = new TbAttribute[fields.size() + 3];

    // iterate over all entries of the given hash table and convert them
    // to TbAttribute objects
    final Enumeration keys = fields.keys();
    int i = 0;
    // Columns are added in Hashtable enumeration order, which is arbitrary.
    while (keys.hasMoreElements()) {
      // convert fields object into string
      String name = keys.nextElement().toString();
      // convert values object into string
      String type = fields.get(name).toString();
      // create an TbAttribute object
      toAdd[i] = new TbAttribute(_featureClassName, name, type, -1, name, "", 0, true);
      // A map that already names one of the three fixed columns yields that column twice in the
      // array.
      i++;
    }

    // add other possible fields
    toAdd[i++] = new TbAttribute(_featureClassName, "FID_ATTR", "NUMBER(10)", -1, "FID_ATTR", "", 0, true);
    toAdd[i++] = new TbAttribute(_featureClassName, "FID_GEOM", "NUMBER(10) NOT NULL", -1, "FID_GEOM", "", 0, true);
    // The last slot, so i is not advanced.
    toAdd[i  ] = new TbAttribute(_featureClassName, _costColumnName, "NUMBER DEFAULT 1", -1, _costColumnName, "", 0, true);

    // get the table
    final AbstractFeatureTable table = getFeatureTable();
    // do the action
    table.addColumns(toAdd);
    // The index name is the physical table name plus "_I", on the FID_GEOM column.
    table.createIndex(table.getPhysicalTableName()+SFX_ATTRIBUTE_IDX, "FID_GEOM");

    // register this object in the network metadata, if it's deployed
    if(NetMetadata.isDeployed()) {
      // Network metadata is written only when it is deployed. The dictionary row below is always
      // written last, so a failure earlier leaves no definition row.
      final NetMetadata metaInf = new NetMetadata(_topoMeta.getName());
      metaInf.setNode(getName(), null, _costColumnName);
      metaInf.commit();
    }

    // update the topology dictionary
    TbTopologyDef.create(_topoMeta, getId(), _costColumnName, "", typeDescr);
  }

  /**
   * Reads the cost column name from the topology definition of this
   * feature class.
   *
   * @param typeDescr Role of feature inside of a topology
   * @throws SQLException Thrown if reading the topology definitions fails
   */
  protected void init(final String typeDescr) throws SQLException {
    // The cost column name is stored in the add-fields slot of the definition, as written by
    // deploy(). The first matching definition wins. If none matches, _costColumnName keeps its
    // previous value.
    final TbTopologyDef defs[] = _topoMeta.getDefinitions(typeDescr);
    for(int i=0 ; i < defs.length ; i++) {
      if(defs[i].getFeatureClassId() == getId()) {
        _costColumnName = defs[i].getAddFields();
        break;
      }
    }
  }

  /**
   * Gets topology descriptor.
   *
   * @return Topology metadata object
   */
  public TbTopology getTopologyMeta() {
    return _topoMeta;
  }

  /**
   * Gets cost column name.
   *
   * @return Cost factor column name for target link table
   */
  public String getCostColumnName() {
    return _costColumnName;
  }

}
