/*
 * Starts the server's main class in separate JVMs against a temporary root and checks that the
 * licence check refuses the start. The first start lays out the configuration folder, secret keys
 * and trace log, then exits with code 1 for the missing licence. A second start with an unsigned
 * licence file is refused as well, and it leaves the existing layout and keys unchanged. Each run
 * writes to its own log file, which is read once the child has ended.
 */
package com.velnonex.ibis.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the server as the README does; no licence key exists, so its licence check refuses the start. */
class IBISServerStartTest {

	@TempDir
	Path dir;

	/** starts the server in a JVM of its own from the project folder and returns its output; asserts exit code 1 */
	private String start(Path root, int port) throws Exception {
		// nanoTime keeps each run's log name distinct, so the second start does not overwrite the
		// first log.
		Path log = dir.resolve("out-" + System.nanoTime() + ".log");
		// The child JVM is opened to java.io internals and the JDK's internal XPath package; root
		// and port follow as program arguments.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens=java.base/java.io=ALL-UNNAMED",
				"--add-exports=java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), IBISServerStart.class.getName(), root.toString(),
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Waits at most three minutes. A child still running is then killed and reaped before the
		// log is read, so the ended assertion reports the hang together with the complete output.
		boolean ended = process.waitFor(3, TimeUnit.MINUTES);
		if (!ended) {
			process.destroyForcibly().waitFor();
		}
		String output = Files.readString(log);
		assertTrue(ended, "the server did not end:\n" + output);
		assertEquals(1, process.exitValue(), output);
		return output;
	}

	/** a free port on 127.0.0.1 whose shutdown port (+5) is free too */
	private static int freePort() throws Exception {
		// Binds an ephemeral port and port + 5 at the same time, and returns the first port only
		// if both binds succeeded. For example, 50000 is returned only when 50005 is also free. A
		// failed bind closes both sockets and the loop tries again.
		InetAddress local = InetAddress.getByName("127.0.0.1");
		while (true) {
			try (ServerSocket http = new ServerSocket(0, 1, local);
					ServerSocket shutdown = new ServerSocket(http.getLocalPort() + 5, 1, local)) {
				return http.getLocalPort();
			} catch (java.io.IOException e) {
				// taken: try another
			}
		}
	}

	@Test
	void theLicenceCheckRefusesAMissingAndAnUnsignedLicense() throws Exception {
		// The start must accept an existing empty folder and lay it out.
		Path root = Files.createDirectories(dir.resolve("ibis_root")); // an existing, empty folder is laid out too
		String output = start(root, freePort());
		assertTrue(output.contains("Missing license file on local node!"), output);
		// Nothing before the licence message may contain ERROR, so laying out the folder itself
		// logs no error.
		assertFalse(output.substring(0, output.indexOf("Missing license file")).contains("ERROR"), output);
		for (String file : new String[] { "ibis.xml", "plugin.xml", "profile.xml", "logsDBConfig.xml",
				"partnermanagement_config.xml", "form/FormToHtml.xsl" }) {
			assertTrue(Files.isRegularFile(root.resolve("conf").resolve(file)), file + " was not laid out");
		}
		Properties keys = new Properties();
		try (Reader in = Files.newBufferedReader(root.resolve("conf/secret_key.properties"))) {
			keys.load(in);
		}
		// A 24-byte key fits DESede and a 16-byte key fits AES-128.
		assertEquals(24, Base64.getDecoder().decode(keys.getProperty("SecretKey")).length);
		assertEquals(16, Base64.getDecoder().decode(keys.getProperty("SecretAesKey")).length);
		assertTrue(Files.readString(root.resolve("log/trace.log")).contains("Error getting license"), "no trace.log");

		// The key file is kept to prove that the second start does not write new keys.
		String keyFile = Files.readString(root.resolve("conf/secret_key.properties"));
		Path license = root.resolve("conf/license.xml");
		// The licence has the expected structure but no signature, so it must be refused as
		// invalid, not reported as missing.
		Files.writeString(license, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<License><velnonex>"
				+ "<LicenseType><Version>8</Version><ExpirationDate>2099-12-31</ExpirationDate></LicenseType>"
				+ "<Features><UserManagement>true</UserManagement></Features></velnonex></License>\n");
		output = start(root, freePort());
		assertTrue(output.contains("Invalid license file."), output);
		// The refused file must stay where it is.
		assertTrue(Files.isRegularFile(license), "the refused license.xml was taken up");
		assertEquals(keyFile, Files.readString(root.resolve("conf/secret_key.properties")), "a laid-out folder was laid out again");
	}
}
