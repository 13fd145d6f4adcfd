package veltarel.feature;

import java.sql.SQLException;

import veltarel.util.VeltarelException;
import veltarel.util.VeltarelExceptionCode;

/**
 * Factory operations for label feature classes.
 */

public class LabelFeatureClassFactory extends FeatureClassFactory {

	/**
	 * Updates the label text for all table rows when the label definition has
	 * changed.
	 * 
	 * @param a_felabel_f_class_name
	 *            The label feature class.
	 */
	public static void updateLabelText(String a_felabel_f_class_name) throws SQLException, VeltarelException {

		// This only delegates to updateLabelTextAll.
		updateLabelTextAll(a_felabel_f_class_name);

	}

	/**
	 * Updates the label text for all table rows when the label definition has
	 * changed.
	 * 
	 * @param name
	 *            The label feature class.
	 */
	private static void updateLabelTextAll(String name) throws SQLException, VeltarelException {
		// A null or empty name is rejected with error 20147.
		if (name == null || name.length() == 0) {
			throw new FeatureException(VeltarelExceptionCode
					.getErrorMessage(VeltarelExceptionCode.UNKNOWN_FEATURE_CLASS, name));
		}

		AbstractFeatureClass afc = AbstractFeatureClass.forName(name);
		// Unknown names and classes whose feature type is not 'A' are ignored silently. Only type
		// 'A' is treated as a label class.
		if (afc == null || afc._featureType != 'A')
			return;

		LabelFeatureClass labelFeatureClass = (LabelFeatureClass) afc;

		if (labelFeatureClass != null)
			labelFeatureClass.updateAllLabels();
	}

}
