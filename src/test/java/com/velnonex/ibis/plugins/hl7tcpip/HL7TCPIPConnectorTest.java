/*
 * Tests the HL7 TCP/IP connector over loopback sockets, once as a sender that waits for an answer
 * and twice as a listener. readFrame and writeFrame speak the framing the connector uses: a 0x0b
 * start byte, the body, then 0x1c 0x0d. The sender test plays the peer on a pool thread while the
 * test thread runs the connector. Each listener test first frees a port, then starts the connector
 * on its own thread and retries connecting until the connector has bound that port. A temporary
 * directory is the controller's root for every test in the class.
 */
package com.velnonex.ibis.plugins.hl7tcpip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HL7TCPIPConnectorTest {

	/**
	 * Segments are separated by carriage returns; the control id MSG00001 comes back in the MSA
	 * segment of ACK.
	 */
	private static final String MSG = "MSH|^~\\&|SAPP|SFAC|RAPP|RFAC|20240101120000||ADT^A01|MSG00001|P|2.5\rPID|1||12345||Doe^John\r";
	/**
	 * The peer sends this back unchanged, and the connector's output must equal it byte for byte.
	 */
	private static final String ACK = "MSH|^~\\&|RAPP|RFAC|SAPP|SFAC|||ACK|AMSG00001|P|2.5|\rMSA|AA|MSG00001|";

	@TempDir
	static Path root;

	@BeforeAll
	static void setRoot() {
		// Set before any run and unset after the last one, so every test in the class shares this
		// root.
		IBISController.setIBISRootDirectory(root.toString());
	}

	@AfterAll
	static void unsetRoot() {
		IBISController.unsetIBISRootDirectory();
	}

	/** Reads one frame (0x0b ... 0x1c 0x0d) and returns its body. */
	private static String readFrame(InputStream in) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The first byte must be the start byte, or the test fails here.
		assertEquals(0x0b, in.read());
		int b;
		// At end of stream read() returns -1, which would be written as 0xff and loop forever; the
		// assertion ends the loop with a failure instead.
		while ((b = in.read()) != 0x1c) {
			assertTrue(b >= 0, "the connection closed before the frame ended");
			body.write(b);
		}
		// Only 0x0d may follow the 0x1c end byte.
		assertEquals(0x0d, in.read());
		// ISO-8859-1 maps each byte to exactly one char, so a body sent by writeFrame comes back
		// unchanged.
		return body.toString(StandardCharsets.ISO_8859_1);
	}

	private static void writeFrame(OutputStream out, String body) throws Exception {
		out.write(0x0b);
		out.write(body.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] { 0x1c, 0x0d });
		// The flush pushes the whole frame out before the caller waits for a reply.
		out.flush();
	}

	/**
	 * Shared settings for all tests; each test adds the flag that picks its mode.
	 */
	private static IBISPropertyHandler props(int port) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("Host", "127.0.0.1");
		ph.setProperty("Port", String.valueOf(port));
		ph.setProperty("InputConnector", true);
		return ph;
	}

	@Test
	void mediumModeWritesTheReplyOut() throws Exception {
		// Port 0 picks a free port, and the socket accepts only loopback connections.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept() blocks, so the peer runs on a pool thread while the connector runs on the
			// test thread.
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = peer.accept()) {
					String msg = readFrame(s.getInputStream());
					writeFrame(s.getOutputStream(), ACK);
					return msg;
				} catch (Exception e) {
					// Wrapping lets the lambda throw; get() then fails the test with the cause.
					throw new IllegalStateException(e);
				}
			});
			IBISPropertyHandler ph = props(peer.getLocalPort());
			ph.setProperty("OutputConnector", true);
			EngineRun r = EngineRun.run(HL7TCPIPConnector.class, ph, MSG.getBytes(StandardCharsets.ISO_8859_1));
			// The 5-second bound stops the test from hanging when no frame arrives.
			assertEquals(MSG, received.get(5, TimeUnit.SECONDS));
			assertEquals(ACK, r.text());
		}
	}

	/**
	 * The listener waits for a connection; data that is no HL7 frame is dropped and it waits on;
	 * stopping the listener thread ends the wait and frees the port. Converting a received HL7
	 * message to XML needs the server's EDI rules and is not tried here.
	 */
	@Test
	void listenerWaitsUntilStopped() throws Exception {
		// The port is taken and released at once, so the listener can bind it afterwards.
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		IBISPropertyHandler ph = props(port);
		ph.setProperty("ListenerConnector", true);
		AtomicReference<Object> result = new AtomicReference<>();
		// run blocks until the listener is stopped, so it runs on its own thread; result holds
		// either the run or the throwable, for the later messages.
		Thread listener = new Thread(() -> {
			try {
				result.set(EngineRun.run(HL7TCPIPConnector.class, ph, null));
			} catch (Throwable e) {
				result.set(e);
			}
		});
		listener.start();
		Socket s = null;
		// Up to 50 tries 100 ms apart, about 5 s, while the listener is not yet bound.
		for (int i = 0; s == null && i < 50; i++) {
			try {
				s = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		try (Socket c = s) {
			c.setSoTimeout(5000);
			c.getOutputStream().write("no HL7 frame".getBytes(StandardCharsets.ISO_8859_1));
			// The half-close tells the listener that no more data will come.
			c.shutdownOutput();
			// -1 means the listener closed this connection without replying, so the unframed bytes
			// were dropped; the 5 s timeout bounds this read.
			assertEquals(-1, c.getInputStream().read());
		}
		// Gives a listener that would wrongly return time to do so before the liveness check.
		Thread.sleep(300);
		assertTrue(listener.isAlive(), "the listener returned without a message: " + result.get());
		// The interrupt is what stops the listener; the join waits up to 5 s.
		listener.interrupt();
		listener.join(5000);
		// A stopped run ends with empty output; if a throwable was stored instead, the cast fails.
		assertEquals("", ((EngineRun) result.get()).text());
		// the port is free again; the server socket closes once its accepting thread has left accept()
		for (int i = 0;; i++) {
			try {
				new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
				break;
			} catch (java.net.BindException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	/** With a timeout set, a client that connects and sends nothing ends the listener's run once the timeout passes. */
	@Test
	void listenerTimesOutOnASilentClient() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		IBISPropertyHandler ph = props(port);
		ph.setProperty("ListenerConnector", true);
		ph.setProperty("Timeout", true);
		ph.setProperty("TimeoutInterval", "1");
		// A run that returns normally completes the future with null, which fails the instanceof
		// check.
		CompletableFuture<Throwable> failure = new CompletableFuture<>();
		Thread listener = new Thread(() -> {
			try {
				EngineRun.run(HL7TCPIPConnector.class, ph, null);
				failure.complete(null);
			} catch (Throwable e) {
				failure.complete(e);
			}
		});
		listener.start();
		Socket s = null;
		for (int i = 0; s == null && i < 50; i++) {
			try {
				s = new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		// The client stays connected without sending anything until the listener's run has failed.
		try (Socket silent = s) {
			assertTrue(failure.get(10, TimeUnit.SECONDS) instanceof VelnonexException);
		}
		// a run that is stopped shuts the listener down
		Thread stop = new Thread(() -> {
			try {
				EngineRun.run(HL7TCPIPConnector.class, ph, null);
			} catch (Exception e) {
				// stopped
			}
		});
		stop.start();
		Thread.sleep(300);
		stop.interrupt();
		stop.join(5000);
	}
}
