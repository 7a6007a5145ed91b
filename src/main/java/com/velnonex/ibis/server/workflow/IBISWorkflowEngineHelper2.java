package com.velnonex.ibis.server.workflow;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.deploy.ProtocolData;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.rest.client.DeployRestClient;
import com.velnonex.ibis.server.utils.DeployInformationCollector;
import com.velnonex.ibis.server.utils.deployment.DeploymentPluginPropertiesConfigReader;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseBuilder;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.protocol.WizardProtocol;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import com.velnonex.ibis.xsltext.Misc;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.jcr.RepositoryException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.html.FormData;
import org.restlet.ext.html.FormDataSet;
import org.restlet.representation.FileRepresentation;

/**
 * Helper for workflow deployment. It collects the local export and the exports of each target
 * system into one working directory, then calls prepareWorkflowDeployList on it.
 *
 * Helps the workflow engine read and update static values of variable mappings inside workflow
 * XML documents, including documents belonging to remote systems.
 *
 * IBISWorkflowEngineHelper2 helper class for deploy workflow
 */
public class IBISWorkflowEngineHelper2 {
	
	/** the tracer */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);
	private static final String HEAD = "HEAD";
	private static final String EXPORT_TAG = "EXPORT_TAG_";
	public static final String DESCRIPTION = "Description";
	public static final String DELIMITER = "@@@";
	public static final String DELIMITERAT="@";
	/**
	 * The workflow methods take the temp folder name from objectType starting at the first
	 * occurrence of this prefix, and deleteTempDirectoryIfExist treats every directory whose name
	 * starts with it, in any case, as a deployment folder.
	 */
	public static final String DEPLOYMENT_TEMP_DIR_PREFIX = "temp";   
	/**
	 * Name of the truststore file under conf and of the properties file placed in each upload
	 * archive; getTrustStoreFile and deployWorkflow use the same texts as literals.
	 */
	public static final String IBIS_DEPLOY_TRUSTSTORE = "ibis_deploy_truststore";
	public static final String IBIS_DEPLOY_PROPERTIES_XML_FILE_NAME = "ibis_deploy_properties.xml";
	public static final String USER_DEPLOY="user";
	public static final String GROUP_DEPLOY="group";
	public static final String SUPER_GROUP_DEPLOY="superGroup";
	public static final String ADDITIONAL_USERGROUP_DEPLOY="additionalUserGroup";
	public static final String DUMMY_MODULE_DEPLOYMENT_WORKFLOWNAME = "-----";
	/**
	 * Pseudo system name for a deployment that comes from an import; the workflow methods compare
	 * against the same text as a literal and map it to the working subfolder named "import".
	 */
	public static final String WORKFLOW_IMPORT_WITH_DEPLOYMENT = "ISInternal" + DELIMITER +"WFImportWithDeployment";
		
	private static final String PASSWORD_PROPERTY_NAME = "Password";
	/**
	 * Marker that searchStaticValueVarMappingInRemoteWorkflow puts between a found static value
	 * and the owner details when the imported workflow belongs to another user or group on this
	 * server.
	 */
	public static final String DIFFERENT_USER_GROUP = DELIMITER + "different"+ DELIMITER;
	/**
	 * Partner-management property keys join their parts with this text; a key built by
	 * prepareWorkflowDeployList holds the partner "id/name", the referenced workflow name, its
	 * module id and the property name, so splitting it yields four parts.
	 */
	public static final String PARTNERMANAGEMENT_PROPERTY_SPLIT = DELIMITER + "combined"+ DELIMITER; 
	public static final String PARTNERMANAGEMENT_ID_SPLIT = "/"; 
	public static final String DEPLOY_DATA = "deployData";
	public static final String DEPLOY_TYPE = "deployType";
	public static final String SYSTEM_PROPERTIES = "SystemProperties";  
	/**
	 * Folder names below the working directory for this server's export and for the
	 * import-with-deployment target.
	 */
	public static final String LOCAL = "local";
	public static final String IMPORT = "import";
	private static final String UTF_8 = "UTF_8";
	public static final String MODULE = "module";
	public static final String WORKFLOW = "workflow";
	/**
	 * Set by isImportedWorkflowUserExistsInTarget and read right afterwards by
	 * searchStaticValueVarMappingInRemoteWorkflow; being static, the value is shared by all
	 * instances of this class.
	 */
	private static String WORKFLOW_IN_DIFF_TARGET_GROUP;
	/**
	 * Holds "User" or "UserGroup"; it is set together with WORKFLOW_IN_DIFF_TARGET_GROUP and read
	 * together with it.
	 */
	private static String WORKFLOW_OWNER;
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	/**
	 * Engine that creates the working directories and is handed to DeployInformationCollector; the
	 * static methods of this class do not use it.
	 */
	private IBISWorkflowEngine myEngine;
			
	public IBISWorkflowEngineHelper2( IBISWorkflowEngine workflowEngine ) {
		this.myEngine = workflowEngine;
	}
	
	/**
	 * Removes the files of one deployment: first the user's deploy directory, then the user
	 * folder, then the temp folder itself, which File.delete only removes once it is empty. Every
	 * exception, including the StringIndexOutOfBoundsException when objectType holds no "temp", is
	 * logged at debug level and swallowed, so the method can run in finally blocks without
	 * replacing the error that is already on its way.
	 */
	public void deployWorkflowCancel(String userName, String objectType){
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("deployWorkflowCancel(userName=" + userName + ")");
		}
		try{
			// Example: an objectType ending in "$temp42" with no earlier "temp" yields "temp42";
			// the name always runs from the first "temp" to the end of the string.
			String tempFolder=objectType.substring(objectType.indexOf(DEPLOYMENT_TEMP_DIR_PREFIX),objectType.length());
			// The folder must be a bare name without separators, so that the recursive deletes
			// below stay inside the IBIS temp directory; anything else is rejected and, through
			// the catch below, only logged.
			if (!tempFolder.equals(new File(tempFolder).getName()) || tempFolder.indexOf('/') >= 0 || tempFolder.indexOf('\\') >= 0) {
				throw new IllegalArgumentException("Invalid deploy folder name: " + tempFolder);
			}
			// Passing true creates the directories if needed and returns
			// <temp>/<tempFolder>/<user>/deploy, so this call may create folders just before they
			// are deleted.
			String workingDirectory = getDeployWorkingDirectory(userName, true,tempFolder);
			IBISFileHandler.deleteDirectoryRecursive(workingDirectory);
			
			// With false only <temp>/<tempFolder> is returned and nothing is created.
			String tempDeployPath = getDeployWorkingDirectory(userName, false, tempFolder);
			IBISFileHandler.deleteDirectoryRecursive(tempDeployPath + File.separator + userName);
			new File(tempDeployPath).delete();
						
		} catch (Exception ex){
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("Exception ignored in deployWorkflowCancel ...", ex);	
			}
		}
	}	
	
	/**
	 * Removes the deployment temp directories of all users directly below the IBIS temp directory,
	 * matching names by the "temp" prefix in any case; plain files with that prefix are left
	 * alone.
	 */
	private void deleteTempDirectoryIfExist() throws IOException {
		
		String path = IBISController.getIBISTempDirectory();

		File tempDir = new File(path);
		File[] tempFiles = tempDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
            // Check if the file is a directory and its name starts with the prefix
                return file.isDirectory() && file.getName().toLowerCase().startsWith(DEPLOYMENT_TEMP_DIR_PREFIX);
            }
        });
		IOFileUtils.cleanAndDeleteDirectories(tempFiles);

	}

	/**
	 * Sends the license stored in the configuration as text/xml in one PUT to the url from the
	 * input XML, using the given credentials. The input root needs url, username and password
	 * children; a missing child makes element(...) return null and getText throw. One ProtocolData
	 * is added on every normal run, so the result is the XML from
	 * generateResponseXMLForDeployResult.
	 */
	public String deployLicense(String inputXml) throws VelnonexException {
		
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		ProtocolData protocolData = new ProtocolData();
		String response = "License not deployed";
		
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		VelnonexLicense license = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense();			
		// The license bytes are turned into text with the platform default charset.
		String licenseInfo = new String(license.getLicenseData());
		DeployRestClient client = new DeployRestClient();	
		Request req = client.prepareRequest(url, username, password,Method.PUT);
		req.setEntity(licenseInfo, MediaType.TEXT_XML);	
		Response res = client.deployData(req);
		// The result type follows the HTTP status (200 gives 3, 500 gives 1, any other code 2),
		// and the description is the status text only for 200.
		protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", "",""));
		protocolData.setRequest(req);
		protocolData.setResponse(res);
		responseList.add(protocolData);
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url,responseList);		
	}

	/**
	 * Deploys key-manager property values of modules. deployData lists entries "module###property"
	 * separated by "@@@" and is read only when deployType is "KeyManager" in any case; otherwise
	 * the list stays empty and the fallback message is returned. Each entry whose module is known
	 * sends one multipart PUT with the property's string value, the module name, the property name
	 * and the owner "root"; unknown modules are skipped without a ProtocolData.
	 */
	public String deployKeyManager(String inputXml) throws VelnonexException {
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		String response = "Keys are not deployed";
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		// Read without a null check, like the credentials, so the input must carry deployData and
		// deployType elements.
		String deployData = requestElement.element(DEPLOY_DATA).getText();
		String deployType = requestElement.element(DEPLOY_TYPE).getText();
		List<String> keyDataList = new ArrayList<String>();
		
		if("KeyManager".equalsIgnoreCase(deployType)){
			keyDataList = StringUtil.explode(DELIMITER, deployData);			
		}
						
		for(String ruleName : keyDataList){
			
			ProtocolData protocolData = new ProtocolData();
			
			// Example: entry "Mod1###SslKey" gives module "Mod1" and property "SslKey"; an entry
			// without "###" makes index 1 throw ArrayIndexOutOfBoundsException.
			String moduleName = ruleName.split("###")[0];
			String propertyName = ruleName.split("###")[1];
			
			IBISWorkflowEngine ibisWorkflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
			
			GlobalModuleData globalModuleData = ibisWorkflowEngine.getModuleData(moduleName);
			if(globalModuleData != null){
			
				// The property is read from the module's properties for the version recorded in
				// its GlobalModuleData.
				IBISPropertyHandler propertyHandler = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getModulePropertiesForVersion(globalModuleData);
				
				IBISProperty property = propertyHandler.get(propertyName);
				
				String key = property .getStringValue();
				
				// A new client and request are built for each entry, so each key travels alone and
				// gets its own ProtocolData.
				DeployRestClient client = new DeployRestClient();
				
				Request req = client.prepareRequest(url, username, password,Method.PUT);
				FormDataSet fds = new FormDataSet();				
				fds.setMultipart(true);		
				FormData fileParam = new FormData("keystoreFileContent",key);
				FormData moduleNameParam = new FormData("moduleName",moduleName);
				FormData propertyNameParam = new FormData("propertyName",propertyName);
				FormData owner = new FormData("owner","root");
								
				fds.getEntries().add(fileParam);
				fds.getEntries().add(moduleNameParam);
				fds.getEntries().add(propertyNameParam);
				fds.getEntries().add(owner);
				
				req.setEntity(fds);
					
				Response res = client.deployData(req);
				
				// The module and property names are read back from the form fields so each result
				// row names what was sent.
				protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", moduleNameParam.getValue(), propertyNameParam.getValue(),""));
				protocolData.setRequest(req);
				protocolData.setResponse(res);
								
				responseList.add(protocolData);
			}
		}
			
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url, responseList);
	}
	
	
	/**
	 * Deploys a report archive. For deployType "Report", compared case-sensitively unlike the
	 * other deploy types, the file named in deployData is downloaded as a module export for
	 * loggedInUser, and deployUser replaces the login as the owner sent to the remote side. The
	 * archive is sent Base64 encoded in the multipart field "reportzip" with one PUT, and every
	 * child of the response's Results element becomes one ProtocolData.
	 */
	public String deployReport(String inputXml) throws VelnonexException
	{
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		String response = "Reports are not deployed";
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String userName = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		String deployType = requestElement.element(DEPLOY_TYPE).getText();
		String deployData = requestElement.element(DEPLOY_DATA).getText();
		String deployUser = userName;
		
		// Starts as an empty array rather than null; with any other deployType the check below
		// still passes and the request carries an empty archive.
		byte[] result = new byte[0];
		
		if("Report".equals(deployType)){                      
			deployUser = requestElement.element("deployUser").getText();             
			String loggedInUser = requestElement.element("loggedInUser").getText(); 
			result = ServerComponentRegistry.getInstance().getFileManager().downloadFile(null, loggedInUser, null, null, deployData, "module_export");
		}
		
		// Only a null result from downloadFile skips the request.
		if (result != null){
         DeployRestClient client = new DeployRestClient();
         Request req = client.prepareRequest(url, userName, password,Method.PUT);	
         FormDataSet fds = new FormDataSet();
         fds.setMultipart(true);
         // The archive bytes travel as Base64 text inside the form field, next to the owner name.
         FormData fileParam = new FormData("reportzip", Base64.getEncoder().encodeToString(result));
         FormData deployuser = new FormData("deployuser", deployUser);
         fds.getEntries().add(fileParam);
         fds.getEntries().add(deployuser);
         req.setEntity(fds);
        
         Response res = client.deployData(req);
         
        try {
       	 // The response body must be XML with a Results element; each child needs a Type holding
       	 // an integer and a Description with a key attribute. An IOException while reading the
       	 // body is logged and leaves the list empty, so the fallback message is returned.
       	 Element resElement = XmlUtil.getDocument(new StringReader(res.getEntity().getText())).getRootElement();
        	for(Element resultElement : resElement.element("Results").elements()) {
        		ProtocolData protocolData = new ProtocolData();
        		protocolData.setResultData(new ResultData(getResultType(resultElement), getReportDescription(resultElement), "", "", getReportName(resultElement),""));
        		protocolData.setRequest(req);
        		protocolData.setResponse(res);
        		responseList.add(protocolData);
        	}
		   
         }	catch (IOException ex) {
			Tracer.error("Exception while reading report ", ex);
		  }		
		}
		
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url,responseList);
	}

	/**
	 * Deploys EDI rules with one multipart POST per entry in deployData, read when deployType is
	 * "EdiRules" in any case. Each entry is "storedRule###targetFileName": the first part selects
	 * the rule and its qualifier in the EDI data facade, and the second part is sent as
	 * ruleFileName.
	 */
	public String deployEDIRules(String inputXml) throws VelnonexException, IOException {
		
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		String response = "EDI Rules are not deployed";
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		String deployType = requestElement.element(DEPLOY_TYPE).getText();
		String deployData = requestElement.element(DEPLOY_DATA).getText();
		List<String> rulesTobeDeployed = new ArrayList<String>();
		
		if("EdiRules".equalsIgnoreCase(deployType)){
			rulesTobeDeployed = StringUtil.explode(DELIMITER, deployData);			
		}
			
		for(String ruleName : rulesTobeDeployed){
			
			ProtocolData protocolData = new ProtocolData();
			
			DeployRestClient client = new DeployRestClient();	
			Request req = client.prepareRequest(url, username, password,Method.POST);
			FormDataSet fds = new FormDataSet();				
			fds.setMultipart(true);		
			// Example: "Invoice###invoice.rule" gives ruleNames ["Invoice", "invoice.rule"];
			// without "###" the access to index 1 throws.
			String[] ruleNames = ruleName.split("###");

			InputStream ruleFileContent = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleNames[0]);
			// A rule stored without a qualifier has none to send, so its own content fills the qualifier part.
			InputStream ruleQualifierContent = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().existsQualifier(ruleNames[0])
					? ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRuleQualifier(ruleNames[0])
					: ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleNames[0]);
						
			FormData ruleFileName = new FormData("ruleFileName",ruleNames[1]);	
			// Rule and qualifier contents are read completely as UTF-8 text before the request is
			// sent.
			FormData ruleFile = new FormData("ruleFile",IOUtils.toString(ruleFileContent, StandardCharsets.UTF_8));
			FormData qualifierFile = new FormData("qualifierFile",IOUtils.toString(ruleQualifierContent, StandardCharsets.UTF_8));;
			fds.getEntries().add(ruleFileName);
			fds.getEntries().add(ruleFile);
			fds.getEntries().add(qualifierFile);
			
			req.setEntity(fds);
				
			Response res = client.deployData(req);
			// The stored rule name and target file name go into the result so each row identifies
			// its rule.
			protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", ruleNames[0],ruleNames[1]));
			protocolData.setResponse(res);
			protocolData.setRequest(req);
						
			responseList.add(protocolData);	
		}
			
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url, responseList);
	}

	/**
	 * Deploys jar libraries. pluginData and driverData are optional and each lists
	 * "storedName###targetFileName" entries separated by "@@@"; they are read only when deployType
	 * is "libraryDeploy" in any case. Plugins are read from the lib ext store and sent with type
	 * "Plugin", drivers from the system lib store with type "Driver". An IOException on one jar is
	 * logged and skips only that jar, without a ProtocolData.
	 */
	public String deployLibraries(String inputXml) throws VelnonexException {
		
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		String response = "Libraries are not deployed";
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		String deployType = requestElement.element(DEPLOY_TYPE).getText();
		String pluginData = "";
		String driverData = "";
		Element pluginElement = requestElement.element("pluginData");
		if ( pluginElement != null ) {
			pluginData = pluginElement.getText();
		}
		Element driverElement = requestElement.element("driverData");
		if ( driverElement != null ) {
			driverData = driverElement.getText();
		}
		List<String> pluginsTobeDeployed = new ArrayList<String>();
		List<String> driversTobeDeployed = new ArrayList<String>();
		
		if("libraryDeploy".equalsIgnoreCase(deployType)){
			pluginsTobeDeployed = StringUtil.explode(DELIMITER, pluginData);
			driversTobeDeployed = StringUtil.explode(DELIMITER, driverData);
		}
			
		ConfigurationDataFacade configurationDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();
		
		// One client and one Request serve every jar: createDeployRequest replaces the entity
		// before each send, so the jars go out strictly one after another and every ProtocolData
		// refers to this same Request object.
		DeployRestClient client = new DeployRestClient();
		Request req = client.prepareRequest(url, username, password,Method.PUT);
				
		for(String pluginName : pluginsTobeDeployed){
			
			ProtocolData protocolData = new ProtocolData();
			
			String[] pluginNames = pluginName.split("###");
			// try-with-resources closes the jar stream after it was copied and sent.
			try (InputStream inputStream = configurationDataFacade.getLibExtJarInputStream(pluginNames[0])){
				req = createDeployRequest(req, inputStream, pluginNames[1],"Plugin");
				Response res = client.deployData(req);
				protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", pluginNames[0],pluginNames[1]));
				protocolData.setRequest(req);
				protocolData.setResponse(res);			
				responseList.add(protocolData);
			} catch (IOException exception) {
				Tracer.error("Exception while reading plugin ", exception);
			}
		
		}
		for(String driverName : driversTobeDeployed){
			
			ProtocolData protocolData = new ProtocolData();
			
			String[] driverNames = driverName.split("###");
			try (InputStream inputStream = configurationDataFacade.getLibSystemJarInputStream(driverNames[0])) {
				req = createDeployRequest(req, inputStream, driverNames[1],"Driver");
				Response res = client.deployData(req);
				protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", driverNames[0],driverNames[1]));
				protocolData.setRequest(req);
				protocolData.setResponse(res);	
				responseList.add(protocolData);
			} catch (IOException exception) {
				Tracer.error("Exception while reading driver ", exception);
			}
			
			
		}
		
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url, responseList);
	}
	
	/**
	 * Copies the jar stream into the file "librarytemp.jar", resolved against the process working
	 * directory, and attaches that file as libraryFile together with libraryType and
	 * libraryFileName. Every call overwrites the same file, so a request has to be sent before the
	 * next jar is prepared, which both loops in deployLibraries do.
	 */
	private Request createDeployRequest(Request request, InputStream inputStream, String fileName, String pluginType) throws IOException {
		FormDataSet fds = new FormDataSet();
		fds.setMultipart(true);	
		File file = new File("librarytemp.jar");
		FileUtils.copyInputStreamToFile(inputStream, file);
		FileRepresentation entity = new FileRepresentation(file, MediaType.MULTIPART_FORM_DATA);				
		FormData fileParam = new FormData("libraryFile",entity);
		FormData typeParam = new FormData("libraryType",pluginType);	
		FormData fileNameParam = new FormData("libraryFileName",fileName);				
		fds.getEntries().add(fileParam);
		fds.getEntries().add(typeParam);
		fds.getEntries().add(fileNameParam);			
		request.setEntity(fds);	
				
		return request;
	}

	/**
	 * Renders the results as a DeployResponse document: url, then ResponseStatus and
	 * ResponseMessage of the response picked by getFinalResponse, then one ResultBody per
	 * ProtocolData with its own status code and its ResultData fields. The list must hold at least
	 * one entry. Any exception while writing is logged, and whatever was written until then is
	 * returned.
	 */
	private String generateResponseXMLForDeployResult(String remoteUrl, List<ProtocolData> responseList) {
		XMLOutputFactory outputFactory = new WstxOutputFactory();
		// Example: with responses 500, 200 and 404 the header shows 200 and its status text, while
		// the three ResultBody elements still show 500, 200 and 404.
		Response response = getFinalResponse(responseList);
		StringWriter writer = new StringWriter();
		try {
			XMLStreamWriter xmlWriter = outputFactory.createXMLStreamWriter(writer);
			xmlWriter.writeStartDocument(UTF_8, "1.0");
			xmlWriter.writeStartElement("DeployResponse");
			xmlWriter.writeStartElement("url");
			xmlWriter.writeCharacters(remoteUrl);
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("ResponseStatus");
			xmlWriter.writeCharacters(String.valueOf(response.getStatus().getCode()));
			xmlWriter.writeEndElement();
			xmlWriter.writeStartElement("ResponseMessage");
			xmlWriter.writeCharacters(getDescription(response));
			xmlWriter.writeEndElement();
				
			xmlWriter.writeStartElement("ResponseBody");
			for (ProtocolData protocolData : responseList) {
				
				xmlWriter.writeStartElement("ResultBody");
				
				xmlWriter.writeStartElement("Status");
				xmlWriter.writeCharacters(String.valueOf(protocolData.getResponse().getStatus().getCode()));
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement("ResultType");
				xmlWriter.writeCharacters(String.valueOf(protocolData.getResultData().getResultType()));
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement("Description");
				// The deploy methods fill the ResultData fields they do not use with empty
				// strings, so each element is written but may be empty.
				xmlWriter.writeCharacters(protocolData.getResultData().getDescription());
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement("AffectedWorkflowName");
				xmlWriter.writeCharacters(protocolData.getResultData().getAffectedWorkflowName());			
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement("AffectedModuleName");
				xmlWriter.writeCharacters(protocolData.getResultData().getAffectedModuleName());			
				xmlWriter.writeEndElement();
				
				xmlWriter.writeStartElement("AffectedFile");
				xmlWriter.writeCharacters(protocolData.getResultData().getAffectedFile());
				xmlWriter.writeEndElement(); 
				
				xmlWriter.writeStartElement("ModifiedFile");
				xmlWriter.writeCharacters(protocolData.getResultData().getModifiedFile());				
				xmlWriter.writeEndElement();
				
				xmlWriter.writeEndElement(); // ResultBody				
			}
			
			xmlWriter.writeEndElement(); // ResponseBody
			
			xmlWriter.writeEndElement(); // DeployResponse
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			xmlWriter.close();

		} catch (Exception ex) {
			Tracer.error("Exception while generating compare response", ex);
		}
		
		return writer.toString();
		
	}
	
	// Maps the HTTP status: 200 -> 3, 500 -> 1, anything else -> 2
	private int getResultType(Response res) {
		
		int resultType;
		
		if(Status.SUCCESS_OK.getCode() == res.getStatus().getCode()){
			resultType = 3;
			
		}else if(Status.SERVER_ERROR_INTERNAL.getCode() == res.getStatus().getCode()){
			resultType = 1;
			
		}else{
			resultType = 2;			
		}
		
		return resultType;
	}	

    /**
     * Picks the first response whose status is 200 OK, otherwise the first response of the list;
     * an empty list makes get(0) throw IndexOutOfBoundsException, so callers pass at least one
     * entry.
     */
    private Response getFinalResponse(List<ProtocolData> responseList) {
        for (ProtocolData protocol : responseList) {
            if (Status.SUCCESS_OK.equals(protocol.getResponse().getStatus())) {
                return protocol.getResponse();
            }
        }
        return responseList.get(0).getResponse();
    }

    /**
     * For any code other than 200 the fixed error text is returned instead of the remote status
     * text; for example a 404 reply yields "Error Occurred while Deployment !!".
     */
    private String getDescription(Response response) {
        String description = "Error Occurred while Deployment !!";
        if (response.getStatus().getCode() == Status.SUCCESS_OK.getCode()) {
            description = response.getStatus().getDescription();
        }
        return description;
    }

    /**
     * Reads the numeric result type straight from a report result's Type element; text that is not
     * an integer throws NumberFormatException.
     */
    private int getResultType(Element resElement) {
        return Integer.parseInt(resElement.element("Type").getText());
    }

    /**
     * The report name is the Description text before the first "@"; for example "Sales@detail"
     * gives "Sales", and text without "@" is returned whole.
     */
    private String getReportName(Element result) {
        String description = result.element("Description").getText();
        return description.split("@")[0];
    }

    /**
     * The description shown for a report result is the key attribute of its Description element,
     * not the element text.
     */
    private String getReportDescription(Element result) {
        return result.element("Description").attribute("key").getText();
    }

    /**
     * Deploys a chosen subset of this server's configuration. deployData lists entries separated
     * by "@@@" when deployType is "ServerConfiguration" in any case; every property not selected
     * is removed from a full property set, and the rest is sent as XML in one PUT. The reply holds
     * exactly one ProtocolData.
     */
    public String deployServerConfig(String inputXml) throws VelnonexException {
        List<ProtocolData> responseList = new ArrayList<>();
        ProtocolData protocolData = new ProtocolData();
        Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
        String url = requestElement.element("url").getText();
        String username = requestElement.element("username").getText();
        String password = requestElement.element("password").getText();
        String deployData = requestElement.element("deployData").getText();
        String deployType = requestElement.element("deployType").getText();

        List<String> serverDataList = new ArrayList<>();
        if ("ServerConfiguration".equalsIgnoreCase(deployType)) {
            serverDataList = StringUtil.explode("@@@", deployData);
        }

        // Entries with a map part select the map property, others the plain property name
        List<String> listOfSelectedProperties = new ArrayList<>();
        for (String propertyData : serverDataList) {
            // Example: "Nodes###k###NodeMap" selects "NodeMap", while "Timeout" or "Timeout###x"
            // select "Timeout"; split returns at least one element, so the second branch covers
            // every entry with fewer than three parts.
            Object[] dataValues = propertyData.split("###");
            if (dataValues.length >= 3) {
                String mapPropertyName = (String) dataValues[2];
                listOfSelectedProperties.add(mapPropertyName);
            } else if (dataValues.length >= 1) {
                String propertyName = (String) dataValues[0];
                listOfSelectedProperties.add(propertyName);
            }
        }

        // The full set joins the stored properties, the node information map, the node
        // maintenance-mode map and the default HSM properties, so that these can be selected as
        // well.
        IBISPropertyHandler allProperties = new IBISPropertyHandler(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getAllProperties());
        allProperties.setProperty(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getNodeInformation().getNodeInformationMap());
        allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap));
        addDefaultHsmProperties(allProperties);
        // Unselected names are removed one by one; a failure on one property is logged and the
        // loop goes on with the next.
        for (IBISProperty property : allProperties.getPropertyArray()) {
            try {
                if (!listOfSelectedProperties.contains(property.getName())) {
                    allProperties.remove(property.getName());
                }
            } catch (Exception exception) {
                Tracer.error("Exception while adding selected properties ", exception);
            }
        }

        String serverConf = allProperties.saveToString();
        DeployRestClient client = new DeployRestClient();
        Request req = client.prepareRequest(url, username, password, Method.PUT);
        req.setEntity(serverConf, MediaType.APPLICATION_XML);
        Response res = client.deployData(req);
        protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", "", ""));
        protocolData.setResponse(res);
        protocolData.setRequest(req);
        responseList.add(protocolData);
        // The url written into the reply comes from the request's resource reference rather than
        // from the input text.
        return generateResponseXMLForDeployResult(req.getResourceRef().toString(), responseList);
    }

	/*
	 * adds default HSM properties (CRL and Session properties), if they were not set 
	 */
	private static void addDefaultHsmProperties(final IBISPropertyHandler allProperties) {
		// Stored values are kept; the result of copy() on the server's current setting fills in
		// only where the handler has no property of that name.
		if(allProperties.getProperty(ServerConfiguration.CRLExpiryTime.getName()) == null) {
			allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime).copy());
		}
		if(allProperties.getProperty(ServerConfiguration.ClearCrlCache.getName()) == null) {
			allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.ClearCrlCache).copy());
		}
		if(allProperties.getProperty(ServerConfiguration.RefreshCertificateCache.getName()) == null) {
			allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.RefreshCertificateCache).copy());
		}
		if(allProperties.getProperty(ServerConfiguration.HsmSessionTimeOut.getName()) == null) {
			allProperties.setProperty(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut).copy());
		}
	}

	/**
	 * Runs the actual deployment to each target system. deployProcessing carries the chosen
	 * property values per workflow, module and system plus the systems' URLs, logins, passwords
	 * and user-or-group choices as parallel lists. After the preparation rebuilds the working
	 * folders, the chosen values are merged into each system folder, which is then zipped and
	 * uploaded under an operation name that encodes module or workflow, the activation choice, the
	 * owner, the client UID and the temp folder. Failures of single systems are collected and
	 * reported after all systems were tried, and the working folders are deleted in every case.
	 */
	public Vector<String> deployWorkflow(String userName, String deployProcessing,
            String objectType, String statusOfWFsAndModules) throws
            Exception {
		
		if(Tracer.isDebugEnabled())
			Tracer.debug("deployWorkflow(statusOfWFsAndModules="+statusOfWFsAndModules+", objectType="+objectType+" ...)");
		
		// Same rule as in deployWorkflowCancel: everything from the first "temp" to the end of
		// objectType; a missing "temp" throws here, before the try, and is not wrapped.
		String tempFolder = objectType.substring(objectType.indexOf("temp"), objectType.length());

		Vector<String> returnVector = new Vector<>();	// only used for SaveDeploymentArtifact
		
		//### a client UID may be appended to the objectType String after '###'
		String clientUID = "";
		// The kept part starts with "###" itself and runs to the end of objectType, and it is
		// appended as it stands to the upload name below.
		if (objectType != null && objectType.contains("###")) {
			clientUID = objectType.substring(objectType.indexOf("###"), objectType.length());
		}
		
		Exception caughtException = null;
		WizardProtocol importReport = null;
        try {
        	String workingDirectory = getDeployWorkingDirectory(userName, true, tempFolder);
        	if(Tracer.isDebugEnabled())
        		Tracer.debug("Deploy working directory: "+workingDirectory);

        	//1.) parse the deployServerList XML String; the workflow, module and their properties are extracted
    		DeploymentResponseParser parser = new DeploymentResponseParser();
    		parser.parseResponseXml(deployProcessing);
    		// Nested tables keyed by workflow name, then module "name(id)", then property name,
    		// then system name, holding the value chosen for that system.
    		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = parser.getWorkflowDeployList();
    		// The five lists are parallel: index x describes the same system in each of them.
    		List<String> remoteSystemNameList = parser.getRemoteSystemNameList();
    		List<String> remoteSystemURLList = parser.getRemoteSystemURLList();
    		List<String> remoteSystemLoginList = parser.getRemoteSystemLoginList();
    		List<String> remoteSystemPasswordList = parser.getRemoteSystemPasswordList();
    		List<String> selectedUserOrGroupList = parser.getRemoteSystemUserOrGroupList();
    		
            // Runs the preparation again with the AAC flag set: the local export and each target
            // export are downloaded afresh, each target folder is then refilled with the local
            // export, and the folders are kept because the flag suppresses the cleanup. The vector
            // it returns is not used here.
            deployWorkflowPreProcessing(userName, deployProcessing, objectType, true);	

            //2.) merge the changed module property values into the module XML definitions
            mergeChangedModulePropertiesBeforeDeploy(workflowDeployList, workingDirectory);
            
            //3.) check if we deploy modules or workflows; modules are indicated by a workflow named '-----'
    		boolean isModuleDeployment = false;
    		// Module exports are marked by the workflow key "-----", compared ignoring case, which
    		// prepareWorkflowDeployList uses when the export has no workflow.xml.
    		Enumeration<String> wfKeys = workflowDeployList.keys();
    		String workflowName;
    		while(wfKeys.hasMoreElements()) {
    			workflowName = wfKeys.nextElement();
    			if(workflowName.equalsIgnoreCase("-----")) {
    				if(Tracer.isDebugEnabled())
    	        		Tracer.debug("Module deployment is active ... (1)");
        			isModuleDeployment = true;
    			}
    		}
    		String exportType = parser.getDeploymentType(); 
    		// A module export without collected values has no "-----" key, so the export type is
    		// checked as well.
    		if(!isModuleDeployment && exportType.startsWith("module_export")) {
    			if(Tracer.isDebugEnabled())
	        		Tracer.debug("Module deployment is active ... (2)");
    			isModuleDeployment = true;    			
    		}


    		for (int x = 0; x < remoteSystemNameList.size(); x++) {
    			
    			String remoteSystemName = remoteSystemNameList.get(x);
    			if(remoteSystemName.equalsIgnoreCase("local"))
    				continue;
    			String remoteSystemURL = remoteSystemURLList.get(x);
    			
    			// Created before the try so that the finally block can record the archive even
    			// when this system failed; in that case it is empty or partial.
    			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

				String remoteUserName = null;
				try {
    			    remoteUserName = remoteSystemLoginList.get(x);
    				// Index x of the login, password and choice lists belongs to this same system;
    				// a shorter list throws here, and the failure is recorded for this system
    				// only.
    				String remotePassword = remoteSystemPasswordList.get(x);
    				String selectedUserOrGroup = selectedUserOrGroupList.get(x);
    				if(Tracer.isDebugEnabled())
    					Tracer.debug("remoteSystemName="+remoteSystemName+", remoteSystemURL="+remoteSystemURL+", remoteUserName="+remoteUserName+", selectedUserOrGroup="+selectedUserOrGroup);
    				boolean importWithDeploy = false;
    				// Import-with-deployment has no remote server: no SOAP login happens, the
    				// archive is uploaded locally through IBISInterfaceHandler, and the folder
    				// used is "import".
    				if(remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
    					importWithDeploy = true; // special case for importWithDeploy
    				}
                	// create and connect soap client
					I_IBISClientInterface remoteClient = null;
    				if(!importWithDeploy) {
        				remoteClient = new IBISSoapClient(remoteSystemURL, getTrustStoreFile());
        				// A login failure throws into the catch below, which records it and goes
        				// on with the next system.
        				remoteClient.loginUserWithVersion(remoteUserName, remotePassword, IBISVersion.getActualVersion().toString()); 
    				}
    				if(importWithDeploy) {
    					remoteSystemName = "import"; // special case for importWithDeploy to be added as directory name for import
    				}
                	// A colon in the system name is dropped to form the folder name, the same
                	// mapping the preparation used when it filled the folder.
                	String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
                	
                	// create ibisDeployProperties parameter
                	if(!importWithDeploy) {
    					// The deploy properties file is written into the system folder before
    					// zipping, so it travels inside the archive; import-with-deployment gets
    					// none.
    					IBISPropertyHandler deployInfoPH = collectAdditionalDeploymentInformation(userName, clientUID, workingDirectory, exportType);
    					File additionalDeploymentPropertiesFile = new File(workingDirectory, remoteSystemNameFileDir + File.separator + "ibis_deploy_properties.xml");
    					deployInfoPH.save(additionalDeploymentPropertiesFile);
                	}
                	
                	// create zip for exported data
                	IBISFileCompressor.compressDirectory(new File(workingDirectory + File.separator
                            + remoteSystemNameFileDir), baos2, true);
                	// Examples: a module deployment with "deactive_WFsAndModules" gives
                	// "module_deploy_deactive@@@"; an import with "sameStatus_WFsAndModules" gives
                	// "workflow_importwithdeploy_samestate@@@". For a normal deployment the
                	// same-status and source-status choices add nothing, leaving plain "workflow"
                	// or "module".
                	String operationName = isModuleDeployment ? "module" : "workflow";
                	if(importWithDeploy) {
                    	// set correct value in operationName variable depending on the variable statusOfWFsAndModules
                    	if("deactive_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_importwithdeploy_deactive@@@";
                    	}
                    	else if("active_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_importwithdeploy_active@@@";
                    	}
                    	else if("sameStatus_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_importwithdeploy_samestate@@@";
                    	}
                    	else if("sourceStatus_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_importwithdeploy_sourcestate@@@";
                    	}
                	}
                	else {
                    	// set correct value in operationName variable depending on the variable statusOfWFsAndModules
                    	if("deactive_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_deploy_deactive@@@";
                    	}
                    	else if("active_WFsAndModules".equals(statusOfWFsAndModules)) {
                    		operationName += "_deploy_active@@@";
                    	}
                	}
                	// The archive entry name only tells module archives and workflow archives
                	// apart.
                	String zipFileName = isModuleDeployment ? "module.zip" : "workflow.zip";
                	
                	// use either the remoteUserName or a userGroup, if the selectedUserOrGroup is a userGroup (the name is saved in the selectedUserOrGroup variable) or the selectedUserOrGroup is a user
                	// the current user is the user whom the selected userGroup or the selected additional userGroup belongs to
                	String deployUserOrGoupName = remoteUserName;
                	if(!selectedUserOrGroup.equalsIgnoreCase("user") && remoteClient != null) { 
                		// 2a.) check if the selectedUserOrGroup is a valid additional userGroup of the current user 
                		boolean selectedUserGroupIsValidAdditionalUserGroup = false;
                		if(!selectedUserOrGroup.equalsIgnoreCase("group")  &&  !selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
                			// The remote user entity comes back as XML text listing the login's
                			// additional user groups; a null or empty reply leaves the choice
                			// unconfirmed.
                			String userEntityAsString = remoteClient.getObject(remoteUserName, remoteUserName, "getUserOrUserGroup");
                			if(userEntityAsString != null  &&  !userEntityAsString.equalsIgnoreCase("")) {
                				IBISUserEntity tmpRemoteUserEntity = new IBISUserEntity();
                				tmpRemoteUserEntity.fromXMLString(userEntityAsString);
                				List<String> additionalUserGroups = tmpRemoteUserEntity.getAdditionalUserGroups();
                				// Only an exact, case-sensitive match in the login's additional
                				// groups counts.
                				if(additionalUserGroups.contains(selectedUserOrGroup)) {
                					selectedUserGroupIsValidAdditionalUserGroup = true;
                				}
                			}
                		}
                    	if(!selectedUserGroupIsValidAdditionalUserGroup) {
                    		//selectedUserOrGroup is one of the usergroups the current user belongs to 
                        	// 2b.) get the correct user group; the user belongs to either the group or the superGroup (see selectedUserOrGroup parameter)   
                          	Vector groups = remoteClient.getObjectList(remoteUserName, "", "groups_for_user_to_admin");
                          	// Example: with groups [Sales, Corp, Ops], "group" yields Sales,
                          	// "superGroup" yields Corp, and an additional group the login lacks
                          	// yields Ops.
                          	for(int y = 0; y < groups.size(); y++) {
                          		deployUserOrGoupName = (String) groups.get(y);            		            		
                          		if(Tracer.isDebugEnabled())
                          			Tracer.debug(y+".) found userGroup="+deployUserOrGoupName);
                          			
                          		if(selectedUserOrGroup.equalsIgnoreCase("group")) {
                          			// group (or user group) is always the first group in the group vector
                      				break;
                          		}
                          		// y reaches 1 only when the list has a second entry; with a single
                          		// entry the loop ends after it and that entry stays.
                          		if(y == 1  &&  selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
                          			// superGroup is always the second group in the group vector 
                          			// or is the only group in the vector
                      				break;
                          		}
                          	}
                    	} // end if(!selectedUserGroupIsValidAdditionalUserGroup) 
                    	else {
                    		//selectedUserOrGroup is an (existing) additional user group the current user belongs to
                    		deployUserOrGoupName = selectedUserOrGroup;
                    		if(Tracer.isDebugEnabled())
                    			Tracer.debug("deployWorkflow: set userGroup to selected additional userGroup="+deployUserOrGoupName);
                    	}
                	} // end if(!selectedUserOrGroup.equalsIgnoreCase("user")) 
                	
                	if(Tracer.isDebugEnabled()) 
                		Tracer.debug("deployWorkflow: operationName="+operationName+", selectedUserOrGroup="+selectedUserOrGroup+", deployUserOrGroupName="+deployUserOrGoupName);
                	
                	if(remoteClient != null) {
                		// Example: operation "workflow_deploy_active@@@", owner "Sales", client
                		// part "###u1" and temp folder "temp42" give
                		// "workflow_deploy_active@@@Sales###u1$temp42". The logout follows only a
                		// successful upload.
                		remoteClient.uploadFile(remoteUserName, zipFileName, operationName + deployUserOrGoupName + clientUID + "$" + tempFolder, new ByteArrayInputStream(baos2.toByteArray()));
                		remoteClient.logoutUser(remoteUserName);
                	}
                	else {
                		(new IBISInterfaceHandler()).uploadFile(userName, null, null, zipFileName, operationName + deployUserOrGoupName + clientUID, baos2.toByteArray());
                	}
					
				} 
    			catch (Exception ex2) {
    				if(Tracer.isDebugEnabled())
    					Tracer.debug("deployWorkflow: deploy exception caught temporary, throw later ...", ex2);
    				// Each failing system overwrites caughtException, so only the last exception
    				// is kept. The loop goes on to the remaining systems, and importReport gathers
    				// every VelnonexException per system.
    				caughtException = ex2;
                	// A WizardProtocol report carried by the exception is added as a nested report
                	// for this system, other VelnonexExceptions become error entries with system
                	// and login name, and other exception types are kept only in caughtException.
                	if(caughtException instanceof VelnonexException) {
            			if(importReport == null)
            				importReport = new WizardProtocol();
            			VelnonexException tmpException = (VelnonexException)caughtException;
            			if(WizardProtocol.isReport(tmpException))
                    		importReport.addReport(new WizardProtocol(tmpException, remoteSystemName));
            			else
                    		importReport.addErrorToReport(tmpException, remoteSystemName, remoteUserName);
                	}
				}
    			finally {
    				// With SaveDeploymentArtifact set to true, each system, failed or not, appends
    				// two entries: its encoded archive as text in the server encoding, then its
    				// URL.
    				if(ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact) != null  &&
    						ServerConfiguration.getBoolProperty(ServerConfiguration.SaveDeploymentArtifact)) {
    					returnVector.add(new String(Encoder.encode(baos2.toByteArray()), ServerConfiguration.getServerEncoding()));
    					returnVector.add(remoteSystemURL); // serverURL
    					if(Tracer.isDebugEnabled())
    						Tracer.debug("deployWorkflow: save deployment artifact ...");				
    				}
    			}
			} 
            
		} catch (Exception ex) {			
			if(Tracer.isDebugEnabled())
				Tracer.debug("deployWorkflow: common exception caught ...", ex);
			throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
		}
		finally {
			// Runs on success and failure alike, so the working folders kept by the preparation
			// are removed after the uploads.
			deployWorkflowCancel(userName, objectType);
		}
		
		// eventually return after all deployments:
		if(caughtException != null) {
			// Failures are thrown unless artifacts are saved and the last failure is an
			// VelnonexException. In that case the message is appended as the final vector element
			// after the artifact/URL pairs.
			if(ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact) == null  ||
					!ServerConfiguration.getBoolProperty(ServerConfiguration.SaveDeploymentArtifact)  ||
					!(caughtException instanceof VelnonexException)) {
            	// When a report was collected it is thrown in place of the last exception alone.
            	if(importReport != null)
            		throw importReport.getException();
            	else
            		throw new VelnonexException("InternalErrorWorkflowDeploy", caughtException);				
			}
			VelnonexException tmpException = (VelnonexException)caughtException;
			// Example: two systems with saved artifacts, the second failing with a
			// VelnonexException, return [archive1, url1, archive2, url2, message].
			returnVector.add(importReport != null ? importReport.getException().getMessage() : tmpException.getMessage());
		}
		
		// Without failures and without saved artifacts the vector is empty.
		return returnVector;
	}

	/**
	 * Builds the properties file sent with each archive: this server's ID, name and first SOAP
	 * port, the deploying user, and the DeployInformation XML built from the local export for the
	 * export's tag and unit-test flag. Entries whose source value is null, or a port of 0, are
	 * left out.
	 */
	private IBISPropertyHandler collectAdditionalDeploymentInformation(String userName, String clientUID, String workingDirectory, String exportType) {
		IBISPropertyHandler deployInfoPH = new IBISPropertyHandler();
		
		// add server id
		String currentServerId = ServerConfiguration.getServerID();
		if (currentServerId != null) {
			deployInfoPH.setProperty("SourceISServerID", currentServerId);
		}
		// add server name
		String currentServerName = ServerConfiguration.getServerName();
		if (currentServerName != null) {
			deployInfoPH.setProperty("SourceISServerName", currentServerName);
		}
		// add server port
		Set<Integer> serverPorts = IBISServerConnection.getServerPorts();
		if(!serverPorts.isEmpty()) {
			// Only the first port the set yields is used, so the choice follows the iteration
			// order of the Set returned by getServerPorts.
			int currentSoapPortNr = serverPorts.iterator().next().intValue();
	    	if(currentSoapPortNr != 0) {
				deployInfoPH.setProperty("SourceISSOAPPortNr", String.valueOf(currentSoapPortNr));
			}
		}
		// add user
		if(userName != null) {
			deployInfoPH.setProperty("SourceUserName", userName);
		}
		// add detailed deploy information (unit tests, ...)
		IBISWorkspaceHandler wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(userName);
        DeployInformationCollector collector = new DeployInformationCollector(myEngine);
        String localWorkingDirectory = workingDirectory + File.separator + "local";
        String tag = getTag(exportType);
        Element sourceInformation = collector.getSourceInformation(wsh, localWorkingDirectory, tag, getDeployUnitTests(exportType));
		if(sourceInformation != null) {
			deployInfoPH.setProperty("DeployInformation", sourceInformation.asXML());
		}
		
		return deployInfoPH;
	}

	/**
	 * Collects the repository nodes referenced by the given workflows, or by the modules of
	 * globalModuleDataMap when workflows is null; each reference is resolved under the owning user
	 * of its workflow or module. An entry from a later item replaces an earlier one with the same
	 * key.
	 */
	public Map<String, IBISNode> getRepositoryReferences(IBISWorkspaceHandler wsh, String tagName, Map<ModuleName, GlobalModuleData> globalModuleDataMap, Collection<WorkflowData> workflows, boolean includeUnitTests) throws RepositoryException {
		Map<String, IBISNode> references = new HashMap<>();
		if(workflows != null) {
			Tracer.debug("searching for references inside "+workflows.size()+" workflows");
			for(WorkflowData wData : workflows) {
				references.putAll(RepositoryUtils.resolveExportReferences(wsh, wData.getUser(), wData.getRepositoryReferences(includeUnitTests, globalModuleDataMap, tagName)));
			}
		} else {
			Tracer.debug("searching for references inside "+globalModuleDataMap.size()+" modules");
			for(GlobalModuleData globalModuleData : globalModuleDataMap.values()) {
				references.putAll(RepositoryUtils.resolveExportReferences(wsh, globalModuleData.getUser(), globalModuleData.getRepositoryReferences(tagName)));
			}
		}
		
		return references;
	}

	private static String getTag(String exportType) {
		String result = "";
		String[] split = exportType.split("@@@");
		for(String string : split) {
			if(string.startsWith("EXPORT_TAG_")) {
				result = string.substring("EXPORT_TAG_".length(), string.length());
				break;
			}
		}
		return (result.isEmpty() || result.equalsIgnoreCase("HEAD")) ? null : result;
	}

	/**
	 * Unit tests are deployed when the export type contains this flag anywhere.
	 */
	private boolean getDeployUnitTests(String exportType) {
		return exportType.contains("EXPORT_UNITTESTS_REPOSITORY");
	}

    /**
     * Removes the first colon only, so "host:8080" maps to the folder "host8080" and "a:b:c" to
     * "ab:c"; two system names differing only by that colon share a folder.
     */
    private static String convertRemoteSystemNameToDirectoryName(String remoteSystemName) {
    	int index = remoteSystemName.indexOf(":");
    	if(index != -1) {
    		return remoteSystemName.substring(0, index) + remoteSystemName.substring(index+1, remoteSystemName.length()); 
    	}
    	return remoteSystemName;
    }

	/**
	 * runs the deploy preprocessing with deployWorkflowForAAC set to false
	 */
	public Vector<String> deployWorkflowPreProcessing(String userName, String deployPreProcessing, String objectType) throws Exception{
		return deployWorkflowPreProcessing(userName, deployPreProcessing, objectType, false);
	}

  /**
   * This method downloads the workflow in the given format for the given systems.
   */
  private Vector<String> deployWorkflowPreProcessing(String userName, String deployPreProcessing, String objectType, boolean deployWorkflowForAAC) throws Exception {
    // Prepares the working folders for a deployment and builds the table of system-specific
    // values. The local export, or the uploaded archive for import-with-deployment, goes to
    // "local"; each target's export goes to a folder per system; prepareWorkflowDeployList
    // compares them; then each target folder is refilled with the local export. With the AAC flag
    // false the folders are deleted at the end and the table is returned as response XML; with the
    // flag true the folders are kept for deployWorkflow and the vector stays empty.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("Start of deployWorkflowPreProcessing");
      Tracer.debug("deployWorkflowPreProcessing(userName=" + userName + ", ...)");
    }

    // Same temp folder rule as in deployWorkflowCancel; a missing "temp" throws before the try and
    // is not wrapped.
    String tempFolder = objectType.substring(objectType.indexOf("temp"), objectType.length());
    // An undefined client UID becomes an empty string in the download names below.
    ClientUID clientUID = ClientUID.clientUIDFromObjectNameOrType(objectType);
    String clientUIDString;
    if (clientUID.isUndefined()) {
      clientUIDString = "";
    } else {
      clientUIDString = clientUID.getUID();
    }
    // Filled by prepareWorkflowDeployList with the plugin or module type per module name and
    // passed on to the response builder.
    Hashtable<String, String> modulePluginList = new Hashtable<String, String>();
    //Hier wird die WorkflowStruktur der Gruppen eingetragen
    Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = null;
    Hashtable<String, String> resourcePropertiesList = new Hashtable<String, String>();
    //Key = Workflow, Value = typ des workflows
    Hashtable<String, String> workflowTypeList = new Hashtable<String, String>();

    try {
      // The operation name is the text before the first "###". A missing "###" throws here, and
      // that is rethrown as VelnonexException.
      String operationName = objectType.substring(0, objectType.indexOf("###"));

      //basic folder for deploymentType
      String workingDirectory = getDeployWorkingDirectory(userName, true, tempFolder);

      String localWorkingDirectory = workingDirectory + File.separator + "local";

      DeploymentResponseParser parser = new DeploymentResponseParser();
      parser.parseResponseXml(deployPreProcessing);
      String workflowName = parser.getWorkflowName();
      String exportType = parser.getDeploymentType();
      String importFileStream = parser.getImportStream();
      List<String> remoteSystemNameList = parser.getRemoteSystemNameList();
      List<String> remoteSystemURLList = parser.getRemoteSystemURLList();
      List<String> remoteSystemLoginList = parser.getRemoteSystemLoginList();
      List<String> remoteSystemPasswordList = parser.getRemoteSystemPasswordList();
      List<String> selectedUserOrGroupList = parser.getRemoteSystemUserOrGroupList();

      // Stays empty when an imported single workflow is new on this server, since then no local
      // export is downloaded; the refill of target folders at the end then uses this empty data.
      byte originalWorkflowZip[] = "".getBytes();
      boolean isImportWithDeployment = false;
      // For an import the workflow name arrives as the pseudo name; the real names are then read
      // from the uploaded archive.
      if (workflowName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
        isImportWithDeployment = true;
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("deployWorkflowPreProcessing: isImportWithDeployment ...");
        }
        // The "local" folder is created below the working directory before the archive is unpacked
        // into it.
        myEngine.createWorkingDirectory(workingDirectory + File.separator, "local");
        //uncompress workflow to be deployed
        IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "local", new ByteArrayInputStream(Encoder.decode(importFileStream)));
        String wfImportFileName = workingDirectory + File.separator + "local" + File.separator + "workflow" + File.separator + "workflow.xml";
        if ((new File(wfImportFileName)).exists()) {
          SAXReader reader = XMLProcessorUtil.getSaxReader();
          FileInputStream wfFis = new FileInputStream(wfImportFileName);
          Document wfDocument = reader.read(wfFis);
          wfFis.close();
          boolean isWorkflowList = false;
          // Example: an archive with workflows A and B gives "A@@@B" and "workflow_export_list"; a
          // single workflow gives "workflow_export". If the first system's user-or-group choice is
          // not "user", "workflow_group_export" replaces either value.
          List wfList = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
          for (Iterator it = wfList.iterator(); it.hasNext();) {
            Element workflowNode = (Element) it.next();
            Element workflowNameNode = workflowNode.element("WorkflowName");
            if (!isWorkflowList) {
              workflowName = workflowNameNode.getText();
            } else {
              workflowName = workflowName + "@@@" + workflowNameNode.getText();
            }
            // Only the first system's choice decides the export type here.
            String selectedUserOrGroup = selectedUserOrGroupList.get(0);
            if (!isWorkflowList) {
              exportType = "workflow_export";
            } else {
              exportType = "workflow_export_list";
            }
            if (selectedUserOrGroup != null) {
              if (!"user".equalsIgnoreCase(selectedUserOrGroup)) {
                exportType = "workflow_group_export";
              }
            }
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Set new workflowName for import to " + workflowName + ", exportType=" + exportType);
            }
            isWorkflowList = true;
          }
        }
        // The "import" folder stands for this server as a target and is filled below with either
        // the uploaded archive or the current local export.
        myEngine.createWorkingDirectory(workingDirectory + File.separator, "import");

        // workflow does not exists on local system ...
        if (myEngine.getWorkflowData(workflowName) == null && !workflowName.contains("@@@")) {
          IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "import", new ByteArrayInputStream(Encoder.decode(importFileStream)));
        } else {
          // download workflow for next systems
          originalWorkflowZip = IBISController.getInstance().downloadFile(userName, null, null, workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder, exportType);
          //uncompress workflow to be deployed
          IBISFileCompressor.decompressDirectory(workingDirectory + File.separator + "import", new ByteArrayInputStream(originalWorkflowZip));
        }
      } else {
        // download workflow for next steps ...
        originalWorkflowZip = IBISController.getInstance().downloadFile(userName, null, null, workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder, exportType);

        myEngine.createWorkingDirectory(workingDirectory + File.separator, "local");
        //uncompress workflow to be deployed
        IBISFileCompressor.decompressDirectory(localWorkingDirectory, new ByteArrayInputStream(originalWorkflowZip));
      }

      // Repository export flags apply only to the local download and are removed before the export
      // type is sent to the targets.
      exportType = StringUtil.replace(exportType, "@@@EXPORT_REPOSITORY", "");
      exportType = StringUtil.replace(exportType, "@@@EXPORT_UNITTESTS_REPOSITORY", "");

      //Für alle Systeme in der Liste soll ausgeführt werden
      for (int x = 0; x < remoteSystemNameList.size(); x++) {
        String remoteSystemName = remoteSystemNameList.get(x);
        if (!remoteSystemName.equalsIgnoreCase("local") && !remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
          String remoteSystemURL = remoteSystemURLList.get(x);

          String remoteUserName = remoteSystemLoginList.get(x);
          String remotePassword = remoteSystemPasswordList.get(x);
          String selectedUserOrGroup = selectedUserOrGroupList.get(x);
          I_IBISClientInterface remoteClient = new IBISSoapClient(remoteSystemURL, getTrustStoreFile());

          // A login error reaches checkVersionIgnorePatchLevel, which lets the download go on only
          // for a patch-level mismatch and throws otherwise, which stops the whole preparation.
          try {
            loginOnRemoteSystem(remoteClient, remoteUserName, remotePassword);
          } catch (VelnonexException e) {
            checkVersionIgnorePatchLevel(e, remoteSystemURL);
          }

          String remoteExportType = exportType;
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("deployWorkflowPreProcessing: userName=" + userName + ", remoteUserName=" + remoteUserName + ", remoteExportType=" + remoteExportType + ", selectedUserOrGroup=" + selectedUserOrGroup);
          }
          // The text between the first and second "@@@" names the owner of the export and is
          // replaced by the target's login or resolved group. Example:
          // "workflow_group_export@@@user1@@@x" with "group" and remote groups [Sales, Corp]
          // becomes "workflow_group_export@@@Sales@@@x". Without two "@@@" the type is sent
          // unchanged.
          int index2 = remoteExportType.indexOf("@@@");
          int index3 = remoteExportType.indexOf("@@@", index2 + 3);
          if (index2 != -1 && index3 != -1) {
            String remoteUserOrGroupName;
            if (selectedUserOrGroup.equalsIgnoreCase("user")) {
              remoteUserOrGroupName = remoteUserName;
            } else {
              remoteUserOrGroupName = getUserGroupNameForSelectedUserGroup(selectedUserOrGroup, remoteUserName, remoteClient);
            }
            // index2 and index3 were found in remoteExportType, which still equals exportType at
            // this point, so cutting exportType uses the same positions.
            remoteExportType = exportType.substring(0, index2 + 3) + remoteUserOrGroupName + exportType.substring(index3, exportType.length());
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("deployWorkflowPreProcessing: remoteUserOrGroupName=" + remoteUserOrGroupName + ", remoteExportType for userGroup =" + remoteExportType);
            }
          } else {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("deployWorkflowPreProcessing: index2/index3 == -1");
            }
          }
          // The tag part is removed so that targets export their current state. Example:
          // "...@@@EXPORT_TAG_v1@@@X" becomes "...@@@X", and a trailing "...@@@EXPORT_TAG_v1" is
          // cut off entirely.
          String exportTagString = "@@@EXPORT_TAG";
          int tagIndex = remoteExportType.indexOf(exportTagString);
          if (tagIndex != -1) {
            int tagEndIndex = remoteExportType.indexOf("@@@", tagIndex + exportTagString.length());
            if (tagEndIndex != -1) {
              remoteExportType = remoteExportType.substring(0, tagIndex) + remoteExportType.substring(tagEndIndex, remoteExportType.length());
            } else {
              remoteExportType = remoteExportType.substring(0, tagIndex);
            }
          }

          ByteArrayOutputStream remoteBaos = new ByteArrayOutputStream();
          String rawFileName = workflowName + "###" + clientUIDString + "@@@" + operationName + "$" + tempFolder;
          // The target's export is collected in memory and unzipped into that system's folder
          // after the logout.
          remoteClient.downloadFile(remoteUserName, rawFileName, remoteExportType, remoteBaos);
          remoteClient.logoutUser(remoteUserName);

          String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
          String remoteWorkingDirectory = workingDirectory + File.separator + remoteSystemNameFileDir;
          // One folder per system below the working directory; the target's export is unpacked
          // into it for the comparison.
          myEngine.createWorkingDirectory(workingDirectory + File.separator, remoteSystemNameFileDir);
          IBISFileCompressor.decompressDirectory(remoteWorkingDirectory, new ByteArrayInputStream(remoteBaos.toByteArray()));
        }
      }

      // No deploy file is passed, so the configured deploy XML is used; no password list is passed
      // either.
      workflowDeployList = prepareWorkflowDeployList(userName, workingDirectory, remoteSystemNameList, modulePluginList, null /* deploymentPasswordList */, workflowTypeList, remoteSystemLoginList);

      // Swaps "local" and "import" through the temporary name "import.IS": afterwards "import"
      // holds the uploaded archive and "local" holds what was downloaded into "import". The rename
      // results are only traced.
      if (isImportWithDeployment) {
        File importFileDir = new File(workingDirectory + File.separator + "import");
        boolean renameOK = importFileDir.renameTo(new File(workingDirectory + File.separator + "import.IS"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("1-renameOK=" + renameOK);
        }
        File localFileDir = new File(workingDirectory + File.separator + "local");
        renameOK = localFileDir.renameTo(new File(workingDirectory + File.separator + "import"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("2-renameOK=" + renameOK);
        }
        File importFileDirTemp = new File(workingDirectory + File.separator + "import.IS");
        renameOK = importFileDirTemp.renameTo(new File(workingDirectory + File.separator + "local"));
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("3-renameOK=" + renameOK);
        }
      }
      // After the table is built, each target folder is emptied and refilled from the local
      // export, so that deployWorkflow merges the chosen target values into the local content
      // before zipping. A failed delete is ignored.
      for (int x = 0; x < remoteSystemNameList.size(); x++) {
        String remoteSystemName = remoteSystemNameList.get(x);
        if (!remoteSystemName.equalsIgnoreCase("local") && !remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
          String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
          String remoteWorkingDirectory = workingDirectory + File.separator + remoteSystemNameFileDir;
          try {
            IBISFileHandler.deleteDirectoryRecursive(remoteWorkingDirectory);
          } catch (Exception ex) {
            if (Tracer.isDebugEnabled()) {
              Tracer.debug("Exc. ignored in removeDirectoryRecursively ...", ex);
            }
          }
          if (Tracer.isDebugEnabled()) {
            Tracer.debug("deployWorkflowPreProcessing: " + x + ".) update remoteSystemName=" + remoteSystemNameFileDir + " in " + workingDirectory);
          }
          // The folder is created again after the delete so that the archive has a place to be
          // unpacked.
          myEngine.createWorkingDirectory(workingDirectory + File.separator, remoteSystemNameFileDir);
          IBISFileCompressor.decompressDirectory(remoteWorkingDirectory, new ByteArrayInputStream(originalWorkflowZip));
        }
      }

    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("deployWorkflowPreProcessing: exception caught ...", ex);
      }
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    } finally {
      // Only the plain call cleans up here; with the AAC flag the folders must survive until
      // deployWorkflow has zipped them, and deployWorkflow removes them in its own finally.
      if (!deployWorkflowForAAC) {
        deployWorkflowCancel(userName, objectType);
      }
    }
    Vector<String> returnVector = new Vector<String>();

    // Only the plain call returns the table, rendered by DeploymentResponseBuilder as one XML text
    // in the vector.
    if (!deployWorkflowForAAC) { // main deployWorkflow

      DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
      builder.setWorkflowDeployList(workflowDeployList);
      builder.setModulePluginList(modulePluginList);
      builder.setResourcePropertiesList(resourcePropertiesList);
      builder.setWorkflowTypeList(workflowTypeList);

      returnVector.add(builder.buildResponseXml());
    }
    Tracer.debug("End of deployWorkflowPreProcessing");
    return returnVector;
  }

  /**
   * Returns the truststore path under conf when the file exists, otherwise an empty string, which
   * each SOAP client here receives as it stands.
   */
  private String getTrustStoreFile() {
    String trustStoreFile = IBISController.getIBISRootDirectory() + File.separator + "conf" + File.separator + "ibis_deploy_truststore";
    if (new File(trustStoreFile).exists()) {
      return trustStoreFile;
    }
    return "";
  }

  /**
   * Asks a remote server for the user and groups of a login through the
   * "getRemoteUserGroupsRequest" object; any failure, including a failed login, is logged at debug
   * level and yields an empty string.
   */
  public String getRemoteUserGroups(String url, String userName, String password) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRemoteUserGroups(...)");
    }
    String returnString = "";
    try {
      I_IBISClientInterface remoteClient = new IBISSoapClient(url, getTrustStoreFile());
      loginOnRemoteSystem(remoteClient, userName, password);
      returnString = remoteClient.getObject(userName, userName, "getRemoteUserGroupsRequest");
      remoteClient.logoutUser(userName);
    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Exception during getRemoteUserGroups ignored ", ex);
      }
    }
    return returnString;
  }

  /**
   * Answers that request on this side: an XML document with the user, the user's group, the group
   * that this group itself belongs to as SuperGroup, and the additional user groups sorted by
   * name. Returns an empty string for an unknown user or when the bytes cannot be decoded in the
   * server encoding.
   */
  public String getRemoteUserGroupsRequest(String userName) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getRemoteUserGroupsRequest(...)");
    }
    Document document = DocumentHelper.createDocument();
    Element rootNode = document.addElement("UserGroups");
    IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(userName);
    if (userEntity == null) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getRemoteUserGroupsRequest ... internal error, userEntity for " + userName + " not found");
      }
      return "";
    }
    // The user's own name and group come straight from the entity.
    rootNode.addElement("User").addText(userEntity.getUserName());
    rootNode.addElement("Group").addText(userEntity.getUserGroup());
    rootNode.addElement("SuperGroup").addText(IBISUserEngine.getInstance().getUserGroup(userEntity.getUserGroup()).getUserGroup());
    Element additionalUserGroups = rootNode.addElement("AdditionalUserGroups");
    Vector<String> additionalUserGroupList = userEntity.getAdditionalUserGroups();
    Collections.sort(additionalUserGroupList);
    for (String additionalUserGroupName : additionalUserGroupList) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getRemoteUserGroupsRequest: found userGroupName=" + additionalUserGroupName);
      }
      additionalUserGroups.addElement("AdditionalUserGroup").addText(additionalUserGroupName);
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    XmlUtil.documentToOutputStream(document, baos);
    try {
      return new String(baos.toByteArray(), ServerConfiguration.getServerEncoding());
    } catch (Exception ex) {
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("Exception during getRemoteUserGroupsRequest ignored ", ex);
      }
    }
    return "";
  }

  /**
   * Checks credentials with the default truststore; a failed login throws the client's exception,
   * and a successful one is logged out at once.
   */
  public void testLoginOnRemoteSystem(String url, String userName, String password) throws VelnonexException {
    testLoginOnRemoteSystem(url, userName, password, getTrustStoreFile());
  }

  public void testLoginOnRemoteSystem(String url, String userName, String password, String trustStoreFile) throws VelnonexException {
    // The given truststore path goes to the client unchanged; an empty string is what
    // getTrustStoreFile yields when no file exists.
    I_IBISClientInterface remoteClient = new IBISSoapClient(url, trustStoreFile);
    loginOnRemoteSystem(remoteClient, userName, password);
    remoteClient.logoutUser(userName);
  }

  /**
   * Sends this server's version together with the credentials; checkVersionIgnorePatchLevel deals
   * with the version errors that can come back.
   */
  private void loginOnRemoteSystem(I_IBISClientInterface remoteClient, String userName, String password) throws VelnonexException {
    remoteClient.loginUserWithVersion(userName, password, IBISVersion.getActualVersion().toString());
  }

  /**
   * Resolves the owner named by the user-or-group choice: "group" gives the first group of the
   * login, "superGroup" the second or, with only one, the first; any other text is taken unchanged
   * as an additional group name. An empty group list makes get(0) throw IndexOutOfBoundsException.
   * deployWorkflow resolves the same choice with its own loop.
   */
  private String getUserGroupNameForSelectedUserGroup(String selectedUserOrGroup, String remoteUserName, I_IBISClientInterface remoteClient) throws VelnonexException {
    String remoteUserOrGroupName;
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUserGroupNameForSelectedUserGroup: selectedUserOrGroup=" + selectedUserOrGroup);
    }
    if (selectedUserOrGroup.equalsIgnoreCase("group") || selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
      Vector groups = remoteClient.getObjectList(remoteUserName, "", "groups_for_user_to_admin");
      // Example: [Sales] with "superGroup" gives Sales, while [Sales, Corp] gives Corp.
      remoteUserOrGroupName = (String) groups.get(0);
      if (selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
        if (groups.size() > 1) {
          remoteUserOrGroupName = (String) groups.get(1);
        }
      }
    } else { // AdditionalUserGroup
      remoteUserOrGroupName = selectedUserOrGroup;
      if (Tracer.isDebugEnabled()) {
        Tracer.debug("getUserGroupNameForSelectedUserGroup: set userGroup to selected additional userGroup=" + remoteUserOrGroupName);
      }
    }
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("getUserGroupNameForSelectedUserGroup: remoteUserOrGroupName=" + remoteUserOrGroupName);
    }
    return remoteUserOrGroupName;
  }

  /**
   * Caches the workflow XML documents of remote systems by file name.
   *
	 * Caches parsed remote workflow.xml documents by file name.
	 *
	 * Caches one parsed workflow document per file name, so several lookups against the same
	 * remote system read the file once.
	 *
     * Caches the workflow XML documents that were already looked up, keyed by file name, so that
     * the same file is not loaded again. Each cached document tracks whether it was changed, so
     * that the changed workflow XML documents can be saved at the end.
     */
	private static class RemoteSystemWorkflowXMLDocumentsContainer {
		/**
		 * Keys are the file paths exactly as passed in; the same file under a differently written
		 * path gets a second entry.
		 */
		private final Map<String, RemoteSystemWorkflowXMLDocument> docsByFileNameMap;

		public RemoteSystemWorkflowXMLDocumentsContainer() {
			docsByFileNameMap = new HashMap<String, RemoteSystemWorkflowXMLDocument>();
		}

		/**
		 * Returns the RemoteSystemWorkflowXMLDocument with the specified file name.
		 * If no such object exists and the specified file on the file system exists, then
		 * the workflow xml document will be loaded into the RemoteSystemWorkflowXMLDocument
		 * and stored in this container; otherwise, null is returned.
		 * @param workflowXMLFileName the name of the workflow xml file representation on the
		 * file system which RemoteSystemWorkflowXMLDocument object shall be returned
		 * @return a RemoteSystemWorkflowXMLDocument object with the specified file name
		 *
         * Returns null when the file does not exist. Such names are not cached, so a later call
         * checks the file again.
		 *
		 * A missing file yields null and is not cached, so a later call checks the disk again.
		 *
     * This returns null when the file does not exist. Such names are not cached, so the file is
     * checked again on every call.
		 */
		public RemoteSystemWorkflowXMLDocument getWorkflowXMLDocument(final String workflowXMLFileName) {
			RemoteSystemWorkflowXMLDocument workflowXMLDocument = docsByFileNameMap.get(workflowXMLFileName);
			if(workflowXMLDocument == null) {
                // Not cached yet -> register the file if it exists; it is read on first access
      // only existing files are cached
				if(new File(workflowXMLFileName).exists()) {
					workflowXMLDocument = new RemoteSystemWorkflowXMLDocument(workflowXMLFileName);
					docsByFileNameMap.put(workflowXMLFileName, workflowXMLDocument);
				}
			}
			return workflowXMLDocument;
		}

		/**
		 * Returns a live view of the cached documents, not a copy.
		 *
     * This is a live view of the cache map, so documents added later also appear in it.
		 */
		public Collection<RemoteSystemWorkflowXMLDocument> getAllWorkflowXMLDocuments() {
            // This is a live view of the map values, not a copy.
			// Returns the live map values, not a copy.
			return docsByFileNameMap.values();
		}
	}

  /**
   * A lazily loaded workflow XML document that is written back only when it has changed.
   */
  private static class RemoteSystemWorkflowXMLDocument
  {
    /**
     * Null until the first getWorkflowDocument call; every caller edits this one tree.
     */
    private Document workflowDocument;
    private final String workflowXMLFileName;
    /**
     * Set by callers after they edited the tree; saveDocumentIfNeeded writes only while it is
     * true.
     */
    private boolean documentChanged;

    private RemoteSystemWorkflowXMLDocument(String workflowXMLFileName)
    {
      this.workflowXMLFileName = workflowXMLFileName;
    }

        /**
         * Loaded on first access. If loading throws, the field stays null and the next call tries
         * again.
		 *
		 * The file is parsed on first access only; later calls reuse the same in-memory tree.
		 */
    public Document getWorkflowDocument() throws VelnonexException
    {
      // A parse failure throws VelnonexException and leaves the field null.
      if (workflowDocument == null)
        workflowDocument = XmlUtil.getDocumentThrowing(workflowXMLFileName);
      return workflowDocument;
    }

    /**
     * Both callers set this only after loading and editing the tree, so the document written is
     * the loaded one.
     */
    public void setDocumentChanged(boolean documentChanged)
    {
      this.documentChanged = documentChanged;
    }

        /**
         * The flag is cleared after writing, so a second call does not write the file again.
		 *
		 * Writes only after setDocumentChanged(true) and resets the flag, so repeated calls write
		 * at most once per change.
		 */
    public void saveDocumentIfNeeded()
    {
      if (documentChanged)
      {
        // A write error is logged inside writeWorkflowXML, and the flag is still cleared.
        IBISWorkflowEngineHelper2.writeWorkflowXML(workflowDocument, workflowXMLFileName);
        documentChanged = false;
      }
    }
  }

    /**
     * Merges the changed module properties of the current deployment operation (module properties
     * and WF-SP properties) into the module property files and workflow XML files of the remote systems
     * below the given working directory.
     */
    static void mergeChangedModulePropertiesBeforeDeploy(Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList,
            String workingDirectory) throws Exception {
        // Walks the table workflow, module "name(id)", property, system and writes each value into
        // that system's folder: plain properties into module/<name in lower case>.xml, "wfsp@@@"
        // entries into the static value mappings of workflow/workflow.xml, and every entry also
        // into system-diagram settings. Workflow files share one cache and are written once at the
        // end, while module files are written on each change.
        if (Tracer.isDebugEnabled())
            Tracer.debug("mergeChangedModulePropertiesBeforeDeploy(...)");
        if(workflowDeployList==null) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("workflowDeployList is null, nothing to do ...");
        	return;
        }

        // Workflow XML files are cached here, so that the same workflow XML file is loaded only once.
        RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer = new RemoteSystemWorkflowXMLDocumentsContainer();
        
        // Iterate over source workflows
        Enumeration<String> wfKeys = workflowDeployList.keys();
        while (wfKeys.hasMoreElements()) {
            String workflowName = wfKeys.nextElement();
            if (Tracer.isDebugEnabled())
                Tracer.debug("Merge: workflowName=" + workflowName);
            Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = workflowDeployList
                    .get(workflowName);
            // Iterate over source modules
            Enumeration<String> moduleKeys = wfModuleDeployList.keys();
            while (moduleKeys.hasMoreElements()) {

                String moduleNameAndId = moduleKeys.nextElement();
                // Keys have the form "name(id)" and are split at the last "(" and last ")"; a key
                // without "(" gets id "0", matching the "(0)" keys of module deployments. Example:
                // "Mapper(12)" gives "Mapper" and "12".
                String moduleId = "0";
                String moduleName;
                int index = moduleNameAndId.lastIndexOf("(");
                // The key may hold the module name and the module id together
                // in the form "name(id)"; split them here.
                if (index!=-1){
                    moduleName = moduleNameAndId.substring(0,index);
                    int index2 = moduleNameAndId.lastIndexOf(")");
                    if(index2!=-1){
                        moduleId = moduleNameAndId.substring(index+1,index2);
                    }
                }else{
                    moduleName = moduleNameAndId;
                }
                if (Tracer.isDebugEnabled())
                    Tracer.debug("Merge: moduleName=" + moduleName + ", moduleId=" + moduleId);
                Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = wfModuleDeployList
                        .get(moduleNameAndId);
                // Iterate over changed module property source value
                Enumeration<String> propertyKeys = propertyDeployList.keys();
                while (propertyKeys.hasMoreElements()) {
                    String propertyName = propertyKeys.nextElement();
                    if (Tracer.isDebugEnabled())
                        Tracer.debug("Merge: propertyName=" + propertyName);
                    Hashtable<String, ModuleVariableDeploymentData> propertyValueList = propertyDeployList
                            .get(propertyName);
                    Enumeration<String> propertyValueKeys = propertyValueList.keys();
                    // Iterate over module property remote values
                    while (propertyValueKeys.hasMoreElements()) {
                        String remoteSystemName = propertyValueKeys.nextElement();
                        String remotePropertyValue = propertyValueList.get(remoteSystemName).getValue();
                        // An import-with-deployment system maps to the "import" folder, as in the
                        // other methods.
                        if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
                            // Special case for deployment & import -> use dir "import" in this case
                            remoteSystemName = "import";
                        }
                        if (Tracer.isDebugEnabled()){
                        	// avoid password cleartext trace messages!
                        	String propertyValueForTrace = remotePropertyValue;
                        	// Password values appear in the trace only in masked form.
                        	if("Password".equalsIgnoreCase(propertyName)) {
                        		propertyValueForTrace = StringUtil.getPasswordFormatForTrace(remotePropertyValue);
                        	}
                            Tracer.debug("Merge: workflowName=" + workflowName + ", moduleName=" + moduleName
                                    + ", propertyName=" + propertyName + ", remoteSystemName=" + remoteSystemName
                                    + ", remotePropertyValue=" + propertyValueForTrace);
                        }
                        String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
                        // Check if changed property value has to be merged to module XML or is
                        // from a WF-SP, which is no module property
                        if (!propertyName.startsWith("wfsp@@@")) {
                            // Merge module property value -> Adapt module property value
                            // in module XML of remote system
                            String moduleFilePath = workingDirectory + File.separator + remoteSystemNameFileDir
                                    + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml";
                            // The module file name is the module name in lower case; a missing
                            // file is only traced.
                            File moduleFile = new File(moduleFilePath);
                            if (moduleFile.exists()) {
                                // A property not yet in the target file is added, so the target
                                // ends up with the chosen value either way.
                                IBISPropertyHandler remotePH = new IBISPropertyHandler(moduleFile);
                                IBISProperty property = remotePH.get(propertyName);
                                if (property != null)
                                    property.setValue(remotePropertyValue);
                                else
                                    remotePH.setProperty(propertyName, remotePropertyValue);
                                // Each property is saved at once, so several properties for the
                                // same module rewrite the file several times.
                                remotePH.save();
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug("remotePropertyValue changed");
                            } else {
                                if (Tracer.isDebugEnabled())
                                    Tracer.debug(moduleName.toLowerCase() + ".xml not found ???");
                            }

                        } else {
                            // Changed property value from a WF-SP -> adapt workflow XML with search and replace
                            // for correct variable mapping -> only for static values
                            String wfspName;
                            // "wfsp@@@" has 7 characters, so "wfsp@@@Amount" yields the variable
                            // name "Amount".
                            if (propertyName.startsWith("wfsp@@@"))
                                wfspName = propertyName.substring(7,propertyName.length());
                            else
                                wfspName = propertyName;
                            
                            // Module property for WF-SP is changed here. But this is no real module property.
                            // Use this only to search in workflow XML of remote system and change the static
                            // mappings to remote distribution system
                            if (Tracer.isDebugEnabled()) 
                                Tracer.debug("Merging for WF-SP ...");
                            // A null value skips the mapping update but still reaches the
                            // system-diagram merge below.
                            if ( remotePropertyValue!=null )
                                searchAndReplaceStaticValueVarMappingInRemoteWorkflow(remoteSystemNameFileDir, workingDirectory, 
                                        remoteWFDocsContainer, workflowName, moduleName, moduleId, wfspName, remotePropertyValue);
                        }
                        // Merge system diagram properties       
                        mergeSystemDiagramProperties(workingDirectory + File.separator + remoteSystemNameFileDir, 
                                workflowName, moduleName, moduleId, propertyName, remotePropertyValue, remoteWFDocsContainer);
                    }
                }
            }
        }
        
        // Finally save all changed workflow XML files
        for ( RemoteSystemWorkflowXMLDocument remoteSystemWorkflowXMLDocument : remoteWFDocsContainer.getAllWorkflowXMLDocuments() )
        {
            remoteSystemWorkflowXMLDocument.saveDocumentIfNeeded();
        }
    }

    /**
     * Writes one chosen value into the settings of a system-diagram workflow in a system folder.
     * It finds the workflow named wName with type "systemdiagram" and the module with the same
     * name and id, then sets a ResourceSettings child whose name equals propertyName, or, under
     * PartnerManagementSettings, the property of the referenced workflow of the partner whose
     * "id/name" matches. Password-typed values are ciphered before they are stored. The cached
     * tree is edited in place and only flagged as changed, so the caller's final save writes it.
     */
    @SuppressWarnings("unchecked")
    private static void mergeSystemDiagramProperties(String remoteDirPath, String wName, 
            String deploymoduleName, String deploymentModuleId, 
            String propertyName,String remotePropertyValue, 
            RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer) throws VelnonexException {
        Document wfDocument = null;
        boolean updateDocument = false;
        //Merge data into workflow.xml
        String wfFileName = remoteDirPath+File.separator+"workflow"+File.separator+"workflow.xml";
        if(new File(wfFileName).exists()){
            wfDocument = remoteWFDocsContainer.getWorkflowXMLDocument(wfFileName).getWorkflowDocument();
            String xpath = "/IBISWorkflow/Workflows/WorkflowGroup/Workflow";
            List<? extends Node> wfList = wfDocument.createXPath(xpath).selectNodes(wfDocument);
            for(Node nWfList : wfList){
                String workflowName = ((Element)nWfList).element("WorkflowName").getText();
                // Only workflows with workflowType "systemdiagram" and exactly the name wName are
                // edited.
                String workflowType = ((Element)nWfList).attributeValue("workflowType");
                if("systemdiagram".equals(workflowType) && wName.equals(workflowName)){
                    List<Element> wfModuleList = ((Element)nWfList).elements("WorkflowModule");
                    for (Element aWfModuleList : wfModuleList) {
                        Element moduleNode = aWfModuleList;
                        String moduleName = moduleNode.element("ModuleName") != null ? 
                                moduleNode.element("ModuleName").getText() : "";
                        String moduleId = moduleNode.element("ModuleId").getText();
                        if (deploymoduleName.equals(moduleName) && deploymentModuleId.equals(moduleId)) {
                            Element propertiesNode = moduleNode.element("Properties");
                            if (propertiesNode != null) {
                                Iterator<Element> propertiesNodeIterator = propertiesNode.elementIterator();
                                while (propertiesNodeIterator.hasNext()) {
                                    Element propertyNode = propertiesNodeIterator.next();
                                    if ("ResourceSettings".equals(propertyNode.attributeValue("name"))){
                                        //fetch the "ResourceSettings" properties and change its values
                                        Iterator<Element> resourceProperties = propertyNode.elementIterator();
                                        while(resourceProperties.hasNext()){
                                            Element resourceProperty = resourceProperties.next();
                                            if(resourceProperty!= null){
                                                if(resourceProperty.attributeValue("name").equals(propertyName)){
                                                 // Check for password property to cipher password
                                                    if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                                        // The table holds deciphered values, so a password
                                                        // is ciphered again before it is stored.
                                                        resourceProperty.setText(PropertyHelper.cipherPassword(remotePropertyValue));
                                                    } else {
                                                        resourceProperty.setText(remotePropertyValue);
                                                    }
                                                    updateDocument = true;
                                                }
                                            }
                                        }
                                    } else if("PartnerManagementSettings".equals(propertyNode.attributeValue("name"))){
                                        // fetch the "partnermanagementsettings" properties and change its value
                                        HashMap<String,String> referencableTWFsMap = new HashMap<String, String>();
                                        Iterator<Element> partnerManagementProperties = propertyNode.elementIterator();
                                        // A partner key holds four parts; for example
                                        // "7/PartnerA", "Order", "3" and "Url" give property
                                        // "Url", referenced workflow "Order@@@combined@@@3" and
                                        // partner "7/PartnerA".
                                        String[] propertyArray = propertyName.split("@@@combined@@@");
                                        String newPropertyName = propertyArray[3];
                                        String sourceReferencedTWFName = propertyArray[1]+"@@@combined@@@"+propertyArray[2];
                                        String id_name = propertyArray[0];
                                        while(partnerManagementProperties.hasNext()){
                                            Element partnerManagementProperty = partnerManagementProperties.next();
                                            if("ReferencableTWFs".equals(partnerManagementProperty.attributeValue("name"))){
                                                Iterator<Element> referencableTWFs = partnerManagementProperty.elementIterator();
                                                while(referencableTWFs.hasNext()){
                                                    Element referencableTWF = referencableTWFs.next();
                                                    String referencableTWFId = referencableTWF.attributeValue("id");
                                                    // The map links each referencable workflow id to
                                                    // "name@@@combined@@@moduleId", the same form as the
                                                    // middle of a partner key.
                                                    String referencableTWFName = referencableTWF.attributeValue("name")+"@@@combined@@@"+referencableTWF.attributeValue("moduleId");
                                                    referencableTWFsMap.put(referencableTWFId,referencableTWFName);
                                                }
                                            } else if("Partners".equals(partnerManagementProperty.attributeValue("name"))){
                                                Iterator<Element> partner = partnerManagementProperty.elementIterator();
                                                while(partner.hasNext()){
                                                    Element singlePartner = partner.next();
                                                    if("Partner".equals(singlePartner.attributeValue("name"))){
                                                        Iterator<Element> fields = singlePartner.elementIterator();
                                                        String idNew = null;
                                                        String nameNew = null;
                                                        while(fields.hasNext()){
                                                            Element singleField = fields.next();
                                                            if("Fields".equals(singleField.attributeValue("name"))){
                                                                Iterator<Element> fieldValues = singleField.elementIterator();
                                                                while(fieldValues.hasNext()){
                                                                    Element fieldValue = fieldValues.next();
                                                                    if("Id".equals(fieldValue.attributeValue("name"))){
                                                                        // After an Id field the next element is taken at
                                                                        // once and checked as the Name field, so the two are
                                                                        // read as neighbours in that order.
                                                                        idNew = fieldValue.getText();
                                                                        fieldValue = fieldValues.next();
                                                                    }
                                                                    if("Name".equals(fieldValue.attributeValue("name"))){
                                                                        nameNew = fieldValue.getText();
                                                                    }                                                                
                                                                }
                                                            } else if("ReferencedTWFs".equals(singleField.attributeValue("name"))){
                                                                // Partner fields are read before the ReferencedTWFs
                                                                // element of the same partner, since idNew and
                                                                // nameNew are compared as they stand when that
                                                                // element is reached.
                                                                if(id_name.equals(idNew+"/"+nameNew)){
                                                                    Iterator<Element> fieldValues = singleField.elementIterator();
                                                                    while(fieldValues.hasNext()){
                                                                        Element referencedTWF = fieldValues.next();
                                                                        if("ReferencedTWF".equals(referencedTWF.attributeValue("name"))){
                                                                            String referencedTWFNameRemote = referencableTWFsMap.get(referencedTWF.attributeValue("referencableTWFId"));
                                                                            if(sourceReferencedTWFName.equals(referencedTWFNameRemote)){
                                                                                Iterator<Element> properties = referencedTWF.elementIterator();
                                                                                while(properties.hasNext()){
                                                                                    Element protocolProperty = properties.next();
                                                                                    Iterator<Element> Property = protocolProperty.elementIterator();
                                                                                    while(Property.hasNext()){
                                                                                        Element resourceProperty = Property.next();
                                                                                        if(resourceProperty!= null){
                                                                                            if(resourceProperty.attributeValue("name").equals(newPropertyName)){
                                                                                                // Check for password property to cipher password
                                                                                                if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                                                                                    resourceProperty.setText(PropertyHelper.cipherPassword(remotePropertyValue));
                                                                                                } else {
                                                                                                    resourceProperty.setText(remotePropertyValue);
                                                                                                }
                                                                                                updateDocument = true;
                                                                                            }
                                                                                        }
                                                                                    }                                                                            
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }                                    
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The cache hands back the same object whose tree was edited above.
        if(updateDocument)
            remoteWFDocsContainer.getWorkflowXMLDocument(wfFileName).setDocumentChanged(true);
    }

    /**
     * createDirectory:
     * true - create and get the directory where the user specific deployment data is stored
     * false - get the root directory for the deployment data
     */
    private String getDeployWorkingDirectory(String userName,boolean createDirectory, String tempPath){
        
        // Example: with temp directory "/tmp/ibis", tempPath "temp42" and user "user1", true
        // creates and returns "/tmp/ibis/temp42/user1/deploy", and false returns
        // "/tmp/ibis/temp42".
        String tempDeployPath = IBISController.getIBISTempDirectory()+File.separator+tempPath;
        String userDirName = IBISController.getIBISTempDirectory()+File.separator+tempPath + File.separator+userName;
        
    	if(createDirectory) {
    	    // Each level is created in order, temp folder, user folder, deploy folder, since each
    	    // call names an existing parent and one child.
    	    myEngine.createWorkingDirectory(IBISController.getIBISTempDirectory(), tempPath);
    		myEngine.createWorkingDirectory(tempDeployPath, userName);
    		myEngine.createWorkingDirectory(userDirName, "deploy");
    		return userDirName+File.separator+"deploy";
    	} else {
    	    return tempDeployPath;
    	}
    }

    /**
     * Search for the module entry in the workflow.xml file of the remote system and change the static mapping value
     * 
     * @param remoteSystemName              Directory name of the remote system
     * @param workingDirectory              Working Directory used to find the XML file
     * @param remoteWFDocsContainer         Cache of the loaded workflow XML documents
     * @param workflowName                  Name of the workflow using the module
     * @param moduleName                    Name of the module (to be deployed)
     * @param moduleId                      Id of the module instance in the workflow
     * @param varMappingTargetVariableName  Variable name
     * @param newStaticValue                New Variable Mapping static value
     * 
     * @throws Exception
     */
    private static void searchAndReplaceStaticValueVarMappingInRemoteWorkflow(String remoteSystemName, String workingDirectory, RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, 
                   String workflowName, String moduleName, String moduleId, String varMappingTargetVariableName, String newStaticValue) throws Exception {
        // Loads or reuses the system's workflow.xml through the cache, hands it to
        // searchAndReplaceStaticValueVarMappingInWFDoc and flags it as changed when that reports a
        // replacement; the write happens when the caller later saves all cached documents.
        if (Tracer.isDebugEnabled())
            Tracer.debug("searchAndReplaceStaticValueVarMappingInRemoteWorkflow(remoteSystemName=" + remoteSystemName + ", moduleName=" + moduleName
                    + ", moduleId=" + moduleId + " ...  , newStaticValue=" + newStaticValue + ")");
        
        String workflowXMLFileName = workingDirectory + File.separator + remoteSystemName + File.separator + "workflow"
                + File.separator + "workflow.xml";
        // The cache returns null when the file does not exist, so systems without a workflow
        // export are skipped.
        RemoteSystemWorkflowXMLDocument remoteWorkflowXMLDoc = remoteWFDocsContainer.getWorkflowXMLDocument(workflowXMLFileName);
        
        if ( remoteWorkflowXMLDoc == null )
        {
            Tracer.debug("searchAndReplaceStaticValueVarMappingInRemoteWorkflow: workflow xml file not found: " + workflowXMLFileName);
            return;
        }
        
        boolean documentChanged = searchAndReplaceStaticValueVarMappingInWFDoc(remoteWorkflowXMLDoc.getWorkflowDocument(), workflowName, moduleName, moduleId, varMappingTargetVariableName, newStaticValue);
                
        if ( documentChanged )
        {
            remoteWorkflowXMLDoc.setDocumentChanged(true);
        }
    }

	/**
	 * Replaces the static source value of one variable mapping in a module instance of the named
	 * workflow and returns true on the first replacement. Assignments from a static value to a
	 * variable of that name, in any case, are tried first; otherwise a SystemProperties entry with
	 * a matching Variable is changed if its Value has type "M" and the property name starts with
	 * "DefaultHiddenWSPName" or is "ISModuleInput". Returns false when nothing was changed.
	 */
	private static boolean searchAndReplaceStaticValueVarMappingInWFDoc(final Document workflowDocument,
			final String workflowName, final String moduleName, final String moduleId, final String varMappingTargetVariableName,
			final String newStaticValue) {
		// the workflow name is bound as an XPath variable so that quotes in it cannot break the expression
		XPath wfXPath = workflowDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow[WorkflowName=$workflowName]");
		// String.valueOf turns a null workflow name into the text "null".
		SimpleVariableContext variableContext = new SimpleVariableContext();
		variableContext.setVariableValue("workflowName", String.valueOf(workflowName));
		wfXPath.setVariableContext(variableContext);
		// Every matching workflow is searched until the first replacement.
		List<? extends Node> wfList = wfXPath.selectNodes(workflowDocument);
		for (Node aWfList : wfList) {
			Element workflowNode = (Element) aWfList;
			//now we have to iterate through all modules
			Iterator<Element> wfModuleIterator = workflowNode.elementIterator();
			while (wfModuleIterator.hasNext()) {
				Element moduleElement = wfModuleIterator.next();
				//if it belongs to 'our' module...
				if (isWorkflowModuleElementWithGivenNameAndID(moduleElement, moduleName, moduleId)) {
					Element assignmentsElement = moduleElement.element("Assignments");
					if (assignmentsElement != null) {
						// The Assignments element is turned into a model, the change is made on
						// the model, and the whole element is written back from it.
						I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
						//find static value for the 'varMappingTargetVariableName'
						for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
							if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE
									&& assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE) {
								ToVariable toVariable = (ToVariable) assignment.getTo();
								FromStaticValue fromSV = (FromStaticValue) assignment.getFrom();
								if (toVariable.getName().equalsIgnoreCase(varMappingTargetVariableName)) {
									Tracer.debug("searchAndReplaceStaticValueVarMappingInWFDoc: Assignment with targetVariable '"
											+ varMappingTargetVariableName + "' found, set new source value: " + newStaticValue);

									SAXReader reader = XMLProcessorUtil.getSaxReader();
									// A static value held as an XML structure is replaced by the
									// new text parsed as XML; if parsing fails the old structure
									// stays, yet the assignments are still rebuilt and true is
									// returned.
									if (fromSV.getElementValue() != null) {
										try {
											Document newNodeDocument = reader.read(new StringReader(newStaticValue));
											fromSV.setElementValue(newNodeDocument);
										} catch (DocumentException ex) {
											if (Tracer.isDebugEnabled()) {
												Tracer.debug("Exception during converting String into Document", ex);
											}
										}
									} else {
										// A plain text value is replaced directly.
										fromSV.setTextValue(newStaticValue);
									}
									//delete previous assignments
									assignmentsElement.detach();
									//add the new assignments
									moduleElement.add(assignments.asDom4JElement());

									// The rebuilt Assignments element was appended as the module's
									// last child, so its position among the module's children can
									// change.
									return true;
								}
							}
						}
					}
					//no matching assignment found ... try SystemProperties
					Element wfspListNode = moduleElement.element("SystemProperties");
					if (wfspListNode != null) {
						Iterator<Element> wfspIterator = wfspListNode.elementIterator();
						while (wfspIterator.hasNext()) {
							Element propertyElement = wfspIterator.next();
							if (propertyElement.getName().equalsIgnoreCase("Property")) {
								String modulePropertyName = propertyElement.attributeValue("name");
								Element wfspNameNode = propertyElement.element("Variable");
								Element wfspValueNode = propertyElement.element("Value");
								if ((wfspValueNode != null) && (wfspNameNode != null)
										&& (wfspNameNode.getText().equalsIgnoreCase(varMappingTargetVariableName))) {
									// Only such hidden or input properties carry a static value
									// that may be changed here; any other type or name is left as
									// it is and the search goes on.
									if ("M".equals(wfspValueNode.attributeValue("type"))
											&& (modulePropertyName.startsWith("DefaultHiddenWSPName") || modulePropertyName
													.equals("ISModuleInput"))) {
										Tracer.debug("searchAndReplaceStaticValueVarMappingInWFDoc: varMappingTargetVariableName="
												+ varMappingTargetVariableName + " found, set newStaticValue=" + newStaticValue);
										// The system property value is set in place on the cached
										// tree.
										wfspValueNode.setText(newStaticValue);
										return true;
									}
									Tracer.warn("Attempt to set source value for a SystemPropertyMapping that has no static value source (PropertyName:'"
											+ modulePropertyName + "', Value to be set:'" + newStaticValue + "').");
								}
							}
						}
					}
				}
			}
		}
		return false;

	}

	/**
	 * Finds the value a target system currently uses for one variable mapping in a module
	 * instance, read from the cached workflow.xml of that system's folder. A static assignment to
	 * the variable is returned when it occurs exactly once; XML structures are serialized and
	 * marked unmasked, text values keep their masked flag. Without a unique assignment, a
	 * SystemProperties entry with a matching Variable and a Value is returned unmasked. Returns
	 * null when the file is missing or nothing matches.
	 */
	private static ModuleVariableDeploymentData searchStaticValueVarMappingInRemoteWorkflow(final String userName,
			final String remoteSystemName, final String workingDirectory,
			final RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, final String workflowName, final String moduleName,
			final String moduleId, final String varMappingTargetVariableName, final String remoteUserOrUsergroupName) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow(remoteSystemName=" + remoteSystemName + ", moduleName=" + moduleName
					+ ", moduleId=" + moduleId + ")");
		}
		//find doc in remote system directory to search in
		String workflowXMLFileName = workingDirectory + File.separator + remoteSystemName + File.separator + "workflow"
				+ File.separator + "workflow.xml";
		// The same cache serves the whole preparation, so the file is parsed only once.
		RemoteSystemWorkflowXMLDocument workflowXMLDocument = remoteWFDocsContainer.getWorkflowXMLDocument(workflowXMLFileName);
		if (workflowXMLDocument == null) {
			Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow: workflow xml file not found: " + workflowXMLFileName);
			return null;
		}
		boolean userOrUserGroupContainsSameImportedWF = false;
		boolean workflowNotExistInSystem = false;

		// For the import folder the owner on this server matters: when the workflow exists here
		// under another owner who is a known user or group, each found value gets the "different"
		// marker with the owner details.
		if (null != remoteSystemName && remoteSystemName.equalsIgnoreCase("import")) {
			IBISWorkflowEngine ibisWorkflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
			WorkflowData workflowData = ibisWorkflowEngine.getWorkflowData(workflowName);
			if (workflowData != null) {
				String workflowUser = workflowData.getUser();
				if (!workflowUser.equalsIgnoreCase(remoteUserOrUsergroupName)) {
					// The check also sets the static owner fields that are read below.
					workflowNotExistInSystem = isImportedWorkflowUserExistsInTarget(workflowUser);
				} else {
					userOrUserGroupContainsSameImportedWF = true;
				}
			}
		}
		Document document = workflowXMLDocument.getWorkflowDocument();
		// the workflow name is bound as an XPath variable so that quotes in it cannot break the expression
		XPath wfXPath = document.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow[WorkflowName=$workflowName]");
		SimpleVariableContext variableContext = new SimpleVariableContext();
		variableContext.setVariableValue("workflowName", String.valueOf(workflowName));
		wfXPath.setVariableContext(variableContext);
		List<? extends Node> wfList = wfXPath.selectNodes(document);
		for (Node aWfList : wfList) {
			Element workflowNode = (Element) aWfList;
			//now we have to iterate through all modules
			Iterator<Element> wfModuleIterator = workflowNode.elementIterator();
			while (wfModuleIterator.hasNext()) {
				Element moduleElement = wfModuleIterator.next();
				//if it belongs to 'our' module...
				if (isWorkflowModuleElementWithGivenNameAndID(moduleElement, moduleName, moduleId)) {
					Element assignmentsElement = moduleElement.element("Assignments");
					if (assignmentsElement != null) {
						String foundStaticValue = null;
						boolean variableIsAssignedTwice = false;
						boolean isMasked = false;
						I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
						//find static value for the 'varMappingTargetVariableName'
						for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
							if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE
									&& assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE
									&& (((ToVariable) assignment.getTo()).getName().equalsIgnoreCase(varMappingTargetVariableName))) {
								// A second static assignment to the same variable makes the value
								// ambiguous; the loop still runs, but the SystemProperties
								// fallback below decides.
								if (foundStaticValue != null) {
									variableIsAssignedTwice = true;
								}
								// XML static values are serialized to text so the table holds text
								// in every case.
								Document staticXmlStructure = ((FromStaticValue) assignment.getFrom()).getElementValue();
								if (null != staticXmlStructure) {
									String stringFromDoc = XmlUtil.serialize(staticXmlStructure);
									foundStaticValue = stringFromDoc;
									isMasked = false;
								} else {
									foundStaticValue = ((FromStaticValue) assignment.getFrom()).getTextValue();
									isMasked = ((FromStaticValue) assignment.getFrom()).isPasswordOrMaskedString();
								}
								// Example: value "100" for a workflow owned by group Sales gives
								// "100@@@different@@@UserGroup@@@Sales"; for a user "user1" in
								// group Sales it gives "100@@@different@@@User@@@user1 [Sales]".
								if (!userOrUserGroupContainsSameImportedWF && workflowNotExistInSystem) {
									foundStaticValue = foundStaticValue + "@@@different@@@" + WORKFLOW_OWNER + "@@@"
											+ WORKFLOW_IN_DIFF_TARGET_GROUP;
								}
							}
						}
						// A unique assignment wins over any SystemProperties entry; an ambiguous
						// one falls through to them.
						if (!variableIsAssignedTwice && foundStaticValue != null) {
							return new ModuleVariableDeploymentData(foundStaticValue, isMasked);
						}
					}

					//no matching assignment found ... try SystemProperties
					Element wfspListNode = moduleElement.element("SystemProperties");
					if (wfspListNode != null) {
						Iterator<Element> wfspIterator = wfspListNode.elementIterator();
						while (wfspIterator.hasNext()) {
							Element propertyElement = wfspIterator.next();
							if (propertyElement.getName().equalsIgnoreCase("Property")) {
								Element wfspNameNode = propertyElement.element("Variable");
								Element wfspValueNode = propertyElement.element("Value");
								if ((wfspValueNode != null) && (wfspNameNode != null)
										&& (wfspNameNode.getText().equalsIgnoreCase(varMappingTargetVariableName))) {
									Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow: varMappingTargetVariableName="
											+ varMappingTargetVariableName + " found, return wfspValue=" + wfspValueNode.getText());
									// SystemProperties values are returned unmasked and without
									// the owner marker.
									return new ModuleVariableDeploymentData(wfspValueNode.getText(), false);
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true when the name is a known user or user group on this server and then sets
	 * WORKFLOW_OWNER and WORKFLOW_IN_DIFF_TARGET_GROUP; for a user the user's group is added in
	 * brackets. When false, both fields keep their earlier values.
	 */
	private static boolean isImportedWorkflowUserExistsInTarget(final String workflowUser) {

		if ((IBISUserEngine.getInstance().getUser(workflowUser) != null)
				|| IBISUserEngine.getInstance().getUserGroup(workflowUser) != null) {
			WORKFLOW_IN_DIFF_TARGET_GROUP = workflowUser;
			if (IBISUserEngine.getInstance().isUserGroup(workflowUser)) {
				WORKFLOW_OWNER = "UserGroup";
			} else {
				WORKFLOW_OWNER = "User";
				WORKFLOW_IN_DIFF_TARGET_GROUP = WORKFLOW_IN_DIFF_TARGET_GROUP + " ["
						+ IBISUserEngine.getInstance().getUser(workflowUser).getUserGroup() + "]";
			}
			return true;
		}
		return false;
	}

	/**
	 * Matches an element named WorkflowModule, in any case, whose ModuleName and ModuleId texts
	 * equal the given ones ignoring case; an element missing either child does not match.
	 */
	private static boolean isWorkflowModuleElementWithGivenNameAndID(final Element moduleElement, final String moduleName,
			final String moduleId) {
		if (moduleElement.getName().equalsIgnoreCase("WorkflowModule")) {
			Element moduleNameElement = moduleElement.element("ModuleName");
			Element moduleIdElement = moduleElement.element("ModuleId");
			if ((moduleNameElement != null) && (moduleIdElement != null)) {
				String moduleNameFromElement = moduleNameElement.getText();
				String moduleIdFromElement = moduleIdElement.getText();
				if (moduleNameFromElement.equalsIgnoreCase(moduleName) && (moduleIdFromElement.equalsIgnoreCase(moduleId))) {
					return true;
				}
			} else if (Tracer.isDebugEnabled()) {
				Tracer.debug("moduleNameElement or moduleIdElement == null, ignore module");
			}
		}
		return false;
	}

	/**
	 * Overwrites the file with the document; an error is logged and not passed on.
	 */
	private static void writeWorkflowXML(final Document document, final String workflowXMLFileName) {
		try (FileOutputStream fos = new FileOutputStream(workflowXMLFileName)) {
			XmlUtil.documentToOutputStream(document, fos);
		} catch (Exception ex) {
			Tracer.error("writeWorkflowXML", ex);
		}
	}

	/**
	 * @param userName the user performing the deployment
	 * @param workingDirectory the deployment working directory
	 * @param remoteSystemList the names of the target systems
	 * @param modulePluginList filled with the plugin (or module type) per module name
	 * @param ibisDeployFileDirName the deploy XML file, or null to use the configured one
	 * @param workflowTypeList filled with the workflow type per workflow name
	 * @param remoteSystemLoginList the logins of the target systems
	 * @return Hashtable with workflows deploy properties (key WF name, value Hashtable with key(module name+id) and modules properties)
	 * @throws Exception
	 */
	private static Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> prepareWorkflowDeployList(String userName, String workingDirectory, List<String> remoteSystemList, Hashtable<String, String> modulePluginList, String ibisDeployFileDirName, Hashtable<String, String> workflowTypeList, List<String> remoteSystemLoginList) throws Exception {
		// Reads module.xml of the local folder, and of each target folder where present, to map
		// module names to plugins, then builds the table from the local workflow/workflow.xml. For
		// system-diagram workflows the ResourceSettings and PartnerManagementSettings values are
		// compared per system; for other workflows static variable mappings and hidden system
		// properties are collected, plus the connector properties named in the deploy XML once per
		// module. Without a local workflow.xml the export is treated as modules only, under the
		// single workflow key "-----".
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("prepareWorkflowDeployList(...)");
		}
		String localWorkingDirectory = workingDirectory + File.separator + "local";

		SAXReader reader = XMLProcessorUtil.getSaxReader();
		Document deployXMLDocument = null;
		// An explicit deploy file is read from disk; otherwise the deploy XML stored in the
		// configuration is parsed from its text.
		if (ibisDeployFileDirName != null) {
			deployXMLDocument = XmlUtil.getDocumentThrowing(ibisDeployFileDirName);
		} else {
			deployXMLDocument = XmlUtil.getDocument(new StringReader(ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getIBISDeployXMLString()));
		}

		DeploymentPluginPropertiesConfigReader deployXmlReader = new DeploymentPluginPropertiesConfigReader();
		// Maps each plugin name to the list of its property names that are system specific.
		Hashtable<String, Vector<String>> pluginDeployList = deployXmlReader.parseDeployXML(deployXMLDocument);

		String mFileName = localWorkingDirectory + File.separator + "module" + File.separator + "module.xml";
		// The local module.xml must exist; a missing file throws and stops the whole preparation.
		FileInputStream mFis = new FileInputStream(mFileName);
		Document mDocument = reader.read(mFis);
		mFis.close();

		List<? extends Node> mModuleList = mDocument.createXPath("/IBISWorkflow/Modules/ModuleGroup/Module").selectNodes(mDocument);
		String moduleName = "";
		String pluginNameFound = "";
		for (Node node : mModuleList) {
			Element moduleNode = (Element) node;
			//pluginName
			Element pluginNameNode = moduleNode.element("PluginName");
			pluginNameFound = pluginNameNode.getText();
			//moduleName
			Element moduleNameNode = moduleNode.element("ModuleName");
			moduleName = moduleNameNode.getText();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Found moduleName=" + moduleName + ", pluginName=" + pluginNameFound);
			}
			// A module name that appears twice keeps the later plugin name.
			modulePluginList.put(moduleName, pluginNameFound);
		}


		Hashtable<String, String> modulePluginListR = null;
		String remoteSystemNameFileDir = "";
		Hashtable<String, Hashtable<String, String>> moduleRemotePluginList = new Hashtable<String, Hashtable<String, String>>();
		// Builds the module-to-plugin map of each target; a target whose module.xml is missing or
		// unreadable gets no map, and the checks below then treat its modules as compatible.
		for (String remoteSystemName : remoteSystemList) {
			if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
				remoteSystemName = "import";
			}
			if (!remoteSystemName.equalsIgnoreCase("local")) {
				try {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("moduleRemotePluginList: remoteSystemName=" + remoteSystemName);
					}
					modulePluginListR = new Hashtable<String, String>();

					String remoteWorkingDirectoryR = workingDirectory + File.separator + remoteSystemName;
					String mFileNameR = remoteWorkingDirectoryR + File.separator + "module" + File.separator + "module.xml";
					FileInputStream mFisR = new FileInputStream(mFileNameR);
					Document mDocumentR = reader.read(mFisR);
					mFisR.close();

					List<? extends Node> mModuleListR = mDocumentR.createXPath("/IBISWorkflow/Modules/ModuleGroup/Module").selectNodes(mDocumentR);
					for (Node node : mModuleListR) {
						Element moduleNode = (Element) node;
						//pluginName
						Element pluginNameNode = moduleNode.element("PluginName");
						pluginNameFound = pluginNameNode.getText();
						//moduleName
						Element moduleNameNode = moduleNode.element("ModuleName");
						moduleName = moduleNameNode.getText();
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("moduleRemotePluginList: found remote moduleName=" + moduleName + ", pluginName=" + pluginNameFound);
						}
						modulePluginListR.put(moduleName, pluginNameFound);
					}
					moduleRemotePluginList.put(remoteSystemName, modulePluginListR);
				} catch (Exception ex) {
					Tracer.debug("Exception during moduleRemotePluginList generation ignored ", ex);
				}
			}

		}


		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>>();

		String wfFileName = localWorkingDirectory + File.separator + "workflow" + File.separator + "workflow.xml";
		// A local workflow.xml marks a workflow export; without it every module in module.xml is
		// handled as a module deployment.
		if (new File(wfFileName).exists()) {
			// One cache for the whole preparation, so each target workflow.xml is parsed once
			// however many modules look into it.
			final RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer = new RemoteSystemWorkflowXMLDocumentsContainer();

			if (Tracer.isDebugEnabled()) {
				Tracer.debug("prepareWorkflowDeployList: workflow deployment");
			}

			FileInputStream wfFis = new FileInputStream(wfFileName);
			Document wfDocument = reader.read(wfFis);
			wfFis.close();

			String workflowName = "";
			String workflowType = "";
			// Connector properties depend only on the module, so they are collected for the first
			// workflow that uses a module and skipped for later ones.
			Hashtable<String, String> alreadyProcesedModules = new Hashtable<String, String>();
			List<? extends Node> wfList = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
			for (Node nWfList : wfList) {
				Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>();
				//WorkflowName
				workflowName = ((Element) nWfList).element("WorkflowName").getText();
				//WorkflowType
				workflowType = ((Element) nWfList).attributeValue("workflowType");
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Found workflowName=" + workflowName);
				}
				// Only direct WorkflowModule children of a workflow are handled as module
				// instances.
				List<Element> wfModuleList = ((Element) nWfList).elements("WorkflowModule");
				for (Element aWfModuleList : wfModuleList) {
					Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = new Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>();
					Element moduleNode = aWfModuleList;
					//moduleName
					Element moduleNameNode = moduleNode.element("ModuleName");
					//moduleId
					Element moduleIdNode = moduleNode.element("ModuleId");
					moduleName = "";
					if (moduleNameNode != null) {
						moduleName = moduleNameNode.getText();
					}
					// ModuleId is read without a null check, so each WorkflowModule needs one.
					String moduleId = moduleIdNode.getText();

					if ("systemdiagram".equals(workflowType)) {
						Element propertiesNode = moduleNode.element("Properties");
						if(propertiesNode != null) {
							Iterator<Element> proprtiesNodeIterator = propertiesNode.elementIterator();
							while (proprtiesNodeIterator.hasNext()) {
								Element propertyNode = proprtiesNodeIterator.next();
								if ("ResourceSettings".equals(propertyNode.attributeValue("name"))) {
									Iterator<Element> resourceProperties = propertyNode.elementIterator();
									while (resourceProperties.hasNext()) {
										// One map per setting: "local" holds this server's value,
										// and each target with a value gets its own entry.
										Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
										Element resourceProperty = resourceProperties.next();
										// Password settings are deciphered so the table holds
										// plain values, and the encrypted attribute becomes the
										// data's flag.
										if("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
											boolean isEncrypted = Boolean.parseBoolean(resourceProperty.attributeValue("encrypted"));
											resourcePropertiesList.put("local", new ModuleVariableDeploymentData(PropertyHelper.decipherPassword(resourceProperty.getText()), isEncrypted));
										} else {
											resourcePropertiesList.put("local", new ModuleVariableDeploymentData(resourceProperty.getText(), false));
										}
										for (int y = 0; y < remoteSystemList.size(); y++) {
											String remoteSystemName = remoteSystemList.get(y);
											if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
												remoteSystemName = "import";
											}
											if (!remoteSystemName.equalsIgnoreCase("local")) {
												remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

												boolean remoteModuleOK = true;
												modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
												if (modulePluginListR != null) {
													pluginNameFound = modulePluginListR.get(moduleName);
													if (pluginNameFound != null) {
														// A target whose module of this name belongs to a
														// plugin other than the module name is skipped, so
														// its settings are not offered.
														if (!moduleName.equalsIgnoreCase(pluginNameFound)) {
															remoteModuleOK = false;
															if (Tracer.isDebugEnabled()) {
																Tracer.debug("Remote module is another plugin, ignore module properties");
															}
														}
													}
												}
												if (remoteModuleOK) {
													String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "workflow" + File.separator + "workflow.xml";
													if (new File(remoteModuleFileDirName).exists()) {
														// getRemotePropertyValue parses the target file
														// again on each call rather than using the cache.
														ModuleVariableDeploymentData remotePropertyValue = getRemotePropertyValue(remoteModuleFileDirName, resourceProperty.attributeValue("name"), moduleName, moduleId);
														// Targets without the setting get no entry, so the
														// local value stays the only one.
														if (remotePropertyValue.getValue() != null) {
															resourcePropertiesList.put(remoteSystemName, remotePropertyValue);
														}
													} else {
														if (Tracer.isDebugEnabled()) {
															Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
														}
													}
												}
											}
										}
										// A later setting with the same name in this instance
										// replaces the earlier entry.
										propertyDeployList.put(resourceProperty.attributeValue("name"), resourcePropertiesList);
									}

								} else if ("PartnerManagementSettings".equals(propertyNode.attributeValue("name"))) {
									HashMap<String, String> referencableTWFsMap = new HashMap<String, String>();
									Iterator<Element> partnerManagementProperties = propertyNode.elementIterator();
									while (partnerManagementProperties.hasNext()) {
										Element partnerManagementProperty = partnerManagementProperties.next();
										if ("ReferencableTWFs".equals(partnerManagementProperty.attributeValue("name"))) {
											Iterator<Element> referencableTWFs = partnerManagementProperty.elementIterator();
											while (referencableTWFs.hasNext()) {
												Element referencableTWF = referencableTWFs.next();
												String referencableTWFId = referencableTWF.attributeValue("id");
												String referencableTWFName = referencableTWF.attributeValue("name") + "@@@combined@@@" + referencableTWF.attributeValue("moduleId");
												referencableTWFsMap.put(referencableTWFId, referencableTWFName);
											}
										} else if ("Partners".equals(partnerManagementProperty.attributeValue("name")) && referencableTWFsMap.size() > 0) {
											Iterator<Element> partner = partnerManagementProperty.elementIterator();
											while (partner.hasNext()) {
												Element singlePartner = partner.next();
												if ("Partner".equals(singlePartner.attributeValue("name"))) {
													Iterator<Element> fields = singlePartner.elementIterator();
													String id = null;
													String name = null;
													while (fields.hasNext()) {
														Element singleField = fields.next();
														if ("Fields".equals(singleField.attributeValue("name"))) {
															Iterator<Element> fieldValues = singleField.elementIterator();
															while (fieldValues.hasNext()) {
																Element fieldValue = fieldValues.next();
																if ("Id".equals(fieldValue.attributeValue("name"))) {
																	id = fieldValue.getText();
																	fieldValue = fieldValues.next();
																}
																if ("Name".equals(fieldValue.attributeValue("name"))) {
																	name = fieldValue.getText();
																}
															}
														} else if ("ReferencedTWFs".equals(singleField.attributeValue("name"))) {
															Iterator<Element> fieldValues = singleField.elementIterator();
															while (fieldValues.hasNext()) {
																Element referencedTWF = fieldValues.next();
																if ("ReferencedTWF".equals(referencedTWF.attributeValue("name"))) {
																	// The referenced workflow is named through the map
																	// as "name@@@combined@@@moduleId"; an unknown id
																	// gives null, which then appears as "null" in the
																	// key.
																	String referencedTWFName = referencableTWFsMap.get(referencedTWF.attributeValue("referencableTWFId"));
																	Iterator<Element> properties = referencedTWF.elementIterator();
																	while (properties.hasNext()) {
																		Element protocolProperty = properties.next();
																		Iterator<Element> property = protocolProperty.elementIterator();
																		while (property.hasNext()) {
																			Element resourceProperty = property.next();
																			Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
																			// Password handling matches ResourceSettings: the
																			// deciphered value plus the encrypted flag.
																			if("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
																				boolean isEncrypted = Boolean.parseBoolean(resourceProperty.attributeValue("encrypted"));
																				resourcePropertiesList.put("local", new ModuleVariableDeploymentData(PropertyHelper.decipherPassword(resourceProperty.getText()), isEncrypted));
																			} else {
																				resourcePropertiesList.put("local", new ModuleVariableDeploymentData(resourceProperty.getText(), false));
																			}
																			for (int y = 0; y < remoteSystemList.size(); y++) {
																				String remoteSystemName = remoteSystemList.get(y);
																				if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
																					remoteSystemName = "import";
																				}
																				if (!remoteSystemName.equalsIgnoreCase("local")) {
																					remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

																					boolean remoteModuleOK = true;
																					modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
																					if (modulePluginListR != null) {
																						pluginNameFound = modulePluginList.get(moduleName);
																						if (pluginNameFound != null) {
																							if (!moduleName.equalsIgnoreCase(pluginNameFound)) {
																								remoteModuleOK = false;
																								if (Tracer.isDebugEnabled()) {
																									Tracer.debug("Remote module is another plugin, ignore module properties");
																								}
																							}
																						}
																					}
																					if (remoteModuleOK) {
																						String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "workflow" + File.separator + "workflow.xml";
																						if (new File(remoteModuleFileDirName).exists()) {
																							// Example: partner "7/PartnerA", referenced workflow
																							// "Order@@@combined@@@3" and property "Url" form
																							// "7/PartnerA@@@combined@@@Order@@@combined@@@3@@@combined@@@Url",
																							// which mergeSystemDiagramProperties and
																							// getRemotePropertyValue split into four parts
																							// again.
																							ModuleVariableDeploymentData remotePropertyValue = getRemotePropertyValue(remoteModuleFileDirName, id + "/" + name + "@@@combined@@@" + referencedTWFName + "@@@combined@@@" + resourceProperty.attributeValue("name"), moduleName, moduleId);
																							if (remotePropertyValue.getValue() != null) {
																								resourcePropertiesList.put(remoteSystemName, remotePropertyValue);
																							}
																						} else {
																							if (Tracer.isDebugEnabled()) {
																								Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
																							}
																						}
																					}
																				}
																			}
																			propertyDeployList.put(id + "/" + name + "@@@combined@@@" + referencedTWFName + "@@@combined@@@" + resourceProperty.attributeValue("name"), resourcePropertiesList);
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}

							}
						} else {
							// A system-diagram module without Properties takes all settings from
							// each target, each entry with an empty local value.
							for (int y = 0; y < remoteSystemList.size(); y++) {
								String remoteSystemName = remoteSystemList.get(y);
								if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
									remoteSystemName = "import";
								}
								if (!remoteSystemName.equalsIgnoreCase("local")) {
									remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
									String remoteModuleFileDirName = workingDirectory + File.separator +
											remoteSystemNameFileDir + File.separator + "workflow" +
											File.separator + "workflow.xml";
									// Every target folder reached here must hold
									// workflow/workflow.xml, since the file is opened without an
									// existence check and a missing one throws.
									getAllRemoteProperties(remoteModuleFileDirName, moduleName, moduleId, remoteSystemName, propertyDeployList);
								}
							}
						}

						// For system-diagram modules the plugin entry is replaced by the
						// moduleType attribute of the workflow module.
						modulePluginList.put(moduleName, moduleNode.attributeValue("moduleType"));
					} else {
						// For other workflows each module instance contributes its static variable
						// mappings; both calls add to the property map of this instance.
						preprocessVariableForDeployment(userName, moduleNode, workflowName, remoteSystemList, workingDirectory, remoteWFDocsContainer, moduleName, moduleId, propertyDeployList, remoteSystemLoginList);

						// The module name is marked here so that later instances of the same
						// module skip the connector step.
						if (alreadyProcesedModules.get(moduleName) == null) {
							alreadyProcesedModules.put(moduleName, "");
							preprocessSystemConnectorForDeployment(modulePluginList, moduleName, workflowName, pluginDeployList, localWorkingDirectory, remoteSystemList, moduleRemotePluginList, workingDirectory, propertyDeployList);
						}
					}
					if (!propertyDeployList.isEmpty()) {
						// Only module instances with at least one collected value appear, under
						// the "name(id)" key that the merge splits again.
						wfModuleDeployList.put(moduleName + "(" + moduleId + ")", propertyDeployList);
					}
				}
				// Workflows without any value are left out of the table but still get a type entry
				// below.
				if (!wfModuleDeployList.isEmpty()) {
					workflowDeployList.put(workflowName, wfModuleDeployList);
				} else {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("wfModuleDeployList.size()==0, no properties for merging found ...");
					}
				}
				workflowTypeList.put(workflowName, workflowType);
			}
		} else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("prepareWorkflowDeployList: module deployment");
			}

			Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>> wfModuleDeployList = new Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>();
			for (Node aMModuleList : mModuleList) {
				Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList = new Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>();
				Element moduleNode = (Element) aMModuleList;
				//moduleName
				Element moduleNameNode = moduleNode.element("ModuleName");
				moduleName = "";
				if (moduleNameNode != null) {
					moduleName = moduleNameNode.getText();
				}

				// Module deployments have no instances, so connector properties are keyed
				// "name(0)" under the workflow "-----".
				preprocessSystemConnectorForDeployment(modulePluginList, moduleName, "-----", pluginDeployList, localWorkingDirectory, remoteSystemList, moduleRemotePluginList, workingDirectory, propertyDeployList);
				if (!propertyDeployList.isEmpty()) {
					wfModuleDeployList.put(moduleName + "(0)", propertyDeployList);
				}
			}
			if (!wfModuleDeployList.isEmpty()) {
				// The "-----" key tells deployWorkflow that modules are deployed.
				workflowDeployList.put("-----", wfModuleDeployList);
			} else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("wfModuleDeployList.size()==0, no properties for merging found ...");
				}
			}
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("prepareWorkflowDeployList: return workflowDeployList.size()=" + workflowDeployList.size());
		}
		return workflowDeployList;
	}

	/**
	 * Looks in a target's workflow.xml for the value of one setting in the module instance with
	 * the given name and id, in any workflow of the file. A plain name matches a ResourceSettings
	 * child; a four-part partner key matches a property of the referenced workflow of that partner
	 * under PartnerManagementSettings. Passwords are deciphered and take the encrypted attribute
	 * as flag. When several match the last one wins; with none the value is null and the flag
	 * false.
	 */
	private static ModuleVariableDeploymentData getRemotePropertyValue(String wfFileName, String propertyName, String moduleName, String moduleId)
		throws Exception
	{
		Element wfPropertyList;
		String importModuleName;
		Element wfModuleList;
		String workflowName;
		Element wfList;

		String remotePropertyValue = null;
		boolean isEncrypted = false;
		SAXReader reader = XMLProcessorUtil.getSaxReader();
		FileInputStream wfFis = new FileInputStream(wfFileName);

		Document wfDocument = reader.read(wfFis);
		wfFis.close();
		List<? extends Node> wfList2 = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
		for (Node aWfList2 : wfList2) {
			wfList = (Element) aWfList2;
			workflowName = wfList.element("WorkflowName").getText();
			if (Tracer.isDebugEnabled())
				Tracer.debug("Found workflowName=" + workflowName);
			List<Element> wfModuleList2 = wfList.elements("WorkflowModule");
			for (Element aWfModuleList2 : wfModuleList2) {
				wfModuleList = aWfModuleList2;
				importModuleName = wfModuleList.element("ModuleName") != null ? wfModuleList.element("ModuleName").getText() : "";
				// The module name is compared ignoring case, the id exactly.
				if (moduleName.equalsIgnoreCase(importModuleName) && moduleId.equals(wfModuleList.element("ModuleId").getText())) {
					wfPropertyList = wfModuleList.element("Properties");
					if (wfPropertyList != null) {

						for (Iterator<Element> i = wfPropertyList.elementIterator(); i.hasNext();) {

							Element wfProperty = i.next();

							if ("ResourceSettings".equals(wfProperty.attributeValue("name"))) {
								for (Iterator<Element> resourceProperties = wfProperty.elementIterator(); resourceProperties.hasNext();) {
									Element resourceProperty = resourceProperties.next();
									// If a name repeats, the last matching child wins.
									if (resourceProperty.attributeValue("name").equals(propertyName)) {
                                        if ("Password".equalsIgnoreCase(resourceProperty.attributeValue("type"))) {
                                            isEncrypted = Boolean.valueOf(
                                                    resourceProperty.attributeValue("encrypted")).booleanValue();
                                            remotePropertyValue = PropertyHelper.decipherPassword(resourceProperty.getText());
                                        }
                                        else
                                        	remotePropertyValue = resourceProperty.getText();
                                    }
								}

							} else if ("PartnerManagementSettings".equals(wfProperty.attributeValue("name"))) {
								HashMap<String, String> referencableTWFsMap = new HashMap<String, String>();

								Iterator<Element> partnerManagementProperties = wfProperty
										.elementIterator();
								// Parts in order: partner "id/name", referenced workflow name, its
								// module id, property name, as prepareWorkflowDeployList builds
								// them.
								String[] propertyArray = propertyName.split("@@@combined@@@");
								String newPropertyName = propertyArray[3];
								String sourceReferencedTWFName = propertyArray[1] + "@@@combined@@@" + propertyArray[2];
								String id_name = propertyArray[0];

								while (partnerManagementProperties.hasNext()) {
									Element partnerManagementProperty = partnerManagementProperties
											.next();

									if ("ReferencableTWFs".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the ReferencableTWFs of this module
										Iterator<Element> referencableTWFs = partnerManagementProperty
												.elementIterator();
										while (referencableTWFs.hasNext()) {
											//get the ReferencableTWFs id and name of this module
											Element referencableTWF = referencableTWFs
													.next();
											String referencableTWFId = referencableTWF
													.attributeValue("id");
											String referencableTWFName = referencableTWF
													.attributeValue("name") + "@@@combined@@@" + referencableTWF
													.attributeValue("moduleId");
											//put them into an hashmap
											referencableTWFsMap.put(referencableTWFId,
													referencableTWFName);
										}

									} else if ("Partners".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the Partners of this module
										Iterator<Element> partner = partnerManagementProperty
												.elementIterator();
										while (partner.hasNext()) {
											//Iterate through the fields of this Partner
											Element singlePartner = partner.next();
											if ("Partner".equals(singlePartner
													.attributeValue("name"))) {
												Iterator<Element> fields = singlePartner
														.elementIterator();

												String idNew = null;
												String nameNew = null;

												while (fields.hasNext()) {
													//Get the partner id and name
													Element singleField = fields.next();
													if ("Fields".equals(singleField
															.attributeValue("name"))) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element fieldValue = fieldValues
																	.next();
															if ("Id".equals(fieldValue
																	.attributeValue("name"))) {
																idNew = fieldValue.getText();
																fieldValue = fieldValues.next();
															}
															if ("Name".equals(fieldValue
																	.attributeValue("name"))) {
																nameNew = fieldValue.getText();
															}
														}

													}
													// Compare the id and name
													// with the id and name of the
													// passed property value
													// and if they match, iterate
													// through the Referenced TWFs
													// of this partner
													else if ("ReferencedTWFs"
															.equals(singleField
																	.attributeValue("name"))
															&& id_name.equals(idNew + "/"
																	+ nameNew)) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element referencedTWF = fieldValues
																	.next();
															if ("ReferencedTWF"
																	.equals(referencedTWF
																			.attributeValue("name"))) {
																//Look up the name of the ReferencableTWF referenced by this partner
																String referencedTWFNameRemote = referencableTWFsMap
																		.get(referencedTWF
																				.attributeValue(
																						"referencableTWFId"));
																//Compare this name of ReferencableTWF with the name of the passed property value
																if (sourceReferencedTWFName
																		.equals(referencedTWFNameRemote)) {
																	// If they match
																	// iterate through the Properties of this Referencable TWF
																	Iterator<Element> properties = referencedTWF
																			.elementIterator();
																	while (properties
																			.hasNext()) {
																		Element protocolProperty = properties
																				.next();
																		Iterator<Element> Property = protocolProperty
																				.elementIterator();
																		while (Property
																				.hasNext()) {
																			// Compare the names of the Properties
																			Element resourceProperty = Property
																					.next();
																			if (resourceProperty
																					.attributeValue(
																							"name")
																					.equals(newPropertyName)) {
																				//If they match, get the value
																				if ("Password"
																						.equalsIgnoreCase(resourceProperty
																								.attributeValue("type"))) {
																					isEncrypted = Boolean
																							.valueOf(
																									resourceProperty
																											.attributeValue("encrypted"))
																							.booleanValue();
																					remotePropertyValue = PropertyHelper
																							.decipherPassword(resourceProperty
																									.getText());
																				} else
																					remotePropertyValue = resourceProperty
																							.getText();
																			}
																		}
																	}
																}
															}
														}
													}

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Returned even when nothing matched, so callers check getValue for null.
		return new ModuleVariableDeploymentData(remotePropertyValue, isEncrypted);
	}

	private static void getAllRemoteProperties(String wfFileName, String moduleName, String moduleId, String remoteSystemName, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList) throws Exception {
		Element wfPropertyList;
		String importModuleName;
		Element wfModuleList;
		Element wfList;
		SAXReader reader = XMLProcessorUtil.getSaxReader();
		FileInputStream wfFis = new FileInputStream(wfFileName);
		Document wfDocument = reader.read(wfFis);
		wfFis.close();
		List<? extends Node> wfList2 = wfDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow").selectNodes(wfDocument);
		for (Node aWfList2 : wfList2) {
			wfList = (Element) aWfList2;
			String workflowName = wfList.element("WorkflowName").getText();
			if (Tracer.isDebugEnabled())
				Tracer.debug("Found workflowName=" + workflowName);

			List<Element> wfModuleList2 = wfList.elements("WorkflowModule");
			for (Element aWfModuleList2 : wfModuleList2) {
				wfModuleList = aWfModuleList2;
				importModuleName = wfModuleList.element("ModuleName") != null ? wfModuleList.element("ModuleName").getText() : "";
				// Same match as in getRemotePropertyValue: name ignoring case, id exactly.
				if (moduleName.equalsIgnoreCase(importModuleName) && moduleId.equals(wfModuleList.element("ModuleId").getText())) {
					wfPropertyList = wfModuleList.element("Properties");
					if (wfPropertyList != null) {

						for (Iterator<Element> i = wfPropertyList.elementIterator(); i.hasNext(); ) {
							Element wfProperty = i.next();

							if ("ResourceSettings".equals(wfProperty.attributeValue("name"))) {
								for (Iterator<Element> resourceProperties = wfProperty.elementIterator(); resourceProperties.hasNext(); ) {
									Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
									Element resourceProperty = resourceProperties.next();
									resourcePropertiesList.put(remoteSystemName, new ModuleVariableDeploymentData(resourceProperty.getText(), false));
									resourcePropertiesList.put("local", new ModuleVariableDeploymentData("", false));
									propertyDeployList.put(resourceProperty.attributeValue("name"), resourcePropertiesList);
								}
							}

							else if ("PartnerManagementSettings".equals(wfProperty.attributeValue("name"))) {
								Iterator<Element> partnerManagementProperties = wfProperty.elementIterator();
								while (partnerManagementProperties.hasNext()) {

									Element partnerManagementProperty = partnerManagementProperties
											.next();

									// Unlike prepareWorkflowDeployList, partners are read here
									// without a ReferencableTWFs map.
									if ("Partners".equals(partnerManagementProperty
											.attributeValue("name"))) {
										//Iterate through the Partners of this module
										Iterator<Element> partner = partnerManagementProperty
												.elementIterator();
										while (partner.hasNext()) {

											//Iterate through the fields of this Partner
											Element singlePartner = partner.next();
											if ("Partner".equals(singlePartner
													.attributeValue("name"))) {

												Iterator<Element> fields = singlePartner
														.elementIterator();

												//Get the partner id and name
												String id = null;
												String name = null;

												while (fields.hasNext()) {
													Element singleField = fields.next();
													if ("Fields".equals(singleField
															.attributeValue("name"))) {
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {
															Element fieldValue = fieldValues
																	.next();
															if ("Id".equals(fieldValue
																	.attributeValue("name"))) {
																id = fieldValue.getText();
																fieldValue = fieldValues.next();
															}
															if ("Name".equals(fieldValue
																	.attributeValue("name"))) {
																name = fieldValue.getText();
															}
														}

													} //Get its ReferencedTWFs
													else if ("ReferencedTWFs"
															.equals(singleField
																	.attributeValue("name"))) {
														//Iterate through the ReferencedTWFs
														Iterator<Element> fieldValues = singleField
																.elementIterator();
														while (fieldValues.hasNext()) {

															Element referencedTWF = fieldValues
																	.next();
															if ("ReferencedTWF"
																	.equals(referencedTWF
																			.attributeValue("name"))) {
																//iterate through the Properties of this Referencable TWF

																Iterator<Element> properties = referencedTWF
																		.elementIterator();
																while (properties.hasNext()) {
																	Element protocolProperty = properties
																			.next();	
																	Iterator<Element> Property = protocolProperty
																			.elementIterator();
																	while (Property.hasNext()) {
																		//Get the values from this Properties
																		Element resourceProperty = Property
																				.next();
																		Hashtable<String, ModuleVariableDeploymentData> resourcePropertiesList = new Hashtable<String, ModuleVariableDeploymentData>();
																		if ("Password"
																				.equalsIgnoreCase(resourceProperty
																						.attributeValue("type"))) {
																			boolean isEncrypted = Boolean
																					.valueOf(
																							resourceProperty
																									.attributeValue("encrypted"))
																					.booleanValue();
																			resourcePropertiesList
																					.put(remoteSystemName,
																							new ModuleVariableDeploymentData(
																									PropertyHelper
																											.decipherPassword(resourceProperty
																													.getText()),
																									isEncrypted));
																		} else
																			resourcePropertiesList
																					.put(remoteSystemName,
																							new ModuleVariableDeploymentData(
																									resourceProperty.getText(), false));
																		resourcePropertiesList
																				.put("local",
																						new ModuleVariableDeploymentData(
																								"", false));
																		//put them into the hashtable keyed by partner id/name and property name
																		propertyDeployList
																				.put(id
																						+ "/"
																						+ name
																						+ "@@@combined@@@"
																						+ resourceProperty
																								.attributeValue("name"),
																						resourcePropertiesList);
																	}
																}

															}
														}
													}

												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For a module whose plugin has system-specific properties in the deploy XML, collects the
	 * module's local value of each such property and the value in each target's module file.
	 * Modules without a plugin entry, or whose plugin is absent from the deploy XML, are skipped.
	 */
	private static void preprocessSystemConnectorForDeployment(Hashtable<String, String> modulePluginList, String moduleName, String workflowName, Hashtable<String, Vector<String>> pluginDeployList, 
			String localWorkingDirectory,
			List<String> remoteSystemList, Hashtable<String, Hashtable<String, String>> moduleRemotePluginList,
			String workingDirectory, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList)
	{
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("preprocessSystemConnectorForDeployment(...)");
		}
		IBISPropertyHandler remotePH;
		// using system connector? 
		String pluginName = modulePluginList.get(moduleName);
		if (pluginName == null)
			return;

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(workflowName + ".) Found WF moduleName=" + moduleName + " (" + pluginName + ") for deployment");
		}
		Vector<String> connectorPropertyList = pluginDeployList.get(pluginName);
		if (connectorPropertyList == null)
			return;

		// Reads the local module file, named after the module in lower case.
		IBISPropertyHandler ph = new IBISPropertyHandler(localWorkingDirectory + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml");
		// The list from pluginDeployList itself is changed: "RemoteConnectorUrl" is appended for a
		// module with RemoteConnector "true" and one occurrence is removed otherwise, and later
		// modules of the same plugin see that change.
		String remoteConnectorCheck = ph.getProperty("RemoteConnector");
		if (remoteConnectorCheck != null && remoteConnectorCheck.equalsIgnoreCase("true"))
			connectorPropertyList.add("RemoteConnectorUrl");
		else
			connectorPropertyList.remove("RemoteConnectorUrl");

		for (int x = 0 ; x < connectorPropertyList.size(); ++x) {
			// propertyText takes the next list element and is used only for tracing.
			String propertyName = connectorPropertyList.get(x);
			String propertyText = null;
			if(x+1 < connectorPropertyList.size())
				propertyText= connectorPropertyList.get(x+1);

			// A property missing locally yields the empty string.
			String propertyValue = ph.getProperty(propertyName, "");
			String remotePropertyValue;
			String remoteSystemNameFileDir;
			Hashtable<String, String> modulePluginListR;

			Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
			boolean remotePropertyFound = false;
			// Entries starting with "text@@@" collect no values.
			if (!propertyName.startsWith("text@@@")) {
				propertyList.put("local", new ModuleVariableDeploymentData(propertyValue, false));
				if (Tracer.isDebugEnabled()) {
					String propertyValueForTrace = propertyValue;
					if ("Password".equalsIgnoreCase(propertyName))
						propertyValueForTrace = StringUtil.getPasswordFormatForTrace(propertyValue);
					Tracer.debug("0.-) preprocessSystemConnectorForDeployment: remoteSystemName=local, remotePropertyValue=" + propertyValueForTrace + ", propertyText=" + propertyText + ", propertyName=" + propertyName + ", propertyValue=" + propertyValueForTrace);
				}
				for (int y = 0 ; y < remoteSystemList.size(); ++y) {
					boolean remoteModuleOK = true;
					String remoteSystemName = remoteSystemList.get(y);
					if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
						remoteSystemName = "import";

					if (remoteSystemName.equalsIgnoreCase("local")) {
						continue;
					}

					remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);

					// The plugin map of this target, built earlier from its module.xml; null when
					// that file could not be read.
					modulePluginListR = moduleRemotePluginList.get(remoteSystemName);
					if (modulePluginListR != null) {
						String pluginNameR = modulePluginListR.get(moduleName);
						// A target module of another plugin is skipped; a target with no entry for
						// the module is still read.
						if (pluginNameR != null && !pluginName.equalsIgnoreCase(pluginNameR)) {
							remoteModuleOK = false;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Remote module is another plugin, ignore module properties");
							}
						}
					}
					if (remoteModuleOK) {
						// The same lower-case file name is looked up in the target's module
						// folder.
						String remoteModuleFileDirName = workingDirectory + File.separator + remoteSystemNameFileDir + File.separator + "module" + File.separator + moduleName.toLowerCase() + ".xml";
						if (new File(remoteModuleFileDirName).exists()) {
							remotePH = new IBISPropertyHandler(remoteModuleFileDirName);
							remotePropertyValue = remotePH.getProperty(propertyName);
							if (remotePropertyValue != null) {
								propertyList.put(remoteSystemName, new ModuleVariableDeploymentData(remotePropertyValue, false));
								remotePropertyFound = true;
							}
							if (Tracer.isDebugEnabled()) {
								String propertyValueForTrace = remotePropertyValue;
								if ("Password".equalsIgnoreCase(propertyName))
									propertyValueForTrace = StringUtil.getPasswordFormatForTrace(remotePropertyValue);
								Tracer.debug(y + ".) preprocessSystemConnectorForDeployment: remoteSystemName=" + remoteSystemName + ", remotePropertyValue=" + propertyValueForTrace);
							}
						} else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("No properties found for " + moduleName + " in " + remoteModuleFileDirName);
							}
						}
					}
				}  // for (remote systems)
			}
			// The property is offered only when the local value is non-empty or some target has
			// one. Example: local "" with target value "x" is stored; local "" with no target
			// value is not.
			if (!propertyValue.equalsIgnoreCase("") || remotePropertyFound)
				propertyDeployList.put(propertyName, propertyList);
		}
	}

  /**
   * Searches for fixed (literal), masked string assignments in the given module 
   * and prepares the data for deployment.
   * In addition to the system-independent value it searches for and stores all system-dependant values, i.e. values from system properties,
   * from remote workflow documents.
   *  
   * @param moduleNode
   * @param workflowName
   * @param remoteSystemList
   * @param remoteSystemLoginList
   * @param workingDirectory
   * @param remoteWFDocsContainer
   * @param moduleName
   * @param moduleId
   * @param propertyDeployList
   * @throws Exception
   */
  private static void preprocessVariableForDeployment(String userName, Element moduleNode, String workflowName, List<String> remoteSystemList, String workingDirectory, RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, String moduleName, String moduleId, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>> propertyDeployList, List<String> remoteSystemLoginList) throws Exception//NOPMD method length
  {
    // Each entry is keyed "wfsp@@@" plus the variable name so the merge can tell it from module
    // properties; a SystemProperties entry for the same variable replaces the assignment entry.
    if (Tracer.isDebugEnabled())
      Tracer.debug("preprocessVariableForDeployment(...)");
    Element assignmentsElement = moduleNode.element("Assignments");
    if (assignmentsElement != null)
    {
      // Variables assigned more than once have already been dropped by
      // getStaticValueVariableAssignments.
      Map<String, ModuleVariableDeploymentData> staticValueAssignments = getStaticValueVariableAssignments(assignmentsElement);
      for (String toVariableName : staticValueAssignments.keySet())
      {
        // The local value comes from this module instance's own assignment.
        ModuleVariableDeploymentData fromLiteralText = staticValueAssignments.get(toVariableName);
        if (Tracer.isDebugEnabled())
          Tracer.debug(workflowName + ".) Found assignment with source value:'" + fromLiteralText + "', target variable:'" + toVariableName + "'");

        Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
        propertyList.put("local", fromLiteralText);

        //For every remote system:
        for (int y = 0; y < remoteSystemList.size(); y++)
        {
          String remoteSystemName = remoteSystemList.get(y);
          // remoteSystemLoginList needs at least as many entries as remoteSystemList, as both
          // share the index.
          String remoteUserOrUsergroupName = (remoteSystemLoginList.get(y));

          if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
            remoteSystemName = "import";

          if (!remoteSystemName.equalsIgnoreCase("local"))
          {
            // The folder name drops a colon from the system name, matching the folders filled
            // during the preparation.
            String remoteSystemNameFileDir = IBISWorkflowEngineHelper2.convertRemoteSystemNameToDirectoryName(remoteSystemName);
            //search for a corresponding WFSP value

            ModuleVariableDeploymentData remoteWfspValue = searchStaticValueVarMappingInRemoteWorkflow(userName, remoteSystemNameFileDir, workingDirectory, remoteWFDocsContainer, workflowName, moduleName, moduleId, toVariableName, remoteUserOrUsergroupName);
            if (remoteWfspValue != null)
            {
              propertyList.put(remoteSystemName, remoteWfspValue);
              if (Tracer.isDebugEnabled())
                Tracer.debug(y + ".) preprocessVariableForDeployment: remoteSystemName=" + remoteSystemName + ", remoteWfspValue=" + remoteWfspValue);
            }
            else
            {
              if (Tracer.isDebugEnabled())
                Tracer.debug(remoteSystemName + ": No WFSP properties found for " + toVariableName);
            }
          }
        }
        // Every variable gets an entry even when no target has a value; the local value is then
        // the only one.
        propertyDeployList.put("wfsp@@@" + toVariableName, propertyList);
      }
    }

    Element wfspListNode = moduleNode.element("SystemProperties");

    if (wfspListNode != null)
    {
      Iterator<?> wfspIterator = wfspListNode.elementIterator();
      while (wfspIterator.hasNext())
      {
        Element propertyElement = (Element) wfspIterator.next();
        if (propertyElement.getName().equalsIgnoreCase("Property"))
        {
          String modulePropertyName = propertyElement.attributeValue("name");

          Element wfspNameNode = propertyElement.element("Variable");
          Element wfspValueNode = propertyElement.element("Value");
          // Only "M"-typed values of hidden or input properties count as system specific, the same
          // rule the replace step applies.
          if (wfspNameNode != null && wfspValueNode != null && "M".equals(wfspValueNode.attributeValue("type")) && ((modulePropertyName.startsWith("DefaultHiddenWSPName")) || modulePropertyName.equals("ISModuleInput")))
          {
            String wfspName = wfspNameNode.getText();
            String wfspValue = wfspValueNode.getText();

            if (Tracer.isDebugEnabled())
              Tracer.debug(workflowName + ".) Found WF-SP wfspName=" + wfspName + ", wfspValue=" + wfspValue + " for deployment");
            Hashtable<String, ModuleVariableDeploymentData> propertyList = new Hashtable<String, ModuleVariableDeploymentData>();
            propertyList.put("local", new ModuleVariableDeploymentData(wfspValue, false));

            for (int y = 0; y < remoteSystemList.size(); y++)
            {
              String remoteSystemName = remoteSystemList.get(y);
              String remoteUserOrUsergroupName = (remoteSystemLoginList.get(y));

              if (remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment"))
                remoteSystemName = "import";

              if (!remoteSystemName.equalsIgnoreCase("local"))
              {
                String remoteSystemNameFileDir = IBISWorkflowEngineHelper2.convertRemoteSystemNameToDirectoryName(remoteSystemName);
                //search for a corresponding WFSP value
                ModuleVariableDeploymentData remoteWfspValue = searchStaticValueVarMappingInRemoteWorkflow(userName, remoteSystemNameFileDir, workingDirectory, remoteWFDocsContainer, workflowName, moduleName, moduleId, wfspName, remoteUserOrUsergroupName);
                if (remoteWfspValue != null)
                {
                  propertyList.put(remoteSystemName, remoteWfspValue);
                  if (Tracer.isDebugEnabled())
                    Tracer.debug(y + ".) preprocessVariableForDeployment: remoteSystemName=" + remoteSystemName + ", remoteWfspValue=" + remoteWfspValue);
                }
                else
                {
                  if (Tracer.isDebugEnabled())
                    Tracer.debug(remoteSystemName + ": No WFSP properties found for " + wfspName);
                }
              }
            }
            // Keyed like the assignments, so a system property for the same variable replaces the
            // assignment entry.
            propertyDeployList.put("wfsp@@@" + wfspName, propertyList);
          }
        }
      }
    }
  }

  /**
   * Returns each variable that receives exactly one static value, mapped to that value and its
   * masked flag, with XML values serialized to text. Example: x from "a", y from "b", x from "c"
   * gives only y with "b"; a third x stays removed since the name remains in the seen set.
   * Variable names are compared case-sensitively here.
   */
  private static Map<String, ModuleVariableDeploymentData> getStaticValueVariableAssignments(Element assignmentsElement)
  {
    Map<String, ModuleVariableDeploymentData> mappings = new HashMap<String, ModuleVariableDeploymentData>();
    Set<String> staticToVarMappingsVariableNames = new HashSet<String>();

    // Only assignments from a static value to a variable are considered; all others are ignored.
    I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
    for (I_SingleAssignment assignment : assignments.getAssignmentList())
    {
      // collect static value to variable assignments
      if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE && assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE)
      {
        ToVariable toVariable = (ToVariable) assignment.getTo();
        FromStaticValue fromSV = (FromStaticValue) assignment.getFrom();
        String variableName = toVariable.getName();
        if (staticToVarMappingsVariableNames.contains(variableName))
        {
          //ambiguous definition ==> ignore this (redundant) definition
          mappings.remove(variableName);
        }
        else
        {
          staticToVarMappingsVariableNames.add(variableName);
          Document staticXmlStructure = fromSV.getElementValue();
          if (null != staticXmlStructure)
          {
            String stringFromDoc = XmlUtil.serialize(staticXmlStructure);
            ModuleVariableDeploymentData variableData = new ModuleVariableDeploymentData(stringFromDoc, fromSV.isPasswordOrMaskedString());
            mappings.put(variableName, variableData);
          }
          else
          {
            ModuleVariableDeploymentData variableData = new ModuleVariableDeploymentData(fromSV.getTextValue(), fromSV.isPasswordOrMaskedString());
            mappings.put(variableName, variableData);
          }
        }
      }
    }
    return mappings;
  }

  /**
   * This is called when an exception in remote system login is caught.
   * Check whether it is possible to ignore an invalid patch version. If not, then throw our standard 
   * @wrapped@ exception.   
   */
  public void checkVersionIgnorePatchLevel(Exception e, String remoteSystemURL) throws VelnonexException
  {
    // Three outcomes: a VelnonexException whose message contains "@WrongClientPatchVersion@" is
    // ignored and the caller goes on; one saying loginUserWithVersion is unsupported becomes
    // InternalErrorWorkflowDeployLogin with a WrongISServerVersion cause; anything else is wrapped
    // in InternalErrorWorkflowDeployLogin together with the URL.
    boolean throwException = true;
    if (e instanceof VelnonexException)
    {
      VelnonexException ex = (VelnonexException) e;
      if (ex.getMessage().contains("@WrongClientPatchVersion@"))
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("checkVersionIgnorePatchLevel(): ignore WrongClientPatchVersion exception");
        throwException = false;

      }
      else if (ex.getMessage().contains("@@@Method 'loginUserWithVersion' is not supported.@End"))
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("checkVersionIgnorePatchLevel(): method 'loginUserWithVersion' is not supported...");
        throw new VelnonexException("InternalErrorWorkflowDeployLogin", new VelnonexException("WrongISServerVersion"), remoteSystemURL);
      }
    }
    if (throwException)
      throw new VelnonexException("InternalErrorWorkflowDeployLogin", e, remoteSystemURL);
  }

  /**
   * Compares two deployment property export files and merges the data into one file.
   * The first (source) file is used as base and the latest changed property values from the second (target) file are merged into the result file.
   * The result file will store the merged date with the corresponding remote system name.
   *   
   * @param sourceDeploymentProperties - first deployment properties information
   * @param targetDeploymentProperties - second deployment properties information
   * @param mergedProperties - result property information
   * @param remoteSystemName - name of remote system of the property information
   * @throws Exception
   */
  public static void mergeDeploymentProperties(InputStream sourceDeploymentProperties, InputStream targetDeploymentProperties, OutputStream mergedProperties, String remoteSystemName) throws Exception//NOPMD method length
  {
    // For each source property the first System child's Property text is the default; the same
    // workflow, module and property in the target, matched ignoring case, supplies the value when
    // present. The result lists every source workflow, module and property with one System named
    // remoteSystemName.
    if (Tracer.isDebugEnabled())
      Tracer.debug("mergeDeploymentProperties(...)");

    Document sDocument = XmlUtil.getDocument(sourceDeploymentProperties);
    Document tDocument = XmlUtil.getDocument(targetDeploymentProperties);

    Document mDocument = DocumentHelper.createDocument();

    Element rootNode = mDocument.addElement("Deploy");
    Element rootNodeDeploy = rootNode.addElement("DeployList");

    // Each source workflow yields one Workflow element in the result, in source order.
    List<? extends Node> sWorkflowList = (sDocument.createXPath("/Deploy/DeployList/Workflow")).selectNodes(sDocument);

    for (Node wfnode : sWorkflowList)
    {
      Element sWorkflowNode = (Element) wfnode;
      String sWorkflowName = sWorkflowNode.element("Name").getText();
      Element workflowNode = rootNodeDeploy.addElement("Workflow");
      workflowNode.addElement("Name").addText(sWorkflowName);

      if (Tracer.isDebugEnabled())
        Tracer.debug("mergeDeploymentProperties: process sWorkflowName=" + sWorkflowName);

      Iterator<?> sModuleIterator = sWorkflowNode.elementIterator();
      while (sModuleIterator.hasNext())
      {
        Element moduleElement = (Element) sModuleIterator.next();
        if (moduleElement.getName().equalsIgnoreCase("Module"))
        {
          String sModuleName = moduleElement.element("Name").getText();
          Element moduleNode = workflowNode.addElement("Module");
          moduleNode.addElement("Name").addText(sModuleName);

          Iterator<?> pModuleIterator = moduleElement.elementIterator();
          while (pModuleIterator.hasNext())
          {
            Element propertyElement = (Element) pModuleIterator.next();
            if (propertyElement.getName().equalsIgnoreCase("Property"))
            {
              String sPropertyName = propertyElement.element("Name").getText();
              Element sSystemNode = propertyElement.element("System");
              // Only the first System of the source property is read; further System children are
              // ignored.
              String sPropertyValue = sSystemNode.element("Property").getText();

              Element propertyNode = moduleNode.addElement("Property");
              propertyNode.addElement("Name").addText(sPropertyName);
              // The property name is also written as its Text.
              propertyNode.addElement("Text").addText(sPropertyName);

              if (Tracer.isDebugEnabled())
                Tracer.debug("mergeDeploymentProperties: process sModuleName=" + sModuleName + ", sPropertyName=" + sPropertyName);

              //Look up the corresponding target property value
              String tPropertyValue = null;

              // The XPath built from the source document is applied to the target document, so the
              // target is searched with the same path.
              List<? extends Node> tWorkflowList = (sDocument.createXPath("/Deploy/DeployList/Workflow")).selectNodes(tDocument);
              for (Node tnWorkflowNode : tWorkflowList)
              {
                Element tWorkflowNode = (Element) tnWorkflowNode;
                String tWorkflowName = tWorkflowNode.element("Name").getText();
                if (tWorkflowName.equalsIgnoreCase(sWorkflowName))
                {
                  Iterator<?> tModuleIterator = tWorkflowNode.elementIterator();
                  while (tModuleIterator.hasNext())
                  {
                    Element tModuleElement = (Element) tModuleIterator.next();
                    if (tModuleElement.getName().equalsIgnoreCase("Module"))
                    {
                      String tModuleName = tModuleElement.element("Name").getText();
                      Iterator<?> tPropertyIterator = tModuleElement.elementIterator();
                      while (tPropertyIterator.hasNext())
                      {
                        Element tPropertyElement = (Element) tPropertyIterator.next();
                        if (tPropertyElement.getName().equalsIgnoreCase("Property"))
                        {
                          String tPropertyName = tPropertyElement.element("Name").getText();
                          if (tModuleName.equalsIgnoreCase(sModuleName) && tPropertyName.equalsIgnoreCase(sPropertyName))
                          {
                            Element tSystemNode = tPropertyElement.element("System");
                            tPropertyValue = tSystemNode.element("Property").getText();
                            // break leaves only the property loop; a later module with a matching
                            // name, in this or a later workflow, can still replace the value.
                            break;
                          }
                        }
                      }
                    }
                  }
                }
              }
              // Each result property carries exactly one System, named by the caller's
              // remoteSystemName.
              Element systemNode = propertyNode.addElement("System");
              systemNode.addElement("Name").addText(remoteSystemName);

              // Example: source "10" and target "20" give "20"; with no target match the result
              // keeps "10".
              if (tPropertyValue != null)
              {
                systemNode.addElement("Property").addText(tPropertyValue);
                if (Tracer.isDebugEnabled())
                  Tracer.debug("mergeDeploymentProperties: tPropertyValue=" + tPropertyValue);
              }
              else
              {
                systemNode.addElement("Property").addText(sPropertyValue);
                if (Tracer.isDebugEnabled())
                  Tracer.debug("mergeDeploymentProperties: sPropertyValue=" + sPropertyValue);
              }
            }
          }
        }
      }
    }
    XmlUtil.documentToOutputStream(mDocument, mergedProperties);
  }

  /**
   * Reimports the merged deployment properties info of additional (exported) remote systems into the main remote system workflow xml.
   * The target system will get the changed deploy properties and the initial export archive will be rebuild with these changed data.
   * 
   * @param exportArchive - export file of the target remote system 
   * @param exportDeploymentProperties - merged deployment properties file
   * @param mergedExportArchive - final result export archive with merged data
   * @param tmpDirectory - working directory
   * @param remoteSystemName - name of the remote system
   * @throws VelnonexException
   */

  public static void importDeploymentProperties(InputStream exportArchive, InputStream exportDeploymentProperties, OutputStream mergedExportArchive, String tmpDirectory, String remoteSystemName) throws VelnonexException
  {
    // Unzips the target's archive into a fresh GUID folder under a subfolder named after the
    // system, so that mergeChangedModulePropertiesBeforeDeploy, which resolves systems to folders
    // below the working directory, writes the values listed for that system into it. The subfolder
    // is then zipped into the output, and the GUID folder is removed in every case; failures are
    // wrapped in InternalErrorWorkflowDeploy.
    if (Tracer.isDebugEnabled())
      Tracer.debug("importDeploymentProperties(...)");
    String uniqueWorkingDirectory = tmpDirectory + File.separator + Misc.guid();
    try
    {
      IBISFileCompressor.decompressDirectory(uniqueWorkingDirectory + File.separator + remoteSystemName, exportArchive);

      DeploymentResponseParser parser = new DeploymentResponseParser();
      String processingResponseXml = IBISFileHandler.readStreamAsStringUTF8(exportDeploymentProperties);
      parser.parseResponseXml(processingResponseXml);
      Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = parser.getWorkflowDeployList();

      mergeChangedModulePropertiesBeforeDeploy(workflowDeployList, uniqueWorkingDirectory);

      // Only the system subfolder is zipped, so the archive keeps the layout of the one received.
      IBISFileCompressor.compressDirectory(new File(uniqueWorkingDirectory + File.separator + remoteSystemName), mergedExportArchive, true);
    }
    catch (Exception ex)
    {
      if (Tracer.isDebugEnabled())
        Tracer.debug("importDeploymentProperties: exception caught ...", ex);
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    }
    finally
    {
      try
      {
        IBISFileHandler.deleteDirectoryRecursive(uniqueWorkingDirectory);
      }
      catch (Exception ex)
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("importDeploymentProperties: exception ignored in finally ... ", ex);
      }
    }
  }

  /**
   * Exports from a given workflow export xml the deployment data of system specific options and returns an xml file with this data.
   * For all module variables and workflow variables with WFSP values, which are marked as well as for workflow with deployment tasks,
   * the structure of data which is required in such workflow is extracted and written into 
   * the result deployment xml file. 
   * 
   * @param exportArchive - exported workflow archive for local system
   * @param exportDeploymentProperties - deployment properties of remote system
   * @param remoteSystemName - name of the remote system
   * @param tmpDirectory - working directory
   * @param ibisDeployFileDirName - path of the ibis_deploy.xml file
   * @throws VelnonexException
   */
  public static void exportDeploymentProperties(InputStream exportArchive, OutputStream exportDeploymentProperties, String remoteSystemName, String tmpDirectory, String ibisDeployFileDirName) throws VelnonexException
  {
    // Builds a deploy properties XML from an exported archive without any target: the archive is
    // unzipped as "local" in a fresh GUID folder, prepareWorkflowDeployList runs with empty system
    // lists and the given deploy file, and the builder attributes the values to the fixed system
    // name. The GUID folder is removed in every case, and failures are wrapped in
    // InternalErrorWorkflowDeploy.
    if (Tracer.isDebugEnabled())
      Tracer.debug("exportDeploymentProperties(...)");
    // A missing deploy file fails before any temp folder is created.
    if (!new File(ibisDeployFileDirName).exists())
      throw new VelnonexException("Missing ibis_deploy.xml file " + ibisDeployFileDirName);

    String uniqueWorkingDirectory = tmpDirectory + File.separator + Misc.guid();
    try
    {
      IBISFileCompressor.decompressDirectory(uniqueWorkingDirectory + File.separator + "local", exportArchive);

      // With no targets each entry holds only the "local" value.
      Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = prepareWorkflowDeployList(null, uniqueWorkingDirectory, new Vector<>(), new Hashtable<>(), ibisDeployFileDirName, new Hashtable<>(),
          new Vector<>());

      DeploymentResponseBuilder builder = new DeploymentResponseBuilder();
      builder.setWorkflowDeployList(workflowDeployList);
      // Every value in the output is attributed to this one system name.
      builder.setFixedRemoteSystemName(remoteSystemName);
      IBISFileHandler.writeStringToStreamUTF8(exportDeploymentProperties, builder.buildResponseXml());
    }
    catch (Exception ex)
    {
      if (Tracer.isDebugEnabled())
        Tracer.debug("exportDeploymentProperties: exception caught ...", ex);
      throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
    }
    finally
    {
      try
      {
        IBISFileHandler.deleteDirectoryRecursive(uniqueWorkingDirectory);
      }
      catch (Exception ex)
      {
        if (Tracer.isDebugEnabled())
          Tracer.debug("exportDeploymentProperties: exception ignored in finally ... ", ex);
      }
    }
  }
   }
