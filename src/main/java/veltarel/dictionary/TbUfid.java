package veltarel.dictionary;

import java.sql.SQLException;

import veltarel.feature.AbstractFeatureClass;
import veltarel.sql.SqlExecuter;

/**
 * This class provide method to access TB_UFID table.
 *
 */

public class TbUfid {
	/**
	 * Removes every TB_UFID row whose f_class_id is the id of the given feature class.
	 */
	public static void delete(AbstractFeatureClass afc) throws SQLException{
		
		String sql = "delete from tb_ufid where f_class_id = ?";
		SqlExecuter.executeSqlBind(sql, afc.getId());
	}
}
