/*
 * Drives the AS2 connector plugin end to end against a throwaway HTTP partner on the loopback
 * interface. A temporary directory serves as the server root for the whole class. It is set before
 * any test runs and cleared after all of them. The test sends an unsigned message without MDN to a
 * recording endpoint and checks that the body arrived. It then points the same properties at a
 * failing endpoint and expects the run to fail.
 */
package com.velnonex.ibis.plugins.as;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AS2ConnectorTest {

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

	/** Sends the message as an AS2 request (no signature, no MDN) to a local partner. */
	@Test
	void sendsAnAs2Message() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the partner URL is
		// built, so the test needs no fixed port.
		HttpServer partner = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicReference<String> received = new AtomicReference<>();
		partner.createContext("/as2", exchange -> {
			received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A response length of -1 tells the HTTP server that the reply has no body.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
			exchange.close();
		});
		partner.createContext("/gone", exchange -> {
			// Every request here gets a 500 answer, so the connector sees a failed send.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, -1);
			exchange.close();
		});
		partner.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + partner.getAddress().getPort() + "/as2");
			ph.setProperty("ASSubtype", "Message");
			ph.setProperty("MDN", false);
			ph.setProperty("OutputConnector", true);
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ASMessageFrom", "PARTNER");
			wf.setProperty("ASMessageTo", "US");
			EngineRun.run(AS2Connector.class, ph, wf, "one, two".getBytes(StandardCharsets.UTF_8));
			assertTrue(received.get().contains("one, two"), received.get());

			// Only the URL changes; the module and workflow properties from the successful run are
			// reused as they are.
			ph.setProperty("ServerName", "http://127.0.0.1:" + partner.getAddress().getPort() + "/gone");
			assertThrows(VelnonexException.class, () -> EngineRun.run(AS2Connector.class, ph, wf, "x".getBytes(StandardCharsets.UTF_8)));
		} finally {
			// Stopping without delay inside finally frees the port even when an assertion above
			// fails.
			partner.stop(0);
		}
	}
}
