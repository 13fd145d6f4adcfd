/*
 * Merges several RuleTriggers on one table into a single trigger whose event clause ORs the
 * members' clauses and whose UPDATE OF list joins the columns of update members. The constructor
 * copies timing, row level, name and table from the first trigger but takes none of its bodies.
 * addTrigger admits a trigger only if every one of its body sections can be added. Body sections
 * are taken only while no member is stored, so the first trigger added supplies the body and later
 * ones must reuse those same section ids.
 */
package veltarel.feature.rule;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Specialization of RuleTrigger that acts as a container to collect multiple RuleTrigger's 
 * for an aClass.
 *
 */
public class PackedRuleTrigger extends RuleTrigger {

	/**
	 * Members keyed by name suffix plus column, so getAllTriggers returns them in Hashtable order,
	 * not insertion order.
	 */
	private Hashtable triggers = new Hashtable();
	/**
	 * Column strings of update members, stored as both key and value so each distinct string
	 * appears once.
	 */
	private Hashtable updateCols = new Hashtable();

	public PackedRuleTrigger(RuleTrigger first) {
		super(null, first.isInsteadOf(), first.isBefore(), first.getEvent(),
				first.isRow(), null);
		setName(first.getName());
		setTableName(first.getTableName());
		// INSTEAD OF updates are skipped here; their column is always null in RuleTrigger anyway.
		if (first.getEvent() == 'U' && !first.isInsteadOf()) {
			String col = first.getColumn();
			updateCols.put(col, col);
		}
	}

	/**
	 * With zero or several members the result is '*'.
	 */
	public char getEvent() {
		return (triggers.size() == 1) ? ((RuleTrigger) triggers.elements()
				.nextElement()).getEvent() : '*';
	}

	public String getEventModifier() {
		StringBuffer sb = new StringBuffer();
		RuleTrigger[] allRules = getAllTriggers();
		for (int i = 0; i < allRules.length; i++) {
			// E.g. members 'INSERT' and 'UPDATE OF A' give 'INSERT OR UPDATE OF A'.
			sb.append(((sb.length() != 0) ? " OR " : "")
					+ allRules[i].getEventModifier());
		}
		return sb.toString();
	}

	public String getColumn() {
		StringBuffer sb = new StringBuffer("");
		Collection cv = updateCols.values();
		String[] cols = (String[]) cv.toArray(new String[cv.size()]);
		for (int i = 0; i < cols.length; i++)
			sb.append(((i > 0) ? ", " : "") + cols[i]);
		return sb.toString();
	}

	/**
	 * The result tells whether a section with this id is in the body, so a trigger with an unseen
	 * section is refused once a member exists.
	 */
	public boolean addBodySection(FeatureClassRule body) {
		if (triggers.isEmpty()) {
			super.addBodySection(body);
		}
		return containsBodySection(body.id);
	}

	public boolean addTrigger(RuleTrigger trigger) {
		FeatureClassRule[] members = trigger.getAllBodySections();
		for (int i = 0; i < members.length; i++) {
			if (!addBodySection(members[i])) {
				return false;
			}
		}
		// Unlike the constructor, this does not exclude INSTEAD OF updates; their column is the
		// empty string.
		if (trigger.getEvent() == 'U') {
			String col = trigger.getColumn();
			updateCols.put(col, col);
		}
		// E.g. suffix 'BUR' with column 'A' gives key 'BURA'; a trigger with an equal key replaces
		// the stored one.
		triggers.put(trigger.getNameSuffix() + trigger.getColumn(), trigger);
		return true;
	}

	public RuleTrigger[] getAllTriggers() {
		Collection cv = triggers.values();
		return (RuleTrigger[]) cv.toArray(new RuleTrigger[cv.size()]);
	}
}
