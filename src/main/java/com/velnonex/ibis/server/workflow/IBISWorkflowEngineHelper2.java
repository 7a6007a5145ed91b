package com.velnonex.ibis.server.workflow;

import com.ctc.wstx.stax.WstxOutputFactory;
import com.velnonex.ibis.configuration.deploy.ProtocolData;
import com.velnonex.ibis.configuration.deploy.ResultData;
import com.velnonex.ibis.licensing.VelnonexLicense;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.io.IOFileUtils;
import com.velnonex.ibis.server.rest.client.DeployRestClient;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.html.FormData;
import org.restlet.ext.html.FormDataSet;
import org.restlet.representation.FileRepresentation;

public class IBISWorkflowEngineHelper2 {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);
	private static final String HEAD = "HEAD";
	private static final String EXPORT_TAG = "EXPORT_TAG_";
	public static final String DESCRIPTION = "Description";
	public static final String DELIMITER = "@@@";
	public static final String DELIMITERAT="@";
	public static final String DEPLOYMENT_TEMP_DIR_PREFIX = "temp";   
	public static final String IBIS_DEPLOY_TRUSTSTORE = "ibis_deploy_truststore";
	public static final String IBIS_DEPLOY_PROPERTIES_XML_FILE_NAME = "ibis_deploy_properties.xml";
	public static final String USER_DEPLOY="user";
	public static final String GROUP_DEPLOY="group";
	public static final String SUPER_GROUP_DEPLOY="superGroup";
	public static final String ADDITIONAL_USERGROUP_DEPLOY="additionalUserGroup";
	public static final String DUMMY_MODULE_DEPLOYMENT_WORKFLOWNAME = "-----";
	public static final String WORKFLOW_IMPORT_WITH_DEPLOYMENT = "ISInternal" + DELIMITER +"WFImportWithDeployment";
		
	private static final String PASSWORD_PROPERTY_NAME = "Password";
	public static final String DIFFERENT_USER_GROUP = DELIMITER + "different"+ DELIMITER;
	public static final String PARTNERMANAGEMENT_PROPERTY_SPLIT = DELIMITER + "combined"+ DELIMITER; 
	public static final String PARTNERMANAGEMENT_ID_SPLIT = "/"; 
	public static final String DEPLOY_DATA = "deployData";
	public static final String DEPLOY_TYPE = "deployType";
	public static final String SYSTEM_PROPERTIES = "SystemProperties";  
	public static final String LOCAL = "local";
	public static final String IMPORT = "import";
	private static final String UTF_8 = "UTF_8";
	public static final String MODULE = "module";
	public static final String WORKFLOW = "workflow";
	private static String WORKFLOW_IN_DIFF_TARGET_GROUP;
	private static String WORKFLOW_OWNER;
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private IBISWorkflowEngine myEngine;
			
	public IBISWorkflowEngineHelper2( IBISWorkflowEngine workflowEngine ) {
		this.myEngine = workflowEngine;
	}
	
	public void deployWorkflowCancel(String userName, String objectType){
		if(Tracer.isDebugEnabled()) {
			Tracer.debug("deployWorkflowCancel(userName=" + userName + ")");
		}
		try{
			String tempFolder=objectType.substring(objectType.indexOf(DEPLOYMENT_TEMP_DIR_PREFIX),objectType.length());
			if (!tempFolder.equals(new File(tempFolder).getName()) || tempFolder.indexOf('/') >= 0 || tempFolder.indexOf('\\') >= 0) {
				throw new IllegalArgumentException("Invalid deploy folder name: " + tempFolder);
			}
			String workingDirectory = getDeployWorkingDirectory(userName, true,tempFolder);
			IBISFileHandler.deleteDirectoryRecursive(workingDirectory);
			
			deleteTempDirectoryIfExist();	
						
		} catch (Exception ex){
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("Exception ignored in deployWorkflowCancel ...", ex);	
			}
		}
	}	
	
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

	public String deployLicense(String inputXml) throws VelnonexException {
		
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		ProtocolData protocolData = new ProtocolData();
		String response = "License not deployed";
		
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		VelnonexLicense license = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense();			
		String licenseInfo = new String(license.getLicenseData());
		DeployRestClient client = new DeployRestClient();	
		Request req = client.prepareRequest(url, username, password,Method.PUT);
		req.setEntity(licenseInfo, MediaType.TEXT_XML);	
		Response res = client.deployData(req);
		protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", "",""));
		protocolData.setRequest(req);
		protocolData.setResponse(res);
		responseList.add(protocolData);
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url,responseList);		
	}

	public String deployKeyManager(String inputXml) throws VelnonexException {
		List<ProtocolData> responseList = new ArrayList<ProtocolData>();
		String response = "Keys are not deployed";
		
		Element requestElement = XmlUtil.getDocument(new StringReader(inputXml)).getRootElement();
		String url = requestElement.element("url").getText();
		String username = requestElement.element("username").getText();
		String password = requestElement.element("password").getText();
		String deployData = requestElement.element(DEPLOY_DATA).getText();
		String deployType = requestElement.element(DEPLOY_TYPE).getText();
		List<String> keyDataList = new ArrayList<String>();
		
		if("KeyManager".equalsIgnoreCase(deployType)){
			keyDataList = StringUtil.explode(DELIMITER, deployData);			
		}
						
		for(String ruleName : keyDataList){
			
			ProtocolData protocolData = new ProtocolData();
			
			String moduleName = ruleName.split("###")[0];
			String propertyName = ruleName.split("###")[1];
			
			IBISWorkflowEngine ibisWorkflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
			
			GlobalModuleData globalModuleData = ibisWorkflowEngine.getModuleData(moduleName);
			if(globalModuleData != null){
			
				IBISPropertyHandler propertyHandler = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getModulePropertiesForVersion(globalModuleData);
				
				IBISProperty property = propertyHandler.get(propertyName);
				
				String key = property .getStringValue();
				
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
				
				protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", moduleNameParam.getValue(), propertyNameParam.getValue(),""));
				protocolData.setRequest(req);
				protocolData.setResponse(res);
								
				responseList.add(protocolData);
			}
		}
			
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url, responseList);
	}
	
	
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
		
		byte[] result = new byte[0];
		
		if("Report".equals(deployType)){                      
			deployUser = requestElement.element("deployUser").getText();             
			String loggedInUser = requestElement.element("loggedInUser").getText(); 
			result = ServerComponentRegistry.getInstance().getFileManager().downloadFile(null, loggedInUser, null, null, deployData, "module_export");
		}
		
		if (result != null){
         DeployRestClient client = new DeployRestClient();
         Request req = client.prepareRequest(url, userName, password,Method.PUT);	
         FormDataSet fds = new FormDataSet();
         fds.setMultipart(true);
         FormData fileParam = new FormData("reportzip", Base64.getEncoder().encodeToString(result));
         FormData deployuser = new FormData("deployuser", deployUser);
         fds.getEntries().add(fileParam);
         fds.getEntries().add(deployuser);
         req.setEntity(fds);
        
         Response res = client.deployData(req);
         
        try {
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
			String[] ruleNames = ruleName.split("###");

			InputStream ruleFileContent = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleNames[0]);
			InputStream ruleQualifierContent = ServerComponentRegistry.getInstance().getDataFacade().getEDIDataFacade().getRule(ruleNames[0]);
						
			FormData ruleFileName = new FormData("ruleFileName",ruleNames[1]);	
			FormData ruleFile = new FormData("ruleFile",IOUtils.toString(ruleFileContent, StandardCharsets.UTF_8));
			FormData qualifierFile = new FormData("qualifierFile",IOUtils.toString(ruleQualifierContent, StandardCharsets.UTF_8));;
			fds.getEntries().add(ruleFileName);
			fds.getEntries().add(ruleFile);
			fds.getEntries().add(qualifierFile);
			
			req.setEntity(fds);
				
			Response res = client.deployData(req);
			protocolData.setResultData(new ResultData(getResultType(res), getDescription(res), "", "", ruleNames[0],ruleNames[1]));
			protocolData.setResponse(res);
			protocolData.setRequest(req);
						
			responseList.add(protocolData);	
		}
			
		return responseList.isEmpty() ? response : generateResponseXMLForDeployResult(url, responseList);
	}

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
		
		DeployRestClient client = new DeployRestClient();
		Request req = client.prepareRequest(url, username, password,Method.PUT);
				
		for(String pluginName : pluginsTobeDeployed){
			
			ProtocolData protocolData = new ProtocolData();
			
			String[] pluginNames = pluginName.split("###");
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

	private String generateResponseXMLForDeployResult(String remoteUrl, List<ProtocolData> responseList) {
		XMLOutputFactory outputFactory = new WstxOutputFactory();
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
   }
