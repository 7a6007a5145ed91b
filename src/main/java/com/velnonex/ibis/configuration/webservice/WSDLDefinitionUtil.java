/*
 * Static helpers that inspect, build and prune the javax.wsdl Definition held by a WSDLDefinition
 * wrapper, and the dom4j document behind it. One path writes the WSDL and a generated analyzer
 * configuration to temporary files, runs the Basic Profile analyzer in a child JVM, and parses the
 * XML report it writes. Other methods find or create the binding, port and service for a port
 * type, or cut a definition down to one service, port and operation together with the messages
 * those still reference. The rest rewrite relative import, include and redefine locations to
 * absolute ones, map combined "style/use" strings, and walk nested schema imports and includes
 * with a shared visited set. The only static state is the logger; every other method changes the
 * objects passed in, in place.
 */
package com.velnonex.ibis.configuration.webservice;

import com.ibm.wsdl.util.StringUtils;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.schema.SchemaImpl;
import com.velnonex.ibis.configuration.utils.wsdl.factory.WSDLFactoryImpl;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdException;
import com.velnonex.ibis.protocols.VelnonexURLHandler;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.xsltext.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * utility class for the WSDLDefinition
 *
 */
public class WSDLDefinitionUtil {

	/**
	 * Shared logger for all static methods; it is the only state the class holds.
	 */
	static final IBISTracer TRACER = IBISTracer.getTracer(WSDLDefinitionUtil.class);
	
	/**
	 * <code>MODE_IN</code> for reading and checking the input element of a given operation
	 */
	public static final int MODE_IN = 0;
	
	/**
	 * <code>MODE_OUT</code> for reading and checking the output element of a given operation
	 */
	public static final int MODE_OUT = 1;
	
	/**
	 * <code>MODE_FAULT</code> for reading and checking a fault element of a given operation
	 */
	public static final int MODE_FAULT = 2;
	
	/**
	 * <code>MODE_HEADER_IN</code> for reading and checking soap header elements added to the corresponding input element of an operation
	 */
	public static final int MODE_HEADER_IN = 3;
	
	/**
	 * <code>MODE_HEADER_OUT</code> for reading and checking soap header elements added to the corresponding output element of an operation
	 */
	public static final int MODE_HEADER_OUT = 4;
	
	/**
	 * <code>MODE_HEADER_FAULT</code> for reading and checking soap header elements added to a corresponding fault element of an operation
	 */
	public static final int MODE_HEADER_FAULT = 5;
	
	/**
	 * performs a WS-I Basic Profile Check for the given binding.
	 * Requires the system property WSI_HOME pointing to a directory with working WS-I Test Tools
	 * 
	 * @param wd - wsdl
	 * @param bindingName - bindingName QName
	 * @return DOM4J report document or <code>null</code> if no report was generated
	 */
	public static Document performWsiBPBindingCheck(WSDLDefinition wd, QName bindingName ) {
		// Stays null on every path where the property is missing, the directory is unusable, a
		// temp file cannot be created, or the analyzer leaves an empty report.
		Document reportDocument = null;
		String wsiHome = null;
		try{			
			// System.getProperty throws a SecurityException when a security manager denies the
			// read; that is logged, wsiHome stays null and the method returns null.
			wsiHome = System.getProperty("WSI_HOME");
		}catch (Exception e){
			e.printStackTrace();
			TRACER.warn("exception in performWsiBasicProfileCheck", e);
		}
		if(wsiHome != null){
			File wsiHomeDir = new File(wsiHome);
			TRACER.debug("wsiHomeDir: " + wsiHomeDir);
			// The tool is run only when the path names an existing, readable directory; otherwise
			// null is returned without touching any file.
			if(wsiHomeDir.exists() && wsiHomeDir.isDirectory() && wsiHomeDir.canRead()){
				File reportFile = null;
				File wsdlTmpFile = null;
				File configTmpFile = null;
				try{
					// The report file is created first and empty, because its absolute path and
					// the WSDL file's path are both written into the configuration. If any of the
					// three steps throws, the remaining variables stay null and the check below
					// skips the run.
					reportFile = getNewTmpFile();
					wsdlTmpFile = writeTmpFile(wd.asXML());
					configTmpFile = writeTmpFile(getWsiBPBindingCheckConfigXml(wsiHomeDir, reportFile.getAbsolutePath(), wsdlTmpFile,bindingName ));
				}catch (IOException e){
					e.printStackTrace();
					TRACER.warn("exception in performWsiBasicProfileCheck", e);
				}
				// Only when all three temporary files exist is the analyzer started.
				if(reportFile != null && wsdlTmpFile != null && configTmpFile != null){
					// Classpath entries are jars under <WSI_HOME>/java/lib joined with ':'; for
					// WSI_HOME /opt/wsi the first entry is /opt/wsi/java/lib/wsi-test-tools.jar,
					// followed by the lib directory itself.
					String wsiJavaHome = wsiHomeDir.getAbsolutePath() + "/java";
					String wsiClassPath = "";
					wsiClassPath += wsiJavaHome + "/lib/wsi-test-tools.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib";
					wsiClassPath += ":" + wsiJavaHome + "/lib/xercesImpl-2.11.0.SP5.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/xmlParserAPIs.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/wsdl4j.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/axis.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/commons-discovery.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/commons-logging.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/saaj.jar";
					wsiClassPath += ":" + wsiJavaHome + "/lib/jaxrpc.jar";
					// Child JVM command: endorsed dirs and the SAX driver point at the tool's
					// bundled Xerces, wsi.home passes the home directory, and -config names the
					// generated configuration file.
					String cmd = "java -Djava.endorsed.dirs=" + wsiJavaHome + "/lib -Dorg.xml.sax.driver=org.apache.xerces.parsers.SAXParser -Dwsi.home=" + wsiHomeDir.getAbsolutePath() + " -cp " + wsiClassPath + " org.wsi.test.analyzer.BasicProfileAnalyzer -config " + configTmpFile.getAbsolutePath();
					try {
						TRACER.debug("exec: " + cmd);						
						// The command is split on single spaces into arguments; ProcessBuilder
						// starts the program directly, without a shell.
						final ProcessBuilder pb = new ProcessBuilder(cmd.split(" "));
						// Merging stderr into stdout lets the single drain loop below empty both
						// streams.
						pb.redirectErrorStream(true);
						final Process process = pb.start();
						// The analyzer output is read and dropped so the process cannot stall on a full pipe.
						try (InputStream processOut = process.getInputStream()) {
							byte[] buf = new byte[8192];
							while (processOut.read(buf) != -1) {
								// output not used
							}
						}
						// Blocks until the analyzer exits; the exit code is not checked, and
						// success is judged only by the report file's content.
						process.waitFor();
					} catch (Exception e) {
						e.printStackTrace();
						TRACER.warn("exception in performWsiBasicProfileCheck", e);
					} finally {
						// The WSDL and config files are deleted in finally, so they go even when
						// starting or waiting on the process fails; the report is kept until it
						// has been read.
						try {
							Files.deleteIfExists(wsdlTmpFile.toPath());
						} catch (IOException e) {
							TRACER.warn("Unable to delete :" + e.getMessage());
						}
						try {
							Files.deleteIfExists(configTmpFile.toPath());
						} catch (IOException e) {
							TRACER.warn("Unable to delete :" + e.getMessage());
						}
					}
					// A report still at length 0, as created by getNewTmpFile, means the analyzer
					// wrote nothing, so null is returned.
					if(reportFile.exists() && reportFile.length() > 0){
						TRACER.debug("ReportFile generated " + reportFile.getAbsolutePath());
						reportDocument = XmlUtil.getDocument(reportFile);
					}
					// The report is deleted after parsing, whether or not it held content.
					try {
						Files.deleteIfExists(reportFile.toPath());
					} catch (IOException e) {
						TRACER.warn("Unable to delete :" + e.getMessage());
					}
				}
			}
		}return reportDocument;
	}

	/**
	 * Builds the analyzer configuration as one XML string: only failed assertions are reported,
	 * with message entry and failure message. The report goes to reportFilePath with
	 * replace="true", and the binding to check is given by namespace and local part against the
	 * temporary WSDL file.
	 */
	private static String getWsiBPBindingCheckConfigXml(File wsiHome, String reportFilePath, File wsdlFile, QName bindingName){
		// The test assertion document is expected at this fixed path under the tool's home
		// directory.
		File testAssertionsFile = new File(wsiHome.getAbsolutePath() + "/common/profiles/SSBP10_BP11_TAD.xml");
		String xmlString = "";
		xmlString += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		xmlString += "<anconf:configuration xmlns:anconf=\"http://www.ws-i.org/testing/2004/07/analyzerConfig/\">";
		xmlString += "  <anconf:verbose>true</anconf:verbose>";
		xmlString += "  <anconf:assertionResults type=\"onlyFailed\" messageEntry=\"true\" failureMessage=\"true\" assertionDescription=\"false\"/>";		
		xmlString += "  <anconf:reportFile location=\"" + reportFilePath + "\" replace=\"true\"/>";
		xmlString += "  <anconf:testAssertionsFile>" + testAssertionsFile.getAbsolutePath() + "</anconf:testAssertionsFile>";
		xmlString += "  <anconf:wsdlReference>";
		xmlString += "    <anconf:wsdlElement type=\"binding\" namespace=\"" + bindingName.getNamespaceURI() + "\">" + bindingName.getLocalPart() + "</anconf:wsdlElement>"; 
		xmlString += "    <anconf:wsdlURI>" + wsdlFile.getAbsolutePath() + "</anconf:wsdlURI>";
		xmlString += "  </anconf:wsdlReference>";
		xmlString += "</anconf:configuration>";

		return xmlString;
	}

	/**
	 * Creates a new file through getNewTmpFile and writes the string into it as UTF-8.
	 */
	private static File writeTmpFile(String fileContent) throws IOException{
		File tmpFile = getNewTmpFile();
		IBISFileHandler.writeStringToFileUTF8(tmpFile, fileContent);
		TRACER.debug("writeTmpFile: " + tmpFile.getAbsolutePath());
		return tmpFile;
	}

	/**
	 * With a root directory configured, the file goes into IBISController's temp directory under a
	 * guid-based name; a false result from createNewFile is only logged and the File is still
	 * returned. Without one, the JDK's createTempFile places it in the system temp directory.
	 */
	private static File getNewTmpFile() throws IOException {
		if(IBISController.getIBISRootDirectory() != null){
			File tmpFile = new File(IBISController.getIBISTempDirectory(),
					"wsi_check_" + Misc.guid() + ".tmp");
			if(!tmpFile.createNewFile()) {
				TRACER.warn("Unable to create :" + tmpFile.getAbsolutePath());
			}
			return tmpFile;
		}else{
			return File.createTempFile("wsi_check_", ".tmp");
		}
	}

	/**
	 * retrieves the default service and the binding and port element that matches the portType.
	 * HTTP bindings are skipped when searching the binding for the portType.
	 * 
	 * @param wsdlDefinition
	 * @param portTypeName
	 * @param createIfMissing creates binding-port-service if not exists in WSDL
	 * @return list of DefaultServiceObjects; element 1: service, element 2: port; or null if no corresponding "default" port could be found
	 */
	public static List<Object> getEndpointObjects(WSDLDefinition wsdlDefinition, QName portTypeName, boolean createIfMissing) {
		// Null arguments return null without changing the definition.
		if ((wsdlDefinition == null) || (portTypeName == null)) {
			if(TRACER.isInfoEnabled()) {
				TRACER.info("getEndpointObjects(): wsdlDefinition [" + wsdlDefinition + "] " +
						"- portType [" + portTypeName + "] " +
						"- return null!");
			}
			return null;
		}
		
		// A port type not declared in this definition also returns null, before any binding is
		// created.
		PortType portType = wsdlDefinition.getDefinition().getPortType(portTypeName);
		if (portType == null) {
			if (TRACER.isInfoEnabled()) {
				TRACER.info("getEndpointObjects(): portType " + portTypeName + " not found in given WSDL; return null");
			}
			return null;
		}
		
		Definition wsdlDef = wsdlDefinition.getDefinition();
		
		// determine binding for portType: we have to care for http bindings which are not relevant...
		
		Map<QName, Binding> allBindings = DefinitionUtil.getAllBindings(wsdlDef);

		Binding portTypeBinding = null;
		// The first binding, in the map's iteration order, whose port type QName matches and which
		// is not an HTTP binding wins; bindings without a port type are skipped.
		for (Binding bindingInLoop : allBindings.values()) {
			if (bindingInLoop.getPortType() == null) {
				continue;
			}
			if (bindingInLoop.getPortType().getQName().equals(portTypeName)) {
				if (TRACER.isInfoEnabled()) {
					TRACER.info("getEndpointObjects(): binding found=" + bindingInLoop);
				}
				if (!DefinitionUtil.isHttpBinding(bindingInLoop)) {
					portTypeBinding = bindingInLoop;
					break;
				} else {
					if (TRACER.isInfoEnabled()) {
						TRACER.info("getEndpointObjects(): skipped binding " + bindingInLoop.getQName().getLocalPart() + ": it is an http binding");
					}
				}
			}
		}
		// The default binding is named <portTypeLocalPart>Binding in the target namespace, so port
		// type "Order" gives "OrderBinding". If a binding with that name already exists, nothing
		// is created, and the method returns null below.
		if (portTypeBinding == null && createIfMissing == true) {
			QName bindingQName = new QName(wsdlDef.getTargetNamespace(), portTypeName.getLocalPart() + "Binding");
			if (wsdlDef.getBinding(bindingQName) == null) {
				if (TRACER.isInfoEnabled()) {
					TRACER.info("getEndpointObjects(): no port type binding found, creating a default binding...");
				}
				portTypeBinding = wsdlDef.createBinding();
				portTypeBinding.setQName(bindingQName);
				portTypeBinding.setPortType(portType);
				// Marks the new binding as defined rather than merely referenced.
				portTypeBinding.setUndefined(false);
				wsdlDef.addBinding(portTypeBinding);
				// With the version fixed at "1.1", the wsdlsoap prefix is registered for the SOAP
				// 1.1 WSDL namespace before ensureCorrectBinding adds the SOAP details.
				final String soapVersion = "1.1";
				final String elementUse = "literal";
				// The style is guessed from the new binding, which at this point is tied to the
				// port type but has no binding operations added here.
				final String bindingStyle = DefinitionUtil.guessBindingStyle(portTypeBinding);
				if (soapVersion.equals("1.2")){
					wsdlDef.addNamespace("wsdlsoap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
				} else {
					wsdlDef.addNamespace("wsdlsoap", "http://schemas.xmlsoap.org/wsdl/soap/");
				}
				wsdlDefinition.ensureCorrectBinding(portTypeBinding, soapVersion, bindingStyle, elementUse);
			}
		}
		
		if (portTypeBinding == null) {
			// binding not found!
			if (TRACER.isInfoEnabled()) {
				TRACER.info("getEndpointObjects(): no port type binding found!");
			}
			return null;
		}
		
		// binding found, try to determine service
		
		Map<QName, Service> services = DefinitionUtil.getAllServices(wsdlDef);
		Port endpointPort = null;		
		Service endpointService = null;

		// Searches every port of every service for one whose binding QName equals the chosen
		// binding; the first match ends both loops, so endpointService is the service that owns
		// endpointPort.
		for (Service serviceInLoop : services.values()) {
			Map<String, Port> portsInLoop = serviceInLoop.getPorts();
			for (Port portInLoop : portsInLoop.values()) {
				if (portInLoop.getBinding() == null) {
					continue;
				}
				if (portInLoop.getBinding().getQName().equals(portTypeBinding.getQName())) {
					endpointPort = portInLoop;
					endpointService = serviceInLoop;
					break;
				}
			}
			if (endpointPort != null) {
				break; // found, and value of variable endpointService is set correctly, return it
			}
		}
		
		// Defaults derive from the binding name: "OrderBinding" gives service
		// "OrderBindingService" and port "OrderBindingPort". They are created only when the
		// binding has a SOAP version and no service of that name exists; otherwise endpointPort
		// stays null and null is returned.
		if (endpointPort == null && createIfMissing == true) {
			String soapVersion = DefinitionUtil.getSOAPVersion(portTypeBinding);
			QName serviceQName = new QName(wsdlDefinition.getTargetNamespace(), portTypeBinding.getQName().getLocalPart() + "Service");
			String portName = portTypeBinding.getQName().getLocalPart() + "Port";
			if (soapVersion != null) {
				boolean correctEndpointExists = wsdlDef.getService(serviceQName) != null;
				if (correctEndpointExists == false) { // port is null!
					if (TRACER.isInfoEnabled()) {
						TRACER.info("getEndpointObjects(): port and service null, creating default elements...");
					}
					endpointPort = wsdlDef.createPort();
					endpointPort.setName(portName);
					endpointPort.setBinding(portTypeBinding);
					
					String serviceLocation = "";
					// The new port gets a SOAP address of the binding's version with an empty
					// location.
					ExtensibilityElement soapAddress = DefinitionUtil.createSOAPAddress(soapVersion, serviceLocation);
					endpointPort.addExtensibilityElement(soapAddress);
					
					endpointService = wsdlDef.createService();
					endpointService.setQName(serviceQName);					
					endpointService.addPort(endpointPort);					
					wsdlDef.addService(endpointService);		
				}
			}
		}

		if (endpointPort == null) {
			// binding found, but no service for this binding!
			if (TRACER.isInfoEnabled()) {
				TRACER.info("getEndpointObjects(): port endpoint [" + endpointPort + "] - service endpoint [" + endpointService + "] - return null");
			}
			return null;
		}
		// The result always holds exactly two entries: the service at index 0 and the port at
		// index 1.
		List<Object> endpointObjects = new Vector<Object>();
		endpointObjects.add(endpointService);
		endpointObjects.add(endpointPort);
		return endpointObjects;		
	}
		
	/**
	 * initializes an empty wsdl including default namespaces, port type, binding and service
	 * 
	 * @param wd
	 * @param serviceName
	 * @param portName
	 * @param soapVersion 1.1
	 * @param bindingStyle document/literal
	 * @param serviceAddress 
	 */
	public static void initEmptyDefinition(WSDLDefinition wd, QName serviceName, String portName, String soapVersion, String bindingStyle, String serviceAddress) {
		 
		// Every derived name shares the service name's namespace; service "Order" yields
		// "OrderBinding" and "OrderPortType".
		String targetNamespace = serviceName.getNamespaceURI(); 
		
		wd.getDefinition().setTargetNamespace(targetNamespace);
		
		// add default namespaces
		DefinitionUtil.addDefaultNamespaces(wd.getDefinition(), soapVersion);		
		// Called after the namespaces are added and before the port type exists; its return value
		// is not used.
		wd.getDefaultSchema();
		
		QName bindingName = new QName(targetNamespace, serviceName.getLocalPart() + "Binding");
		QName portTypeName = new QName(targetNamespace, serviceName.getLocalPart() + "PortType");
		
		// The order matters: the binding needs the port type, and the service's port needs the
		// binding.
		PortType portType = DefinitionUtil.addPortType(wd.getDefinition(), portTypeName);
		Binding binding = DefinitionUtil.addBinding(wd.getDefinition(), bindingName, portType, soapVersion, bindingStyle);
		DefinitionUtil.addService(wd.getDefinition(), serviceName, portName, binding, soapVersion, serviceAddress);
		
		TRACER.debug("initEmptyDefinition: " +
				"\nserviceName: " + serviceName + 
				"\nportName: " + portName + 
				"\nBindingName: " + bindingName + 
				"\nPortTypeName: " + portTypeName +
				"\nbindingStyle: " + bindingStyle + 
				"\nsoapVersion: " + soapVersion); 
	}
	
	/**
	 * removes all services, ports, bindings and portTypes of the wsdl except the given service and port declarations. Also
	 * all unused message declarations are removed.
	 * 
	 * @param wd WSDLDefinition
	 * @param serviceToKeep
	 * @param portToKeep
	 * @return <code>true</code> if the service and port to keep were found
	 */
	public static boolean removeUnusedDeclarations(WSDLDefinition wd, String serviceToKeep, String portToKeep) {
		
		// Null or unset arguments return false before the definition is changed.
		if (wd == null || StringUtil.isNotSet(serviceToKeep) || StringUtil.isNotSet(portToKeep)) {
			return false;
		}
		
		Service serviceObjToKeep = null;
		
		Map<QName, Service> services = wd.getDefinition().getServices();
		// Iterates over an array copy because removeService changes the services map. Services
		// match on local part only, so several services with the same local part in different
		// namespaces are all kept, and the last one seen becomes serviceObjToKeep.
		for (Service service : services.values().toArray(new Service[0])) {
			if (service.getQName().getLocalPart().equals(serviceToKeep)) {
				serviceObjToKeep = service;
			} else {
				wd.getDefinition().removeService(service.getQName());
			}
		}
		
		// Returning false here leaves the other services already removed; nothing is rolled back.
		if (serviceObjToKeep == null) {
			return false;
		}
		
		Port portObjToKeep = null;
		Map<String, Port> portsOfServiceToKeep = serviceObjToKeep.getPorts();
		// Ports not named portToKeep are removed through the entry iterator of the map returned by
		// getPorts.
		Iterator<Map.Entry<String, Port>> portsOfServiceToKeepEntries = portsOfServiceToKeep
				.entrySet()
				.iterator();
		while (portsOfServiceToKeepEntries.hasNext()) {
			Map.Entry<String, Port> portsOfServiceToKeepEntry = portsOfServiceToKeepEntries.next();
			if (portsOfServiceToKeepEntry.getValue().getName().equals(portToKeep)) {
				portObjToKeep = portsOfServiceToKeepEntry.getValue();
			} else {
				portsOfServiceToKeepEntries.remove();
			}
		}
		
		if (portObjToKeep == null) {
			return false;
		}
		
		// Maps each port type QName to the set of message QNames its operations use as input,
		// output or fault. It is filled before anything is removed and is never updated
		// afterwards.
		HashMap<QName, Set<QName>> portMsg = new HashMap<>();
		Map<QName, PortType> portMap = wd.getDefinition().getPortTypes();
		for (PortType pType : portMap.values())	 {
			Set<QName> msgQNamesSet = new HashSet<>();
			List<Operation> operations = pType.getOperations();
			for (Operation op : operations) {
				Input in = op.getInput();
				if (in != null) {
					final Message msg = in.getMessage();
					msgQNamesSet.add(msg.getQName());
				}
				Output out = op.getOutput();
				if (out != null) {
					final Message msg = out.getMessage();
					msgQNamesSet.add(msg.getQName());
				}
				Map<String, Fault> faults = op.getFaults();
				for (Fault fault : faults.values()) {
					final Message msg = fault.getMessage();
					msgQNamesSet.add(msg.getQName());
				}
			}
			portMsg.put(pType.getQName(), msgQNamesSet);
		}
		
		// Every binding except the kept port's binding is removed. When its port type is a
		// different object from the kept binding's, that port type and the messages only it uses
		// go too; port types with no binding are not visited.
		final Binding bindingToKeep = portObjToKeep.getBinding();
		final Map<QName, Binding> bMap = wd.getDefinition().getBindings();
		final Iterator<Map.Entry<QName, Binding>> bMapEntries = bMap.entrySet().iterator();
		while (bMapEntries.hasNext()) {
			final Map.Entry<QName, Binding> binding = bMapEntries.next();
			if (!binding.getValue().getQName().equals(bindingToKeep.getQName())){
				final PortType pType = binding.getValue().getPortType();
				if (pType != bindingToKeep.getPortType()) {
					final Set<QName> portMsgNames = portMsg.get(pType.getQName());
					for (QName msgName : portMsgNames) {
						boolean canDelete = true;
						// A message survives if any other port type in portMsg lists it. Because
						// portMsg still lists port types removed in earlier iterations, a message
						// shared by two port types that are both removed stays in the definition.
						for (QName ptName : portMsg.keySet()) {
							if (ptName.equals(pType.getQName())) {
								continue;
							}
							Set<QName> set = portMsg.get(ptName);
							if (set.contains(msgName)) {
								canDelete = false;
								break;
							}
						}
						if (canDelete) {
							wd.getDefinition().removeMessage(msgName);
						}
					}
					wd.getDefinition().removePortType(pType.getQName());
				}
				// Removed through the entry iterator, so the loop can continue over the same map.
				bMapEntries.remove();
			}
		}
		return true;
	}
	
	/**
	 * removes all services, ports, bindings and portTypes of the wsdl except the given ones. Also
	 * all unused message declarations are removed.
	 * 
	 * @param wd WSDLDefinition
	 * @param serviceToKeep
	 * @param portToKeep
	 * @param operationToKeep
	 * @param operation2KeepInputName
	 * @param operation2KeepOutputName
	 * @param faultToKeep
	 * @param operationType
	 * @return <code>true</code> if the declarations were reduced to the given operation
	 */
	public static boolean removeUnusedDeclarations(WSDLDefinition wd,
						   String serviceToKeep, String portToKeep,
						   String operationToKeep, String operation2KeepInputName, String operation2KeepOutputName, final String faultToKeep,
						   int operationType) {

		// The service and port are pruned first; any failure there returns false before operations
		// are touched.
		boolean serviceAndPortRemoved = removeUnusedDeclarations(wd, serviceToKeep, portToKeep);
		if (!serviceAndPortRemoved) {
			return false;
		}

		// Returning false here comes after the service and port pruning has already changed the
		// definition.
		if (StringUtil.isNotSet(operationToKeep)) {
			return false;
		}

		final Map bindings = wd.getDefinition().getBindings();
		// Exactly one binding must remain; otherwise false is returned without touching
		// operations.
		if (bindings.size() != 1) {
			return false;
		}
		final QName qname = (QName) bindings.keySet().iterator().next();
		final Binding binding = wd.getDefinition().getBinding(qname);
		final PortType pType = binding.getPortType();
		final List bindingOps = binding.getBindingOperations();

		// Null input or output names leave those parts out of the lookup. The messages of the
		// operation to keep go into msgNamesToKeep so that no later step removes them from the
		// definition; if no operation matches, the set stays empty.
		final Operation opToKeep = pType.getOperation(operationToKeep, operation2KeepInputName, operation2KeepOutputName);
		final Set<QName> msgNamesToKeep = new HashSet<>();
		if (opToKeep != null) {
			Input in = opToKeep.getInput();
			if (in != null) {
				final Message msg = in.getMessage();
				msgNamesToKeep.add(msg.getQName());
			}
			Output out = opToKeep.getOutput();
			if (out != null) {
				final Message msg = out.getMessage();
				msgNamesToKeep.add(msg.getQName());
			}
			Map faults = opToKeep.getFaults();
			Iterator it = faults.keySet().iterator();
			while  (it.hasNext()) {
				final Fault fault = (Fault) faults.get(it.next());
				final Message msg = fault.getMessage();
				msgNamesToKeep.add(msg.getQName());
			}
		}

		for (int i=0; i<bindingOps.size(); i++) {
			final BindingOperation bo = (BindingOperation)bindingOps.get(i);
			final String boInputName = bo.getBindingInput() != null ? bo.getBindingInput().getName() : null;
			final String boOutputName = bo.getBindingOutput() != null ? bo.getBindingOutput().getName() : null;
			final String boName = bo.getName();
			// A binding operation is dropped when its name differs, or when a given input or
			// output name differs. With operationToKeep "getOrder" and both names null, every
			// binding operation named getOrder is kept.
			if (!boName.equals(operationToKeep) ||
					( operation2KeepInputName  != null && !operation2KeepInputName .equals(boInputName )) ||
					( operation2KeepOutputName != null && !operation2KeepOutputName.equals(boOutputName)) ) {
				// For each dropped binding operation, the port type operations that are not the
				// one to keep are scanned in order; each one visited loses its messages unless
				// they are in msgNamesToKeep. The scan stops at the first operation paired with
				// the binding operation by name and, where the binding operation has them, input
				// and output names.
				final List ptOpList = pType.getOperations();
				for (int j=0; j<ptOpList.size(); j++) {
					final Operation ptOp = (Operation) ptOpList.get(j);

					final String ptOpInputName = ptOp.getInput() != null ? ptOp.getInput().getName() : null;
					final String ptOpOutputName = ptOp.getOutput() != null ? ptOp.getOutput().getName() : null;

					if (!ptOp.getName().equals(operationToKeep) ||
							( operation2KeepInputName  != null && !operation2KeepInputName .equals(ptOpInputName )) ||
							( operation2KeepOutputName != null && !operation2KeepOutputName.equals(ptOpOutputName)) ) {
						Input in = ptOp.getInput();
						if (in != null) {
							final Message msg = in.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						Output out = ptOp.getOutput();
						if (out != null) {
							final Message msg = out.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						final Map<String, Fault> faults = ptOp.getFaults();
						Iterator it = faults.keySet().iterator();
						while  (it.hasNext()) {
							final Fault fault = faults.get(it.next());
							final Message msg = fault.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}						
						if (ptOp.getName().equals(boName)
									&& (boInputName  == null || boInputName .equals(ptOpInputName) )
									&& (boOutputName == null || boOutputName.equals(ptOpOutputName))) {
							// Only the paired port type operation is removed; break leaves the
							// inner loop before the changed list is indexed again.
							ptOpList.remove(ptOp);
							break;
						}
					}
				}
				// Removing shifts later entries down, so i is decremented to re-read the same
				// index: with [a, b, c] keeping c, a is removed at index 0 and b is then checked
				// at index 0.
				bindingOps.remove(bo);
				i--;
				
			} else {
				// For input mode the operation keeps only its input: output and fault references
				// are cleared on both the port type operation and the binding operation. When this
				// is the same operation as opToKeep, its messages are in msgNamesToKeep, so they
				// stay in the definition and only the references are dropped.
				if (operationType == MODE_IN) {
					final Operation _operation = pType.getOperation(boName, boInputName, boOutputName);
					if (_operation != null) {
						Output out = _operation.getOutput();
						if (out != null) {
							final Message msg = out.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						final Map faults = _operation.getFaults();
						Iterator it = faults.keySet().iterator();
						while  (it.hasNext()) {
							final Fault fault = (Fault) faults.get(it.next());
							final Message msg = fault.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						_operation.setOutput(null);
						_operation.getFaults().clear();
					}
					bo.setBindingOutput(null);
					bo.getBindingFaults().clear();
				
				} else if (operationType == MODE_OUT) {
					final Operation _operation = pType.getOperation(boName, boInputName, boOutputName);
					if (_operation != null) {
						Input in = _operation.getInput();
						if (in != null) {
							final Message msg = in.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						final Map faults = _operation.getFaults();
						Iterator it = faults.keySet().iterator();
						while  (it.hasNext()) {
							final Fault fault = (Fault) faults.get(it.next());
							final Message msg = fault.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						_operation.setInput(null);
						_operation.getFaults().clear();
					}
					bo.setBindingInput(null);
					bo.getBindingFaults().clear();
					
				} else if (operationType == MODE_FAULT) {
					final Operation _operation = pType.getOperation(boName, boInputName, boOutputName);
					if (_operation != null) {
						Input in = _operation.getInput();
						if (in != null) {
							final Message msg = in.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}
						Output out = _operation.getOutput();
						if (out != null) {
							final Message msg = out.getMessage();
							if (!msgNamesToKeep.contains(msg.getQName())) {
								wd.getDefinition().removeMessage(msg.getQName());
							}
						}						
						_operation.setInput(null);
						_operation.setOutput(null);
						if (faultToKeep != null && !faultToKeep.equals("")) {
							final Fault fault = _operation.getFault(faultToKeep);
							if (fault != null) {
								final Map faults = _operation.getFaults();
								// Keys are copied to an array so faults can be removed from the
								// map inside the loop.
								Object[] keys = faults.keySet().toArray();
								for (int k=0; k<keys.length; k++) {
									final Fault _fault = (Fault) faults.get(keys[k]);
									if (_fault != fault) {
										final Message msg = _fault.getMessage();
										if (!msgNamesToKeep.contains(msg.getQName())) {
											wd.getDefinition().removeMessage(msg.getQName());
										}
										faults.remove(_fault.getName());
									}
								}
							}
						}
					}
					bo.setBindingInput(null);
					bo.setBindingOutput(null);
				}
			}
		}
		
		// True is returned whether or not an operation named operationToKeep was found.
		return true;
	}
	
	/**
	 * clears the parts of all input messages, removes output and fault messages of all operations
	 * and removes all messages that are not used as input
	 * 
	 * @param wd
	 */
	public static void cleanWSDLMessages(WSDLDefinition wd) {
		// Collects the input Message objects that must survive the final sweep; a null input
		// message is added as well.
		final Set<Message> msgControlSet = new HashSet<>();
		final Map<QName, Binding> bindings = wd.getDefinition().getBindings();
		Iterator<QName> itb = bindings.keySet().iterator();
		while (itb.hasNext()) {
			final QName qname = itb.next();
			final Binding binding = wd.getDefinition().getBinding(qname);
			final PortType pType = binding.getPortType();
			final List<BindingOperation> bindingOps= binding.getBindingOperations();
			// Every port type operation is processed once for each binding operation; repeating
			// the steps gives the same result. A binding with no binding operations leaves its
			// port type's operations untouched.
			for (int i=0; i<bindingOps.size(); i++) {
				final BindingOperation bo = bindingOps.get(i);
				final List<Operation> ptol = pType.getOperations();
				for (int j=0; j<ptol.size(); j++) {
					final Operation ptop = ptol.get(j);
					final Input in = ptop.getInput();
					if (in != null) {
						final Message msg = in.getMessage();
						msgControlSet.add(msg);
						if (msg != null) {
							// Input messages stay in the definition but lose all their parts.
							msg.getParts().clear();
						}
					}
					final Output out = ptop.getOutput();
					if (out != null) {
						final Message msg = out.getMessage();
						if (msg != null) {
							// Output messages are removed from the definition before the reference
							// is dropped, so a message that one operation uses as output is
							// removed even if another operation uses it as input.
							wd.getDefinition().removeMessage(msg.getQName());
						}
					}
					
					ptop.setOutput(null);
					bo.setBindingOutput(null);
					Map faults = ptop.getFaults();
					Iterator it = faults.keySet().iterator();
					while  (it.hasNext()) {
						final Fault fault = (Fault) faults.get(it.next());
						final Message msg = fault.getMessage();
						if (msg != null) {
							wd.getDefinition().removeMessage(msg.getQName());
						}
					}
					ptop.getFaults().clear();
					bo.getBindingFaults().clear();
				}
			}
		}
		// Second pass: every message left in the definition that is not an input message recorded
		// above is removed. The messages are collected first, so the messages map is not changed
		// while it is being iterated.
		Map msgs = wd.getDefinition().getMessages();
		final Set<Message> notUsedMsgs = new HashSet<>();
		Iterator it = msgs.keySet().iterator();
		while (it.hasNext()) {
			final Message msg = (Message) msgs.get(it.next());
			if (!msgControlSet.contains(msg)) {
			  notUsedMsgs.add(msg);
			}
		}
		it = notUsedMsgs.iterator();
		while (it.hasNext()) {
			final Message msg = (Message) it.next();
			wd.getDefinition().removeMessage(msg.getQName());
		}
	}
	
	/**
	 * removes the definition object from the given WSDLDefinition and initializes a new empty Definition object
	 * 
	 * @param wsdlDefinition
	 */
	public static void clearDefinition(WSDLDefinition wsdlDefinition) {
		// Replaces the wrapped Definition with a fresh one from the factory singleton that
		// declares only the wsdl prefix; the target namespace and all declarations of the old one
		// are dropped.
		Definition definition = WSDLFactoryImpl.getInstance().newDefinition();
		definition.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		wsdlDefinition.setDefinition(definition);
	}
	
	/**
	 * iterates over the relative location entries (imports/includes/redefines) and converts them into absolute locations
	 * 
	 * @param wsdlDefinition
	 */
	public static void adaptRelativeLocations(WSDLDefinition wsdlDefinition) {
		Document wsdlDocument = wsdlDefinition.getWSDLDocument();
		// Locations are resolved against the base URI the Definition was read from.
		String baseURL = wsdlDefinition.getDefinition().getDocumentBaseURI();
		adaptRelativeLocations(wsdlDocument, baseURL);
		try {
			// setDocument is called again so the Definition is rebuilt from the rewritten
			// document; a WSDLException is only logged, not rethrown.
			wsdlDefinition.setDocument(wsdlDocument);
		} catch (WSDLException e) {
			TRACER.error("adaptRelativeLocations()", e);
		}
	}
	
	/**
	 * iterates over the relative location entries (imports/includes/redefines) and converts them into absolute locations
	 * 
	 * @param wsdlDocument
	 * @param baseURL
	 */
	public static void adaptRelativeLocations(Document wsdlDocument, String baseURL) {
		// A null document or root element is a no-op.
		if (wsdlDocument == null || wsdlDocument.getRootElement() == null) {
			return;
		}
		URL contextURL;
		try {
			// A base that cannot be turned into a URL is logged and no location is changed.
			contextURL = StringUtils.getURL(null, baseURL);
		} catch (MalformedURLException e) {
			TRACER.warn("adaptRelativeLocations():", e);
			return;
		}
		
		// imports
		List<Element> wsdlImportElements = wsdlDocument.getRootElement().elements("import");
		for (Element wsdlImportElement : wsdlImportElements) {
			adaptLocationInAttribute(wsdlImportElement, "location", contextURL);
		}
		
		// types (schema imports/includes/redefines)
		List<Element> typesElements = wsdlDocument.getRootElement().elements("types");
		for (Element typeElement : typesElements) {
			List<Element> schemaElements = typeElement.elements("schema");
			// Schema include, import and redefine carry the location in schemaLocation, and only
			// schemas that are direct children of a types element are examined.
			for (Element schemaElement : schemaElements) {				
				List<Element> includeElements = schemaElement.elements("include");
				for (Element includeElement : includeElements) {
					adaptLocationInAttribute(includeElement, "schemaLocation", contextURL);
				}
				
				List<Element> importElements = schemaElement.elements("import");
				for (Element importElement : importElements) {
					adaptLocationInAttribute(importElement, "schemaLocation", contextURL);	
				}
				
				List<Element> redefineElements = schemaElement.elements("redefine");
				for (Element redefineElement : redefineElements) {
					adaptLocationInAttribute(redefineElement, "schemaLocation", contextURL);	
				}
			}
		}
	}
	
	/**
	 * sets the absolute location within an entry element (import/include/redefine) if available
	 * 
	 * @param element
	 * @param locationAttributeName
	 * @param contextURL
	 */
	private static void adaptLocationInAttribute(Element element, String locationAttributeName, URL contextURL) {
		// A missing attribute, an unresolvable location (null result) or an unchanged value leaves
		// the element as it is; otherwise addAttribute overwrites the existing value.
		String location = element.attributeValue(locationAttributeName);
		if (location != null) {
			String newLocation = getAbsoluteLocation(location, contextURL);
			if (newLocation!=null && !newLocation.equals(location)) {
				element.addAttribute(locationAttributeName, newLocation);
			}
		}
	}
	
	/**
	 * resolves the absolute location for the given import location
	 * 
	 * @param importLocation
	 * @param contextURL
	 * @return the absolute location or <code>null</code> if it could not be resolved
	 */
	private static String getAbsoluteLocation(String importLocation, URL contextURL) {
		try {
			// Resolves importLocation against contextURL; for a base of
			// file:/data/wsdl/order.wsdl, the location types/order.xsd becomes
			// file:/data/wsdl/types/order.xsd.
			return StringUtils.getURL(contextURL, importLocation).toString();
		} catch (MalformedURLException e) {
			TRACER.warn("getAbsoluteLocation()", e);
			return null;
		}
	}
	
	/**
	 * checks if the given wsdlDocument contains any relative location
	 * 
	 * @param wsdlDocument
	 * @return <code>true</code> if a relative location was found
	 */
	public static boolean containsRelativeLocations(Document wsdlDocument) {
		// Checks the same attributes that adaptRelativeLocations rewrites and returns true at the
		// first relative one; a null document or root gives false.
		if (wsdlDocument == null || wsdlDocument.getRootElement() == null) {
			return false;
		}
		// imports
		List<Element> wsdlImportElements = wsdlDocument.getRootElement().elements("import");
		for (Element wsdlImportElement : wsdlImportElements) {
			boolean isRelative = containsRelativeLocationInAttribute(wsdlImportElement, "location");
			if (isRelative) {
				return true;
			}
		}
		// types
		List<Element> typesElements = wsdlDocument.getRootElement().elements("types");
		for (Element typeElement : typesElements) {
			List<Element> schemaElements = typeElement.elements("schema");
			for (Element schemaElement : schemaElements) {				
				List<Element> includeElements = schemaElement.elements("include");
				for (Element includeElement : includeElements) {
					boolean isRelative = containsRelativeLocationInAttribute(includeElement, "schemaLocation");
					if (isRelative) {
						return true;
					}
				}
				
				List<Element> importElements = schemaElement.elements("import");
				for (Element importElement : importElements) {
					boolean isRelative = containsRelativeLocationInAttribute(importElement, "schemaLocation"); 
					if (isRelative) {
						return true;
					}
				}
				
				List<Element> redefineElements = schemaElement.elements("redefine");
				for (Element redefineElement : redefineElements) {
					boolean isRelative = containsRelativeLocationInAttribute(redefineElement, "schemaLocation"); 
					if (isRelative) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private static boolean containsRelativeLocationInAttribute(Element element, String locationAttributeName) {
		// An element without the attribute never counts as relative.
		String location = element.attributeValue(locationAttributeName);
		if (location != null) {
			return isRelativeImportURI(location);
		}
		return false;
	}
	
	private static boolean isRelativeImportURI(String importURI) {		
		return !importURI.startsWith("http://") && !importURI.startsWith("https://") && !VelnonexURLHandler.isVelnonexScheme(importURI);		
	}
	
	/**
	 * retrieves the element use from the given binding style and use term. For simple handling, the internal representation is
	 * loaded with terms like "document/literal" or "rpc/literal" (1st part = style; 2nd part: use)
	 * 
	 * @param bindingStyleAndUse
	 * @return the correct element use string, "literal" or "encoded" or <code>null</code> if not supported
	 */
	public static String getElementUse(String bindingStyleAndUse) {
		// Exact, case-sensitive matches only: "document/encoded" or "Document/literal" return
		// null.
		if ("document/literal".equals(bindingStyleAndUse)) {
			return "literal";
		} else if ("rpc/literal".equals(bindingStyleAndUse)) {
			return "literal";
		} else if ("rpc/encoded".equals(bindingStyleAndUse)) {
			return "encoded";
		}
		return null;
	}

	/**
	 * retrieves the binding style from the given binding style and use term. For simple handling, the internal representation is
	 * loaded with terms like "document/literal" or "rpc/literal" (1st part = style; 2nd part: use)
	 * 
	 * @param bindingStyleAndUse
	 * @return the correct binding style string, "document" or "rpc" or <code>null</code> if not supported
	 */
	public static String getBindingStyle(String bindingStyleAndUse) {
		// Uses the same three accepted strings as getElementUse; any other value, including
		// "document/encoded", returns null.
		if ("document/literal".equals(bindingStyleAndUse)) {
			return "document";
		} else if ("rpc/literal".equals(bindingStyleAndUse)) {
			return "rpc";
		} else if ("rpc/encoded".equals(bindingStyleAndUse)) {
			return "rpc";
		}
		return null;
	}
	
	/**
	 * Walks every schema of the definition through its imports and includes, sharing one visited
	 * set, so a schema reached from several places is walked only once. It throws
	 * VelnonexException if any referenced schema is null or cannot be loaded.
	 */
	public static void loadContainedSchemaImportLocations(WSDLDefinition wsdlDefinition) throws VelnonexException {
		List<SchemaImpl> allSchemas = wsdlDefinition.getAllSchemas();		
		Set<URI> alreadyVisitedSchemaURIs = new HashSet<URI>();		
		for (SchemaImpl schemaImpl : allSchemas) {	
			visitContainedSchemas(schemaImpl.getSchema(), alreadyVisitedSchemaURIs);		
		}
	}
	
	/**
	 * recursively iterates over the imports/includes of the current document and its imports/includes
	 * and marks them as visited.
	 * 
	 * @param document
	 * @param alreadyVisitedSchemaURIs
	 * @throws VelnonexException 
	 */
	private static void visitContainedSchemas(XsdDocument document, Set<URI> alreadyVisitedSchemaURIs) throws VelnonexException {
		// A null schema, at the top or among the imports and includes, aborts the whole walk with
		// an VelnonexException.
		if (document == null) {
			throw new VelnonexException("error loading schema contained/referenced in WSDL");
		}
		// A schema without a URI is never recorded, so it is walked again each time it is reached.
		URI uri = document.getURI();
		if (uri != null) {
			// Recording the URI before recursing stops cycles: if A imports B and B imports A, the
			// walk returns when it reaches A the second time.
			if (alreadyVisitedSchemaURIs.contains(uri)) {
				return;
			}
			alreadyVisitedSchemaURIs.add(uri);				
		}
		
		try {
			// Imports are walked before includes; an XsdException from loading either is wrapped
			// in VelnonexException with the cause kept.
			Map<Element, XsdDocument> importedSchemas = document.getImportedSchemas();
			for (XsdDocument importedXsdDoc : importedSchemas.values()) {
				visitContainedSchemas(importedXsdDoc, alreadyVisitedSchemaURIs);
			}
		
			Map<Element, XsdDocument> includedSchemas = document.getIncludedSchemas();
			for (XsdDocument includedXsdDoc : includedSchemas.values()) {
				visitContainedSchemas(includedXsdDoc, alreadyVisitedSchemaURIs);				
			}
		} catch (XsdException e) {
			throw new VelnonexException("error loading schema contained/referenced in WSDL", e);
		}
	}
}
