/*
 * Builds the table for label features with point geometry and its own POINT spatial index.
 * createTable lets FeatureTable create FID, geometry and primary key. createColumns then adds
 * columns for label definition id, parent FID, text, horizontal and vertical alignment,
 * orientation, prefix and suffix in a single call.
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

public class LabelFeatureTable extends FeatureTable {


	/**
	 * These strings are the column names used in createColumns.
	 */
	public static final String DEFAULT_LABEL_DEF_COLUMN = "label_def_id";
	public static final String DEFAULT_FID_PARENT_COLUMN = "fid_parent";
	public static final String DEFAULT_LABEL_TEXT_COLUMN = "label_text";
	public static final String DEFAULT_HOR_ALIGN_COLUMN = "horizontal_alignment";
	public static final String DEFAULT_VER_ALIGN_COLUMN = "vertical_alignment";
	public static final String DEFAULT_PREFIX_COLUMN = "pre";

	public static final String DEFAULT_SUFFIX_COLUMN = "suf";


	public LabelFeatureTable(String tableName) {
		super(tableName);
	}
	@Override
	protected void createTable() throws SQLException, VeltarelException {
		super.createTable();
		createColumns();
	}
	@Override
	public void createSpatialIndex()
			throws SQLException, FeatureException,
			ManagementException, NoRowInTbInfoFoundException {
		// Labels are indexed as POINT geometry, overriding the COLLECTION type of FeatureTable.
		SpatialIndex.create("POINT",
							 getSpatialIndexName(), getPhysicalTableName(),
				                 getGeomColumnName(),
								 getFeatureClass().getDimensions());
	}


	@Override
	public void createColumns() throws SQLException,VeltarelException  {
		// info serves only the orientation default; orientation is also the only column with a
		// unit lookup, and all others pass unit id 0.
		TbInfo info = new TbInfo();
		TbAttribute labelDefCol = new TbAttribute(getName(), DEFAULT_LABEL_DEF_COLUMN,
									"number(10)",
									-1L,
									PropertyFile.MESSAGES.getString("ColumnLabelDefIDCaption"),
									"",
									0L,
									true);
		TbAttribute fidParentCol = new TbAttribute(getName(), DEFAULT_FID_PARENT_COLUMN,
									"number(10)",
									-1L,
									PropertyFile.MESSAGES.getString("ColumnParentFIDCaption"),
									"",
									0L,
									true);
		// CHAR length semantics make 2000 a character count rather than a byte count in Oracle.
		TbAttribute labelTextCol = new TbAttribute(getName(), DEFAULT_LABEL_TEXT_COLUMN,
									"varchar2(2000 CHAR)",
									-1L,
									PropertyFile.MESSAGES.getString("ColumnLabelTextCaption"),
									"",
									0L,
									true);
		// The alignment columns are not null with a default, so inserts that omit them get 'Left'
		// and 'Baseline'.
		TbAttribute horAlignCol = new TbAttribute(getName(), DEFAULT_HOR_ALIGN_COLUMN,
									"varchar2(10 CHAR) default 'Left' not null",
									-1L,
									PropertyFile.MESSAGES.getString("ColumnHorAliCaption"),
									"",
									0L,
									true);
		TbAttribute verAlignCol = new TbAttribute(getName(), DEFAULT_VER_ALIGN_COLUMN,
									"varchar2(10 CHAR) default 'Baseline' not null",
									-1L,
									PropertyFile.MESSAGES.getString("ColumnVerAliCaption"),
									"",
									0L,
									true);
		// 1016: default orientation value
		TbAttribute oriCol = new TbAttribute(getName(), "Orientation",
											"number(6,3) DEFAULT " +
												 info.readNumber(TbInfo.TB_INFO_DEFAULT_ORIENTATION) +
												 " not null",
											-1L,
											PropertyFile.MESSAGES.getString("ColumnOriCaption"),
											"",
											TbUnitType.getInstance().getMajorUnitIdFromName(
													TbUnitType.UNIT_TYPE_ANGLE),
											true);
		TbAttribute prefixCol = new TbAttribute(getName(), DEFAULT_PREFIX_COLUMN,
				"varchar2(255 CHAR)",
				-1L,
				PropertyFile.MESSAGES.getString("ColumnPrefixCaption"),
				"",
				0L,
				true);
		TbAttribute suffixCol = new TbAttribute(getName(), DEFAULT_SUFFIX_COLUMN,
				"varchar2(255 CHAR)",
				-1L,
				PropertyFile.MESSAGES.getString("ColumnSuffixCaption"),
				"",
				0L,
				true);
		addColumns(new TbAttribute[] {
				labelDefCol, fidParentCol, labelTextCol,
				horAlignCol, verAlignCol, oriCol,
				prefixCol, suffixCol
		});
	}

}
