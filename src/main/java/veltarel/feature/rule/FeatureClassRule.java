package veltarel.feature.rule;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;

import veltarel.feature.AbstractFeatureClass;
import veltarel.util.DbConn;

/**	
 * Holds the definition of a single FeatureClass-rule bound to an abstract FeatureClass.
 * 
 */
public class FeatureClassRule extends TriggerBodySection {
	
	/**
	 * Param tokens marking where in the trigger body the parameter
	 * values are placed.
	 */
	public static final String P1 = "%P1";
	public static final String P2 = "%P2";
	public static final String P3 = "%P3";
	public static final String P4 = "%P4";
	public static final String P5 = "%P5";
	public static final String P6 = "%P6";
	public static final String P7 = "%P7";
	public static final String P8 = "%P8";
	public static final String P9 = "%P9";
	public static final String P10 = "%P10";
	
	private String column;
	private Integer requiredId;
	private boolean isRow;
	
	private AbstractFeatureClass fClass; //parent aClass that this rule binds to
	private Integer ruleBaseId;	//the definition the rule instance is based on
	
	/**
	 * Keyed by the event code itself, so recording the same event twice keeps a single entry.
	 */
	private Hashtable allEvents = new Hashtable(); //keeps all fired events associated with this rule 
	/**
	 * Ten slots, one for each token %P1 to %P10; slots with no value stay null.
	 */
	private String[] params = new String[10];
	private String ruleName;
	
	/**
	 * Constructs the binder-class between this rule and the corresponding aClass.
	 * 
	 * @param ruleCfgId id of the rule base entry, may be null
	 * @param aClass 
	 * @param aRule the trigger body section this rule is built from
	 */
	public FeatureClassRule (Integer ruleCfgId, AbstractFeatureClass aClass, TriggerBodySection aRule){
		super(aRule.id, aRule.body);
		ruleBaseId = ruleCfgId;
		fClass = aClass;
		setRank(aRule.getRank());
	}
		
	public AbstractFeatureClass getFeatureClass(){
		return fClass;
	}

	/**
	 * Returns a copy, so changes by the caller do not reach the stored slots.
	 */
	public String[] getParams() {
		String[] copy = new String[params.length];
		for(int i = 0; i < copy.length; i++){
			copy[i] = params[i];
		}
		return copy;
	}

	/**
	 * Takes at most ten values and nulls every slot past the given array; for example, three
	 * values leave slots 3 to 9 null. The array must not be null.
	 */
	public void setParams(String[] params) {
		for(int i = 0; i < Math.min(this.params.length, params.length); i++){
			this.params[i] = params[i];
		}
		for(int i = Math.min(this.params.length, params.length); i < this.params.length; i ++){
			this.params[i] = null;
		}
	}
	
	public String[] getEvents(){
		Collection cv = allEvents.values();
		return (String[]) cv.toArray(new String[cv.size()]);
	}
	
	/**
	 * The code is "B" or "A" followed by the event character; before insert gives "BI".
	 */
	public void addEvent(boolean before, char event){
		String s = (before? "B" : "A") + event;
		allEvents.put(s, s);
	}
	
	public Integer getRequires(){
		return requiredId;
	}
	
	public void setRequires(Integer requiredId){
		this.requiredId = requiredId;
	}
	
	public String getColumn(){
		// A null column reads as "", so callers can compare it without a null check.
		return column == null? "" : column;
	}

	public void setColumn(String column){
		this.column = column;
	}
	
	/**
	 * @return Id of the rule-definition that this rule represents.
	 */
	public Integer getThumbId() {
		return ruleBaseId;
	}

	public boolean isRow() {
		return isRow;
	}

	public void setRow(boolean isRow) {
		this.isRow = isRow;
	}
	
	public void setName(String name){
		this.ruleName = name;
	}
	
	public String getName(){
		return this.ruleName;
	}
	
	/**
	 * Deletes this rule from the tb_rule_base table.
	 */
	public void drop() throws SQLException {
		// Without a rule base id nothing is deleted and no statement is opened.
		String sql = "DELETE FROM TB_RULE_BASE WHERE id=?";
		PreparedStatement stmt = null;

		try {
			if (ruleBaseId != null) {
				stmt = DbConn.getConnection().prepareStatement(sql);
				stmt.setInt(1, ruleBaseId.intValue());
				stmt.execute();
			}
		} finally {
			// A failure while closing is ignored, so it cannot replace an exception thrown by
			// execute.
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
			}
		}
	}
	
	public String toString(){
		return toString(this.params);
	}
}
