package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureException;
import veltarel.feature.LabelFeatureClass;
import veltarel.management.ManagementException;
import veltarel.sql.SqlExecuter;
import veltarel.sql.VeltarelSqlException;
import veltarel.util.DbConn;
import veltarel.util.SqlHelper;
import veltarel.util.VeltarelException;

/**
 * Diese Klasse erm?glicht den Zugriff auf die Tabellen der Labelauspr?gung
 *
 */
public class TbLabels
{

	
	/**
	 * diese Methode registriert die Labelfeatureklasse
	 * @param lfc
	 * @param afc
	 * @throws SQLException
	 */
	public static void registerLabel(LabelFeatureClass lfc, AbstractFeatureClass afc) throws SQLException
	{
		// New TB_LABEL ids are one above the current maximum, e.g. a maximum of 7 gives 8.
		int id =0;
		String sql ="";
		id = SqlHelper.getMaxID("TB_LABEL") +1;
		// The row links the label feature class (TBL_F_CLASS_ID) to its parent feature class
		// (PARENT_F_CLASS_ID); all three values are integers.
		sql = "INSERT INTO TB_LABEL (ID, TBL_F_CLASS_ID, PARENT_F_CLASS_ID) VALUES ( "
			+ Integer.toString(id) + ", "
			+ Integer.toString(lfc.getId()) + ", "
			+ Integer.toString(afc.getId()) +")";
		SqlExecuter.executeSql(sql);
	}

	/**
	 * diese Methode l?scht die LabelKlasse
	 * @param lfc
	 * @throws SQLException
	 */
	public static void deleteFor(LabelFeatureClass lfc) throws SQLException
	{
		// Definitions go before the TB_LABEL row, since TB_LABEL_DEF.label_id refers to
		// TB_LABEL.id (see the join in getAllLabelAttributes).
		TbLabelDef.deleteFor(lfc);
		SqlExecuter.executeSql("DELETE FROM TB_LABEL WHERE TBL_F_CLASS_ID = " + lfc.getId());
	}



	/**
	 * diese Methode f?gt einen neuen Labeltext bei der Angabe der einzelnen Parameter ein
	 * @param id
	 * @param LabelID
	 * @param name
	 * @param SQLStatement
	 * @param orientation
	 * @param positionAlongObject
	 * @param autoLabel
	 * @param example
	 * @param AO_y
	 * @param AO_x
	 * @param RO_y
	 * @param RO_x
	 * @param isRelativeOrientation
	 * @param userSelPos
	 * @param overwriteLabelNull
	 * @param scaleSelStatement
	 * @param Scale
	 * @param pre
	 * @param suf
	 * @param textReadable
	 * @param geometrySelectStatement
	 * @param horizontalAlignment
	 * @param verticalAlignment
	 * @throws SQLException
	 * @throws FeatureException
	 * @throws ManagementException
	 */
	public static void insertLabelDefinition(
		int id,
		int LabelID,
		String name,
		String  SQLStatement,
		double orientation,
		int positionAlongObject,
		int autoLabel,
		String example,
		double AO_y,
		double AO_x,
		double RO_y,
		double RO_x,
		int isRelativeOrientation,
		int userSelPos,
		int overwriteLabelNull,
		String scaleSelStatement,
		int Scale,
		String pre,
		String suf,
		int textReadable,
		String geometrySelectStatement,
		String horizontalAlignment,
		String verticalAlignment)
		 throws SQLException, FeatureException, ManagementException
	{


		// Every field is assigned below, so the field defaults never reach a row written from
		// here. An id of 0 makes writeIntoTBLabels draw a new id from the sequence, and that id is
		// not handed back to the caller.
		TbLabels labels = new TbLabels();
		labels._id = id;
		labels._labelId = LabelID;
		labels._name = name;
		labels._orientation = orientation;
		labels._AO_x = AO_x;
		labels._AO_y = AO_y;
		labels._autoLabel = autoLabel;
		labels._example = example;
		labels._horizontal_alignment = horizontalAlignment;
		labels._vertical_alignment = verticalAlignment;
		labels._overwriteLabelNull = overwriteLabelNull;
		labels._positionAlongObject = positionAlongObject;
		labels._pre = pre;
		labels._isRelativeOrientation = isRelativeOrientation;
		labels._RO_x = RO_x;
		labels._RO_y = RO_y;
		labels._scale = Scale;
		labels._scaleSelStatement = scaleSelStatement;
		labels._SQLStatement = SQLStatement;
		labels._suf = suf;
		labels._userSelPos = userSelPos;
		labels._textReadable =textReadable;
		labels._geometrySelectStatement = geometrySelectStatement;

		labels.writeIntoTBLabels();

	}

	/**
	 * diese Methode l?scht eine Label-Klasse mit der ID
	 * @param id
	 * @throws SQLException
	 * @throws VeltarelException
	 */
	public static void dropLabelDefinition(int id) throws SQLException, VeltarelException
	{
		new TbLabelDef(id).dropLabelDefinition();
	}

	/**
	 * diese Methode liest alle Zeilen mit den Attributen, die auf der Karte dargestellt
	 * werden sollen
	 * @param id
	 * @throws SQLException
	 * @throws VeltarelSqlException
	 */
	public void getAllLabelAttributes(int id) throws SQLException, VeltarelSqlException
	{
		PreparedStatement statement = null;
		ResultSet result = null;
		// The id parameter is the label feature class id (TBL_F_CLASS_ID), not a TB_LABEL id; one
		// row comes back per label definition of that class.
		String sql = "select d.SELECT_STATEMENT, d.ID from TB_Label l, TB_Label_def d where d.label_id = l.id and l.TBL_F_CLASS_ID = ?";
		// Prepared outside the try, so a failure here reaches the caller as a plain SQLException
		// rather than a VeltarelSqlException.
		statement = DbConn.getConnection().prepareStatement(sql);

		try
		{
			statement.setInt(1,id);
			result = statement.executeQuery();
			try
			{
				// Results are appended without clearing the lists, so a second call on the same
				// object adds the rows again; entry i of _listID belongs to entry i of
				// _listSQLStatement, and IDs are kept as strings.
				while (result.next())
					{
						_listSQLStatement.add(result.getString(1));
						_listID.add(result.getString(2));
					}
			}
			finally
			{
				result.close();
			}
		}
		catch (SQLException e)
		{

			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());


		}
		finally
		{
			statement.close();
		}


	}

	/**
	 * diese Methode gibt die ID der Label-Klasse zurueck
	 * @param id
	 * @return
	 * @throws SQLException
	 * @throws VeltarelSqlException
	 */
	public static int getLabelID(int id) throws SQLException, VeltarelSqlException
	{
		PreparedStatement statement = null;
		ResultSet result = null;
		// If several TB_LABEL rows match the feature class, only the first one read is used.
		String sql = "select ID from TB_Label where TBL_F_CLASS_ID = ?";
		statement = DbConn.getConnection().prepareStatement(sql);

		try
		{
			statement.setInt(1,id);
			result = statement.executeQuery();
			try
			{
				if (result.next())
					return result.getInt("ID");
			}
			finally
			{
				result.close();
			}
		}
		catch (SQLException e)
		{
			throw new VeltarelSqlException(e.getMessage(), sql, e.getErrorCode());
		}
		finally
		{
			statement.close();
		}


		// Reached only when no TB_LABEL row exists for the class.
		return -1;
	}

	/**
	 * diese Methode schreibt den Label in die tabelle TB_LABEL_DEF
	 * @return
	 * @throws SQLException
	 */
	private int writeIntoTBLabels() throws SQLException
	{
		String SQL="";
		// 0 means no id was given, so one is taken from the Tb_LabelDef_s sequence.
		if (_id ==0)
		{
			_id = SqlHelper.getSequence("Tb_LabelDef_s.nextval");
		}
		SQL = "insert into TB_LABEL_DEF (label_id, name, select_statement, example, position_along_object,absolute_offset_y,"
			  + " absolute_offset_x, relative_offset_y, relative_offset_x, horizontal_alignment, vertical_alignment, orientation,"
			  + " is_relative_orientation, auto_label, user_selects_position, overwrite_label_text_with_null,"
			  + " scale_select_statement, scale, pre, suf, TEXT_READABLE_ON_LAYOUT, ID, SELECT_STATEMENT_GEOMETRY) "
			  + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		PreparedStatement statement = null;

		statement = DbConn.getConnection().prepareStatement(SQL);

		// Positions follow the column list above, not the field order: y offsets come before x,
		// and ID is bound 22nd.
		statement.setInt(1,_labelId);
		statement.setString(2,_name);
		statement.setString(3,_SQLStatement);
		statement.setString(4,_example);
		statement.setInt(5,_positionAlongObject);
		statement.setDouble(6,_AO_y);
		statement.setDouble(7,_AO_x);
		statement.setDouble(8,_RO_y);
		statement.setDouble(9,_RO_x);
		statement.setString(10,_horizontal_alignment);
		statement.setString(11, _vertical_alignment);
		statement.setDouble(12, _orientation);
		statement.setInt(13, _isRelativeOrientation);
		statement.setInt(14, _autoLabel);
		statement.setInt(15, _userSelPos);
		statement.setInt(16,_overwriteLabelNull);
		statement.setString(17,_scaleSelStatement);
		statement.setInt(18,_scale);
		statement.setString(19,_pre);
		statement.setString(20,_suf);
		statement.setInt(21,_textReadable);
		statement.setInt(22,_id);
		statement.setString(23,_geometrySelectStatement);
		try
		{
			statement.execute();
		}
		catch (SQLException e)
		{
			// -1 marks the failed insert on this object before the error is rethrown.
			_id = -1;
			throw new VeltarelSqlException(e.getMessage(), SQL, e.getErrorCode());
		}
		finally
		{
			statement.close();
		}

		return _id;
	}

	

	private int _id =0;
	private int _labelId = 0;
	private String _name="";
	private String	_SQLStatement="";
	private String _horizontal_alignment="Left";
	private String _vertical_alignment="Baseline";
	private double _orientation=0.0;
	private int _positionAlongObject = 2;
	private int _autoLabel = 1;
	private String _example = "";
	private double _AO_y = 0.0;
	private double _AO_x = 0.0;
	private double _RO_y = 0.0;
	private double _RO_x = 0.0;
	private int _isRelativeOrientation = 1;
	private int _userSelPos = 0;
	private int _overwriteLabelNull = 0;
	private String _scaleSelStatement="";
	private int _scale = 0;
	private String _pre="";
	private String _suf = "";
	private int _textReadable = 1;
	/**
	 * The bracketed names stay literally in the text; nothing in this class replaces them.
	 */
	private String _geometrySelectStatement="select FID, geom from [parent] " +
			"where fid = (select [FID_parent] from [FeatureClass] where FID = ?)";
	
	
	/**
	 * Filled only by getAllLabelAttributes.
	 */
	public List _listSQLStatement = new ArrayList();
	public List _listID = new ArrayList();
}
