/*
 * Tells whether any TB_UTIL_DICTIONARY row references the given feature class id in its attribute
 * class column.
 */
package veltarel.dictionary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import veltarel.feature.AbstractFeatureClass;
import veltarel.util.DbConn;

public class TbUtilDictionary
{
	public static final String UTIL_DICTIONARY_TABLE_NAME = "TB_UTIL_DICTIONARY";

	public static boolean containsAny(AbstractFeatureClass afc)
	throws SQLException
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int count = 0;

		try
		{
			String statement = "SELECT 1 FROM TB_UTIL_DICTIONARY WHERE f_class_id_attr=?";
			ps = DbConn.getConnection().prepareStatement(statement);
			ps.setInt(1, afc.getId());

			rs = ps.executeQuery();

			// Only the first row is read, so this is an existence test; both resources close in
			// finally even if the query throws.
			return rs.next();
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}

			if (ps != null)
			{
				ps.close();
			}
		}

	}
}
