/*
 * Checks that DownloadUtil.getResponseFromUrlAsString returns the body of a text reply whose
 * Content-Type carries no charset parameter. The reply is served by the JDK's HttpServer on a free
 * loopback port.
 */
package com.velnonex.ibis.plugins.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DownloadUtilTest {

	/** A reply whose Content-Type names no charset is downloaded as text. */
	@Test
	void downloadsTextWhoseContentTypeHasNoCharset() throws Exception {
		// Port 0 picks a free port; a backlog of 0 lets the system choose its default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/plain", exchange -> {
			byte[] body = "hello".getBytes(StandardCharsets.US_ASCII);
			// Content-Type without a charset, the case under test.
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// The length is sent up front, so the body is not chunked.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			assertEquals("hello", DownloadUtil.getResponseFromUrlAsString(
					"http://127.0.0.1:" + server.getAddress().getPort() + "/plain"));
		} finally {
			// Stopping in finally, with no delay, releases the port even if the assertion fails.
			server.stop(0);
		}
	}
}
