/*
 * Keeps one spatial metadata row in fields and writes it through DbConn's connection. The values
 * come either from a feature class in the constructor or from text and numbers in init. insert,
 * delete and refreshMetaData then use the upper-cased table and column as the row's key.
 * updateColumn changes that key both in the database and in _column, then gives observers a
 * statement text built from the old and new names so the rename can be reversed.
 */
package veltarel.spatial;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Observable;

import veltarel.feature.FeatureClass;
import veltarel.feature.FeatureTypeException;
import veltarel.feature.table.FeatureTable;
import veltarel.util.DbConn;
import veltarel.util.converter.ConverterUndo;

/**
 * One row of USER_SDO_GEOM_METADATA: table, geometry column, the X, Y (and Z when the
 * dimension is 3) bounds with the tolerance, and the srid (0 is written as NULL).
 * updateColumn notifies the observers with the statement that undoes it.
 */
public class SdoMetadata extends Observable {
	private String _table;
	private String _column;
	/**
	 * Only the value 3 adds the Z element; any other value writes X and Y only.
	 */
	private int _dimensions;
	private double _tolerance;
	/**
	 * 0 stands for no srid and is written as SQL NULL by insert.
	 */
	private int _srid;
	private double _maxX, _maxY, _maxZ;
	private double _minX, _minY, _minZ;

	/**
	 * Takes the values of fc. The geometry column name is read now, so a column renamed later
	 * is still found by updateColumn. With null the values are set by init.
	 */
	public SdoMetadata(FeatureClass fc) throws FeatureTypeException {
		// With a null fc every field keeps its Java default (null names, zero numbers) until init
		// is called.
		if (fc != null) {
			FeatureTable ft = (FeatureTable) fc.getFeatureTable();
			_table = ft.getPhysicalTableName().toUpperCase();
			_column = ft.getGeomColumnName().toUpperCase();
			_dimensions = fc.getDimensions();
			_tolerance = fc.getTolerance();
			_srid = fc.getSRID();
			_maxX = fc.getMaxX();
			_maxY = fc.getMaxY();
			_maxZ = fc.getMaxZ();
			_minX = fc.getMinX();
			_minY = fc.getMinY();
			_minZ = fc.getMinZ();
		}
	}

	/**
	 * The maximum bounds come before the minimum bounds. srid is the SQL text "NULL" or a number
	 * such as "21781.0".
	 */
	public void init(String table, String column, int dimensions, double tolerance, String srid,
			double maxX, double maxY, double maxZ, double minX, double minY, double minZ) {
		_table = table.toUpperCase();
		_column = column.toUpperCase();
		_dimensions = dimensions;
		_tolerance = tolerance;
		// Parsed through Double so a text like "21781.0" becomes 21781; text that is neither NULL
		// in any case nor a number throws NumberFormatException.
		_srid = srid.equalsIgnoreCase("NULL") ? 0 : new Double(srid).intValue();
		_maxX = maxX;
		_maxY = maxY;
		_maxZ = maxZ;
		_minX = minX;
		_minY = minY;
		_minZ = minZ;
	}

	/**
	 * Writes the row anew: the old row of table and column is deleted first.
	 */
	public void refreshMetaData() throws SQLException {
		delete();
		insert();
	}

	public void insert() throws SQLException {
		// The statement has 9 placeholders in 2D and 12 with the Z element, and the binding order
		// below must follow this text exactly.
		String sql = "INSERT INTO USER_SDO_GEOM_METADATA (TABLE_NAME, COLUMN_NAME, DIMINFO, SRID) "
				+ "VALUES (?, ?, MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT('X', ?, ?, ?), "
				+ "MDSYS.SDO_DIM_ELEMENT('Y', ?, ?, ?)"
				+ (_dimensions == 3 ? ", MDSYS.SDO_DIM_ELEMENT('Z', ?, ?, ?)" : "")
				+ "), ?)";
		PreparedStatement ps = DbConn.getConnection().prepareStatement(sql);
		try {
			// i starts at 1 and is 3 after table and column; setDimElement advances it by 3 per
			// axis, so it is 9 after Y and 12 after Z, which is the srid's slot.
			int i = 1;
			ps.setString(i++, _table);
			ps.setString(i++, _column);
			i = setDimElement(ps, i, _minX, _maxX);
			i = setDimElement(ps, i, _minY, _maxY);
			if (_dimensions == 3) {
				i = setDimElement(ps, i, _minZ, _maxZ);
			}
			if (_srid == 0) {
				ps.setNull(i, Types.NUMERIC);
			} else {
				ps.setInt(i, _srid);
			}
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * Binds min, max and the shared tolerance at i, i+1 and i+2 and returns i+3, so every axis
	 * gets the same tolerance.
	 */
	private int setDimElement(PreparedStatement ps, int i, double min, double max) throws SQLException {
		ps.setDouble(i++, min);
		ps.setDouble(i++, max);
		ps.setDouble(i++, _tolerance);
		return i;
	}

	public void delete() throws SQLException {
		// Matches the stored upper-case names exactly, so a row written with other casing is not
		// deleted.
		PreparedStatement ps = DbConn.getConnection().prepareStatement(
				"DELETE FROM USER_SDO_GEOM_METADATA WHERE TABLE_NAME = ? AND COLUMN_NAME = ?");
		try {
			ps.setString(1, _table);
			ps.setString(2, _column);
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * Renames the geometry column of the row. The observers get the statement that renames it
	 * back.
	 */
	public void updateColumn(String newColumn) throws SQLException {
		// Kept before the update because the WHERE clause and the undo text both need the old
		// name.
		String oldColumn = _column;
		PreparedStatement ps = DbConn.getConnection().prepareStatement(
				"UPDATE USER_SDO_GEOM_METADATA SET COLUMN_NAME = ? WHERE TABLE_NAME = ? AND COLUMN_NAME = ?");
		try {
			ps.setString(1, newColumn.toUpperCase());
			ps.setString(2, _table);
			ps.setString(3, oldColumn);
			ps.execute();
		} finally {
			ps.close();
		}
		// Changed only after the statement ran; if execute throws, _column still holds the old
		// name and no observer is told.
		_column = newColumn.toUpperCase();
		// Observable delivers nothing from notifyObservers unless setChanged was called first.
		setChanged();
		// The array holds the quoted old column, table and new column, which fill the template's
		// placeholders {0}, {1} and {2} in that order.
		notifyObservers(MessageFormat.format(ConverterUndo.UPDATE_GEOM_METADATA,
				new String[] { "'" + oldColumn + "'", "'" + _table + "'", "'" + _column + "'" }));
	}
}
