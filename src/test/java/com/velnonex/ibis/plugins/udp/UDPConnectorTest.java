/*
 * Checks that UDPConnector sends each message as one datagram to a DatagramSocket on the loopback
 * address, and that a run with port 0 fails with VelnonexException. The same configuration is
 * reused for each message.
 */
package com.velnonex.ibis.plugins.udp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class UDPConnectorTest {

	/** Sends two messages as datagrams to a local peer. */
	@Test
	void sendsDatagrams() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// Five seconds, so a datagram that never arrives makes receive throw instead of
			// blocking the test.
			peer.setSoTimeout(5000);
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("Host", "127.0.0.1");
			ph.setProperty("Port", String.valueOf(peer.getLocalPort()));
			ph.setProperty("OutputConnector", true);
			// Each datagram is received before the next run, so both content and order are
			// checked.
			for (String text : new String[] { "one", "two" }) {
				EngineRun.run(UDPConnector.class, ph, text.getBytes(StandardCharsets.UTF_8));
				DatagramPacket packet = new DatagramPacket(new byte[100], 100);
				peer.receive(packet);
				// Only the first getLength bytes hold the message; the rest of the 100-byte buffer
				// is unused.
				assertEquals(text, new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
			// The same handler is reused with port 0, and this run is expected to fail.
			ph.setProperty("Port", "0");
			assertThrows(VelnonexException.class, () -> EngineRun.run(UDPConnector.class, ph, new byte[0]));
		}
	}
}
