/*
 * Models one database trigger on a table: its timing (BEFORE, AFTER or INSTEAD OF), event letter,
 * row or statement level, an optional update column list and a set of FeatureClassRule bodies
 * keyed by id. forFeatureClass reads the active rule rows of a feature class in priority order and
 * groups them into one trigger per name suffix. Along the way it wraps each update body in an IF
 * UPDATING test for its columns. createOrReplace sorts the bodies by rank and issues one CREATE OR
 * REPLACE TRIGGER statement built from the modifier getters.
 */
package veltarel.feature.rule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.VeltarelSqlException;
import veltarel.sql.Trigger;
import veltarel.util.DbConn;

/**
 * Represents an abstract database trigger object to be bound to a given aClass for a specific event.
 *
 */
public class RuleTrigger extends Trigger {

	public final static String KEYWORD_INSERT = "INSERT";
	public final static String KEYWORD_UPDATE = "UPDATE";
	public final static String KEYWORD_DELETE = "DELETE";

	public final static String KEYWORD_BEFORE = "BEFORE";
	public final static String KEYWORD_AFTER = "AFTER";
	public final static String KEYWORD_INSTEAD_OF = "INSTEAD OF";

	public final static String KEYWORD_FOR_EACH_ROW = "FOR EACH ROW";
	public final static String KEYWORD_STATEMENT = "STATEMENT";

	protected final char event;
	protected final boolean isInsteadOf;
	protected final boolean isBefore;
	protected final boolean isRow;
	protected final String ruleName;
	
	/**
	 * Kept only for update events; forFeatureClass clears it when rules sharing this trigger name
	 * different columns.
	 */
	private String column;
	/**
	 * Bodies keyed by the decimal string of their id, so a second body with the same id replaces
	 * the first.
	 */
	private Hashtable body = new Hashtable();
	private String table;
	
	/**
	 * Returns one trigger per name suffix, in Hashtable order, each holding one body per matching
	 * row and event flag.
	 */
	public static RuleTrigger[] forFeatureClass(AbstractFeatureClass fClass) throws SQLException {
		Hashtable triggerSet = new Hashtable(); //instantiated triggers, one per event
		RuleTrigger currentTrigger;
		String className = fClass.getName();
		ArrayList aList = new ArrayList();
		//load all definitions for the given Feature, in correct priority order
		String queryStr = "select decode(rb.BI,0,'0',1,'BI'), "
			+ "decode(rb.BU,0,'0',1,'BU'), "
			+ "decode(rb.BD,0,'0',1,'BD'), "
			+ "\t\tdecode(rb.AI,0,'0',1,'AI'), "
			+ "decode(rb.AU,0,'0',1,'AU'), "
			+ "decode(rb.AD,0,'0',1,'AD'), "
			+ "\t\trbd.IS_ROW, "
			+ "rbd.ID, "
			+ "rbd.EXECUTE_COLUMN, "
			+ "rbd.TRIGGER_TEXT, "
			+ "rb.ID,"
			+ "        rb.PARAMETER_1, "
			+ "rb.PARAMETER_2, "
			+ "rb.PARAMETER_3, "
			+ "rb.PARAMETER_4, "
			+ "rb.PARAMETER_5,"
			+ "        rb.PARAMETER_6, "
			+ "rb.PARAMETER_7, "
			+ "rb.PARAMETER_8, "
			+ "rb.PARAMETER_9, "
			+ "rb.PARAMETER_10   "
			+ "from tb_rule_base rb, tb_rule_def rbd   "
			+ "where rb.F_CLASS_ID = (select F_CLASS_ID from TB_Dictionary where upper(F_Class_Name) = ?)     "
			+ "and rb.ACTIVE = 1     and rb.RULE_DEF_ID = rbd.ID "
			+ "\t and rbd.TRIGGER_TEXT is not null   order by rb.PRIORITY asc";

		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Incremented for every body created, so rank follows PRIORITY and, within one row, the
		// flag order BI, BU, BD, AI, AU, AD.
		int ruleCntr = 1; //used for marking rank of each retrieved rule
		try {
			stmt = DbConn.getConnection().prepareStatement(queryStr);
			stmt.setString(1, className.toUpperCase());
			rs = stmt.executeQuery();

			while(rs.next()) {
				aList.clear();
				// Each flag decodes to its two-letter code or '0'; '0' becomes null so the loop
				// below skips that event.
				aList.add(rs.getString(1).compareTo("0") == 0 ? null : rs.getString(1));
				aList.add(rs.getString(2).compareTo("0") == 0 ? null : rs.getString(2));
				aList.add(rs.getString(3).compareTo("0") == 0 ? null : rs.getString(3));
				aList.add(rs.getString(4).compareTo("0") == 0 ? null : rs.getString(4));
				aList.add(rs.getString(5).compareTo("0") == 0 ? null : rs.getString(5));
				aList.add(rs.getString(6).compareTo("0") == 0 ? null : rs.getString(6));
				int isRow = rs.getInt(7);
				int thumbId = rs.getInt(8);
				String column = rs.getString(9);
				String body = rs.getString(10);
				int baseId = rs.getInt(11);
				// Parameters are read from column 12 onward up to the first SQL NULL.
				String[] params = readParameters(rs, 12);

				for (int i = 0; i < aList.size(); i++) {
					String behavior = null;
					if (aList.get(i) != null) {
						behavior = aList.get(i).toString(); //e.g. "BI"..
					} else {
						continue; //null indicates absent event
					}

					// Never INSTEAD OF here; e.g. 'BU' at row level gives suffix 'BUR'.
					String suffix = getNameSuffix(false,
							(behavior.charAt(0) == 'B'),
							behavior.charAt(1), (isRow != 0));

					String triggerBody = body;

					Object currObject = triggerSet.get(suffix);
					if (currObject == null) {
						// E.g. a 40-character class name with suffix 'BUR' is cut to 26
						// characters, plus '_' and 'BUR', for 30 in all.
						currentTrigger = new RuleTrigger(className, composeName(className, '_', suffix), column, 
								(behavior.startsWith("B")),
								behavior.charAt(1), (isRow != 0));
					} else {
						currentTrigger = (RuleTrigger) currObject; //use existing trigger
					}

					// Triggers built in this method are never INSTEAD OF, so this is just a test
					// for update.
					if (currentTrigger.getEvent() == 'U'
							&& !currentTrigger.isInsteadOf()) {
						if (column != null && column.length() > 0) {
							String colPart = "";

							// Column 'A, B' gives '  IF UPDATING ('A') OR UPDATING ('B') THEN'
							// before the body and '  END IF;' after it, so the body runs only when
							// its own columns change.
							String[] toks = column.split(",");
							for (int k = 0; k < toks.length; k++) {
								if (k == 0) {
									colPart = "  IF UPDATING ('"
											+ toks[k].trim() + "')";
								} else
									colPart += " OR UPDATING ('"
											+ toks[k].trim() + "')";
							}

							colPart += " THEN\n";

							triggerBody = colPart + triggerBody + "\n  END IF;\n";
						}
						// Rules naming different columns clear the trigger's column so no OF list
						// is emitted; once cleared, getColumn returns '' and any later non-empty
						// column keeps it cleared.
						if (!currentTrigger.getColumn().equalsIgnoreCase(column)){
							currentTrigger.column = null;
						}
					}

					// The section carries the rule definition id, while the FeatureClassRule keeps
					// the rule base id; two rows of one definition landing in the same trigger
					// share a key, so the later replaces the earlier.
					TriggerBodySection thumb = new TriggerBodySection(thumbId, triggerBody);
					FeatureClassRule rule = new FeatureClassRule(new Integer(baseId), fClass, thumb);
					rule.setParams(params);
					rule.setRank(ruleCntr++);

					currentTrigger.addBodySection(rule);
					// Stored under the same suffix it was looked up by, so later rows with equal
					// timing, event and level reuse this trigger.
					triggerSet.put(currentTrigger.getNameSuffix(), currentTrigger);
				}
			}
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		}

		Collection collection = triggerSet.values();

		return (RuleTrigger[]) collection.toArray(new RuleTrigger[collection
				.size()]);
	}

	/**
	 * Returns a set of unique characters for this trigger according to properties
	 * and event.
	 * @param insteadOf
	 * @param before
	 * @param event
	 * @param row
	 */
	/**
	 * The trigger name: the table name, the letter and the suffix, with the table name cut so the
	 * whole name fits in 30 characters.
	 */
	public static String composeName(String tableName, char letter, String suffix) {
		// A suffix of more than 29 characters makes the end index negative and substring throws.
		return tableName.substring(0, Math.min(tableName.length(), 29 - suffix.length())) + letter + suffix;
	}

	/**
	 * INSTEAD OF gives 'IO' plus the event, e.g. 'IOU'; otherwise timing, event and level, e.g.
	 * 'AIS' for AFTER INSERT per statement.
	 */
	public static String getNameSuffix(boolean insteadOf, boolean before, char event, boolean row){
		String s = "";
		if (insteadOf){
			s = "IO" + event;
		}else{
			s = (before? "B" : "A") + event + (row? "R" : "S");
		}
		return s;
	}

	private static String[] readParameters(ResultSet rs, int col) throws SQLException {
		Vector pVector = new Vector(10);
		for(int i = col; i < col + 10; i++){
			String s = rs.getString(i);
			// Reading stops at the first NULL, so a gap hides all later parameters and the array
			// can hold fewer than ten.
			if(rs.wasNull()) break;
			pVector.add(s);
		}
		return (String[]) pVector.toArray(new String[pVector.size()]);
	}

	protected RuleTrigger(String col, boolean insteadOf, boolean before, char event, boolean row, String ruleName) {
		super("");
		isInsteadOf = insteadOf;
		isBefore = before;
		this.event = event;
		isRow = row;
		column = event == 'U' ? col : null;
		this.ruleName = ruleName;
	}

	/**
	 * Constructs a new rule for the specific aClass, event and whether or not the rule should be bound
	 * to the tables column trigger or not.
	 * @param table
	 * @param name
	 * @param col
	 * @param before
	 * @param event
	 * @param row
	 */
	public RuleTrigger(String table, String name, String col, boolean before,
			char event, boolean row) {
		this(event == 'U' ? col : null, false, before, event, row, null);
		setTableName(table);
		setName(name);
	}

	/**
	 * INSTEAD OF at statement level with no column; the before flag is ignored by the modifiers
	 * for INSTEAD OF.
	 */
	public RuleTrigger(String table, String name, char event) {
		this(null, true, false, event, false, null);
		setTableName(table);
		setName(name);
	}

	public String getTableName() {
		return table;
	}
	
	public void setTableName(String name) {
		// Names longer than 30 characters are cut to 30; null is kept.
		table = (name == null || name.length() <= 30)? name : name.substring(0, 30);
	}

	public char getEvent() {
		return event;
	}

	public String getRuleName(){
		return this.ruleName;
	}
	
	/**
	 * E.g. a non-INSTEAD OF update with column 'A, B' gives 'UPDATE OF A, B'; an unknown event
	 * letter gives ''.
	 */
	public String getEventModifier() {
		String modifier;
		String col = getColumn();
		switch (event) {
		case 'I':
			modifier = KEYWORD_INSERT;
			break;
		case 'D':
			modifier = KEYWORD_DELETE;
			break;
		case 'U':
			modifier = KEYWORD_UPDATE
					+ ((isInsteadOf() || col.length() == 0) ? ""
							: " OF " + col);
			break;
		default:
			modifier = "";
			break;
		}
		return modifier;
	}

	public boolean isBefore() {
		return isBefore;
	}

	public boolean isRow() {
		return isRow;
	}

	public String getRowModifier() {
		return isRow() ? KEYWORD_FOR_EACH_ROW : "";
	}

	public boolean isInsteadOf() {
		return isInsteadOf;
	}

	public String getBehaviorModifier() {
		// At most one of the two parts is non-empty, giving 'INSTEAD OF', 'BEFORE' or 'AFTER'.
		return getInsteadOfModifier() + getBeforeModifier();
	}

	public String getNameSuffix() {
		return getNameSuffix(this.isInsteadOf(), this.isBefore(), this
				.getEvent(), this.isRow());
	}

	public String getColumn() {
		return column == null ? "" : column;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = (name == null || name.length() <= 30)? name : name.substring(0, 30);
	}

	/**
	 * Always accepts; PackedRuleTrigger overrides this to refuse sections it does not already
	 * hold.
	 */
	public boolean addBodySection(FeatureClassRule body) {
		this.body.put(Integer.toString((body).id), body);
		return true;
	}

	public FeatureClassRule getBodySection(int id) {
		Object v = this.body.get(Integer.toString(id));
		return (v == null) ? null : (FeatureClassRule) v;
	}

	public FeatureClassRule[] getAllBodySections() {
		Collection collection = this.body.values();
		return (FeatureClassRule[]) collection
				.toArray(new FeatureClassRule[collection.size()]);
	}

	public boolean containsBodySection(int id) {
		return this.body.containsKey(Integer.toString(id));
	}

	public boolean isBodyEmpty() {
		return this.body.isEmpty();
	}

	/**
	 * Creates or replaces the existing rule trigger in the database based
	 * on it's properties.
	 * @throws SQLException
	 */
	public void createOrReplace() throws SQLException {
		Statement stmt = null;
		// E.g. 'CREATE OR REPLACE TRIGGER T_BUR BEFORE UPDATE OF A ON T FOR EACH ROW', whose body
		// first returns early when FeatureClass.IsTriggerProcessingEnabled() is false.
		StringBuffer buf = new StringBuffer("CREATE OR REPLACE TRIGGER "
				+ getName() + " " + getBehaviorModifier() + " "
				+ getEventModifier() + " ON " + getTableName() + " "
				+ getRowModifier()
				+ " \nDECLARE\nBEGIN\n"
				+ "  IF NOT FeatureClass.IsTriggerProcessingEnabled() THEN RETURN; END IF;\n");

		FeatureClassRule[] allRules = getAllBodySections();

		// Ascending rank, so bodies run in the order forFeatureClass assigned from PRIORITY; the
		// object sort is stable, so equal ranks keep their Hashtable order.
		Arrays.sort(allRules, new Comparator() {
			public int compare(Object o1, Object o2) {
				int rank1 = ((TriggerBodySection) o1).getRank();
				int rank2 = ((TriggerBodySection) o2).getRank();
				return rank1 < rank2 ? -1 : (rank1 == rank2 ? 0 : 1);
			}

			public boolean equals(Object obj) {
				return super.equals(obj);
			}
		});

		for (int i = 0; i < allRules.length; i++) {
			buf.append("\n");
			// Each body is preceded by a call passing its section id, then its text rendered by
			// toString with its own params.
			buf.append("  FEATURE.SET_CURRENT_RULE(" + allRules[i].id + ");\n");
			buf.append(allRules[i].toString(allRules[i].getParams()));
		}

		buf.append("\nEND;");

		try {
			stmt = DbConn.getConnection().createStatement();
			stmt.execute(buf.toString());
		} catch (SQLException e) {
			// Rethrown with the full statement text and the original error code, so the failing
			// trigger source is at hand.
			throw new VeltarelSqlException(e.getMessage(), buf.toString(), e.getErrorCode());
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	private String getBeforeModifier() {
		return isInsteadOf() ? "" : (isBefore() ? KEYWORD_BEFORE : KEYWORD_AFTER);
	}

	private String getInsteadOfModifier() {
		return isInsteadOf() ? KEYWORD_INSTEAD_OF : "";
	}
}
