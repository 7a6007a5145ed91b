/*
 * Runs RESTConnector against JDK HttpServer peers on the loopback interface at free ports, each
 * stopped in finally. The tests cover a plain POST whose echoed answer becomes the output, an
 * error status for an unknown path, and an OAuth authorization-code flow whose token request is
 * made by POST and by GET. They also cover a redirect cycle that must be followed only once and
 * the parsing of a query parameter without a value. The answer helper writes a JSON body with its
 * status for the peers' handlers.
 */
package com.velnonex.ibis.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.jupiter.api.Test;
import org.restlet.data.Reference;

class RESTConnectorTest {

	/** Posts the message to a local REST peer and writes its answer out; an error status is an error. */
	@Test
	void callsALocalRestPeer() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler echoes the request method and the raw body inside a JSON object, so the
		// output shows what the connector sent.
		peer.createContext("/api/items", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"got\":" + new String(body, StandardCharsets.UTF_8) + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			// The length comes from the byte array, not the string, so multi-byte characters are
			// counted correctly.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Request.URI", "http://127.0.0.1:" + peer.getAddress().getPort() + "/api/items");
			ph.setProperty("Request.Method", "POST");
			ph.setProperty("Request.Header.Content-Type", "application/json");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			assertEquals("{\"method\":\"POST\",\"got\":[\"one\",\"two\"]}",
					EngineRun.run(RESTConnector.class, ph, "[\"one\",\"two\"]".getBytes(StandardCharsets.UTF_8)).text());

			// The peer has no handler for this path, so the JDK server answers 404, which the
			// connector must report as a VelnonexException.
			ph.setProperty("Request.URI", "http://127.0.0.1:" + peer.getAddress().getPort() + "/missing");
			assertThrows(VelnonexException.class, () -> EngineRun.run(RESTConnector.class, ph, "[]".getBytes(StandardCharsets.UTF_8)));
		} finally {
			peer.stop(0);
		}
	}

	/**
	 * With the authorization code grant, the connector takes the peer's code to its token URL, by POST and by GET,
	 * and gets the access token for it, which it then sends to the peer's resource.
	 */
	@Test
	void callsALocalRestPeerWithTheTokenOfAnAuthorizationCode() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The auth endpoint answers with the code c-1, which the connector must carry to the token
		// endpoint.
		peer.createContext("/auth", exchange -> answer(exchange, HttpURLConnection.HTTP_OK, "{\"code\":\"c-1\"}"));
		peer.createContext("/token", exchange -> {
			// A GET token request carries its form in the query and a POST one in the body, and
			// both are parsed the same way.
			String form = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> got = new HashMap<>();
			for (NameValuePair pair : URLEncodedUtils.parse(form, StandardCharsets.UTF_8)) {
				got.put(pair.getName(), pair.getValue());
			}
			// The client id holds a space and an ampersand, so it matches only if the connector
			// URL-encodes it, since an unencoded ampersand would split the value.
			boolean granted = "c-1".equals(got.get("code")) && "shop & co".equals(got.get("client_id"));
			answer(exchange, granted ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST, granted ? "{\"access_token\":\"t-1\"}" : "{\"error\":\"invalid_grant\"}");
		});
		// The resource answers 401 unless the Authorization header carries the token that was
		// granted for c-1.
		peer.createContext("/api/items", exchange -> answer(exchange,
				"Bearer t-1".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED, "{}"));
		peer.start();
		try {
			String base = "http://127.0.0.1:" + peer.getAddress().getPort();
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Request.URI", base + "/api/items");
			ph.setProperty("Request.Method", "POST");
			ph.setProperty("Request.Header.Content-Type", "application/json");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			ph.setProperty("requireOAuthAuthorization", true);
			ph.setProperty("PROPERTY_OAUTH_GRANT_TYPE", "OAuth2Connection.GrantType.Authcode");
			ph.setProperty("PROPERTY_OAUTH_AUTH_SERVER_URL", base + "/auth");
			ph.setProperty("PROPERTY_OAUTH_ACCESS_TOKEN_URL", base + "/token");
			ph.setProperty("OAUTH_PROPERTY.client_id", "shop & co");
			// Both methods run in turn on the same settings, and the token must land in the
			// accessToken variable each time. The method name is passed as the assertion message
			// to show which one failed.
			for (String tokenMethod : new String[] { "POST", "GET" }) {
				ph.setProperty("PROPERTY_OAUTH_ACCESS_TOKEN_HTTP_METHOD", tokenMethod);
				assertEquals("t-1", EngineRun.run(RESTConnector.class, ph, "[]".getBytes(StandardCharsets.UTF_8)).variables()
						.getProperty("restConnector.accessToken"), tokenMethod);
			}
		} finally {
			peer.stop(0);
		}
	}

	/**
	 * With auto redirect, a peer whose 302 answers lead back to the first address is followed once round the cycle and
	 * its last redirect is the answer (the peer here gives in after 20 rounds).
	 */
	@Test
	void followsARedirectCycleOnlyOnce() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A one-element array gives the handler lambda a counter it can change.
		int[] requests = { 0 };
		peer.createContext("/", exchange -> {
			// After 20 requests the peer stops redirecting. A client that does not detect the
			// cycle would still end, but with a 200 status and far more requests.
			if (++requests[0] > 20) {
				answer(exchange, HttpURLConnection.HTTP_OK, "{\"looped\":true}");
				return;
			}
			// Requests to /a are sent on to /b and all others to /a, so the two paths form a
			// cycle.
			String next = exchange.getRequestURI().getPath().equals("/a") ? "/b" : "/a";
			exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + peer.getAddress().getPort() + next);
			// A length of -1 tells the JDK server there is no response body.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_MOVED_TEMP, -1);
			exchange.close();
		});
		peer.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Request.URI", "http://127.0.0.1:" + peer.getAddress().getPort() + "/a");
			ph.setProperty("Request.Method", "GET");
			ph.setProperty("Request.AutoRedirect", "true");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			EngineRun run = EngineRun.run(RESTConnector.class, ph, new byte[0]);
			// The request to /a gets a 302 to /b, and the request to /b gets a 302 back to /a. The
			// connector stops there, so two requests are counted and the last 302 is the answer.
			assertEquals("302", run.variables().getProperty("restConnector.responseStatusCode"));
			assertEquals(2, requests[0]);
		} finally {
			peer.stop(0);
		}
	}

	/** A query parameter given without a value, as in "?flag", becomes a Param element without text. */
	@Test
	void takesAQueryParameterWithoutAValue() {
		// The flag parameter has no equals sign and gives an element without text, while x keeps
		// its value 1.
		assertEquals("<QueryParams><Param name=\"flag\"/><Param name=\"x\">1</Param></QueryParams>", RESTConnectorHelper
				.formDataAsElement(new Reference("http://127.0.0.1/api/items?flag&x=1").getQueryAsForm(), "QueryParams", "Param").asXML());
	}

	/**
	 * The length comes from the UTF-8 bytes, and closing the body stream in try-with-resources
	 * finishes the exchange.
	 */
	private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String json) throws IOException {
		byte[] answer = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
