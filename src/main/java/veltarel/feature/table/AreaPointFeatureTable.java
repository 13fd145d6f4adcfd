/*
 * Builds a geometry table whose rows carry an orientation and an area. createTable first lets
 * FeatureTable create the FID and geometry columns and the primary key, then adds the two extra
 * columns. The spatial index is built for POINT geometry with the feature class's dimension count.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.FeatureException;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.spatial.SpatialIndex;
import veltarel.util.VeltarelException;

public class AreaPointFeatureTable extends FeatureTable {

	public AreaPointFeatureTable(String tableName) {
		super(tableName);
	}


	@Override
	protected void createTable() throws SQLException, VeltarelException {
		super.createTable();
		createColumns();
	}

	@Override
	public void createSpatialIndex() throws SQLException, FeatureException,
			ManagementException, NoRowInTbInfoFoundException {
		SpatialIndex.create("POINT",
				                 getSpatialIndexName(), getPhysicalTableName(),
				                 getGeomColumnName(),
								 getFeatureClass().getDimensions());
	}


	@Override
	public void createColumns() throws SQLException,VeltarelException  {
		// The orientation default is read from TbInfo here and written into the column DDL as a
		// literal value.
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
		TbAttribute areaCol = new TbAttribute(getName(), "Area",
								"number(20, 8)",
								-1L,
								PropertyFile.MESSAGES.getString("ColumnAreaCaption"),
								"",
								TbUnitType.getInstance().getMajorUnitIdFromName(
										TbUnitType.UNIT_TYPE_AREA
										),
								true);
		// Both columns go in one addColumns call, orientation first.
		addColumns(new TbAttribute[] {oriCol, areaCol});
	}

}
