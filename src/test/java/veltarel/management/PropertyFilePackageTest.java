/*
 * Checks that each PropertyFilePackage header is a CREATE OR REPLACE PACKAGE statement for its own
 * name, and that the body too starts that way for most packages.
 */
package veltarel.management;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertyFilePackageTest {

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
			// JobEx and JOB3 skip the getBody check. The JOB3 body is instead read in two pieces
			// from getBodyAll.
			if (packages[i] != PropertyFilePackage.JobEx && packages[i] != PropertyFilePackage.JOB3)
				assertTrue(name, packages[i].getBody().toUpperCase().startsWith("CREATE OR REPLACE PACKAGE BODY " + name + " "));
		}
		String[] body = ((PackageJob3) PropertyFilePackage.JOB3).getBodyAll();
		// With TB_CONTEXT placed between the two pieces, the result must set the contextName
		// constant and end in END;.
		String text = body[0] + "TB" + "_CONTEXT" + body[1];
		assertTrue(text.startsWith("CREATE OR REPLACE PACKAGE BODY JOB3 "));
		assertTrue(text.indexOf("contextName CONSTANT VARCHAR2(30) := 'TB_CONTEXT';") > 0);
		assertTrue(text.endsWith("END;"));
	}
}
