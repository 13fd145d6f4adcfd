package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelExceptionCode;

/**
 * This class tables the record of one topology in TB_TOPOLOGY table.
 * After retriving a record from database, users can get all its attributes.
 * The class can also be used to create a new record in database directly.
 */
public class TbTopology {

	public final static String TABLE_NAME = "TB_TOPOLOGY";

	/**
	 * The possible value that _type should be.
	 */
	public final static String TOPOLOGY_TYPE_AREA = "A";
	/**
	 * The possible value that _type should be.
	 */
	public final static String TOPOLOGY_TYPE_NETWORK = "N";
	
	
	/**
	 * Create a new record in TB_TOPOLOGY table, other data users intend to insert
	 * can be changed later by creating an object and call its update methods.
	 * @param name the name of the new topology, required
	 * @param type specifying whether the topology contains only
	 * feature classes of POLYGON or LINE.
	 * @param pointSnap
	 * @param spatialTolerance
	 * @param arcLinearize
	 * @param polyLinearize
	 * @return a new created TbTopology object
	 */
	public static TbTopology create(String name, String type, double pointSnap, double spatialTolerance, double arcLinearize, double polyLinearize)
		throws VeltarelSqlException{
			
		TbTopology result = null;

		PreparedStatement st = null;
		int id = 0;
		final String sql = "insert into " + TABLE_NAME + " (id, name, type, point_snap, spatial_tolerance, " +
			      "arc_linearize, poly_linearize)  values (?, ?, ?, ?, ?, ?, ?)";

		try {
			id = SqlHelper.getMaxID(TABLE_NAME);
			st = DbConn.getConnection().prepareStatement(sql);

			st.setInt(1, ++id);
			st.setString(2, name);
			st.setString(3, type);
			st.setDouble(4, pointSnap);
			st.setDouble(5, spatialTolerance);
			st.setDouble(6, arcLinearize);
			st.setDouble(7, polyLinearize);
			st.executeUpdate();
			// newly added
			result = new TbTopology(id);
			result._name = name;
			result._type = type;
			result._pointSnap = pointSnap;
			result._spatial = spatialTolerance;
			result._arcLinearize = arcLinearize;
			result._polyLinearize = polyLinearize;
			result._isLoaded = true;
			
		} catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException se) {}
		}
		
		return result;
	}

	/**
	 * Creates a topology object for the given id, its data is loaded lazily.
	 * @param id
	 */
	public TbTopology(int id) {
		_id = id;
	}

	/**
	 * Find a record whose name field equals <var>name</var>.
	 * @param name the para will be transformed to uppercase before applied.
	 * @return a TbTopology object corresponding to the found record or a void object.
	 * If a void object is returned, the _id field is -1. All other data fields in this void
	 * object should not be accessed, rather, create() method should be called to create
	 * a nonvoid one. If successful, create() will return a nonvoid one.
	 */
	public static TbTopology forName(String name) throws SQLException{
		// The id starts at -1 and stays -1 when no row matches. Any getter on that object then
		// tries to load id -1.
		TbTopology result = new TbTopology(-1);
		// Single quotes are doubled because the name is inlined into the SQL text. A null name
		// throws NullPointerException.
		result.load("upper(name)=\'" + name.trim().toUpperCase().replace("'", "''") + "\'");
		return result;
	}

	/**
	 * Delete this topology from database TB_TOPOLOGY table and all its definitions
	 * in TB_TOPOLOGY_DEF.
	 * The definitions are read again from the database and deleted first,
	 * then the topology itself is deleted.
	 * @throws SQLException if database access error occurs.
	 */
	public void delete() throws SQLException {
		final String sql = "delete from " + TABLE_NAME + " where id=";

		Statement st = null;

		TbTopologyDef[] defs = getDefinitions();
		for (int i = 0; i < defs.length; i++)
			defs[i].delete();

		try {
			st = DbConn.getConnection().createStatement();
			st.executeUpdate(sql + _id);
		} finally {
			try {
				if (st != null)
					st.close();
			} catch (SQLException se) {}
		}

	}

	/**
	 * This method allows updating all the values of the corresponding row in database TB_TOPOLOGY table.
	 * Exceptions are thrown as in the others to assist detecting the tool level errors.
	 * @param pointSnap
	 * @param spatialTolerance
	 * @param arcLinearize
	 * @param polyLinearize
	 * @throws VeltarelSqlException
	 */
	public void update(double pointSnap, double spatialTolerance, double arcLinearize, double polyLinearize) throws VeltarelSqlException {
		PreparedStatement st = null;
			try {
			st = DbConn.getConnection().prepareStatement("update " + TABLE_NAME + " set " +
			      " point_snap = ?, spatial_tolerance = ?, " +
			      " arc_linearize = ?, poly_linearize = ? " +
			      " where id = ?");

		st.setDouble(1, pointSnap);
		st.setDouble(2, spatialTolerance);
		st.setDouble(3, arcLinearize);
		st.setDouble(4, polyLinearize);
		st.setInt(5, _id);
		st.executeUpdate();
		_isLoaded = false;
			
   		} catch (SQLException e) {
			throw new VeltarelSqlException(e.getMessage(), "update " + TABLE_NAME + " set " +
			      " point_snap = ?, spatial_tolerance = ?, " +
			      " arc_linearize = ?, poly_linearize = ? " +
			      " where id = ?", e.getErrorCode());

		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} catch (SQLException se) {}
		}
	}
	
	public int getId() {
		return _id;
	}
	public String getName() throws SQLException {
		lazyLoad();
		return _name;
	}
	/**
	 * @return the type field of this object, it is one of the following:<br>
	 * TOPOLOGY_TYPE_NETWORK = "N", TOPOLOGY_TYPE_AREA = "A"
	 */
	public String getType() throws SQLException {
		lazyLoad();
		return _type;
	}
	public double getPointSnap() throws SQLException {
		lazyLoad();
		return _pointSnap;
	}
	public double getSpatialTolerance() throws SQLException {
		lazyLoad();
		return _spatial;
	}
	public double getArcLinearize() throws SQLException {
		lazyLoad();
		return _arcLinearize;
	}
	public double getPolyLinearize() throws SQLException {
		lazyLoad();
		return _polyLinearize;
	}

	public boolean isInitialized() throws SQLException {
		lazyLoad();
		return _isInitialized;
	}

	/**
	 * Read from TB_TOPOLOGY_DEF into the cached array
	 * a list of all the definitions included in this
	 * topology object such that the returned array is the latest.
	 * @return the up-to-date array of this topology defintions.
	 */
	public TbTopologyDef[] getDefinitions() throws SQLException {
		// _isLoadedDef is never set to true here, so every call reads the definitions again.
		if (!_isLoadedDef) _defs = TbTopologyDef.getDefinitions(this);
		return _defs;
	}
	/**
	 * get the definitions of this topology object whose type
	 * matches <var>type</var>, ignoring case.
	 * @return the up-to-date array of the matching topology defintions.
	 */
	public TbTopologyDef[] getDefinitions(String type) throws SQLException {
		String[] types = new String[1];
		types[0] = type;
		return getDefinitions(types);
	}
	/**
	 * get the definitions of this topology object whose type
	 * matches one of <var>type</var>, ignoring case.
	 * @return the up-to-date array of the matching topology defintions.
	 */
	public TbTopologyDef[] getDefinitions(String[] type) throws SQLException {
		TbTopologyDef[] defs = getDefinitions();
		Vector v = new Vector();
		for (int k = 0; k < type.length; k++)
			for (int i = 0; i < defs.length; i++)
				if (defs[i].getType().equalsIgnoreCase(type[k]))
					v.add(defs[i]);
		return (TbTopologyDef[]) v.toArray(new TbTopologyDef[v.size()]);
	}

	private void lazyLoad() throws SQLException {
		if (!_isLoaded) {
			load("id=" + _id);

			// Still unloaded means no row has this id, which is reported as an unchecked
			// exception.
			if (!_isLoaded) {
				throw new RuntimeException(VeltarelExceptionCode.getErrorMessage(VeltarelExceptionCode.NO_ENTRY_TB_TOPOLOGY));
			}
		}
	}

	private void load(String where) throws SQLException {
		final String sql = "select id, name, point_snap, spatial_tolerance, arc_linearize, " +
			   "poly_linearize, initialized, type from "
			   + TABLE_NAME + " where " ;

		Statement st = null;
		ResultSet rs = null;

		// An empty filter selects the whole table, and only the first row returned is used.
		if (where == null || where.length() == 0)
			where = "1=1";

		try {
			st = DbConn.getConnection().createStatement();
			rs = st.executeQuery(sql + where);

			if (rs.next()) {
				// The id is overwritten from the row, which is how forName learns the id.
				_id = rs.getInt(1);
				_name = rs.getString(2);
				_pointSnap = rs.getDouble(3);
				_spatial = rs.getDouble(4);
				_arcLinearize = rs.getDouble(5);
				_polyLinearize = rs.getDouble(6);
				// Any non-zero value in the initialized column counts as true.
				_isInitialized = (rs.getInt(7) != 0);
				_type = rs.getString(8);

				_isLoaded = true;
			}
		} finally {
			if (rs != null)
				rs.close();
			if (st != null)
				st.close();
		}
	}


	// id field, this is the only key field.
	// should not be changed once key number is defined.
	private int _id;

	// name of the topology
	private String _name;

	// see corresponding method
	private String _type;

	// point snap tolerance
	private double _pointSnap;

	// spatial tolerance
	private double _spatial;

	private double _arcLinearize;

	private double _polyLinearize;

	// See corresponding method
	private boolean _isInitialized;

	private boolean _isLoaded = false;
	private boolean _isLoadedDef = false;
	private TbTopologyDef[] _defs = new TbTopologyDef[0];

}
