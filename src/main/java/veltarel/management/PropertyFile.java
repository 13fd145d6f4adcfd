package veltarel.management;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import veltarel.sql.SqlExecuter;

/**
 * Wrapper around a ResourceBundle
 */
public class PropertyFile {

    /** Mapping: baseFileName (<code>String</code>) => <code>PropertyFile</code> instance */
    private final static TreeMap _baseFileToInstance = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    /** Static objects */
    public final static PropertyFile SQL_STATEMENTS = new PropertyFile("SqlStatements", true);
    /**
     * Only files created with true are registered. recreateObject can therefore not reach MESSAGES
     * or the two insertStatements files.
     */
    public final static PropertyFile MESSAGES = new PropertyFile("Messages", false);
    public final static PropertyFile SQL_FUNCTIONS = new PropertyFile("sqlFunctions", true);
    public final static PropertyFile SQL_TBSYSPACKAGES = new PropertyFile("sqlTBSysPackages", true);
    public final static PropertyFile INSERT_STATEMENTS_PATTERN = new PropertyFile("insertStatements", false);
    public final static PropertyFile INSERT_STATEMENTS_ARGUMENTS = new PropertyFile("insertStatements_arguments", false);
    public final static PropertyFile MDSYSEX_PKS = new PropertyFile("MDSYSEX_pks", true);
    public final static PropertyFile MDSYSEX_PKB = new PropertyFile("MDSYSEX_pkb", true);
    public final static PropertyFile TB_NET_PKS = new PropertyFile("TB_NET_pks", true);
    public final static PropertyFile TB_NET_PKB = new PropertyFile("TB_NET_pkb", true);
    public final static PropertyFile FEATURE_PKS = new PropertyFile("FEATURE_pks", true);
    public final static PropertyFile FEATURE_PKB = new PropertyFile("FEATURE_pkb", true);
    public final static PropertyFile FEATURE_CLASS_PKS = new PropertyFile("FeatureClass_pks", true);
    public final static PropertyFile FEATURE_CLASS_PKB = new PropertyFile("FeatureClass_pkb", true);
    public final static PropertyFile JOB_EX_PKS = new PropertyFile("JOBEx_pks", true);
    public final static PropertyFile TBUTILITY_PKS = new PropertyFile("TBUtility_pks", true);
    public final static PropertyFile TBUTILITY_PKB = new PropertyFile("TBUtility_pkb", true);
    public final static PropertyFile JOB3_PKS = new PropertyFile("JOB3_pks",true);
    public final static PropertyFile JOB3_PKB = new PropertyFile("JOB3_pkb",true);
    /**
     * Comparator for sorting ResourceBundle keys.
     * If the ResourceBundle has multiple numbered lines having
     * the same prefix them these lines came in natural order and
     * not in alphabetical order returned by the enumeration.
     */
    private final static Comparator RESOURCE_KEY_COMPARATOR = new Comparator() {

        // Keys are compared by the number after their last dot, so part.2 sorts before part.10. If
        // either suffix is not a number, the whole keys are compared as text.
        public int compare(Object o1, Object o2) {
            String resourceKey1 = (String) o1;
            String resourceKey2 = (String) o2;

            try {
                String keyParts1[] = resourceKey1.split("\\.");
                String keyParts2[] = resourceKey2.split("\\.");
                // For example, "body.2" against "body.10" compares 2 with 10, not "2" with "10".
                return new Integer(keyParts1[keyParts1.length - 1]).compareTo(
                        new Integer(keyParts2[keyParts2.length - 1]));
            } catch (NumberFormatException ex) {
                return resourceKey1.compareTo(resourceKey2);
            }
        }
    };
    // _resource folder and base name of property file
    private String _baseFile = null;
    // Resource object containing property data
    protected ResourceBundle _resource = null;

    /**
     * Create a new property file
     * @param baseFile Base name (without extension) of the property file
     * @param keepInRegister If true, register this instance in the hash map
     */
    private PropertyFile(String baseFile, boolean keepInRegister) {
        this._baseFile = baseFile;
        // A missing bundle makes getBundle throw MissingResourceException. Because this runs
        // during static initialization, that failure stops the whole class from loading.
        this._resource = ResourceBundle.getBundle(baseFile, Locale.getDefault());

        // The register map is declared above the constants on purpose. Static fields initialize in
        // textual order, so otherwise the map would still be null here.
        if (keepInRegister)
            PropertyFile._baseFileToInstance.put(baseFile, this);
    }

    /**
     * Returns the string to a given key.<br/>
     * If the key is not found a MissingResourceException exception is thrown.<br/>
     * The resource from the existing property file is return.<br/>
     *
     * @param key Key to search for
     * @return The to the key belonging string
     */
    public String getString(String key) {
        return this._resource.getString(key);
    }

    /**
     * Returns all given strings with a given key at the beginning in numeric order
     *
     * @param key Key to search for
     * @return The to the key belonging strings
     */
    public String[] getStringArray(String key) {
        // Collects the key itself and every key that starts with the key plus a dot, in the
        // comparator's order; for example body.1, body.2, body.10. An unknown key gives an empty
        // array.
        Map parts = new TreeMap(RESOURCE_KEY_COMPARATOR);

        for (Enumeration keys = enumStrings(); keys.hasMoreElements();) {
            String resourceKey = (String) keys.nextElement();
            // The dot is required so that key "body" does not also pick up "body2".
            if (resourceKey.equals(key) || resourceKey.startsWith(key + ".")) {
                parts.put(resourceKey, getString(resourceKey));
            }
        }

        return (String[]) parts.values().toArray(new String[parts.size()]);
    }

    /**
     * Returns an enumeration of the strings names contained in the property file.
     * @return Enumeration of the strings names contained in the property file
     */
    public Enumeration enumStrings() {
        return this._resource.getKeys();
    }

    /**
     * Returns the name (without _resource or extension) of this property file
     * @return Name of this property file
     */
    public String getFileName() {
        return this._baseFile;
    }

    /**
     * Returns the PropertyFile for the given property file name (without _resource or
     * extension) from the {@link #_baseFileToInstance} hash map.
     *
     * @param baseFile Name of the PropertyFile instance to get
     * @return The requested PropertyFile instance
     * @throws IllegalArgumentException if the
     *         baseFile is null or if the requested propertyFileName doesn't
     *         exist in the hash map
     */
    private static PropertyFile getPropertyFile(String baseFile)
            throws IllegalArgumentException {
        if (baseFile == null) {
            throw new IllegalArgumentException("baseFile can't be a null pointer.");
        }

        // The register ignores case, so "sqlstatements" finds the same instance as
        // "SqlStatements".
        PropertyFile result = (PropertyFile) PropertyFile._baseFileToInstance.get(baseFile);
        if (result == null) {
            throw new IllegalArgumentException("Can't find a property file with the name " + baseFile);
        }

        return result;
    }

    /**
     * Executes the statement for the given objectName from the given propertyFileName.<br/>
     * <br/>
     * @param propertyFileName Name of the proeprty file from where to get the statement
     * @param objectName Name of the object to recreate
     * @throws SQLException If any SQL exception occures
     * @throws IllegalArgumentException if propertyFileName or objectName is null or if the
     *                                  requested propertyFileName or objectName doesn't exist
     */
    public static void recreateObject(String propertyFileName, String objectName)
            throws SQLException, IllegalArgumentException {
        if (propertyFileName == null) {
            throw new IllegalArgumentException("propertyFileName can't be a null pointer.");
        } else if (objectName == null) {
            throw new IllegalArgumentException("objectName can't be a null pointer.");
        }

        // Only registered files can be used here; any other name raises IllegalArgumentException.
        PropertyFile propertyFile = PropertyFile.getPropertyFile(propertyFileName);
        // For an unknown objectName, ResourceBundle throws MissingResourceException, which reaches
        // the caller.
        String statement = propertyFile.getString(objectName);
        if (statement == null) {
            throw new IllegalArgumentException("Can't find an object with the name " + objectName + " in the property file " + propertyFileName);
        }
        SqlExecuter.executeSql(statement);
    }

}
