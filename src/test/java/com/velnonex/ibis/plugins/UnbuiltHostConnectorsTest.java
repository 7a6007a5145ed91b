package com.velnonex.ibis.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.as4.AS4Connector;
import com.velnonex.ibis.plugins.as400.AS400Connector;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnector;
import com.velnonex.ibis.plugins.iguasu.ui.IGUASUConnectorWizardPanel;
import com.velnonex.ibis.plugins.jca.JCAConnector;
import com.velnonex.ibis.plugins.mq.WebSphereMQConnector;
import com.velnonex.ibis.plugins.openoffice.OOConnector;
import com.velnonex.ibis.plugins.osci.OSCIConnector;
import com.velnonex.ibis.plugins.x400se.X400SEConnector;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.I_ServerConfigurationHandler;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetConnector;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetHttpPanel1;
import com.velnonex.ibis.plugins.rosettanet.RosettaNetMultipartSplitter;
import com.velnonex.ibis.plugins.rosettanet.ui.module.RosettaNetConnectorPIPGeneralPanel;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.utils.VelnonexException;

import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Connectors whose counterpart is a product that is not rebuilt here: run as the engine runs them
 * against a closed port on 127.0.0.1, each ends in a clear error from the missing host or from
 * its stand-in in stubs/.
 */
class UnbuiltHostConnectorsTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void setRoot() throws Exception {
		IBISController.setIBISRootDirectory(root.toString());
		// server settings, all at their defaults (read by the SAP and IGUASU Connectors)
		ServerConfiguration.initialize(new I_ServerConfigurationHandler() {
			public void addPropertyChangeListener(PropertyChangeListener listener) {
			}

			public void removePropertyChangeListener(PropertyChangeListener listener) {
			}

			public void setProperty(IBISProperty property) {
			}

			public IBISProperty getProperty(String propName) {
				return null;
			}

			public <T extends IBISProperty> T getProperty(T prop) {
				return null;
			}

			public String asXML() {
				return "";
			}

			public void initialize() {
			}

			public void reloadServerDetails(IBISProperty property) {
			}
		});
	}

	@AfterAll
	static void unsetRoot() {
		IBISController.unsetIBISRootDirectory();
		ServerConfiguration.destroy();
	}

	private static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	static Stream<Arguments> connectors() throws Exception {
		int port = closedPort();
		return Stream.of(
				Arguments.of(OOConnector.class, "oo.host=127.0.0.1|oo.port=" + port, "Connection refused"),
				Arguments.of(WebSphereMQConnector.class, "Version=1.1|Host=127.0.0.1|Port=" + port
						+ "|Manager=QM1|Channel=CH|QueueName=Q|QueueMethod=PUT|MessagePriority=5|WaitInterval=1000"
						+ "|MessageFormat=MQFMT_STRING", "Reason code: 2538"),
				Arguments.of(X400SEConnector.class, "x400.or.address=C=de;ADMD=x;PRMD=y;O=z;S=u|x400.dn=cn=u"
						+ "|x400.pa.address=127.0.0.1:" + port + "|x400.password=p|x400.to=C=de;ADMD=x;PRMD=y;O=z;S=v",
						"X400SEConnectorError"),
				Arguments.of(JCAConnector.class, "ConnectionFactoryName=java:comp/env/eis/Test|UserLoginName=u|Password=p",
						"java.naming.factory.initial"),
				Arguments.of(IGUASUConnector.class, "IguasuURL=wss://127.0.0.1:" + port + "/ws", "Connection refused"),
				Arguments.of(AS4Connector.class, "", "AS4ControllerConfigurationNotOkay"),
				Arguments.of(OSCIConnector.class, "Intermediary=http://127.0.0.1:" + port + "/osci", "Please choose the certificate of the intermediary."),
				Arguments.of(AS400Connector.class, "as400.address=127.0.0.1|as400.login=u|as400.password=p|as400.progname=prog",
						"Connection refused"));
	}

	@ParameterizedTest
	@MethodSource("connectors")
	void endsInAClearError(Class<?> connector, String settings, String expected) {
		// the AS/400 Connector reads a PCML program description; the others take any message
		String input = "<pcml version=\"4.0\"><program name=\"prog\" path=\"/QSYS.LIB/QGPL.LIB/PROG.PGM\">"
				+ "<data name=\"value\" type=\"char\" length=\"10\" usage=\"input\" init=\"x\"/></program></pcml>";
		IBISPropertyHandler ph = new IBISPropertyHandler();
		for (String setting : settings.isEmpty() ? new String[0] : settings.split("[|]")) {
			ph.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		ph.setProperty("OutputConnector", true);
		Exception e = assertThrows(Exception.class,
				() -> EngineRun.run(connector, ph, input.getBytes(StandardCharsets.UTF_8)));
		String text = String.valueOf(e.getMessage()) + " " + (e.getCause() == null ? "" : e.getCause().getMessage());
		assertTrue(text.contains(expected), text);
	}

	/** The HTTP page of a RosettaNet output connector opens on its form and saves the URL typed into it. */
	@Test
	void rosettaNetHttpPanelSavesTheServerUrl() {
		ModulePropertyHandler ph = new ModulePropertyHandler();
		ph.setProperty("OutputConnector", true);
		RosettaNetHttpPanel1 panel = new RosettaNetHttpPanel1();
		new ModuleEditorWizard(ph, WizardMode.NEW).addPanel("HTTP", panel);
		panel.initialize();
		((JTextField) ComponentUtils.getComponentByName(panel, "serverUrlField")).setText("http://localhost:8000/rn");
		panel.savePanel();
		assertEquals("http://localhost:8000/rn", ph.getProperty("RN_Out_ServerName"));
	}

	/**
	 * An IGUASU Connector module with server authentication by alias: the user turns server
	 * authentication off in the SSL dialog and clicks OK, and the panel saves the module without it.
	 */
	@Test
	void iguasuPanelSavesServerAuthenticationTurnedOff() throws Exception {
		ModulePropertyHandler ph = new ModulePropertyHandler();
		ph.setProperty("OutputConnector", true);
		ph.setProperty("IguasuURL", "wss://iguasu.example:8443/ws");
		ph.setProperty("SSLAuthServer", true);
		ph.setProperty("SSLServerAuthOption", "aliasText");
		ph.setProperty("SSLTruststoreAlias", "iguasu-ca");
		IGUASUConnectorWizardPanel panel = new IGUASUConnectorWizardPanel();
		new ModuleEditorWizard(ph, WizardMode.EDIT).addPanel("IGUASU", panel);
		panel.initialize();
		panel.prepareBeforeShow();
		// what the SSL dialog hands the panel after OK, with both authentications unticked
		Method fromDialog = IGUASUConnectorWizardPanel.class.getDeclaredMethod("saveNewConnectionDataFromSSLDialogModel", SSLConnectionData.class);
		fromDialog.setAccessible(true);
		fromDialog.invoke(panel, new SSLConnectionData());
		panel.savePanel();
		assertFalse(ph.getBoolProperty("SSLAuthServer", false), ph.saveToString());
		assertEquals(null, ph.getProperty("SSLTruststoreAlias"), ph.saveToString());
	}

	/** An IGUASU Connector module opened and saved again keeps the name of its flow. */
	@Test
	void iguasuPanelKeepsTheFlowName() {
		ModulePropertyHandler ph = new ModulePropertyHandler();
		ph.setProperty("OutputConnector", true);
		ph.setProperty("IguasuURL", "wss://iguasu.example:8443/ws");
		ph.setProperty("IguasuCallableFlowKey", "f-1");
		ph.setProperty("IguasuCallableFlowName", "Order import");
		IGUASUConnectorWizardPanel panel = new IGUASUConnectorWizardPanel();
		new ModuleEditorWizard(ph, WizardMode.EDIT).addPanel("IGUASU", panel);
		panel.initialize();
		panel.prepareBeforeShow();
		panel.savePanel();
		assertEquals("f-1", ph.getProperty("IguasuCallableFlowKey"));
		assertEquals("Order import", ph.getProperty("IguasuCallableFlowName"));
	}

	/**
	 * A RosettaNet Connector module as its client panel saves a new one (its six RNIF DTDs, each
	 * base64-encoded under its name), with the server's templates in conf/rosettanet and a PIP DTD
	 * of the user's, working in dir.
	 */
	private static ModulePropertyHandler rosettaNetModule(String dir, String pipDtd, String me, String partner) throws Exception {
		// the templates of the server's conf template, as the first start lays them out
		Path conf = Files.createDirectories(root.resolve("conf/rosettanet"));
		for (String template : new String[] { "Preamble.xml", "DeliveryHeader.xml", "ServiceHeader.xml", "Exception.xml" }) {
			Files.copy(Path.of("src/main/resources/ibis_root/conf/rosettanet", template), conf.resolve(template),
					StandardCopyOption.REPLACE_EXISTING);
		}
		RosettaNetConnectorPIPGeneralPanel panel = new RosettaNetConnectorPIPGeneralPanel();
		panel.setNewDefaults();
		ModulePropertyHandler ph = new ModulePropertyHandler();
		panel.savePanel(ph);
		Path pip = Files.writeString(Files.createDirectories(root.resolve(dir)).resolve("3A4.dtd"), pipDtd);
		ph.setProperty("PIP_DTD.3A4", pip.getFileName().toString());
		ph.setProperty("PIP_DTD.3A4_BASE64", new String(Encoder.encode(Files.newInputStream(pip)), "US-ASCII"));
		ph.setProperty("WorkingDirectory", root.resolve(dir).toString());
		ph.setProperty("SenderDUNS", me);
		ph.setProperty("RecipientDUNS", partner);
		ph.setProperty("PIP_Code.3A4", "3A4");
		ph.setProperty("PIP_Version.3A4", "V02.00");
		return ph;
	}

	/**
	 * The RosettaNet Connector, set up as its client panel saves a new module, ends at the missing
	 * partner; without its DTDs it ends in its own error.
	 */
	@Test
	void rosettaNetEndsAtTheMissingPartner() throws Exception {
		ModulePropertyHandler ph = rosettaNetModule("", "<!ELEMENT Pip3A4PurchaseOrderRequest (#PCDATA)>", "123456789", "987654321");
		ph.setProperty("RN_Out_ServerName", "http://127.0.0.1:" + closedPort() + "/rn");
		ph.setProperty("OutputConnector", true);
		byte[] order = "<RosettaNetXML><PipCode>3A4</PipCode><Pip3A4PurchaseOrderRequest/></RosettaNetXML>"
				.getBytes(StandardCharsets.UTF_8);
		Exception e = assertThrows(Exception.class, () -> EngineRun.run(RosettaNetConnector.class, ph, order));
		assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());

		ph.removeProperty("Preamble_DTD_BASE64");
		VelnonexException noDtd = assertThrows(VelnonexException.class, () -> EngineRun.run(RosettaNetConnector.class, ph, order));
		assertTrue(noDtd.getMessage().contains("PrmbNotConf"), noDtd.getMessage());
	}

	/** A Preamble in the workflow's RosettaNet XML is the preamble part of the message sent. */
	@Test
	void rosettaNetSendsThePreambleOfTheWorkflow() throws Exception {
		ModulePropertyHandler ph = rosettaNetModule("preamble", "<!ELEMENT Pip3A4PurchaseOrderRequest (#PCDATA)>", "123456789", "987654321");
		ph.setProperty("RN_Out_ServerName", "http://127.0.0.1:" + closedPort() + "/rn");
		ph.setProperty("OutputConnector", true);
		byte[] order = ("<RosettaNetXML><PipCode>3A4</PipCode><Preamble><standardName><GlobalAdministeringAuthorityCode>"
				+ "RosettaNet</GlobalAdministeringAuthorityCode></standardName><standardVersion><VersionIdentifier>V02.01"
				+ "</VersionIdentifier></standardVersion></Preamble><Pip3A4PurchaseOrderRequest/></RosettaNetXML>")
				.getBytes(StandardCharsets.UTF_8);
		assertThrows(Exception.class, () -> EngineRun.run(RosettaNetConnector.class, ph, order));
		try (Stream<Path> files = Files.list(root.resolve("preamble/3A4/output"))) {
			String sent = Files.readString(files.findFirst().get(), StandardCharsets.ISO_8859_1); // stored before it was sent
			assertTrue(sent.contains("<VersionIdentifier>V02.01</VersionIdentifier>"), sent);
		}
	}

	/** An id file that cannot be read is left as it is: the message is not sent, and the ids stored in it are kept. */
	@Test
	void rosettaNetKeepsAnIdFileItCannotRead() throws Exception {
		ModulePropertyHandler ph = rosettaNetModule("ids", "<!ELEMENT Pip3A4PurchaseOrderRequest (#PCDATA)>", "123456789", "987654321");
		ph.setProperty("RN_Out_ServerName", "http://127.0.0.1:" + closedPort() + "/rn");
		ph.setProperty("OutputConnector", true);
		String ids = "<IDs><ListOfCreatedIDs><PIPS><PIP_3A4><ID retry=\"0\" AcknowledgeReceived=\"false\" ErrorMessageReceived=\"false\">id-1</ID>";
		Path idFile = Files.writeString(root.resolve("ids/ListOfGeneratedIds.xml"), ids);
		byte[] order = "<RosettaNetXML><PipCode>3A4</PipCode><Pip3A4PurchaseOrderRequest/></RosettaNetXML>"
				.getBytes(StandardCharsets.UTF_8);
		Exception e = assertThrows(Exception.class, () -> EngineRun.run(RosettaNetConnector.class, ph, order));
		assertTrue(e.getMessage().contains("Can't read id file"), e.getMessage());
		assertEquals(ids, Files.readString(idFile));
	}

	/** A message as the listener hands it on: the sender's body below its headers, split by the listener's splitter. */
	private static byte[] received(ModulePropertyHandler ph, Path sent) throws Exception {
		InputStream body = Files.newInputStream(sent);
		new InternetHeaders(body);
		Path dir = Path.of(ph.getProperty("WorkingDirectory"));
		return new RosettaNetMultipartSplitter(dir.resolve("tmp").toFile(), dir.resolve("attachments").toFile(), ph,
				new IBISPropertyHandler()).process(new MimeBodyPart(body), "127.0.0.1").readAllBytes();
	}

	/**
	 * An order that fails the receiving module's PIP DTD is answered with an RNIF exception filled
	 * from conf/rosettanet/Exception.xml, kept for the workflow to send; the partner takes it as valid
	 * against its Exception DTD. Without the Exception DTD the module ends in its own error.
	 */
	@Test
	void rosettaNetAnswersAnInvalidOrderWithAnException() throws Exception {
		ModulePropertyHandler partner = rosettaNetModule("partner", "<!ELEMENT Pip3A4PurchaseOrderRequest (#PCDATA)>",
				"123456789", "987654321");
		partner.setProperty("RN_Out_ServerName", "http://127.0.0.1:" + closedPort() + "/rn");
		partner.setProperty("OutputConnector", true);
		partner.setProperty("UsageCode.3A4", "Test");
		byte[] order = "<RosettaNetXML><PipCode>3A4</PipCode><Pip3A4PurchaseOrderRequest/></RosettaNetXML>"
				.getBytes(StandardCharsets.UTF_8);
		assertThrows(Exception.class, () -> EngineRun.run(RosettaNetConnector.class, partner, order));
		Path sent;
		try (Stream<Path> files = Files.list(root.resolve("partner/3A4/output"))) {
			sent = files.findFirst().get(); // stored before it was sent
		}
		ModulePropertyHandler ph = rosettaNetModule("in", "<!ELEMENT Pip3A4PurchaseOrderRequest (Item)><!ELEMENT Item (#PCDATA)>",
				"987654321", "123456789");
		ph.setProperty("InputConnector", true);
		ph.setProperty("RN.ErrorHandlingSignal", true);
		ph.setProperty("RN.asyncWFResponse", true);
		EngineRun run = EngineRun.run(RosettaNetConnector.class, ph, received(ph, sent));
		assertTrue(run.text().contains("<Error><ErrorMessage>"), run.text());

		Path answer = Files.write(root.resolve("answer.msg"),
				Encoder.decode(run.variables().getProperty(RosettaNetConnector.WfVars.ASYNC_WF_RESPONSE_MSG).getBytes()));
		partner.setProperty("OutputConnector", false);
		partner.setProperty("InputConnector", true);
		String taken = EngineRun.run(RosettaNetConnector.class, partner, received(partner, answer)).text();
		assertTrue(taken.contains("<GlobalMessageExceptionCode>UNP.SCON.VALERR</GlobalMessageExceptionCode>"), taken);

		ph.removeProperty("Exception_DTD_BASE64");
		VelnonexException noDtd = assertThrows(VelnonexException.class,
				() -> EngineRun.run(RosettaNetConnector.class, ph, received(ph, sent)));
		assertTrue(noDtd.getMessage().contains("ExcNotConf"), noDtd.getMessage());
	}
}
