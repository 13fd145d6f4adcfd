/*
 * Checks every Java call spec found in the strings of each PropertyFile bundle and in the literals
 * of src/main/java against the loaded classes. Each match is resolved by bound to a public static
 * method with the same parameter and return types. Failures and unread specs collect in a sorted
 * set, so the final assertion lists them all.
 */
package veltarel.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CallSpecTest {

	/**
	 * The pattern is case-insensitive. For 'pkg.Cls.run(int, java.lang.String[]) return long' the
	 * groups are pkg.Cls, run, "int, java.lang.String[]" and long.
	 */
	private static final Pattern CALL_SPEC = Pattern.compile(
			"(?i)LANGUAGE\\s+JAVA\\s+NAME\\s+'([\\w.$]+)\\.(\\w+)\\s*\\(([^)]*)\\)(?:\\s+return\\s+([\\w.$\\[\\]]+))?\\s*'");

	/**
	 * Every call spec in every bundle and in the SQL text of the Java code names a public static
	 * method with exactly those parameter and return types.
	 */
	@Test
	public void everyCallSpecNamesAPublicStaticMethod() throws Exception {
		Set wrong = new TreeSet();
		int count = 0;
		Field[] fields = PropertyFile.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getType() != PropertyFile.class)
				continue;
			PropertyFile file = (PropertyFile) fields[i].get(null);
			for (Enumeration keys = file.enumStrings(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				count += check(file.getFileName() + "." + key, file.getString(key), wrong);
			}
		}
		// the SQL text in the Java code, its concatenated literals joined
		Iterator sources = Files.walk(Paths.get("src/main/java")).iterator();
		while (sources.hasNext()) {
			Path source = (Path) sources.next();
			// The two-character escapes \n and \t become spaces so a spec written across lines
			// still matches \s+. The paths are relative, so the test runs from the project root.
			if (source.toString().endsWith(".java"))
				count += check(source.toString(), new String(Files.readAllBytes(source), "UTF-8")
						.replaceAll("\\\\[nt]", " ").replaceAll("\"\\s*\\+\\s*\"", ""), wrong);
		}
		assertTrue(count > 0);
		assertEquals("[]", wrong.toString());
	}

	/** Checks each call spec in the text; one that the pattern cannot read counts as wrong. */
	private static int check(String where, String text, Set wrong) {
		int count = 0;
		Matcher m = CALL_SPEC.matcher(text);
		while (m.find()) {
			count++;
			if (!bound(m.group(1), m.group(2), m.group(3), m.group(4)))
				wrong.add(where + ": " + m.group());
		}
		// With limit -1 the piece count minus one is the number of LANGUAGE JAVA occurrences. For
		// example, two occurrences but one match gives 3 - 1 = 2 against 1, which flags the text.
		if (text.split("(?i)LANGUAGE\\s+JAVA", -1).length - 1 != count)
			wrong.add(where + ": a call spec not read");
		return count;
	}

	private static boolean bound(String className, String methodName, String parameters, String returnType) {
		try {
			String[] names = parameters.trim().length() == 0 ? new String[0] : parameters.split(",");
			Class[] types = new Class[names.length];
			for (int i = 0; i < names.length; i++)
				types[i] = type(names[i].trim());
			// The class is loaded without initialising it. getMethod finds only public methods, so
			// a non-public one ends in NoSuchMethodException and false.
			Method method = Class.forName(className, false, CallSpecTest.class.getClassLoader())
					.getMethod(methodName, types);
			// A spec without a return clause needs a void method, and the return type must match
			// exactly.
			Class expected = returnType == null ? void.class : type(returnType);
			return Modifier.isStatic(method.getModifiers()) && method.getReturnType() == expected;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Class type(String name) throws ClassNotFoundException {
		// Array types are built from their element type recursively, so int[][] goes through int[]
		// to int.
		if (name.endsWith("[]"))
			return java.lang.reflect.Array.newInstance(type(name.substring(0, name.length() - 2)), 0).getClass();
		String[] primitives = { "int", "long", "double", "float", "short", "byte", "char", "boolean" };
		Class[] classes = { int.class, long.class, double.class, float.class, short.class, byte.class, char.class,
				boolean.class };
		for (int i = 0; i < primitives.length; i++)
			if (primitives[i].equals(name))
				return classes[i];
		return Class.forName(name, false, CallSpecTest.class.getClassLoader());
	}
}
