/*
 * Keeps one static Hashtable from system user login names to workflow names, so every instance
 * reads and writes the same entries. addNewSystemUserWithWorkflow adds entries and refuses to move
 * a login to a different workflow. removeSystemUser drops them. renameWFNameForSystemUser and
 * updateWorkflowNameInMapIfNeeded only rewrite the values of logins already present and never
 * create entries. getUserEntityToWorkflowNameMap turns the entries for one workflow into user
 * entities through IBISUserEngine.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SystemUserToWorkflowMap implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(SystemUserToWorkflowMap.class);

	/**
	 * Mapping from system user login names to the names of their workflows
	 */
	public static final Hashtable<String, String> systemUserToWorkflowMap = new Hashtable<String, String>();
		
	/**
	 * Updates the workflow names in the map.
	 * In case that the corresponding systemUser does not exist anymore the map will
	 * not be updated.
	 * @param wfEngine
	 * @param workflowData
	 */
	void updateWorkflowNameInMapIfNeeded(IBISWorkflowEngine wfEngine, WorkflowData workflowData) {
		String workflowName = workflowData.getWorkflowName();
		if (Tracer.isDebugEnabled())
			Tracer.debug("updateWorkflowNameInMapIfNeeded(...)");
		
		try {
			Vector<WorkflowModuleData> wfModuleList = workflowData.getModuleList();
			for (WorkflowModuleData wfModuleData : wfModuleList) {
				// Only modules whose plugin name matches one of these two connector names,
				// ignoring case, can change the map; all other modules are passed over.
				if (wfModuleData.getPluginName().equalsIgnoreCase("velnonex IS Connector") ||
					wfModuleData.getPluginName().equalsIgnoreCase("Web Application Connector")
				    ) {
					IBISPropertyHandler pHandler = wfEngine.getPropertyHandlerForModule(
							wfModuleData.getGlobalModuleData());		
					// A module without a property handler or without a "Login" property
					// contributes nothing and the loop moves on to the next module.
					if (pHandler== null)
						continue;
						
					String loginName = pHandler.getProperty("Login");
					if (loginName == null)
						continue;

					// rewrite map entry only in case that systemvalue exists
					String oldWorkflowName = getWorkflowForSystemUser(loginName);
					// Example: if login "svc" maps to "OrderFlow" and this workflow is now named
					// "OrderFlow2", the entry becomes "OrderFlow2". A login with no entry stays
					// absent, and a difference only in case leaves the stored name untouched.
					if (oldWorkflowName != null && !oldWorkflowName.equalsIgnoreCase(workflowName)) {	
						if (Tracer.isDebugEnabled())
							Tracer.debug("updateWorkflowNameInMapIfNeeded: change wfName for " + wfModuleData.getModuleName());
						systemUserToWorkflowMap.put(loginName, workflowName);
					}
				}
			}
			
		} catch (Exception ex) {
			// Any exception stops processing the remaining modules, but entries rewritten before
			// it stay changed.
			Tracer.debug("updateWorkflowNameInMapIfNeeded: ignore exception ...", ex);
		}
	}
	
	/**
	 * replaces workflowname for corresponding systemuserName
	 * @param oldWorkflowName
	 * @param newWorkflowName
	 */
	void renameWFNameForSystemUser(String oldWorkflowName, String newWorkflowName) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("renameWFNameForSystemUser(oldWorkflowName=" + oldWorkflowName +
					", newWorkflowName=" + newWorkflowName + ")");

		// Only existing keys receive new values here, so the key set this enumeration walks does
		// not grow during the loop.
		for (Enumeration<String> keys = systemUserToWorkflowMap.keys(); keys.hasMoreElements();) {
			String userName = keys.nextElement();		
			String tmpWorkflowName = systemUserToWorkflowMap.get(userName);
			// The match ignores case, so renaming "Flow" also rewrites entries stored as "FLOW".
			if (tmpWorkflowName.equalsIgnoreCase(oldWorkflowName)) {
				if (Tracer.isDebugEnabled())
					Tracer.debug("renameWFNameForSystemUser: rename workflowName for systemUserName=" + userName);
				systemUserToWorkflowMap.put(userName, newWorkflowName);
			}
		}
	}
	
	public String getWorkflowForSystemUser(String systemUserName) {
		return systemUserToWorkflowMap.get(systemUserName);
	}

	/**
	 * returns all user/workflow mappings for the given workflow
	 * @param workflowName
	 */
	public Hashtable<IBISUserEntity, String> getUserEntityToWorkflowNameMap(String workflowName) {
		if (Tracer.isDebugEnabled())
			Tracer.debug("getUserEntityToWorkflowNameMap(workflowName=" + workflowName + ")");
		
		IBISUserEngine uEng = IBISUserEngine.getInstance();
		Hashtable<IBISUserEntity, String> data = new Hashtable<IBISUserEntity, String>();
						
		Enumeration<String> keys = systemUserToWorkflowMap.keys(); 
		while (keys.hasMoreElements()) {
					
			String userName = keys.nextElement();
			String mappedWorkflowName = systemUserToWorkflowMap.get(userName);
			// The comparison runs on the argument, and mapped names match regardless of case.
			if (workflowName.equalsIgnoreCase(mappedWorkflowName)) {
				try {
					// Users that getUserWithCheck rejects are skipped, so the result may hold
					// fewer entries than the map has for this workflow.
					data.put(uEng.getUserWithCheck(userName), mappedWorkflowName);
				} catch (Exception ex) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("Exception ignored in getUserEntityToWorkflowNameMap ...", ex);
				}
			}		
		}
		return (data);
	}

	public void addNewSystemUserWithWorkflow(String userName, String workflowName) throws VelnonexException {
		if (Tracer.isDebugEnabled())
			Tracer.debug("addNewSystemUserWithWorkflow(userName=" + userName + ", workflowName=" + workflowName + ")");
		
		String oldWorkflowName = systemUserToWorkflowMap.get(userName);
		// Registering a login again for the same workflow, ignoring case, overwrites the stored
		// spelling. A different workflow throws "UserAlreadyRegistered" and leaves the map
		// unchanged.
		if (oldWorkflowName != null && !oldWorkflowName.equalsIgnoreCase(workflowName)) {
			throw new VelnonexException("UserAlreadyRegistered", userName);
		}
		systemUserToWorkflowMap.put(userName, workflowName);	
	}
	
	public void removeSystemUser(String loginString) {
		systemUserToWorkflowMap.remove(loginString);
	}
}
