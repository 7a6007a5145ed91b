/*
 * Checks SNMPConnector against an SNMP4J peer on a free UDP port on the loopback address. The test
 * covers a GET of two OIDs, a GET without var binds, a v2c trap and a SET given in lower case.
 * startPeer registers a responder and then starts listening. The responder answers GET-type
 * requests with "value of <oid>" for each binding and completes the futures trap or request, which
 * the tests wait on with a timeout. props builds the connector configuration, taking the port from
 * the running transport, so startPeer must run before any test body.
 */
package com.velnonex.ibis.plugins.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.ByteArrayInputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

class SNMPConnectorTest {

	/**
	 * sysName.0 and sysLocation.0 from the MIB-II system group, used here only as OIDs the peer
	 * echoes back in its answers.
	 */
	private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
	private static final String SYS_LOCATION = "1.3.6.1.2.1.1.6.0";

	/** A local SNMP peer: answers GET with "value of OID" and hands on the traps it receives. */
	private Snmp peer;
	/**
	 * Kept so that props can read the port the peer actually bound.
	 */
	private DefaultUdpTransportMapping transport;
	/**
	 * Completed on the SNMP4J listener thread and read by the test thread, which waits at most
	 * five seconds.
	 */
	private final CompletableFuture<PDU> trap = new CompletableFuture<>();
	private final CompletableFuture<PDU> request = new CompletableFuture<>();

	@BeforeEach
	void startPeer() throws Exception {
		// Port 0 lets the system choose a free port.
		transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		peer = new Snmp(transport);
		peer.addCommandResponder(new CommandResponder() {
			@Override
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				PDU request = e.getPDU();
				// Traps are handed to the trap future and get no response.
				if (request.getType() == PDU.TRAP) {
					trap.complete(request);
					return;
				}
				// The qualified field name is needed because the local variable request hides the
				// field.
				SNMPConnectorTest.this.request.complete(request);
				// Copying the request keeps its request ID and bindings, so the connector can
				// match the response to its request.
				PDU response = new PDU(request);
				response.setType(PDU.RESPONSE);
				for (VariableBinding vb : response.getVariableBindings()) {
					vb.setVariable(new OctetString("value of " + vb.getOid()));
				}
				try {
					e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
							e.getSecurityName(), e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(),
							e.getStateReference(), new StatusInformation());
				} catch (Exception ex) {
					// processPdu cannot throw checked exceptions, so a failure to send the
					// response is rethrown unchecked.
					throw new IllegalStateException(ex);
				}
			}
		});
		transport.listen();
	}

	@AfterEach
	void stopPeer() throws Exception {
		// Closing the Snmp session releases the UDP socket after each test.
		peer.close();
	}

	private IBISPropertyHandler props(String version, String pduType, String... oids) {
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("SNMPVersion", version);
		ph.setProperty("SNMPHost", "127.0.0.1");
		// The destination port is the one the peer's transport is listening on.
		ph.setProperty("SNMPPort", transport.getListenAddress().getPort());
		ph.setProperty("SNMPCommunity", "public");
		ph.setProperty("SNMPPduType", pduType);
		ph.setProperty("OutputConnector", true);
		// Var binds are added only when OIDs are given, each with an empty value. This lets a GET
		// with no SNMPVarBinds property be tested.
		if (oids.length > 0) {
			MapProperty varBinds = new MapProperty("SNMPVarBinds");
			for (String oid : oids) {
				varBinds.setProperty(new StringProperty(oid, ""));
			}
			ph.setProperty(varBinds);
		}
		return ph;
	}

	@Test
	void getReadsTheValuesOfTwoOids() throws Exception {
		EngineRun r = EngineRun.run(SNMPConnector.class, props("2c", "GET", SYS_NAME, SYS_LOCATION), new byte[0]);
		// The connector's output is read back as properties keyed by OID.
		IBISPropertyHandler response = new IBISPropertyHandler(new ByteArrayInputStream(r.output.toByteArray()));
		assertEquals("value of " + SYS_NAME, response.getProperty(SYS_NAME));
		assertEquals("value of " + SYS_LOCATION, response.getProperty(SYS_LOCATION));

		// A GET without any var binds must fail with VelnonexException.
		assertThrows(VelnonexException.class, () -> EngineRun.run(SNMPConnector.class, props("2c", "GET"), new byte[0]));
	}

	@Test
	void v2cTrapCarriesUpTimeAndTrapOid() throws Exception {
		IBISPropertyHandler ph = props("2c", "TRAP", SYS_NAME);
		// The trap OID the connector is to send in the snmpTrapOID binding.
		ph.setProperty("SNMPTrapOID", "1.3.6.1.4.1.99999.1");
		EngineRun.run(SNMPConnector.class, ph, new byte[0]);
		// Blocks until the peer has received the trap, or fails after five seconds.
		PDU received = trap.get(5, TimeUnit.SECONDS);
		assertEquals("1.3.6.1.4.1.99999.1", received.getVariable(new org.snmp4j.smi.OID(SNMPConnector.snmpTrapOID)).toString());
		// getClass is compared exactly, so a value of any other class in the first binding fails
		// this check.
		assertEquals(org.snmp4j.smi.Integer32.class, received.get(0).getVariable().getClass());
	}

	@Test
	void lowerCasePduTypeSetIsSentAsSet() throws Exception {
		// The PDU type is given in lower case, and no OIDs go through the helper, because the
		// single binding below carries a value.
		IBISPropertyHandler ph = props("2c", "set");
		MapProperty varBinds = new MapProperty("SNMPVarBinds");
		varBinds.setProperty(new StringProperty(SYS_NAME, "router 1"));
		ph.setProperty(varBinds);
		EngineRun.run(SNMPConnector.class, ph, new byte[0]);
		// The request the peer received must be of type SET, showing that the lower-case name was
		// accepted.
		assertEquals(PDU.SET, request.get(5, TimeUnit.SECONDS).getType());
	}
}
