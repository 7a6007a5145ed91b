package com.velnonex.ibis.plugins.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import com.velnonex.ibis.configuration.form.FormTable;
import com.velnonex.ibis.configuration.form.XulListValue;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.webservice.wsx.transaction.panels.TransactionPanel;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.awt.GraphicsEnvironment;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;

import org.junit.jupiter.api.Test;

class IBISWebServiceConnectorTest {

	private static final String ENVELOPE = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";

	/** The Axis2 caller (the default) sends the SOAP request to a local HTTP peer and writes its answer out. */
	@Test
	void callsALocalSoapPeer() throws Exception {
		HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		AtomicReference<String> request = new AtomicReference<>();
		AtomicReference<String> action = new AtomicReference<>();
		peer.createContext("/ws", exchange -> {
			request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			action.set(exchange.getRequestHeaders().getFirst("SOAPAction"));
			byte[] answer = String.format(ENVELOPE, "<sumResponse><sum>3</sum></sumResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		peer.start();
		try {
			IBISPropertyHandler ph = new IBISPropertyHandler();
			ph.setProperty("ServerName", "http://127.0.0.1:" + peer.getAddress().getPort() + "/ws");
			ph.setProperty("SOAPAction", "urn:sum");
			ph.setProperty("InputConnector", true);
			ph.setProperty("OutputConnector", true);
			IBISPropertyHandler wf = new IBISPropertyHandler();
			wf.setProperty("ISModuleName", "WS Call");
			EngineRun r = EngineRun.run(IBISWebServiceConnector.class, ph, wf,
					String.format(ENVELOPE, "<sum><a>1</a><b>2</b></sum>").getBytes(StandardCharsets.UTF_8));
			assertTrue(request.get().contains("<sum><a>1</a><b>2</b></sum>"), request.get());
			assertEquals("\"urn:sum\"", action.get());
			assertTrue(r.text().contains("<sumResponse><sum>3</sum></sumResponse>"), r.text());
			assertEquals("200", r.variables().getProperty("ISHttpResponseCode"));
		} finally {
			peer.stop(0);
		}
	}

	/**
	 * The WS-AtomicTransaction page, built as TransactionPanel.showPanel builds it (it needs a display), shows one row
	 * per binding operation and saves the attribute chosen for each.
	 */
	@Test
	void transactionPanelSavesTheAttributeOfEachOperation() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the form's table needs a display (xvfb-run)");
		Definition definition = WSDLFactory.newInstance().newDefinition();
		Binding binding = definition.createBinding();
		for (String name : new String[] { "order", "cancel" }) {
			BindingOperation operation = definition.createBindingOperation();
			operation.setName(name);
			binding.addBindingOperation(operation);
		}
		Constructor<TransactionPanel> create = TransactionPanel.class.getDeclaredConstructor();
		create.setAccessible(true);
		TransactionPanel panel = create.newInstance();
		Field bindingField = TransactionPanel.class.getDeclaredField("binding");
		bindingField.setAccessible(true);
		bindingField.set(panel, binding);
		ModulePropertyHandler ph = new ModulePropertyHandler();
		new ModuleEditorWizard(ph, WizardMode.EDIT).addPanel("WS-AtomicTransaction", panel);
		panel.initialize();
		FormTable table = ComponentUtils.getComponent(panel, FormTable.class);
		table.getCellEditor(1, 1).setValue(new XulListValue(TransactionPanel.Transaction.Mandatory));
		panel.savePanel();
		MapProperty operations = (MapProperty) ((MapProperty) ph.get("WS-AtomicTransaction")).get("Operations");
		assertEquals("Never", operations.toProperties().getProperty("order"));
		assertEquals("Mandatory", operations.toProperties().getProperty("cancel"));
	}
}
