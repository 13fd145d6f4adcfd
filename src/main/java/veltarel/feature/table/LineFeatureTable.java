/*
 * Builds the table for line features with length columns. It does not override createTable, so
 * FeatureTable.create runs in full first and createColumns is called after it returns. The spatial
 * index is the inherited COLLECTION one.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.dictionary.NoSdoGeomMetaDataFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.AbstractFeatureClass;
import veltarel.feature.FeatureException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.util.VeltarelException;

public class LineFeatureTable extends FeatureTable {

	/**
	 * Names used for the length columns in createColumns.
	 */
	public static final String DEFAULT_LENGTH_COLUMN = "length";
	public static final String DEFAULT_LENGTH2D_COLUMN = "length2D";
	public static final String DEFAULT_LENGTH3D_COLUMN = "length3D";


	public LineFeatureTable(String tableName) {
		super(tableName);
	}

	@Override
	public void create(AbstractFeatureClass fc) throws SQLException,
			FeatureException, ManagementException, NoSdoGeomMetaDataFoundException, VeltarelException {
		super.create(fc);
		createColumns();
	}

	@Override
	public void createColumns() throws SQLException, VeltarelException {
		TbInfo info = new TbInfo();
		// 1006: dimension setting
		int dim = info.readNumberAsInt(TbInfo.TB_INFO_DEFAULT_DIMENSION);
		// The dimension comes from the TbInfo default, not from the feature class as in
		// CollectionFeatureTable. A value of 2 adds one length column, 3 adds length2D and
		// length3D, and any other value adds none.
		if (dim == 2) {
			TbAttribute lenCol = new TbAttribute(getName(), DEFAULT_LENGTH_COLUMN,
								"number(20,8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnLengthCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_LENGTH
										),
								true);
			addColumns(new TbAttribute[] { lenCol });
		} else if (dim == 3) {
			TbAttribute len2Col = new TbAttribute(getName(), DEFAULT_LENGTH2D_COLUMN,
								"number(20,8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnLength2DCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_LENGTH
										),
								true);
			TbAttribute len3Col = new TbAttribute(getName(), DEFAULT_LENGTH3D_COLUMN,
								"number(20,8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnLength3DCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_LENGTH
										),
								true);
			addColumns(new TbAttribute[] { len2Col, len3Col });
		}
	}

}
