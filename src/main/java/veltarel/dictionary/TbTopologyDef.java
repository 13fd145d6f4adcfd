package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;

/**
 * This class tables the record of one topology definition in TB_TOPOLOGY_DEF table.
 * After retriving a record from database, users can get all its attributes.
 * The class can also be used to create a new record in database directly.
 *
 */
public class TbTopologyDef {

	public final static String TABLE_NAME = "TB_TOPOLOGY_DEF";

	/**
	 * Create a definition record, its topology must be provided first.
	 * @param topology the container topology.
	 * @param fClassId the feature class id of a spatial feature class.
	 * @param addFields additional leading and spatial or non-spatial fields
	 * which are indicated by optional stuff in the ArcTopology create topology method file.
	 * For example, AE_CABLEIDNUMBER; AE_CABLEIDNUMBER, ESRI_OID.
	 * @param addStatement additional non spacial tests in the ArcInfo file.
	 * For example,  #;  AE_CABLEIDNUMBER = 'ETNB'.
	 * @param type values out of polyandpoint, line, point,
	 * lineandpoint, nega_poly
	 */
	public static TbTopologyDef create(TbTopology topology, int fClassId, String addFields, String addStatement, String type) throws SQLException{
		TbTopologyDef result = null;
		int id = 0;

		PreparedStatement st = null;
		try {
			id = SqlHelper.getMaxID(TABLE_NAME);

			st = DbConn.getConnection().prepareStatement("insert into " + TABLE_NAME + " (id, f_class_id, " +
			      "topology_id, add_fields, add_sql_statement, " +
			      "def_type)  values (?, ?, ?, ?, ?, ?)");

			st.setInt(1, ++id);
			st.setInt(2, fClassId);
			st.setInt(3, topology.getId());
			st.setString(4, addFields);
			st.setString(5, addStatement);
			st.setString(6, type);
			st.executeUpdate();

			// newly created
			result = new TbTopologyDef(topology, id);
			result._fClassId = fClassId;
			result._addFields = addFields;
			result._addStatement = addStatement;
			result._type = type;

		} catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), "insert into " + TABLE_NAME + " (id, f_class_id, " +
			      "topology_id, add_fields, add_sql_statement, " +
			      "def_type)  values (?, ?, ?, ?, ?, ?)", e.getErrorCode());
		} finally {
			if (st != null) {
				st.close();
			}
		}

		return result;
	}

	/**
	 * group these definitions by setting their grp_id field to a new group id.
	 * @param defs not null, if empty of length 0 array, nothing will happen and
	 * -1 will be returned.
	 * @return int the new group id to which the definitions are added.
	 */
	public static int group(TbTopologyDef[] defs) throws SQLException {
		int nextGrp = -1;
		PreparedStatement st = null;
		final String sql = "UPDATE TB_TOPOLOGY_DEF SET grp_id=? WHERE id=?";
		// An empty array returns -1 without touching the database.
		if (defs.length == 0) {
		  return nextGrp;
		}

		try {
			nextGrp = SqlHelper.getMaxID(TABLE_NAME + " WHERE topology_id=" +
			                                 defs[0]._topoMeta.getId());
			// The new group is one more than the value SqlHelper.getMaxID returns for this
			// topology's rows.
			nextGrp++;

			st = DbConn.getConnection().prepareStatement(sql);
			st.setLong(1, nextGrp);

			// One update runs per definition; if one fails, the earlier ones keep their new group.
			for (int i = 0; i < defs.length; i++) {
				st.setLong(2, defs[i]._id);
				st.executeUpdate();
			}
			return nextGrp;
		} catch (SQLException e) {
		  throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		} finally {
		  if (st != null) {
		   st.close();
		  }
		}
	}

	/**
	 * Only the ids are read; the other fields are loaded on first use. An empty array is returned when
	 * the topology has no definitions.
	 */
	public static TbTopologyDef[] getDefinitions(TbTopology topo) throws SQLException {
		Statement st = null;
		ResultSet rs = null;
		Vector v = new Vector();
		int id;

		try {
			st = DbConn.getConnection().createStatement();
			rs = st.executeQuery("select id from " + TABLE_NAME +
			                     " where topology_id=" + topo.getId());

			while (rs.next()) {
				id = rs.getInt(1);
				v.add(new TbTopologyDef(topo, id));
			}

			return (TbTopologyDef[]) v.toArray(new TbTopologyDef[v.size()]);
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException se) {}
			try {
				if (st != null)
					st.close();
			} catch (SQLException se) {}
		}
	}

	/**
	 * ctor
	 * @param topoMeta the topology container of this definition.
	 * @param id the definition id in the table.
	 */
	public TbTopologyDef(TbTopology topoMeta, int id) {
		_topoMeta = topoMeta;
		_id = id;
	}

	/**
	 * Delete itself from the persistant database table.
	 * @throws SQLException if any error occurs.
	 */
	public void delete() throws SQLException {
		final String sql = "delete from " + TABLE_NAME + " where id=";

		Statement st = null;

		try {
			st = DbConn.getConnection().createStatement();
			st.executeUpdate(sql + _id);
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (SQLException se) {
			}
		}
	}

	public int getId() {
		return _id;
	}

	public TbTopology getContainer() {
		return _topoMeta;
	}

	public String getType() throws SQLException {
		lazyLoad();
		return _type;
	}

	public int getFeatureClassId() throws SQLException {
		lazyLoad();
		return _fClassId;
	}

	/**
	 * @return a semicolon separated list of <b>name;name</b> representing the
	 * fields with the same name to be addded into each buffers and the result line
	 * and polygon layers.
	 */
	public String getAddFields() throws SQLException {
		lazyLoad();
		return _addFields;
	}

	/**
	 * @return a semicolon separated list of <b>test;test</b> representing the
	 * statements to be added to the definition WHERE clauses.
	 */
	public String getAddStatement() throws SQLException {
		lazyLoad();
		return _addStatement;
	}

	/**
	 * @return a String object representing the number of resistance per unit length
	 * of the line included in the definition.
	 */
	public String getResistance() throws SQLException {
		lazyLoad();
		return _resistance;
	}


	private void lazyLoad() throws SQLException {
		if (!_isLoaded) {
			PreparedStatement st = DbConn.getConnection().prepareStatement("select f_class_id, add_fields, " +
			      "add_sql_statement, def_type, resistance_statement from " + TABLE_NAME + " where id=?");
			try {
				st.setInt(1, _id);
				ResultSet rs = st.executeQuery();
				if (rs.next()) {
					_fClassId = rs.getInt(1);
					_addFields = rs.getString(2);
					_addStatement = rs.getString(3);
					_type = rs.getString(4);
					_resistance = rs.getString(5);
					_isLoaded = true;
				}
				rs.close();
			} finally {
				st.close();
			}
		}
	}

	/////////////// instance data members /////////////////////

  	private int _id;
  	private int _fClassId;
  	private String _addFields;
  	private String _addStatement; // SQL based selection expressions
  	private String _resistance;
  	private String _type;

  	// when ctor is called, this field is false.
  	private boolean _isLoaded = false;

  	// can not be changed once set.
  	private TbTopology _topoMeta;
}
