/*
 * Checks TCPIPSocketConnector against a ServerSocket on the loopback address that runs in a
 * CompletableFuture. The tests cover a plain request and reply, the error when nothing is
 * listening, and the extraction of a reply between configured start and stop bytes. Each peer
 * accepts one connection, reads the request to end of stream, then writes its reply and closes.
 * The connector therefore has to signal the end of its message before it can read the answer.
 */
package com.velnonex.ibis.plugins.tcpipsocketconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TCPIPSocketConnectorTest {

	/** Medium mode: sends the message to a local peer and writes the peer's reply out. */
	@Test
	void sendsAndWritesTheReplyOut() throws Exception {
		// Declared outside the try block so the port can be reused after the server socket is
		// closed, when nothing listens on it any more.
		int port;
		// Port 0 picks a free port; a backlog of one is enough for a single connection.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = peer.getLocalPort();
			// readAllBytes returns only at end of stream, so the reply is written only after the
			// connector has finished sending.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = peer.accept()) {
					String msg = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					OutputStream out = s.getOutputStream();
					out.write(("reply to " + msg).getBytes(StandardCharsets.UTF_8));
					return msg;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Host", "127.0.0.1");
			ph.setProperty("Port", String.valueOf(port));
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			assertEquals("reply to one, two",
					EngineRun.run(TCPIPSocketConnector.class, ph, "one, two".getBytes(StandardCharsets.UTF_8)).text());
			// The peer must have received exactly the bytes sent, with no framing added.
			assertEquals("one, two", received.get(5, TimeUnit.SECONDS));
		}
		// The server socket is closed at this point, so connecting to the same port fails and the
		// run must raise VelnonexException.
		IBISPropertyHandler closed = new IBISPropertyHandler();
		closed.setProperty("Host", "127.0.0.1");
		closed.setProperty("Port", String.valueOf(port));
		closed.setProperty("OutputConnector", true);
		assertThrows(VelnonexException.class,
				() -> EngineRun.run(TCPIPSocketConnector.class, closed, "x".getBytes(StandardCharsets.UTF_8)));
	}

	/** With start and stop bytes, the reply is the text between them, skipping a stray start byte and keeping a data byte like the stop's first. */
	@Test
	void readsTheReplyBetweenStartAndStopBytes() throws Exception {
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.runAsync(() -> {
				try (Socket s = peer.accept()) {
					s.getInputStream().readAllBytes();
					// The reply holds a lone "<" and "x " before the real start pair, a "#" inside
					// the data, the stop pair, and trailing "tail".
					s.getOutputStream().write("<x <<cost ##!tail".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Host", "127.0.0.1");
			ph.setProperty("Port", String.valueOf(peer.getLocalPort()));
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			ph.setProperty("StartStopBytesConfigured", true);
			// Start and stop bytes are given as hex values. 0x3c is ASCII "<", so the start marker
			// is "<<".
			ph.setProperty("StartBytes", "0x3c0x3c");
			// 0x23 is ASCII "#" and 0x21 is "!", so the stop marker is "#!".
			ph.setProperty("StopBytes", "0x230x21");
			// Trace: the first "<" is followed by "x", so it is skipped; "<<" starts the reply. In
			// "cost ##!" the first "#" is not followed by "!", so it stays as data, and the second
			// "#" with "!" ends the reply. The result is "cost #", and "tail" is dropped.
			assertEquals("cost #", EngineRun.run(TCPIPSocketConnector.class, ph, "price?".getBytes(StandardCharsets.UTF_8)).text());
		}
	}
}
