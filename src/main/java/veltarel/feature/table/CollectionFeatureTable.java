/*
 * Builds a geometry table for collection features with orientation, quality and area columns, plus
 * length columns chosen by the feature class's dimension count. createTable lets FeatureTable make
 * the FID, geometry and primary key first and then calls createColumns. createColumns reads
 * getFeatureClass(), so the feature class must be set by then. The spatial index is inherited and
 * built for COLLECTION geometry.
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

public class CollectionFeatureTable extends FeatureTable {
   
	public CollectionFeatureTable(String tableName) {
		super(tableName);
	}

	/**
	 * Adds nothing to FeatureTable.create; metadata insertion and spatial indexing happen there.
	 */
	@Override
	public void create(AbstractFeatureClass fc) throws SQLException,
			FeatureException, ManagementException, NoSdoGeomMetaDataFoundException, VeltarelException {
		super.create(fc);
	}

	@Override
	protected void createTable() throws SQLException, VeltarelException {
		super.createTable();
		createColumns();
	}

	@Override
	public void createColumns() throws SQLException, VeltarelException  {
		TbInfo info = new TbInfo();
		// 1016: default orientation value
		TbAttribute oriCol = new TbAttribute(getName(), "Orientation",
								"number(6,3) DEFAULT " +
									 info.readNumber(TbInfo.TB_INFO_DEFAULT_ORIENTATION) +
									 " not null",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnOriCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_ANGLE
										),
								true);
		TbAttribute zCol = new TbAttribute(getName(), "Z",
								"number(20, 8)",
								-1L,
								"Z",
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_LENGTH
										),
								true);
		// Quality passes unit id 0 and takes no unit lookup, unlike orientation, Z and area.
		TbAttribute qualityCol = new TbAttribute(getName(), "Quality",
								"number(10)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnQualityCaption"),
								"",
								0L,
								true);

		TbAttribute areaCol = new TbAttribute(getName(), "Area",
								"number(20, 8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnAreaCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_AREA
										),
								true);

		// With dim 2 the columns are Orientation, Z, Quality, Area and length; with dim 3 they are
		// Orientation, Quality, Area, length2D and length3D; any other value gets Orientation,
		// Quality and Area only.
		int dim = getFeatureClass().getDimensions();
		if (dim == 2) {
			addColumns(new TbAttribute[] { oriCol, zCol, qualityCol, areaCol });
		} else {
			addColumns(new TbAttribute[] { oriCol, qualityCol, areaCol });
		}

		// Length columns come in a second addColumns call, after the area column.
		if (dim == 2) {
			TbAttribute lenCol = new TbAttribute(getName(), "length",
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
			TbAttribute len2Col = new TbAttribute(getName(), "length2D",
								"number(20,8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnLength2DCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_LENGTH
									),
								true);
			TbAttribute len3Col = new TbAttribute(getName(), "length3D",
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
