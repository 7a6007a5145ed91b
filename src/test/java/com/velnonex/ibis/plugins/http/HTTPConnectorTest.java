/*
 * Exercises the HTTP connector against peers on the loopback interface: a JDK HttpServer that
 * echoes or refuses, one that checks basic authentication on each split part, and a raw socket
 * that reads a request and closes without answering. Each test fills an IBISPropertyHandler with
 * the server URL and connector flags. It then runs the module through EngineRun, or calls the
 * RosettaNet connector's execute directly, and checks the output or that a VelnonexException is
 * thrown. Peers are stopped in finally blocks or closed by try-with-resources, so a failed
 * assertion leaves no port bound.
 */
package com.velnonex.ibis.plugins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetHTTPConnector;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class HTTPConnectorTest {

	/** Medium mode: posts the message to a local HTTP peer and writes its answer out. */
	@Test
	void postsAndWritesTheAnswerOut() throws Exception {
		// Port 0 lets the system pick a free port; the real one is read back through getAddress
		// when ServerName is built.
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The answer is the request method followed by the body, so one assertion checks both
			// that a POST was sent and that the body arrived unchanged.
			byte[] answer = (exchange.getRequestMethod() + " " + new String(body, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.createContext("/missing", exchange -> {
			// A 404 with length -1 sends no body; a run against this path must end in a
			// VelnonexException.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
		});
		peer.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getAddress().getPort() + "/echo");
			ph.setProperty("Mode", "DATA");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			assertEquals("POST one, two", EngineRun.run(HTTPConnector.class, ph, "one, two".getBytes(StandardCharsets.UTF_8)).text());

			// The same handler is reused with only the path changed, so the failure comes from the
			// HTTP status alone.
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getAddress().getPort() + "/missing");
			assertThrows(VelnonexException.class, () -> EngineRun.run(HTTPConnector.class, ph, "x".getBytes(StandardCharsets.UTF_8)));
		} finally {
			peer.stop(0);
		}
	}

	/** Split mode: each split part goes out as its own form, every one with the configured login. */
	@Test
	void everySplitPartIsPostedWithTheLogin() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		peer.createContext("/forms", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// Compares the Authorization header with the Basic form of u:p in Base64, matching the
			// Login and Password set below; any other value gets a 401.
			boolean loggedIn = ("Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8)))
					.equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] answer = "<ok/>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(loggedIn ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_UNAUTHORIZED, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getAddress().getPort() + "/forms");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			ph.setProperty("HTMLFormat", true);
			ph.setProperty("SplitMessage", true);
			// With SplitMessage each Document child is posted on its own, and the answers are
			// gathered under a root element of this name.
			ph.setProperty("SplitResultXMLRootTagName", "Answers");
			ph.setProperty("Auth", true);
			ph.setProperty("Login", "u");
			ph.setProperty("Password", "p");
			byte[] documents = "<Documents><Document>a</Document><Document>b</Document></Documents>".getBytes(StandardCharsets.UTF_8);
			Element answers = DocumentHelper.parseText(EngineRun.run(HTTPConnector.class, ph, documents).text()).getRootElement();
			assertEquals("Answers", answers.getName());
			// Two Document children give two posts, so one ok element per answer is expected under
			// Answers.
			assertEquals(2, answers.elements("ok").size());
		} finally {
			peer.stop(0);
		}
	}

	/** A RosettaNet signal that an input connector sends fails when the partner drops the connection without an answer. */
	@Test
	void rosettaNetSignalFailsWhenThePartnerDropsTheConnection() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Accepts connections until the server socket is closed at the end of the try block,
			// which makes accept throw and ends the thread.
			Thread dropper = new Thread(() -> {
				try {
					while (true) {
						try (Socket s = peer.accept()) {
							InputStream in = s.getInputStream();
							String head = "";
							// Reads the request head one byte at a time, up to the blank line that
							// ends the HTTP headers.
							while (!head.endsWith("\r\n\r\n")) {
								head += (char) in.read();
							}
							// Pulls the Content-Length value out of the head, so a head with
							// Content-Length: 42 reads 42 body bytes; the request is then fully
							// read and the socket closes without writing a response.
							in.readNBytes(Integer.parseInt(head.replaceAll("(?is).*content-length: *(\\d+).*", "$1")));
						}
					}
				} catch (Exception closed) {
					// the test is over
				}
			});
			dropper.start();
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getLocalPort() + "/rn");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			ph.setProperty("SendRosettaNetConnectorMessage", true);
			ph.setProperty("isInputConnector", true);
			// The signal carries its own MIME header, then a blank line, then the XML body.
			byte[] signal = "Content-Type: application/xml\r\n\r\n<ReceiptAcknowledgment/>".getBytes(StandardCharsets.US_ASCII);
			// The handler's properties go in as the first stream of the second array, beside an
			// empty stream; a VelnonexException is expected because the peer closes without an
			// HTTP answer.
			assertThrows(VelnonexException.class, () -> new RosettaNetHTTPConnector().execute(
					new InputStream[] { new ByteArrayInputStream(signal) },
					new InputStream[] { ph.getInputStream(), new ByteArrayInputStream(new byte[0]) },
					new OutputStream[] { new ByteArrayOutputStream() },
					new OutputStream[] { new ByteArrayOutputStream(), new ByteArrayOutputStream() }));
		}
	}
}
