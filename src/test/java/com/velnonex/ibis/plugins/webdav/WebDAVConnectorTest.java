/*
 * Checks WebDAVConnector against a local HttpServer under "/dav" that behaves like a minimal
 * WebDAV store. The peer keeps PUT bodies in a map keyed by request path and serves them back on
 * other methods, or answers 404. One test puts two documents, reads one back and expects a missing
 * document to fail. The other checks that a space in the path arrives as a space when URL encoding
 * is on.
 */
package com.velnonex.ibis.plugins.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class WebDAVConnectorTest {

	/**
	 * send sets webdav.SendInputMessage, so PUT uploads the run's input while GET sends no body.
	 */
	private static IBISPropertyHandler props(String url, String method, boolean send) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("webdav.Host", url);
		ph.setProperty("webdav.Method", method);
		ph.setProperty("webdav.SendInputMessage", send);
		ph.setProperty("OutputConnector", true);
		return ph;
	}

	/** Puts two documents on a local WebDAV-like peer and gets one back; a missing one is an error. */
	@Test
	void putsAndGetsDocuments() throws Exception {
		// Concurrent map, because the HttpServer handler runs on its own thread and the test
		// thread reads the stored bodies.
		Map<String, byte[]> store = new ConcurrentHashMap<>();
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/dav", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if ("PUT".equals(exchange.getRequestMethod())) {
				store.put(path, exchange.getRequestBody().readAllBytes());
				// A response length of -1 sends 201 with no body.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_CREATED, -1);
			} else if (store.containsKey(path)) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, store.get(path).length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(store.get(path));
				}
			} else {
				// An unknown path gets 404 with no body, which the connector must turn into an
				// error.
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			}
			// Closing the exchange finishes the response in the branches that never open a
			// response body stream.
			exchange.close();
		});
		peer.start();
		try {
			String base = "http://127.0.0.1:" + peer.getAddress().getPort() + "/dav/";
			EngineRun.run(WebDAVConnector.class, props(base + "a.txt", "PUT", true), "first".getBytes(StandardCharsets.UTF_8));
			EngineRun.run(WebDAVConnector.class, props(base + "b.txt", "PUT", true), "second".getBytes(StandardCharsets.UTF_8));
			// The stored bytes are read straight from the map, so the upload is checked
			// independently of the connector's GET.
			assertEquals("second", new String(store.get("/dav/b.txt"), StandardCharsets.UTF_8));
			// Reading a.txt after b.txt was written must still return "first", showing each path
			// keeps its own content.
			assertEquals("first", EngineRun.run(WebDAVConnector.class, props(base + "a.txt", "GET", false), new byte[0]).text());
			// c.txt was never stored, so the peer answers 404 and the run must throw
			// VelnonexException.
			assertThrows(VelnonexException.class,
					() -> EngineRun.run(WebDAVConnector.class, props(base + "c.txt", "GET", false), new byte[0]));
		} finally {
			peer.stop(0);
		}
	}

	/** With URL encoding on, a space in a path segment reaches the peer as a space, not as a plus sign. */
	@Test
	void encodesASpaceInThePathAsPercent20() throws Exception {
		Map<String, byte[]> store = new ConcurrentHashMap<>();
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/dav", exchange -> {
			// getPath returns the decoded path, so "%20" arrives as a space while a "+" would stay
			// a plus sign.
			store.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_CREATED, -1);
			exchange.close();
		});
		peer.start();
		try {
			// The URL holds a raw space in the last path segment, which the connector has to
			// encode before sending.
			IBISPropertyHandler put = props("http://127.0.0.1:" + peer.getAddress().getPort() + "/dav/my file.txt", "PUT", true);
			put.setProperty("webdav.EncodeURL", true);
			EngineRun.run(WebDAVConnector.class, put, "first".getBytes(StandardCharsets.UTF_8));
			// The body must be stored under the path with a real space.
			assertEquals("first", new String(store.get("/dav/my file.txt"), StandardCharsets.UTF_8));
		} finally {
			peer.stop(0);
		}
	}
}
