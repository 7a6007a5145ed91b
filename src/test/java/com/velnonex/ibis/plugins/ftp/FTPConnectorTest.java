/*
 * Tests the FTP connector against in-process servers for plain FTP and for SFTP. Each server is
 * bound to loopback on a free port and rooted in a temporary home folder. Both run the same
 * scenario: two output runs write files, which are checked on disk. Input runs with a wildcard and
 * deletion then fetch the files one per run, and a wrong password must fail. A temporary engine
 * root is set for the whole class, before any test and until after the last one.
 */
package com.velnonex.ibis.plugins.ftp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FTPConnectorTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void setRoot() {
		IBISController.setIBISRootDirectory(root.toString());
	}

	@AfterAll
	static void unsetRoot() {
		IBISController.unsetIBISRootDirectory();
	}

	private static IBISPropertyHandler props(String server, String fileName, boolean output) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("ServerName", server);
		ph.setProperty("Login", "user");
		ph.setProperty("Password", "secret");
		ph.setProperty("ConnectMode", "passive");
		// An empty directory name keeps reads and writes in the login user's home, where the
		// checks below look for the files.
		ph.setProperty("DirectoryName", "");
		ph.setProperty("FileName", fileName);
		// Each handler switches on exactly one of the two roles.
		ph.setProperty(output ? "OutputConnector" : "InputConnector", true);
		return ph;
	}

	/** Writes two files to the server, then reads them back by a pattern, one per run. */
	private static void writeThenRead(String server, Path home) throws Exception {
		EngineRun.run(FTPConnector.class, props(server, "a1.txt", true), "first".getBytes(StandardCharsets.UTF_8));
		EngineRun.run(FTPConnector.class, props(server, "a2.txt", true), "second".getBytes(StandardCharsets.UTF_8));
		// These checks read the server's home folder directly instead of going through the
		// connector.
		assertEquals("first", Files.readString(home.resolve("a1.txt")));
		assertEquals("second", Files.readString(home.resolve("a2.txt")));

		IBISPropertyHandler read = props(server, "a*.txt", false);
		read.setProperty("DeleteFile", true);
		// The pattern a*.txt matches both files. The first run returns a1.txt and deletes it, so
		// the second run with the same properties returns a2.txt.
		EngineRun r = EngineRun.run(FTPConnector.class, read, new byte[0]);
		assertEquals("first", r.text());
		assertEquals("a1.txt", r.variables().getProperty("ReadFileName"));
		assertEquals("second", EngineRun.run(FTPConnector.class, read, new byte[0]).text());

		IBISPropertyHandler wrongLogin = props(server, "a1.txt", false);
		wrongLogin.setProperty("Password", "wrong");
		// A wrong password must end the run in a VelnonexException.
		assertThrows(VelnonexException.class, () -> EngineRun.run(FTPConnector.class, wrongLogin, new byte[0]));
	}

	/** A local FTP server for user "user" (password "secret") with its home in the given folder. */
	public static FtpServer startFtp(Path home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// With port 0 the system picks a free port, and port() reads back the one that was
		// actually bound.
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// Passive data connections are also offered on loopback, which matches the passive
		// ConnectMode the connector is given.
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// WritePermission lets the output runs store files and the input runs delete them.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static int port(FtpServer server) {
		// The listener name must be the "default" used in startFtp. The cast relies on the factory
		// returning a DefaultFtpServer.
		return ((DefaultFtpServer) server).getListener("default").getPort();
	}

	@Test
	void ftp(@TempDir Path home) throws Exception {
		FtpServer server = startFtp(home);
		try {
			writeThenRead("ftp://127.0.0.1:" + port(server), home);
		} finally {
			server.stop();
		}
	}

	@Test
	void sftp(@TempDir Path home) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		// The host key is generated at run time, so no key file has to be prepared.
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		// Only the same user and password as the FTP server are accepted, so the scenario's
		// wrong-password run fails here too.
		sshd.setPasswordAuthenticator((u, p, s) -> "user".equals(u) && "secret".equals(p));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// The SFTP root maps to the temporary home, so the files the connector writes land where
		// writeThenRead looks for them.
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
		sshd.start();
		try {
			// Because port 0 was requested, getPort() after start returns the port that was
			// actually bound.
			writeThenRead("sftp://127.0.0.1:" + sshd.getPort(), home);
		} finally {
			// stop(true) shuts the server down at once, without waiting for open sessions.
			sshd.stop(true);
		}
	}
}
