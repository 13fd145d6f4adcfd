/*
 * Builds the table for point features with orientation, quality and, except for 3D feature
 * classes, a Z column. createTable lets FeatureTable create FID, geometry and primary key and then
 * adds these columns. The spatial index is built for POINT geometry, or MULTIPOINT when
 * Intersection.isIntersectionFC accepts the feature class.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.dictionary.NoRowInTbInfoFoundException;
import veltarel.dictionary.TbAttribute;
import veltarel.dictionary.TbInfo;
import veltarel.dictionary.TbUnitType;
import veltarel.feature.FeatureException;
import veltarel.intersection.Intersection;
import veltarel.management.ManagementException;
import veltarel.management.PropertyFile;
import veltarel.spatial.SpatialIndex;
import veltarel.util.VeltarelException;

public class PointFeatureTable extends FeatureTable {

    /**
     * Names of the columns added by createColumns.
     */
    public static final String DEFAULT_ORIENTATION_COLUMN = "Orientation";
    public static final String DEFAULT_ELEVATION_COLUMN = "Z";
    public static final String DEFAULT_QUALITY_COLUMN = "Quality";

    public PointFeatureTable(String tableName) {
        super(tableName);
    }

    @Override
    protected void createTable() throws SQLException, VeltarelException {
        super.createTable();
        createColumns();
    }

    /**
     * Adds orientation and quality; 2D tables also get the Z column.
     */
    @Override
	public void createColumns() throws SQLException,VeltarelException  {
          // The branch depends on getFeatureClass(), which must return a class at this point.
          TbInfo info = new TbInfo();
          // Example: a 3-dimension class gets Orientation and Quality; a 2-dimension class, or any
          // other count, gets Orientation, Z and Quality.
          if (getFeatureClass().getDimensions() == 3) {
            // The default orientation is read from TbInfo and written into the column DDL as a
            // literal.
            TbAttribute oriCol = new TbAttribute(getName(),
    				DEFAULT_ORIENTATION_COLUMN,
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
            
            // Quality passes unit id 0 and takes no unit lookup.
            TbAttribute qualityCol = new TbAttribute(getName(),
				DEFAULT_QUALITY_COLUMN, "number(10)", -1L,
				PropertyFile.MESSAGES.getString("ColumnQualityCaption"),
                "",
				0L, true);
            
            addColumns(new TbAttribute[] { oriCol, qualityCol });
          } else { 
            TbAttribute oriCol = new TbAttribute(getName(),
        		DEFAULT_ORIENTATION_COLUMN,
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
           // Z uses the length unit and the plain caption Z rather than a message key.
           TbAttribute zCol = new TbAttribute(getName(),
        		DEFAULT_ELEVATION_COLUMN,
                "number(20, 8)",
                -1L,
                "Z",
                "",
                TbUnitType.getInstance().getMajorUnitIdFromName(
                   TbUnitType.UNIT_TYPE_LENGTH
                    ),
                    true);
            
            TbAttribute qualityCol = new TbAttribute(getName(),
				DEFAULT_QUALITY_COLUMN, "number(10)", -1L,
				PropertyFile.MESSAGES.getString("ColumnQualityCaption"),
                "",
				0L, true);
            
            addColumns(new TbAttribute[] { oriCol, zCol, qualityCol });
         }
    }
    
	 @Override
	public void createSpatialIndex() throws SQLException, FeatureException, 
	     ManagementException, NoRowInTbInfoFoundException {
		 String geomType = "POINT";
		 // The geometry type passed to the index is the only thing that differs between the two
		 // cases.
		 if (Intersection.isIntersectionFC(this.getFeatureClass())) {
			 geomType = "MULTIPOINT";
		 }
		SpatialIndex.create(geomType,getSpatialIndexName(), getPhysicalTableName(),getGeomColumnName(),
								 getFeatureClass().getDimensions());
	 }

}
