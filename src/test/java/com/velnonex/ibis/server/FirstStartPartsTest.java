/*
 * Exercises the components started by BehindLicenceCheck against the files the first start lays
 * out: REST logins for root, password storage and user replacement, plugin configuration, forms,
 * the logs database, tool profiles, the client's toolset init, the repository, reports, diagrams
 * and an XML-RPC call. All tests share one server per JVM and its state, so users, repository
 * contents and static client settings carry over to later tests. Each test therefore cleans up in
 * finally, uses names of its own or, like storeTwoFiles, guards its setup against running twice.
 * Several tests build the workflow engine when they first need it, because the start leaves it
 * unset.
 */
package com.velnonex.ibis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.ClientProfileEngine;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.workflowtool.ToolProfilesManager;
import com.velnonex.ibis.plugins.I_IBISPluginInterface;
import com.velnonex.ibis.plugins.xslt.IBISXMLXMLConverter;
import com.velnonex.ibis.server.cluster.NodeConfiguration;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.data.model.ModelChangeFacade;
import com.velnonex.ibis.server.log.RestoreLogDatabase;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISRequestProcessor;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.repository.ServerSideRepositoryAccess;
import com.velnonex.ibis.server.repository.types.RepositoryFile;
import com.velnonex.ibis.server.rest.PortalOrTechnicalRESTVerifier;
import com.velnonex.ibis.server.rest.XmlFormToHtmlTranformUtil;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngineBuilder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.xmlrpc.IBISXmlRpcHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.xmlrpc.XmlRpcServer;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.representation.StringRepresentation;
import org.restlet.security.Verifier;

/**
 * The parts behind the licence check, started in the test itself on a server folder laid out as the
 * first start lays it out, each reading the files that the first start lays out.
 */
class FirstStartPartsTest {

	private static Path root;

	@BeforeAll
	static void start() throws Exception {
		// BehindLicenceCheck starts once per JVM, so every test class using it gets the same
		// folder and the same running parts.
		root = BehindLicenceCheck.start();
	}

	/**
	 * Answers the status code, a space and the entity text: a successful listing gives 200, a
	 * space and the body, and a response without an entity gives just the code and a space.
	 */
	private static String get(String path, String password) {
		Response response = BehindLicenceCheck.rest(Method.GET, path, "root", password, null);
		return response.getStatus().getCode() + " " + (response.getEntity() == null ? "" : response.getEntityAsText());
	}

	@Test
	void rootLogsInWithTheInitialPasswordOfIbisXml() {
		assertTrue(get("/user/users", BehindLicenceCheck.ROOT_PASSWORD).matches("(?s)200 .*<ns2:User id=\"root\".*"));
		// A wrong password must give 401, which shows that the 200 above came from the password
		// check.
		assertTrue(get("/user/users", "wrong").startsWith("401"));
	}

	/** A password set while the node configuration names an iteration count other than 20000 logs in. */
	@Test
	void aPasswordSetWithAnotherIterationCountLogsIn() throws Exception {
		UserDataFacade users = ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
		// A copy of root's entity keeps its role and rights and only changes its name, so the new
		// user may list users just as root can.
		IBISUserEntity user = new IBISUserEntity(IBISUserEngine.getInstance().getUser("root")); // root's rights, another name
		user.setUserName("iterations");
		users.addUserEntity(user);
		IBISPropertyHandler node = ServerComponentRegistry.getInstance().getRuntime().getNodeConfiguration().getProperties();
		// Set before setPassword, so the password is stored under 1000 iterations instead of
		// 20000; a 200 below means the login still matches it.
		node.setProperty(new IntegerProperty(NodeConfiguration.ITERATION_COUNT.getName(), 1000));
		try {
			IBISUserEngine.getInstance().setPassword("iterations", "another");
			Response response = BehindLicenceCheck.rest(Method.GET, "/user/users", "iterations", "another", null);
			assertEquals(200, response.getStatus().getCode());
		} finally {
			// Removed whatever the result, because later logins and password changes read the same
			// shared node configuration.
			node.removeProperty(NodeConfiguration.ITERATION_COUNT.getName()); // unset, as the first start leaves it
			users.removeUserEntity(user);
		}
	}

	/** A user replaced by its entity as read back (which carries no password), as a restore replaces it, keeps its password. */
	@Test
	void rootLogsInAfterItsEntityIsReplacedByTheOneReadBack() throws Exception {
		UserDataFacade users = ServerComponentRegistry.getInstance().getDataFacade().getUserDataFacade();
		// Both arguments are the entity as read back, so the only difference from the stored
		// entity is the missing password; the login below passes only if the password survives the
		// replacement.
		users.replaceUserEntity(users.getUser("root"), users.getUser("root"));
		assertTrue(get("/user/users", BehindLicenceCheck.ROOT_PASSWORD).startsWith("200"));
	}

	/** the REST connector's basic login (DynamicAuthenticator), with root named by the technical prefix */
	@Test
	void rootLogsInToTheRestConnectorWithTheTechnicalPrefix() {
		// The verifier is called directly, outside the REST routing, with root's name carrying the
		// technical prefix.
		assertEquals(Verifier.RESULT_VALID, new PortalOrTechnicalRESTVerifier().verify("__velnonex_IS_root",
				BehindLicenceCheck.ROOT_PASSWORD.toCharArray()));
	}

	/** the model routes' login (VelnonexRestVerifier), with root named by the technical prefix */
	@Test
	void rootLogsInToTheModelRoutesWithTheTechnicalPrefix() throws Exception {
		ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
		// The start does not build the workflow engine, so the first test that needs it builds and
		// registers it, and later tests reuse it.
		if (registry.getWorkflowEngine() == null) {
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		assertEquals(200, BehindLicenceCheck.rest(Method.GET, "/model/models", "__velnonex_IS_root",
				BehindLicenceCheck.ROOT_PASSWORD, null).getStatus().getCode());
	}

	@Test
	void everyPluginOfPluginXmlNamesItsServerClass() throws Exception {
		// The layout's conf/plugin.xml.bak gives the expected plugin list.
		String pluginXml = Files.readString(root.resolve("conf/plugin.xml.bak"));
		// Splitting at each Plugin opening tag gives one more piece than there are plugins, so one
		// is subtracted; for example, two plugins give three pieces.
		assertEquals(pluginXml.split("<Plugin>").length - 1, ServerComponentRegistry.getInstance().getDataFacade()
				.getConfigurationDataFacade().getPluginDataList().size());
		IBISPluginEngine engine = ServerComponentRegistry.getInstance().getPluginEngine();
		String serverClass = engine.getJavaServerClass("XSLT Converter");
		assertEquals(IBISXMLXMLConverter.class.getName(), serverClass);
		// The class has to load and have a no-argument constructor whose instance implements the
		// plugin interface.
		assertTrue(Class.forName(serverClass).getDeclaredConstructor().newInstance() instanceof I_IBISPluginInterface);
		// An unknown plugin name gives an empty string, not null or an exception.
		assertEquals("", engine.getJavaServerClass("No Such Plugin"));
	}

	@Test
	void theConfFilesOfTheFirstStartAreRead() throws Exception {
		// The partner management data of a first start ends with an empty PartnerManagementConfig
		// element.
		assertTrue(get("/partnermanagement/data", BehindLicenceCheck.ROOT_PASSWORD).matches("(?s)200 .*<PartnerManagementConfig/>"));
		assertTrue(ServerComponentRegistry.getInstance().getProfileEngine().getUserProfileNames().contains("System Administrator"));

		String form = "<Form><Request><Panel name='p' start='true'><Label label='Name'/><TextField name='name'>Ann</TextField>"
				+ "<Button name='send' label='Send'/></Panel></Request></Form>";
		ByteArrayOutputStream html = new ByteArrayOutputStream();
		// The form is rendered with the default transformation and these parameters. actionURL has
		// to become the form action, and the text field's content has to become the input's value.
		new XmlFormToHtmlTranformUtil(XmlFormToHtmlTranformUtil.DEFAULT, "<Widgets/>", "true").render(
				new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), html, Map.of("actionURL", "/ibis/submit",
						"webAppIdentifier", "app", "webAppId", "app", "instanceId", "i-1", "contextPath", "/ibis", "lang", "en"));
		// The Send button has to show up as a submitId field whose value is the button's name.
		assertTrue(html.toString(StandardCharsets.UTF_8).matches(
				"<form [^>]*action=\"/ibis/submit\">.*<input type=\"text\" name=\"name\" value=\"Ann\">.*name=\"submitId\" value=\"send\".*"),
				html.toString(StandardCharsets.UTF_8));

		// The H2 URL has to point at log/dbh2/logs below the server folder; the try block closes
		// the connection.
		try (Connection logs = RestoreLogDatabase.getConnection(root.toFile(), 1)) {
			assertEquals("jdbc:h2:" + root.resolve("log/dbh2/logs"), logs.getMetaData().getURL());
		}
	}

	/** a web form's submit, as SubmitRestlet reads it: a rich-text field (sent URL-encoded) and an upload */
	@Test
	void aSubmittedFormKeepsItsRichTextAndItsUpload() throws Exception {
		// The body is JSON as a browser sends it. The field marked #ht_ holds URL-encoded rich
		// text, and the one marked #u_ is an upload object with text, file name and MIME type.
		Request submit = new Request(Method.POST, "http://127.0.0.1:8000/ibis/rest/task/tasks/1/submit", new StringRepresentation(
				"{\"#ht_note\":[\"%3Cp%3E50%25+off%3C%2Fp%3E\"],\"#u_doc\":{\"text\":\"Hello, Ann\","
						+ "\"fileName\":\"offer, final.txt\",\"mimeType\":\"text/plain\"}}", MediaType.APPLICATION_JSON));
		String form = new String(XmlFormToHtmlTranformUtil.processResponse(submit), StandardCharsets.UTF_8);
		// Decoding turns %3C into <, %2F into /, %25 into % and + into a space, which gives the
		// paragraph as markup inside note; the field name loses its marker.
		assertTrue(form.contains("<note><p>50% off</p></note>"), form);
		// The comma in the file name has to survive as an attribute value, and the upload's text
		// becomes the element content.
		assertTrue(form.matches("(?s).*<doc [^>]*fileName=\"offer, final.txt\"[^>]*>Hello, Ann</doc>.*"), form);
	}

	/**
	 * The client's tool profiles, downloaded as "tool_profiles_file" by a client in the server's JVM (the local client
	 * that IBISController.startScheduler switches the client code to), and the profile that the BPMN designer's tool
	 * pane takes from them: its groups, each with its tools.
	 */
	@Test
	void theToolProfileOfTheFirstStartGivesTheBpmnDesignerItsToolGroups() throws Exception {
		ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
		if (registry.getWorkflowEngine() == null) { // the login asks it for the workflow of a system user
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		// ToolsetInServerMode and the connection data are static client state. They are set for
		// the client code running in this JVM and stay set for later tests; the toolset test sets
		// them the same way.
		IBISConfigurationSuite.ToolsetInServerMode = true;
		ConnectionData login = CurrentUser.getConnectionData();
		login.setServerURL("http://127.0.0.1:8000/ibis/servlet/XmlRpcServlet");
		login.setUserName("root");
		login.setPassword(BehindLicenceCheck.ROOT_PASSWORD);

		// Asked the way the BPD tools pane asks, by diagram type and the option holding the last
		// used profile; on a fresh server the answer expected is the full BPD profile.
		ToolProfilesManager.ToolProfile bpmn = ToolProfilesManager.getInstance().getCurrentUsersLastUsedProfile("BPD",
				WorkbenchDiagramDesignerOptions.LastBPDToolProfile); // as BPDToolsPane.getLastUsedProfile
		assertEquals("tools_profile_bpd_full", bpmn.getIdentifier());
		// Group index 2 is the activities group, named per language; the German name uses a
		// Unicode escape for the umlaut.
		assertEquals("Activities", bpmn.getToolProfileGroups().get(2).getDisplayName("en"));
		assertEquals("Aktivit\u00e4ten", bpmn.getToolProfileGroups().get(2).getDisplayName("de"));
		assertEquals(List.of("BPD_Task", "BPD_Task_Service"), bpmn.getToolProfileGroups().get(2).getTools().subList(0, 2).stream()
				.map(ToolProfilesManager.Tool::getIdentifier).toList());
		// 79 is the number of tools over all groups of the profile, so any tool added to or taken
		// from it changes this total.
		assertEquals(79, bpmn.getToolProfileGroups().stream().mapToInt(group -> group.getTools().size()).sum());
	}

	/**
	 * What the client's login (IBISConfigurationSuite.doInitializeToolsetProcessing) is handed for root, asked for as it
	 * asks ("toolset_init", by a client in the server's JVM): root's role lists each plugin handed over by its name, the
	 * use right for which the login keeps the plugin, so that CurrentUser.canUsePlugin answers true.
	 */
	@Test
	void theLoginHandsRootsRoleTheUseRightOfEveryPlugin() throws Exception {
		ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
		if (registry.getWorkflowEngine() == null) { // the login asks it for the workflow of a system user
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		IBISConfigurationSuite.ToolsetInServerMode = true;
		ConnectionData login = CurrentUser.getConnectionData();
		login.setServerURL("http://127.0.0.1:8000/ibis/servlet/XmlRpcServlet");
		login.setUserName("root");
		login.setPassword(BehindLicenceCheck.ROOT_PASSWORD);

		// The toolset_init list is read by position: 0 holds the user entity XML, 2 the plugins
		// XML and 3 the profiles XML, while index 1 is not used here.
		List<?> init = IBISClient.getInstance().getObjectList("root", CurrentUser.getClientUID(), "toolset_init");
		IBISUserEntity user = new IBISUserEntity();
		user.fromXMLString((String) init.get(0));
		Set<String> plugins = IBISPluginEngine.readPluginsXMLInputStream(
				new ByteArrayInputStream(((String) init.get(2)).getBytes(StandardCharsets.UTF_8))).keySet();
		ClientProfileEngine profiles = new ClientProfileEngine();
		profiles.setProfilesFromXMLString((String) init.get(3));
		assertTrue(plugins.containsAll(List.of("FTP Connector", "XSLT Converter")), plugins.toString());
		// Comparing with an empty set makes a failure list exactly the plugins that root's role
		// lacks a use right for.
		assertEquals(Set.of(), plugins.stream().filter(plugin -> !profiles.getUseRights(user.getRole()).contains(plugin))
				.collect(Collectors.toSet()));
	}

	/**
	 * Shared by the tests that need a.xml and b.xml, so the files are saved only once per JVM,
	 * whatever order the tests run in.
	 */
	private static boolean stored;

	/** two files in /Global, stored as root */
	private static synchronized void storeTwoFiles() throws Exception {
		// Once stored is set, the loop runs over an empty array; the method is synchronized, so
		// two tests cannot both find it unset and save twice.
		for (String name : stored ? new String[0] : new String[] { "a", "b" }) {
			ServerSideRepositoryAccess.getInstance("root").saveNewRepositoryObject(new RepositoryFile(name + ".xml"), "/Global",
					new ByteArrayInputStream(("<" + name + "/>").getBytes(StandardCharsets.UTF_8)));
		}
		stored = true;
	}

	@Test
	void repositoryUrlsOpenTheStoredFile() throws Exception {
		storeTwoFiles();
		// getRepositoryURL is given no user here, so root is made the current thread's user first.
		IBISController.getInstance().getCurrentThreadThreadLocalData().setUser("root");
		for (String name : new String[] { "a", "b" }) {
			try (InputStream in = RepositoryUtils.getRepositoryURL("/Global/" + name + ".xml", null).openStream()) {
				assertEquals("<" + name + "/>", new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// A path with no stored object has to fail with FileNotFoundException, at the latest when
		// the stream is opened.
		assertThrows(FileNotFoundException.class, () -> RepositoryUtils.getRepositoryURL("/Global/none.xml", null).openStream());
	}

	@Test
	void repositoryCompareOverRestListsAFolderAndGivesAFilesContent() throws Exception {
		storeTwoFiles();
		String list = get("/repository/files?path=/Global", BehindLicenceCheck.ROOT_PASSWORD);
		assertTrue(list.contains("path=\"/Global/a.xml\"") && list.contains("path=\"/Global/b.xml\""), list);
		// The file content comes back XML-escaped inside a Response element, which is why b's
		// content reads as &lt;b/&gt;.
		assertEquals("200 <Response>&lt;b/&gt;</Response>", get("/repository/files/file?path=/Global/b.xml", BehindLicenceCheck.ROOT_PASSWORD));
	}

	@Test
	void repositoryCompareOverRestAnswersAFileThatIsNotThereWithAnError() {
		// A missing file answers 500 here, not 404.
		assertEquals(500, BehindLicenceCheck.rest(Method.GET, "/repository/files/file?path=/Global/none.xml", "root",
				BehindLicenceCheck.ROOT_PASSWORD, null).getStatus().getCode());
	}

	@Test
	void reportCompareOverRestWithoutAQueryGivesTheReportsOfTheUser() {
		// Without a query the report detail route still answers 200, with the reports of the
		// logged-in user.
		assertTrue(get("/report/detail", BehindLicenceCheck.ROOT_PASSWORD).startsWith("200 "));
	}

	@Test
	void theDiagramOfAWorkflowThatDoesNotExistAnswersAnError() {
		// The whole JSON body is compared, so the error message text is part of what is tested.
		assertEquals("500 {\"errorCode\":500,\"errorString\":\"Issue in fetching workflow data.\"}",
				get("/diagrams/diagram/NoSuchWorkflow", BehindLicenceCheck.ROOT_PASSWORD));
	}

	@Test
	void aDeleteInGlobalOverRestMovesTheFileToTheAttic() throws Exception {
		// The names c and d keep these deletes away from the a and b files that other tests read.
		for (String name : new String[] { "c", "d" }) {
			ServerSideRepositoryAccess.getInstance("root").saveNewRepositoryObject(new RepositoryFile(name + ".txt"), "/Global",
					new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8)));
			assertEquals("200 {\"responsedata\":\"Deleted repository file under path /Global/" + name + ".txt successfully\"}",
					delete("/Global/" + name + ".txt"));
		}
		String list = get("/repository/files?path=/Global", BehindLicenceCheck.ROOT_PASSWORD);
		assertFalse(list.contains("/Global/c.txt") || list.contains("/Global/d.txt"), list);
		// Deleting c a second time answers 500 with the invalid-path message, because the file no
		// longer lies in /Global.
		assertEquals("500 {\"errorCode\":500,\"errorString\":\"Given path is not valid or doesn't exist.\"}", delete("/Global/c.txt"));
	}

	/** the objects of a folder at a tag, as the client's repository request "getObjects" asks for them */
	@Test
	void aFolderListedAtATagGivesTheTaggedVersionOfItsObject() throws Exception {
		ServerComponentRegistry registry = ServerComponentRegistry.getInstance();
		if (registry.getWorkflowEngine() == null) {
			registry.setWorkflowEngine(IBISWorkflowEngineBuilder.getInstance().build());
		}
		if (registry.getModelChangeFacade() == null) { // records the tag
			registry.setModelChangeFacade(new ModelChangeFacade());
		}
		IBISWorkspaceHandler wsh = registry.getRepositoryHandler().loginIBIS("root");
		wsh.disableAuditEvents(); // each audit entry waits for the logs database, which stays closed behind the licence check
		try {
			IBISNode folder = wsh.getUserNode("root");
			// The user folder is created only when it is missing, so the test also works after
			// another test has created it.
			if (folder == null) { // as a new user gets it
				folder = wsh.createUserNode(IBISUserEngine.getInstance().getUser("root"));
			}
			// createObject followed by commit adds the empty object. Each uploadData plus
			// commitNewVersion then adds a version, and the tag is placed between the two.
			IBISNode offer = wsh.createObject(folder, new RepositoryFile("offer.xml")); // as saveNewRepositoryObject
			wsh.commit();
			wsh.uploadData(offer, new ByteArrayInputStream("<offer>1</offer>".getBytes(StandardCharsets.UTF_8)));
			wsh.commitNewVersion(offer);
			// The tag marks the version holding the first content, so the listing must report
			// version 1.0 although the latest content is the second.
			wsh.addTag(offer, "Release1", (Date) null);
			wsh.uploadData(offer, new ByteArrayInputStream("<offer>2</offer>".getBytes(StandardCharsets.UTF_8)));
			wsh.commitNewVersion(offer);
			// The request names root's folder by its repository path together with the tag, as the
			// client's getObjects request does.
			String list = new IBISRequestProcessor(wsh).processRequest(DocumentHelper.parseText(
					"<getObjects path=\"/Root/root\" tagName=\"Release1\"/>").getRootElement()).asXML();
			assertTrue(list.contains("name=\"offer.xml\"") && list.contains("tagName=\"Release1\"") && list.contains("version=\"1.0\""), list);
		} finally {
			// Logging off in finally ends the workspace session even when an assertion fails.
			wsh.logoff();
		}
	}

	/**
	 * Deletes through the repository route's query parameter and answers the status code, a space
	 * and the body text.
	 */
	private static String delete(String path) {
		Response response = BehindLicenceCheck.rest(Method.DELETE, "/repository?repositoryFilePath=" + path, "root",
				BehindLicenceCheck.ROOT_PASSWORD, null);
		return response.getStatus().getCode() + " " + response.getEntityAsText();
	}

	@Test
	void xmlRpcRollbackLicenseFileReachesTheLicenceCode() throws Exception {
		// as IBISXmlRpcServlet: the handler under "IBISHandler", the context of a logged-in root
		IBISXmlRpcHandler handler = new IBISXmlRpcHandler();
		// The handler gets a context naming root with user id 1, as a logged-in root's context
		// looks.
		IBISContext context = new IBISContext();
		context.setUserName("root");
		context.setUserId(1);
		handler.setContext(context);
		XmlRpcServer server = new XmlRpcServer();
		server.addHandler("IBISHandler", handler);
		// This file has a License root element but not a valid licence, so the rollback reaches
		// the licence code and reports it as not valid.
		Files.writeString(root.resolve("conf/license.xml.imported"), "<License><velnonex/></License>");
		assertTrue(rollback(server, "license.xml.imported").contains("Not a valid velnonex License"));
		// No file of that name exists in conf, which answers with NoLicenseFile instead.
		assertTrue(rollback(server, "none.xml").contains("NoLicenseFile"));
	}

	/** the call that RollbackLicenseAction makes through IBISXmlRpcClient; returns the response */
	private static String rollback(XmlRpcServer server, String fileName) {
		// The call passes three string parameters: the user name, the file name and the word
		// license.
		String call = "<?xml version=\"1.0\"?><methodCall><methodName>IBISHandler.rollbackLicenseFile</methodName><params>"
				+ "<param><value>root</value></param><param><value>" + fileName + "</value></param>"
				+ "<param><value>license</value></param></params></methodCall>";
		// execute parses the call, dispatches it to the handler named before the dot and returns
		// the XML response, which the tests search as text.
		return new String(server.execute(new ByteArrayInputStream(call.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
	}
}
