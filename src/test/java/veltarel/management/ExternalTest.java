/*
 * Runs External.main with System.err redirected to a buffer and checks the text. With no arguments
 * it prints the two structure versions; with -h it prints the usage without them.
 */
package veltarel.management;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExternalTest {

	private static String run(String[] args) {
		// The old stream is restored in finally even if main throws, so later tests still write to
		// the real error stream.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			External.main(args);
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void printsVersionsWithoutArgumentsAndUsageForH() {
		String versions = run(new String[0]);
		assertTrue(versions.contains("User data structure version: 7.00.26"));
		assertTrue(versions.contains("System structure version: 7.00.41"));
		String usage = run(new String[] {"-h"});
		assertTrue(usage.contains("Arguments: <host> <instance> <user> <password> <class> <method>"));
		assertTrue(! usage.contains("version"));
	}
}
