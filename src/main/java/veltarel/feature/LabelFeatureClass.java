package veltarel.feature;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import veltarel.dictionary.TbLabelDef;
import veltarel.dictionary.TbLabels;
import veltarel.dictionary.TbRelations;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.VeltarelException;

/**
 * Business class for equipping and managing feature classes with labels.
 */
public class LabelFeatureClass extends FeatureClass {
	/**
	 * Creates a new label feature class object.
	 * 
	 * @param template
	 *            The feature class template object for this label object.
	 */
	public LabelFeatureClass(FeatureClassTemplate template) throws SQLException, VeltarelException {
		super(template);
	}

	/**
	 * Adds a target feature class to the feature class.
	 * 
	 * @param afc
	 *            The target feature class to add to the label feature class.
	 */
	private void addTarget(AbstractFeatureClass afc) throws SQLException, VeltarelException {
		// A virtual label class is never registered. It gets no relation to the target and no
		// label triggers. Otherwise the label is registered first, then the "D" relation from the
		// target's FID to this class's FID_PARENT is inserted, and the target's label triggers are
		// refreshed last.
		if (_isVirtual) {
			return;
		}
		// adding target feature class name and target id to tb_labels
		TbLabels.registerLabel(this, afc);
		// inserting the relation
		TbRelations.insertRelation(afc.getName(), "FID", getName(), "FID_PARENT", "D");
		// invoking the refresh label triggers method to create respective
		// triggers for the labels
		afc.refreshLabelTriggers();
	}

	/**
	 * Each call makes a new LabelFeature for the given fid in this class.
	 */
	public Feature getFeature(long fid) {
		return new LabelFeature(this, fid);
	}

	/**
	 * Returns the list of target ids associated with the feature class.
	 */
	private List getAllTargetIds() throws SQLException {
		return getAllTargetNamesIds(false);
	}

	/**
	 * Returns the list of target names or ids associated with the feature
	 * class.
	 * 
	 * @param name
	 *            Determines whether a list of names or a list of ids are
	 *            returned.
	 */
	private List getAllTargetNamesIds(boolean name) throws SQLException {
		// One row per parent class that this label class targets, joined through tb_label on this
		// class's id.
		String query = "select d.f_class_name, d.f_class_id from tb_dictionary d, tb_label l "
				+ " where d.f_class_id = l.parent_f_class_id and l.tbl_f_class_id = "
				+ "?";
		PreparedStatement st = null;
		ResultSet rs = null;

		// Ids are added as Integer, which getAllTargets casts back.
		List v = new ArrayList();
		try {
			st = DbConn.getConnection().prepareStatement(query.toString());
			st.setInt(1, getId());
			rs = st.executeQuery();
			while (rs.next()) {
				if (name)
					v.add(rs.getString(1));
				else
					v.add(new Integer(rs.getInt(2)));

			}
		} finally {
			// The result set is closed before its statement. Either may be null if preparing or
			// executing failed.
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
		return v;
	}

	/**
	 * Returns the list of all parent class feature classes.
	 */
	private AbstractFeatureClass[] getAllTargets() throws SQLException, VeltarelException {
		int count = 0;
		List v = getAllTargetIds();
		// The array has one slot per target id. With no targets it is empty and callers loop zero
		// times.
		AbstractFeatureClass afc[] = new AbstractFeatureClass[v.size()];
		if (!v.isEmpty()) {
			for (Iterator iter = v.iterator(); iter.hasNext();) {
				afc[count++] = AbstractFeatureClass.forId(((Integer) iter.next()).intValue());
			}
		}
		return afc;
	}

	/**
	 * Updates the label text of all the labels attached to the feature class.
	 */

	public void updateAllLabels() throws VeltarelSqlException, SQLException {
		PreparedStatement query = null;
		String sql = "";
		String updateStatement = "";
		try {
			TbLabels tbLabels = new TbLabels();
			tbLabels.getAllLabelAttributes(getId());
			// Nothing runs unless both lists have entries. Ids and SQL statements are paired by
			// position, and the loop stops at the shorter list.
			if (!(tbLabels._listID.isEmpty() || tbLabels._listSQLStatement.isEmpty())) {
				Iterator iterSQL = tbLabels._listSQLStatement.iterator();
				Iterator iterID = tbLabels._listID.iterator();
				int i = 0;
				while (iterID.hasNext() && iterSQL.hasNext()) {
					sql = (String) iterSQL.next();
					// The id is parsed from its text, so any element whose string form is an int
					// is accepted.
					i = Integer.parseInt(iterID.next().toString());
					// replaces the placeholder with l.fid_parent in SQL
					// statement
					sql = TbLabelDef.replaceSqlStatementPlaceholder(sql, "l.fid_parent");
					// The placeholder becomes l.fid_parent. Each definition's subquery is then
					// evaluated per label row for that row's parent feature, and only rows of
					// definition i are updated.
					updateStatement = "update " + getName() + " l " + "set l.label_text = (" + sql + " ) "
							+ "where l.label_def_id = ?";
					if (query != null)
						query.close();
					query = DbConn.getConnection().prepareStatement(updateStatement);
					query.setInt(1, i);
					query.execute();
				}
			}
		} catch (SQLException e) {
			// The SQL reported is the last definition statement reached, which points to the
			// failing label definition.
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		} finally {
			if (query != null)
				query.close();
		}
	}

	protected void init() throws SQLException {
		super.init();
	}

	/**
	 * The base class is deployed before the parent is added as a target. The alignment columns get
	 * "L" relations to the lookup tables.
	 */
	protected void deployInVeltarel() throws SQLException, VeltarelException {
		super.deployInVeltarel();
		addTarget(getParentClass());
		// Label information stored in tb_relation
		TbRelations.insertRelation("TB_Hor_Alignment_TBD", "short_value", getName(), "horizontal_alignment", "L");
		TbRelations.insertRelation("TB_Ver_Alignment_TBD", "short_value", getName(), "vertical_alignment", "L");

	}

	/**
	 * Deletes a label feature class.
	 */
	public void drop() throws SQLException, VeltarelException {
		// Label triggers are dropped and the parent's trigger is regenerated. Then the tb_labels
		// entries are deleted, all before the class itself is dropped by super.drop().
		AbstractFeatureClass afc[] = getAllTargets();
		for (int i = 0; i < afc.length; i++) {
			afc[i].dropLabelTriggers();
		}
		AbstractFeatureClass afcParent = getParentClass();
		// updates the trigger of the parent feature class
		if (afcParent != null) {
			FeatureClassFactory.updateFeatureClassTrigger(afcParent.getName());
		}
		TbLabels.deleteFor(this);
		super.drop();
	}
}
