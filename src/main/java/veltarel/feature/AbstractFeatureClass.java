/*
 * Represents a feature class described by a TB_DICTIONARY row and manages its lifecycle: loading,
 * creating, versioning, truncating and dropping it. forName and forId first look in a static cache
 * keyed by upper-cased name and by id. On a miss they query TB_DICTIONARY and let
 * forDictionaryEntry build the object through instantiate, which picks a concrete subclass from
 * the type letter. For a class not yet in the dictionary the constructor runs validateAttributes
 * and deployInVeltarel to insert the dictionary row and create the table; for a stored class
 * instantiate uses an anonymous subclass whose hooks do nothing. Related objects (feature table,
 * parent, topic) are loaded lazily into the members table, and the setters write back through
 * commit only while auto-commit is on.
 */
package veltarel.feature;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import veltarel.dictionary.IDictionaryObject;
import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbCompound;
import veltarel.dictionary.TbDictionary;
import veltarel.dictionary.TbGnControl;
import veltarel.dictionary.TbRelations;
import veltarel.dictionary.TbTopic;
import veltarel.dictionary.TbUfid;
import veltarel.dictionary.TbUtil;
import veltarel.dictionary.TbUtilDictionary;
import veltarel.feature.rule.Rule;
import veltarel.feature.table.AbstractFeatureTable;
import veltarel.feature.table.InvalidTriggerException;
import veltarel.intersection.Intersection;
import veltarel.management.ManagementException;
import veltarel.spatial.SdoMetadata;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.topology.AreaTopology;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

public abstract class AbstractFeatureClass extends FeatureClassTemplate implements IDictionaryObject {
	/**
	 * Cache of loaded feature classes keyed by Integer id, shared by all instances. instantiate,
	 * forName and forId fill it, and getAllChildrenNamesIds scans it to find children.
	 */
	private static HashMap featureClassesByIdMap = new HashMap(128);

	/**
	 * The same cache keyed by the upper-cased class name, which makes name lookups
	 * case-insensitive; invalidateMapEntry and drop remove entries from both maps together.
	 */
	private static HashMap featureClassesByNameMap = new HashMap(128);

	/**
	 * Column order must match the positional reads in forDictionaryEntry: 22 columns, with
	 * topic_id at 4 skipped. version_enabled at 21 is 1 when a TB_JOB_DICTIONARY row exists and
	 * null otherwise. model_fc at 22 is 1 when another class names this one as its model.
	 */
	private static final String SQL_GET_ALL_TB_DICTIONARY = "SELECT "
			+ "D.f_class_id, "
			+ "D.f_class_name, "
			+ "D.f_class_type, "
			+ "D.topic_id, "
			+ "t.name, "
			+ "D.read_only, "
			+ "D.table_does_not_exist, "
			+ "jd.buffer, "
			+ "D.spatial_relate, "
			+ "jd.perimeter_f_class_id, "
			+ "D.max_x, "
			+ "D.max_y, "
			+ "D.max_z, "
			+ "D.min_x, "
			+ "D.min_y, "
			+ "D.min_z, "
			+ "D.tolerance, "
			+ "D.srid, "
			+ "D.dimension, "
			+ "D.parent_f_class_id, "
			+ "(select 1 from TB_JOB_DICTIONARY where f_class_id = D.f_class_id) version_enabled, (select case when count(*) >= 1 then 1 else 0 end case from tb_dictionary where model_f_class_id = d.F_CLASS_ID) model_fc"
			+ " FROM TB_DICTIONARY D "
			+ "LEFT JOIN TB_TOPIC T ON T.id=D.topic_id " + 
			"left join tb_job_dictionary jd on jd.F_CLASS_ID = d.F_CLASS_ID ";

	/**
	 * Keys into the members table under which lazily loaded related objects are cached.
	 */
	private static final String KEY_VERSION_ENABLED = "versioned";

	private static final String KEY_PARENT_CLASS = "parent";

	private static final String KEY_TOPIC = "topic";

	private static final String KEY_FEATURE_TABLE = "table";

	/**
	 * Upper limit on name length checked by isInvalidName.
	 */
	public static final int MAX_NAME_LENGTH = 25;

	/**
	 * Wildcard for getAllChildrenNamesIds meaning children of any type.
	 */
	private static final char TYPE_ALL = '*';

	private static final boolean DEFAULT_AUTO_COMMIT = true;

	/**
	 * While this is false, commit() without the forced flag does nothing, so several fields can be
	 * changed before a single TB_DICTIONARY update. forDictionaryEntry turns it off while it
	 * populates a loaded object.
	 */
	private boolean isAutoCommit = DEFAULT_AUTO_COMMIT;

	/**
	 * Per-instance cache of the feature table, parent class and topic, keyed by the KEY_
	 * constants; invalidate removes one entry so that the next getter reloads it.
	 */
	private Hashtable members = new Hashtable();

	/**
	 * Read from jd.perimeter_f_class_id in forDictionaryEntry; it is 0 when no TB_JOB_DICTIONARY
	 * row joins, because getInt returns 0 for SQL null.
	 */
	protected int _perimeterFClassId;

	/**
	 * The dictionary id stays below 1 until deployInVeltarel or the constructor looks it up by
	 * name, or until forDictionaryEntry sets it from the row.
	 */
	private int fClassId;

	/**
	 * Mirrors whether TB_JOB_DICTIONARY has a row for this class. It is set from the dictionary
	 * query and changed by versionEnable and versionDisable only after their calls succeed.
	 */
	private boolean _isVersionEnabled;

	/**
	 * Returns the cached class for the name, matched case-insensitively. TB_DICTIONARY is queried
	 * only on a cache miss or when reload is true, and a reload replaces the cached object in both
	 * maps with a freshly built one. Returns null when no row matches, leaving the caches
	 * untouched. SQL errors are rethrown as VeltarelSqlException carrying the statement text.
	 */
	public static AbstractFeatureClass forName(String name, boolean reload)
			throws SQLException, VeltarelException {
		AbstractFeatureClass result = (AbstractFeatureClass) featureClassesByNameMap
				.get(name.toUpperCase());
		if (result == null || reload) {
			StringBuffer statement = new StringBuffer(
					"SELECT D.f_class_id, D.f_class_name, D.f_class_type, D.topic_id, "
					+ "t.name, D.read_only, D.table_does_not_exist, jd.buffer, D.spatial_relate, jd.perimeter_f_class_id, "
					+ "D.max_x, D.max_y, D.max_z, D.min_x, D.min_y, D.min_z, D.tolerance, "
					+ "D.srid, D.dimension, D.parent_f_class_id, "
					+ "(select 1 from TB_JOB_DICTIONARY where f_class_id = D.f_class_id) version_enabled, (select case when count(*) >= 1 then 1 else 0 end case from tb_dictionary where model_f_class_id = d.F_CLASS_ID) model_fc FROM TB_DICTIONARY D "
					+ "LEFT JOIN TB_TOPIC T ON T.id=D.topic_id "
					
					+ "left join tb_job_dictionary jd on jd.F_CLASS_ID = d.F_CLASS_ID "
					+ " WHERE upper(D.f_class_name) = ?");

			PreparedStatement query = null;
			ResultSet rs = null;

			try {
				query = DbConn.getConnection()
						.prepareStatement(statement.toString());
				query.setString(1, name.toUpperCase());
				rs = query.executeQuery();
				// instantiate has already cached the object; putting it again keeps both maps in
				// step with the name and id read from the row.
				result = forDictionaryEntry(rs);
				if (result != null) {
					featureClassesByNameMap.put(result.getName().toUpperCase(),
							result);
					featureClassesByIdMap.put(new Integer(result.getId()),
							result);
				}
			} catch (SQLException e) {
				throw new VeltarelSqlException(e.getMessage(),
						statement.toString(), e.getErrorCode());
			} finally {
				// Close failures are ignored so that they cannot hide the result or the exception
				// already being thrown.
				try {
					if (query != null)
						query.close();
				} catch (SQLException e) { /* nothing to do here */
				}
				try {
					if (rs != null)
						rs.close();
				} catch (SQLException e) { /* nothing to do here */
				}
			}
		}
		return result;
	}

	/**
	 * Cache-first lookup without forcing a reload.
	 */
	public static AbstractFeatureClass forName(String name)
			throws SQLException, VeltarelException {
		return forName(name, false);
	}

	/**
	 * Works like forName(String, boolean) but is keyed by id. For id 42, a cache hit runs no
	 * query; on a miss or reload the row with f_class_id 42 is loaded and stored under both its id
	 * and its upper-cased name.
	 */
	public static AbstractFeatureClass forId(int id, boolean reload)
			throws VeltarelSqlException, VeltarelException {
		AbstractFeatureClass result = (AbstractFeatureClass) featureClassesByIdMap
				.get(new Integer(id));
		if (result == null || reload) {
			StringBuffer statement = new StringBuffer(
					"SELECT D.f_class_id, D.f_class_name, D.f_class_type, D.topic_id, "
							+ "t.name, D.read_only, D.table_does_not_exist, jd.buffer, D.spatial_relate, jd.perimeter_f_class_id, "
							+ "D.max_x, D.max_y, D.max_z, D.min_x, D.min_y, D.min_z, D.tolerance, "
							+ "D.srid, D.dimension, D.parent_f_class_id, "
							+ "(select 1 from TB_JOB_DICTIONARY where f_class_id = D.f_class_id) version_enabled, (select case when count(*) >= 1 then 1 else 0 end case from tb_dictionary where model_f_class_id = d.F_CLASS_ID) model_fc FROM TB_DICTIONARY D "
							+ "LEFT JOIN TB_TOPIC T ON T.id=D.topic_id "+
							
							"left join tb_job_dictionary jd on jd.F_CLASS_ID = d.F_CLASS_ID "
							+ " WHERE D.f_class_id = ?");
			PreparedStatement query = null;
			ResultSet rs = null;
			try {
				query = DbConn.getConnection()
						.prepareStatement(statement.toString());
				query.setInt(1, id);
				rs = query.executeQuery();
				result = forDictionaryEntry(rs);
				if (result != null) {
					featureClassesByNameMap.put(result.getName().toUpperCase(),
							result);
					featureClassesByIdMap.put(new Integer(result.getId()),
							result);
				}
			} catch (SQLException e) {
				throw new VeltarelSqlException(e.getMessage(),
						statement.toString(), e.getErrorCode());
			} finally {
				try {
					if (query != null)
						query.close();
				} catch (SQLException e) { /* nothing to do here */
				}
				try {
					if (rs != null)
						rs.close();
				} catch (SQLException e) { /* nothing to do here */
				}
			}
		}
		return result;
	}

	public static AbstractFeatureClass forId(int id) throws VeltarelSqlException, VeltarelException {
		return forId(id, false);
	}

	/**
	 * Removes the entry of the specified FeatureClass from the HashMaps
	 * (forName and forId settings)
	 * 
	 * @param name
	 *            Name of the FeatureClass
	 */
	public static void invalidateMapEntry(String name) {
		// Removing from the name map first yields the object, whose id is then removed from the id
		// map. An unknown name leaves both maps unchanged, and the object itself is not altered,
		// so holders of it keep using it.
		AbstractFeatureClass fc = (AbstractFeatureClass) featureClassesByNameMap
				.remove(name.toUpperCase());
		if (fc != null) {
			featureClassesByIdMap.remove(new Integer(fc.getId()));
		}
	}

	/**
	 * @param rs
	 *            ResultSet of a TB_DICTIONARY query
	 * @return the feature class of the first row, or null if there is none
	 * @throws SQLException
	 * @throws VeltarelException
	 */
	private static AbstractFeatureClass forDictionaryEntry(ResultSet rs)
			throws SQLException, VeltarelException {
		AbstractFeatureClass result = null;
		// Holds the object's previous auto-commit setting so that it can be restored on success
		// and on both exception paths.
		boolean autoCommit = true;
		try {
			if (rs.next()) {
				// define index of ResultSet
				String fcName, fcType, topicName;
				// Columns are read by position, so i must advance in step with the SELECT list.
				// After fcType, i is 4; ++i jumps to 5, skipping topic_id and reading t.name. The
				// later getString(i++) reads column 5 again and then moves on to read_only at 6.
				int i = 1;
				int classId = rs.getInt(i++);
				fcName = rs.getString(i++);
				fcType = rs.getString(i++);
				// column 4 (topic_id) is skipped
				topicName = rs.getString(++i);
				// Only the first character of f_class_type selects the subclass in instantiate.
				char type = fcType.charAt(0);
				// The minimal template carries just name, type and topic. instantiate needs them
				// to choose the subclass, and for a stored class the constructor finds the id by
				// name.
				FeatureClassTemplate template = new FeatureClassTemplate();
				template._featureClassName = fcName;
				template._featureType = type;
				template._topicName = topicName;
				result = AbstractFeatureClass.instantiate(template);
				autoCommit = result.isAutoCommit();
				// With auto-commit off, commit() is a no-op while the remaining fields are
				// assigned and init() runs, so nothing is written back to TB_DICTIONARY in the
				// middle of loading.
				result.setAutoCommit(false);
				result.fClassId = classId;
				result._featureClassName = fcName;
				result._featureType = type;
				result._topicName = rs.getString(i++);
				result._isReadOnly = rs.getBoolean(i++);
				// The table_does_not_exist column is kept as the virtual flag.
				result._isVirtual = rs.getBoolean(i++);
				result._buffer = rs.getDouble(i++);
				result._spatialRelate = rs.getString(i++);
				result._perimeterFClassId = rs.getInt(i++);
				result._max_x = rs.getDouble(i++);
				result._max_y = rs.getDouble(i++);
				result._max_z = rs.getDouble(i++);
				result._min_x = rs.getDouble(i++);
				result._min_y = rs.getDouble(i++);
				result._min_z = rs.getDouble(i++);
				result._tolerance = rs.getDouble(i++);
				result._srid = rs.getInt(i++);
				result._dimensions = rs.getInt(i++);
				result._parentFeatureClassID = rs.getInt(i++);
				// version_enabled is null when no TB_JOB_DICTIONARY row exists, and getBoolean
				// reads that as false.
				result._isVersionEnabled = rs.getBoolean(i++);
				result._isModelFC = rs.getBoolean(i++);
				// init() is an overridable hook that runs after every dictionary field is set.
				result.init();
				result.setAutoCommit(autoCommit);
			}
			return result;
		} catch (SQLException e) {
			// The previous auto-commit setting is restored before rethrowing, so a partly loaded
			// object is not left with its commits suppressed.
			if (result != null)
				result.setAutoCommit(autoCommit);
			throw e;
		} catch (VeltarelException e) {
			if (result != null) {
				result.setAutoCommit(autoCommit);
			}
			throw e;
		}
	}

	/**
	 * Instantiates the correct kind of objects based on the type of the given
	 * template.
	 * 
	 * @param template
	 *            The <code>FeatureClassTemplate</code> describing the feature class.
	 * @return The corresponding <code>AbstractFeatureClass</code>, or null for an unknown type.
	 */
	public static AbstractFeatureClass instantiate(FeatureClassTemplate template)
			throws SQLException, VeltarelException {
		AbstractFeatureClass object = null;
		char type = template.getType();
		// isNew chooses between two kinds of object. A real subclass instance has a constructor
		// that inserts the dictionary row and creates the table. For a stored class, an anonymous
		// subclass is used instead: its deployInVeltarel does nothing and its isInvalidName
		// accepts any name. Loading therefore never redeploys a class or rejects a stored name
		// longer than MAX_NAME_LENGTH.
		boolean isNew = !TbDictionary.existsFeatureClass(template.getName());
		switch (type) {
		case 'C':
		case 'D':
		case 'E':
		case 'L':
		case 'P':
		case 'R':
		case 'W':
		case 'X':
			object = isNew ? new FeatureClass(template) : new FeatureClass(
					template) {
				protected void deployInVeltarel() {
					// nothing to do here
				}

				protected boolean isInvalidName(String name) {
					return false;
				}
			};
			break;
		case 'M':
			object = isNew ? new DimensionFeatureClass(template)
					: new DimensionFeatureClass(template) {
						protected void deployInVeltarel() {
							// nothing to do here
						}

						protected boolean isInvalidName(String name) {
							return false;
						}
					};
			break;
		case 'O':
			object = isNew ? new PolygonFeatureClass(template)
					: new PolygonFeatureClass(template) {
						protected void deployInVeltarel() {
							// nothing to do here
						}

						protected boolean isInvalidName(String name) {
							return false;
						}
					};
			break;
		case 'I':
		case 'S':
			object = isNew ? new Compound(template) : new Compound(template) {
				protected void deployInVeltarel() {
					// nothing to do here
				}

				protected boolean isInvalidName(String name) {
					return false;
				}
			};
			break;
		case 'A':
			object = isNew ? new LabelFeatureClass(template)
					: new LabelFeatureClass(template) {
						protected void deployInVeltarel() {
							// nothing to do here
						}

						protected boolean isInvalidName(String name) {
							return false;
						}
					};
			break;
		case 'T':
			object = isNew ? new AttributeFeatureClass(template)
					: new AttributeFeatureClass(template) {
						protected void deployInVeltarel() {
							// nothing to do here
						}

						protected boolean isInvalidName(String name) {
							return false;
						}
					};
			break;
		}
		// Caching happens here so that every creation path, including brand-new classes, can be
		// reached by forName and forId.
		if (object != null) {
			// Lets store the instantiated featureclass
			featureClassesByNameMap.put(object.getName().toUpperCase(), object);
			featureClassesByIdMap.put(new Integer(object.getId()), object);
		}
		return object;
	}

	public AbstractFeatureClass(FeatureClassTemplate template)
			throws SQLException, VeltarelException {
		// A null template leaves every field at its default and does nothing else.
		if (template != null) {
			PreparedStatement query = null;
			ResultSet result = null;

			try {
				_featureClassName = template.getName();
				_featureClassCaption = template._featureClassCaption;
				_topicName = template.getTopicName();
				_featureType = template.getType();
				_parentFeatureClassID = template._parentFeatureClassID;
				_dimensions = template._dimensions;
				_tolerance = template.getTolerance();
				_srid = template.getSRID();
				_spatialRelate = template.getSpatialRelate();
				_max_x = template.getMaxX();
				_max_y = template.getMaxY();
				_max_z = template.getMaxZ();
				_min_x = template.getMinX();
				_min_y = template.getMinY();
				_min_z = template.getMinZ();
				_isReadOnly = template._isReadOnly;
				_objectAlreadyExists = template._objectAlreadyExists;
				// Order matters here. The name is checked before deployInVeltarel can write
				// anything, and deployment must come before the id lookup because a new class's
				// dictionary row exists only afterwards.
				validateAttributes();
				deployInVeltarel();
				// For a new class deployInVeltarel has already set the id. The anonymous
				// subclasses for stored classes skip deployment, so here the id is read by the
				// trimmed, upper-cased name, and a missing row aborts construction.
				if (this.fClassId < 1) {
					query = DbConn
							.getConnection()
							.prepareStatement(
									"SELECT f_class_id FROM TB_DICTIONARY WHERE UPPER(f_class_name)=?");
					query.setString(1, _featureClassName.trim().toUpperCase());
					result = query.executeQuery();
					if (!result.next())
						throw new VeltarelException(
								VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_NOT_FOUND_DICTIONARY,
										_featureClassName.trim()
												.toUpperCase()));

					this.fClassId = result.getInt(1);
				}

				// Each extra template column becomes a TbAttribute with id -1, its name as
				// caption, an empty description, unit 0 and the system flag set. All of them are
				// added to the feature table in one call, in Hashtable key order.
				Hashtable columns = template.getColumns();
				if (columns.size() > 0) {
					TbAttribute[] attributes = new TbAttribute[columns.size()];
					Enumeration columnList = columns.keys();
					int i = 0;
					while (columnList.hasMoreElements()) {
						String col = columnList.nextElement().toString();
						String type = columns.get(col).toString();
						attributes[i] = new TbAttribute(_featureClassName, col,
								type, -1, col, "", 0, true);
						++i;
					}
					this.getFeatureTable().addColumns(attributes);
				}

				// Rules go through addRules so that triggers are refreshed once for the whole
				// array; an empty array skips the trigger refresh entirely.
				Rule[] rules = template.getRules();
				if (rules.length > 0)
					addRules(rules);
			} finally {
				// These closes are not guarded, so an SQLException from close propagates out of
				// the constructor.
				if (result != null)
					result.close();
				if (query != null)
					query.close();
			}
		}
	}

	/*
	 * @return Returns the isAutoCommit.
	 */
	public boolean isAutoCommit() {
		return isAutoCommit;
	}

	/*
	 * @param isAutoCommit The isAutoCommit to set.
	 */
	public void setAutoCommit(boolean isAutoCommit) {
		this.isAutoCommit = isAutoCommit;
	}

	/**
	 * Writes this object's fields to TB_DICTIONARY only while auto-commit is on; the setters in
	 * this class call it after each change.
	 */
	public void commit() throws SQLException, VeltarelException {
		if (isAutoCommit)
			TbDictionary.update(this);
	}

	/**
	 * Passing forced=true writes even while auto-commit is off, for example to flush a batch of
	 * field changes made after setAutoCommit(false).
	 */
	public void commit(boolean forced) throws SQLException, VeltarelException {
		if (isAutoCommit || forced)
			TbDictionary.update(this);
	}

	public List getAllChildrenNames() {
		return getAllChildrenNamesIds(true, TYPE_ALL);
	}

	public List getAllChildrenIds() {
		return getAllChildrenNamesIds(false, TYPE_ALL);
	}

	public List getAllChildrenNames(char fcType) {
		return getAllChildrenNamesIds(true, fcType);
	}

	public List getAllChildrenIds(char fcType) {
		return getAllChildrenNamesIds(false, fcType);
	}

	/**
	 * Scans only the classes already in featureClassesByIdMap, so a child never loaded by forName,
	 * forId or instantiate is not returned. names selects getName() strings or Integer ids.
	 * TYPE_ALL matches every child; any other letter keeps only children of that type.
	 */
	private List getAllChildrenNamesIds(boolean names, char fcType) {
		List result = new ArrayList();
		Iterator iter = featureClassesByIdMap.values().iterator();
		while (iter.hasNext()) {
			AbstractFeatureClass obj = (AbstractFeatureClass) iter.next();
			if (obj.getParentFeatureClasID() == fClassId) {
				if (fcType == TYPE_ALL || fcType == obj.getType()) {
					if (names)
						result.add(obj.getName());
					else
						result.add(new Integer(obj.getId()));
				}
			}
		}
		return result;
	}

	/*
	 * Returns the feature table of this class
	 */
	public AbstractFeatureTable getFeatureTable() throws FeatureTypeException {
		// The table object is built once by AbstractFeatureTable.instantiate and kept in members;
		// nothing in this class invalidates it.
		AbstractFeatureTable ft = null;
		if (members.containsKey(KEY_FEATURE_TABLE))
			ft = (AbstractFeatureTable) members.get(KEY_FEATURE_TABLE);
		else {
			ft = AbstractFeatureTable.instantiate(this);
			members.put(KEY_FEATURE_TABLE, ft);
		}
		return ft;
	}

	/*
	 * Returns the parent class or <i>null</i> if not exists
	 */
	public AbstractFeatureClass getParentClass() {
		// A parent id of 0 or less means there is no parent. If loading fails, the id is set to -1
		// so later calls return null without querying again. The cached parent stays until
		// setParentClass invalidates it.
		AbstractFeatureClass parent = null;
		if (members.containsKey(KEY_PARENT_CLASS))
			parent = (AbstractFeatureClass) members.get(KEY_PARENT_CLASS);
		else if (_parentFeatureClassID > 0) {
			try {
				parent = AbstractFeatureClass.forId(_parentFeatureClassID);
				members.put(KEY_PARENT_CLASS, parent);
			} catch (SQLException e) {
				_parentFeatureClassID = -1;
			} catch (VeltarelException e) {
				_parentFeatureClassID = -1;
			}
		}
		return parent;
	}

	/*
	 * Assign a parent class to the represented object
	 */
	public void setParentClass(AbstractFeatureClass fc) throws SQLException,
			VeltarelException {
		// The cached parent is dropped so that the next getParentClass loads the new one; the id
		// is persisted only if auto-commit is on.
		_parentFeatureClassID = fc.getId();
		invalidate(KEY_PARENT_CLASS);
		commit();
	}

	/*
	 * Returns the topic of this class or <i>null</i> if not available
	 */
	public TbTopic getTopic() {
		// Works like getParentClass: a null or empty topic name yields null, and a failure to load
		// the topic clears _topicName so that no further attempts are made.
		TbTopic topic = null;
		if (members.containsKey(KEY_TOPIC))
			topic = (TbTopic) members.get(KEY_TOPIC);
		else if (_topicName != null && _topicName.length() > 0) {
			try {
				topic = new TbTopic(_topicName);
				members.put(KEY_TOPIC, topic);
			} catch (SQLException e) {
				_topicName = null;
			} catch (VeltarelException e) {
				_topicName = null;
			}
		}
		return topic;
	}

	public List getAllLabelNames() throws SQLException {
		return getAllLabelNamesIds(true);
	}

	public List getAllLabelIds() throws SQLException {
		return getAllLabelNamesIds(false);
	}

	public LabelFeatureClass[] getAllLabels() throws VeltarelException,
			SQLException {
		int j = 0;
		List labelsIds = getAllLabelIds();
		// Each label id from TB_LABEL is resolved through forId, using the cache or loading the
		// class, and cast to LabelFeatureClass; the array length equals the number of label rows.
		LabelFeatureClass[] result = new LabelFeatureClass[labelsIds.size()];
		if (!labelsIds.isEmpty()) {
			for (Iterator iter = labelsIds.iterator(); iter.hasNext();) {
				Integer fcId = (Integer) iter.next();
				AbstractFeatureClass fc = AbstractFeatureClass.forId(fcId
						.intValue());
				result[j++] = (LabelFeatureClass) fc;
			}
		}
		return result;
	}

	public void refreshLabelTriggers() throws SQLException,
			FeatureTypeException, InvalidTriggerException {
		// Both trigger methods delegate to the feature table, loading it first if it is not yet
		// cached.
		getFeatureTable().refreshLabelTriggers();
	}

	public void dropLabelTriggers() throws SQLException, FeatureTypeException {
		getFeatureTable().dropLabelTriggers();
	}

	private List getAllLabelNamesIds(boolean names) throws SQLException {
		// Label classes are the dictionary entries that TB_LABEL links, through tbl_f_class_id, to
		// this class as parent_f_class_id. names picks column 1 (the name) or column 2 (the id, as
		// an Integer).
		String selStmt = "select d.f_class_name, d.f_class_id from tb_dictionary d, tb_label l "
				+ "  where d.f_class_id = l.tbl_f_class_id and l.parent_f_class_id = ?";

		PreparedStatement query = null;
		ResultSet rs = null;
		List result = new ArrayList();
		try {
			query = DbConn.getConnection().prepareStatement(
					selStmt.toString());
			query.setInt(1, getId());
			rs = query.executeQuery();
			while (rs.next()) {
				if (names)
					result.add(rs.getString(1));
				else
					result.add(new Integer(rs.getInt(2)));
			}
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) { /* nothing to do here */
			}
			try {
				if (query != null)
					query.close();
			} catch (SQLException e) { /* nothing to do here */
			}
		}
		return result;
	}

	public void addColumn(String columnName, String columnType,
			long attributeId, String caption, String description, int unitId,
			boolean isSystem) throws SQLException, VeltarelException {
		// Wraps the arguments in a single TbAttribute for this class and adds it through the
		// feature table, loading the table if needed.
		TbAttribute column = new TbAttribute(_featureClassName, columnName,
				columnType, attributeId, caption, description, unitId,
				isSystem);
		getFeatureTable().addColumns(new TbAttribute[] { column });
	}

	public void dropColumn(String columnName) throws SQLException,
			FeatureException, ManagementException, VeltarelException {
		// FID and GEOM, compared case-insensitively, can never be dropped and raise
		// FeatureClassException. For any other column, the table column is dropped first, then its
		// TbGnControl entries and relations, and finally its TB_ATTRIBUTE definition.
		if (!"FID".equalsIgnoreCase(columnName)
				&& !"GEOM".equalsIgnoreCase(columnName)) {
			getFeatureTable().dropColumn(columnName);
			TbGnControl.deleteFor(this, columnName);
			TbRelations.deleteRelations(_featureClassName, columnName);
			// Delete the column entry/definition out of tb_attribute
			TbAttribute col = new TbAttribute(_featureClassName, columnName,
					"", -1, "", "", 0, true);
			col.deleteValue();
		} else {
			throw new FeatureClassException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.COLUMN_NOT_DROPABLE, columnName));
		}
	}

	public void createIndex(String indexName, String columnNames)
			throws SQLException, FeatureTypeException, ManagementException,
			NoRowInTbInfoFoundException {
		getFeatureTable().createIndex(indexName, columnNames);
	}

	public boolean canVersionDisable() throws SQLException, VeltarelException {
		CallableStatement query = null;
		try {
			// JOB3.IsDisablePossible receives the upper-cased feature table name; only a return
			// value of exactly 1 counts as true.
			query = DbConn.getConnection().prepareCall(
					"{? = call JOB3.IsDisablePossible(?, ?)}");
			query.registerOutParameter(1, Types.NUMERIC);
			query.setString(2, getFeatureTable().getName().toUpperCase());
			query.registerOutParameter(3, Types.VARCHAR);
			query.execute();
			return (query.getInt(1) == 1);
		} 
		finally {
			if (query != null)
				query.close();
		}
	}

	public void versionEnable() throws VeltarelException, SQLException {
		CallableStatement query = null;
		// Does nothing when versioning is already enabled. The flag is set only after JOB3.Enable
		// completes, so a failing call leaves it false.
		if (!isVersionEnabled()) {
			try {
				query = DbConn.getConnection().prepareCall(
						"call JOB3.Enable(?)");
				query.setString(1, getFeatureTable().getName().toUpperCase());
				query.execute();
				invalidate(KEY_VERSION_ENABLED);
				_isVersionEnabled = true;
			} finally {
				if (query != null)
					query.close();
			}
		}
	}

	public void versionDisable() throws SQLException, VeltarelException {
		versionDisable(false);
	}

	public void versionDisable(boolean force) throws SQLException,
			VeltarelException {
		// JOB3.DISABLE receives the upper-cased class name and force as 1 or 0, and drop passes
		// true. Already disabled classes are skipped, and the flag changes only after the call
		// succeeds.
		if (isVersionEnabled()) {
			CallableStatement cs = DbConn.getConnection().prepareCall(
					"call JOB3.DISABLE(?,?)");

			try {
				cs.setString(1, getName().toUpperCase());
				cs.setInt(2, (force) ? 1 : 0);
				cs.execute();
				invalidate(KEY_VERSION_ENABLED);
				_isVersionEnabled = false;
			} finally {
				if (cs != null)
					cs.close();
			}
		}
	}

	public List getAllFID() throws SQLException {
		return getAllFID("");
	}

	public List getAllFID(String condition) throws SQLException {
		// condition is inserted verbatim between the table name and ORDER BY, so it must be a
		// complete clause. For example, getAllFID("where x > 5") runs "select fid from NAME where
		// x > 5 order by FID asc", and "" returns every FID. Values come back as Long in ascending
		// order.
		String stmt = "select fid from " + _featureClassName + " " + condition
				+ " order by FID asc";
		PreparedStatement query = null;
		ResultSet rs = null;
		List result = new ArrayList();
		try {
			query = DbConn.getConnection().prepareStatement(stmt);
			rs = query.executeQuery();
			while (rs.next()) {
				result.add(new Long(rs.getLong(1)));
			}
		} catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), stmt, e
					.getErrorCode());
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) { /* nothing to do here */
			}
			try {
				if (query != null)
					query.close();
			} catch (SQLException e) { /* nothing to do here */
			}
		}
		return result;
	}

	/*
	 * @return Returns the fClassId.
	 */
	public int getId() {
		return fClassId;
	}

	/*
	 * @param id The fClassId to set.
	 */
	public void setId(int id) throws SQLException, VeltarelException {
		// Changes only the in-memory id, then persists it through commit when auto-commit is on;
		// the caches keep the object under its old id.
		fClassId = id;
		commit();
	}

	public boolean isVersionEnabled() {
		return _isVersionEnabled;
	}

	/*
	 * @return Returns the caption.
	 */
	public String getCaption() {
		return _featureClassCaption;
	}

	public void setCaption(String caption) throws SQLException,
			VeltarelException {
		// The caption is persisted at once only while auto-commit is on.
		_featureClassCaption = caption;
		commit();
	}

	public int getDimensions() {
		return _dimensions;
	}

	public void truncate() throws SQLException, VeltarelException {
		PreparedStatement query = null;
		String tableName = getFeatureTable().getPhysicalTableName();
		String cmd = "truncate table " + tableName + " drop storage";
		try {
			// Order matters here. TB_UFID entries go first, and the TB_JOB_VERSION cleanup must
			// run before the truncate because its subquery reads the FIDs still in the table.
			// TRUNCATE with DROP STORAGE then empties the table. Afterwards only cached children
			// of type A are truncated recursively; other children keep their rows.
			TbUfid.delete(this);
			if (isVersionEnabled()) {
				query = DbConn.getConnection().prepareStatement(
						"DELETE FROM TB_JOB_VERSION WHERE fid IN (SELECT fid FROM "
								+ tableName + ")");
				query.execute();
			}
			SqlExecuter.executeSql(cmd);

			List childrens = getAllChildrenNames();
			String childClassName = null;
			AbstractFeatureClass child = null;
			for (Iterator iter = childrens.iterator(); iter.hasNext();) {
				childClassName = (String) iter.next();
				child = AbstractFeatureClass.forName(childClassName);
				if (child != null && child.instanceOf('A'))
					child.truncate();
			}
		} finally {
			try {
				if (query != null)
					query.close();
			} catch (SQLException e) { /* nothing to do here */
			}
		}
	}

	/**
	 * <b>drop </b>
	 * <p>
	 * </p>
	 * Removes the current AbstractFeatureClass.
	 * 
	 * @throws SQLException
	 * @throws VeltarelException
	 * 
	 * @see AreaTopology
	 * @see TbUtil
	 * @see Intersection
	 */
	public void drop() throws SQLException, VeltarelException {
		// A feature class still used by a topology, a utility or an
		// intersection cannot be dropped
		if (AreaTopology.containsAny(this))
			throw new FeatureException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_BELONGS_TO_A_TOPOLOGY, _featureClassName));
		if (TbUtilDictionary.containsAny(this))
			throw new FeatureException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_BELONGS_TO_UTILITY_MODEL, _featureClassName));
		if (TbUtil.containsAny(this))
			throw new FeatureException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_BELONGS_TO_UTILITY_MODEL, _featureClassName));

		if (Intersection.containsAny(this))
			throw new FeatureException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_BELONGS_TO_INTERSECTION, _featureClassName));

		// Children, found only among cached classes, are dropped recursively before anything of
		// this class is removed. The list is a separate copy, so children removing themselves from
		// the caches does not disturb this loop.
		List childrens = getAllChildrenNames();
		String childClassName = null;
		AbstractFeatureClass child = null;
		for (Iterator iter = childrens.iterator(); iter.hasNext();) {
			childClassName = (String) iter.next();
			child = AbstractFeatureClass.forName(childClassName);
			if (child != null)
				child.drop();
		}

		// Forced disabling is used so that versioning cannot block the drop.
		if (isVersionEnabled()) {
			this.versionDisable(true);
		}

		// Dependent data is removed in sequence: label regeneration entries, the physical table,
		// attribute definitions, UFID entries, relations and the dictionary row, then the rules.
		SqlExecuter
				.executeSqlBind(
						"delete from TB_REGENERATE_LABEL where F_CLASS_ID = ?",
						getId());
		getFeatureTable().drop();

		TbAttribute.deleteByFC(this);
		TbUfid.delete(this);

		TbRelations.deleteRelations(getName());
		TbDictionary.delete(this);

		// dropRules still works after the dictionary row is gone, because it uses the id held in
		// fClassId.
		dropRules();
		// delete dependent entries in the mapping tables
		SqlExecuter
				.executeSql("delete from tb_column_mapping where id_table = (select id from tb_table_mapping where upper(tb_table) = '"
						+ getName().toUpperCase() + "')");
		// Column mappings are deleted first because their subquery finds the mapping id through
		// the tb_table_mapping row that this statement deletes.
		SqlExecuter
				.executeSql("delete from tb_table_mapping where upper(tb_table) = '"
						+ getName().toUpperCase() + "'");
		// Other classes that used this one as their model have MODEL_F_CLASS_ID cleared rather
		// than being deleted.
		SqlExecuter
				.executeSqlBind(
						"update tb_dictionary set MODEL_F_CLASS_ID = null where MODEL_F_CLASS_ID= ?",
						getId());
		new TbCompound().deleteCompound(fClassId);
		// Removal from both caches comes last, after every database step has completed without an
		// exception.
		featureClassesByIdMap.remove(new Integer(getId()));
		featureClassesByNameMap.remove(getName().toUpperCase());
	}

	/*
	 * Refreshes the given rule for this feature class
	 */
	public void addRule(Rule rule) throws SQLException {
		// addRule itself does not call refreshAllTriggers; addRules does that once after all of
		// its rules.
		rule.refreshFeatureClass(this);
	}

	/*
	 * Mass refreshing of the rules calls only one refresh trigger
	 */
	public void addRules(Rule[] rules) throws FeatureTypeException,
			SQLException, InvalidTriggerException {
		for (int i = 0; i < rules.length; ++i)
			addRule(rules[i]);
		getFeatureTable().refreshAllTriggers();
	}

	public void insertFIDs() throws SQLException {
		// Assigns a value from sequence tb_ufid_s to every row whose FID is null; rows that
		// already have one are untouched.
		SqlExecuter.executeSql("update " + getName()
				+ " set FID = tb_ufid_s.nextval where FID is null");
	}

	/*
	 * Stores the instance in the GeoDB dictionaries.
	 */
	protected void deployInVeltarel() throws SQLException, VeltarelException {
		new TbTopic(_topicName, true);
		// When the table already exists, the virtual flag is set before TbDictionary.insert runs.
		if (isObjectAlreadyExisting())
			_isVirtual = true;

		TbDictionary.insert(this);
		PreparedStatement query = null;
		ResultSet rs = null;
		try {
			query = DbConn
					.getConnection()
					.prepareStatement(
							"SELECT f_class_id FROM TB_DICTIONARY WHERE UPPER(f_class_name)=?");
			query.setString(1, _featureClassName.trim().toUpperCase());
			rs = query.executeQuery();
			// The id is read back by the trimmed, upper-cased name, and a missing row stops
			// deployment with FEATURE_CLASS_NOT_FOUND_DICTIONARY.
			if (!rs.next())
				throw new VeltarelException(VeltarelExceptionCode
						.getErrorMessage(VeltarelExceptionCode.FEATURE_CLASS_NOT_FOUND_DICTIONARY, _featureClassName.trim()
								.toUpperCase()));
			this.fClassId = rs.getInt(1);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) { /* nothing to do here */
			}
			try {
				if (query != null)
					query.close();
			} catch (SQLException e) { /* nothing to do here */
			}
		}
		// An existing table only gets its spatial metadata refreshed, and only for FeatureClass
		// instances; otherwise the feature table creates the physical table.
		if (isObjectAlreadyExisting()) {
			// the table already exists, only refresh the spatial metadata
			if (this instanceof FeatureClass) {
				SdoMetadata metadata = new SdoMetadata((FeatureClass) this);
				metadata.refreshMetaData();
			}
		} else { // normal behaviour
			this.getFeatureTable().create(this);
		}

	}

	/*
	 * Validates if all attributes are valid
	 */
	protected void validateAttributes() throws FeatureClassNameToLongException,
			ManagementException, CompoundException {
		// Pruefe die Laenge des FC-Namens auf <= 25 Zeichen
		if (isInvalidName(_featureClassName)) {
			// The check goes through isInvalidName, so subclasses, including the anonymous ones
			// used for stored classes, decide what counts as invalid.
			String errMsg = VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.CLASS_NAME_TO_LONG,
					_featureClassName);
			throw new FeatureClassNameToLongException(errMsg);
		}
	}

	/**
	 * Called by forDictionaryEntry after every dictionary field is set and while auto-commit is
	 * off; this base version does nothing.
	 */
	protected void init() throws SQLException {
		// just for overriding
	}

	/*
	 * Template method for validating the feature class name for length
	 */
	protected boolean isInvalidName(String name) {
		// With MAX_NAME_LENGTH at 25, a 25-character name passes and a 26-character one is
		// rejected.
		return (name.length() > MAX_NAME_LENGTH);
	}

	private void invalidate(String key) {
		// Removing the key forces the matching lazy getter to reload on its next call.
		members.remove(key);
	}

	/**
	 * <b>dropRules </b>
	 * <p>
	 * </p>
	 * 
	 * @param iArray
	 *            ids of the rules to drop, or null to drop all rules
	 * @throws SQLException
	 */
	public void dropRules(int[] iArray) throws SQLException {
		PreparedStatement query = null;
		// Rule ids are appended as literal integers: {3, 7} adds " and rule_def_id in (3,7)". A
		// null or empty array adds nothing, so every TB_RULE_BASE row of this class is deleted.
		StringBuffer stmt = new StringBuffer(
				"DELETE FROM TB_RULE_BASE WHERE f_class_id = ?");
		try {
			if (iArray != null && iArray.length > 0) {
				stmt.append(" and rule_def_id in (");
				for (int i = 0; i < iArray.length; i++) {
					stmt.append(iArray[i]);
					stmt.append((i < iArray.length - 1) ? "," : "");
				}
				stmt.append(")");
			}
			query = DbConn.getConnection().prepareStatement(stmt.toString());
			query.setInt(1, getId());
			query.executeUpdate();
		} finally {
			try {
				if (query != null)
					query.close();
			} catch (SQLException e) { /* nothing to do here */
			}
		}
	}

	/*
	 * Deletes all rules
	 */
	public void dropRules() throws SQLException {
		dropRules(null);
	}

	public String getName() {
		return super.getName();
	}

	/**
	 * <b>hasFeatures </b>
	 * <p>
	 * select count(fid) from [Test] <br>
	 * where rownum < 10 <br>
	 * </p>
	 * 
	 * @return true if the number of Feature is greater than 0 or false if the
	 *         number of Feature is 0
	 */
	public boolean hasFeatures() throws SQLException {
		boolean featExists = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// rownum < 10 caps the counted rows at nine, which is enough because only a count
			// above zero matters; the query reads the table named like the class.
			ps = DbConn.getConnection().prepareStatement(
					"select count(fid) from " + this.getName()
							+ " where rownum < 10");
			rs = ps.executeQuery();
			if (rs.next()) {
				long i = rs.getLong(1);
				if (i > 0)
					featExists = true;
			}
		} finally {
			if (ps != null)
				ps.close();
		}
		return featExists;
	}
	
	/**
	 * Each concrete subclass chosen in instantiate supplies this lookup by FID.
	 */
	public abstract Feature getFeature(long fid);

}
