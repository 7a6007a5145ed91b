/*
 * Tests the LDAP connector against an UnboundID in-memory directory on loopback. The directory's
 * base is dc=example,dc=com, and the connector binds as cn=admin. Requests go in as a DSML
 * batchRequest, and results come out as response text that the tests check by substring; entries
 * are also checked directly on the server. The first test builds its server and settings inline,
 * while the others get the same setup from startServer and module. Each test shuts its server down
 * in finally.
 */
package com.velnonex.ibis.plugins.ldap;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IBISLDAPConnectorTest {

	/**
	 * The %s takes one or more request elements, so several operations can share one batch.
	 */
	private static final String DSML = "<batchRequest xmlns=\"urn:oasis:names:tc:DSML:2:0:core\">%s</batchRequest>";

	/**
	 * Builds an add for a person entry under the base, using the same value for cn and sn, which
	 * person requires.
	 */
	private static String add(String cn) {
		return "<addRequest dn=\"cn=" + cn + ",dc=example,dc=com\">"
				+ "<attr name=\"objectClass\"><value>person</value></attr>"
				+ "<attr name=\"cn\"><value>" + cn + "</value></attr>"
				+ "<attr name=\"sn\"><value>" + cn + "</value></attr></addRequest>";
	}

	/** Adds two entries to an in-memory directory, then searches them. */
	@Test
	void addsAndSearchesEntries() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The extra credentials let the connector bind as cn=admin although no such entry exists.
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 picks a free port, which is read back through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		// The base entry must exist before entries can be added below it.
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.startListening();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("NamingContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");
			ph.setProperty("ContextProviderUrl", "ldap://127.0.0.1:" + server.getListenPort());
			ph.setProperty("Login", "cn=admin");
			ph.setProperty("Password", "secret");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);

			// Both adds go in one batch, and the output is not checked; the server lookups below
			// prove both were applied.
			EngineRun.run(IBISLDAPConnector.class, ph, String.format(DSML, add("Ann") + add("Bob")).getBytes(StandardCharsets.UTF_8));
			assertNotNull(server.getEntry("cn=Ann,dc=example,dc=com"));
			assertNotNull(server.getEntry("cn=Bob,dc=example,dc=com"));

			// An equality match on sn over the whole subtree must return Bob and not Ann.
			String found = EngineRun.run(IBISLDAPConnector.class, ph, String.format(DSML,
					"<searchRequest dn=\"dc=example,dc=com\" scope=\"wholeSubtree\" derefAliases=\"neverDerefAliases\">"
							+ "<filter><equalityMatch name=\"sn\"><value>Bob</value></equalityMatch></filter>"
							+ "</searchRequest>").getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(found.contains("cn=Bob,dc=example,dc=com") && !found.contains("cn=Ann"), found);

			// Ann already exists, so the run does not throw; code 68 is reported in the output
			// instead.
			String again = EngineRun.run(IBISLDAPConnector.class, ph, String.format(DSML, add("Ann")).getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(again.contains("<resultCode code=\"68\" descr=\"entryAlreadyExists\"/>"), again);
		} finally {
			// true also closes client connections that are still open.
			server.shutDown(true);
		}
	}

	/** Renames an entry below its parent, with a request control that carries no value. */
	@Test
	void renamesEntryInPlace() throws Exception {
		InMemoryDirectoryServer server = startServer();
		try {
			server.add("dn: cn=Ann,dc=example,dc=com", "objectClass: person", "cn: Ann", "sn: Ann");
			// newrdn without a new superior keeps the entry under its parent, so only the cn part
			// of the DN changes.
			String renamed = EngineRun.run(IBISLDAPConnector.class, module(server), String.format(DSML,
					"<modDNRequest dn=\"cn=Ann,dc=example,dc=com\" newrdn=\"cn=Anna\">"
							+ "<control type=\"1.2.840.113556.1.4.1413\" criticality=\"false\"/></modDNRequest>").getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(renamed.contains("<resultCode code=\"0\" descr=\"success\"/>"), renamed);
			assertNotNull(server.getEntry("cn=Anna,dc=example,dc=com"));
			assertNull(server.getEntry("cn=Ann,dc=example,dc=com"));
		} finally {
			server.shutDown(true);
		}
	}

	/** A paged search from the base entry names the base entry by its DN and ends with a result code. */
	@Test
	void pagedSearchFromBaseEntry() throws Exception {
		InMemoryDirectoryServer server = startServer();
		try {
			// baseObject scope with a present filter matches only the base entry; pageSize asks
			// for paged results.
			String found = EngineRun.run(IBISLDAPConnector.class, module(server), String.format(DSML,
					"<searchRequest dn=\"dc=example,dc=com\" scope=\"baseObject\" derefAliases=\"neverDerefAliases\" pageSize=\"10\">"
							+ "<filter><present name=\"objectClass\"/></filter></searchRequest>").getBytes(StandardCharsets.UTF_8)).text();
			assertTrue(found.contains("<searchResultEntry dn=\"dc=example,dc=com\">"), found);
			// The done element with the success code must come last, after the entries.
			assertTrue(found.contains("<resultCode code=\"0\" descr=\"success\"/></searchResultDone>"), found);
		} finally {
			server.shutDown(true);
		}
	}

	private static InMemoryDirectoryServer startServer() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "secret");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		server.startListening();
		return server;
	}

	private static IBISPropertyHandler module(InMemoryDirectoryServer server) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("NamingContextFactory", "com.sun.jndi.ldap.LdapCtxFactory");
		ph.setProperty("ContextProviderUrl", "ldap://127.0.0.1:" + server.getListenPort());
		ph.setProperty("Login", "cn=admin");
		ph.setProperty("Password", "secret");
		ph.setProperty("InputConnector", true);
		ph.setProperty("OutputConnector", true);
		return ph;
	}
}
