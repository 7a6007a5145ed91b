/*
 * Exercises the web service connector through EngineRun, against real sockets and against a WSDL
 * held in memory. The call tests start a JDK HttpServer on a loopback port that the OS picks and
 * set the module property ServerName to it. They run the connector with a SOAP envelope built from
 * ENVELOPE, then check what the peer received and what the connector wrote out. The
 * refused-connection test takes its port from a ServerSocket that is already closed, so the same
 * call finds no listener. The listener test feeds an InputStream that throws part way, and the
 * WSDL test calls only WSDLDefinitionUtil, with no network.
 */
package com.velnonex.ibis.plugins.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.configuration.webservice.WSDLDefinition;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionUtil;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class IBISWebServiceConnectorTest {

	/**
	 * SOAP 1.1 envelope with one %s placeholder for the Body content. String.format fills it, so
	 * the request and the peer's answer share the same wrapper; "<sum>...</sum>" becomes the whole
	 * Body.
	 */
	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	/** The Axis2 caller (the default) sends the SOAP request to a local HTTP peer and writes its answer out. */
	@Test
	void callsALocalSoapPeer() throws Exception {
		// Port 0 lets the OS choose a free port, which is read back later through
		// getAddress().getPort(). Binding to the loopback address keeps the peer off other
		// interfaces, and a backlog of 0 takes the system default.
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler runs on the server's thread, so what it sees is handed back through
		// AtomicReferences and read only after EngineRun.run has returned.
		AtomicReference<String> request = new AtomicReference<>();
		AtomicReference<String> action = new AtomicReference<>();
		peer.createContext("/ws", exchange -> {
			request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only the first SOAPAction value is kept. The module was given urn:sum, but the peer
			// receives it wrapped in double quotes, so the quotes come from the caller's side.
			action.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
			byte[] answer = String.format(ENVELOPE, "<sumResponse><sum>3</sum></sumResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			// The exact byte count is passed, so the answer goes out with a fixed Content-Length
			// instead of chunked. The headers must be sent before anything is written to the body
			// stream.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
			// Closing the response body stream completes the exchange; until then the caller has
			// no end of the answer.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.start();
		try {
			// ServerName is the endpoint URL built with the port just bound. InputConnector and
			// OutputConnector are both ticked, as for a module with an input and an output.
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getAddress().getPort() + "/ws");
			ph.setProperty("SOAPAction", "urn:sum");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			// wf holds the workflow-side properties; only the module name is set here.
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "WS Call");
			// The request is the envelope with <sum><a>1</a><b>2</b></sum> in its Body, and the
			// peer answers with sumResponse carrying 3.
			EngineRun r = EngineRun.run(IBISWebServiceConnector.class, ph, wf,
					String.format(ENVELOPE, "<sum><a>1</a><b>2</b></sum>").getBytes(StandardCharsets.UTF_8));
			assertTrue(request.get().contains("<sum><a>1</a><b>2</b></sum>"), request.get());
			assertEquals("\"urn:sum\"", action.get());
			assertTrue(r.text().contains("<sumResponse><sum>3</sum></sumResponse>"), r.text());
			// The connector records the HTTP status as the workflow variable ISHttpResponseCode,
			// as the string 200.
			assertEquals("200", r.variables().getProperty("ISHttpResponseCode"));
		} finally {
			// stop(0) shuts the peer down without waiting for open exchanges. It sits in finally
			// so that a failed assertion does not leave the server running.
			peer.stop(0);
		}
	}

	/** The explorer narrows a WSDL of several services to the service and port chosen, for the schema it shows. */
	@Test
	void explorerNarrowsAWsdlOfSeveralServicesToTheChosenOne() throws Exception {
		// Builds three service elements, each with one port named after the service plus Port and
		// bound to binding B. Only the names tell them apart.
		String services = "";
		for (String name : new String[] { "Orders", "Billing", "Stock" }) {
			services += "<service name='" + name + "'><port name='" + name + "Port' binding='tns:B'><soap:address location='http://127.0.0.1/"
					+ name + "'/></port></service>";
		}
		// A minimal rpc-style WSDL 1.1: one message, portType PT with operation op, binding B for
		// it, and the three services appended at the end.
		WSDLDefinition wsdl = WSDLDefinitionImpl.createFromWSDLString("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' "
				+ "xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:tns='urn:t' xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:t'>"
				+ "<message name='m'><part name='p' type='xs:string'/></message>"
				+ "<portType name='PT'><operation name='op'><input message='tns:m'/><output message='tns:m'/></operation></portType>"
				+ "<binding name='B' type='tns:PT'><soap:binding style='rpc' transport='http://schemas.xmlsoap.org/soap/http'/><operation name='op'>"
				+ "<input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>" + services + "</definitions>");
		// The call returns true and leaves only Billing. Service keys are QNames printed as
		// {namespace}localName, hence [{urn:t}Billing] from the targetNamespace urn:t.
		assertTrue(WSDLDefinitionUtil.removeUnusedDeclarations(wsdl, "Billing", "BillingPort"));
		assertEquals("[{urn:t}Billing]", wsdl.getDefinition().getServices().keySet().toString());
	}

	/** An OnMessage-related listener module whose input breaks off while it is passed through fails, not succeeds. */
	@Test
	void onMessageModuleFailsWhenItsInputBreaksOff() throws Exception {
		// These are the properties this test uses to run the module as an OnMessage-related
		// listener: ListenerConnector, createInstance false and the hidden WSRelatedPluginName.
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("ListenerConnector", true);
		ph.setProperty("createInstance", false);
		IBISPropertyHandler wf = new IBISPropertyHandler();
		wf.setProperty("ISModuleName", "WS Listener");
		wf.setProperty("_hidden.WSRelatedPluginName", "OnMessage");
		// Yields five 'x' bytes and then throws on the sixth call, so the stream fails part way
		// instead of ending. The counter also counts the failing calls.
		InputStream breaksOff = new InputStream() {
			private int read;

			@Override
			public int read() throws IOException {
				if (read++ < 5) {
					return 'x';
				}
				throw new IOException("connection reset");
			}
		};
		// This form of run takes raw input and property streams, with null as the third stream
		// argument. Any exception type satisfies the test; what matters is that no normal result
		// comes back.
		assertThrows(Exception.class, () -> EngineRun.run(IBISWebServiceConnector.class, new InputStream[] { breaksOff },
				EngineRun.propertyStreams(ph, wf, null)));
	}

	/** A call that gets no HTTP answer at all (nothing listens) reports the transport fault of the Axis2 caller. */
	@Test
	void refusedConnectionReportsTheTransportFault() throws Exception {
		// A ServerSocket on port 0 gets a free port from the OS. It is closed when the try ends,
		// so at call time nothing listens there and the connection is refused.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		IBISPropertyHandler ph = new IBISPropertyHandler();
		ph.setProperty("ServerName", "http://127.0.0.1:" + port + "/ws");
		ph.setProperty("SOAPAction", "urn:sum");
		ph.setProperty("InputConnector", true);
		ph.setProperty("OutputConnector", true);
		IBISPropertyHandler wf = new IBISPropertyHandler();
		wf.setProperty("ISModuleName", "WS Call");
		// The transport fault surfaces as a VelnonexException whose message carries the underlying
		// "Connection refused" text.
		VelnonexException e = assertThrows(VelnonexException.class, () -> EngineRun.run(IBISWebServiceConnector.class, ph, wf,
				String.format(ENVELOPE, "<sum><a>1</a><b>2</b></sum>").getBytes(StandardCharsets.UTF_8)));
		assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
	}
}
