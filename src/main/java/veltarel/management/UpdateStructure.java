package veltarel.management;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbTable;
import veltarel.dictionary.TbUnitType;
import veltarel.dictionary.TbVersion;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

public class UpdateStructure {

  protected String _version = "";

  // DB Info konstante definitions
  private static final int TB_INFO_DEFAULT_UNIT_DISTANCE = 1013;
  private static final int TB_INFO_DEFAULT_UNIT_ANGLE = 1014;
  private static final int TB_INFO_DEFAULT_UNIT_TEMPERATURE = 1015;
  private static final int TB_INFO_DEFAULT_UNIT_AREA = 1017;
  private static final int TB_INFO_DEFAULT_UNIT_VOLTAGE = 1018;
  private static final int TB_INFO_DEFAULT_UNIT_MASS = 1019;
  private static final int TB_INFO_DEFAULT_UNIT_VOLUME = 1021;
  private static final int TB_INFO_DEFAULT_UNIT_PRESSURE = 1022;
  private static final int TB_INFO_DEFAULT_EL_CURRENT = 1023;
  private static final int TB_INFO_DEFAULT_EL_POWER = 1024;
  private static final int TB_INFO_DEFAULT_EL_ENERGY = 1025;
  private static final int TB_INFO_DEFAULT_EL_RESISTANCE = 1026;
  private static final int TB_INFO_DEFAULT_EL_CONDUCTIVITY = 1027;
  private static final int TB_INFO_DEFAULT_EL_CHARGE = 1028;
  private static final int TB_INFO_DEFAULT_EL_CAPACITANCE = 1029;
  private static final int TB_INFO_DEFAULT_EL_INDUCTANCE = 1030;

  /**
   * The TB_INFO default unit ids and, at the same index, the TB_UNIT_TYPE names whose
   * ID_MAJOR_UNIT takes them over.
   */
  private static final int[] DEFAULT_UNIT_IDS = {
      TB_INFO_DEFAULT_UNIT_DISTANCE,
      TB_INFO_DEFAULT_UNIT_ANGLE,
      TB_INFO_DEFAULT_UNIT_TEMPERATURE,
      TB_INFO_DEFAULT_UNIT_AREA,
      TB_INFO_DEFAULT_UNIT_VOLTAGE,
      TB_INFO_DEFAULT_UNIT_MASS,
      TB_INFO_DEFAULT_UNIT_VOLUME,
      TB_INFO_DEFAULT_UNIT_PRESSURE,
      TB_INFO_DEFAULT_EL_CURRENT,
      TB_INFO_DEFAULT_EL_POWER,
      TB_INFO_DEFAULT_EL_ENERGY,
      TB_INFO_DEFAULT_EL_RESISTANCE,
      TB_INFO_DEFAULT_EL_CONDUCTIVITY,
      TB_INFO_DEFAULT_EL_CHARGE,
      TB_INFO_DEFAULT_EL_CAPACITANCE,
      TB_INFO_DEFAULT_EL_INDUCTANCE };
  private static final String[] DEFAULT_UNIT_TYPES = {
      TbUnitType.UNIT_TYPE_LENGTH,
      TbUnitType.UNIT_TYPE_ANGLE,
      TbUnitType.UNIT_TYPE_TEMPERATURE,
      TbUnitType.UNIT_TYPE_AREA,
      TbUnitType.UNIT_TYPE_VOLTAGE,
      TbUnitType.UNIT_TYPE_MASS,
      TbUnitType.UNIT_TYPE_VOLUME,
      TbUnitType.UNIT_TYPE_PRESSURE,
      TbUnitType.UNIT_TYPE_CURRENT,
      TbUnitType.UNIT_TYPE_POWER,
      TbUnitType.UNIT_TYPE_ENERGY,
      TbUnitType.UNIT_TYPE_RESISTANCE,
      TbUnitType.UNIT_TYPE_CONDUCTIVITY,
      TbUnitType.UNIT_TYPE_CHARGE,
      TbUnitType.UNIT_TYPE_CAPACITANCE,
      TbUnitType.UNIT_TYPE_INDUCTANCE };

  /**
   * Keys of the insertStatements bundle, in the order they are run. Each key holds an INSERT
   * with ? placeholders; the rows to insert are the keys key.1, key.2, ... of the
   * insertStatements_arguments bundle, one row a key, its values separated by ';'.
   */
  private static final String[] INSERT_KEYS = { "TB_UNIT_TYPE", "TB_UNIT" };

  /**
   * Constructs the object with the given version
   * 
   * @param version the structure version from which should be updated
   */
  public UpdateStructure(String version) {
    _version = version;
    fixVersion();
  }

  /**
   * Brings the user structure from the version given to the constructor up to
   * Structure.VERSION and records that version in TB_VERSION. Every step can be run again.
   * 
   * @throws SQLException any exception that can be thrown when doing an update to the DB
   */
  public void update() throws SQLException, VeltarelException {
    if (Structure.isNewerOrEqualVersion(_version, Structure.VERSION)) {
      SqlExecuter.executeSql(UpdateStructureScripts.STRUCTURE_UPDATE_TOPOLOGY_FILTERING);
      SqlExecuter.executeSql(UpdateStructureScripts.STRUCTURE_UPDATE_PLOT_EXT);

      // default rows; a row that is already there (ORA-00001) is kept
      for (int k = 0; k < INSERT_KEYS.length; k++) {
        String pattern = PropertyFile.INSERT_STATEMENTS_PATTERN.getString(INSERT_KEYS[k]);
        String[] rows = PropertyFile.INSERT_STATEMENTS_ARGUMENTS.getStringArray(INSERT_KEYS[k]);
        for (int i = 0; i < rows.length; i++) {
          SqlExecuter.executeSqlBind(pattern, rows[i].split(";", -1), 1);
        }
      }

      // The default units moved from TB_INFO to TB_UNIT_TYPE: a value still in TB_INFO is taken
      // over and its row deleted, so a later run does not take it over again.
      PreparedStatement psUnit = DbConn.getConnection().prepareStatement(
          "update TB_UNIT_TYPE set ID_MAJOR_UNIT = (select VALUE_NUMBER from TB_INFO where ID = ?) "
              + "where upper(NAME) = upper(?) "
              + "and exists (select 1 from TB_INFO where ID = ? and VALUE_NUMBER is not null)");
      PreparedStatement psInfo = DbConn.getConnection().prepareStatement(
          "delete from TB_INFO where ID = ?");
      try {
        for (int i = 0; i < DEFAULT_UNIT_IDS.length; i++) {
          psUnit.setInt(1, DEFAULT_UNIT_IDS[i]);
          psUnit.setString(2, DEFAULT_UNIT_TYPES[i]);
          psUnit.setInt(3, DEFAULT_UNIT_IDS[i]);
          psUnit.execute();
          psInfo.setInt(1, DEFAULT_UNIT_IDS[i]);
          psInfo.execute();
        }
      } finally {
        psUnit.close();
        psInfo.close();
      }
      TbInfo.fillHashMap();
      TbUnitType.clearCache();
    }

    // An empty number means there is no structure row yet (the version came from TB_INFO).
    if (new TbVersion(TbVersion.VELTAREL_STRUCT_VERSION).getVersionNumber().length() == 0)
      TbVersion.insertIntoTbVersion(TbVersion.VELTAREL_STRUCT_VERSION, Structure.VERSION, Structure._DATE);
    else
      TbVersion.updateValue(TbVersion.VELTAREL_STRUCT_VERSION, Structure.VERSION, Structure._DATE);
  }

  private void fixVersion() {
    // Any version starting with 3.06 or 3.08 is treated as 3.04.00 from here on. A null version
    // throws a NullPointerException here.
    if (_version.startsWith("3.06") || _version.startsWith("3.08"))
      _version = "3.04.00";
  }

  /**
   * updates all general necessary object (table, sequences etc)
   * 
   * @param hashString Hash string that is optionally attached to the index creation commands
   * @throws SQLException any exception that can be thrown when doing an update to the DB
   */
  public static void updateGeneralNecessary(String hashString) throws SQLException, ManagementException {
    String hashSuffix = "";
    SqlExecuter
        .executeSql("alter table tb_dictionary add (parent_f_class_id number(10))", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    // 1430 is Oracle's error for a column that already exists, so each add can be run again on a
    // schema that already has the column.
    SqlExecuter.executeSql("alter table TB_Dictionary add(spatial_relate varchar2(4000) default 'anyinteract')",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(min_x number(20,8) default -10)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(min_y number(20,8) default -10)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(max_x number(20,8) default 1000000)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(max_y number(20,8) default 1000000)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(min_z number(20,8) default -10)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(max_z number(20,8) default 1000000)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(tolerance number(20,8) default 0.005)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(dimension number(1) default 2)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table TB_Dictionary add(SRID number(10) default 0)", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("alter table tb_dictionary add (version_enabled number(1) default 0)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeSql("ALTER TABLE TB_DICTIONARY ADD (user_defined_elevation number(1) default 0 not null)",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    // relations regarding the TB_Rule_Base rename
    // 904 means rule_base_def_id does not exist, so the column is taken as already renamed.
    SqlExecuter.executeSql("alter table tb_rule_base rename column rule_base_def_id to rule_def_id",
        SqlErrorCode.COLUMN_EXISTS_TWICE, SqlErrorCode.INVALID_COLUMN_NAME);
    try {
      SqlExecuter.executeSql("alter table TB_RULE_BASE_DEF modify name varchar2(255)");
    } catch (SQLException sqle) {
      // 942 means TB_RULE_BASE_DEF does not exist, so the table is taken as already renamed and
      // TB_RULE_DEF is modified instead. Any other error is rethrown.
      if (sqle.getErrorCode() == SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) {
        SqlExecuter.executeSql("alter table TB_RULE_DEF modify name varchar2(255)");
      } else {
        throw sqle;
      }
    }

    // Insert new trigger
    SqlExecuter.executeDDLSql(PropertyFile.SQL_FUNCTIONS.getString("createTriggerForTB_Rule_Base"));

    // resetting the sequence
    TbTable table = new TbTable("TB_RULE_BASE", null);

    table.resetSequence(1L);

    SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createTableTB_JOB_DICTIONARY"),
        SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

    String indexSql;
    // The _idx statement is left open; hashString and ")" close it. A null hashString uses the
    // complete statement without a suffix.
    if (hashString == null)
      indexSql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_JOB_DICTIONARY_ID");
    else
      indexSql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_JOB_DICTIONARY_ID_idx") + hashString + ")";
    // 2260 and 2261 are Oracle's errors for a primary or unique key that already exists.
    SqlExecuter.executeSql(indexSql, SqlErrorCode.ONLY_ONE_PRIMARY_KEY_ON_TABLE);
    String fcidIndexSql;
    if (hashString == null)
      fcidIndexSql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_JOB_DICTIONARY_FCID");
    else
      fcidIndexSql = PropertyFile.SQL_STATEMENTS.getString("createIndexTB_JOB_DICTIONARY_FCID_idx") + hashString
          + ")";
    SqlExecuter.executeSql(fcidIndexSql, SqlErrorCode.UNIQUE_KEY_EXISTS);

    SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createSequenceTB_Rule_Param_s"),
        SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
    try {
      // resetting the sequence
      table = new TbTable("TB_RULE_PARAM", null);
      table.resetSequence(1L);
    } catch (SQLException sqle) {
      // A missing TB_RULE_PARAM (942) is skipped. Other errors are rethrown with only the message,
      // so the original error code is lost.
      if (sqle.getErrorCode() != SqlErrorCode.TABLE_OR_VIEW_NOT_EXISTS) {
        throw new SQLException(sqle.getMessage());
      }
    }

    SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createSequence_TB_JOB_DICTIONARY_s"),
        SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

    // if the sequence has to be created then initialize it with the highest number in the feature data tree
    PreparedStatement ps = null;
    ResultSet rs = null;
    String sql = "select max(f_class_id) from tb_dictionary";
    // Example: with a highest f_class_id of 41 the sequence starts at 42. On an empty table max()
    // returns NULL, getLong gives 0, and the start is 1.
    long startValue = 1L;
    try {
      ps = DbConn.getConnection().prepareStatement(sql);
      rs = ps.executeQuery();
      if (rs.next()) {
        startValue = rs.getLong(1) + 1L;
      }
      // 955 means the name is already in use, so an existing tb_dictionary_s keeps its current
      // value.
      SqlExecuter.executeSql("create sequence tb_dictionary_s start with " + startValue + " nocache",
          SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
    } finally {
      if (ps != null)
        ps.close();
      if (rs != null)
        rs.close();
    }

    SqlExecuter
        .executeSql("ALTER TABLE TB_DD_LOG MODIFY(SQL_STATEMENT VARCHAR2(4000 BYTE))");

    SqlExecuter
        .executeDDLSql("alter table tb_job_dictionary add FEATURE_LOCKING_TYPE varchar(1) default 'O' not null",
            SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);


    // 1430 lets this add run again when the column already exists.
    SqlExecuter.executeDDLSql("alter table tb_ufid add locked number(10)", SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    SqlExecuter.executeDDLSql("alter table TB_DICTIONARY add(MODEL_F_CLASS_ID NUMBER(10))",
        SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS);

    TbInfo.fillHashMap();
    TbUnitType.clearCache();
    SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS.getString("createSequence_TB_ATTRIBUTE_s"),
        SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);
  }

}
