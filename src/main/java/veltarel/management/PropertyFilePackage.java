package veltarel.management;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.TreeMap;

import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;

/**
 * Manages database packages stored in a PropertyFile.
 */
public class PropertyFilePackage extends AbstractPackageObject {
  //------------------------------------------------------------------
  // Static Members
  //------------------------------------------------------------------

  /** 
   * case insensitive map from packageName (String) to <code>PropertyFilePackage</code>
   */
  private static final TreeMap _packageNameToInstance = new TreeMap(String.CASE_INSENSITIVE_ORDER);

  //------------------------------------------------------------------
  // Constant fields
  //------------------------------------------------------------------

  public static final PropertyFilePackage MDSYSEX =
    new PropertyFilePackage("MDSYSEX", PropertyFile.MDSYSEX_PKS, PropertyFile.MDSYSEX_PKB);
  public static final PropertyFilePackage TB_NET =
    new PropertyFilePackage("TB_NET", PropertyFile.TB_NET_PKS, PropertyFile.TB_NET_PKB);
  public static final PropertyFilePackage FEATURE =
    new PropertyFilePackage("FEATURE", PropertyFile.FEATURE_PKS, PropertyFile.FEATURE_PKB);
  public static final PropertyFilePackage FEATURECLASS =
    new PropertyFilePackage("FeatureClass", PropertyFile.FEATURE_CLASS_PKS, PropertyFile.FEATURE_CLASS_PKB);
  /**
   * This package has no body file, so deploy() skips the body step; getBody() on it would pass
   * null to getFirstEntry.
   */
  public static final PropertyFilePackage JobEx =
    new PropertyFilePackage("JOBEx", PropertyFile.JOB_EX_PKS, null);
  public static final PropertyFilePackage TBUtility =
    new PropertyFilePackage("TBUtility", PropertyFile.TBUTILITY_PKS, PropertyFile.TBUTILITY_PKB);
  public static final PropertyFilePackage JOB3 = new PackageJob3();

  //------------------------------------------------------------------
  // Members
  //------------------------------------------------------------------

  private final String _name;

  /**
   * property file that contains the header sql to create the package
   */
  protected PropertyFile _pks;

  /**
   * property file that contains the sql to create the package body
   */
  protected PropertyFile _pkb;

  //------------------------------------------------------------------
  // Constructors
  //------------------------------------------------------------------

  /**
   * Create a Package object which can deploy the oracle package defined by the given parameters.
   *
   * @param name The name of the package to create the package header and body on the database
   * @param pks  The header which defines the package
   * @param pkb  The body which describes the functions and procedures defined in the package
   */
  public PropertyFilePackage(
    String name,
    PropertyFile pks,
    PropertyFile pkb) {
    this._name = name;
    this._pks = pks;
    this._pkb = pkb;
    // Static fields initialise in textual order, so the map must stay declared above the
    // constants; if it moved below them, this put would hit a null map. Names are matched ignoring
    // case, and a later instance with an equal name replaces the earlier one in the lookup.
    _packageNameToInstance.put(name, this);
  }

  //------------------------------------------------------------------
  //  Helper methods
  //------------------------------------------------------------------
  private String getFirstEntry(PropertyFile pf) {
    // Only the first entry that enumStrings() yields is used, so each file is expected to hold one
    // statement. An empty file gives null.
    Enumeration entries = pf.enumStrings();
    if (entries.hasMoreElements())
      return pf.getString((String) entries.nextElement());
    else
      return null;
  }

  //------------------------------------------------------------------
  //  Methods from AbstractPackage
  //------------------------------------------------------------------

  public String getName() {
    return _name;
  }

  public String getHeader() {
    return getFirstEntry(_pks);
  }

  public String getBody() {
    return getFirstEntry(_pkb);
  }

  /**
   * Steps run in this order: drop, header, optional body, grant, compile. The drop ignores
   * ORA-04043, so the first deployment on a fresh schema does not fail. The header must exist
   * before the body can be created. The grant is issued again because the drop removes the earlier
   * one.
   */
  public void deploy() throws SQLException {
    // drop package first
    // constant 4043 = ora-04043 means object does not exist; it is ignored
    SqlExecuter.executeSql("DROP PACKAGE " + _name, SqlErrorCode.OBJECT_NOT_EXISTS);

    
    String header = getHeader();
    SqlExecuter.executeSql(header);
    if (_pkb != null) {
      String body = getBody();
      SqlExecuter.executeSql(body);
    }
    SqlExecuter.executeSql("GRANT EXECUTE ON " + this._name + " TO PUBLIC");
    compile();
  }
  //------------------------------------------------------------------
  //  Static methods
  //------------------------------------------------------------------

  /**
   * Get the package for a given name.
   *
   * @param packageName  name of the package to deploy
   * @return                 package instance if available
   * @exception IllegalArgumentException    on name is null or no package with this name available
   */
  private static PropertyFilePackage getPackage(String packageName)
    throws IllegalArgumentException {
    if (packageName == null) {
      throw new IllegalArgumentException("packageName can't be a null pointer.");
    } else {
      // Case-insensitive because of the map's comparator, so "featureclass" finds FEATURECLASS.
      PropertyFilePackage pfp =
        (PropertyFilePackage) _packageNameToInstance.get(packageName);
      if (pfp == null)
        throw new IllegalArgumentException(
          "Can't find a package with the name " + packageName);
      return pfp;
    }
  }
  /**
   * Deploy a named package to the oracle specific packages
   * @param packageName  name of the package to deploy
   * @exception SQLException         on an sql exception during the deploy process
   * @exception IllegalArgumentException    on name is null or no package with this name available
   */
  public static void deployPackage(String packageName) throws SQLException, IllegalArgumentException {
    // An unknown or null name throws IllegalArgumentException before any SQL is run.
    if (packageName == null)
      throw new IllegalArgumentException("packageName can't be a null pointer.");
    else
      getPackage(packageName).deploy();
  }
}
