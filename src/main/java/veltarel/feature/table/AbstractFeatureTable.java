/*
 * Picks a table subclass for a feature class by its type character, then builds and maintains that
 * table's database side: the table itself, FID and GEOM column metadata, a per-row FID trigger and
 * the triggers generated from the class's rules. A feature class must be attached through
 * instantiate, setFeatureClass or create before any trigger or column method runs, since they all
 * read its id, name, rules and versioning flag. Rule triggers are found by composing candidate
 * names and asking user_triggers which exist. Refreshes drop and recreate them while keeping
 * earlier disabled states. Schema changes are announced to observers with the SQL text that would
 * undo them.
 */
package veltarel.feature.table;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.NoSdoGeomMetaDataFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureException;
import veltarel.feature.FeatureTypeException;
import veltarel.feature.rule.Rule;
import veltarel.feature.rule.RuleTrigger;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.math.Real;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.sql.Trigger;
import veltarel.table.AbstractTable;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;
import veltarel.versioning.Job;

/**
 * Base class of the feature tables.
 * <p>
 * A feature table contains the FID column and, for geometric feature
 * classes, the GEOM column of one feature class.
 */
public abstract class AbstractFeatureTable extends AbstractTable {
    /**
     * Suffix of the trigger that generates the FIDs on insert.
     */
    public final static String SFX_FID_TRIGGER = "_FID";

    /** Suffix of a label trigger. */
    public final static String SFX_LAE = "_LAE";

    /** Suffix of a label trigger. */
    public final static String SFX_LAS = "_LAS";

    /** Suffix of a label trigger. */
    public final static String SFX_LAR = "_LAR";

    /** Suffix of a label trigger. */
    public final static String SFX_LBI = "_LBI";

    /** Name of the column with the feature id (value = FID). */
    public final static String DEFAULT_PRIMARY_KEY_COLUMN = "FID";

    /**
     * Default delimiter used as separator to compose the name of a VELTAREL trigger
     * from other parts.
     */
    private final static char DEFAULT_DELIMITER = '_';

    /** The feature class that this table references. */
    private AbstractFeatureClass featureClass;

    /**
     * Instantiates the matching {@link AbstractFeatureTable} for a feature class.
     * <p>
     * <em>Attention:</em> The given feature class has to be at least partially
     * initialized, mainly the <code>type</code> property is needed.
     *
     * @param  aFeatureClass  feature class to create a feature table for
     * @return                the feature table
     */
    public static AbstractFeatureTable instantiate(final AbstractFeatureClass aFeatureClass)
    throws FeatureTypeException {
        // Stays null only until a branch below assigns it; the default branch throws, so
        // setFeatureClass is never reached with null.
        AbstractFeatureTable result = null;

        final char type = aFeatureClass.getType();
        final String fcName = aFeatureClass.getName();

        // The virtual flag wins over the type: a virtual class gets a VirtualFeatureTable whatever
        // its type character. Otherwise the type picks the subclass, and several characters share
        // one: 'D', 'R', 'W' and 'X' give VirtualFeatureTable, 'I' and 'L' give LineFeatureTable,
        // 'O' and 'S' give PolygonFeatureTable. The table is named after the feature class.
        if (aFeatureClass.isVirtual()) {
            result = new VirtualFeatureTable(fcName);
        } else {
            switch (type) {
                case 'A': { // label
                    result = new LabelFeatureTable(fcName);
                    break;
                }

                case 'C': { // collection
                    result = new CollectionFeatureTable(fcName);
                    break;
                }

                case 'D': {
                    result = new VirtualFeatureTable(fcName);
                    break;
                }

                case 'E': { //area point
                    result = new AreaPointFeatureTable(fcName);
                    break;
                }

                case 'I': {
                    result = new LineFeatureTable(fcName);
                    break;
                }

                case 'L': { // line
                    result = new LineFeatureTable(fcName);
                    break;
                }

                case 'M': { // dimension
                    result = new DimensionFeatureTable(fcName);
                    break;
                }

                case 'O': {
                    result = new PolygonFeatureTable(fcName);
                    break;
                }

                case 'P': { // point
                    result = new PointFeatureTable(fcName);
                    break;
                }

                case 'R': {
                    result = new VirtualFeatureTable(fcName);
                    break;
                }

                case 'S': {
                    result = new PolygonFeatureTable(fcName);
                    break;
                }

                case 'T': { //(Attribute)
                    result = new AttributeFeatureTable(fcName);
                    break;
                }

                case 'W': {
                    result = new VirtualFeatureTable(fcName);
                    break;
                }

                case 'X': { // virtual
                    result = new VirtualFeatureTable(fcName);
                    break;
                }

                // An unlisted type character, for example 'Q', ends here; the character is turned
                // into a one-letter string for the message, and no table is returned.
                default: {
                    throw new FeatureTypeException(VeltarelExceptionCode.getErrorMessage(
                            VeltarelExceptionCode.UNKNOWN_FEATURE_CLASS_TYPE, new String(new char[] { type })));
                }
            }
        }
        // Attached after construction because every trigger and column method reads the feature
        // class; a table built without this call or create has none.
        result.setFeatureClass(aFeatureClass);

        return result;
    }

    /**
     * Creates a feature table with the given name.
     * @param aTableName   the name of the table
     */
    protected AbstractFeatureTable(final String aTableName) {
        // Only the name is stored here; the feature class is attached later by instantiate,
        // setFeatureClass or create.
        super(aTableName);
    }

    /**
     * Creates the table in the database.
     *  @param aFeatureClass the {@link AbstractFeatureClass} this table belongs to
     */
    public void create(final AbstractFeatureClass aFeatureClass)
    throws SQLException, FeatureException, ManagementException,
    NoSdoGeomMetaDataFoundException, VeltarelException {
        // Must be set first: refreshFidTrigger reads the class id and versioning flag, and the
        // rule steps below read its rules and name.
        featureClass = aFeatureClass;
        // Subclasses supply the DDL; the FID trigger created next is defined on this table, so the
        // table has to exist before it.
        createTable();
        // Refresh FID, UPDATE, INSERT, DELETE default trigger:
        refreshFidTrigger();
        // Add definition of Primary Key
        new TbAttribute(_tableName,
            DEFAULT_PRIMARY_KEY_COLUMN,
            "NUMBER(10)",
            -1L,
            PropertyFile.MESSAGES.getString("ColumnFIDCaption"),
            PropertyFile.MESSAGES.getString("ColumnFIDDescription"),
            0L,
            true).addValues();

        // Only FeatureTable instances get the GEOM column metadata and the rounding rule; other
        // subclasses register just FID. The rule's single parameter is Real.precision of the class
        // tolerance, and it is added to the feature class before the class's rules are read for
        // createRules below.
        if (this instanceof FeatureTable) {
            new TbAttribute(_tableName,
                "GEOM",
                "mdsys.sdo_geometry",
                -1L,
                PropertyFile.MESSAGES.getString("ColumnGEOMCaption"),
                PropertyFile.MESSAGES.getString("ColumnGEOMDescription"),
                0L,
                true).addValues();

            // Rule to round the coordinates according to the tolerance of the
            // feature class.
            final Rule rule = new Rule(Rule.ROUND_GEOMETRY);
            rule.setParams(new String[] {
                String.valueOf(Real.precision(aFeatureClass.getTolerance()))
                });
            aFeatureClass.addRule(rule);
        }

        // Create all rules linked to this feature class
        createRules(aFeatureClass.getRules());
        // createRules refreshes each rule against the feature class first; refreshRuleTriggers
        // then drops and rebuilds the rule triggers for the class and throws
        // InvalidTriggerException if any could not be created or is invalid.
        refreshRuleTriggers();
    }

    /**
     * Executes the DDL for the table creation.
     */
    protected abstract void createTable()
    throws SQLException, VeltarelException;

    /**
     * Recreates all the triggers of the table.
     */
    public void refreshAllTriggers()
    throws SQLException, InvalidTriggerException {
        // Rebuilds the FID trigger first, then, for versioned classes, the job triggers through
        // Job.addTriggers, and last the rule triggers. featureClass must be attached, or the first
        // step throws NullPointerException.
        refreshFidTrigger();
        if (featureClass.isVersionEnabled()) {
            Job.addTriggers(_tableName);
        }
        refreshRuleTriggers();
    }

    //################################################################
    // Rule triggers...
    //################################################################

    /**
     * Drops the existing rule triggers of the table.
     */
    public void dropRuleTriggers() throws SQLException {
        // Collects the candidate names for insert, delete and update rule triggers into one
        // quoted, comma separated list: five each for insert and delete and 135 for update, 145 in
        // all. Only the ones user_triggers reports are dropped, so candidates that never existed
        // cause no error.
        final StringBuffer rtpList = new StringBuffer();
        CallableStatement cs = null;

        rtpList.append(getAllPossibleRuleTrgList('I'));
        rtpList.append(", ");
        rtpList.append(getAllPossibleRuleTrgList('D'));
        rtpList.append(", ");
        rtpList.append(getAllPossibleRuleTrgList('U'));

        final String[] triggerNames = getExistingTriggerNames(rtpList);

        try {
            for (int i = 0; i < triggerNames.length; i++) {
                // A failing DROP propagates out of the loop, and the triggers after it in the
                // array stay in place.
                cs = DbConn.getConnection().prepareCall("DROP TRIGGER " + triggerNames[i]);
                cs.execute();
                cs.close();
            }
        } finally {
            if (cs != null) { cs.close(); }
        }

    }

    /**
     * Create triggers enforcing the rules defined.
     * @return triggers that could not be instantiated
     */
    public String createRuleTriggers() throws SQLException {
        // Update rule triggers get their letter here. Both counters start at 95, the character
        // '_', and count up separately for row and statement triggers; insert and delete triggers
        // keep the name RuleTrigger gives them.
        int aRowCount = 95;
        int aNonRowCount = 95;
        String failedTriggers = "";

        // All rule triggers are created on the physical table name.
        final String cn = getPhysicalTableName();

        final RuleTrigger[] rt = RuleTrigger.forFeatureClass(featureClass);
        for (int i = 0; i < rt.length; i++) {
            rt[i].setTableName(cn);

            // Example: the first row update trigger gets counter 95 and letter '_', the second 96
            // and letter 'A' (see composeTrgName). A 28th trigger of one kind would reach 122 and
            // make composeTrgName throw IllegalArgumentException, so 27 of each kind fit.
            if ((rt[i].getEvent() == 'U')) {
                // Create a name for an update rule trigger
                // using the rule name  and row/nonrow suffix:
                final String suffixString = RuleTrigger.getNameSuffix(rt[i].isInsteadOf(),
                        rt[i].isBefore(), rt[i].getEvent(), rt[i].isRow());
                int counter;
                if (rt[i].isRow()) {
                    counter = aRowCount;
                    aRowCount++;
                } else {
                    counter = aNonRowCount;
                    aNonRowCount++;
                }
                rt[i].setName(composeTrgName(suffixString, (char) counter));

            }

            // A failed create does not stop the loop: the name is appended to the space separated
            // result and the next trigger is tried. Observers are told only of triggers that were
            // created, with the statement that drops them.
            try {
                rt[i].createOrReplace();

                // Notify observers:
                setChanged();
                notifyObservers(MessageFormat.format("drop trigger {0}",
                        new String[] { rt[i].getName() }));
            } catch (SQLException e) {
                failedTriggers += rt[i].getName() + " ";
            }
            // A trigger can exist yet be invalid, so validity is checked for every trigger and
            // such names are added as well. An empty result means every trigger was created and is
            // valid.
            final Trigger trig = new Trigger(rt[i].getName());
            if (!trig.isValid()) {
                failedTriggers = failedTriggers + rt[i].getName() + " ";
            }
        }
        return failedTriggers;
    }

    /**
     * If the state is true, it will enable all the triggers on the given table
     * with the exception of the fid trigger, else it will disable the triggers
     * on the table.
     */
    public void setAllTriggerState(final boolean state)
    throws SQLException {
        // The FID trigger is skipped because it assigns FIDs and maintains TB_UFID on every
        // insert, update and delete (see refreshFidTrigger); names are compared ignoring case.
        final String fidTriggerName = getFidTriggerName();
        // Get all the triggers on the table
        final String triggerNames[] = Trigger.getAllTriggerNames(_tableName);

        for (int i = 0; i < triggerNames.length; i++) {
        	// do not change the state of the fid trigger
            if (!fidTriggerName.equalsIgnoreCase(triggerNames[i])) {
                final Trigger trigger = new Trigger(triggerNames[i]);
                if (state) {
                    trigger.enable();
                } else {
                    trigger.disable();
                }
            }
        }
    }

    /**
     * Re-set the state of the triggers.
     * @param aTriggerState keys: trigger names, values: <code>true</code> for enabled,
     * <code>false</code> for disabled
     */
    public void setTriggerState(final Hashtable aTriggerState)
    throws SQLException {
        // Each key is turned into a String and looked up again, so keys must be Strings (another
        // key type finds no value and throws NullPointerException) and values must be Booleans.
        // Triggers are switched in the Hashtable's enumeration order.
        final Enumeration names = aTriggerState.keys();
        // Iterate over keys:
        while (names.hasMoreElements()) {
            final String triggerName =  names.nextElement().toString();
            final Trigger t = new Trigger(triggerName);
            final Boolean isEnabled = (Boolean) aTriggerState.get(triggerName);
            if (isEnabled.booleanValue()) {
                t.enable();
            } else {
                t.disable();
            }
        }
    }

    public String getFidTriggerName() {
        // For a table named ROADS this gives ROADS_FID; the FID trigger is created, and skipped by
        // setAllTriggerState, under this name.
        return _tableName + SFX_FID_TRIGGER;
    }

    /**
     * Refresh FID trigger.
     */
    public void refreshFidTrigger()
    throws SQLException   {
        // Package name used in the versioned trigger text, whose refJobInsert and refcountTrigger
        // variables steer the insert branches; this method does not create the package.
        final String jobPackageName = _tableName + "_PK";
        String TriggerText = "";
        final int fcId = featureClass.getId();
        final boolean isVersioned = featureClass.isVersionEnabled();

        // The trigger fires before each row insert, update and delete on the table.
        TriggerText =
            "create or replace trigger "
            + getFidTriggerName()
            + " before insert or delete or update on " + _tableName
            + " for each row \n";

        // Unversioned body: an update that keeps the FID touches TOUCH_TS in TB_UFID. An insert
        // with a null or 0 FID takes the next tb_ufid_s value, then the TB_UFID row for this FID
        // and class is deleted and inserted again with the current timestamp. A delete touches
        // TOUCH_TS for the old FID. An update that changes the FID does nothing here.
        final String triggerBody =
                     "DECLARE \n"
                     +
                     (isVersioned?
                         "  flag INTEGER;\n" : "") + "BEGIN \n"
                     + "  -- update \n"
                     + "  IF updating THEN \n"
                     + "    IF :old.FID = :new.FID THEN \n"
                     +  "      UPDATE TB_UFID SET TOUCH_TS = SYSTIMESTAMP WHERE FID = :new.fid; \n"
                     + "    END IF; \n"


                     + "\n"
                     + "  -- insert \n"
                     + "  ELSIF inserting THEN \n"
                     + "    IF (:new.fid IS NULL or :new.fid = 0) THEN \n"
                     + "       SELECT tb_ufid_s.nextval INTO :new.fid FROM DUAL; \n"
                     + "    END IF; \n"
                     +
                     (isVersioned
                      ?
                      ("    IF " + jobPackageName + ".refJobInsert = FALSE THEN \n"
                         + "      SELECT count(*) INTO flag FROM TB_UFID "
                         + "WHERE FID = :new.FID AND F_CLASS_ID = " + fcId + " AND ROWNUM = 1;\n"
                         + "      IF flag = 1 THEN\n"
                         + "        SELECT count(*) INTO flag FROM " + _tableName
                         + " where FID = :new.FID AND ROWNUM = 1;\n"
                         + "        IF flag = 1 THEN\n"
                         + "          RAISE DUP_VAL_ON_INDEX;\n"
                         + "        END IF;\n"
                         )
                         : "")
                     + "      -- Delete first the existing TB_UFID entry when reinserting a previously deleted feature (e.g. for UNDO/REDO)\n"
                     + "      DELETE FROM TB_UFID WHERE fid = :new.fid and f_class_id = "
                     + fcId + ";\n"
                     + (isVersioned
                        ? "      END IF;\n"
                        : "")
                     + "      INSERT INTO TB_UFID (fid, f_class_id, TOUCH_TS) VALUES (:new.fid, "
                         + fcId + ", SYSTIMESTAMP); \n" +
                    (isVersioned ? "    END IF; \n"
                        : "")


                     + "\n"
                     + "  -- delete \n"
                     + "  ELSE \n"
                     + "    DECLARE \n"
                     + "\t BEGIN \n"
                     + "      UPDATE TB_UFID SET TOUCH_TS = SYSTIMESTAMP WHERE FID = :old.fid; \n"
                     + "    EXCEPTION \n"
                     + "      WHEN NO_DATA_FOUND THEN \n"
                      + "        NULL; \n"
                     + "    END; \n"
                     + "  END IF; \n"
                     + "END; \n";

        // Unversioned tables get the body alone. Versioned tables wrap it in an outer block, and
        // the body's TB_UFID insert work runs only while refJobInsert is FALSE. A FID already in
        // TB_UFID for this class and also in the table raises DUP_VAL_ON_INDEX, and a FID found
        // only in TB_UFID has that row deleted first. After that, an insert with an active job
        // (job3.GetJob not -1) and refcountTrigger 0 takes a new JOB_VERSION from
        // TB_JOB_VERSION_S, records it in TB_JOB_VERSION and locks the feature through
        // Job3.EnsureAndLockFeature.
        if (!isVersioned)
            TriggerText += triggerBody;
        else
            TriggerText += "BEGIN \n"
            + triggerBody
            + " \n"
            + "IF inserting THEN \n"
            + "   /****************************************************************************** \n"
            + "   NAME:    Example Vendor \n"
            + "   PURPOSE: Insert a new row with jobs \n"
            + "   REVISIONS: \n"
            + "   Ver         Date        Author              Description \n"
            + "   ---------   ----------  ---------------     ------------------------------------ \n"
            + "   1.0         20.07.2004              ABC     Created this trigger. \n"
            + "   1.1         30.08.2004              ABC     start insert only on _JBI \n"
            + "   1.2         16.09.2004              ABC     add  OPERATION_DATE, OS_USER_NAME to TB_Job_Version \n"
            + "   1.3         25.05.2005              ABC     check if the inserted fid already exists \n"
            + "                                                (only on inserts that occur from outisde of the job framework), \n"
            + "                                               raise exception if true\n"
            + "   1.4         18.08.2005              DEF/GHI check if the inserted fid still exists \n"
            + "                                                in this form should never work because of \n"
            + "                                               lookup in mutating table; replaced by TB_UFID \n"
            + "   1.5         26.04.2006              jdoe    change live/not editable/locked tables if flag is set\n"
            + "   1.6\t\t\t29.05.2007              rsm     Column REF_COUNT in TB_UFID removed \n"
            + "\t1.7\t\t\t10.01.2008              ABC     Lock the feature on pessimistic locking \n"
            +"\t1.8         15.02.2008    \t\t\tABC    \tdo not lock features in live/not editable/locked tables if flag is set\n"
            + "    ******************************************************************************/ \n"
            + "   DECLARE \n"
            + "       actJobID NUMBER(10); \n"
            + "       fidExists BOOLEAN := TRUE;\n"
            + "       isModifiableInAllStates NUMBER(1);\n"
            + "       onlyBecauseOfFlag NUMBER(1);\n"
            + "       jobSequence "
        + _tableName + ".JOB_VERSION%TYPE;\n"
        + "   BEGIN \n"
        + "       actJobID := job3.GetJob;\n"

        + "       IF actJobID != -1 THEN\n"
            + "\n"
            + "           IF "
        + jobPackageName + ".refcountTrigger = 0 THEN\n"
            + "\n"
            +"               isModifiableInAllStates := Job3.IsModifiableInAllStates('"
            + _tableName + "');\n"
            +"               onlyBecauseOfFlag := job3.Ensure(actJobID, '"
            + _tableName + "', 0, isModifiableInAllStates);\n"
        + "               select "
        + "TB_JOB_VERSION_S"
        + ".nextval into :NEW.JOB_VERSION from dual;\n"
        + "               jobSequence := :NEW.JOB_VERSION;\n"
            + "\n"
            + "               insert into TB_JOB_VERSION (FID, JOB_VERSION, JOB_OLD_VERSION, JOB_ID, JOB_OPERATION_ID, STATE, OPERATION_DATE, OS_USER_NAME)\n"
            + "                   values (:NEW.FID, jobSequence, -1, actJobID, 1, Job3.GetJobFeatureState(actJobID,'"
        + _tableName + "'), SYSDATE, " +
            "job3.GETTBUSER);\n\n"
            + "\t\t\t\tJob3.EnsureAndLockFeature(:NEW.FID,actJobID, false, '"
             + _tableName+"', isModifiableInAllStates);\n"
            + "           END IF;\n"
            + "       END IF;\n"

            + "\n"
            + "   EXCEPTION\n"
            + "       WHEN OTHERS THEN\n"
            + "       -- Consider logging the error and then re-raise\n"
            + "           RAISE;\n"

            + "   END; \n"
            + "END IF; \n"
            + "END;";

        // Create trigger
        SqlExecuter.executeDDLSql(TriggerText);

        // Notify observers:
        setChanged();
        // Observers receive the statement that drops the FID trigger just created.
        notifyObservers(MessageFormat.format("drop trigger {0}",
            new String[] { getFidTriggerName() }));
    }

    //################################################################
    // ALL Triggers
    //################################################################

    /**
     * Drop and recreate rule triggers.
     */
    public void refreshRuleTriggers()
    throws SQLException, InvalidTriggerException {
        // Disabled states survive the rebuild: states are read before dropping, and each trigger
        // that was disabled and exists again under the same name is disabled again. A recreated
        // trigger whose name was not there before stays as created, and one that is gone
        // afterwards is ignored.
        PreparedStatement stmt = null;
        // remember the current trigger state
        final Hashtable allTriggerBeforeState = getRuleTriggersState();
        String errorTrigger = "";

        // Drop all rule triggers at first
        dropRuleTriggers();
        errorTrigger = createRuleTriggers();
        final Hashtable allTriggerAfterState = getRuleTriggersState();

        // adopt the trigger state
        final Enumeration triggerNameList =  allTriggerBeforeState.keys();
        while (triggerNameList.hasMoreElements()) {

            final String aName = (String) triggerNameList.nextElement();
            final Boolean aState = (Boolean) allTriggerBeforeState.get(aName);
            if (!aState.booleanValue() && allTriggerAfterState.containsKey(aName)) {
                final String sql = "ALTER TRIGGER " + aName + " DISABLE";
                try {
                    stmt = DbConn.getConnection().prepareStatement(sql);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    // A failing ALTER stops the restore and is rethrown with its statement; the
                    // triggers not yet handled keep their new state.
                    throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode()
                        );
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                }
            }
        }

         if (stmt != null) {
                stmt.close();
            }

        // Failed or invalid triggers are reported only after the states have been restored; the
        // message lists their names.
        if (errorTrigger.length() > 0) {
            throw new InvalidTriggerException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.INVALID_TRIGGERS, errorTrigger));
        }
    }

    /**
     * Recreates the label triggers of the table.
     */
    public void refreshLabelTriggers()
    throws SQLException, InvalidTriggerException {
        // Old label triggers and label rules go first. Then one LABEL rule is added, whose single
        // parameter is the feature class name in upper case, and all rule triggers are rebuilt,
        // keeping disabled states.
        dropLabelTriggers();

        final String name = featureClass.getName();
        final Rule rule = new Rule(Rule.LABEL);
        rule.setParams(new String[] { name.toUpperCase() });
        featureClass.addRule(rule);
        refreshRuleTriggers();
    }

    public void disableCompoundTigger() throws SQLException {
        // Only sets active to 0 in tb_rule_base for this class's rules in the two rule_def_id
        // ranges; this call drops or rebuilds no trigger.
        SqlExecuter.executeSql("update tb_rule_base set active = 0 where (rule_def_id between 40 and 49 or rule_def_id between 60 and 69) and f_class_id = " +
            getFeatureClass().getId());
    }

    public void enableCompoundTigger() throws SQLException {
        // Counterpart of disableCompoundTigger over the same rule_def_id ranges, setting active
        // back to 1; no trigger is rebuilt here either.
        SqlExecuter.executeSql("update tb_rule_base set active = 1 where (rule_def_id between 40 and 49 or rule_def_id between 60 and 69) and f_class_id = " +
            featureClass.getId());
    }

    /**
     * Drop label triggers in the table.
     */
    public void dropLabelTriggers()
    throws SQLException {
        // Label triggers are named after the feature class, not the table, plus _LAE, _LAR, _LAS
        // or _LBI. Each drop passes SqlErrorCode.TRIGGER_NOT_EXISTS with it, as the error expected
        // for a trigger that is not there.
        final String name = featureClass.getName();

        SqlExecuter.executeSql("drop trigger " + name + SFX_LAE, SqlErrorCode.TRIGGER_NOT_EXISTS);
        SqlExecuter.executeSql("drop trigger " + name + SFX_LAR, SqlErrorCode.TRIGGER_NOT_EXISTS);
        SqlExecuter.executeSql("drop trigger " + name + SFX_LAS, SqlErrorCode.TRIGGER_NOT_EXISTS);
        SqlExecuter.executeSql("drop trigger " + name + SFX_LBI, SqlErrorCode.TRIGGER_NOT_EXISTS);

        // delete existing label rule (if exists)
        SqlExecuter.executeSql("delete from tb_rule_base where rule_def_id between 140 and 143"
                               + " and f_class_id = " + featureClass.getId());

    }

    //################################################################
    // Table modification
    //################################################################

    /**
     * Add column to an existing table.
     */
    public void addColumns(final TbAttribute[] attributeArr)
    throws SQLException, VeltarelException {
        // Holds the statement last tried, so the outer handler can report the one that failed.
        String sql = null;
        String[] disabledTriggers = null;

        // If table contains no attributes to insert stop processing
        if (attributeArr.length == 0) {
            // With an empty array nothing is disabled and no job is switched. The finally block
            // that re-adds package and triggers is skipped as well, since this return comes before
            // the try.
            return;
        }
        try {

            for (int i = 0; i < attributeArr.length; i++) {
                final TbAttribute attribute = attributeArr[i];

                // Disable update triggers
                if (attribute.hasDefaultValue()) {
                    // Done once, at the first attribute with a default value. Only update triggers
                    // that are ENABLED now are collected and disabled, and the outer finally
                    // re-enables exactly these, so triggers that were disabled before stay
                    // disabled.
                    if (disabledTriggers == null) {
                        disabledTriggers = getTriggerName(new StringBuffer("'UPDATE'"), true);
                        for (int j = 0; j < disabledTriggers.length; j++) {
                            final Trigger trigger = new Trigger(disabledTriggers[j]);
                            trigger.disable();
                        }
                    }
                }

                /**
                 * Remember the active job id and switch to the maintenance job.
                 */
                final int actId = Job.getActId();
                // The previous job id is kept so the inner finally can switch back with
                // Job.choose, even when adding the column fails.
                Job.setMaintenanceJob();

                // A versioned class with a default value takes three steps, e.g. for column C on
                // table T: alter table T add (C type), then update T set C = default where C is
                // null, then alter table T modify (C default and constraint). Otherwise one alter
                // adds the full column definition.
                String sqlAdd = null;
                final List sqlAppendableList = new ArrayList();

                // Check if the attribute contains a default value:
                if (attribute.hasDefaultValue() && featureClass.isVersionEnabled()) {
                    /**
                     * Add the new column without default value.
                     */
                    sqlAdd = "alter table " + _tableName
                            + " add (" + attribute.getColumnName() + " "
                            + attribute.getColumnDatatype()  + ")";
                    /**
                     * Insert this value in all the rows.
                     */
                    sqlAppendableList.add("update " + _tableName + " set " + attribute.getColumnName()
                            + " = " + attribute.getDefaultValue()
                            + " where " + attribute.getColumnName() + " is null");

                    /**
                     * Set now the default value and NOT NULL constraint.
                     */
                    sqlAppendableList.add("alter table " + _tableName
                            + " modify"
                            + " (" + attribute.getColumnName() + " "
                            + attribute.getDefaultValueAndInlineConstraint() + ")");
                } else {
                    /**
                     * Add the column directly with its full definition.
                     */
                    sqlAdd = "alter table " + _tableName
                            + " add (" + attribute.getColumnName() + " "
                            + attribute.getColumnDefinition() + ")";
                }

                // If a follow-up step fails, the new column is dropped again and the error
                // rethrown, which leaves the table as it was before this attribute. Metadata is
                // written with addValues only after all steps succeed.
                try {
                    sql = sqlAdd;
                    SqlExecuter.executeDDLSql(sqlAdd);
                    if (sqlAppendableList.size() > 0) {
                        try {
                            for (int j = 0; j < sqlAppendableList.size(); j++) {
                                sql = (String) sqlAppendableList.get(j);
                                // Statements starting with alter go through executeDDLSql, the
                                // update goes through executeSql.
                                if (sql.toLowerCase().startsWith("alter")) {
                                    SqlExecuter.executeDDLSql(sql);
                                } else {
                                    SqlExecuter.executeSql(sql);
                                }
                            }
                        } catch (SQLException e) {
                            // drop the new column
                            SqlExecuter.executeDDLSql("alter table "
                                    + _tableName
                                    + " drop (" + attribute.getColumnName() + ")");
                            // rethrow the exception
                            throw e;
                        }
                    }
                    attribute.addValues();
                    // Notify observers:
                    setChanged();
                    // Observers get the statement that drops the column just added.
                    notifyObservers(MessageFormat.format("alter table {0} drop ({1})",
                            new String[] { _tableName, attribute.getColumnName() }));
                } catch (SQLException e) {
                    // accept if column already exists
                    if (e.getErrorCode() != SqlErrorCode.COLUMN_BEING_ADDED_ALREADY_EXISTS) {
                        // An existing column is accepted: this attribute is skipped without
                        // writing metadata or notifying, and the loop goes on with the next one.
                        throw e;
                    }
                } finally {
                    /**
                     * Reset to old job id.
                     */
                    Job.choose(actId);
                }

            }
        } catch (SQLException e) {
            // Any other SQL error ends the whole call: an invalid column name becomes
            // InvalidIdentifierException, the rest VeltarelSqlException, both carrying the failing
            // statement. Columns added before it remain.
            if (e.getErrorCode() == SqlErrorCode.INVALID_COLUMN_NAME) {
                throw new InvalidIdentifierException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.ATTRIBUTE_INVLIID_IDENTIFIER, sql));
            } else {
                throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
            }
        } finally {

            // Enable update triggers
            if (disabledTriggers != null) {
                // Runs on success and failure alike. For versioned classes the job package and
                // triggers are then re-added for the table after the column changes.
                for (int k = 0; k < disabledTriggers.length; k++) {
                    final Trigger trigger = new Trigger(disabledTriggers[k]);
                    trigger.enable();
                }
            }
            // If the table is versioned we need to bring back the current package
            if (featureClass.isVersionEnabled()) {
                Job.addPackage(_tableName);
                Job.addTriggers(_tableName);
            }
        }
    }

    /**
     * Delete a column from the table.
     * Don't forget to drop all settings dependent on the column!
     */
    public boolean dropColumn(final String column)
    throws SQLException {
        // Returns false when the database reports an invalid column name, as for a column that is
        // not there; other errors are wrapped together with the statement. For versioned classes
        // the job package and triggers are re-added only after a successful drop.
        final String tableName = getPhysicalTableName();
        boolean result = true;
        final String sql = "alter table " + tableName + " drop column " + column + " cascade constraints";
        try {
            SqlExecuter.executeDDLSql(sql);
            if (featureClass.isVersionEnabled()) {
                Job.addPackage(tableName);
                Job.addTriggers(tableName);
            }
        } catch (SQLException _sqle) {
            if (_sqle.getErrorCode() == SqlErrorCode.INVALID_COLUMN_NAME) {
                result = false;
            } else {
                  throw new VeltarelSqlException(
                      _sqle.getMessage(),
                     sql,
                    _sqle.getErrorCode()
                );
            }
        }

        return result;
    }

    /**
     * Return a hashtable of column names and there data types.
     */
    public Hashtable getColumnNames()
    throws SQLException {
        // rownum = 1 keeps the query to at most one row; only the result metadata is read, so an
        // empty table still yields all its columns.
        final String sqlStmt =
            "select * from " + _tableName + " where rownum = 1";
        PreparedStatement stmt = null;
        ResultSet rs = null;

        final Hashtable result = new Hashtable();

        try {
            stmt = DbConn.getConnection().prepareStatement(sqlStmt);

            rs = stmt.executeQuery();

            final ResultSetMetaData rsmd = rs.getMetaData();

            final int count  = rsmd.getColumnCount();

            for (int i = 1; i <= count; i++) {
                final String colName = rsmd.getColumnName(i);
                    final String colType = rsmd.getColumnTypeName(i);
                // Keys are column names, values are the database type names as the driver reports
                // them.
                result.put(colName, colType);
            }

        } finally {
            // Errors while closing are ignored so they cannot replace the result or an earlier
            // exception.
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException _sqle) {
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException _sqle) {
            }
        }
        return result;
    }

    /**
     * Refreshes the given rules with the feature class of this table.
     *
     * @param rules  rules to create
     */
    public void createRules(final Rule[] rules)
    throws SQLException {
        // Each rule is refreshed against this table's feature class; an empty array does nothing.
        for (int i = 0; i < rules.length; i++) {
            final Rule rule = rules[i];
            rule.refreshFeatureClass(featureClass);
        }
    }

    /**
     * Get the names of all rule triggers and their state on the table
     */
    private Hashtable getRuleTriggersState()
    throws SQLException {
        // Uses the same 145 candidate names as dropRuleTriggers. The result maps each existing
        // name to its enabled state as a Boolean. It is empty when none exist, and then
        // getTriggersEnabStates is not called.
        String[] triggerNames;
        final StringBuffer rtpList = new StringBuffer();

        Hashtable result = new Hashtable();

        rtpList.append(getAllPossibleRuleTrgList('I'));
        rtpList.append(", ");
        rtpList.append(getAllPossibleRuleTrgList('D'));
        rtpList.append(", ");
        rtpList.append(getAllPossibleRuleTrgList('U'));
        //returning the found trigger names
        triggerNames = getExistingTriggerNames(rtpList);
        if (triggerNames.length > 0) {
            result = getTriggersEnabStates(triggerNames);
        }

        return result;
    }

    /**
     * Composes the rule trigger names
     *
     * @param aSuffix  the suffix for the trigger
     * @return         the composed name of trigger name
     */
    private String composeTrgName(final String aSuffix) {
        // The delimiter '_' doubles as the letter: composeTrgName keeps '_' unchanged, so insert
        // and delete rule trigger names carry '_' where update triggers carry their counter
        // letter.
        return composeTrgName(aSuffix, DEFAULT_DELIMITER);
    }

    /**
     * Composes the trigger names from the table name, a letter derived from
     * the passed char and the suffix.
     *
     * @param suffix  the suffix for the trigger
     * @param replaceableChar  the char the letter is derived from,
     *        for example the values of the rule trigger A,B,C,...
     * @return         the composed name of trigger name
     */
    private String composeTrgName(final String suffix, final char replaceableChar) {
        // Accepts 95 ('_') through 121 ('y'). Characters from '`' up are shifted by one, which
        // skips '`', and then upper-cased: 95 gives '_', 96 gives 'A', 97 'B' and 121 'Z', so 27
        // letters in all.
        if (replaceableChar < '_' || replaceableChar >= 'z') {
            throw new IllegalArgumentException();
        }
        return RuleTrigger.composeName(_tableName,
            Character.toUpperCase((replaceableChar >= '`' ? (char) (replaceableChar + 1) : replaceableChar)), suffix);
    }

    /**
     * Lists the quoted names of all possible rule triggers for the given event.
     *
     * @param aAction the triggering event
     * @return the comma separated list of trigger names
     */
    private StringBuffer getAllPossibleRuleTrgList(final char aAction) {
        // For 'U' each of five suffix combinations is paired with all 27 letters, giving 135
        // names: before and after row, before and after statement, and instead-of statement. Other
        // events get the same five combinations with the '_' letter only. Each name is quoted for
        // use in an SQL IN list.
        final StringBuffer result = new StringBuffer();

        if (aAction == 'U') {
            // row rule names
            for (int i = 95; i < 122; i++) {
                result.append("'"
                        + composeTrgName(RuleTrigger.getNameSuffix(false, true, aAction, true), (char) i)
                        + "', ");
            }
            for (int i = 95; i < 122; i++) {
                result.append("'"
                        + composeTrgName(RuleTrigger.getNameSuffix(false, false, aAction, true), (char) i)
                        + "', ");
            }
            // statement rule names
            for (int i = 95; i < 122; i++) {
                result.append("'"
                        + composeTrgName(RuleTrigger.getNameSuffix(false, true, aAction, false), (char) i)
                        + "', ");
            }
            for (int i = 95; i < 122; i++) {
                result.append("'"
                        + composeTrgName(RuleTrigger.getNameSuffix(false, false, aAction, false), (char) i)
                        + "', ");
            }
            for (int i = 95; i < 122; i++) {
                result.append("'"
                        + composeTrgName(RuleTrigger.getNameSuffix(true, false, aAction, false), (char) i)
                        + "', ");
            }
        } else {
            result.append("'"
                    + composeTrgName(RuleTrigger.getNameSuffix(false, true, aAction, true))
                    + "', ");
            result.append("'"
                    + composeTrgName(RuleTrigger.getNameSuffix(false, false, aAction, true))
                    + "', ");
            result.append("'"
                    + composeTrgName(RuleTrigger.getNameSuffix(false, true, aAction, false))
                    + "', ");
            result.append("'"
                    + composeTrgName(RuleTrigger.getNameSuffix(false, false, aAction, false))
                    + "', ");
            result.append("'"
                    + composeTrgName(RuleTrigger.getNameSuffix(true, false, aAction, false))
                    + "', ");
        }
        // Cuts the trailing ', ' of the last entry; every branch appends at least one entry, so
        // the length stays positive.
        result.setLength(result.length() - 2);

        return result;
    }

    /**
     * Returns the names of those of the given triggers that exist.
     *
     * @return the names of the existing triggers
     */
    private String[] getExistingTriggerNames(final StringBuffer aTriggerNameList)
    throws SQLException {
        // The given list goes into the IN clause as SQL text, so it must already be quoted and
        // comma separated as getAllPossibleRuleTrgList makes it. Names are matched against
        // user_triggers, the triggers of the current schema.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Vector triggerNames = new Vector();
        final StringBuffer sql = new StringBuffer();
        sql.append("select trigger_name from user_triggers");
        sql.append(" where trigger_name in (");
        sql.append(aTriggerNameList);
        sql.append(")");


        try {
            stmt = DbConn.getConnection().prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                triggerNames.add(rs.getString(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }

        // Empty when none of the given triggers exist.
        return (String[]) triggerNames.toArray(new String[triggerNames.size()]);
    }

    /**
     * Null until instantiate, setFeatureClass or create attaches a class.
     */
    public AbstractFeatureClass getFeatureClass() {
        return featureClass;
    }

    /**
     * Sets the feature class of this table.
     *
     * @param  aFeatureClass corresponding feature class
     */
    protected void setFeatureClass(final AbstractFeatureClass aFeatureClass) {
        featureClass = aFeatureClass;
    }

    /**
     * Returns the name of the table which is physically stored by this
     * feature table.
     */
    public String getPhysicalTableName() {
        // Used as the table for rule triggers and column drops; here it is the same name the table
        // was created with.
        return _tableName;
    }

    public String[] getTriggerName(final StringBuffer triggeringEvent,final  boolean enabled)
    throws SQLException {
        // Lists triggers on this table, matched case-insensitively, whose status is ENABLED when
        // enabled is true and DISABLED otherwise. The event list is an IN list, e.g. 'UPDATE' as
        // addColumns passes it, so only a triggering_event equal to a listed value matches, and a
        // trigger on INSERT OR UPDATE is not included.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        final Vector triggerNames = new Vector();
        final StringBuffer sql = new StringBuffer();
        sql.append("select trigger_name from user_triggers");
        sql.append(" where upper(table_name) = '"
            + _tableName.toUpperCase() + "'");
        sql.append(" and triggering_event in (");
        sql.append(triggeringEvent);
        sql.append(")");
        if (enabled) {
            sql.append(" and status = 'ENABLED'");
        } else {
            sql.append(" and status = 'DISABLED'");
        }



        try {
            stmt = DbConn.getConnection().prepareStatement(sql.toString());
            rs = stmt.executeQuery();
            while (rs.next()) {
                triggerNames.add(rs.getString(1));
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }

        return (String[]) triggerNames.toArray(new String[triggerNames.size()]);
    }

    public void createPrimaryKey()
    throws SQLException, ManagementException, NoRowInTbInfoFoundException {
        // Creates a primary key constraint on FID named getName() plus _P, e.g. ROADS_P for a
        // table whose getName() is ROADS.
        final List columns = new ArrayList();
        columns.add(DEFAULT_PRIMARY_KEY_COLUMN);
        createConstraint(getName()+"_P", columns, "primary key");
    }

}
