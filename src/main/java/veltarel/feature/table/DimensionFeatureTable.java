/*
 * Extends the FID-only attribute table with a required one-character Dimension_type column, added
 * after the parent has created the table and its primary key.
 */
package veltarel.feature.table;

import java.sql.SQLException;

import veltarel.dictionary.TbAttribute;
import veltarel.util.VeltarelException;

public class DimensionFeatureTable extends AttributeFeatureTable {

	public DimensionFeatureTable(String tableName) {
		super(tableName);
	}
	@Override
	protected void createTable() throws SQLException, VeltarelException {
		super.createTable();
		TbAttribute dimCol = new TbAttribute(getName(), "Dimension_type",
								"varchar2(1)" +
									 " not null",
								-1L,
								"Dimension_type",
								"",
								0L,
								true);
		addColumns(new TbAttribute[] { dimCol });
	}
}
