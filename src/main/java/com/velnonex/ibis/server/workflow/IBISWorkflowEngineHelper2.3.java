package com.velnonex.ibis.server.workflow;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.server.utils.DeployInformationCollector;
import com.velnonex.ibis.server.utils.deployment.DeploymentResponseParser;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISFileCompressor;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.protocol.WizardProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.jcr.RepositoryException;
import org.dom4j.Element;

public class IBISWorkflowEngineHelper2 {
	
	private IBISWorkflowEngine myEngine;

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);
	
	/*
	 * adds default HSM properties (CRL and Session properties), if they were not set 
	 */
	private static void addDefaultHsmProperties(final IBISPropertyHandler allProperties) {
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
	
	
	public Vector<String> deployWorkflow(String userName, String deployProcessing,
            String objectType, String statusOfWFsAndModules) throws
            Exception {
		
		if(Tracer.isDebugEnabled())
			Tracer.debug("deployWorkflow(statusOfWFsAndModules="+statusOfWFsAndModules+", objectType="+objectType+" ...)");
		
		// objectType must contain "temp". The folder runs from the first "temp" to the end and so
		// keeps any "###" suffix; "wf_temp7###42" gives "temp7###42".
		String tempFolder = objectType.substring(objectType.indexOf("temp"), objectType.length());

		Vector<String> returnVector = new Vector<>();	// only used for SaveDeploymentArtifact
		
		//### a client UID may be appended to the objectType String after '###'
		String clientUID = "";
		if (objectType != null && objectType.contains("###")) {
			// clientUID keeps the "###" prefix ("wf###42" gives "###42") because it is appended
			// as-is to the upload operation name.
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
    		Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, ModuleVariableDeploymentData>>>> workflowDeployList = parser.getWorkflowDeployList();
    		List<String> remoteSystemNameList = parser.getRemoteSystemNameList();
    		List<String> remoteSystemURLList = parser.getRemoteSystemURLList();
    		List<String> remoteSystemLoginList = parser.getRemoteSystemLoginList();
    		List<String> remoteSystemPasswordList = parser.getRemoteSystemPasswordList();
    		List<String> selectedUserOrGroupList = parser.getRemoteSystemUserOrGroupList();
    		
            deployWorkflowPreProcessing(userName, deployProcessing, objectType, true);	

            //2.) merge the changed module property values into the module XML definitions
            mergeChangedModulePropertiesBeforeDeploy(workflowDeployList, workingDirectory);
            
            //3.) check if we deploy modules or workflows; modules are indicated by a workflow named '-----'
    		boolean isModuleDeployment = false;
    		Enumeration<String> wfKeys = workflowDeployList.keys();
    		String workflowName;
    		while(wfKeys.hasMoreElements()) {
    			workflowName = wfKeys.nextElement();
    			// A workflow named "-----" marks a module deployment; the export type below can
    			// mark one too.
    			if(workflowName.equalsIgnoreCase("-----")) {
    				if(Tracer.isDebugEnabled())
    	        		Tracer.debug("Module deployment is active ... (1)");
        			isModuleDeployment = true;
    			}
    		}
    		String exportType = parser.getDeploymentType(); 
    		if(!isModuleDeployment && exportType.startsWith("module_export")) {
    			if(Tracer.isDebugEnabled())
	        		Tracer.debug("Module deployment is active ... (2)");
    			isModuleDeployment = true;    			
    		}


    		// The name, URL, login, password and user/group lists are read by the same index, so
    		// they must be the same length. The "local" entry is skipped in any letter case.
    		for (int x = 0; x < remoteSystemNameList.size(); x++) {
    			
    			String remoteSystemName = remoteSystemNameList.get(x);
    			if(remoteSystemName.equalsIgnoreCase("local"))
    				continue;
    			String remoteSystemURL = remoteSystemURLList.get(x);
    			
    			ByteArrayOutputStream baos2 = new ByteArrayOutputStream();

				String remoteUserName = null;
				try {
    			    remoteUserName = remoteSystemLoginList.get(x);
    				String remotePassword = remoteSystemPasswordList.get(x);
    				String selectedUserOrGroup = selectedUserOrGroupList.get(x);
    				if(Tracer.isDebugEnabled())
    					Tracer.debug("remoteSystemName="+remoteSystemName+", remoteSystemURL="+remoteSystemURL+", remoteUserName="+remoteUserName+", selectedUserOrGroup="+selectedUserOrGroup);
    				boolean importWithDeploy = false;
    				// This marker name means an import on this server. No SOAP client is created,
    				// files go under the "import" directory, and the upload goes through the local
    				// interface handler.
    				if(remoteSystemName.equalsIgnoreCase("ISInternal@@@WFImportWithDeployment")) {
    					importWithDeploy = true; // special case for importWithDeploy
    				}
                	// create and connect soap client
					I_IBISClientInterface remoteClient = null;
    				if(!importWithDeploy) {
        				remoteClient = new IBISSoapClient(remoteSystemURL, getTrustStoreFile());
        				remoteClient.loginUserWithVersion(remoteUserName, remotePassword, IBISVersion.getActualVersion().toString()); 
    				}
    				if(importWithDeploy) {
    					remoteSystemName = "import"; // special case for importWithDeploy to be added as directory name for import
    				}
                	// Only the first colon is removed; "host:8000" gives "host8000".
                	String remoteSystemNameFileDir = convertRemoteSystemNameToDirectoryName(remoteSystemName);
                	
                	// create ibisDeployProperties parameter
                	if(!importWithDeploy) {
    					IBISPropertyHandler deployInfoPH = collectAdditionalDeploymentInformation(userName, clientUID, workingDirectory, exportType);
    					// The properties file is written inside the per-system directory before
    					// that directory is zipped, so it goes into the upload.
    					File additionalDeploymentPropertiesFile = new File(workingDirectory, remoteSystemNameFileDir + File.separator + "ibis_deploy_properties.xml");
    					deployInfoPH.save(additionalDeploymentPropertiesFile);
                	}
                	
                	// create zip for exported data
                	IBISFileCompressor.compressDirectory(new File(workingDirectory + File.separator
                            + remoteSystemNameFileDir), baos2, true);
                	// If statusOfWFsAndModules matches none of the values below, operationName
                	// stays "module" or "workflow" with no "@@@" suffix. Plain deploys only get a
                	// suffix for the active and deactive states.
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
                	String zipFileName = isModuleDeployment ? "module.zip" : "workflow.zip";
                	
                	// use either the remoteUserName or a userGroup, if the selectedUserOrGroup is a userGroup (the name is saved in the selectedUserOrGroup variable) or the selectedUserOrGroup is a user
                	// the current user is the user whom the selected userGroup or the selected additional userGroup belongs to
                	String deployUserOrGoupName = remoteUserName;
                	// "user", or an import with no remote client, keeps remoteUserName as the
                	// deploy owner.
                	if(!selectedUserOrGroup.equalsIgnoreCase("user") && remoteClient != null) { 
                		// 2a.) check if the selectedUserOrGroup is a valid additional userGroup of the current user 
                		boolean selectedUserGroupIsValidAdditionalUserGroup = false;
                		// Any value other than "user", "group" or "superGroup" is taken as an
                		// additional group name. It is only used if the remote user entity lists
                		// it.
                		if(!selectedUserOrGroup.equalsIgnoreCase("group")  &&  !selectedUserOrGroup.equalsIgnoreCase("superGroup")) {
                			String userEntityAsString = remoteClient.getObject(remoteUserName, remoteUserName, "getUserOrUserGroup");
                			if(userEntityAsString != null  &&  !userEntityAsString.equalsIgnoreCase("")) {
                				IBISUserEntity tmpRemoteUserEntity = new IBISUserEntity();
                				tmpRemoteUserEntity.fromXMLString(userEntityAsString);
                				List<String> additionalUserGroups = tmpRemoteUserEntity.getAdditionalUserGroups();
                				if(additionalUserGroups.contains(selectedUserOrGroup)) {
                					selectedUserGroupIsValidAdditionalUserGroup = true;
                				}
                			}
                		}
                    	if(!selectedUserGroupIsValidAdditionalUserGroup) {
                    		//selectedUserOrGroup is one of the usergroups the current user belongs to 
                        	// 2b.) get the correct user group; the user belongs to either the group or the superGroup (see selectedUserOrGroup parameter)   
                          	Vector groups = remoteClient.getObjectList(remoteUserName, "", "groups_for_user_to_admin");
                          	for(int y = 0; y < groups.size(); y++) {
                          		deployUserOrGoupName = (String) groups.get(y);            		            		
                          		if(Tracer.isDebugEnabled())
                          			Tracer.debug(y+".) found userGroup="+deployUserOrGoupName);
                          			
                          		if(selectedUserOrGroup.equalsIgnoreCase("group")) {
                          			// group (or user group) is always the first group in the group vector
                      				break;
                          		}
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
                		// The remote target name is operation, user or group, client UID, then "$"
                		// and the temp folder; for example
                		// "workflow_deploy_active@@@admins###42$temp7". The local import upload
                		// below gets the same name without "$" and the temp folder.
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
    				// This runs after failures too. Each saved system adds two entries, the
    				// encoded zip and then its URL.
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
			// Failures outside the per-system loop, such as parsing, pre-processing or merging,
			// abort the whole deployment and are wrapped here.
			throw new VelnonexException("InternalErrorWorkflowDeploy", ex);
		}
		finally {
			// This runs after success and failure alike, so it must not depend on how the
			// deployment ended.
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
            	if(importReport != null)
            		throw importReport.getException();
            	else
            		throw new VelnonexException("InternalErrorWorkflowDeploy", caughtException);				
			}
			VelnonexException tmpException = (VelnonexException)caughtException;
			returnVector.add(importReport != null ? importReport.getException().getMessage() : tmpException.getMessage());
		}
		
		return returnVector;
	}
	
	/**
	 * Server ID, name, user and source information are only set when present, so targets must
	 * accept missing keys.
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
			// This takes whatever port the set yields first, and 0 is not written.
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
        // Source information is always read from the "local" subdirectory, whatever the target
        // system.
        String localWorkingDirectory = workingDirectory + File.separator + "local";
        String tag = getTag(exportType);
        Element sourceInformation = collector.getSourceInformation(wsh, localWorkingDirectory, tag, getDeployUnitTests(exportType));
		if(sourceInformation != null) {
			deployInfoPH.setProperty("DeployInformation", sourceInformation.asXML());
		}
		
		return deployInfoPH;
	}
	
	/**
	 * Workflows take precedence. Modules are only scanned when workflows is null, and then
	 * globalModuleDataMap must be non-null. When two entries share a key, the later one wins.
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
	 * Unit tests are deployed only when the export type contains this marker anywhere.
	 */
	private boolean getDeployUnitTests(String exportType) {
		return exportType.contains("EXPORT_UNITTESTS_REPOSITORY");
	}

    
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
	
}
