/*
 * Checks that VFSConnector writes and reads files over FTP, using the server from
 * FTPConnectorTest.startFtp rooted at the test's temporary folder. props builds the vfs.* settings
 * for one file or pattern and turns on either the output or the input connector. Two write runs
 * create v1.txt and v2.txt. Two read runs with delete on and alphabetical ascending order then
 * each take and remove the first matching file.
 */
package com.velnonex.ibis.plugins.vfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.ftp.FTPConnectorTest;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFSConnectorTest {

	/**
	 * output selects OutputConnector for writing or InputConnector for reading. The vfs.file
	 * setting holds a single name when writing and a pattern when reading.
	 */
	private static IBISPropertyHandler props(int port, String file, boolean output) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("vfs.protocol", "ftp");
		ph.setProperty("vfs.host", "127.0.0.1");
		ph.setProperty("vfs.port", String.valueOf(port));
		ph.setProperty("vfs.login", "user");
		ph.setProperty("vfs.password", "secret");
		ph.setProperty("vfs.ftp.mode", "passive");
		ph.setProperty("vfs.ftp.type", "binary");
		ph.setProperty("vfs.ftp.encoding", "ISO-8859-1");
		ph.setProperty("vfs.ftp.locale", "en");
		// An empty directory places the files directly under the server root, which is why they
		// appear in home below.
		ph.setProperty("vfs.directory", "");
		ph.setProperty("vfs.file", file);
		ph.setProperty("vfs.dataStyle", "DATA");
		ph.setProperty(output ? "OutputConnector" : "InputConnector", true);
		return ph;
	}

	/** Writes two files over FTP, then reads them back by a pattern, one per run. */
	@Test
	void writesAndReadsFilesOverFtp(@TempDir Path home) throws Exception {
		FtpServer server = FTPConnectorTest.startFtp(home);
		try {
			int port = FTPConnectorTest.port(server);
			EngineRun.run(VFSConnector.class, props(port, "v1.txt", true), "first".getBytes(StandardCharsets.UTF_8));
			EngineRun.run(VFSConnector.class, props(port, "v2.txt", true), "second".getBytes(StandardCharsets.UTF_8));
			// The written files are checked on the server's disk, not through the connector.
			assertEquals("first", Files.readString(home.resolve("v1.txt")));
			assertEquals("second", Files.readString(home.resolve("v2.txt")));

			IBISPropertyHandler read = props(port, "v*.txt", false);
			// With delete on, each read removes the file it returned, so the next run with the
			// same pattern finds the next file.
			read.setProperty("vfs.delete", true);
			read.setProperty("vfs.sort", "alpha");
			read.setProperty("vfs.ascending", true);
			// Sorted alphabetically ascending, v1.txt comes before v2.txt, so the first read
			// returns "first" and the second returns "second".
			assertEquals("first", EngineRun.run(VFSConnector.class, read, null).text());
			assertEquals("second", EngineRun.run(VFSConnector.class, read, null).text());

			// The same read configuration with a wrong password must fail with VelnonexException.
			read.setProperty("vfs.password", "wrong");
			assertThrows(VelnonexException.class, () -> EngineRun.run(VFSConnector.class, read, null));
		} finally {
			server.stop();
		}
	}
}
