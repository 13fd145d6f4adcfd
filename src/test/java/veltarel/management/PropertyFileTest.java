/*
 * Checks PropertyFile lookups: recreateObject refuses a file or object name it does not accept,
 * and every literal key read in the main sources exists in its bundle. The source scan walks
 * src/main/java relative to the working directory.
 */
package veltarel.management;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class PropertyFileTest {

	@Test(expected = IllegalArgumentException.class)
	public void recreateObjectRefusesAnUnregisteredFile() throws Exception {
		// Messages is a bundle the scan below reads keys from, yet recreateObject must throw
		// IllegalArgumentException for it.
		PropertyFile.recreateObject("Messages", "Error");
	}

	@Test(expected = MissingResourceException.class)
	public void recreateObjectRefusesAnUnknownName() throws Exception {
		PropertyFile.recreateObject("SqlStatements", "noSuchObject");
	}

	/**
	 * Every literal key the code reads, PropertyFile.X.getString("key") in Java and
	 * tbutility.getmessage('key') in generated PL/SQL (read from Messages), is in its bundle.
	 */
	@Test
	public void everyKeyTheCodeReadsIsPresent() throws Exception {
		// Group 1 is the PropertyFile field name and group 2 the key. Only keys written as a
		// string literal inside the call are found.
		Pattern javaKey = Pattern.compile("PropertyFile\\s*\\.\\s*(\\w+)\\s*\\.\\s*getString\\s*\\(\\s*\"([^\"]*)\"");
		Pattern plsqlKey = Pattern.compile("(?i)tbutility\\.getmessage\\s*\\(\\s*'([^']*)'");
		Set missing = new TreeSet();
		List files = new ArrayList();
		collect(new File("src/main/java"), files);
		for (int i = 0; i < files.size(); i++) {
			String text = new String(Files.readAllBytes(((File) files.get(i)).toPath()), "UTF-8");
			Matcher m = javaKey.matcher(text);
			while (m.find()) {
				// The field name taken from the source is resolved by reflection. A name that is
				// not a public field throws NoSuchFieldException and fails the test.
				String bundle = ((PropertyFile) PropertyFile.class.getField(m.group(1)).get(null)).getFileName();
				if (!ResourceBundle.getBundle(bundle).containsKey(m.group(2)))
					missing.add(bundle + ": " + m.group(2));
			}
			m = plsqlKey.matcher(text);
			while (m.find()) {
				if (!ResourceBundle.getBundle("Messages").containsKey(m.group(1)))
					missing.add("Messages: " + m.group(1));
			}
		}
		assertEquals("[]", missing.toString());
	}

	private static void collect(File dir, List files) {
		File[] list = dir.listFiles();
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory())
				collect(list[i], files);
			else if (list[i].getName().endsWith(".java"))
				files.add(list[i]);
		}
	}
}
