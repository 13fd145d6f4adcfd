/*
 * Looks up a localized message by key in PropertyFile.MESSAGES and returns it as is, with no
 * fallback of its own.
 */
package veltarel.util;

import veltarel.management.PropertyFile;

/**
 * Class containing assistant methods for the localization of Veltarel.
 */
public class Localization {
	/**
	 * Get the properties file entry for a localized message key.
	 * 
	 * @param sKey
	 * @return The localized string.
	 */
	static public String getMessage(final String sKey) {
		return PropertyFile.MESSAGES.getString(sKey);
	}
}
