/*
 * Builds the table for polygon features. FeatureTable creates FID, geometry and primary key, then
 * createColumns adds an Area column with the unit id looked up for the area unit type. The spatial
 * index is the inherited COLLECTION one.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbUnitType;
import veltarel.management.PropertyFile;
import veltarel.util.VeltarelException;

public class PolygonFeatureTable extends FeatureTable {
	
	/**
	 * Name of the area column created below.
	 */
	public static final String DEFAULT_AREA_COLUMN = "Area";

    public PolygonFeatureTable(String tableName) {
        super(tableName);
    }

    @Override
    protected void createTable() throws SQLException, VeltarelException {
        super.createTable();
        createColumns();
    }

    @Override
	public void createColumns() throws SQLException,VeltarelException  {

      // Area is nullable and has no default, unlike the orientation columns of other tables.
      TbAttribute areaCol = new TbAttribute(getName(), DEFAULT_AREA_COLUMN,
                                "number(20, 8)",
                                -1L,
                                PropertyFile.MESSAGES.getString(
                                        "ColumnAreaCaption"),
                                "",
                                TbUnitType.getInstance().getMajorUnitIdFromName(
                                        TbUnitType.UNIT_TYPE_AREA
                                        ),
                                true);

      addColumns(new TbAttribute[] { areaCol });
    }
}
