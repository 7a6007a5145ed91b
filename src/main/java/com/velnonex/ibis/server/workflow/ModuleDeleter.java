/*
 * Removes modules from the workflow engine together with their related registrations. deleteModule
 * wraps a single name into a set for deleteModules. deleteModules first requires the cluster lock
 * on the coordinator, can refuse when a module is still used by a technical workflow, then removes
 * each module in turn while collecting deletion events. Events are published only after every
 * module has been handled, and only when the caller asks for them and the context is not a cache
 * event. For each module, deleteModuleInternal clears engine tables, connector and listener
 * entries and links, and outside cache events it copies version data to the attic caches before
 * dropping the module from the data facade.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

class ModuleDeleter {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleDeleter.class);

    /**
     * Fetched from the registry once, at construction, and used for every later call on this
     * instance.
     */
    private final IBISWorkflowEngine workflowEngine;

    public ModuleDeleter() {
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
    }
    
    public void deleteModule(String suParentUserName,
                                IBISUserEntity userEntity,
                                ModuleName moduleName,
                                boolean doAuditLogging,
                                boolean checkIfDeleteIsPossible,
                                boolean clearCheckoutUser,
                                ModelChangeContext context,
                                boolean sendEvents,
                                boolean moduleWillBeRenamed) throws VelnonexException {
        deleteModules(suParentUserName, userEntity, Collections.singleton(moduleName), doAuditLogging, checkIfDeleteIsPossible, clearCheckoutUser, context, sendEvents, moduleWillBeRenamed);
    }
    
    public void deleteModules(String suParentUserName,
                                   IBISUserEntity userEntity,
                                   Set<ModuleName> moduleNames,
                                   boolean doAuditLogging,
                                   boolean checkIfDeleteIsPossible,
                                   boolean clearCheckoutUser,
                                   ModelChangeContext context,
                                   boolean sendEvents,
                                   boolean moduleWillBeRenamed) throws VelnonexException {
        
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("deleteModules(checkIfDeleteIsPossible=" + checkIfDeleteIsPossible + ", clearCheckoutUser=" + clearCheckoutUser + ", " + context + ", sendEvents=" + sendEvents + ", moduleWillBeRenamed=" + moduleWillBeRenamed + ", doAuditLogging=" + doAuditLogging + ")");
        }
        
        // Runs before any check or change, so a caller without the lock gets an exception with
        // nothing touched.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
        
        // Every module is checked before the first one is removed, so a single module in use
        // aborts the whole set with none deleted.
        if (checkIfDeleteIsPossible) {
            for (ModuleName moduleNameObj:moduleNames) {
                String moduleName = moduleNameObj.getName();
                Vector<WorkflowData> wfVector = workflowEngine.getAllTechnicalWorkflowsForModule(moduleName);
                // Any technical workflow using the module ends in an exception; only the first one
                // chooses the message. Example: if that workflow belongs to an existing user, the
                // message names the module, the workflow and that user; if the owner is neither a
                // user nor a group, it names only the module and the workflow.
                if (!wfVector.isEmpty()) {
                    WorkflowData tmpWorkflowData = wfVector.get(0);
                    // A null first entry still counts as in use, but it yields the message that
                    // carries no workflow name.
                    if (tmpWorkflowData == null) {
                        throw new VelnonexException("ModuleNoDeleteUsedInWF", moduleName);
                    } else {
                        String workflowOwner = tmpWorkflowData.getUser();
                        if (Tracer.isDebugEnabled()) {
                            Tracer.debug("deleteModules: error, workflowOwner=" + workflowOwner);	
                        }
                        if (IBISUserEngine.getInstance().getUser(workflowOwner) != null) {
                            throw new VelnonexException("ModuleNoDeleteUsedInWFForUser", moduleName, tmpWorkflowData.getWorkflowNameObject().getName(), workflowOwner);
                        }
                        if (IBISUserEngine.getInstance().getUserGroup(workflowOwner) != null) {
                            throw new VelnonexException("ModuleNoDeleteUsedInWFForUserGroup", moduleName, tmpWorkflowData.getWorkflowNameObject().getName(), workflowOwner);
                        }
                        throw new VelnonexException("ModuleNoDeleteUsedInWF", moduleName, tmpWorkflowData.getWorkflowNameObject().getName());
                    }
                }
            }
        }

        // A failure here, even part-way through the set, is wrapped in an VelnonexException. Modules
        // already processed stay removed, and no events are published.
        try {
            String user = userEntity.getUserName();
            // Always true here; it is passed to removeFromModuleTables for every module.
            boolean updateISEngines = true;
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("deleteModules: user=" + user + ", updateISEngines=" + updateISEngines);
            }
            // Filled by deleteModuleInternal; it stays empty for cache events, because no event is
            // added then.
            List<EventData> eventDataList = new ArrayList<>();
            
            for (ModuleName moduleNameObj : moduleNames) {
            	String moduleName = moduleNameObj.getName();
            	deleteModuleInternal(suParentUserName, doAuditLogging, context, moduleWillBeRenamed, updateISEngines, eventDataList, moduleName);
            }
            
            // Each event is stamped with the current time at publication, not at the time its
            // module was removed.
            if (sendEvents && !context.isCacheEvent()) {
                for (EventData eventData : eventDataList) {
                    eventData.setEventTimeDateToCurrentDate();
                    ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), eventData);
                }
            }
        } catch (Exception e) {
            Tracer.error("Exception in updateUserModules --> ",e);
            throw new VelnonexException("", e);
        }

    }

	/**
	 * Handles one module name. The module data is read before removeFromModuleTables runs, so its
	 * owner, plugin name and name object are still at hand for the later steps. A name with no
	 * data still has its table entries cleared; the method then logs a warning and returns without
	 * adding an event.
	 */
	private void deleteModuleInternal(String suParentUserName, boolean doAuditLogging, ModelChangeContext context, boolean moduleWillBeRenamed, boolean updateISEngines, List<EventData> eventDataList, String moduleName) {
		if (Tracer.isDebugEnabled())
		{
		    Tracer.debug("deleteModules: process module=" + moduleName);
		}
		GlobalModuleData moduleDataToRemove = workflowEngine.getModuleData(moduleName);
		workflowEngine.removeFromModuleTables(moduleName, updateISEngines);
		
		if (moduleDataToRemove == null)
		{
		    Tracer.warn("moduleName not found in workflowEngine");
		    return;
		}

		// Uses the owner taken from the saved module data to remove the entry from the
		// active-module list.
		workflowEngine.getActiveModules().removeActiveModule(moduleDataToRemove.getUser(), moduleName);
		ModuleName moduleNameObject = moduleDataToRemove.getModuleNameObject();
		
		if (Tracer.isDebugEnabled())
		{
		    Tracer.debug("Module '" + moduleName + "' deleted");
		}

		// Modules whose plugin belongs to the System Connector group also lose their system
		// connection identifier, and listener connectors are removed from the listener engine as
		// well.
		String pluginGroup = ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(moduleDataToRemove.getPluginName());
		if (pluginGroup.equals("System Connector")) {
		    workflowEngine.getSystemConnections().deleteSCIdentifier(moduleDataToRemove);
		    if (Tracer.isDebugEnabled())
		    {
		        Tracer.debug("updateUserModules -> New myCurrentConnectors = " +  workflowEngine.getSystemConnections().getCurrentUsedSystemConnectors());
		    }
		    if (moduleDataToRemove.getIsListenerConnector())
		    {
		       IBISController.getInstance().getListenerEngineInstance().removeListenerModule(moduleDataToRemove);
		    }
		}

		// Receive and OnMessage modules, matched ignoring case, have their web service
		// registration removed by module name.
		if (moduleDataToRemove.getPluginName().equalsIgnoreCase("Receive")|| 
		     moduleDataToRemove.getPluginName().equalsIgnoreCase("OnMessage"))
		{
		    IBISController.getInstance().getListenerEngineInstance().unregisterWebService(moduleDataToRemove.getModuleNameObject().getName());
		}

		// Links to system resources are kept when the module is about to be renamed and removed
		// for a plain deletion.
		if(!moduleWillBeRenamed) {
			workflowEngine.getWFLinks().removeSystemResourceLinksForSystemConnectors(suParentUserName, moduleName, context);
		}

		if(!context.isCacheEvent()) {
			// A failed attic copy is logged and swallowed, so the module is still removed from the
			// facade and its event still recorded.
			try {
				// copy module data and version data to the attic caches
			    copyModuleVersionDataToAtticCaches(moduleNameObject);
			}
			catch(Exception ex) {
				Tracer.error("deleteModuleInternal: error getting versions", ex);
			}

		    // Runs after the attic copy, so the versions have been read before the module is
		    // removed here.
		    IBISWorkflowEngine.getAACModelDataFacade().removeModule(moduleNameObject);
		    eventDataList.add(IBISWorkflowEngine.createEventDataForUpdateModule("ObjectDeletion", moduleDataToRemove, null, context.getClientUID()));
		}
		// Audit entries are written only for real deletions, never for cache events, even when
		// doAuditLogging is true.
		if (doAuditLogging && !context.isCacheEvent()) {
		    workflowEngine.writeAuditLogEntry("AuditLogDeleteModule", 
		    		moduleDataToRemove.getModuleNameObject().getName(), 
		                                      context.getLoginUser(), 
		                                      suParentUserName, 
		                                      moduleDataToRemove.getUser(), 
		                                      true, 
		                                      null);
		}
	}

	/**
	 * Copies the module's version history into attic storage, then each version's properties and
	 * module data. Version ids are taken to be the numbers 1 through the last version. Example: a
	 * last version of "3" copies versions "1", "2" and "3", skipping any whose properties or data
	 * come back null. With no history, nothing is copied.
	 */
	private void copyModuleVersionDataToAtticCaches(ModuleName moduleName) {
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
		
		VersionHistory versionHistory = modelDataFacade.getModuleVersionHistory(moduleName, true);
		if(versionHistory != null) {
			modelDataFacade.setAtticModuleVersionHistory(moduleName, versionHistory);

			String lastVersion = versionHistory.getLastVersion();
			// A non-numeric last version throws NumberFormatException, which the caller catches
			// and logs.
			long lastVersionId = Long.parseLong(lastVersion);
			
			for(long cnt = 1; cnt <= lastVersionId; cnt++) {
				String versionAsString = String.valueOf(cnt);
				
				/**
				 * copy properties
				 */
				IBISPropertyHandler propsVersionData = modelDataFacade.getModulePropertiesForVersion(moduleName, versionAsString, false);
				if(propsVersionData != null) {
					modelDataFacade.setAtticModulePropertiesForVersion(moduleName, propsVersionData, versionAsString);
				}
				
				/**
				 * copy moduleData
				 */
				ModuleVersionData versionData = modelDataFacade.getModuleVersionData(moduleName, versionAsString, false);
				if(versionData != null) {
					modelDataFacade.setAtticModuleDataForVersion(versionData);
				}
			}
		}
	}

}
