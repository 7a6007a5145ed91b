package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.ClientUID;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.io.IOFactory;
import com.velnonex.ibis.server.io.IOWorkflow;
import com.velnonex.ibis.server.rules.OrganigramRuleMigration;
import com.velnonex.ibis.server.utils.CoreHelper;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLReader;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.type.SchemaType;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.dom4j.Element;
import org.xml.sax.InputSource;

/**
 * Server-side engine for workflow and module data: writes global variables, workflows and modules
 * as XML, parses them back into data objects, and keeps the HubShell system users registered for
 * workflows and modules.
 */
public class IBISWorkflowEngine implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);
	
	protected final IBISWorkflowEngineHelper myHelper;
	protected final IBISWorkflowEngineHelper2 myHelper2;
	protected final IBISWorkflowEngineLinks myWFLinks;
	private final IBISVersionEngine myVersionEngine;
	
	/** map for storing HubShell system users created for workflows */
	private final SystemUserToWorkflowMap systemUserToWorkflowMap = new SystemUserToWorkflowMap();
	/** map for storing HubShell system users created for modules */
	private final SystemUserToModuleMap systemUserToModuleMap = new SystemUserToModuleMap();
	
	
	/**
	 * Returns the IBISVersionEngine
	 * 
	 * @return IBISVersionEngine object
	 */
	public IBISVersionEngine getVersionEngine() {
		return myVersionEngine;
	}
	
	/**
	 * Returns the IBISWorkflowEngineHelper
	 * 
	 * @return IBISWorkflowEngineHelper object
	 */
	public IBISWorkflowEngineHelper getHelper() {
		return myHelper;
	}
	
	public IBISWorkflowEngineHelper2 getHelper2() {
		return myHelper2;
	}
	
	/**
	 * Returns the IBISWorkflowEngineLinks
	 * 
	 * @return IBISWorkflowEngineLinks object
	 */
	public IBISWorkflowEngineLinks getLinksHelper() {
		return myWFLinks;
	}
	
	/**
	 * writes the module table to a xml format specified by
	 * the IBISModuleXMLWriter
	 * 
	 * @param moduleTable the module table
	 * 
	 * @return the xml as byte array
	 * 
	 * @see IBISModuleXMLWriter
	 */
	@Deprecated
	public static byte[] writeModuleXMLAsByteArray(Map<String, GlobalModuleData> moduleTable) {
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("writeModuleXMLAsByteArray ---> moduleTable.size()=" + moduleTable.size());
	    }
	    
	    IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
	    return ibisModuleXMLWriter.writeModulesAsXMLByteArray(moduleTable);
	}

	/**
	 * writes the workflow/workflowgroup table to a xml format
	 * 
	 * @param workflowDir workflow directory
	 * @param workflowTable workflow table
	 * @param workflowGroupDataTable the workflow group table
	 */
	@Deprecated
	public static void writeWorkflowAsXMLFile(String workflowDir, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable) {
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("writeWorkflowAsXMLFile");
	    }
	    try {
		IOWorkflow ioWorkflow = IOFactory.createIoWorkflow();
		ioWorkflow.saveWorkflow(workflowDir, writeWorkflowAsXMLByteArray(workflowTable, workflowGroupDataTable));
	    } catch (Exception ex) {
		Tracer.error("Exception ignored within writeWorkflowAsXMLFile ...", ex);
	    }
	}
	
	/**
	 * writes the workflow/workflowgroup table to a xml format
	 * 
	 * @param workflowTable workflow table
	 * @param workflowGroupDataTable workflow group table
	 * 
	 * @return the xml as byte array
	 */
	@Deprecated
	public static byte[] writeWorkflowAsXMLByteArray(Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable) {
	    // Being static, this uses the controller's workflow engine rather than an instance.
	    return IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowTable, workflowGroupDataTable,IBISController.getInstance().getWorkflowEngine());
	}
	
	/**
	 * Method writes IBISGlobalVariableData objects as XML in an OutputStream
	 * 
	 * @param globalVariables - the container with all the GlobalVariables
	 * 
	 * @return byte[]-Array with XML-Data
	 * 
	 */
	public static byte[] writeGlobalVariablesAsXMLByteArray(GlobalVariableContainer globalVariables) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		org.w3c.dom.Document document = new DocumentImpl();
		org.w3c.dom.Element rootNode = document.createElement("GlobalVariables");
		
		Collection<GlobalVariableDefinition> globalVariablesData = globalVariables.getGlobalVariableDataMap().values();
		for (GlobalVariableDefinition globalVariableDefinition : globalVariablesData) {
			org.w3c.dom.Element varElement = XmlW3CUtil.addNewElement(rootNode, "Variable");
			XmlW3CUtil.addNamespace(varElement, globalVariableDefinition.getGlobalVariableType().getTypeName().getPrefix(), globalVariableDefinition.getGlobalVariableType().getTypeName().getNamespaceURI());
			varElement.setAttribute("name", globalVariableDefinition.getGlobalVariableName().toString());
			//serialize type
			switch (globalVariableDefinition.getGlobalVariableType().getKind()) {
			case SchemaType:
				varElement.setAttribute("type", XmlUtil.getQNameString(globalVariableDefinition.getGlobalVariableType().getTypeName()));
				// The base type is written only for SchemaType instances that have one; variables
				// of other kinds get no type attribute at all.
				if(globalVariableDefinition.getGlobalVariableType() instanceof SchemaType
						&& ((SchemaType) globalVariableDefinition.getGlobalVariableType()).getSimpleTypeBaseType() != null) {
					varElement.setAttribute("simpleTypeBaseType", XmlUtil.getQNameString(((SchemaType) globalVariableDefinition.getGlobalVariableType()).getSimpleTypeBaseType()));
				}
				break;
			case SchemaElement:
				varElement.setAttribute("type", XmlUtil.getQNameString(globalVariableDefinition.getGlobalVariableType().getTypeName()));
				break;
			default:
				break;
			}
			varElement.setAttribute("comment", globalVariableDefinition.getGlobalVariableComment());
			varElement.setAttribute("isGlobalVariable", "true");
			varElement.setAttribute("isOutputVariable", String.valueOf(globalVariableDefinition.isOutputVariable()));
			varElement.setAttribute("isInputVariable", String.valueOf(globalVariableDefinition.isInputVariable()));
			
			if (globalVariableDefinition.getHasFixedValue()) {
				varElement.setAttribute("isFixedValue", "true");
				// isFixedValue is set even when there is no constant element to attach.
				Element defaultValueDom4JElement = globalVariableDefinition.getConstantValueDom4JElement();
				if (defaultValueDom4JElement!=null) {
				    // The dom4j element is converted into a node of this document before it is
				    // appended.
				    varElement.appendChild(XmlW3CUtil.toW3CNode(defaultValueDom4JElement, true, document));
				}
			}
			
			// add WorkflowGroup information to GlobalVariable
			if(globalVariableDefinition.isRestrictedByWFG()) {
				varElement.setAttribute("isRestrictedByWFG", "true");
				varElement.setAttribute("workFlowGroupName", globalVariableDefinition.getWorkFlowGroupName());
			}
			
			// save comma separated list of the modules using the variable
			String moduleNames = "";
			for (String moduleName : globalVariableDefinition.getUsedInModulesNames()) {
				moduleNames = moduleNames.concat(","+moduleName);
			}
			if (StringUtil.isSet(moduleNames)) {
				moduleNames = moduleNames.substring(1);
				varElement.setAttribute("usedInModuleNames", moduleNames);
			}
			
			// save comma separated list of the modules the variable is used within
			moduleNames = "";
	            // Null and empty lists give different output here: null writes usedWithInModule=""
	            // while an empty list leaves the attribute out.
	            if(globalVariableDefinition.getUsedWithInModules() != null){
	                for (String moduleName : globalVariableDefinition.getUsedWithInModules()) {
	                    moduleNames = moduleNames.concat(","+moduleName);
	                }
	                if (StringUtil.isSet(moduleNames)) {
	                    moduleNames = moduleNames.substring(1);
	                    varElement.setAttribute("usedWithInModule", moduleNames);
	                }
	            }else{
	                    varElement.setAttribute("usedWithInModule", "");
	            }
			
			varElement.setAttribute("isUsedInLocalWorkflow", globalVariableDefinition.getisUsedInLocalWorkflow());
		}
		
		document.appendChild(rootNode);
		
		if (document != null) {
			IBISFileHandler.writeDefaultXMLUTF8(document, baos, true);
		}
		// An empty container still yields a document with an empty GlobalVariables root.
		return baos.toByteArray();
	}
	
	/**
	 * Writes Workflows and Groups to XML.
	 * 
	 * @param workflowsAndGroups
	 * @return the workflows as an XML representation
	 */
	public static byte[] writeWorkflowAsXMLByteArray(WorkflowsAndGroupsContainer workflowsAndGroups) {
	    return IBISWorkflowEngineHelper.writeWorkflowAsXMLByteArray(workflowsAndGroups,IBISController.getInstance().getWorkflowEngine());
	}
	
	
	
	/**
	 * reads the modules from an inputstream
	 * 
	 * @param user user login
	 * @param inStream the input stream
	 * @param initSystemConnectors true if the system connectors should be initialized 
	 * 
	 * @return the hashtable with GlobalModuleData objects
	 * 
	 * @throws VelnonexException
	 */
	public Hashtable<String, GlobalModuleData> readModuleDataFromInputStream(String user, InputStream inStream, boolean initSystemConnectors) throws VelnonexException {
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("readModuleDataFromInputStream(user=" + user + ", initSystemConnectors=" + initSystemConnectors + ")");
	    }
	    
		org.w3c.dom.Document updateDocument = null;
		try {
			InputSource inputSource = new InputSource(inStream);
			DOMParser parser = new DOMParser();
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputSource);
			updateDocument = parser.getDocument();
		} catch (Exception e) {
			Tracer.error("Exception in readModuleDataFromInputStream", e);
			throw new VelnonexException("Error reading module data from InputStream", e);
		} finally {
			// The stream is closed in every case, including parse failure, so callers must not
			// read from it afterwards.
			CoreHelper.closeInputStream(inStream);
		}
		
		IBISUserEntity uEntity = null;
		// An empty user name passes a null user entity on to readModuleStructure.
		if (StringUtil.isSet(user)) {
			uEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		}
		boolean initFlag = false;
		return myHelper.readModuleStructure(uEntity, updateDocument.getDocumentElement(), false, initSystemConnectors);
	}
	
	
	public void readWorkflowDocument(String user, String userDir, org.w3c.dom.Document updateDocument, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable, boolean initFlag) throws VelnonexException {
		// Reads without tag name, without writing a tag to the version and without portal diagram
		// type.
		readWorkflowStructure(user, userDir, updateDocument.getDocumentElement(), workflowTable, workflowGroupDataTable, initFlag, null, false, null);
	}
	
	/**
	 * Parses a given XML element to workflows and workflow groups and puts
	 * them into the given tables.
	 * 
	 * @param user user login
	 * @param userDir the user directory
	 * @param wfXMLElement the xml element to parse
	 * @param workflowTable the workflow table
	 * @param workflowGroupDataTable the workflow group table
	 * @param initFlag initFlag
	 * @param tagName the tag name (only optional)
	 * @param writeTagNameToVersion true if the tag name must be written to the version
	 * @param portalDiagramType (optional)
	 * 
	 * @throws VelnonexException
	 */
	public void readWorkflowStructure(String user, String userDir, org.w3c.dom.Element wfXMLElement, Hashtable<String, WorkflowData> workflowTable, Hashtable<String, WorkflowGroupData> workflowGroupDataTable, boolean initFlag, String tagName, boolean writeTagNameToVersion, String portalDiagramType) throws VelnonexException {
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("readWorkflowStructureInternal(... user="+user+", userDir="+userDir+", initFlag="+initFlag+", portalDiagramType="+portalDiagramType+", tagName="+tagName+")");
	    }
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer = parseIBISWorkflowXMLElementWithPostProcessing(user, userDir, wfXMLElement, initFlag, tagName, writeTagNameToVersion);
		
		for(WorkflowGroupData workflowGroupData : parsedWorkflowsContainer.getWorkflowGroups()) {
			workflowGroupDataTable.put(
					workflowGroupData.getWorkflowGroupIdentifier(),
					workflowGroupData);
		}

		for(WorkflowData wfData : parsedWorkflowsContainer.getWorkflows()) {
			// Workflow keys are lower-cased, so two parsed workflows whose names differ only in
			// case share one entry and the later one wins. Group identifiers are used as given.
			workflowTable.put(wfData.getWorkflowName().toLowerCase(), wfData);
		}
	}

	/**
	 * Builds new WorkflowData and WorkflowGroupData objects from the given tables by writing them
	 * to XML and parsing them back for the given user entity.
	 */
	public WorkflowsAndGroupsContainer copyWorkflowTableBeforeUpdateWorkflows(Hashtable<String, WorkflowData> copyWorkflowTable, Hashtable<String, WorkflowGroupData> copyWorkflowGroupDataTable, IBISUserEntity uEntity) throws VelnonexException {
	    // the workflows are copied by writing them to XML and parsing them again
	    WorkflowsAndGroupsContainer parsedWorkflowsContainer = parseWorkflowsAndGroupsContainer(writeWorkflowAsXMLByteArray(copyWorkflowTable, copyWorkflowGroupDataTable), uEntity);
	    
	    // The module check runs on the parsed copies before they are handed back.
	    checkIfContainedModulesExist(parsedWorkflowsContainer.getWorkflows());
	    
	    return parsedWorkflowsContainer;
	}
	
	
	/**
	 * userEntity must be non-null; its user name selects the user directory used while parsing.
	 */
	public WorkflowsAndGroupsContainer parseWorkflowsAndGroupsContainer(byte[] uploadMessage, IBISUserEntity userEntity) throws VelnonexException {
		String userNameLC = userEntity.getUserName();
		String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(userNameLC);
		
		// parse message
		org.w3c.dom.Document updateDocument = parseWorkflowXMLStream(new ByteArrayInputStream(uploadMessage));
		//	new workflows and workflow groups must not contain version and tag name
		return parseIBISWorkflowXMLElementWithPostProcessing(userNameLC, userDir, updateDocument.getDocumentElement(), true, null, false);
	}

	/**
	 * Parses the given XML element and post processes the parsed workflows.
	 * 
	 * @param user
	 * @param userDir
	 * @param wfXMLElement
	 * @param initFlag
	 * @param tagName
	 * @param writeTagNameToVersion
	 * @return the parsed workflows and workflow groups
	 * @throws VelnonexException
	 */
	WorkflowsAndGroupsContainer parseIBISWorkflowXMLElementWithPostProcessing(String user, String userDir, org.w3c.dom.Element wfXMLElement, boolean initFlag, String tagName, boolean writeTagNameToVersion) throws VelnonexException {
		// parse to WorkflowData objects
		IBISWorkflowXMLReader ibisWorkflowReader = new IBISWorkflowXMLReader(user, userDir, tagName, getWorkflowParsingErrorHandler());
		WorkflowsAndGroupsContainer parsedWorkflowsContainer = ibisWorkflowReader.parseIBISWorkflowElement(wfXMLElement);
		
		//migrate old organigram rules to new ones if necessary
		OrganigramRuleMigration.getInstance().migrateOrganigramRules(parsedWorkflowsContainer, user);
		
		
		// post process the parsed workflows
		for(WorkflowData wfData : parsedWorkflowsContainer.getWorkflows()) {
			postProcessWorkflowData(wfData, tagName, writeTagNameToVersion, initFlag);
		}
		
		
		return parsedWorkflowsContainer;
	}

	/**
	 * 
	 * @return an error handler which logs workflow read errors as system messages
	 */
	public static IBISWorkflowXMLReader.WorkflowParsingErrorHandler getWorkflowParsingErrorHandler() {
		return new IBISWorkflowXMLReader.WorkflowParsingErrorHandler() {
			@Override
			public void errorOccurred(Throwable t, String workflowName) {
				// The handler only logs the error as a system message; it does not rethrow.
				logWorkflowReadError(workflowName, 
						"Unable to extract workflow: " + t.getMessage(), 
						IBISController.getInstance());
			}
		};
	}
	
	/**
	 * Log the workflow reading error
	 * @param workflowName
	 * @param errorMessage
	 * @param parmController
	 */
	public static void logWorkflowReadError(String workflowName, String errorMessage, IBISController parmController) {
		// Without a controller the error is dropped without any log entry.
		if(parmController != null) {
			parmController.getLoggerInstance().logSystemMessage(
					"ERROR", 
					workflowName, 
					"workflow-read", 
					errorMessage );
		}
	}
	
	
	/**
	 * Parses a stream to an DOM object
	 * 
	 * @param inStream the input stream
	 * 
	 * @return the xml as DOM object
	 * 
	 * @throws VelnonexException
	 */
	public org.w3c.dom.Document parseWorkflowXMLStream(InputStream inStream) throws VelnonexException {
		//read message data
		org.w3c.dom.Document updateDocument = null;
		try {
			InputSource inputSource = new InputSource(inStream);
			DOMParser parser = new DOMParser();
			// do not resolve external entities or load external DTDs
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(inputSource);
			updateDocument = parser.getDocument();
		} catch (Exception e) {
			Tracer.error("Exception in parseWorkflowXMLStream --> ", e);
			throw new VelnonexException("IError", e);
		} finally {
			CoreHelper.closeInputStream(inStream);
		}
		return updateDocument;
	}

	/**
	 * 
	 * @param propertyHandler the property handler holding the process roles
	 */
	public static void createRoleDirectory(IBISPropertyHandler propertyHandler) {
	    Tracer.debug("createRoleDirectory");
	    // Without a property handler the process roles are left uninitialized and only a warning
	    // is logged.
	    if(propertyHandler != null) {
		IBISUserEngine.initializeTaskProcessRoles(propertyHandler.getProperty("ProcessRole"));
	    } else {
		Tracer.warn("createRoleDirectory: propertyHandler == null");
	    }
	}

	
	/**
	 * This method writes the incoming modulesTable into an XML byte array and parses that again to create new ModuleData objects.
	 * 
	 * @param copyNewModuleTable
	 * 		the moduleTable to be copied
	 * @param userEntity
	 * 		the userEntity of the session currently doing the update
	 * @param context
	 * 		the model change context
	 * @return
	 * 		the new module table containing copies of incoming ModuleData objects
	 * @throws VelnonexException
	 */
	Hashtable<String, GlobalModuleData> copyModuleTableBeforeUpdateModules(Hashtable<String, GlobalModuleData> copyNewModuleTable, IBISUserEntity userEntity, ModelChangeContext context) throws VelnonexException {
		// A round trip through the module XML writer and reader yields new GlobalModuleData
		// objects; system connectors are initialized while reading them back.
		byte[] uploadMessage = writeModuleXMLAsByteArray(copyNewModuleTable);
		return deserializeModuleDataObjects(userEntity, uploadMessage, context);
	}

        public Hashtable<String, GlobalModuleData> deserializeModuleDataObjects(IBISUserEntity userEntity, byte[] uploadMessage, ModelChangeContext context) throws VelnonexException {
            ByteArrayInputStream inStream = new ByteArrayInputStream(uploadMessage);
            // read module data from the input stream
            return ServerComponentRegistry.getInstance().getWorkflowEngine().readModuleDataFromInputStream(userEntity.getUserName(), inStream, true);
        }
	
	static EventData createEventDataForUpdateModule(String eventType, GlobalModuleData moduleData, String additionalEventInfo, ClientUID clientUID) {
	    // The event carries the module name and the module's user; its category is always
	    // "ModuleEvent".
	    return new EventData("ModuleEvent", eventType, moduleData.getModuleName(), "-1", moduleData.getUser(), additionalEventInfo, clientUID);
	}
	
	
	/**
	 * write the information as audit log entry to the db
	 * 
	 * @param actionString the name/type of the action
	 * @param objectName the object name + version + tag name
	 * @param userName user login name
	 * @param suParentUserName su parent user name
	 * @param userGroupName user group name
	 * @param isOK true if last action was successfully
	 * @param ex the exception object (optional)
	 */
	void writeAuditLogEntry(String actionString, String objectName, String userName, String suParentUserName, String userGroupName, boolean isOK, VelnonexException ex) {
	    String errorString = ex != null ? ex.getFormattedMessageForLog() : "";
	    String logObjectName = objectName;
	    
	    // Same suffix rule as for the object name; userName must be non-null whenever
	    // userGroupName is set.
	    if (StringUtil.isSet(userGroupName) && (!userName.equalsIgnoreCase(userGroupName))) {
		logObjectName += " ((" + userGroupName + "))";
	    }
	    
		IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
				actionString, logObjectName, System.currentTimeMillis(), isOK, errorString, userName, suParentUserName);
	}

        
        /**
	 * create an objectName information for the audit log
	 * 
	 * @param objectName the object name, optionally followed by "@@@" separated version and tag
	 * @param loginUserName user login name
	 * @param userOrUserGroupName the user or user group name
	 * 
	 * @return a objectName information string for the audit log
	 */
	String getObjectNameWithVersionAndTagForAuditLog(String objectName, String loginUserName, String userOrUserGroupName) {
	    String returnName = objectName;
	    
	    // Expected form is name@@@version@@@tag. Example: "Order@@@3@@@release" gives index1=5 and
	    // index2=9, and the result is "Order[3/release]". With a single separator, as in
	    // "Order@@@3", index2 is -1 and the name is returned unchanged.
	    int index1 = objectName.indexOf("@@@");
	    if (index1 != -1) {
		int index2 = objectName.indexOf("@@@", index1+3);
		
		// Text after a third separator is dropped, so "A@@@1@@@t@@@x" becomes "A[1/t]". Without a
		// third separator the tag runs to the end of the string.
		int index3 = objectName.indexOf("@@@", index2+3);
		
		if (index3 == -1) {
		    index3 = objectName.length();
		}
		
		if (index2 != -1) {
		    // tag is available
		    returnName = objectName.substring(0, index1) + "[" + objectName.substring(index1+3, index2) + "/" + objectName.substring(index2+3, index3) + "]";
		} 
	    }
	    
	    // The owner suffix is added only when it differs from the login name ignoring case, e.g.
	    // "Order[3/release] ((sales))". loginUserName must be non-null whenever
	    // userOrUserGroupName is.
	    if (userOrUserGroupName != null && !loginUserName.equalsIgnoreCase(userOrUserGroupName)) {
		returnName += " ((" + userOrUserGroupName + "))";
	    }
	    
	    return returnName;
	}

        
        // ++ Helper Methods for HubShell system user handling

	/**
	 * returns the IBISPropertyHandler for a module
	 * 
	 * @param moduleData the module data
	 * 
	 * @return the property handler of the module
	 */
	public IBISPropertyHandler getPropertyHandlerForModule(GlobalModuleData moduleData) {
            if (moduleData == null) {
		Tracer.error("getPropertyHandlerForModule: moduleData == null, nothing to do");
		return null;
	    }
	    
	    Tracer.debugf("getPropertyHandlerForModule: module = %s", moduleData);
	    
	    IBISPropertyHandler moduleProperties;
            // Head versions use the current module properties; any other version is looked up by
            // its version number.
            if (moduleData.isHeadVersion()) {
                moduleProperties =  getAACModelDataFacade().getModuleProperties(moduleData.getModuleNameObject());
            } else {
                moduleProperties =  getAACModelDataFacade().getModulePropertiesForVersion(moduleData.getModuleNameObject(), moduleData.getVersion(), true);
            }
	
	    if(moduleProperties == null) {		
		Tracer.warn("getPropertyHandlerForModule: moduleProperties for module '" + moduleData.getModuleName() + "' not found (version: "+moduleData.getVersion()+")");
	    }
	    // May be null when moduleData is null or no properties were found; callers have to handle
	    // that.
	    return moduleProperties;
	}
	
	/**
	 * return the user or user group name for a module
	 * 
	 * @param moduleData the module data
	 * 
	 * @return the user or user group name
	 */
	public String getUserOrUserGroupForModule(GlobalModuleData moduleData) {
	    // Null moduleData yields an empty string, not null.
	    String userOrUserGroupName = "";
	    if (moduleData != null) {
		userOrUserGroupName = moduleData.getUser();
		
		// fall back to the registered module data if the user is missing or unknown
		if (StringUtil.isNotSet(userOrUserGroupName) || !IBISUserEngine.getInstance().isUserOrUserGroup(userOrUserGroupName)) {
		    GlobalModuleData globalModuleData = getModuleData(moduleData.getModuleName());
		    if (globalModuleData != null) {
			userOrUserGroupName = globalModuleData.getUser();
		    }
		}
	    } else if(Tracer.isDebugEnabled()) {
		Tracer.debug("getUserOrUserGroupForModule: moduleData == null, return empty string");
	    }
	    return userOrUserGroupName;
	}
	
	/**
	 * delete a system user which is registered for a module
	 * 
	 * @param moduleData the module data
	 * @param suParentUserName su parent user name
	 * @param systemUserToBeDeleted system user name String
	 * @param removeModule true if the system user must also be removed from the system user to workflow map
	 * @throws VelnonexException
	 */
	public void deleteSystemUser(GlobalModuleData moduleData, String suParentUserName, String systemUserToBeDeleted, boolean removeModule) throws VelnonexException {
	    // Null moduleData changes neither map, even when removeModule is set.
	    if (moduleData == null) {
		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("deleteSystemUser: moduleData == null, return");
		}
		return;
	    }
	    
	    String moduleNameLC = moduleData.getModuleName().toLowerCase();
	    String moduleOwnerUser = getUserOrUserGroupForModule(moduleData);
	    
	    if (Tracer.isDebugEnabled()) {
		Tracer.debug("deleteSystemUser: moduleOwnerUser=" + moduleOwnerUser +
			", systemUserToBeDeleted=" + systemUserToBeDeleted +
			", removeModule=" + removeModule +
			", moduleName=" + moduleNameLC + ")");
	    }
	    
	    // the module owner is used as login user of the model change context
	    String loginUser = moduleOwnerUser;
	    
	    // check first if this systemuser is really related to this module
	    String registeredSCModuleName = systemUserToModuleMap.getModuleForSystemUser(systemUserToBeDeleted);
	    if (registeredSCModuleName != null) {
		if (Tracer.isDebugEnabled()) {
		    Tracer.debug("deleteSystemUser: registeredSCModuleName="+registeredSCModuleName);
		}
		if (registeredSCModuleName.equalsIgnoreCase(moduleNameLC)) {
		    // remove the HubShell system user from the system user to module map
		    systemUserToModuleMap.removeSystemUser(systemUserToBeDeleted);
		    
		    // The map entry is removed on every node, but the user account is deleted only when
		    // isCoordinator() is true and the user still exists.
		    if (isCoordinator()) {
			if (IBISUserEngine.getInstance().getUser(systemUserToBeDeleted) != null) {
			    UserDeleter userDeleter = new UserDeleter();
			    userDeleter.deleteUserOrUserGroup(suParentUserName, IBISUserEngine.getInstance().getUserOrUserGroup(systemUserToBeDeleted), new ModelChangeContext(loginUser));
			} else {
			    Tracer.warn("deleteSystemUser: systemUser '"+systemUserToBeDeleted+"' does not exist in UserEngine!");
			}
		    }
		} else {
		    Tracer.warn ("deleteSystemUser: internal error -> system user '"+systemUserToBeDeleted+"' is registered for another module");
		}
	    } else {
		Tracer.warn ("deleteSystemUser: systemUser '"+systemUserToBeDeleted+"' is not registered !");
	    }
	    
	    
	    // This runs even when the registration check above failed, so the workflow map entry is
	    // dropped whenever removeModule is set.
	    if (removeModule) {
		// remove the HubShell system user from the system user to workflow map
		systemUserToWorkflowMap.removeSystemUser(systemUserToBeDeleted);
	    }
	    
	}

}
