package com.velnonex.ibis.plugins.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class RESTConnectorTest {

	/** Posts the message to a local REST peer and writes its answer out; an error status is an error. */
	@Test
	void callsALocalRestPeer() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/api/items", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] answer = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"got\":" + new String(body, StandardCharsets.UTF_8) + "}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, answer.length);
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

			ph.setProperty("Request.URI", "http://127.0.0.1:" + peer.getAddress().getPort() + "/missing");
			assertThrows(VelnonexException.class, () -> EngineRun.run(RESTConnector.class, ph, "[]".getBytes(StandardCharsets.UTF_8)));
		} finally {
			peer.stop(0);
		}
	}
}
