/*
 * Checks that the generated trigger text clears the cached class under its old name; no database
 * is used.
 */
package veltarel.dictionary;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TbDictionaryTest {

	@Test
	public void triggerInvalidatesTheCacheUnderTheOldNameToo() {
		// On a rename the cached class sits under the old name.
		assertTrue(TbDictionary.getTriggerText().contains("featureclass.invalidateMapEntry(:old.f_class_name);"));
	}
}
