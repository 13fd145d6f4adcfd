/*
 * Checks that insertDimension stores the line, point and label class ids of a dimension class in
 * one TB_DIMENSION row.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import veltarel.H2;

public class TbDimensionTest {

	@Test
	public void insertDimensionStoresTheFourClasses() throws Exception {
		Statement st = H2.start().createStatement();
		try {
			new TbDimension().insertDimension(7501, 7502, 7503, 7504);
			// id minus the highest id is 0 only when this row is the newest one.
			ResultSet rs = st.executeQuery("select line_f_class_id, point_f_class_id, label_f_class_id, id - (select max(id) from TB_DIMENSION)"
					+ " from TB_DIMENSION where dimension_f_class_id = 7501");
			rs.next();
			assertEquals("7502;7503;7504;0", rs.getString(1) + ";" + rs.getString(2) + ";" + rs.getString(3) + ";" + rs.getString(4));
		} finally {
			st.close();
		}
	}
}
