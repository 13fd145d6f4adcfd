/*
 * Base for rule definitions built in code: a subclass appends RuleTriggers carrying body sections
 * and registers parameters, and refreshDefinition writes them to the definition and parameter
 * tables. concretize flattens the trigger chain into one FeatureClassRule per body id, merging the
 * events, column and row flag of every trigger holding that body. It also links each body to the
 * first body of the next trigger in the chain. Definition and parameter rows are written by trying
 * an update first and inserting only when no row matched.
 */
package veltarel.feature.rule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.SqlExecuter;
import veltarel.util.DbConn;

/**
 * Defines a template for implementing VeltaRel-standardized rules.
 *
 */
public abstract class StandardRule {

	/**
	 * Rule definition id, also used as the group id when isGroup is set.
	 */
	public final int id;
	public final String desc;
	public final String name;
	public final boolean isGroup;
	
	/**
	 * Order matters: concretize uses each trigger's successor to set requirements.
	 */
	private Vector trgChain;
	private List ruleParams;
	
	public StandardRule(int id, String desc, String name, boolean isGroup){
		this.trgChain = new Vector();
		this.ruleParams = new ArrayList();
		this.id = id;
		this.desc = desc;
		this.name = name;
		this.isGroup = isGroup;
	}
	
	/**
	 * @return The trigger chain that this standard rule class defines.
	 */
	public RuleTrigger[] getTriggerChain(){
		return (RuleTrigger[]) this.trgChain.toArray(new RuleTrigger[this.trgChain.size()]);
	}
	
	/**
	 * Appends a new trigger to the chain of triggers to associate with a rule.
	 * @param trigger
	 */
	public void append(RuleTrigger trigger){
		trgChain.add(trigger);
	}
	
	/**
	 * Adds the rule definition defined by this class to the database or updates
	 * an existing definition.
	 * @throws SQLException
	 */
	public void refreshDefinition() throws SQLException {
		//do not refresh a definition that has an assembly
		String checkSql = "select 1 from tb_rule_def where id = ? and not assembly is null";
		PreparedStatement checkStmt = null;
		ResultSet rs = null;
		try{
			checkStmt = DbConn.getConnection().prepareStatement(checkSql);
			checkStmt.setInt(1, this.id);
			rs = checkStmt.executeQuery();
			// A definition that has an assembly is left untouched, parameters included.
			if(rs.next()) return;
		}finally{
			if(checkStmt != null) checkStmt.close();
			if(rs != null) rs.close();
		}
		
		// Statements for updating or inserting definitions and parameters,
		// each closed right after use.
		PreparedStatement defUpdate = null;
		PreparedStatement defInsert = null;
		PreparedStatement paramUpdate = null;
		PreparedStatement paramInsert = null;
		
		if(this.isGroup){
			// Unlike the definition rows below, the group row is inserted without first trying an
			// update.
			SqlExecuter.executeSqlBind("insert into tb_rule_group (id, name) values ("
					+ this.id + ", ? )", new String[]{this.name}, 1);
		}
		
		String updateSql = "UPDATE TB_RULE_DEF  "
				+ "SET trigger_text=?, execute_column=?, description=?, is_row=?, "
				+ "name=?, BI = ?, BU = ?, BD = ?, AI = ? , AU = ?, AD = ?, "
				+ "IS_SYSTEM = 1, rule_group_id = ?, default_priority = ?  WHERE id=?";
		
		String insertSql = "INSERT INTO TB_RULE_DEF  "
				+ "(trigger_text, execute_column, description, is_row, "
				+ "name,BI,BU,BD,AI,AU,AD, rule_group_id, default_priority, IS_SYSTEM, id)"
				+ "  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,1,?)";
		
		String updateParamSql = "update tb_rule_param set name = ?, default_value = ? "
				+ "where position = ? and rule_def_id = ?";
		
		String insertParamSql = "insert into tb_rule_param (id, rule_def_id,name, default_value,position) "
				+ "values (tb_rule_param_s.nextval, ?,?, ?,?)";
		
		// A null caller means the stored definitions carry no feature class.
		FeatureClassRule[] rules = concretize(null); //obtain the def. to use
		try{
			defUpdate = DbConn.getConnection().prepareStatement(updateSql);
			defInsert = DbConn.getConnection().prepareStatement(insertSql);
			
			for (int i = 0; i < rules.length; i++){
				setParameters(defUpdate, rules[i]);
				int updateCount = defUpdate.executeUpdate();
				// A zero update count means no row has this id, so the same values are bound into
				// the insert.
				if(updateCount == 0){
					setParameters(defInsert, rules[i]);
					defInsert.executeUpdate();
				}
			}
		}finally{
			if(defUpdate != null) defUpdate.close();
			if(defInsert != null) defInsert.close();
		}
		
		try{
			paramUpdate = DbConn.getConnection().prepareStatement(updateParamSql);
			paramInsert = DbConn.getConnection().prepareStatement(insertParamSql);
			
			// Each parameter is matched by position and definition id; a miss inserts it with an
			// id drawn from the sequence.
			Iterator it = this.ruleParams.iterator();
			while(it.hasNext()){
				StandardRuleParam p = (StandardRuleParam) it.next();
				paramUpdate.setString(1, p._name);
				paramUpdate.setString(2, p._defaultValue);
				paramUpdate.setInt(3, p._position);
				paramUpdate.setInt(4, p._ruleDefID);
				int updateCount = paramUpdate.executeUpdate();
				
				if(updateCount == 0){
					paramInsert.setInt(1, p._ruleDefID);
					paramInsert.setString(2, p._name);
					paramInsert.setString(3, p._defaultValue);
					paramInsert.setInt(4, p._position);
					paramInsert.execute();
				}
			}
		}finally{
			if(paramUpdate != null) paramUpdate.close();
			if(paramInsert != null) paramInsert.close();
		}
		
	}
	
	/**
	 * Builds the rule definitions from the trigger chain of this class.
	 * @param caller the aClass that the rule user wants to associate this rule with
	 * @return the definition as it should be defined for the given aClass
	 */
	protected FeatureClassRule[] concretize(AbstractFeatureClass caller){
		// Keyed by body id string, so a body shared by several triggers becomes one rule that
		// gathers all their events.
		Hashtable rules = new Hashtable();
		String key;
		RuleTrigger[] triggers = getTriggerChain();
		for (int i = 0; i < triggers.length; i++){
			FeatureClassRule[] fRules = triggers[i].getAllBodySections();
			for (int j = 0; j < fRules.length; j++){
				FeatureClassRule tmp = fRules[j];
				key = Integer.toString(tmp.id);
				FeatureClassRule current;
				if (rules.containsKey(key)){
					current = (FeatureClassRule) rules.get(key);
				}else{
					current = new FeatureClassRule(null, caller, tmp);
				}
				// E.g. chain T1 holding body 5, then T2 holding body 7: rule 5 requires 7; the
				// last trigger links nothing, and a body is never linked to itself.
				RuleTrigger next = (i + 1 < triggers.length) ? triggers[i + 1] : null;
				if(next != null){
					FeatureClassRule[] nextRules = next.getAllBodySections();
					if(nextRules.length > 0 && nextRules[0].id != tmp.id)
						current.setRequires(new Integer(nextRules[0].id)); //defines rules that should be set before this one
				}
				// An empty column keeps any column set by an earlier trigger; a non-empty one
				// overwrites it.
				String col = triggers[i].getColumn();
				if (!"".equalsIgnoreCase(col))
					current.setColumn(col);
				// Row flag, params and name are overwritten by each later trigger holding the same
				// body, so the last one wins.
				current.setRow(triggers[i].isRow());
				// E.g. BEFORE UPDATE adds 'BU'; an INSTEAD OF trigger has before false, so it adds
				// an 'A' code.
				current.addEvent(triggers[i].isBefore(), triggers[i].getEvent());
				current.setParams(tmp.getParams());
				current.setName(triggers[i].getRuleName());
				rules.put(key, current);
			}
		}
		Collection cv = rules.values();
		return (FeatureClassRule[]) cv.toArray(new FeatureClassRule[cv.size()]);
	}
	
	/**
	 * Binds the 14 placeholders that updateSql and insertSql share in the same order, with the id
	 * last.
	 */
	private void setParameters(PreparedStatement stmt, FeatureClassRule rule) throws SQLException {
		String col;
		int i;
		String[] events;
		
		stmt.setString(1, rule.body);
		col = rule.getColumn();
		if("".equalsIgnoreCase(col)){
			stmt.setNull(2, Types.VARCHAR);
		}else{
			stmt.setString(2, col);
		}
		stmt.setString(3, this.desc);
		stmt.setInt(4, rule.isRow() ? 1 : 0);
		// A null rule name falls back to this class's name.
		stmt.setString(5, rule.getName() == null ? this.name : rule.getName());
		events = rule.getEvents();
		
		stmt.setInt(6, 0); // BI
		stmt.setInt(7, 0); // BU
		stmt.setInt(8, 0); // BD
		stmt.setInt(9, 0); // AI
		stmt.setInt(10, 0); // AU
		stmt.setInt(11, 0); // AD
		// All six flags start at 0, and each event code present sets its own flag to 1.
		for (i = 0; i < events.length; i++){
			if(events[i].compareTo("BI") == 0) stmt.setInt(6, 1); // BI
			if(events[i].compareTo("BU") == 0) stmt.setInt(7, 1); // BU
			if(events[i].compareTo("BD") == 0) stmt.setInt(8, 1); // BD
			if(events[i].compareTo("AI") == 0) stmt.setInt(9, 1); // AI
			if(events[i].compareTo("AU") == 0) stmt.setInt(10, 1); // AU
			if(events[i].compareTo("AD") == 0) stmt.setInt(11, 1); // AD
		}
		
		// Group rules point to their own id as group; the rest get NULL.
		if (this.isGroup){
			stmt.setInt(12, this.id);
		}else{
			stmt.setNull(12, Types.INTEGER);
		}
		// The rank comes from the section, copied by the FeatureClassRule constructor.
		stmt.setInt(13, rule.getRank());
		stmt.setInt(14, rule.id);
	}

	protected void setRuleParameters(String name, String defaultValue, int position, int ruleDefId){
		this.ruleParams.add(new StandardRuleParam(defaultValue, name, position, ruleDefId));
	}
	
	class StandardRuleParam{
		protected String _name;
		protected String _defaultValue;
		protected int _position;
		protected int _ruleDefID;
		
		/**
		 * The default value comes before the name here, the reverse of setRuleParameters.
		 */
		protected StandardRuleParam(String defaultValue, String name, int position, int ruleDefId){
			this._defaultValue = defaultValue;
			this._name = name;
			this._position = position;
			this._ruleDefID = ruleDefId;
		}
	}
}
