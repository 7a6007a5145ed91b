/*
 * Applies a batch of changed workflows and workflow groups to the in-memory workflow engine, the
 * runtime server engines, the stored model and connected clients. updateWorkflowsNoDelete does the
 * work: it checks each workflow against ownership and module-usage rules and adds linked diagrams
 * whose links changed. It then moves technical modules to the workflow owner, updates runtime
 * engines, stores versions and data, and finally publishes buffered events.
 * updateWorkflowCacheEvent sends a cluster notification down the same path with the context marked
 * as a cache event. That skips validation, storage, versioning and events but still refreshes the
 * engine tables. A static map shared by all instances records, per workflow, which modules the
 * latest update moved; getLastMovedModulesForPublish reads it.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.Version;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps no per-call state in instance fields; the two engine references are fetched from the
 * registry once, when the updater is constructed, so the registry must already hold them by then.
 */
public class WorkflowUpdater
{	
    
	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowUpdater.class);

	/**
	 * Prefix of the numbered properties uri.wsdlImport.1 to uri.wsdlImport.5 that the rename step
	 * scans when it rewrites a module URL.
	 */
	public static final String URI_WSDL_IMPORT = "uri.wsdlImport.";
	
	private final IBISWorkflowEngine workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

	private final IBISTaggingEngine taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
	
	private static final HashMap<String, String> lastMovedModulesForPublishPerWorkflow = new HashMap<String, String>();
	
    /**
     * Signal to notify that a certain workflow has been updated somewhere 
     * in the cluster 
     * 
     * @param key (workflow name)
     * @param workflowData
     */
    public void updateWorkflowCacheEvent(final String key, final WorkflowData workflowData) {
    	if (Tracer.isDebugEnabled()) {
    		Tracer.debug ("updateWorkflowCacheEvent(key=" + key + " ...)");
    	}
    	
		// Only logs a warning; the cache update still runs during engine initialisation.
		if(workflowEngine.isInitInProgress()) {
			Tracer.warn("updateWorkflowCacheEvent called while init in progress");
		}		    	
    	
    	// Any exception is logged and swallowed here, so the caller delivering the cluster signal
    	// never sees a failure.
    	try {
	        final String wfUser = workflowData.getUser();
	        // The workflow owner, user or group, becomes the acting entity, and its name is set as
	        // the thread-local user for the update.
	        IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(wfUser);	         
	             
	        WorkflowsAndGroupsContainer updatedWorkflowsAndGroups = new WorkflowsAndGroupsContainer();
	        updatedWorkflowsAndGroups.addWorkflow(workflowData);
	        // The group is added only when the model holds it; otherwise the container carries
	        // just the workflow.
	        WorkflowGroupData workflowGroup = IBISWorkflowEngine.getAACModelDataFacade().getWorkflowGroup(workflowData.getWorkflowGroupIdentifier());
	        if (workflowGroup != null){
	        	updatedWorkflowsAndGroups.addWorkflowGroup(workflowGroup);
	        }
	        // The cache-event flag makes the core method skip validation, storage, versioning,
	        // multiplexer cache and events. Engine tables, server engines and links are still
	        // updated.
	        final ModelChangeContext context = new ModelChangeContext(wfUser);
	        context.setCacheEvent(true);
	        // All flags are false and moduleNames is null, so this runs with no audit, no new
	        // version, no events and no checkout clearing. additionalEventInfo is null, so
	        // updateISEngines ends up true.
	        updateWorkflowsNoDelete(null, userEntity, updatedWorkflowsAndGroups, false, false, false, context, false, null, false, false, null);
    	}
    	catch(Exception ex) {
    		Tracer.error("updateWorkflowCacheEvent: exception ignored ...", ex);
    	}
    }	
    
    
	/**
	 * Convenience overload that delegates with isSaxonMigration set to false.
	 */
	public void updateWorkflowsNoDelete(final String suParentUserName, 
										final IBISUserEntity userEntity,
									    final WorkflowsAndGroupsContainer updatedWorkflowsAndGroups,
									    final boolean doAuditLogging,
									    final boolean clearCheckoutUser,
									    final boolean createNewVersion,
									    final ModelChangeContext context,
									    final boolean sendEvents,
									    final String additionalEventInfo,
									    final boolean isImport,
									    final boolean onlyMinorModifications,
									    final Map<String, String> moduleNames) throws VelnonexException {		
		updateWorkflowsNoDelete(suParentUserName, userEntity, updatedWorkflowsAndGroups, doAuditLogging, clearCheckoutUser, 
									createNewVersion, context, sendEvents, additionalEventInfo, isImport, onlyMinorModifications, moduleNames, false);
	}
		
	public void updateWorkflowsNoDelete(final String suParentUserName, 
										final IBISUserEntity userEntity,
									    final WorkflowsAndGroupsContainer updatedWorkflowsAndGroups,
									    final boolean doAuditLogging,
									    final boolean clearCheckoutUser,
									    final boolean createNewVersion,
									    final ModelChangeContext context,
									    final boolean sendEvents,
									    final String additionalEventInfo,
									    final boolean isImport,
									    final boolean onlyMinorModifications,
									    final Map<String, String> moduleNames,
									    final boolean isSaxonMigration) throws VelnonexException {	
		// Runs before any state changes, so a call without the required coordinated lock fails
		// with nothing touched.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);

		boolean deleteFlagAlwaysFalse = false;
		
		// Later steps add affected linked workflows to this map, then iterate it twice: once for
		// the main update and once for the post-update pass.
		Map<String, WorkflowData> updateWorkflowTable = updatedWorkflowsAndGroups.getWorkflowsMap();
		Map<String, WorkflowGroupData> updateWorkflowGroupDataTable = updatedWorkflowsAndGroups.getWorkflowGroupsMap();
		updatedWorkflowsAndGroups.getGlobalVariableDataMap();
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug ("updateWorkflows(... , clearCheckoutUser=" + clearCheckoutUser + ", createNewVersion=" + createNewVersion + ", " + 
							context + ", sendEvents=" + sendEvents + ", additionalEventInfo=" + additionalEventInfo + ", isImport=" + isImport + ", " + 
							"onlyMinorModifications=" + onlyMinorModifications + ", doAuditLogging=" + doAuditLogging + ")");
		}
		
		// Read once; it steers most branches below, turning storage, validation, versioning and
		// events off for cluster cache refreshes.
		boolean isCacheEvent = context.isCacheEvent();
		
		// The caller's thread-local user is saved and restored in the finally block, so it comes
		// back even if validation throws mid-loop.
		String origThreadLocalUser = IBISController.getInstance().getCurrentThreadThreadLocalData().getUser();
		try {
			IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(userEntity.getUserName());
			
			WorkflowsAndGroupsContainer newWorkflowsAndGroups = new WorkflowsAndGroupsContainer();
			// Filled by updateLinksNoDelete for each processed workflow; consumed afterwards by
			// updateChangedLinkedDiagrams when link changes are visualised.
			Vector<DiagramTWFLinkDetails> changedLinkedTwfs = new Vector<DiagramTWFLinkDetails>();		// Workflows counting on changes
			
			// Workflow events are buffered and only published after everything is stored. An
			// exception in the loop therefore sends none of them, although workflows processed
			// earlier in the loop stay applied to the engine tables.
			List<EventData> eventDataList = new ArrayList<EventData>();
			String user = userEntity.getUserName();
			String userDir = ServerComponentRegistry.getInstance().getEventManager().getUserOrUserGroupDir(user);
			String activeTag = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade().getActiveTag(user);
			// A null tag or "head" (any case) counts as no active tag. Any other tag suppresses
			// server-engine and link updates further down.
			boolean userHasActiveTag = (activeTag != null && !activeTag.equalsIgnoreCase("head"));
			// Base path for the multiplexer cache; each workflow uses this path plus its
			// lower-case name.
			String userDirectoryWF = userDir + File.separator + "workflow";
			
			// updateISEngines is false if the additional event info is Edit_Workflow, Release_Workflow or Unlock_Workflow
			boolean updateISEngines = (additionalEventInfo == null || 
					!(additionalEventInfo.equalsIgnoreCase("Edit_Workflow") || 
					  additionalEventInfo.equalsIgnoreCase("Release_Workflow") || 
					  additionalEventInfo.equalsIgnoreCase("Unlock_Workflow")));
			
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("updateWorkflows: userName=" + user + ", userDir=" + userDir + ", updateISEngines=" + updateISEngines);
			}

			// The for loop is the whole body of this if. With no workflows, each group goes
			// straight into the engine's group map, and its modification event is published at
			// once instead of buffered.
			if (updateWorkflowTable.isEmpty())
				// there are only workflowGroups
				for (String wfGroupNameAndUserAndDiagramType:updateWorkflowGroupDataTable.keySet()) {
					// The lookup uses the lower-cased key, while the loop iterates the keys as
					// stored.
					WorkflowGroupData wfGroupData =  updateWorkflowGroupDataTable.get(wfGroupNameAndUserAndDiagramType.toLowerCase());
					Tracer.debugf("updateWorkflows: update ---only--- workflowGroup cache for %s",wfGroupNameAndUserAndDiagramType);
					workflowEngine.getWorkflowGroups().put(wfGroupNameAndUserAndDiagramType.toLowerCase(), wfGroupData);
					if (sendEvents && !isCacheEvent) {
						ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), 
								new EventData("WorkflowGroupEvent", "ObjectModification", wfGroupData.getWorkflowGroupName(), "-1", user, additionalEventInfo, context.getClientUID()));
					}
			}
			// put wfGroups in container
			for (WorkflowGroupData wfGroupData:updateWorkflowGroupDataTable.values())
				newWorkflowsAndGroups.addWorkflowGroup(wfGroupData);  // updated workflow groups go in here
			
			// in case of bpd processmap systemdiagram or technical or organigram or constraintsdiagram, check for changes in WF-links regarding resource links
			Map<String, WorkflowData> affactedWFs = new HashMap<String, WorkflowData>();
			// For the listed diagram types, collects source workflows whose links this change
			// affects. Technical workflows use checkLinkChangesInBPDFromEL and the other types use
			// getAffectedSourceWF; both results must be non-null.
			for (WorkflowData wfd: updateWorkflowTable.values()) {
				if ("processmap".equals(wfd.getWorkflowType()) || "bpd".equals(wfd.getWorkflowType()) || "organigram".equals(wfd.getWorkflowType()) || "constraintsdiagram".equals(wfd.getWorkflowType()) ||"systemdiagram".equals(wfd.getWorkflowType()) || "technical".equals(wfd.getWorkflowType())) {
					Set<WorkflowData> affectedSourceWFs = null;
					// if workflow updated, we need to delete obsolete entries for "linksFromBPDToEL"
					if("technical".equals(wfd.getWorkflowType())) {
						affectedSourceWFs = workflowEngine.getWFLinks().checkLinkChangesInBPDFromEL(wfd, context.getLoginUser());
					}
					else {
						affectedSourceWFs = workflowEngine.getWFLinks().getAffectedSourceWF( wfd, context.getLoginUser());
					}
					for(WorkflowData affactedWFData: affectedSourceWFs)
	            	{                	
	            		// Keyed by lower-case name, so a workflow returned by several diagrams is
	            		// kept once, as its last returned object.
	            		affactedWFs.put(affactedWFData.getWorkflowNameObject().getNameLowerCase(), affactedWFData);
	            	}
				}
			}
			// Merged affected workflows go through the main loop like requested ones. An affected
			// workflow with the same key replaces the requested object.
			updateWorkflowTable.putAll(affactedWFs);
		
			
			// now process the workflows
			for (String wfNameLC:updateWorkflowTable.keySet()) {
				Tracer.debugf ("updateWorkflows: found workflow=%s", wfNameLC);
				WorkflowData workflowData = updateWorkflowTable.get(wfNameLC);
				// A null result means the workflow is being created; otherwise the existing engine
				// copy drives modification handling.
				WorkflowData existingWorkflowDataInEngine = workflowEngine.getWorkflowData(wfNameLC);
				
				// Validation and web-service test registration are skipped for cache refreshes and
				// Saxon migration, since that data was already checked when first stored.
				if (!isCacheEvent && !isSaxonMigration) {
					if (existingWorkflowDataInEngine != null) {
						Tracer.debugf ("updateWorkflows: existingWorkflowDataInEngine.getUser()=%s", existingWorkflowDataInEngine.getUser());
					
						// A name already owned by another user or group is rejected. The key names
						// a user group when the existing owner is not a plain user, and the
						// exception carries the workflow name and that owner.
						if(existingWorkflowDataInEngine.getUser().equals( user ) == false){
							String exceptionKey = "WorkflowNameAlreadyExistsForUser";
							if(IBISUserEngine.getInstance().isUser(existingWorkflowDataInEngine.getUser()) == false)
							{
								exceptionKey = "WorkflowNameAlreadyExistsForUserGroup";
							}
							
							Tracer.debugf ("Set exceptionKey to '%s'", exceptionKey);
							throw new VelnonexException(exceptionKey, wfNameLC, existingWorkflowDataInEngine.getUser() );
						}
					}
					// Throws when a system connector module or workflow starter in this workflow
					// already belongs to a different workflow.
					checkIfSystemConnectorModulesAreUsedOnlyOnce(workflowData);
					
					// A system diagram is rejected if its system connector already has a resource
					// link; the message names the connector, the linking workflow and the linked
					// resource.
					if (workflowData.getWorkflowType().equals("systemdiagram")) {
						IBISWorkflowEngineLinks.SystemConnectorResourceLink sysConnectorResourceLink = workflowEngine.getWFLinks().getFirstSystemResourceLinkForSystemConnector(workflowData); 
						if(sysConnectorResourceLink != null)
						{
							Tracer.debugf ("Set exceptionKey to 'SystemDiagram.server.alreadyLinked'; sysConnectorResourceLink=%s", sysConnectorResourceLink);
							throw new VelnonexException("SystemDiagram.server.alreadyLinked", sysConnectorResourceLink.getLinkedSystemConnectorName(), sysConnectorResourceLink.getWorkflowName(), sysConnectorResourceLink.getLinkedSystemResourceName());
						}
					}
	
					// Only active technical workflows are tested, and only when updateISEngines is
					// true, so edit, release and unlock requests do not re-register web services.
					if (workflowData.getIsActive() && updateISEngines && workflowData.getWorkflowType().equals("technical")) {
						// if a Receive or OnMessage module exists and it is active: test Web Service for each of theses modules
						// Note: this update must happen only during deploy (not if the deactivation of a workflow triggered an update here!!!)
						for(WorkflowModuleData wfModuleData : workflowData.getModuleList())
						{
							String pluginName = wfModuleData.getPluginName();
							if(("Receive".equalsIgnoreCase(pluginName)) || 
							   "OnMessage".equalsIgnoreCase(pluginName)) 
							{
								// Receive and OnMessage modules are test-registered without a
								// property handler.
								IBISController.getInstance().getListenerEngineInstance().testRegisterWebService(wfModuleData, null, workflowData);
							}
							else if(wfModuleData.getIsListenerConnector() && wfModuleData.getIsActive() &&
									("Web Services Connector".equalsIgnoreCase(pluginName) || "Security Token Service".equalsIgnoreCase(pluginName))) 
							{
								// Loaded here because the rename branch below may rewrite this
								// handler's WSDL properties before the test registration uses it.
								IBISPropertyHandler moduleProperties = workflowEngine.getPropertyHandlerForModule(wfModuleData.getGlobalModuleData());
								WorkflowModuleData renamedModuleData = null;
								// moduleNames carries the keys "oldName" and "newName" when a WSDL
								// service was renamed; without it, the properties are tested
								// unchanged.
								if(moduleNames != null)
								{
									// correct wsdl is needed after renaming a wsdl service
									String oldModuleName = moduleNames.get("oldName");
									String newModuleName = moduleNames.get("newName");
									
									// Picks the first module whose original module name equals the
									// new name; a later match is ignored.
									for(WorkflowModuleData newModuleData : workflowData.getModuleList())
									{
										if(newModuleData.getGlobalModuleData().getOriginalModuleName() != null && 
												newModuleData.getGlobalModuleData().getOriginalModuleName().equals(newModuleName))
										{
											renamedModuleData = newModuleData;
											break;
										}
									}
									
									if(renamedModuleData != null)
									{
										IBISPropertyHandler renamedModuleProperties = workflowEngine.getPropertyHandlerForModule(renamedModuleData.getGlobalModuleData());
										String serviceAddressURL = renamedModuleProperties.getProperty("invokeAsyncReplyTo");
										
										// Rewrites only when the renamed module's
										// invokeAsyncReplyTo is set and contains this module's
										// ServiceName. Both WsdlData and ValidWsdlData are
										// expected to be present, because replace is called on
										// them directly.
										if(StringUtil.isSet(serviceAddressURL) && serviceAddressURL.contains(moduleProperties.getProperty("ServiceName")))
										{
											String oldModuleURL = UrlUtil.getModuleURLString(oldModuleName);
											String newModuleURL = UrlUtil.getModuleURLString(newModuleName);
												
											String oldWSDLData = moduleProperties.getProperty("WsdlData");
											oldWSDLData = oldWSDLData.replace(oldModuleURL, newModuleURL);
											moduleProperties.setProperty("WsdlData", oldWSDLData);
											
											oldWSDLData = moduleProperties.getProperty("ValidWsdlData");
											oldWSDLData = oldWSDLData.replace(oldModuleURL, newModuleURL);		
											moduleProperties.setProperty("ValidWsdlData", oldWSDLData);
											
											// Checks exactly indexes 1 to 5. An import equal to
											// the old module URL is replaced by the new URL, and
											// other imports are left alone.
											for(int i = 1; i <= 5; i++)
											{
												if(moduleProperties.getProperty(URI_WSDL_IMPORT + i) != null && 
														moduleProperties.getProperty(URI_WSDL_IMPORT + i).equals(oldModuleURL)) 
												{
													moduleProperties.setProperty(URI_WSDL_IMPORT + i, newModuleURL);
												}
											}
										}
									}
								}
								// Tests listener connectors with the possibly rewritten
								// properties, so the registration sees the renamed service URL.
								IBISController.getInstance().getListenerEngineInstance().testRegisterWebService(wfModuleData, moduleProperties, workflowData);
							}
						}
					}
				}
	
				// Computed before clearCheckoutUser empties the checkout user. The version history
				// therefore records whoever had the workflow checked out, falling back to the
				// login user.
				String checkinUser = StringUtil.isSet(workflowData.getCheckoutUser()) ? workflowData.getCheckoutUser() : context.getLoginUser();
				
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("updateWorkflows: isActive=" + workflowData.getIsActive() + ", runsParallel=" + workflowData.getRunsParallel() + ", userHasActiveTag=" + userHasActiveTag);
				}
				if (clearCheckoutUser)
					workflowData.setCheckoutUser("");
				
				// Clears the previous move record for this workflow, so
				// getLastMovedModulesForPublish only reports modules moved by this update. Only
				// technical workflows can refill it.
				lastMovedModulesForPublishPerWorkflow.remove(wfNameLC);
				if(workflowData.getWorkflowType().equals("technical")) {
					moveModulesToCurrentUserOrGroupIfNeeded(suParentUserName, workflowData, user, context);
				}
				
				boolean modifyFlag;						
				// modifyFlag chooses between the creation path here and the modification path,
				// which adds events and audit entries after versioning.
				if (existingWorkflowDataInEngine == null) {
					modifyFlag = false;
					
					// New workflows enter cron, listener and other engines only without an active
					// tag and when updateISEngines is true.
					if (!userHasActiveTag && updateISEngines) {
						workflowEngine.addWorkflowInServerEngines(workflowData, context);
					}
					// create workflow -- but only if not just a cache read occured ...
					if (doAuditLogging && !isCacheEvent)
						workflowEngine.writeAuditLogEntry("AuditLogCreateWorkflow", workflowData.getWorkflowName(), context.getLoginUser(), suParentUserName, workflowData.getUser(), true, null);
					// Creation events are buffered and sent once all workflows are stored.
					if (sendEvents && !isCacheEvent) {
						eventDataList.add(
								new EventData("WorkflowEvent", "ObjectCreation", workflowData.getWorkflowName(), "-1", workflowData.getUser(), additionalEventInfo, context.getClientUID()));
					}
				}
				else {
					modifyFlag = true;
									
					// update existing workflow ...
					if (!userHasActiveTag && updateISEngines) {
						// Existing workflows are updated in the server engines with the engine's
						// current copy as the old state.
						updateWorkflowInServerEngines(workflowData, existingWorkflowDataInEngine, context);
					}
					if(!isCacheEvent ) {
						// update the cache for multiplexer ...
						ExecutionDataFacade edf = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
						// Refreshes the multiplexer cache under userDir/workflow/<lower-case
						// name>, comparing new and existing data; skipped for cache events.
						new IBISMultiplexerHelper(edf).updateCacheForMuxConfig(workflowData, existingWorkflowDataInEngine, userDirectoryWF+ File.separator + wfNameLC);
					}
				}
				newWorkflowsAndGroups.addWorkflow(workflowData); // updated workflows go in here
				
				// add to workflow tables
				workflowEngine.addToWorkflowTables(workflowData, updateISEngines);
				// Updates workflow links and adds dependent link details to changedLinkedTwfs for
				// the visualisation step after the loop.
				if (updateISEngines && !userHasActiveTag) {
					workflowEngine.getWFLinks().updateLinksNoDelete(workflowData, changedLinkedTwfs, context.getLoginUser());
				}
				
				// Stays "head" unless a new version is requested outside a cache event; the audit
				// entry below uses this value.
				String newVersion = "head";
				if (createNewVersion && !isCacheEvent) {
					// set the new version
					newVersion = IBISWorkflowEngine.getAACModelDataFacade().getNextWorkflowVersion(workflowData.getWorkflowNameObject());					
					// Stores a snapshot under the next version number from the model facade.
					IBISWorkflowEngine.getAACModelDataFacade().setWorkflowDataForVersion(new WorkflowVersionData(workflowData, newVersion));
					
					VersionHistory versionHistory = IBISWorkflowEngine.getAACModelDataFacade().getWorkflowVersionHistory(workflowData.getWorkflowNameObject()); 
					// A workflow without history yet starts a new VersionHistory.
					if (versionHistory == null) {
						versionHistory = new VersionHistory();
					}
								
					// The entry records the checkin comment, the checkinUser computed above, the
					// current formatted timestamp and the user comment.
					versionHistory.addVersion(new Version(newVersion, workflowData.getCheckinComment(), checkinUser, TimestampValidatorUtil.getDateFormatted(new Date()), workflowData.getUserComment()));
					IBISWorkflowEngine.getAACModelDataFacade().setWorkflowVersionHistory(workflowData.getWorkflowNameObject(), versionHistory);
				}
				workflowData.setVersion("head");	// need to set this here (might be changed above to newVersion)
	
				workflowEngine.getSystemUserToWorkflowMap().updateWorkflowNameInMapIfNeeded(workflowEngine, workflowData);
				
				/* add events and audit entries */
				if (modifyFlag) {
					if (sendEvents && !isCacheEvent) {
						eventDataList.add(
								new EventData("WorkflowEvent", "ObjectModification", workflowData.getWorkflowName(), "-1", workflowData.getUser(), additionalEventInfo, context.getClientUID()));
					}
					// Modification audit entries are only written when a version was created,
					// tagging the name with that version in brackets. Creation audit entries do
					// not depend on createNewVersion.
					if (createNewVersion && doAuditLogging && !isCacheEvent) {
						workflowEngine.writeAuditLogEntry("AuditLogModifyWorkflow", workflowData.getWorkflowName() + "[" + newVersion + "]", context.getLoginUser(), suParentUserName, workflowData.getUser(), true, null);
					}
				}			
			} // workflow iterator
						
			
			// Second pass, run after every workflow is in the engine. Renaming system resource
			// names in swim lane links needs the full updated set, and the workflows it changes
			// are added for storage.
			for (String wfNameLC:updateWorkflowTable.keySet()) {
				WorkflowData workflowData = updateWorkflowTable.get(wfNameLC);
				Tracer.debugf ("updateWorkflows: post-update; workflow=%s", wfNameLC);
				if(workflowData != null)
				{
					if (workflowData.getWorkflowType().equals("systemdiagram") || workflowData.getWorkflowType().equals("organigram")) {
						Hashtable<String, WorkflowData> tmpChangedWFs = workflowEngine.getWFLinks().renameSystemResourceNameInBPDSwimLaneLinks(suParentUserName, user, workflowData, false, context);
						newWorkflowsAndGroups.addWorkflows(tmpChangedWFs.values());
					}				
				}
				else {
					Tracer.warnf("updateWorkflows: workflow '%s' not found for post-update", wfNameLC );
				}
			}
			
			// Linked diagrams are updated only when visualisation of link changes is configured,
			// this is not an import, and the main loop collected dependent links.
			if (!isCacheEvent && (ServerConfiguration.isVisualizeLinkChanges() && !isImport && !changedLinkedTwfs.isEmpty())) {
				Hashtable<String, WorkflowData> tmpChangedWFs = workflowEngine.getWFLinks().updateChangedLinkedDiagrams(changedLinkedTwfs, suParentUserName, user, context, onlyMinorModifications);
				newWorkflowsAndGroups.addWorkflows(tmpChangedWFs.values());
			}
			
			
			/* write everything that has been changed to the EVP */
			if (!isCacheEvent) {
				// Stores groups first, then every workflow in the container: requested, affected
				// and link-changed ones. None of this happens for cache events.
				for (WorkflowGroupData wfGroupData:newWorkflowsAndGroups.getWorkflowGroups()) 
					IBISWorkflowEngine.getAACModelDataFacade().setWorkflowGroup(wfGroupData);
					
				for (WorkflowData wfData:newWorkflowsAndGroups.getWorkflows()) 
					IBISWorkflowEngine.getAACModelDataFacade().setWorkflowData(wfData);
			}
				
			/* add the workflow groups to the in-memory engine */
			for (WorkflowGroupData newWfGroupData : updateWorkflowGroupDataTable.values()) {
				// Groups are added to the in-memory engine even for cache events, so cluster
				// members stay in step.
				workflowEngine.addToWorkflowGroupTable(newWfGroupData, updateISEngines);
			}
			
			if (sendEvents && !isCacheEvent)
			{
				/* send the events to the client */
				for (EventData eventData : eventDataList)
	            {
					// Each event's time is set at publish time, not when it was buffered.
					eventData.setEventTimeDateToCurrentDate();
					ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), eventData);
	            }
				
			}
			Tracer.debug("updateWorkflows -> return OK");
	    }
	    finally
        {
			// Restores the caller's thread-local user on every exit path.
			IBISController.getInstance().getCurrentThreadThreadLocalData().setUser(origThreadLocalUser);
        }
	}

	
	/**
	 * Pushes a changed workflow to the runtime engines. Cron jobs and listeners always get the old
	 * and new state; the key manager gets it only on the coordinator and outside cache events.
	 * Multiplexer instances are initialised last. A null old state makes the new data serve as
	 * both.
	 */
	void updateWorkflowInServerEngines(final WorkflowData  workflowData, 
									   WorkflowData        oldWorkflowData,
									   final ModelChangeContext context) throws VelnonexException {
		if (workflowData == null) {
			Tracer.debug("updateWorkflowInServerEngines: workflowData == null, nothing to do");
			return;
		}

		Tracer.debugf("updateWorkflowInServerEngines: workflow=%s", workflowData);

		if (oldWorkflowData == null) {
			Tracer.debug("updateWorkflowInServerEngines: oldWorkflowData == null");
			oldWorkflowData = workflowData;
		}

		IBISController.getInstance().getCronJobInstance().updateWorkflow(oldWorkflowData, workflowData);
		IBISController.getInstance().getListenerEngineInstance().updateWorkflow(oldWorkflowData, workflowData);

		if (!context.isCacheEvent() && ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().isCoordinator()) {
			// The lock is taken before the try, so the finally block only unlocks a lock this
			// thread actually holds.
			CoordinatedClusterLock.lock.lock();
			try {
				IBISController.getInstance().getKeyManager().updateWorkflow(oldWorkflowData, workflowData);
			} 
			finally {
				CoordinatedClusterLock.lock.unlock();
			}

		}
		
		workflowEngine.initMuxInstances(workflowData);
	}
	
	/**
	 * The lookup lower-cases the name, so any casing works. The result is the "@@@"-joined module
	 * names, or the string "false" when no module was moved.
	 */
	public static String getLastMovedModulesForPublish(String workflow) {
		String lastMovedModulesForPublish = lastMovedModulesForPublishPerWorkflow.get(workflow.toLowerCase());
		String returnValue = lastMovedModulesForPublish != null ? lastMovedModulesForPublish : "false";
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getLastMovedModulesForPublish(workflow=" + workflow + ")  -> return=" + returnValue);
		}
		return returnValue;
	}
	
	
	private void moveModulesToCurrentUserOrGroupIfNeeded(String suParentUserName, WorkflowData workflowData, String workflowUser, ModelChangeContext context) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("moveModulesToCurrentUserOrGroupIfNeeded(workflowName=" + workflowData.getWorkflowName() + ", workflowUser=" + workflowUser + ")");
		}		
		// One set per workflow, so a module appearing in several places of the diagram is moved
		// only once.
		Set<String> alreadyMovedModules = new HashSet<String>();
		for(WorkflowModuleData wfModuleData: workflowData.getModuleList()) {
			moveModuleToCurrentUserOrGroupIfNeeded(suParentUserName, wfModuleData, workflowData, workflowUser, context, alreadyMovedModules);
		}
	}
	
	
	private void moveModuleToCurrentUserOrGroupIfNeeded(String suParentUserName, WorkflowModuleData wfModuleData, 
														WorkflowData workflowData, String workflowUser, 
														ModelChangeContext context, Set<String> alreadyMovedModules) {
		// Only technical modules have an owner to move; others are ignored.
		if (!wfModuleData.isModuleTypeTechnical()) {
			return;
		}
			
		String wfModuleName = wfModuleData.getModuleName();
		// Global module data is looked up by lower-case name. A missing module is logged and
		// skipped rather than failing the workflow update.
		GlobalModuleData globalModuleData = workflowEngine.getModuleData(wfModuleName.toLowerCase());
		if (globalModuleData == null) {
			Tracer.error("moveModuleToCurrentUserOrGroupIfNeeded: module '" + wfModuleName + "' not found in workflowEngine!");
			return;
		}
		String wfModuleUserName = globalModuleData.getUser();
		
		// The move decision comes entirely from the user engine's group check between the module
		// owner and the workflow owner.
		boolean moduleMustBeMoved = IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(wfModuleUserName, workflowUser); 
			
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("moveModuleToCurrentUserOrGroupIfNeeded: wfModuleName=" + wfModuleName + ", wfModuleUserName=" + wfModuleUserName + ", moduleMustBeMoved=" + moduleMustBeMoved);
		}
		
		// After the first move, the global module's owner is set to the workflow user, so later
		// occurrences of the same module in this workflow see the new owner.
		if (moduleMustBeMoved && !alreadyMovedModules.contains(wfModuleName)) {
			moveModuleToAnotherUser(suParentUserName, globalModuleData, workflowUser, workflowData.getWorkflowNameObject(), context);
			alreadyMovedModules.add(wfModuleName);
			globalModuleData.setUser(workflowUser);		// update wfModuleUserName for replacements within same workflow, using the updated NAME of the globalModuleData object 
		}
		
		// Also runs for later occurrences of an already moved module. The new owner is copied into
		// this module and into every use of it in all technical workflows holding it, keeping
		// other diagrams consistent.
		if (moduleMustBeMoved || alreadyMovedModules.contains(wfModuleName)) {
			wfModuleData.setUser(workflowUser);
				
			// check also other workflow diagrams, if the module can be found there, and also update all use of this module within that diagram
			// if not, replacements of that module within this diagram would not be reflected at the above diagram ...
			for(WorkflowData wfData : workflowEngine.getAllTechnicalWorkflowsForModule(wfModuleName))
			{
				for(WorkflowModuleData otherWFModuleData: wfData.getModuleList())
				{
					if(otherWFModuleData.getModuleName().equalsIgnoreCase(wfModuleName)) 
					{
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("moveModuleToCurrentUserOrGroupIfNeeded: Update user in wfModule in workflow '" + wfData.getWorkflowName() + "'");
						}
						otherWFModuleData.setUser(workflowUser);
					}
				}
			}
		}						
	}	
	
	
	/**
	 * Moves a module's ownership by deleting it under the old owner and re-adding it under the new
	 * one. The module properties are carried across, and the module name is recorded for the
	 * workflow's publish list.
	 */
	private void moveModuleToAnotherUser(String suParentUserName, GlobalModuleData moduleData, String newUserName, WorkflowName workflowName, ModelChangeContext context) {
		if (moduleData == null) {
			Tracer.error("moveModuleToAnotherUser -> moduleData == null ... return");
			return;
		}
		
		String wfNameLC = workflowName.getNameLowerCase();
		ModuleName moduleName = moduleData.getModuleNameObject();
		String oldUserName = moduleData.getUser();
		
		if (Tracer.isDebugEnabled()) {
			Tracer.debug ("moveModuleToAnotherUser(moduleName=" + moduleName.getName() + ", oldUsername=" + oldUserName + ", newUserName=" + newUserName + ", workflowName=" + wfNameLC + ")");
		}
		
		// Returns before anything is recorded, so the publish list only contains modules whose
		// owner really changes.
		if (oldUserName.equals(newUserName)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("oldUserName==newUserName, nothing to do ... return");
			}
			return;
		}
		
		IBISUserEntity oldUserEntity = IBISUserEngine.getInstance().getUserOrUserGroup(oldUserName);
		IBISUserEntity newUserEntity = IBISUserEngine.getInstance().getUserOrUserGroup(newUserName);
		
		// Both owners must resolve to users or groups; otherwise nothing happens apart from a
		// debug line.
		if (oldUserEntity != null && newUserEntity != null) {
			try  {
				String lastMovedModulesForPublish = lastMovedModulesForPublishPerWorkflow.get(wfNameLC);
				
				String movedModuleNamesString;
				if(lastMovedModulesForPublish != null) {
					movedModuleNamesString = lastMovedModulesForPublish + "@@@" + moduleName.getName();
				}
				else {
					movedModuleNamesString = moduleName.getName();
				}
				
				if (Tracer.isDebugEnabled()) {
					Tracer.debug ("movedModuleNamesString='" + movedModuleNamesString + "' for workflow='" + wfNameLC + "'");
				}
				// Recorded before the delete and re-add, so the name stays listed even if those
				// later steps throw and are swallowed below.
				lastMovedModulesForPublishPerWorkflow.put(wfNameLC, movedModuleNamesString);
				
				
				// copy & delete module, load module properties first
				ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
				// Loaded before the delete so they can be written back for the module under its
				// new owner.
				IBISPropertyHandler moduleProperties = modelDataFacade.getModuleProperties(moduleName);
				
		    	ModuleDeleter moduleDeleter = new ModuleDeleter();
				// 1. delete module on old user entity
				moduleDeleter.deleteModule(suParentUserName, oldUserEntity, moduleName, true, false, true, context, true, true);
					
				// 2. add module on new user entity ...
				moduleData.setUser(newUserName);	
				// One-entry table keyed by lower-case module name, as updateModulesNoDelete
				// expects.
				Hashtable<String, GlobalModuleData> updateModuleTable = new Hashtable<String, GlobalModuleData>();
				updateModuleTable.put(moduleName.getNameLowerCase(), moduleData);
				// Properties are restored before the module update so that the update can use
				// them.
				modelDataFacade.setModuleProperties(moduleName, moduleProperties);
				
				ModuleUpdater moduleUpdater = new ModuleUpdater();
				moduleUpdater.updateModulesNoDelete(suParentUserName, newUserEntity, updateModuleTable, true, true, true, context, true, null);
			}
			catch(Exception ex) {
				Tracer.error("moveModuleToAnotherUser -> exception ignored", ex);
			}
		}
		else
		{
			if (Tracer.isDebugEnabled()) {
				Tracer.debug( ((oldUserEntity == null) ? "oldUserEntity" : "newUserEntity") + "==null ... return");
			}
		}
	}
	
	
	/**
	 * Rejects a workflow when one of its system connector modules, or a workflow starter, is
	 * already used by a different workflow. By operator precedence, the condition below is
	 * (technical and in the "System Connector" plugin group) or a "Workflow Starter" plugin.
	 */
	private void checkIfSystemConnectorModulesAreUsedOnlyOnce(WorkflowData workflowData) throws VelnonexException
	{	
		for(WorkflowModuleData wfModuleData : workflowData.getModuleList())
		{	
			  // the alias module and the profile module can be used several times
			  // but only one System Resource is allowed 
			  // and the Workflow Starter can only be use once regarding a particular SystemResource
			  
              // check types: technical module of a System Connector plugin, or Workflow Starter
              if (wfModuleData.isModuleTypeTechnical()
			          && ServerComponentRegistry.getInstance().getPluginEngine().getPluginGroup(wfModuleData.getPluginName()).equals("System Connector")
			          || "Workflow Starter".equalsIgnoreCase(wfModuleData.getPluginName())) {
				String wFModuleName = wfModuleData.getModuleName();
				
				// A null result means the module is not in use elsewhere. A result from the same
				// workflow, compared case-insensitively, is allowed, so re-saving a workflow does
				// not conflict with itself.
				WorkflowModuleData otherWFModuleData = workflowEngine.getModuleFromWorkflow(wFModuleName);
				
				if(otherWFModuleData != null)
				{	
					String currentWFName = otherWFModuleData.getWorkflowName();
					if(currentWFName.equalsIgnoreCase(workflowData.getWorkflowName()) == false)
					{
	                    if (Tracer.isDebugEnabled()) {Tracer.debug("Set exceptionKey to ModuleNameAlreadyUsedInWF");}
	                    // The exception carries the module name and the workflow that already uses
	                    // it.
	                    throw new VelnonexException("ModuleNameAlreadyUsedInWF", wFModuleName, currentWFName);
					}
				}
			}
		}
	}

}
