/*
 * Collects the version history of every workflow and module visible to the user named by the
 * ISUserName system property, and adds the resulting XML entries to the response. getDiagramsData
 * finds the user's role and groups and asks the workflow engine for the matching workflows and
 * modules. It pairs each one with its history from the model data facade and writes both maps out
 * as XML text. setResponseVersionHistoryXml then turns that text into a document and copies its
 * workflow group and module elements into the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.IBISVersionHistoryXMLWriter;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.HashedMap;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class GetVersionHistoryProcessor extends AbstractISConfigurationProcessor{



	public static final String OPERATION_GET_VERSION_HISTORY = "getVersionHistory";
	
	@Override
	protected String getOperationName() {
		return OPERATION_GET_VERSION_HISTORY;
	}

	@Override
	protected void doProcess() throws Exception {
	    // The XML text passes from getDiagramsData into setResponseVersionHistoryXml; the Document
	    // that call returns is not used here.
	    String versionHistory = getDiagramsData();
	    setResponseVersionHistoryXml(versionHistory);	
	}
	

	@SuppressWarnings("unchecked")
	protected String getDiagramsData() throws VelnonexException {
		IBISPropertyHandler sysProperty = getSystemPropertyHandler();
		// Both values stay empty when the property handler is null or no user name is set. An
		// empty user skips the role lookup but is still passed on to the group and data queries.
		String currentUser = "";
		String userRole = ""; // determined from the current user
		if (sysProperty != null) {
			currentUser = sysProperty.getProperty("ISUserName", "");
		}		
		if (!"".equals(currentUser)) {
			IBISUserEntity userEntity = IBISUserEngine.getInstance().getUser(
					currentUser);
			// A user name that IBISUserEngine does not know leaves the role empty instead of
			// failing.
			if (userEntity != null) {
				userRole = userEntity.getRole();
			}
		}

		IBISWorkflowEngine myEngine = ServerComponentRegistry.getInstance()
				.getWorkflowEngine();

		Set<String> userAndUsergroups = IBISUserEngine.getInstance()
				.getUserAndUserGroupAndSuperUserGroup(currentUser);

		// The engine fills these tables in place. Only their values are used afterwards, and the
		// keys are discarded.
		final Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
		final Hashtable<ModuleName, GlobalModuleData> moduleTable = new Hashtable<ModuleName, GlobalModuleData>();
		myEngine.getWorkflowDataForUserAndUserGroup(workflowTable,
				userAndUsergroups, currentUser, userRole);
		Map<WorkflowData, VersionHistory> workflowVersionHistory = addWorkflowVersionHistory(workflowTable.values());
		myEngine.getModuleDataForUserAndUserGroup(moduleTable, userAndUsergroups,
				currentUser, userRole);
		
		Map<GlobalModuleData, VersionHistory> moduleVersionHistory = addModuleVersionHistory(moduleTable.values());
		
		// The writer returns bytes, which the String constructor decodes with the platform default
		// charset.
		return new String(writeVersionXMLToVersionDir(" ",workflowVersionHistory,moduleVersionHistory));

	}	
	
	private byte[] writeVersionXMLToVersionDir( String versionDir, Map<WorkflowData, VersionHistory> workflowVersionHistory, Map<GlobalModuleData, VersionHistory> moduleVersionHistory){
		IBISVersionHistoryXMLWriter versionDataWriter = new IBISVersionHistoryXMLWriter();
		return versionDataWriter.writeVersionHistoryAsXMLByteArray(workflowVersionHistory,moduleVersionHistory);
	}	
		
	/**
	 * Looks the facade up in the registry on every call, so each workflow or module lookup below
	 * goes through the registry again.
	 */
	private static ModelDataFacade getModelDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();

	}

	/**
	 * Maps each workflow to the history found by its workflow name object; an empty collection
	 * gives an empty map.
	 */
	private Map addWorkflowVersionHistory(Collection<WorkflowData> workflowTable) {
		Map workflowVersionHistory = new HashedMap();
		for (WorkflowData workflowData : workflowTable) {
			workflowVersionHistory.put(workflowData,getModelDataFacade().getWorkflowVersionHistory(workflowData.getWorkflowNameObject()));
		}
		return workflowVersionHistory;
	}
	private Map addModuleVersionHistory(Collection<GlobalModuleData> moduleTable) {
		Map moduleVersionHistory = new HashedMap();
		// Module lookups pass false as the second argument to getModuleVersionHistory.
		for (GlobalModuleData globalModuleData : moduleTable) {
			moduleVersionHistory.put(globalModuleData,getModelDataFacade().getModuleVersionHistory(globalModuleData.getModuleNameObject(),false));
		}
		return moduleVersionHistory;
	}
	
	@SuppressWarnings("unchecked")
	public Document setResponseVersionHistoryXml(String diagramName) throws VelnonexException{
		Document wfDocument = getDocument(diagramName);
		appendVersionHistoryToResponseIfFound(wfDocument);
		return wfDocument ;
	}
	
	@SuppressWarnings("unchecked")
	public boolean appendVersionHistoryToResponseIfFound(Document diagramDocument) throws VelnonexException{
		// This absolute path matches only WorkflowGroup children of Workflows under the
		// VersionInformation root; elements anywhere else are ignored.
		String xPath = "/VersionInformation/Workflows/WorkflowGroup";
		List<Node> workflowElements = diagramDocument.selectNodes(xPath);
		for (Node workflowNode : workflowElements ) {
				Element workflowElement = (Element) workflowNode;
				// createCopy makes a detached deep copy, so the element can be added to the
				// response without being removed from the source document.
				Element workflowFoundNode = workflowElement.createCopy();
				getResponse().addResponseContent(workflowFoundNode);
		}
		
		String moduleXPath = "/VersionInformation/Modules/Module";
		List<Node> moduleElements = diagramDocument.selectNodes(moduleXPath);
		for (Node moduleNode : moduleElements ) {
				Element moduleElement = (Element) moduleNode;
				Element moduleFoundNode = moduleElement.createCopy();
				getResponse().addResponseContent(moduleFoundNode);
		}
		
		// Returns true in every case, including when neither path matched anything.
		return true;
	}

}
