/*
 * Defines the built-in database rules as static StandardRule templates, each assembled at class
 * load from PL/SQL trigger body sections attached to triggers, and registers each template by its
 * ID in a shared map. Section bodies carry %P1..%Pn placeholders; a template is first copied with
 * the copy constructor, and the copy then receives values through setParams.
 * recreateAllDefaultRules runs five dictionary queries and attaches template copies to the
 * matching feature classes. For each class it has the feature table create the rules and refresh
 * its triggers, then drops the per-class triggers with suffix _LEN, _ARE or _DEL.
 * refreshFeatureClass stores one class's concretized sections in TB_RULE_BASE with a single
 * INSERT, and updateDefinition refreshes a registered template by ID.
 */
package veltarel.feature.rule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.Compound;
import veltarel.feature.FeatureClass;
import veltarel.feature.table.AbstractFeatureTable;
import veltarel.management.PropertyFile;
import veltarel.sql.SqlErrorCode;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * Class for the representation of a set of rules and its operations with the
 * database
 *  
 */
public class Rule extends StandardRule
{
    /**
     * Shared registry from rule ID (as Integer) to template Rule, filled by each static block
     * below and read by updateDefinition. It is declared above every static block, so it is
     * already initialized when the first put runs; placed below them it would still be null at
     * that point. Only a template's own ID is a key, so section IDs such as 11 or 41 find nothing.
     */
    private static HashMap rulesByIdMap = new HashMap(32);

    /**
     * Ranks become the priority column that refreshFeatureClass stores for each section. The
     * geometry checking and cleaning sections use small values (1, 2, 10, 20, 30), below the
     * DEFAULT_RANK of 100 used by most sections; label sections derive 98, 99 and 100 from it, the
     * area sections 101.
     */
    private static final int RANK_VALIDATE_GEOMETRY = 1;
    private static final int RANK_EXTRACT_COLLECTION = 2;
    private static final int RANK_ROUND_GEOMETRY = 10;

    private static final int RANK_CHECK_PERIMETER = 20;
    private static final int RANK_VALIDATE_INTERS_SURFACE = 30;
    private static final int DEFAULT_RANK = 100;
    /**
     * Given only to the section that sets updateChild back to true, placing it at 150, above the
     * 100 of the other after-delete statement sections such as the cascade batch section.
     */
    private static final int RANK_DELETE_COMPOUND = 150;

    /**
     * Template 10, a group rule with two sections: 10 at row level and 11 at statement level. %P1
     * is the feature class name and %P2 the key column, defaulting to FID.
     */
    public static final StandardRule CASCADE_DELETE = new Rule(10,
            PropertyFile.MESSAGES.getString("RuleID10Description"),
            PropertyFile.MESSAGES.getString("RuleID10Name"), true);
    /**
     * Each static block runs right after the field above it is assigned, in textual order, so the
     * template it configures is never null here.
     */
    static
    {
        // Parameters are registered per section ID, which is why the same two parameters are
        // registered here for section 10 and again below for section 11.
        CASCADE_DELETE.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamFeatureClassName"), "", 1,
                CASCADE_DELETE.id);
        CASCADE_DELETE.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamParentColumnName"), "FID", 2,
                CASCADE_DELETE.id);
        // Row trigger on delete; its section hands the row's %P2 column value to Feature.AddFIDs.
        RuleTrigger trigger = new RuleTrigger(null, false, false, 'D', true, PropertyFile.MESSAGES.getString("RuleID10CollectName"));
        // Example: after setParams(new String[]{"ROADS", "FID"}) on a copy, the deleting branch
        // reads Feature.AddFIDs(:old.FID).
        TriggerBodySection section = new TriggerBodySection(CASCADE_DELETE.id,
                "BEGIN \n" + "   IF DELETING THEN \n" + "\t\t"
                        + " Feature.AddFIDs(:old.%P2); \n"
                        + "   ELSE \n"
                        + "      Feature.AddFIDs(:new.%P2); \n" + "\t  "
                        + "END IF; \n" + "END;");
        section.setRank(DEFAULT_RANK);
        FeatureClassRule rule = new FeatureClassRule(null, null, section);
        trigger.addBodySection(rule);
        CASCADE_DELETE.append(trigger);
        
        //Add batch delete 
        trigger = new RuleTrigger(null, false, false, 'D', false, PropertyFile.MESSAGES.getString("RuleID10BatchName"));
        // Section 11 (ID + 1) runs in a statement-level delete trigger and calls
        // Feature.DELETE_CHILD_FUNC_BATCH with %P1 and %P2 as quoted literals, so with the example
        // values above it receives 'ROADS' and 'FID'.
        section = new TriggerBodySection(CASCADE_DELETE.id+1,
        "BEGIN \n" + "   IF DELETING THEN \n" + "\t\t"
                + " Feature.DELETE_CHILD_FUNC_BATCH('%P1', '%P2'); \n"
                + "   ELSE \n"
                + "      Feature.DELETE_CHILD_FUNC_BATCH('%P1', '%P2'); \n" + "\t  "
                + "END IF; \n" + "END;");
        CASCADE_DELETE.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamFeatureClassName"), "", 1,
                CASCADE_DELETE.id+1);
        CASCADE_DELETE.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamParentColumnName"), "FID", 2,
                CASCADE_DELETE.id+1);
        section.setRank(DEFAULT_RANK);
        rule = new FeatureClassRule(null, null, section);
        trigger.addBodySection(rule);
        CASCADE_DELETE.append(trigger);
        
        // Only ID 10 is registered; section 11 is reachable only through this template.
        rulesByIdMap.put(new Integer(CASCADE_DELETE.id), CASCADE_DELETE);
    }
    /**
     * Template 23 has one section whose body text comes from the SQL_FUNCTIONS property file
     * rather than from Java, with %P1 a decimal count defaulting to "0".
     */
    public static final StandardRule CALC_AREA_NOMINAL = new Rule(
            23,
            PropertyFile.MESSAGES.getString("RuleID23Description"),
            PropertyFile.MESSAGES.getString("RuleID23Name"), false);
    static
    {
        CALC_AREA_NOMINAL.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamDecimalNominal"), "0", 1, CALC_AREA_NOMINAL.id);
        String insTrigger = PropertyFile.SQL_FUNCTIONS.getString("createTriggerStatementUpdateAreaNominal");
        TriggerBodySection section = new TriggerBodySection(CALC_AREA_NOMINAL.id, insTrigger);
        // Rank 101 gives this section a priority just above the default 100.
        section.setRank(DEFAULT_RANK + 1);
        // The same section object is wrapped twice, once for the insert row trigger and once for
        // the update trigger limited to GEOM, so both triggers carry section ID 23 and the
        // identical body.
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CALC_AREA_NOMINAL.append(trigger);
        trigger = new RuleTrigger("GEOM", false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CALC_AREA_NOMINAL.append(trigger);

        rulesByIdMap.put(new Integer(CALC_AREA_NOMINAL.id), CALC_AREA_NOMINAL);
    }

    /**
     * Template 24 mirrors template 23 step for step; only the property key of the body text
     * differs.
     */
    public static final StandardRule CALC_EXACT_AREA_NOMINAL = new Rule(
            24,
            PropertyFile.MESSAGES.getString("RuleID24Description"),
            PropertyFile.MESSAGES.getString("RuleID24Name"), false);
    static
    {
        CALC_EXACT_AREA_NOMINAL.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamDecimalNominal"), "0", 1, CALC_EXACT_AREA_NOMINAL.id);
        String insTrigger = PropertyFile.SQL_FUNCTIONS.getString("createTriggerStatementUpdateExactAreaNominal");
        TriggerBodySection section = new TriggerBodySection(CALC_EXACT_AREA_NOMINAL.id, insTrigger);
                section.setRank(DEFAULT_RANK + 1);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CALC_EXACT_AREA_NOMINAL.append(trigger);
        trigger = new RuleTrigger("GEOM", false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CALC_EXACT_AREA_NOMINAL.append(trigger);
        
        rulesByIdMap.put(new Integer(CALC_EXACT_AREA_NOMINAL.id), CALC_EXACT_AREA_NOMINAL);
    }

    /**
     * Template 40 is for the surface variant of compound children. Its sections use IDs 40, 41 and
     * 44 for the row triggers and 45, 46 and 49 for the statement triggers; 42 and 43 are skipped
     * and belong to DELETE_COMPOUND.
     */
    public static final StandardRule COMPOUND_SURFACE = new Rule(
            40,
            PropertyFile.MESSAGES.getString("RuleID40Description"),
            PropertyFile.MESSAGES.getString("RuleID40Name"), true);
    static
    {
        addCompoundRowTriggers(COMPOUND_SURFACE);
        // Both compound templates pass the same PL/SQL procedure, which their statement sections
        // call once per queued parent FID.
        addCompoundStmtTriggers(COMPOUND_SURFACE,
                "TBCompoundSurfaceLine.createCompound");
        rulesByIdMap.put(new Integer(COMPOUND_SURFACE.id), COMPOUND_SURFACE);
    }

    /**
     * Template 60 is built exactly like template 40, with sections 60, 61, 64, 65, 66 and 69.
     * recreateAllDefaultRules picks it for a compound's slave class when the compound is not of
     * type 'S'.
     */
    public static final StandardRule COMPOUND_LINESTRING = new Rule(
            60,
            PropertyFile.MESSAGES.getString("RuleID60Description"),
            PropertyFile.MESSAGES.getString("RuleID60Name"), true);
    static
    {
        addCompoundRowTriggers(COMPOUND_LINESTRING);
        addCompoundStmtTriggers(COMPOUND_LINESTRING,
                "TBCompoundSurfaceLine.createCompound");
        rulesByIdMap.put(new Integer(COMPOUND_LINESTRING.id),
                COMPOUND_LINESTRING);
    }

    /**
     * Template 42 is attached to the compound table itself. Section 42, in a before-delete
     * statement trigger, sets TBCompoundSurfaceLine.updateChild to false, and section 43, in an
     * after-delete statement trigger, sets it back to true. The compound after-delete row section
     * tests this flag, so child rows deleted between these two points are not queued in
     * TB_TMP_FEATURE. It has no parameters.
     */
    public static final StandardRule DELETE_COMPOUND = new Rule(
            42,
            PropertyFile.MESSAGES.getString("RuleID42Description"),
            PropertyFile.MESSAGES.getString("RuleID42Name"), true);
 
    static
    {
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'D', false, PropertyFile.MESSAGES.getString("RuleID42BDName"));        
        TriggerBodySection section = new TriggerBodySection(DELETE_COMPOUND.id,
                "BEGIN \n" + "   TBCompoundSurfaceLine.updateChild := false; \n" + "END;");
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        DELETE_COMPOUND.append(trigger);

        // Re-enable child updates after the delete statement
        trigger = new RuleTrigger(null, false, false, 'D', false, PropertyFile.MESSAGES.getString("RuleID42ADName"));        
        section = new TriggerBodySection(DELETE_COMPOUND.id+1,
                "BEGIN \n" + "   TBCompoundSurfaceLine.updateChild := true; \n" + "END;");
        section.setRank(RANK_DELETE_COMPOUND);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        DELETE_COMPOUND.append(trigger);
        rulesByIdMap.put(new Integer(DELETE_COMPOUND.id), DELETE_COMPOUND);
    }

    /**
     * Template 25 rounds a non-null :new.geom with feature.roundGeometry to %P1 decimals, default
     * "3", giving roundGeometry(:new.geom,3). One section is shared by the insert trigger and the
     * GEOM update trigger; a null geometry is left unchanged.
     */
    public static final StandardRule ROUND_GEOMETRY = new Rule(25,
            PropertyFile.MESSAGES.getString("RuleID25Description"),
            PropertyFile.MESSAGES.getString("RuleID25Name"), false);
    static
    {
        ROUND_GEOMETRY.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamDecimalRound"), "3", 1,
                ROUND_GEOMETRY.id);
        TriggerBodySection section = new TriggerBodySection(ROUND_GEOMETRY.id,
        "if (:new.geom IS NOT NULL) then :new.geom := feature.roundGeometry(:new.geom,%P1); end if;");
        // Priority 10 lies between collection extraction (2) and the perimeter check (20).
        section.setRank(RANK_ROUND_GEOMETRY);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        ROUND_GEOMETRY.append(trigger);
        trigger = new RuleTrigger("GEOM", false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        ROUND_GEOMETRY.append(trigger);
        rulesByIdMap.put(new Integer(ROUND_GEOMETRY.id), ROUND_GEOMETRY);
    }

    /**
     * Template 26 checks a feature against the job perimeter on insert, update and delete; on
     * delete it uses the :old geometry and FID. %P1 is the feature class name. It is used both as
     * a quoted argument and as the prefix of package %P1_PK, whose rowValues cache is cleared
     * before any error is re-raised.
     */
    public static final StandardRule CHECK_PERIMETER = new Rule(26,
            PropertyFile.MESSAGES.getString("RuleID26Description"),
            PropertyFile.MESSAGES.getString("RuleID26Name"), false);
    static
    {
        CHECK_PERIMETER.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamFeatureClassName"), "", 1,
                CHECK_PERIMETER.id);

        // The check is skipped when job3.getjob() returns -1, when the FID is excluded, or when
        // Job3.IsModifiableInAllStates('%P1') returns 1. It is also skipped when
        // Feature.isPerimeterDeleted is true, when there is no default perimeter or when the
        // geometry is null. A perimeter ID of -1 raises -20261. Points and multipoints (gtype 1 or
        // 5) only need to interact with the perimeter. Other geometries must interact without a
        // TOUCH, OVERLAPBDYDISJOINT or OVERLAPBDYINTERSECT relation, so a line crossing the
        // perimeter boundary fails with -20262 carrying its FID.
        TriggerBodySection section = new TriggerBodySection(CHECK_PERIMETER.id,
                "declare \n"
                        + "\tperimeterid\t\t\tNUMBER; \t\t\t\t-- ID of the perimeter geometry from TB_JOB_PERIMETER\n"
                        + "\tdummynumber\t\t\tNUMBER; \n"
                        + "\tgeomFeature\t\t\tmdsys.sdo_geometry;\t\t-- Geometry of the feature\n"
                        + "\tlFID\t\t\t\tnumber;\t\t\t\t\t-- FID of the feature \n"
                        + "BEGIN \n"
                        + "\t-- get feature geometry  \n"
                        + "\tif not deleting then \n"
                        + "\t\tgeomFeature := :new.geom; \n"
                        + "\t\tlFID := :new.FID;  \n"
                        + "\telse  \n"
                        + "\t\tgeomFeature := :old.geom; \n"
                        + "\t\tlFID := :old.FID;  \n"
                        + "\tend if; \n"
                        + " \n"
                        + "\t-- no perimeter check, if the FID is excluded from the check or if the feature class can be modified in non-open states\n"
                        + "\tIF (job3.getjob () != -1 and not feature.ContainsFIDExcludePerimCheck(lFID) and Job3.IsModifiableInAllStates('%P1') != 1) THEN \n"
                        + "\t\t-- no perimeter check if the default perimeter is null, special 'maintenance' job \n"
                        + "\t\t--  \n"
                        + "\t\t-- Do not check perimeter if the perimeter has been deleted \n"
                        + "\t\tIF NOT Feature.isPerimeterDeleted THEN \n"
                        + "\t\t\tif job3.GETDEFAULTPERIMETER is not null then \n "
                        + "\t\t\t\tperimeterid := job3.GETPERIMETERID('%P1'); \n "
                        + "\n"
                        + "\t\t\t\tif perimeterid = -1 then \n"
                        + "\t\t\t\t\traise_application_error(-20261,  tbutility.getmessage ('NoPerimeterFCSpecified')); \n"
                        + "\t\t\t\tEND if; \n\n"
                        + "\t\t\t\tIF (geomfeature IS NOT NULL) THEN \n"
                        + "\t\t\t\t\t-- check for the perimeter \n"
                        + "\t\t\t\t\tIF (geomfeature.get_gtype () = 1 OR geomfeature.get_gtype () = 5) THEN \n"
                        + "\t\t\t\t\t\t-- only points \n"
                        + "\t\t\t\t\t\tBEGIN \n"
                        + "\t\t\t\t\t\t\tSELECT 1 \n"
                        + "\t\t\t\t\t\t\tINTO dummynumber \n"
                        + "\t\t\t\t\t\t\tFROM tb_job_perimeter p \n"
                        + "\t\t\t\t\t\t\tWHERE p.ID = perimeterid \n"
                        + "\t\t\t\t\t\t\tAND sdo_relate (p.geom,feature.to2d (geomfeature),'mask=ANYINTERACT') = 'TRUE'; \n"
                        + "\t\t\t\t\t\tEXCEPTION \n"
                        + "\t\t\t\t\t\t\tWHEN NO_DATA_FOUND THEN \n"
                        + "\t\t\t\t\t\t\t\traise_application_error(-20262,tbutility.getmessage ('FeatureOutsidePerimeter') || '@'|| lfid || '|@'); \n"
                        + "\t\t\t\t\t\tEND; \n"
                        + "\t\t\t\t\tELSE \n"
                        + "\t\t\t\t\t\t-- no points \n"
                        + "\t\t\t\t\t\tBEGIN \n"
                        + "\t\t\t\t\t\t\tSELECT 1 \n"
                        + "\t\t\t\t\t\t\tINTO dummynumber \n"
                        + "\t\t\t\t\t\t\tFROM tb_job_perimeter p \n"
                        + "\t\t\t\t\t\t\tWHERE p.ID = perimeterid \n"
                        + "\t\t\t\t\t\t\tAND sdo_relate (p.geom,feature.to2d (geomfeature),'mask=ANYINTERACT') = 'TRUE' \n"
                        + "\t\t\t\t\t\t\tAND NOT (sdo_relate(p.geom,feature.to2d (geomfeature),'mask=TOUCH+OVERLAPBDYDISJOINT+OVERLAPBDYINTERSECT') = 'TRUE'); \n"
                        + "\t\t\t\t\t\tEXCEPTION \n"
                        + "\t\t\t\t\t\t\tWHEN NO_DATA_FOUND THEN \n"
                        + "\t\t\t\t\t\t\t\traise_application_error(-20262,tbutility.getmessage ('FeatureOutsidePerimeter') || '@' || lfid || '|@'); \n"
                        + "\t\t\t\t\t\tEND; \n"
                        + "\t\t\t\t\tEND IF; \n"
                        + "\t\t\t\tEND IF; \n" + "\t\t\tEND IF; \n" + "\t\tEND IF; \n"
                        + "\tEND IF; \n" + "EXCEPTION \n"
                        + "\tWHEN OTHERS THEN \n"
                        + "\t\t-- Clear job package cache \n"
                        + "\t\t%P1_PK.rowValues.DELETE; \n"
                        + "\tRAISE; \n" + "END;");
        section.setRank(RANK_CHECK_PERIMETER);

        // One section is shared by all three triggers, and the update trigger has no column list,
        // unlike the GEOM-only update triggers of the other geometry rules.
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CHECK_PERIMETER.append(trigger);

        trigger = new RuleTrigger(null, false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CHECK_PERIMETER.append(trigger);

        trigger = new RuleTrigger(null, false, true, 'D', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        CHECK_PERIMETER.append(trigger);

        rulesByIdMap.put(new Integer(CHECK_PERIMETER.id), CHECK_PERIMETER);
    }

    /**
     * Template 50 validates a non-null :new.geom against the dimension info of table upper('%P1')
     * in USER_SDO_GEOM_METADATA and raises -20263 unless validation returns 'TRUE'. If that
     * metadata row is missing, the SELECT INTO raises NO_DATA_FOUND and the statement fails.
     */
    public static final StandardRule VALIDATE_GEOMETRY = new Rule(
            50,
            PropertyFile.MESSAGES.getString("RuleID50Description"),
            PropertyFile.MESSAGES.getString("RuleID50Name"), false);
    static
    {
        VALIDATE_GEOMETRY.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamFeatureClassName"), "", 1,
                VALIDATE_GEOMETRY.id);
        TriggerBodySection section = new TriggerBodySection(VALIDATE_GEOMETRY.id,
                "declare\n" +
                "  dims MDSYS.SDO_DIM_ARRAY;\n" +
                "\tstate varchar2(250);\n" +
                "begin\n" +
                "\tif :new.geom is not null then\n" +
                "\tSELECT diminfo INTO dims FROM USER_SDO_GEOM_METADATA WHERE table_name=upper('%P1');\n" +
                "\tselect sdo_geom.validate_geometry_with_context(:new.geom, dims) into state from dual;\n" +
                "\tif (upper(state) != 'TRUE') then\n" +
                "\t\traise_application_error(-20263, tbutility.getmessage ('InvalidGeometryFound')); \n" +
                "\tend if;\n" +
                "end if;\n" +
                "end;");
        // Rank 1 is the lowest priority value of any section in this class.
        section.setRank(RANK_VALIDATE_GEOMETRY);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_GEOMETRY.append(trigger);
        trigger = new RuleTrigger("GEOM", false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_GEOMETRY.append(trigger);

        rulesByIdMap.put(new Integer(VALIDATE_GEOMETRY.id), VALIDATE_GEOMETRY);
    }

    /**
     * Template 140 keeps a per-statement queue of FIDs in TBLabel.Feature_tab and processes it
     * once the statement ends. Section 143 clears the queue before each insert or update statement
     * (rank 98), and section 140 queues operation 1 for updates (rank 99). Section 141 queues
     * operation 2 for inserts and GEOM or ORIENTATION updates, and section 142 works through the
     * queue after the statement (both rank 100).
     */
    public static final StandardRule LABEL = new Rule(140,
            PropertyFile.MESSAGES.getString("RuleID140Description"),
            PropertyFile.MESSAGES.getString("RuleID140Name"), true);

    static
    {
        // Queues the row's FID with operation 1 only when :new.FID is set, appending at LAST + 1,
        // or at index 1 when the table is empty.
        TriggerBodySection
                section = new TriggerBodySection(
                        LABEL.id,
                        "declare \n"
                        + "\t labelFeature TBLabel.LabelFeature; \n" 
                        + "begin \n"
                        + "\t /* _LAE (Edit Attribute) */ \n"
                        + "\t if :new.FID is not null then \n"
                        + "\t\t labelFeature.fid := :new.FID; \n"
                        + "\t\t labelFeature.operation := 1; \n"
                        + "\t\t if TBLabel.Feature_tab.COUNT = 0 then \n"
                        + "\t\t\t TBLabel.Feature_tab(1) := labelFeature; \n"
                        + "\t\t else \n"
                        + "\t\t\t TBLabel.Feature_tab(TBLabel.Feature_tab.LAST + 1) := labelFeature; \n"
                        + "\t\t end if; \n" 
                        + "\t end if; \n" 
                        + "end;");
        section.setRank(DEFAULT_RANK - 1);

        // This update trigger has no column list while the one below is limited to
        // GEOM,ORIENTATION, so an update touching GEOM can queue the same FID twice, once with
        // each operation.
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'U', true, PropertyFile.MESSAGES.getString("RuleID140EditAttributeName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);

        // On insert or geometry update, a null or zero :new.fid is first replaced from sequence
        // tb_ufid_s, so these rows always queue a FID. Example: inserting a row with fid 0 stores
        // the next sequence value and queues that value with operation 2.
        section = new TriggerBodySection(LABEL.id + 1,
                "declare \n" + 
                "\t labelFeature TBLabel.LabelFeature; \n" + 
                "begin \n" + 
                "\t /* _LAR (edit geometry) */ \n" + 
                "\t if (:new.fid is null or :new.fid = 0) then \n" + 
                " \t\t select tb_ufid_s.nextval into :new.fid from dual; \n" + 
                "\t end if; \n" + 
                " \t labelFeature.fid := :new.FID; \n" + 
                "\t labelFeature.operation := 2; \n" + 
                "\n" + 
                "\t if TBLabel.Feature_tab.COUNT = 0 then \n" + 
                "\t\t TBLabel.Feature_tab(1) := labelFeature; \n" + 
                "\t else \n" + 
                "\t\t TBLabel.Feature_tab(TBLabel.Feature_tab.LAST + 1) := labelFeature; \n" + 
                "\t end if; \n" + 
                "end;");
        section.setRank(DEFAULT_RANK);

        trigger = new RuleTrigger(null, false, true, 'I', true, PropertyFile.MESSAGES.getString("RuleID140EditGeomName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);

        trigger = new RuleTrigger("GEOM,ORIENTATION", false, true, 'U', true, PropertyFile.MESSAGES.getString("RuleID140EditGeomName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);

        // Add labels after there has been an insert or an update
        LABEL.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamFeatureClassName"), "", 1, LABEL.id + 1);
        // Runs after the statement, and only if both FeatureClass switches are enabled. On insert
        // every entry goes to Feature.CreateAutoLabels whatever its operation. On update,
        // operation 2 goes to Feature.UpdateLabels and operation 1 to Feature.UpdateLabelsText,
        // each given %P1 as the class name. With the switches off, the queue stays until the
        // before-statement section clears it.
        section = new TriggerBodySection(LABEL.id + 2,
                "declare \n" + 
                "\t nFid number; \n" + 
                "\t nOperation number; \n" + 
                "begin \n" + 
                "\t /* _LAS (after statement) */ \n" + 
                "\t if (FeatureClass.IsTriggerProcessingEnabled() and FeatureClass.IsLabelTriggerEnabled()) then \n" + 
                "\t\t if (TBLabel.Feature_tab.COUNT > 0) then \n" + 
                "\t\t\t for i in TBLabel.Feature_tab.FIRST..TBLabel.Feature_tab.LAST LOOP \n" + 
                "\t\t\t\t nFid := TBLabel.Feature_tab(i).fid; \n" + 
                "\t\t\t\t nOperation := TBLabel.Feature_tab(i).operation; \n" + 
                "\t\t\t\t if inserting then \n" + 
                "\t\t\t\t\t Feature.CreateAutoLabels('%P1', nFid); \n" + 
                "\t\t\t\t elsif updating then \n" + 
                "\t\t\t\t\t if nOperation = 2 then \n" + 
                "\t\t\t\t\t\t Feature.UpdateLabels('%P1', nFid); \n" + 
                "\t\t\t\t\t elsif nOperation = 1 then \n" + 
                "\t\t\t\t\t\t Feature.UpdateLabelsText('%P1', nFid); \n" + 
                "\t\t\t\t\t end if; \n" + 
                "\t\t\t\t end if; \n" + 
                "\t\t\t end loop; \n" + 
                "\t\t end if; \n" + 
                "\t end if; \n" + 
                "end;");
        section.setRank(DEFAULT_RANK);
        trigger = new RuleTrigger(null, false, false, 'I', false, PropertyFile.MESSAGES.getString("RuleID140AfterStatementName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);
        trigger = new RuleTrigger(null, false, false, 'U', false, PropertyFile.MESSAGES.getString("RuleID140AfterStatementName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);

        // Registers %P1, the class name that section 142 passes to the Feature label procedures.
        LABEL.setRuleParameters(PropertyFile.MESSAGES.getString("RuleParamFeatureClassName"), "", 1, LABEL.id + 2);
        // Clear the label package before a new statement in the label package starts
        section = new TriggerBodySection(LABEL.id + 3,
                " TBLabel.Feature_tab.DELETE;");
        // Rank 98 is the lowest of the label sections; this clearing section is installed for
        // insert and update statements only, not for delete.
        section.setRank(DEFAULT_RANK - 2);
        trigger = new RuleTrigger(null, false, true, 'I', false, PropertyFile.MESSAGES.getString("RuleID140BeforeStatementName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);
        trigger = new RuleTrigger(null, false, true, 'U', false, PropertyFile.MESSAGES.getString("RuleID140BeforeStatementName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        LABEL.append(trigger);

        rulesByIdMap.put(new Integer(LABEL.id), LABEL);
    }

    /**
     * Template 28 replaces a collection geometry (gtype 4) with the union of its members of types
     * %P2 and %P3, defaults "3" and "7" (polygon and multipolygon, per the inline comment). Each
     * kept member and each partial result goes through feature.roundGeometry with %P4 decimals,
     * then feature.purify and feature.LINEARIZE. Both use the smallest SDO_TOLERANCE in the
     * metadata of table %P1.
     */
    public static final StandardRule EXTRACT_COLLECTION_10G = new Rule(
            28,
            PropertyFile.MESSAGES.getString("RuleID28Description"),
            PropertyFile.MESSAGES.getString("RuleID28Name"), false);
    static
    {
        EXTRACT_COLLECTION_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamFeatureClassName"), "", 1,
                EXTRACT_COLLECTION_10G.id);
        EXTRACT_COLLECTION_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamExtractType1"), "3", 2,
                EXTRACT_COLLECTION_10G.id);
        EXTRACT_COLLECTION_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamExtractType2"), "7", 3,
                EXTRACT_COLLECTION_10G.id);
        EXTRACT_COLLECTION_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamDecimalRound"), "3", 4,
                EXTRACT_COLLECTION_10G.id);

        // The outer WHILE repeats the extraction as long as the result is itself a collection. If
        // no member matches the two types, newGeom stays null and :new.geom becomes null. Example
        // with defaults: a collection of one polygon and one point yields the cleaned polygon and
        // drops the point. Members of gtype 2 or 6 are added with sdo_util.append instead of
        // sdo_union.
        TriggerBodySection section = new TriggerBodySection(EXTRACT_COLLECTION_10G.id,
                "DECLARE \n" + "\tcollGeom \tmdsys.sdo_geometry; \n"
                        + "\tnewGeom  \tmdsys.sdo_geometry; \n"
                        + "\tsingleGeom       mdsys.sdo_geometry; \n"
                        + "\tvalCount\t        number; \n"
                        + "\ttolerance        number; \n" + "BEGIN \n"
                        + "\tcollGeom := :new.geom; \n" + "\t"
                        + "-- extract specified geometries from collections \n"
                        + "\tif(collGeom is not null and collGeom.GET_GTYPE() = 4) then \n"
                        + "\t"
                        + "\tselect min(SDO_TOLERANCE) into tolerance from table(SELECT diminfo FROM USER_SDO_GEOM_METADATA WHERE table_name=upper('%P1')); \n"
                        + "\t"
                        + "\tWhile(collGeom is not null and collGeom.GET_GTYPE() = 4) loop \n"
                        + "\t\t"
                        + "\tnewGeom := null; \n"
                        + "\t\t\t"
                        + "-- loop all elements in this collection feature \n"
                        + "\t\t"
                        + "\tfor valCount in 1..sdo_util.GetNumElem(collGeom) loop \n"
                        + "\t\t\t"
                        + "\tsingleGeom := sdo_util.extract(collGeom,valCount); \n"
                        + "\t\t\t\t"
                        + "-- polygon (3) and multipolygon (7) \n"
                        + "\t\t\t"
                        + "\tif(singleGeom is not null and (singleGeom.GET_GTYPE() = %P2 or singleGeom.GET_GTYPE() = %P3)) then \n"
                        + "\t\t\t\t"
                        + "\tsingleGeom := feature.LINEARIZE(feature.purify(feature.roundGeometry(singleGeom,%P4),tolerance),tolerance); \n"
                        + "\t\t\t\t" + "\tif(singleGeom is not null) then \n"
                        + "\t\t\t\t\t" + "\tif(singleGeom.GET_GTYPE() = 2 or singleGeom.GET_GTYPE() = 6) then \n"
                        + "\t\t\t\t\t\t\t"
                        + "-- use append for lines and multilines to reduce errors on sdo_geom.union\n"
                        + "\t\t\t\t\t\t"
                        + "\tnewGeom := sdo_util.append(newGeom,singleGeom); \n"
                        + "\t\t\t\t\t"
                        + "\t" + "else \n"
                        + "\t\t\t\t\t\t"
                        + "\tnewGeom := sdo_geom.sdo_union(newGeom,singleGeom,tolerance); \n"
                        + "\t\t\t\t\t" + "\tend if; \n"
                        + "\t\t\t\t\t"
                        + "\tnewGeom := feature.LINEARIZE(feature.purify(feature.roundGeometry(newGeom,%P4),tolerance),tolerance); \n"
                        + "\t\t\t\t" + "\tend if; \n" + "\t\t\t"
                        + "\tend if; \n" + "\t\t" + "\tend loop; \n"
                        + "\t\t" + "\tcollGeom := newGeom; \n"
                        + "\t" + "\tend loop; \n" + "\t"
                        + "\t:new.geom := newGeom; \n" + "\tend if; \n"
                        + "END;");
        // Rank 2 sits just above the 1 of VALIDATE_GEOMETRY.
        section.setRank(RANK_EXTRACT_COLLECTION);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        EXTRACT_COLLECTION_10G.append(trigger);
        trigger = new RuleTrigger("GEOM", false, true, 'U', true, null);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        EXTRACT_COLLECTION_10G.append(trigger);

        rulesByIdMap.put(new Integer(EXTRACT_COLLECTION_10G.id),
                EXTRACT_COLLECTION_10G);
    }

    /**
     * Template 29 validates a non-null :new.geom with the tolerance stored in tb_intersection
     * under the name in %P2. On failure it replaces any earlier row in error table %P1 (default
     * "_TSER") for the same FID_PRIM and FID_SEC with the invalid geometry. It then sets :new.geom
     * to null, so the row is stored without geometry. A name missing from tb_intersection makes
     * the SELECT INTO raise NO_DATA_FOUND.
     */
    public static final StandardRule VALIDATE_INTERS_SURFACE_10G = new Rule(29,
            PropertyFile.MESSAGES.getString("RuleID29Description"),
            PropertyFile.MESSAGES.getString("RuleID29Name"), true);
    static
    {
        // %P1 is registered for section 29 and again for section 31, since the delete section also
        // names the error table.
        VALIDATE_INTERS_SURFACE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamNameIntersection"), "", 2,
                VALIDATE_INTERS_SURFACE_10G.id);
        VALIDATE_INTERS_SURFACE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_SURFACE_10G.id);
        VALIDATE_INTERS_SURFACE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_SURFACE_10G.id + 2);
        TriggerBodySection section = new TriggerBodySection(VALIDATE_INTERS_SURFACE_10G.id,
                "declare\n" +
                "  \tintersTolerance number;\n" +
                "  \tstate varchar2(250);\n" +
                "begin\n" +
                "if :new.geom is not null then\n" +
                "\tselect tolerance into intersTolerance from tb_intersection where upper(name) = upper('%P2');\n" +
                "\tselect sdo_geom.validate_geometry_with_context(:new.geom, intersTolerance) into state from dual;\n" +
                "\tif (upper(state) != 'TRUE') then \n" +
                "   \tbegin \n" +
                "\t\t\t-- delete the old error polygon if one exists, before insert the new one\n" +
                "\t\t\tDELETE FROM %P1 WHERE fid_prim = :new.FID_PRIM and fid_sec = :new.FID_SEC;\n" +
                "\t\t    insert into %P1 (GEOM, FID_PRIM, FID_SEC) values (:new.geom, :new.FID_PRIM, :new.FID_SEC);\n" +
                "\t\texception \n" +
                "\t\twhen others then \n" +
                "\t\t\traise; \n" +
                "\t\tend; \n" +
                "\t\t:new.geom := null;\n" +
                "\tend if;\n" +
                "end if;\n" +
                "end;");
        section.setRank(RANK_VALIDATE_INTERS_SURFACE);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                PropertyFile.MESSAGES.getString("RuleID29MainName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_INTERS_SURFACE_10G.append(trigger);
        // Section 31 (ID + 2) removes the error row of a deleted intersection feature, matched on
        // :old.fid_prim and :old.fid_sec.
        section = new TriggerBodySection(VALIDATE_INTERS_SURFACE_10G.id+2,
                "DECLARE\n" +
                "BEGIN\n" +
                "\t\t-- delete the error polygon, if the intersection feature will be deleted\n" +
                "\t\tDELETE FROM %P1 WHERE fid_prim = :old.fid_prim and fid_sec = :old.fid_sec;\n" +
                "END;");
        section.setRank(DEFAULT_RANK);
        trigger = new RuleTrigger("GEOM", false, false, 'D', true, PropertyFile.MESSAGES.getString("RuleID29ADName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_INTERS_SURFACE_10G.append(trigger);

        rulesByIdMap.put(new Integer(VALIDATE_INTERS_SURFACE_10G.id), VALIDATE_INTERS_SURFACE_10G);
    }
    /**
     * Template 35 first tries to repair an invalid geometry: sdo_util.SIMPLIFY with the
     * intersection tolerance, then rounding to %P3 decimals (default "3") and revalidation. The
     * geometry is moved to error table %P1 and :new.geom set to null only if simplifying throws,
     * returns null or still yields an invalid result.
     */
    public static final StandardRule VALIDATE_INTERS_SURFACE_10G_Spatial = new Rule(35,
            PropertyFile.MESSAGES.getString("RuleID35Description"),
            PropertyFile.MESSAGES.getString("RuleID35Name"), true);
    static
    {
        VALIDATE_INTERS_SURFACE_10G_Spatial.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamNameIntersection"), "", 2,
                VALIDATE_INTERS_SURFACE_10G_Spatial.id);
        VALIDATE_INTERS_SURFACE_10G_Spatial.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_SURFACE_10G_Spatial.id);
        VALIDATE_INTERS_SURFACE_10G_Spatial.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamDecimalRound"), "3", 3,
                VALIDATE_INTERS_SURFACE_10G_Spatial.id);
        VALIDATE_INTERS_SURFACE_10G_Spatial.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_SURFACE_10G_Spatial.id + 1);
        // After the validity step, when :new.area is null or 0 it is computed with SDO_AREA, and
        // an area below the tolerance also nulls the geometry. Example: tolerance 0.05 and
        // computed area 0.01 leave the row with a null geometry.
        TriggerBodySection section = new TriggerBodySection(VALIDATE_INTERS_SURFACE_10G_Spatial.id,
                "declare\n" +
                "\tintersTolerance number;\n" +
                "\tstate varchar2(250);\n" +
                "\ttempGeom mdsys.SDO_GEOMETRY;\n" +
                "\tisValid number(1) := 1;\n" +
                "begin\n" +
                "if :new.geom is not null then\n" +
                "\tselect tolerance into intersTolerance from tb_intersection where upper(name) = upper('%P2');\n" +
                "\tselect sdo_geom.validate_geometry_with_context(:new.geom, intersTolerance) into state from dual;\n" +
                "\tif (upper(state) != 'TRUE') then \n" +
                "\t\tbegin \n" +
                "\t\t\tbegin \n" +
                "\t\t\t\ttempGeom := sdo_util.SIMPLIFY(:new.geom, intersTolerance,intersTolerance);\n" +
                "\t\t\texception \n" +
                "\t\t\t\twhen others then \n" +
                "\t\t\t\t\tisValid := 0; \n" +
                "\t\t\tend; \n" +
                "\t\t\tif(tempGeom is not null) then\n" +
                "\t\t\t\ttempGeom := feature.ROUNDGEOMETRY(tempGeom,%P3);\n" +
                "\t\t\t\tselect sdo_geom.validate_geometry_with_context(tempGeom, intersTolerance) into state from dual;\n" +
                "\t\t\t    if (upper(state) = 'TRUE') then\n" +
                "\t\t\t\t\t:new.geom := tempGeom;\n" +
                "\t\t\t\telse\n" +
                "\t\t\t\t\tisValid := 0;\n" +
                "\t\t\t\tend if;\n" +
                "\t\t\telse\n" +
                "\t\t\t\tisValid := 0;\n" +
                " \t\t\tend if;\n" +
                "\t\texception \n" +
                "\t\twhen others then \n" +
                "\t\t\traise; \n" +
                "\t\tend; \n" +
                "\tend if;\n" +
                "\n" +
                "\tif isValid = 0 then\n" +
                "\t\t-- delete the old error polygon if one exists, before insert the new one\n" +
                "\t\tDELETE FROM %P1 WHERE fid_prim = :new.FID_PRIM and fid_sec = :new.FID_SEC;\n" +
                "\t\tinsert into %P1 (GEOM, FID_PRIM, FID_SEC) values (:new.geom, :new.FID_PRIM, :new.FID_SEC);\n" +
                "\t\t:new.geom := null;\n" +
                "\tend if;\n" +
                "\t\tif(:new.area is null or :new.area = 0.0) then\n" +
                "\t\t:new.area := SDO_GEOM.SDO_AREA(:new.geom, intersTolerance);\n" +
                "\t\tif (:new.area < intersTolerance) then\n" +
                "\t\t\t:new.geom := null;\n" +
                "\t\tend if;\n" +
                "\tend if;\n" +
                "end if;\n" +
                "end;");
        section.setRank(RANK_VALIDATE_INTERS_SURFACE);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                PropertyFile.MESSAGES.getString("RuleID35MainName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_INTERS_SURFACE_10G_Spatial.append(trigger);
        // Section 36 (ID + 1) deletes the matching error row when an intersection feature is
        // deleted.
        section = new TriggerBodySection(VALIDATE_INTERS_SURFACE_10G_Spatial.id+1,
                "DECLARE\n" +
                "BEGIN\n" +
                "\t\t-- delete the error polygon, if the intersection feature will be deleted\n" +
                "\t\tDELETE FROM %P1 WHERE fid_prim = :old.fid_prim and fid_sec = :old.fid_sec;\n" +
                "END;");
        section.setRank(DEFAULT_RANK);
     	trigger = new RuleTrigger("GEOM", false, false, 'D', true, PropertyFile.MESSAGES.getString("RuleID35ADName"));
     	trigger.addBodySection(new FeatureClassRule(null, null, section));
     	VALIDATE_INTERS_SURFACE_10G_Spatial.append(trigger);
     	
        rulesByIdMap.put(new Integer(VALIDATE_INTERS_SURFACE_10G_Spatial.id), VALIDATE_INTERS_SURFACE_10G_Spatial);
    }
    
    /**
     * Template 33 is the line counterpart of template 29, with the same body and parameters; its
     * delete section uses ID 34 (ID + 1).
     */
    public static final StandardRule VALIDATE_INTERS_LINE_10G = new Rule(33,
            PropertyFile.MESSAGES.getString("RuleID33Description"),
            PropertyFile.MESSAGES.getString("RuleID33Name"), true);
    static
    {
        VALIDATE_INTERS_LINE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamNameIntersection"), "", 2,
                VALIDATE_INTERS_LINE_10G.id);
        VALIDATE_INTERS_LINE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_LINE_10G.id);
        VALIDATE_INTERS_LINE_10G.setRuleParameters(PropertyFile.MESSAGES
                .getString("RuleParamErrorFCName"), "_TSER", 1,
                VALIDATE_INTERS_LINE_10G.id + 1);
        TriggerBodySection section = new TriggerBodySection(VALIDATE_INTERS_LINE_10G.id,
                "declare\n" +
                "  \tintersTolerance number;\n" +
                "  \tstate varchar2(250);\n" +
                "begin\n" +
                "if :new.geom is not null then\n" +
                "\tselect tolerance into intersTolerance from tb_intersection where upper(name) = upper('%P2');\n" +
                "\tselect sdo_geom.validate_geometry_with_context(:new.geom, intersTolerance) into state from dual;\n" +
                "\tif (upper(state) != 'TRUE') then \n" +
                "      begin \n" +
                "\t\t\t-- delete the old error polygon if one exists, before insert the new one\n" +
                "\t\t\tDELETE FROM %P1 WHERE fid_prim = :new.FID_PRIM and fid_sec = :new.FID_SEC;\n" +
                "\t\t    insert into %P1 (GEOM, FID_PRIM, FID_SEC) values (:new.geom, :new.FID_PRIM, :new.FID_SEC);\n" +
                "      exception \n" +
                "      when others then \n" +
                "          raise; \n" +
                "      end; \n" +
                "\t\t:new.geom := null;\n" +
                "\tend if;\n" +
                "end if;\n" +
                "end;");
        section.setRank(RANK_VALIDATE_INTERS_SURFACE);
        RuleTrigger trigger = new RuleTrigger(null, false, true, 'I', true,
                PropertyFile.MESSAGES.getString("RuleID33MainName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_INTERS_LINE_10G.append(trigger);
        section = new TriggerBodySection(VALIDATE_INTERS_LINE_10G.id + 1,
                "DECLARE\n" +
                "BEGIN\n" +
                "\t\t-- delete the error polygon, if the intersection feature will be deleted\n" +
                "\t\tDELETE FROM %P1 WHERE fid_prim = :old.fid_prim and fid_sec = :old.fid_sec;\n" +
                "END;");
        section.setRank(DEFAULT_RANK);
        trigger = new RuleTrigger("GEOM", false, false, 'D', true,
                PropertyFile.MESSAGES.getString("RuleID33ADName"));
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        VALIDATE_INTERS_LINE_10G.append(trigger);

        rulesByIdMap.put(new Integer(VALIDATE_INTERS_LINE_10G.id), VALIDATE_INTERS_LINE_10G);
    }

    /**
     * Update rule code in the database, all trigger definitions for this rule.
     * 
     * @param id
     *            ID of the rule to update.
     */
    public static void updateDefinition(int id) throws SQLException
    {
        // Looks up the template registered under the given ID. Any unregistered ID, including a
        // section ID such as 11, returns null and the call does nothing. The cast holds because
        // every value put into the map is constructed as a Rule.
        Rule rule = (Rule) rulesByIdMap.get(new Integer(id));
        if (rule != null)
            rule.refreshDefinition();
    }

    /**
     * Recreates the default rules for all feature classes that do not belong
     * to a job.
     * 
     * @throws SQLException
     * @throws VeltarelException
     */
    public static void recreateAllDefaultRules() throws SQLException,
            VeltarelException
    {
        // create sequence TB_Rule_Base_S, ignoring the error if it already exists
        SqlExecuter.executeSql(PropertyFile.SQL_STATEMENTS
                .getString("createSequenceTB_Rule_Base_s"), SqlErrorCode.NAME_IS_ALREADY_USED_BY_AN_EXISTING_OBJECT);

        // Rule for compounds
        Statement statement = DbConn.getConnection().createStatement();
        
        // Pass 1 handles compound classes (type 'S' or 'I') that are not in tb_job_dictionary;
        // every later pass uses the same NOT EXISTS filter, so classes belonging to a job are
        // never touched. Each pass opens its own Statement and closes the ResultSet and Statement
        // in nested finally blocks, while the DbConn connection stays open.
        String query =
            "select f_class_name from tb_dictionary d " +
            "where (f_class_type = 'S' or f_class_type = 'I') " +
            "and not exists " +
                "(select 1 from tb_job_dictionary jd where jd.f_class_id = d.f_class_id)";
        
        try
        {
            ResultSet rs = statement.executeQuery(query);
            try
            {
                while (rs.next())
                {
                    // The cast requires every 'S' or 'I' class to resolve to a Compound; otherwise
                    // a ClassCastException ends the run after the classes already processed.
                    Compound compound = (Compound) AbstractFeatureClass
                            .forName(rs.getString(1));                    
                    FeatureClass slaveClass = compound.getSlaveClass();                    
                    Rule rule;           
                    // Add rules for slave class
                    rule = new Rule((compound.instanceOf('S')) ? 
                            COMPOUND_SURFACE : COMPOUND_LINESTRING);
                    // A fresh copy of the surface or line template gets one parameter, the slave
                    // class name in upper case. The compound sections already have their rule ID
                    // concatenated into the PL/SQL rather than given through a placeholder.
                    rule.setParams(new String[]
                    {slaveClass.getName().toUpperCase()});
                    slaveClass.addRule(rule);
                    AbstractFeatureTable table = slaveClass.getFeatureTable();
                    // Same two-step sequence as in every pass: createRules with the class's whole
                    // rule list, including rules it already had, then refreshRuleTriggers on the
                    // same table.
                    table.createRules(slaveClass.getRules());
                    table.refreshRuleTriggers();                    
                    
                    // Add rules for compound class
                    rule = new Rule(CASCADE_DELETE);
                    // The compound itself gets a cascade-delete copy with %P1 set to its
                    // upper-case name and %P2 to "FID", plus a copy of DELETE_COMPOUND, which
                    // needs no parameters.
                    rule.setParams(new String[]
                            {compound.getName().toUpperCase(), "FID"});
                    compound.addRule(rule);
                    compound.addRule(new Rule(DELETE_COMPOUND));
                    
                    table = compound.getFeatureTable();
                    table.createRules(compound.getRules());
                    table.refreshRuleTriggers();
                    
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            statement.close();
        }
        
        // Rule for lineal features that are not members of a compound
        statement = DbConn.getConnection().createStatement();
        // Pass 2 covers line classes (type 'L') outside jobs that are not a CHILD_F_CLASS_ID in
        // TB_Compound. No rule is added: their rules are recreated and the trigger named NAME_LEN
        // is dropped, with TRIGGER_NOT_EXISTS tolerated so a class without it does not fail.
        query = "select f_class_name, dimension, f_class_id from tb_dictionary d where f_class_type = 'L' "
                + "and not exists "
                + "(select 1 from tb_job_dictionary jd where jd.f_class_id = d.f_class_id) "
                + "and f_class_id not in (select CHILD_F_CLASS_ID from TB_Compound)";
        try
        {
            ResultSet rs = statement.executeQuery(query);
            try
            {
                while (rs.next())
                {
                    AbstractFeatureClass afc = AbstractFeatureClass.forName(rs
                            .getString(1));
                    AbstractFeatureTable table = afc.getFeatureTable();
                    table.createRules(afc.getRules());
                    table.refreshRuleTriggers();
                    // drop * _LEN trigger
                    SqlExecuter.executeSql("drop trigger " + afc.getName()
                            + "_LEN", SqlErrorCode.TRIGGER_NOT_EXISTS);
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            statement.close();
        }

        // Rule for areal features that are with polygonization
        statement = DbConn.getConnection().createStatement();
        // Pass 3 gives area classes (type 'O') outside jobs that have an entry in TB_Topology_Def
        // a CALC_AREA_NOMINAL copy with %P1 = "0", and drops their NAME_ARE trigger. Names ending
        // in _TSER are skipped, so the error tables written by the intersection rules get no area
        // rule.
        query = "select f_class_name from tb_dictionary d "
                + "where f_class_type = 'O' and not exists "
                + "(select 1 from tb_job_dictionary jd where jd.f_class_id = "
                + "d.f_class_id) and f_class_id in (select F_CLASS_ID from "
                + "TB_Topology_Def)";

        try
        {
            ResultSet rs = statement.executeQuery(query);
            try
            {
                while (rs.next())
                {
                    // Calculate nominal area
                    String feat = rs.getString(1);
                    // Skip error feature classes
                    if (feat.endsWith("_TSER")) {
                        continue ;
                    }
                    AbstractFeatureClass afc = AbstractFeatureClass.forName(feat);
                    Rule rule = new Rule(CALC_AREA_NOMINAL);
                    rule.setParams(new String[]
                    { Integer.toString(0) });
                    afc.addRule(rule);
                    AbstractFeatureTable table = afc.getFeatureTable();
                    table.createRules(afc.getRules());
                    table.refreshRuleTriggers();
                    // drop *_ARE trigger
                    SqlExecuter.executeSql("drop trigger " + afc.getName()
                            + "_ARE", SqlErrorCode.TRIGGER_NOT_EXISTS);
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            statement.close();
        }

        // Rule for areal features that are not with polygonization
        statement = DbConn.getConnection().createStatement();
        // Pass 4 takes the remaining 'O' classes, those without a TB_Topology_Def entry, and adds
        // no rule; it only recreates their rules and drops NAME_ARE. This pass does not skip _TSER
        // names.
        query = "select f_class_name from tb_dictionary d "
                + "where f_class_type = 'O' and not exists "
                + "(select 1 from tb_job_dictionary jd where jd.f_class_id = "
                + "d.f_class_id) and f_class_id not in (select F_CLASS_ID from "
                + "TB_Topology_Def)";
        try
        {
            ResultSet rs = statement.executeQuery(query);
            try
            {
                while (rs.next())
                {
                    AbstractFeatureClass afc = AbstractFeatureClass.forName(rs
                            .getString(1));
                    AbstractFeatureTable table = afc.getFeatureTable();
                    table.createRules(afc.getRules());
                    table.refreshRuleTriggers();
                    // drop *_ARE trigger
                    SqlExecuter.executeSql("drop trigger " + afc.getName()
                            + "_ARE", SqlErrorCode.TRIGGER_NOT_EXISTS);
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            statement.close();
        }

        // rules for other features
        statement = DbConn.getConnection().createStatement();
        // Pass 5 gives any non-compound class outside jobs that appears as parent_table_name in
        // TB_Relations a cascade-delete copy, and drops NAME_DEL. Such a class can also match pass
        // 2, 3 or 4, in which case its rules are created and its triggers refreshed a second time
        // with the added rule.
        query = "select f_class_name from tb_dictionary d "
                + "where f_class_type != 'S' and f_class_type != 'I' and not exists "
                + "(select 1 from tb_job_dictionary jd where jd.f_class_id = "
                + "d.f_class_id) and f_class_name in (select parent_table_name "
                + "from TB_Relations)";
        try
        {
            ResultSet rs = statement.executeQuery(query);
            try
            {
                while (rs.next())
                {
                    AbstractFeatureClass afc = AbstractFeatureClass.forName(rs
                            .getString(1));
                    Rule rule = new Rule(CASCADE_DELETE);
                    rule.setParams(new String[]
                    { afc.getName().toUpperCase(), "FID" });
                    afc.addRule(rule);
                    AbstractFeatureTable table = afc.getFeatureTable();
                    table.createRules(afc.getRules());
                    table.refreshRuleTriggers();
                    // drop *_DEL trigger
                    SqlExecuter.executeSql("drop trigger " + afc.getName()
                            + "_DEL", SqlErrorCode.TRIGGER_NOT_EXISTS);
                }
            } finally
            {
                rs.close();
            }
        } finally
        {
            statement.close();
        }
    }

    /**
     * Add row triggers for the compound rule.
     * @param rule 
     */
    private static void addCompoundRowTriggers(StandardRule rule)
    {
        // Each row section calls FEATURE.SET_CURRENT_RULE with the rule ID and records the ROWID
        // and a non-null, non-zero fid_parent in TB_TMP_FEATURE. It records the new parent on
        // insert (section ID) and both new and old parents on a GEOM update (ID + 1). On delete
        // (ID + 4) it records the old parent, but only while TBCompoundSurfaceLine.updateChild is
        // true. Example for rule 40: an update moving a child from parent 7 to parent 9 queues
        // both 9 and 7.
        RuleTrigger trigger;
        TriggerBodySection section;

        trigger = new RuleTrigger(null, false, true, 'I', true, PropertyFile.MESSAGES.getString("RuleCompoundRowBIName"));
        section = new TriggerBodySection(rule.id,
                "FEATURE.SET_CURRENT_RULE(" + rule.id + "); \n" +             
                "IF :new.fid_parent IS NOT NULL AND :new.fid_parent <> 0 THEN \n" +
                "  INSERT INTO TB_TMP_FEATURE (id, fid_parent) VALUES (:new.ROWID, :new.fid_parent); \n" +
                "END IF;");
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        rule.append(trigger);

        trigger = new RuleTrigger("GEOM", false, true, 'U', true, PropertyFile.MESSAGES.getString("RuleCompoundRowBUName"));
        section = new TriggerBodySection(rule.id + 1,
                "FEATURE.SET_CURRENT_RULE(" + rule.id + "); \n" + 
                "IF :new.fid_parent IS NOT NULL AND :new.fid_parent <> 0 THEN \n" +
                "  INSERT INTO TB_TMP_FEATURE (id, fid_parent) VALUES (:new.ROWID, :new.fid_parent); \n" +
                "END IF; \n" +
                "IF :old.fid_parent IS NOT NULL AND :old.fid_parent <> 0 THEN \n" +
                "  INSERT INTO TB_TMP_FEATURE (id, fid_parent) VALUES (:old.ROWID, :old.fid_parent); \n" +
                "END IF;");
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        rule.append(trigger);

        trigger = new RuleTrigger(null, false, false, 'D', true, PropertyFile.MESSAGES.getString("RuleCompoundRowADName"));
        section = new TriggerBodySection(rule.id + 4,
                "IF (TBCompoundSurfaceLine.updateChild) then \n" +
                "\tFEATURE.SET_CURRENT_RULE(" + rule.id + "); \n" +                        
                "\tIF :old.fid_parent IS NOT NULL AND :old.fid_parent <> 0 THEN \n" +
                "\t\tINSERT INTO TB_TMP_FEATURE (id, fid_parent) VALUES (:old.ROWID, :old.fid_parent); \n" +
                "\tEND IF; \n" +
                "END IF;");
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));
        rule.append(trigger);    
    }

    /**
     * Add statement triggers for the compound rule.
     * @param rule 
     */
    private static void addCompoundStmtTriggers(StandardRule rule, String procedureName)
    {
        // One body text serves all three statement sections: ID + 5 for insert, ID + 6 for GEOM
        // updates and ID + 9 for delete. It reads every fid_parent in TB_TMP_FEATURE and calls
        // procedureName, inserted verbatim as PL/SQL, once per row without removing duplicates. It
        // then empties the table, so a parent queued by several rows is processed several times
        // and nothing carries over to the next statement.
        RuleTrigger trigger;
        TriggerBodySection section = new TriggerBodySection(rule.id + 5,
                "FEATURE.SET_CURRENT_RULE(" + rule.id + "); \n" + 
                "DECLARE \n" + 
                "  CURSOR cAllRows IS SELECT fid_parent FROM TB_TMP_FEATURE; \n" +
                "  lFIDParent NUMBER; \n" +
                "BEGIN \n" +
                "  OPEN cAllRows; \n" +
                "  LOOP \n" + 
                "     FETCH cAllRows INTO lFIDParent; \n" +
                "     EXIT WHEN cAllRows%NOTFOUND; \n " +
                "    \t\t" + procedureName + "(lFIDParent);\n" + 
                "  END LOOP; \n" + 
                "  CLOSE cAllRows; \n" + 
                "  DELETE FROM TB_TMP_FEATURE; \n" +
                "END;");   
        
        trigger = new RuleTrigger(null, false, false, 'I', false, PropertyFile.MESSAGES.getString("RuleCompoundStatementAIName"));
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));        
        rule.append(trigger);   
                        
        trigger = new RuleTrigger("GEOM", false, false, 'U', false, PropertyFile.MESSAGES.getString("RuleCompoundStatementAUName"));
        // A new section with its own ID is built from the first section's body text, so the three
        // statement triggers differ only in section ID and event.
        section = new TriggerBodySection(rule.id + 6, section.body);
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));        
        rule.append(trigger);   

        trigger = new RuleTrigger(null, false, false, 'D', false, PropertyFile.MESSAGES.getString("RuleCompoundStatementADName"));
        section = new TriggerBodySection(rule.id + 9, section.body);
        section.setRank(DEFAULT_RANK);
        trigger.addBodySection(new FeatureClassRule(null, null, section));        
        rule.append(trigger);           
    }
    
    /**
     * Rule constructor.
     * 
     * @param id
     *            Rule ID.
     * @param desc
     *            Description.
     * @param name
     *            Name of the rule.
     * @param isGroup
     *            True if is a composite rule (like the compound rule), false
     *            otherwise.
     */
    public Rule(int id, String desc, String name, boolean isGroup)
    {
        // Used for the static templates; the rules attached to a feature class are made with the
        // copy constructor instead.
        super(id, desc, name, isGroup);
    }

    /**
     * Copy constructor.
     * 
     * @param rule
     *            Rule used for create this rule.
     */
    public Rule(StandardRule rule)
    {
        // The copy takes the template's ID, description, name and group flag, then rebuilds every
        // trigger and body section, keeping section IDs, bodies and ranks. recreateAllDefaultRules
        // always copies a template before calling setParams, so the static templates themselves
        // never receive parameter values.
        super(rule.id, rule.desc, rule.name, rule.isGroup);
        RuleTrigger[] copyTriggers = rule.getTriggerChain();
        // An INSTEAD OF trigger is rebuilt from table name, name and event only; any other keeps
        // its column, before flag, event and row flag as well.
        for (int i = 0; i < copyTriggers.length; i++)
        {
            // copy ruletriggers instead of reference, otherwise
            // referenced trigger can change
            RuleTrigger rTrigger = copyTriggers[i].isInsteadOf()?new RuleTrigger(
                    copyTriggers[i].getTableName(),
                    copyTriggers[i].getName(),
                    copyTriggers[i].getEvent())
                  : new RuleTrigger(
                    copyTriggers[i].getTableName(),
                    copyTriggers[i].getName(),
                    copyTriggers[i].getColumn(),
                    copyTriggers[i].isBefore(), 
                    copyTriggers[i].getEvent(),
                    copyTriggers[i].isRow());
            // gets the list of FeatureClassRule objects of the rule trigger
            // and copies one by one to the feature class trigger objects
            FeatureClassRule[] bodies = copyTriggers[i].getAllBodySections();
            for (int j = 0; j < bodies.length; j++)
            {
                TriggerBodySection section = new TriggerBodySection(
                        bodies[j].id, bodies[j].body);
                section.setRank(bodies[j].getRank());
                rTrigger.addBodySection(new FeatureClassRule(null, null,
                        section));
            }

            this.append(rTrigger);
        }
    }

    /**
     * Set parameters to all body sections.
     * 
     * @param params
     *            Parameter values. <code>String</code> array with built-in
     *            parameters like %P1,..,%Pn. The parameter variables will be
     *            replaced by the given values.
     */
    public void setParams(String[] params)
    {
        // Every body section of every trigger receives the same array, so %P1 stands for one value
        // across the whole rule. Example: {"ROADS", "FID"} on a CASCADE_DELETE copy sets %P2 to
        // FID in section 10 and both %P1 and %P2 in section 11.
        RuleTrigger[] triggers = getTriggerChain();
        for (int i = 0; i < triggers.length; i++)
        {
            FeatureClassRule[] bodies = triggers[i].getAllBodySections();
            for (int j = 0; j < bodies.length; j++)
            {
                FeatureClassRule rule = bodies[j];
                rule.setParams(params);
                triggers[i].addBodySection(rule);
            }
        }
    }

    /**
     * Add parameters to a <code>PreparedStatement</code>.
     */
    private void addParameters(PreparedStatement ps, String[] params, int branch)
            throws SQLException
    {
        // Each UNION ALL branch of the insert has exactly ten placeholders, so branch index "branch" owns
        // positions branch*10+1 to branch*10+10. Example: branch 2, parameter 0 binds position 21.
        // Missing or null parameters are bound as VARCHAR null, and any parameter beyond the tenth
        // is never bound.
        for (int j = 0; j < 10; j++)
        {
            // Example: a two-element array for branch 0 binds positions 1 and 2 and sets positions
            // 3 to 10 to null.
            if ((j >= params.length) || (params[j] == null))
            {
                ps.setNull(j + 1 + branch * 10,
                        Types.VARCHAR);
            } else
            {
                ps.setString(j + 1 + branch * 10,
                        params[j]);
            }
        }
    }

    /**
     * Refresh rule code within the database using given
     * <code>AbstractFeatureClass</code>.
     */
    public void refreshFeatureClass(AbstractFeatureClass afc)
            throws SQLException
    {
        PreparedStatement insStatement = null, delStatement = null;
        String sqlInsert = "INSERT INTO TB_RULE_BASE (  f_class_id, rule_def_id,   parameter_1, parameter_2, parameter_3, parameter_4, parameter_5, " +
                "  parameter_6, parameter_7, parameter_8, parameter_9, parameter_10,   active, priority, " +
                "BI, BU, BD, AI, AU, AD ) (";
        StringBuffer delete = new StringBuffer();
        ResultSet rs = null;
        int fcId = afc.getId();

        // concretize(afc) yields the sections to store for this class; when it yields none, the
        // method returns before any SQL is prepared.
        FeatureClassRule[] sections = concretize(afc);
        if (sections.length == 0)            
            return;

        try
        {
            StringBuffer updInsert = new StringBuffer();
            updInsert.append(sqlInsert);
            // One SELECT branch per section, joined with UNION ALL into a single INSERT. fcId, the
            // section ID and its rank are concatenated as literals, the ten parameters are bind
            // placeholders and active is always 1. The six trigger-event columns come from the
            // tb_rule_def row whose ID equals the section ID, and are null when no such row
            // exists. Example: three sections produce 30 placeholders, with the second branch
            // using 11 to 20.
            for (int i = 0; i < sections.length; i++)
            {
                FeatureClassRule rule = sections[i];
                delete.append(i > 0 ? ", " : "");
                delete.append((Integer.toString(rule.id)));
                        
                updInsert.append(i > 0? " UNION ALL " : "");
                updInsert.append("SELECT /*+ FIRST_ROWS (10) */ " + fcId);
                updInsert.append(" f_class_id, " + rule.id);
                updInsert.append(" rule_def_id, ? parameter_1, ? parameter_2, ? parameter_3, ? parameter_4,");
                updInsert.append(" ? parameter_5, ? parameter_6, ? parameter_7, ? parameter_8, ? parameter_9,");
                updInsert.append(" ? parameter_10, 1 active, " + rule.getRank() +" priority,");
                updInsert.append(" (SELECT bi FROM tb_rule_def WHERE ID = " + rule.id + ") bi,");
                updInsert.append(" (SELECT bu FROM tb_rule_def WHERE ID = " + rule.id + ") bu,");
                updInsert.append(" (SELECT bd FROM tb_rule_def WHERE ID = " + rule.id + ") bd,");
                updInsert.append(" (SELECT ai FROM tb_rule_def WHERE ID = " + rule.id + ") ai,");
                updInsert.append(" (SELECT au FROM tb_rule_def WHERE ID = " + rule.id + ") au,");
                updInsert.append(" (SELECT ad FROM tb_rule_def WHERE ID = " + rule.id + ") ad");
                updInsert.append("  FROM DUAL ");
                // NOT EXISTS skips pairs of f_class_id and rule_def_id that are already stored, so
                // their existing parameters and priorities are not updated. The check sees the
                // table as it was before the statement, so two sections with the same ID in one
                // call would both be inserted.
                updInsert.append(" WHERE NOT EXISTS (SELECT 1 FROM TB_RULE_BASE");
                updInsert.append("    WHERE f_class_id=" + fcId);
                updInsert.append(" AND rule_def_id=" + rule.id + ")");
            }
            updInsert.append(")");
            // update values in the database
            insStatement = DbConn.getConnection()
                    .prepareStatement(updInsert.toString());
            // Branch i binds from position i*10+1, matching the order in which the branches were
            // appended above.
            for (int i = 0; i < sections.length; i++)
                addParameters(insStatement, sections[i].getParams(), i);
            insStatement.executeUpdate();
            insStatement.close();
        } finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            } catch (SQLException x)
            {
            }
            try
            {
                if (delStatement != null)
                    delStatement.close();
            } catch (SQLException x)
            {
            }
            try
            {
                if (insStatement != null)
                {
                    insStatement.close();
                }
            } catch (SQLException x)
            {
            }
        }
    }
}
