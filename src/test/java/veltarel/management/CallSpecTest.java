package veltarel.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class CallSpecTest {

	private static final Pattern CALL_SPEC = Pattern.compile(
			"(?i)LANGUAGE\\s+JAVA\\s+NAME\\s+'([\\w.$]+)\\.(\\w+)\\s*\\(([^)]*)\\)(?:\\s+return\\s+([\\w.$\\[\\]]+))?\\s*'");

	/**
	 * Every call spec in every bundle names a public static method with exactly those parameter
	 * and return types.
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
				Matcher m = CALL_SPEC.matcher(file.getString(key));
				while (m.find()) {
					count++;
					if (!bound(m.group(1), m.group(2), m.group(3), m.group(4)))
						wrong.add(file.getFileName() + "." + key + ": " + m.group());
				}
			}
		}
		assertTrue(count > 0);
		assertEquals("[]", wrong.toString());
	}

	/**
	 * Each package file yields its one statement, and the JOB3 body takes the context name
	 * between its two pieces.
	 */
	@Test
	public void packageFilesYieldTheirStatements() {
		PropertyFilePackage[] packages = { PropertyFilePackage.MDSYSEX, PropertyFilePackage.TB_NET,
				PropertyFilePackage.FEATURE, PropertyFilePackage.FEATURECLASS, PropertyFilePackage.JobEx,
				PropertyFilePackage.TBUtility, PropertyFilePackage.JOB3 };
		for (int i = 0; i < packages.length; i++) {
			String name = packages[i].getName().toUpperCase();
			assertTrue(name, packages[i].getHeader().toUpperCase().startsWith("CREATE OR REPLACE PACKAGE " + name + " "));
			if (packages[i] != PropertyFilePackage.JobEx && packages[i] != PropertyFilePackage.JOB3)
				assertTrue(name, packages[i].getBody().toUpperCase().startsWith("CREATE OR REPLACE PACKAGE BODY " + name + " "));
		}
		String[] body = ((PackageJob3) PropertyFilePackage.JOB3).getBodyAll();
		String text = body[0] + "TB" + "_CONTEXT" + body[1];
		assertTrue(text.startsWith("CREATE OR REPLACE PACKAGE BODY JOB3 "));
		assertTrue(text.indexOf("contextName CONSTANT VARCHAR2(30) := 'TB_CONTEXT';") > 0);
		assertTrue(text.endsWith("END;"));
	}

	private static boolean bound(String className, String methodName, String parameters, String returnType) {
		try {
			String[] names = parameters.trim().length() == 0 ? new String[0] : parameters.split(",");
			Class[] types = new Class[names.length];
			for (int i = 0; i < names.length; i++)
				types[i] = type(names[i].trim());
			Method method = Class.forName(className, false, CallSpecTest.class.getClassLoader())
					.getMethod(methodName, types);
			Class expected = returnType == null ? void.class : type(returnType);
			return Modifier.isStatic(method.getModifiers()) && method.getReturnType() == expected;
		} catch (ClassNotFoundException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Class type(String name) throws ClassNotFoundException {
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
