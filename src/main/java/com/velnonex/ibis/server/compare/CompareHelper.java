/*
 * Serves both sides of a configuration comparison between this server and a remote process engine.
 * It parses XML requests, sends comparison areas to a thread pool, and calls remote REST
 * endpoints. It also renders local data (libraries, keys, schedules, EDI rules, report configs,
 * workflows) as XML or as XStream-serialized maps for the other side to compare. Every request
 * carries the same connection block: url, username, password and an ssl element, which
 * getRemoteConnectionData turns into a GET on the base url plus an endpoint. getCompareInformation
 * shuts down the instance's thread pool, so each instance runs at most one batch of comparisons.
 */
package com.velnonex.ibis.server.compare;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.configuration.compare.tree.schedulermanager.SchedulerData;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.KeyData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.Element;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * Helper class for comparison.
 */
public class CompareHelper {

	private static final IBISTracer TRACER = IBISTracer.getTracer(CompareHelper.class);
	private static final String SYSTEM_ROLE = "System Administrator";
	/**
	 * Element names of the two halves of the EDI comparison output, and of the request child that
	 * holds the local and remote EDI file names.
	 */
	private static final String SOURCE_DATA = "SourceData";
	private static final String TARGET_DATA = "TargetData";
	private static final String COMPARISONS = "comparisons";
	/**
	 * These names are both the request child elements read by getRemoteConnectionData and, for
	 * MODULENAME, the element that labels each group in the key and scheduler output.
	 */
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String GROUP = "group";
	public static final String MODULENAME = "modulename";
	
	/**
	 * Returned as the response text, in place of the remote body, whenever the connector reports a
	 * communication or connection failure.
	 */
	public static final String COMMUNICATION_ERROR = "Communication Error";
	public static final String ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE = "Error while getting user group details from remote process engine";
	
	/**
	 * Up to ten comparison areas run at once; any further areas wait in the pool's queue.
	 */
	private final ExecutorService compareExecutorService = Executors.newFixedThreadPool(10);

	/**
	 * The lookup failure is only logged at debug level. userEntity then stays null and the method
	 * answers false, so an unknown user is treated as not holding the role. The role match is
	 * exact and case-sensitive.
	 */
	public boolean isSystemRole(String userName) {
		IBISUserEntity userEntity = null;
		try {
			userEntity = IBISUserEngine.getInstance().getUserWithCheck(userName);
		} catch (VelnonexException e) {	
			TRACER.debug(userName + " - do not have access to read License info",e);			
		}
		return SYSTEM_ROLE.equals(userEntity != null ? userEntity.getRole() : null);
	}
	
	/**
	 * Builds one AbstractCompareInfo per comparison area, runs them all on the pool, waits for
	 * every result, and renders them in request order. A failing task surfaces here as
	 * ExecutionException from Future.get.
	 */
	public String getCompareInformation(String inputXml) throws ExecutionException, VelnonexException, InterruptedException {
		List<CompareResponse> compareResponseList = new ArrayList<>();

		// The url, username and password children must exist, or getText is called on null and a
		// NullPointerException ends the request.
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();

		// elementText yields null for a missing child and Boolean.parseBoolean(null) is false, so
		// an absent serverAuth or clientAuth means no authentication of that kind. The ssl element
		// itself must be present.
		Element sslElement = requestElement.element("ssl");
		boolean serverAuth = Boolean.parseBoolean(sslElement.elementText("serverAuth"));
		boolean clientAuth = Boolean.parseBoolean(sslElement.elementText("clientAuth"));
		String trustStore = sslElement.elementText("trustStore");
		String keyStore = sslElement.elementText("keyStore");
		String keyStorePassword = sslElement.elementText("keyStorePassword");

		List<AbstractCompareInfo> compareAreas = new ArrayList<>();
		// Children are processed in document order, and that order matters: detail elements refine
		// whichever area element came just before them.
		Iterator<Element> iterator = requestElement.element("comparisons").elementIterator();

		while(iterator.hasNext()) {
			Element element = iterator.next();
			switch(element.getName()) {
				// Refines the most recently added area. An area element must therefore come first
				// and must produce a DiagramCompareInfo. With an empty list, get(-1) throws
				// IndexOutOfBoundsException; any other type throws ClassCastException. A second
				// diagrams element after the same area overwrites these fields.
				case "diagrams" : {
					DiagramCompareInfo compareInfo =
						(DiagramCompareInfo) compareAreas.get(compareAreas.size()-1);
					compareInfo.setWorkflowGroup(element.attributeValue("group"));
					compareInfo.setWorkflowUser(element.attributeValue("user"));
					compareInfo.setWorkflowName(element.attributeValue("name"));
					compareInfo.setWorkflowType(element.attributeValue("type"));
					compareInfo.setUserScope(element.attributeValue("userscope"));
					compareInfo.setWorkflowVersion(element.attributeValue("version"));
					compareInfo.setTag(element.attributeValue("tag"));
					break;
				}
				// Same ordering rule as diagrams: the preceding area must be a ModuleCompareInfo.
				// The tag attribute goes into the source tag.
				case "modules" : {
					ModuleCompareInfo moduleCompareInfo = 
						(ModuleCompareInfo) compareAreas.get(compareAreas.size()-1);
					moduleCompareInfo.setModuleUser(element.attributeValue("user"));
					moduleCompareInfo.setModuleName(element.attributeValue("name"));
					moduleCompareInfo.setModuleType(element.attributeValue("type"));
					moduleCompareInfo.setModuleGroup(element.attributeValue("group"));
					moduleCompareInfo.setModuleVersion(element.attributeValue("version"));
					moduleCompareInfo.setUserScope(element.attributeValue("userscope"));
					moduleCompareInfo.setSourceTag(element.attributeValue("tag"));
					break;
				}
				// Unlike the other detail elements, the report name comes from the element text
				// rather than an attribute, and the user scope is read from the attribute scope,
				// not userscope.
				case "report" : {
					ReportConfigCompareInfo compareInfo =
							(ReportConfigCompareInfo) compareAreas.get(compareAreas.size()-1);
					compareInfo.setReportGroup(element.attributeValue("group"));
					compareInfo.setReportUser(element.attributeValue("user"));
					compareInfo.setReportUserScope(element.attributeValue("scope"));
					compareInfo.setReportName(element.getText());
					break;
				}
				// Any other element name starts a new comparison area. Its text both selects the
				// implementation and is stored as the area name, and it copies the shared
				// connection and SSL settings from the request root.
				default : {
					AbstractCompareInfo compareInfo = CompareInfoFactory.getCompareInfoInstance(element.getText());
					compareInfo.setCompareArea(element.getText());
					compareInfo.setUrl(url);
					compareInfo.setUsername(username);
					compareInfo.setPassword(password);
					compareInfo.setServerAuth(serverAuth);
					compareInfo.setClientAuth(clientAuth);
					compareInfo.setTrustStore(trustStore);
					compareInfo.setKeyStore(keyStore);
					compareInfo.setKeyStorePassword(keyStorePassword);
					compareAreas.add(compareInfo);
				}
			}
		}


		// Futures are collected in the same order as compareAreas, so the response lists results
		// in the order the areas appeared in the request.
		List<Future<CompareResponse>> compareResults = new ArrayList<>();
		for (AbstractCompareInfo compareArea : compareAreas) {
			Future<CompareResponse> futureCompareResult = compareExecutorService.submit(new CompareCallable(compareArea));
			compareResults.add(futureCompareResult);
		}

		// shutdown lets the queued tasks finish but stops the pool from accepting new ones.
		// Because the pool is an instance field, a second call on this same instance cannot submit
		// work.
		compareExecutorService.shutdown();
		try {
			// Waits up to ten minutes for all tasks. The boolean result is ignored, and the get
			// calls below block without a timeout anyway, so an unfinished task still holds up the
			// response.
			compareExecutorService.awaitTermination(10, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			TRACER.error(" Error compare execution.");
			// Restores the interrupt flag. A later get on a task that has not finished then throws
			// InterruptedException instead of waiting.
			Thread.currentThread().interrupt();
		}

		// A task that threw makes get throw ExecutionException, which aborts the whole response
		// rather than leaving out one area.
		for (Future<CompareResponse> compareResult : compareResults) {
			compareResponseList.add(compareResult.get());
		}

		if (TRACER.isDebugEnabled()) {
			TRACER.debug("Compare results : " + compareResponseList.size());
		}
		// The remote url is echoed back so the caller can tell which engine the results came from.
		return generateResponseXMLForCompareResult(url, compareResponseList);
	}
	
	/**
	 * This method use to get library details from response.
	 * @return String response.
	 */
	public String getLibrariesDetailsFromResponse() {
		// Lists every plugin jar, then every driver jar, as a Library element with name, type,
		// size, MD5 and last-modified time. Any exception is only logged, and the XML written up
		// to that point is returned, possibly unterminated.
		Set<String> extJarFileNames = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
				.getLibExtJarFileNames();
		Set<String> systemJarFileNames = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
				.getLibSystemJarFileNames();
		
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		// Created per call, so the non-thread-safe SimpleDateFormat is never shared between
		// requests.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
			xmlWriter.writeStartDocument("UTF-8", "1.0");
			xmlWriter.writeStartElement("LibraryResponse");
			
			// For each ext jar, the size and MD5 come from the data facade's stream, while the
			// modification time comes from the jar's file on disk.
			for (String extJarName : extJarFileNames) {
				xmlWriter.writeStartElement("Library");
				xmlWriter.writeStartElement("LibraryName");
				xmlWriter.writeCharacters(extJarName);
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryType");
				xmlWriter.writeCharacters("LibraryManager.Type.Plugin");
				xmlWriter.writeEndElement();
				InputStream stream = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
						.getLibExtJarInputStream(extJarName);
				// Taken before hashing because md5Hex reads the stream to its end. The number
				// written is whatever available() reports for the freshly opened stream.
				int size = stream.available();
				xmlWriter.writeStartElement("LibrarySize");
				xmlWriter.writeCharacters(String.valueOf(size));
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryMD5");
				try {
					// The stream is closed in finally, so it is released even when hashing or
					// writing fails.
					xmlWriter.writeCharacters(DigestUtils.md5Hex(stream));
				} finally {
					stream.close();
				}
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryLastModified");
				// Resolved relative to the IBIS root directory as root/../lib/ext/name. If no file
				// exists there, lastModified returns 0, which formats as the epoch date.
				File extFile = new File(IBISController.getIBISRootDirectory() + File.separator + ".." + File.separator + "lib"
						+ File.separator + "ext" + File.separator + extJarName);
				xmlWriter.writeCharacters(dateFormat.format(extFile.lastModified()));
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();
			}

			// Same layout as the ext loop, but typed as a driver, and the file path uses
			// lib/system.
			for (String systemJarName : systemJarFileNames) {
				xmlWriter.writeStartElement("Library");
				xmlWriter.writeStartElement("LibraryName");
				xmlWriter.writeCharacters(systemJarName);
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryType");
				xmlWriter.writeCharacters("LibraryManager.Type.Driver");
				xmlWriter.writeEndElement();
				InputStream stream = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
						.getLibSystemJarInputStream(systemJarName);
				int size = stream.available();
				xmlWriter.writeStartElement("LibrarySize");
				xmlWriter.writeCharacters(String.valueOf(size));
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryMD5");
				try {
					xmlWriter.writeCharacters(DigestUtils.md5Hex(stream));
				} finally {
					stream.close();
				}
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("LibraryLastModified");
				File systemFile = new File(IBISController.getIBISRootDirectory() + File.separator + ".." + File.separator + "lib"
						+ File.separator + "system" + File.separator + systemJarName);
				xmlWriter.writeCharacters(dateFormat.format(systemFile.lastModified()));
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
		} catch (Exception ex) {
			TRACER.debug("Exception while generating compare response", ex);
		}
		return writer.toString();
	}

	/**
	 * Wraps the collected results as CompareResponse, then url and Responses, with one Response
	 * holding Type and Body per result. On error, the partial text is returned after a debug log.
	 */
	private String generateResponseXMLForCompareResult(String remoteUrl, List<CompareResponse> compareResponseList) {
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		try {
			XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
			xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");
			xmlWriter.writeStartElement("CompareResponse");
			xmlWriter.writeStartElement("url");
			xmlWriter.writeCharacters(remoteUrl);
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("Responses");
			for (CompareResponse resp : compareResponseList) {
				xmlWriter.writeStartElement("Response");
				xmlWriter.writeStartElement("Type");
				xmlWriter.writeCharacters(resp.getResponseType());
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("Body");
				// writeCharacters escapes the body, so XML returned by a comparison arrives as
				// text and is not nested as elements.
				xmlWriter.writeCharacters(resp.getResponseBody());
				xmlWriter.writeEndElement();
				xmlWriter.writeEndElement();
			}
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();
		} catch (Exception ex) {
			TRACER.debug("Exception while generating compare response", ex);
		}
		return writer.toString();
	}

	/** This method use to get key manager data.
	 * @return String data.
	 * @throws XMLStreamException 
	 */
	public String getKeyManagerData() throws XMLStreamException {
		// Entries are grouped by name only across consecutive runs, so the grouping relies on this
		// list arriving with equal names next to each other.
		Vector<KeyData> keyDataList = IBISController.getInstance().getLoggerInstance().logsDAO.getKeyManagerData(true);
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
		// No XML declaration is written here, so the result starts directly with the Data element.
		xmlWriter.writeStartElement("Data");
		// Holds the last entry written, to detect where one name's run ends. For names A, A, B the
		// output is Name(modulename A, Value, Value) followed by Name(modulename B, Value).
		KeyData previousKeyData = null;
		for (KeyData keyData : keyDataList) {
			// The first entry opens the first Name group. Later entries only open a new group,
			// closing the current one first, when their name differs from the previous entry's
			// name.
			if (previousKeyData == null) {
				xmlWriter.writeStartElement("Name");
				xmlWriter.writeStartElement(MODULENAME);
				xmlWriter.writeCharacters(keyData.getName());
				xmlWriter.writeEndElement();
			}
			if (previousKeyData != null && !keyData.getName().equals(previousKeyData.getName())) {
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("Name");
				xmlWriter.writeStartElement(MODULENAME);
				xmlWriter.writeCharacters(keyData.getName());
				xmlWriter.writeEndElement();
			}

			xmlWriter.writeStartElement("Value");
			xmlWriter.writeStartElement("description");
			xmlWriter.writeCharacters(keyData.getDescription());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("owner");
			// Owner and URL may be null and are written as empty text. The other fields are
			// written as returned.
			xmlWriter.writeCharacters(keyData.getOwner() != null ? keyData.getOwner() : "");
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("tag");
			xmlWriter.writeCharacters(keyData.getTagName());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("url");
			xmlWriter.writeCharacters(keyData.getURL() != null ? keyData.getURL() : "");
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("type");
			xmlWriter.writeCharacters(keyData.getType());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("validity");
			xmlWriter.writeCharacters(String.valueOf(keyData.getValidityDate()));
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("property");
			xmlWriter.writeCharacters(keyData.getPropertyName());
			xmlWriter.writeEndElement();
			xmlWriter.writeEndElement();
			previousKeyData = keyData;
		}
		// The last Name group is still open after the loop. It is closed only if one was opened,
		// so an empty list yields just the Data element.
		if (!keyDataList.isEmpty()) {
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();
		xmlWriter.flush();
		xmlWriter.close();
		return writer.toString();
	}

	/** This method use to get scheduler manager data.
	 * @return String data.
	 * @throws XMLStreamException 
	 */
	public String getSchedulerManagerData() throws XMLStreamException {
		// Uses the same grouping by consecutive module name as getKeyManagerData, so equal module
		// names must arrive adjacent to each other.
		ArrayList<SchedulerData> schedulerManagerDataList = IBISController.getInstance().getLoggerInstance().logsDAO
				.getSchedulerManagerData();
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
		xmlWriter.writeStartElement("Data");
		// For module names M, M the output is one Name element with modulename M followed by two
		// sets of moduletype through enddate siblings. There is no per-entry wrapper like the
		// Value element in the key output.
		SchedulerData previousSchedulerData = null;
		for (SchedulerData scheduleData : schedulerManagerDataList) {
			if (previousSchedulerData == null) {
				xmlWriter.writeStartElement("Name");
				xmlWriter.writeStartElement(MODULENAME);
				xmlWriter.writeCharacters(scheduleData.getModuleName());
				xmlWriter.writeEndElement();
			}
			if (previousSchedulerData != null
					&& !scheduleData.getModuleName().equals(previousSchedulerData.getModuleName())) {
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("Name");
				xmlWriter.writeStartElement(MODULENAME);
				xmlWriter.writeCharacters(scheduleData.getModuleName());
				xmlWriter.writeEndElement();
			}
			// Each schedule's fields are written directly inside the current Name group. A group's
			// entries can only be told apart by the position of each repeated field.
			xmlWriter.writeStartElement("moduletype");
			xmlWriter.writeCharacters(scheduleData.getModuleType());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("workflowname");
			xmlWriter.writeCharacters(scheduleData.getWorkflowName());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("owner");
			xmlWriter.writeCharacters(scheduleData.getOwner());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("startday");
			xmlWriter.writeCharacters(scheduleData.getStartDay());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("starttime");
			xmlWriter.writeCharacters(scheduleData.getStartTime());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("startdate");
			xmlWriter.writeCharacters(scheduleData.getStartDate());
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("enddate");
			xmlWriter.writeCharacters(scheduleData.getEndDate());
			xmlWriter.writeEndElement();
			previousSchedulerData = scheduleData;
		}
		// Closes the final Name group only when at least one was opened.
		if (!schedulerManagerDataList.isEmpty()) {
			xmlWriter.writeEndElement();
		}
		xmlWriter.writeEndElement();

		xmlWriter.flush();
		xmlWriter.close();

		return writer.toString();
	}

	/**
	 * This method use to get EDI's rules.
	 * @return String data.
	 * @throws XMLStreamException
	 */
	public String getEDIData() throws XMLStreamException {
		// Produces a map from each rule's standard attribute to a map of rule name to
		// "name@@@size". The map, not the stream writer, is what gets serialized and returned.
		Set<String> ruleNames = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRuleNames();
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
		xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");
		// Outer key is the standard attribute of the rule document's root element. Rules that
		// share a standard share one inner map.
		final HashMap<String, HashMap<String, String>> ediFileInfo = new HashMap<>();

		xmlWriter.writeStartElement("Data");
		for (String ruleName : ruleNames) {
			try {
				InputStream inputStream = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade()
						.getRule(ruleName);
				Document messageDocument = XmlUtil.getDocument(inputStream);
				// The document is serialized again and stripped of surrounding whitespace before
				// measuring. The size is therefore the UTF-8 byte length of the trimmed XML, not
				// the length of the stored file.
				String content = new String(XmlUtil.documentToByteArray(messageDocument));
				InputStream inputStreamAfterTrim = new ByteArrayInputStream(
						content.strip().getBytes(StandardCharsets.UTF_8));
				// For a ByteArrayInputStream, available() is exactly the remaining byte count. For
				// 120 bytes of trimmed XML in rule R, the inner value is R@@@120.
				int size = inputStreamAfterTrim.available();
				if (messageDocument != null) {
					Element messageElement = messageDocument.getRootElement();
					String standard = messageElement.attributeValue("standard");
					// The first rule of a standard creates its inner map; later ones add to it. A
					// rule without a standard attribute goes under a null key.
					if (ediFileInfo.get(standard) == null) {
						HashMap<String, String> newData = new HashMap<>();
						newData.put(ruleName, ruleName + "@@@" + size);
						ediFileInfo.put(standard, newData);
					} else {
						HashMap<String, String> newData = ediFileInfo.get(standard);
						newData.put(ruleName, ruleName + "@@@" + size);
					}
				}
			} catch (VelnonexException | IOException ex) {
				TRACER.error("getEDIData(): Could not parse edi rule config file [" + ruleName + "]");
			}
		}
		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();
		return XStreamUtil.getSerializedObjectWithStaxDriver(ediFileInfo);
	}

	/**
	 * This method use to get EDI's comparison.
	 * @param inputXml data.
	 * @return String data.
	 * @throws IOException 
	 * @throws XMLStreamException
	 * @throws VelnonexException 
	 * @throws URISyntaxException 
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyStoreException 
	 * @throws CertificateException 
	 * @throws UnrecoverableKeyException 
	 * @throws KeyManagementException 
	 */
	public String getEDIComparison(String inputXml)
			throws IOException, XMLStreamException, VelnonexException, UnrecoverableKeyException, CertificateException,
			URISyntaxException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		// Reads the local and remote rule names from the comparisons child. Both children must be
		// present, or getText is called on null.
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String localFileName = requestElement.element(COMPARISONS).element("edilocalfile").getText();
		String remoteFileName = requestElement.element(COMPARISONS).element("ediremotefile").getText();

		// The remote rule name is appended as-is to the path, so it must already be valid in a URL
		// path.
		String endpoint = "/edirules/edirule/" + remoteFileName;

		// The same request root supplies the url, credentials and SSL settings for the remote GET.
		RemoteConnectionData connectionData = new CompareHelper().getRemoteConnectionData(requestElement, endpoint);
		CompareResponseData targetEdiData = new IBISRESTClient().callRemoteProcessEngine(connectionData);

		// The local rule is read through the EDI data facade and serialized again as UTF-8 XML.
		String content = getSourceEdiFileData(localFileName);
		// Local and remote content are returned together, so the caller compares the two documents
		// itself.
		return prepareEdiSingleFileOutput(content, targetEdiData);
	}

	/**
	 * Writes the local rule under SourceData and the remote response body under TargetData. Both
	 * are escaped as character data, so neither document's markup becomes part of this XML.
	 */
	private static String prepareEdiSingleFileOutput(String content, CompareResponseData targetEdiData)
			throws XMLStreamException {
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
		xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");
		xmlWriter.writeStartElement("Data");
		xmlWriter.writeStartElement(SOURCE_DATA);
		xmlWriter.writeCharacters(content);
		xmlWriter.writeEndElement();
		xmlWriter.writeStartElement(TARGET_DATA);
		xmlWriter.writeCharacters(targetEdiData.getResponseData());
		xmlWriter.writeEndElement();
		xmlWriter.writeEndElement();
		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();
		return writer.toString();
	}

	/**
	 * Reads the named rule from the EDI data facade, parses it and serializes it back. The
	 * returned text is normalized XML, not the raw stored bytes.
	 */
	private String getSourceEdiFileData(String localFileName) throws IOException, VelnonexException {
		InputStream inputStream = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade()
				.getRule(localFileName);
		Document messageDocument = XmlUtil.getDocument(inputStream);
		return StringUtil.createStringUTF8(XmlUtil.documentToByteArray(messageDocument));
	}

	/**
	 * This method use to get report config data.
	 * @param userName to get user.
	 * @param reportName to get report name.
	 * @param reportGroup to get report group.
	 * @param reportUser to get report user.
	 * @param reportScop to get report scope.
	 * @return String data.
	 * @throws XMLStreamException
	 */
	public String getReportConfigData(String userName, String reportName,String reportGroup, String reportUser, String reportScop,
			boolean isLocal) throws XMLStreamException {

		// Collects report modules for the user or scope chosen below, turns them into ReportConfig
		// objects, filters them by name and group, and returns the filtered map serialized with
		// XStream. reportUser must not be null, because isEmpty is called on it.
		Set<GlobalModuleData> moduleData = new HashSet<>();
		final List<ReportConfig> result = new ArrayList<>();
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		StringWriter writer = new StringWriter();
		XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
		xmlWriter.writeStartDocument(StandardCharsets.UTF_8.toString(), "1.0");
		xmlWriter.writeStartElement("Data");
		final HashMap<String, HashMap<String, String>> reportConfigInfo = new HashMap<>();

		// The isEmpty test adds nothing once the value equals admin. This branch covers only the
		// exact report user admin.
		if (!reportUser.isEmpty() && "admin".equals(reportUser)) {
			// For a remote call whose scope is not admin, the modules searched are those of the
			// requesting userName, not those of reportUser.
			if (!("admin".equals(reportScop)) && !isLocal) {
				moduleData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
						.getModulesForUser(userName);
				getReportDataFromListOfModules(moduleData, result);
				getReportsBasesOnInputsProvided(reportName, reportGroup, result, reportConfigInfo);
			} else {
				// Otherwise the admin group's own modules are merged with those of every member
				// user into one set.
				Set<Set<GlobalModuleData>> moduleDataList =  getModuleDataList(reportUser);
				for (Set<GlobalModuleData> globalModuleData : moduleDataList) {
					moduleData.addAll(globalModuleData);
				}
				getReportDataFromListOfModules(moduleData, result);
				getReportsBasesOnInputsProvided(reportName, reportGroup, result, reportConfigInfo);
			}

		} else {
			// For report users other than admin, the scope decides the source when the call is not
			// local. With scope admin, the admin group and its members are searched; otherwise the
			// modules of the user named by the scope are searched.
			if (!isLocal) {
				if ("admin".equals(reportScop)) {
					Set<Set<GlobalModuleData>> moduleDataList =  getModuleDataList(reportScop);
					for (Set<GlobalModuleData> globalModuleData : moduleDataList) {
						moduleData.addAll(globalModuleData);
					}
					getReportDataFromListOfModules(moduleData, result);
					getReportsBasesOnInputsProvided(reportName, reportGroup, result, reportConfigInfo);
				} else {
					moduleData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
							.getModulesForUser(reportScop);
					getReportDataFromListOfModules(moduleData, result);
					getReportsBasesOnInputsProvided(reportName, reportGroup, result, reportConfigInfo);
				}

			} else {
				// Local calls take the modules of reportUser directly, whatever the scope.
				moduleData = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
						.getModulesForUser(reportUser);
				getReportDataFromListOfModules(moduleData, result);
				getReportsBasesOnInputsProvided(reportName, reportGroup, result, reportConfigInfo);
			}
		}

		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();

		// The stream writer's output is discarded. Only the report map, keyed by report name or
		// group@@@name, is serialized and returned.
		return XStreamUtil.getSerializedObjectWithStaxDriver(reportConfigInfo);
	}

	/**
	 * This method use to get list of modules data.
	 * @param reportUser the user or group whose modules are collected.
	 * @return Set<Set<GlobalModuleData>> data.
	 */
	private Set<Set<GlobalModuleData>> getModuleDataList(String reportUser) {
		// Returns the group's own module set plus one set per member user. Because the result is a
		// set of sets, two identical module sets collapse into one, which does not change the
		// union the callers build.
		Set<Set<GlobalModuleData>> moduleDataList = new HashSet<>();
		// reportUser is passed here as a group name, to list the users belonging to it.
		Vector<IBISUserEntity> usersList = IBISUserEngine.getInstance().getUserListForGroup(reportUser);
		Set<GlobalModuleData> userGroupModuleData = ServerComponentRegistry.getInstance().getDataFacade()
				.getModelDataFacade().getModulesForUser(reportUser);
		// The group name itself is also looked up as a user, so modules owned directly by the
		// group are included.
		moduleDataList.add(userGroupModuleData);
		for (IBISUserEntity user : usersList) {
			Set<GlobalModuleData> userModuleData = ServerComponentRegistry.getInstance().getDataFacade()
					.getModelDataFacade().getModulesForUser(user.getUserName());
			moduleDataList.add(userModuleData);
		}
		return moduleDataList;
	}

	/**
	 * This method use to get report data on the basis of available inputs provided
	 * in api.
	 * @param reportName to get report name.
	 * @param reportGroup to get report group.
	 * @param result       the report config list.
	 * @param reportConfigInfo the config data.
	 */
	private void getReportsBasesOnInputsProvided(String reportName, String reportGroup, List<ReportConfig> result,
			final HashMap<String, HashMap<String, String>> reportConfigInfo) {

		// Fills reportConfigInfo from result in two passes. The first finds a child report that
		// has a parent; the second adds matching reports, that child again, and its parent.
		String parentId = "";
		String childReportName = "";
		boolean isParentIDFound = false;
		// Only the first matching report with a non-null parent id is taken. Because the folder
		// test uses startsWith, a group of A also matches folders A and AB.
		for (ReportConfig reportConfig : result) {
			if (reportConfig.getParentID() != null && reportConfig.getName().equals(reportName)
					&& (reportConfig.getReportFolder().equals(reportGroup)
							|| reportConfig.getReportFolder().startsWith(reportGroup))) {

				// Remembering the parent id lets the second pass add the parent report, matched
				// through the ID set to the module name when the configs were built.
				parentId = reportConfig.getParentID();
				childReportName = reportConfig.getName();
				isParentIDFound = true;
				getMapOfReportProperties(reportGroup, reportConfigInfo, reportConfig);
				break;
			}
		}

		// With a non-empty name and an empty group, none of the branches below match, so only the
		// first pass can contribute an entry.
		for (ReportConfig reportConfig : result) {
			// Case where both name and group are given and the folder matches the group by
			// equality or prefix.
			if (!reportName.isEmpty() && !reportGroup.isEmpty() && (reportConfig.getReportFolder().equals(reportGroup)
					|| reportConfig.getReportFolder().startsWith(reportGroup))) {

				// The child found in the first pass is added again here. Because of the
				// duplicate-name handling in getMapOfReportProperties, the two additions end up as
				// a single group@@@name entry.
				if (!parentId.isEmpty() && reportConfig.getName().equals(reportName)
						&& reportConfig.getName().equals(childReportName)) {
					getMapOfReportProperties(reportGroup, reportConfigInfo, reportConfig);
				} else if (!isParentIDFound && reportConfig.getName().equals(reportName)) {
					getMapOfReportProperties(reportGroup, reportConfigInfo, reportConfig);
				}
				// Adds the parent report, whatever its name, as long as its folder also matches
				// the group.
				if (!parentId.isEmpty() && reportConfig.getID().equals(parentId)) {
					getMapOfReportProperties(reportGroup, reportConfigInfo, reportConfig);
				}

			} else if (reportName.isEmpty() && reportGroup != null && !reportGroup.isEmpty()
					&& !"null".equals(reportGroup)
					&& (reportConfig.getReportFolder().equals(reportGroup)
							|| reportConfig.getReportFolder().startsWith(reportGroup))) {
				// Name empty and a real group given: every report in a matching folder is added
				// under its own folder, so reports in subfolders keep their folder as their group.
				getMapOfReportProperties(reportConfig.getReportFolder(), reportConfigInfo, reportConfig);
			} else if (reportName.isEmpty() && (reportGroup == null || reportGroup.isEmpty() || "null".equals(reportGroup))) {
        getMapOfReportProperties(reportConfig.getReportFolder(), reportConfigInfo, reportConfig);
      }
		}

	}

	/**
	 * This method use to get report data from the module.
	 * @param moduleData to get module data.
	 * @param result        the report config list.
	 */
	private void getReportDataFromListOfModules(Set<GlobalModuleData> moduleData, List<ReportConfig> result) {
		// A null module set is tolerated and adds nothing. Only modules whose second type equals
		// report, ignoring case, are turned into report configs.
		if (moduleData != null) {
			for (GlobalModuleData gmd : moduleData) {
				String moduleName = gmd.getOriginalModuleName();
				// The module's user is passed along as the report owner.
				if (gmd.getModuleType2() != null && gmd.getModuleType2().equalsIgnoreCase("report")) {
					getReportConfigObjectFromModuleProp(gmd.getUser(), result, moduleName);
				}
			}
		}
	}

	/**
	 * This method use to get report properties.
	 * @param reportGroup to get reportGroup.
	 * @param reportConfigInfo to get map of report config.
	 * @param reportConfig to get report config.
	 */
	private void getMapOfReportProperties(String reportGroup, HashMap<String, HashMap<String, String>> reportConfigInfo,
			ReportConfig reportConfig) {
		// Builds one property map per report and stores it under the report name, or under
		// group@@@name once that name appears more than once.
		HashMap<String, String> newData = new HashMap<>();
		newData.put("report name", reportConfig.getName());
		newData.put("ChartDlgExtLinkName", reportConfig.getDescription());
		newData.put("ChartType", reportConfig.getReportType());
		newData.put("GroupDescription", reportGroup);
		newData.put("ChartDlgEnableExtLink", reportConfig.getExtLinkURL());
		newData.put("ReportCompareProcessEngine.X-AxisTitle", reportConfig.getGroupTitle());
		newData.put("ReportCompareProcessEngine.Y-AxisTitle", reportConfig.getDataTitle());
		newData.put("ReportCompareProcessEngine.Title", reportConfig.getTitle());
		newData.put("Owner", reportConfig.getOwner());
		newData.put("myid", reportConfig.getID());
		newData.put("myparentid", reportConfig.getParentID());

		// The first report with a given name is stored under the bare name.
		if (null == reportConfigInfo.get(reportConfig.getName())) {
			reportConfigInfo.put(reportConfig.getName(), newData);
		} else {
			// A second report with the same name moves both to qualified keys. Sales in folder A,
			// then Sales in folder B, gives A@@@Sales and B@@@Sales. A third Sales then finds no
			// bare key and is stored as Sales again.
			reportConfigInfo.put(reportGroup + "@@@" + reportConfig.getName(), newData);
			HashMap<String, String> data = reportConfigInfo.get(reportConfig.getName());
			String name = data.get("GroupDescription") + "@@@" + reportConfig.getName();
			reportConfigInfo.remove(reportConfig.getName());
			reportConfigInfo.put(name, data);
		}
	}

	/**
	 * This method use to get report config object for module property.
	 * @param userName   to get user.
	 * @param result     the report config list.
	 * @param moduleName to get module name.
	 */
	private void getReportConfigObjectFromModuleProp(String userName, List<ReportConfig> result, String moduleName) {
		// The module's properties are saved to text and read back by a ModulePropertyHandler, from
		// which the ReportConfig is built.
		IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade()
				.getModuleProperties(new ModuleName(moduleName));
		String returnString = moduleProperties.saveToString();
		ModulePropertyHandler handler = new ModulePropertyHandler();
		// A module whose properties produce no text contributes no report.
		if (null != returnString) {
			handler.read(new StringReader(returnString));
			ReportConfig config = new ReportConfig(handler);

			// Configs with an empty name are skipped.
			if (!"".equals(config.getName())) {
				config.setOwner(userName);
				// The module name becomes the report ID. Parent ids are matched against this ID in
				// getReportsBasesOnInputsProvided.
				config.setID(moduleName);
				result.add(config);
			}
		}
	}

	/**
	 * This method use to get workflow data.
	 * @param username the got user name.
	 * @param wfType to get workflow type.
	 * @param wfGroup to workflow group name
	 * @param wfName to get workflow name
	 * @return String data.
	 * @throws XMLStreamException
	 */
	public String getWorkflowData(String username, String wfType, String wfGroup, String wfName) throws XMLStreamException {
		// Returns workflow type mapped to group mapped to a single WorkflowName entry, covering
		// workflows owned by username that match the optional type, group and name filters. Empty
		// filters mean any value.
		Hashtable<String, WorkflowData> workflows = ServerComponentRegistry.getInstance().getWorkflowEngine().getWorkflows();
		HashMap<String, HashMap<String, HashMap<String, String>>> workflowInfo = new HashMap<>();

		// Iteration follows the Hashtable's key order, which is not defined. When several
		// workflows share a type and group, the one that remains in the result is not fixed.
		for (String workflowName : workflows.keySet()) {
			try {
				// The stored entry's name object, as text, is used to fetch the workflow's data
				// from the engine again.
				String wName = workflows.get(workflowName).getWorkflowNameObject().toString();
				WorkflowData workflowData = ServerComponentRegistry.getInstance().getWorkflowEngine()
						.getWorkflowData(wName);

				// Only the owner filter applies when all three filters are empty. When only a type
				// is given, the type must also match.
				if (workflowData.getUser().equals(username) && wfType.isEmpty() && wfGroup.isEmpty() && wfName.isEmpty()) {
					getWorkflowInfoBasedOnUser(workflowInfo, workflowName, workflowData);
				} else if (workflowData.getUser().equals(username) && workflowData.getWorkflowType().equals(wfType)
						&& wfGroup.isEmpty() && wfName.isEmpty()) {
					getWorkflowInfoBasedOnUser(workflowInfo, workflowName, workflowData);
				} else {
					// All other filter combinations are handled there. A group given without a
					// type matches only workflows whose type is the empty string.
					getWorkflowInfo(username, wfType, wfGroup, wfName, workflowName, workflowData, workflowInfo);
				}
			} catch (Exception ex) {
				// A workflow whose data cannot be read is logged and skipped, and the remaining
				// workflows are still processed.
				TRACER.error("getEDIData(): Could not parse edi rule config file [" + workflowName + "]");
			}
		}

		// Workflow names appear as values, so the caller reads them from the innermost maps.
		return XStreamUtil.getSerializedObjectWithStaxDriver(workflowInfo);
	}

	/**
	 * Handles the filter combinations where a group is given. The first branch matches on owner,
	 * type and group when no name is given; the second also requires the workflow name to match
	 * exactly.
	 */
	private void getWorkflowInfo(String username, String wfType, String wfGroup, String wfName, String workflowName,
			WorkflowData workflowData, HashMap<String, HashMap<String, HashMap<String, String>>> workflowInfo) {

		if (workflowData.getUser().equals(username) && workflowData.getWorkflowType().equals(wfType)
				&& workflowData.getWorkflowGroupName().equals(wfGroup) && wfName.isEmpty()) {
			getWorkflowInfoBasedOnUser(workflowInfo, workflowName, workflowData);
		} else if (workflowData.getUser().equals(username) && workflowData.getWorkflowType().equals(wfType)
				&& workflowData.getWorkflowGroupName().equals(wfGroup)
				&& workflowData.getWorkflowNameObject().toString().equals(wfName)) {
			getWorkflowInfoBasedOnUser(workflowInfo, workflowName, workflowData);
		}

	}

	/**
	 * Files the workflow under its type and group in the nested map, creating the type map and the
	 * group entry as needed.
	 */
	private void getWorkflowInfoBasedOnUser(HashMap<String, HashMap<String, HashMap<String, String>>> workflowInfo,
			String workflowName, WorkflowData workflowData) {
		String wType = workflowData.getWorkflowType();
		String wGroup = workflowData.getWorkflowGroupName();

		// Each type and group pair keeps one map with the single key WorkflowName.
		HashMap<String, String> workflowDetails = new HashMap<>();
		workflowDetails.put("WorkflowName", workflowName);
		if (workflowInfo.get(wType) == null) {
			HashMap<String, HashMap<String, String>> typeDetails = new HashMap<>();
			typeDetails.put(wGroup, workflowDetails);
			workflowInfo.put(wType, typeDetails);
		} else if (workflowInfo.get(wType) != null && workflowInfo.get(wType).get(wGroup) == null) {
			HashMap<String, HashMap<String, String>> typeDetails = workflowInfo.get(wType);
			typeDetails.put(wGroup, workflowDetails);
		} else {
			// A later workflow in the same type and group replaces the earlier name. For W1 then
			// W2 in type T and group G, the result is T, G, WorkflowName W2.
			workflowInfo.get(wType).get(wGroup).put("WorkflowName", workflowName);
		}
	}
	
	/**
	 * This method use to get user details.
	 * @param inputXml to get data.
	 * @return String data.
	 * @throws UnrecoverableKeyException
	 * @throws VelnonexException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws KeyManagementException 
	 */
	public String getUserDetailsFromRemoteSystem(String inputXml) throws UnrecoverableKeyException, VelnonexException,
			CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException {

		// Starts from an empty response so the catch blocks have an object to put their error text
		// into.
		CompareResponseData responseData = new CompareResponseData();
		try {
			// The user group endpoint is appended to the url from the request, and the call is a
			// GET.
			RemoteConnectionData connectionData = getRemoteConnectionData(inputXml, "/user/group");

			IBISRESTClient restClient = new IBISRESTClient();
			responseData = restClient.callRemoteProcessEngine(connectionData);

			// On a non-success code, the body is replaced by a short message. Connector failures
			// become Communication Error and 401 becomes Unauthorized; any other code becomes
			// Error plus the Restlet reason phrase and description.
			if (!restClient.isSuccess(responseData.getStatusCode())) {
				// These connector statuses are Restlet's internal codes for failures before any
				// HTTP response arrived.
				if (Status.CONNECTOR_ERROR_COMMUNICATION.getCode() == responseData.getStatusCode()
						|| Status.CONNECTOR_ERROR_CONNECTION.getCode() == responseData.getStatusCode()) {
					responseData.setResponseData(COMMUNICATION_ERROR);
				} else if (Status.CLIENT_ERROR_UNAUTHORIZED.getCode() == responseData.getStatusCode()) {
					responseData.setResponseData("Unauthorized");
				} else {
					Status status = new Status(responseData.getStatusCode());
					responseData.setResponseData("Error: " + status.getReasonPhrase() + ". " + status.getDescription());
				}
			}
		} catch (SSLException | CertificateException | KeyStoreException | UnrecoverableKeyException | KeyException ex) {
			TRACER.error(ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE, ex);
			responseData.setResponseData("SSL Error");
		} catch (UnknownHostException ex) {
			TRACER.error(ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE, ex);
			responseData.setResponseData("UnknownHost Error");
		} catch (URISyntaxException ex) {
			TRACER.error(ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE, ex);
			responseData.setResponseData("URISyntax Error");
		} catch (ConnectException ex) {
			TRACER.error(ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE, ex);
			responseData.setResponseData(COMMUNICATION_ERROR);
		} catch (Exception ex) {
			// Any other failure is logged and rethrown unchanged; this includes
			// NoSuchAlgorithmException. The throws clause lists these checked types, which is what
			// lets the rethrow compile.
			TRACER.error(ERROR_WHILE_GETTING_USER_GROUP_DETAILS_FROM_REMOTE_PROCESS_ENGINE, ex);
			throw ex;
		}
		return responseData.getResponseData();
	}
	
	/**
	 * This method use to get remote connection data from the xml data.
	 * @param inputXml to get data.
	 * @param endpoint to get end point url.
     * @return RemoteConnectionData
	 * @throws VelnonexException
	 */
	public RemoteConnectionData getRemoteConnectionData(String inputXml, String endpoint) throws VelnonexException {
		// Parses the request XML and delegates to the element-based overload.
		Element rootElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		return getRemoteConnectionData(rootElement, endpoint);
	}

    /**
     * This method use to get remote connection data from the xml data.
     * @param rootElement to get data from this object.
     * @param endpoint to get end point url.
     * @return RemoteConnectionData
     */
    public RemoteConnectionData getRemoteConnectionData(Element rootElement,String endpoint) {
        // Reads the connection block from the request root. The url, username, password and ssl
        // children must exist, while missing SSL children become null or false.
        String baseURL = rootElement.element("url").getText();
        String username = rootElement.element(USERNAME).getText();
        String password = rootElement.element(PASSWORD).getText();

        Element sslElement = rootElement.element("ssl");
        boolean serverAuth = Boolean.parseBoolean(sslElement.elementText("serverAuth"));
        boolean clientAuth = Boolean.parseBoolean(sslElement.elementText("clientAuth"));
        String trustStore = sslElement.elementText("trustStore");
        String keyStore = sslElement.elementText("keyStore");
        String keyStorePassword = sslElement.elementText("keyStorePassword");

        RemoteConnectionData connectionData = new RemoteConnectionData();
        // The endpoint is appended to the base url with no separator handling. Base X with
        // endpoint /user/group becomes X/user/group.
        connectionData.setUrl(baseURL + endpoint);
        // Every connection built here is a GET, so endpoints that need another method must set it
        // on the returned object.
        connectionData.setMethod(Method.GET);
        connectionData.setUserName(username);
        connectionData.setPassword(password);
        connectionData.setServerAuth(serverAuth);
        connectionData.setClientAuth(clientAuth);
        connectionData.setTrustStore(trustStore);
        connectionData.setKeyStore(keyStore);
        connectionData.setKeyStorePassword(keyStorePassword);
        return connectionData;
    }
	/**
	 * This method use to compare repository objects.
	 * @param inputXml to get data from inputxml.
	 * @return String data.
	 * @throws VelnonexException
	 * @throws UnrecoverableKeyException
	 * @throws CertificateException
	 * @throws URISyntaxException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws KeyManagementException
	 */
	public String getCompareRepositoryObjects(String inputXml) throws VelnonexException, UnrecoverableKeyException,
			CertificateException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException {
		// Reads the target repository path and the service endpoint from the request, and sends
		// the path as a query parameter on a GET.
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String targetRepositoryPath = requestElement.element("targetRepositoryPath").getText();
		String serviceEndPoint = requestElement.element("serviceEndPoint").getText();

		RemoteConnectionData connectionData = getRemoteConnectionData(requestElement, serviceEndPoint);
		List<BasicNameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("path", targetRepositoryPath));
		connectionData.setParams(params);
		CompareResponseData responseData = new IBISRESTClient().callRemoteProcessEngine(connectionData);
		int statusCode = responseData.getStatusCode();
		// Only connector failures and 401 are replaced by messages. For any other status,
		// including errors, the remote body is returned unchanged.
		if(Status.CONNECTOR_ERROR_COMMUNICATION.getCode() == statusCode || Status.CONNECTOR_ERROR_CONNECTION.getCode() == statusCode) {
			responseData.setResponseData(COMMUNICATION_ERROR);
		} else if(Status.CLIENT_ERROR_UNAUTHORIZED.getCode() == statusCode) {
			responseData.setResponseData("Unauthorized");
		}
		// The text returned is either the remote body or one of the replacement messages above.
		return responseData.getResponseData();
	}
}
