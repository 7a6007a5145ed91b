/*
 * Checks that RuleQueryServerSide lists rule services and versions from the rule libraries of the
 * tenant it was created with. The test uses a local HttpServer whose answer depends on the tenant
 * query parameter. Two instances for different tenants query in turn, and a third, new instance
 * for the first tenant asks for versions again. This shows the result depends on the instance's
 * own tenant, not on an earlier query.
 */
package com.velnonex.ibis.plugins.vr.execution.rulequery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.vr.execution.dataobject.TenantUsernamePassword;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class RuleQueryServerSideTest {

	/** Each tenant sees its own rule libraries, also after another tenant's query and in a new instance. */
	@Test
	void versionsComeFromTheLibrariesOfTheInstancesTenant() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api/v1/rule-libraries", exchange -> {
			// Any query containing "tenant=t1" gets library A; every other query gets library B.
			String library = exchange.getRequestURI().getQuery().contains("tenant=t1") ? "A" : "B";
			// One library in a JSON array, whose name and artifactId are both the chosen letter
			// and whose version is "1.0".
			byte[] body = ("[{\"name\":\"" + library + "\",\"groupId\":\"g\",\"artifactId\":\"" + library
					+ "\",\"version\":\"1.0\",\"rulePath\":\"r\"}]").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// Arguments are tenant, user name, password and a fourth value; the instances differ
			// only in tenant.
			RuleQueryServerSide first = new RuleQueryServerSide(url, new TenantUsernamePassword("t1", "u", "p", "7.0"));
			RuleQueryServerSide second = new RuleQueryServerSide(url, new TenantUsernamePassword("t2", "u", "p", "7.0"));
			assertEquals(List.of("A"), first.queryRuleServices());
			assertEquals(List.of("B"), second.queryRuleServices());
			// The version list comes from the same library answer, so service A of tenant t1 has
			// exactly "1.0".
			assertEquals(List.of("1.0"), first.queryVersionsOfRuleService("A"));
			// the server asks for versions with a new instance, as IBISController does per request
			assertEquals(List.of("1.0"),
					new RuleQueryServerSide(url, new TenantUsernamePassword("t1", "u", "p", "7.0")).queryVersionsOfRuleService("A"));
		} finally {
			// Stopped in finally so the server thread and port are released even when an assertion
			// fails.
			server.stop(0);
		}
	}
}
