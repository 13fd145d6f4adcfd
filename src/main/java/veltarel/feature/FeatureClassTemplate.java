/*
 * Holds the settings of a feature class together with two mutable tables. The settings are name,
 * caption, topic, one-character type code, parent id, dimension count, tolerance, SRID, spatial
 * relation, buffer, bounding extents and flags. One table keeps rules keyed by the id of their
 * first trigger body section, and the other maps extra column names to type definitions. The copy
 * constructor runs the full constructor again, so the same normalising applies, but only the
 * fields it passes across are copied.
 */
package veltarel.feature;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;

import veltarel.feature.rule.Rule;
import veltarel.feature.rule.RuleTrigger;
import veltarel.feature.table.InvalidTriggerException;
import veltarel.util.VeltarelException;


public class FeatureClassTemplate {
    /**
     * Single-character codes stored in _featureType and compared by instanceOf; getType returns
     * the raw char.
     */
    public static final char TYPE_POINT = 'P';
    public static final char TYPE_LINE = 'L';
    public static final char TYPE_POLYGON = 'O';
    public static final char TYPE_LABEL = 'A';
    public static final char TYPE_COLLECTION = 'C';
    public static final char TYPE_ATTRIBUTE = 'T';
    public static final char TYPE_RASTER = 'R';
    public static final char TYPE_XREF = 'X';
    public static final char TYPE_CENTROID = 'E';
    public static final char TYPE_COMPOUND_SURFACE = 'S';
    public static final char TYPE_COMPOUND_LINESTRING = 'I';
    public static final char TYPE_ACAD_COLLECTION = 'D';
    public static final char TYPE_WMS_MAP = 'W';
    public static final char TYPE_DIMENSION = 'M';

    protected String _featureClassName = "";
    protected String _featureClassCaption = "";
    protected String _topicName = "";
    /**
     * Zero until a constructor with a type argument runs; the no-argument constructor leaves this
     * and the other fields at their defaults.
     */
    protected char _featureType = 0;
    protected int _parentFeatureClassID = -1;
    protected int _dimensions;
    protected double _tolerance;
    protected int _srid = 0;
    protected String _spatialRelate;
    protected double _buffer;
    protected double _max_x;
    protected double _max_y;
    protected double _max_z;
    protected double _min_x;
    protected double _min_y;
    protected double _min_z;
    protected boolean _isReadOnly;
    protected boolean _objectAlreadyExists = false;
    protected boolean _isVirtual;

    protected boolean _isModelFC = false;

    /**
     * Both tables use string keys, so a repeated key replaces the earlier entry, and Hashtable
     * rejects null keys and values.
     */
    private Hashtable allFCRules = new Hashtable(5);
    private Hashtable extraColumns = new Hashtable(5);

    public FeatureClassTemplate() {
    }

    public FeatureClassTemplate(FeatureClassTemplate template) throws SQLException {
        // Type and SRID are turned back into strings so they pass through the same parsing; rules,
        // extra columns, buffer and the virtual and model flags are not carried over.
        this(template._featureClassName, template._featureClassCaption,
                template._topicName, new String(new char[]{template._featureType}),
                template._parentFeatureClassID, template._dimensions, template._tolerance,
                Integer.toString(template._srid), template._spatialRelate,
                template._max_x, template._max_y, template._max_z, template._min_x,
                template._min_y, template._min_z, template._isReadOnly,
                template._objectAlreadyExists);
    }

    public FeatureClassTemplate(String featureClassName, String caption,
                                String topicName, String featuretype, int parentFeatureClassID,
                                int dimensions, double tolerance, String srid, String spatialRelate,
                                double max_x, double max_y, double max_z, double min_x, double min_y,
                                double min_z, boolean isReadOnly,
                                boolean objectAlreadyExistsInDB) throws SQLException {
        _featureClassName = featureClassName;
        _featureClassCaption = caption;
        _topicName = topicName;
        // Only the first character is used, so an empty or null string throws here.
        _featureType = featuretype.charAt(0);
        _parentFeatureClassID = parentFeatureClassID;
        // Values below 2 become 2, e.g. 0 or 1 gives 2 while 3 stays 3.
        _dimensions = (dimensions < 2) ? 2 : dimensions;
        _tolerance = tolerance;

        // A null or case-insensitive "NULL" SRID leaves _srid at 0; other text is parsed as a
        // double and truncated, so "25.9" gives 25, and non-numeric text throws
        // NumberFormatException.
        if (srid != null && !srid.equalsIgnoreCase("NULL")) {
            _srid = new Double(srid).intValue();
        }

        _spatialRelate = spatialRelate;
        _max_x = max_x;
        _max_y = max_y;
        _max_z = max_z;
        _min_x = min_x;
        _min_y = min_y;
        _min_z = min_z;
        _isReadOnly = isReadOnly;
        _objectAlreadyExists = objectAlreadyExistsInDB;
    }

    public String getName() {
        return _featureClassName;
    }

    public String getTopicName() {
        return _topicName;
    }

    public String getCaption() {
        return _featureClassCaption;
    }

    public int getParentFeatureClasID() {
        return _parentFeatureClassID;
    }

    public char getType() {
        return _featureType;
    }

    public double getTolerance() {
        return _tolerance;
    }

    public int getDimensions() {
        return _dimensions;
    }

    public int getSRID() {
        return _srid;
    }

    public String getSpatialRelate() {
        return _spatialRelate;
    }

    public double getBuffer() {
        return _buffer;
    }

    public double getMaxX() {
        return _max_x;
    }

    public double getMaxY() {
        return _max_y;
    }

    public double getMaxZ() {
        return _max_z;
    }

    public double getMinX() {
        return _min_x;
    }

    public double getMinY() {
        return _min_y;
    }

    public double getMinZ() {
        return _min_z;
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public boolean isVirtual() {
        return _isVirtual;
    }

    public boolean isModelFC() {
        return _isModelFC;
    }

    public void addRule(Rule rule) throws SQLException {
        RuleTrigger[] triggerChain = rule.getTriggerChain();

        // A rule is kept only if its chain has a first trigger with a non-empty body, otherwise it
        // is dropped without error; its key is the id of that trigger's first body section, so a
        // later rule with the same id replaces the earlier one.
        if ((triggerChain.length > 0) && !triggerChain[0].isBodyEmpty()) {
            allFCRules.put(Integer.toString(triggerChain[0].getAllBodySections()[0].id), rule);
        }
    }

    public void addRules(Rule[] rules)
            throws FeatureTypeException, SQLException,
            InvalidTriggerException {
        // Rules are added in array order; an exception stops the loop and leaves the earlier rules
        // stored.
        for (int ruleCounter = 0; ruleCounter < rules.length; ruleCounter++) {
            addRule(rules[ruleCounter]);
        }
    }

    public void clearRules() {
        allFCRules.clear();
    }

    public Rule[] getRules() {

        // Order follows Hashtable iteration, not the order in which rules were added.
        Collection tmp = allFCRules.values();
        return (Rule[]) tmp.toArray(new Rule[tmp.size()]);
    }

    public void addColumn(String columnName, String columnDefType) throws SQLException, VeltarelException {
        extraColumns.put(columnName, columnDefType);
    }

    public Hashtable getColumns() {
        // Callers get a separate table with the same entries, so adding or removing entries there
        // does not change this template's columns.
        Hashtable result = new Hashtable(extraColumns.size());
        result.putAll(extraColumns);
        return result;
    }

    public void clearColumns() {
        extraColumns.clear();
    }

    public boolean instanceOf(char type) {
        // Exact match on the type code only; parent classes are not considered.
        return _featureType == type;
    }

    protected void addStdRules() throws SQLException {

    }

    protected boolean isObjectAlreadyExisting() {
        return _objectAlreadyExists;
    }
}
