/*
 * Switches which tag is active for a user or user group and brings the in-memory active workflow
 * and module caches and the server engines in line with the versions that tag records.
 * setActiveTagInternal runs the cluster lock check, captures each workflow's data under the old
 * tag and resolves the tag's versions through the model data facade. Unless the call is a cache
 * event, it then persists the new tag, and in every case it hands over to
 * updateWorkflowsAndModulesForActiveTag. That method refreshes only entries whose version-and-tag
 * key changed or that were renamed, cascades to technical workflows of refreshed modules, and
 * finally drops leftovers and refreshes or deletes workflows the tag does not cover. Cache events
 * skip the tag-existence check, persistence and audit logging, so only the caches are rebuilt.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.plugins.sap.SapConnector;
import com.velnonex.ibis.plugins.webservice.WebServiceConnectorUtil;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.DiagramTWFLinkDetails;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class ActiveTagUpdater {
   
   private static final IBISTracer Tracer = IBISTracer.getTracer( ActiveTagUpdater.class );
   
   private static final String VERSION_TAG_NAME_SEPARATOR = "@@@";
   
   /**
    * Both engines are looked up once in the constructor and kept final, so the registry must
    * already hold them when an instance is created.
    */
   private final IBISWorkflowEngine workflowEngine;
   private final IBISTaggingEngine taggingEngine;
   
	/**
	 * Resolves both engines from the component registry; a later replacement in the registry is
	 * not picked up by an existing instance.
	 */
	public ActiveTagUpdater() {
      this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
      this.taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
	}
	
	/**
	 * Entry point for a real tag change; the rename sets are checked with lowercase names further
	 * down, so callers must fill them with lowercase workflow and module names.
	 */
	void setActiveTag( String suParentUserName, ModelChangeContext context, String tagName, String userOrUserGroupName,
		Set<String> workflowsChangedDuringWorkflowOrModuleRename, Set<String> modulesChangedDuringModuleRename)
		throws VelnonexException {
		
		this.setActiveTagInternal( suParentUserName, context, tagName, userOrUserGroupName, workflowsChangedDuringWorkflowOrModuleRename, modulesChangedDuringModuleRename );
	}
	
	/**
	 * Replays the active tag into the caches only: the context is flagged as a cache event, the
	 * parent user name is empty and both rename sets are empty, so no entry counts as renamed; any
	 * exception, including a failed lock check, is logged and not rethrown.
	 */
	public void updateActiveTagCacheEvent( String userOrUserGroupName, String tagName ) {
		try {
			ModelChangeContext context = new ModelChangeContext( null );
			context.setCacheEvent( true );
			setActiveTagInternal( "", context, tagName, userOrUserGroupName, new HashSet<String>(), new HashSet<String>() );
		}
		catch(Exception ex) {
			Tracer.error( "updateActiveTagCacheEvent: ", ex );
		}
	}
	
	/**
	 * Orchestrates the switch: validation, capture of old state, version resolution, persistence,
	 * cache update and audit, in that order.
	 */
	private void setActiveTagInternal( String suParentUserName, ModelChangeContext context, String tagName,
	      	String userOrUserGroupName, Set<String> workflowsChangedDuringWorkflowOrModuleRename,
	      	Set<String> modulesChangedDuringModuleRename)
			throws VelnonexException {
      if(Tracer.isDebugEnabled())
         Tracer.debug( "setActiveTag(tagName=" + tagName + ", userOrUserGroupName=" + userOrUserGroupName + ", " + context + ")" );
      
      // Read once so every later branch sees the same decision.
      boolean isCacheEvent = context.isCacheEvent();
      
      // Runs before anything is read or changed, so a failed check leaves caches and stored tags
      // untouched.
      CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator( context );
      
      // Keys are the original-case names and values the version strings; Hashtable rejects null
      // values, which is why versions are null-checked before being put.
      Hashtable<String, String> userWorkflowNameToVersionMap = new Hashtable<String, String>();
      Hashtable<String, String> userModuleNameToVersionMap = new Hashtable<String, String>();
		
      // Read before the new tag is stored, because it drives both the old-workflow capture and the
      // audit text.
      String oldActiveTag = taggingEngine.getActiveTagForUserOrUserGroup( userOrUserGroupName );
      
      if(Tracer.isDebugEnabled())
         Tracer.debug( "setActiveTag: oldActiveTag=" + oldActiveTag );
      
      // check if tag exists
      if(!isCacheEvent && StringUtil.isSet( tagName ) && !taggingEngine.existsTagForUserOrUserGroup( userOrUserGroupName, tagName ))
         throw new VelnonexException( "TagNameWasNotFound", tagName );
      
      // workflow data for the old active tag, falling back to the current workflow data
      HashMap<String, WorkflowData> oldUserWorkflows = new HashMap<String, WorkflowData>();
      // Captures, per workflow name, the data valid under the old tag so the server engines can
      // later be updated from old to new state.
      List<WorkflowData> userWorkflowsList = workflowEngine.getWorkflowsForUserOrUserGroup( userOrUserGroupName );
      for ( WorkflowData data : userWorkflowsList ) {
			// When there is no old tag or no data for it, the current workflow data stands in as
			// the old state.
			WorkflowData old = workflowEngine.getWorkflowDataForTag( data.getWorkflowName(), oldActiveTag );
			oldUserWorkflows.put( data.getWorkflowName(), old == null ? data : old );
      }
      
      // With no tag name both version maps stay empty, which is what makes the later cache update
      // treat the call as a tag removal.
      if(StringUtil.isSet( tagName )) {
	      // determine the workflow and module versions for the tag
			for ( WorkflowData tmpWFData : userWorkflowsList ) {
				String version = getModelDataFacade().getWorkflowVersionForTag( tmpWFData.getWorkflowNameObject(), tagName, false );
				
	         Tracer.debugf( "setActiveTag: check workflow=%s, version=%s", tmpWFData, version );
				
				// Workflows without a version in this tag are left out of the map and later fall
				// into the remaining-workflows handling at the end of the cache update.
				if ( version != null )
					userWorkflowNameToVersionMap.put( tmpWFData.getWorkflowNameObject().getName(), version );
			}
		   
		   Collection<GlobalModuleData> userModulesList = workflowEngine.getModulesForUserOrUserGroup( userOrUserGroupName );
			for ( GlobalModuleData moduleData : userModulesList ) {
		      String moduleName = moduleData.getModuleNameObject().getName();
		      // Guards against duplicate module names in the collection; the first version found
		      // is kept.
		      if(!userModuleNameToVersionMap.containsKey( moduleName )) {
			      String version = getModelDataFacade().getModuleVersionForTag( moduleData.getModuleNameObject(), tagName,
						false );
		      	
		         Tracer.debugf( "setActiveTag: check moduleName=%s, version=%s", moduleName, version );
		         
		      	if ( version != null )
		      		userModuleNameToVersionMap.put( moduleName, version );
		      }
		   }
	   }
	   
	   // NOW set active tag for user or user group
      if(!isCacheEvent) {
			// Persists the new tag together with the resolved workflow and module versions, then
			// records or removes it in the AAC model data facade depending on whether a tag name
			// is given.
			getVersionEngine().getTaggingEngine().setActiveTag( tagName, userOrUserGroupName, context.getClientUID(), userWorkflowNameToVersionMap, userModuleNameToVersionMap );

         if(StringUtil.isSet( tagName ))
            IBISCore.getAACModelDataFacade().setActiveTag( userOrUserGroupName, tagName );
         else
            IBISCore.getAACModelDataFacade().removeActiveTag( userOrUserGroupName );
      }
		
		// update workflow and module data structures
		updateWorkflowsAndModulesForActiveTag( tagName, userOrUserGroupName, userWorkflowNameToVersionMap,
				userModuleNameToVersionMap, workflowsChangedDuringWorkflowOrModuleRename, modulesChangedDuringModuleRename, oldUserWorkflows, context);
		
	   // Audit entries are written only for real changes, never for cache events.
	   if(!isCacheEvent) {
		   // audit log - if valid context
	      String auditLogText = null;
	      String auditTagName = "";
	      // A removal is always audited with the old tag and user in the name, or an empty name if
	      // there was none; setting a tag is audited only when it differs, ignoring case, from the
	      // old one, so old "REL1" and new "rel1" write no entry.
	      if(tagName == null || tagName.equals( "" )) {
		      if(oldActiveTag != null)
		      	auditTagName = oldActiveTag + "[" + userOrUserGroupName + "]";
	         auditLogText = "AuditLogDeleteActiveTag";
	      }
	      else {
	         if(oldActiveTag == null || !tagName.equalsIgnoreCase( oldActiveTag )) {
	         	auditTagName = tagName + "[" + userOrUserGroupName + "]";
	            auditLogText = "AuditLogSetActiveTag";
	         }
	      }
	      
	      if(Tracer.isDebugEnabled())
		      Tracer.debug( "setActiveTag: oldActiveTag=" + oldActiveTag );
			
	      // Without a login user in the context nothing is written to the audit log.
	      if(auditLogText != null && context.getLoginUser() != null)
					IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog( auditLogText, auditTagName,
						System.currentTimeMillis(), true, "",
						context.getLoginUser(), suParentUserName );
	   }
	}
		
	/**
	 * Rebuilds the per-user active workflow and module caches for the tag; entries whose old
	 * version-and-tag key matches and that were not renamed are kept as is, everything else is
	 * refreshed, and whatever is still listed for removal at the end is dropped from the caches.
	 */
	private void updateWorkflowsAndModulesForActiveTag( String tagName, String userOrUserGroupName,
			Hashtable<String, String> userWorkflowNameToVersionMap,
			Hashtable<String, String> userModuleNameToVersionMap,
			Set<String> workflowsChangedDuringWorkflowOrModuleRename,
			Set<String> modulesChangedDuringModuleRename, HashMap<String, WorkflowData> oldUserWorkflows,
			ModelChangeContext context)
			throws VelnonexException {
      
      // Both maps below map element name to the previously active version-and-tag; entries are
      // taken out as they are kept or refreshed, and what is left is removed at the end.
      Tracer.debugf( "updateWorkflowsAndModulesForActiveTag(tagName=%s, userOrUserGroupName=%s ...)", tagName, userOrUserGroupName );
		
		// element name and version
		Hashtable<String, String> workflowsToBeRemovedFromActiveWorkflowsInTheEnd = new Hashtable<String, String>();
		Hashtable<String, String> modulesToBeRemovedFromActiveModulesInTheEnd = new Hashtable<String, String>();

		// Records names already pushed to the server engines so the module cascade does not
		// refresh a workflow twice.
		Set<String> workflowAlreadyRefreshedList = new HashSet<String>();
		Set<String> moduleAlreadyRefreshedList = new HashSet<String>();
		// Collects linked technical workflows touched by the system diagram link updates across
		// both link passes.
		Vector<DiagramTWFLinkDetails> changedLinkedTwfs = new Vector<DiagramTWFLinkDetails>();
		
		// True when the tag name is not set, i.e. both version maps are empty.
		boolean deleteTag = StringUtil.isNotSet( tagName );
		
		// remove workflow and module tags and versions for user
		getActiveWorkflows().removeTagsAndVersionsForUser( userOrUserGroupName,
				workflowsToBeRemovedFromActiveWorkflowsInTheEnd, deleteTag );
		getActiveModules().removeTagsAndVersionsPerUser( userOrUserGroupName, modulesToBeRemovedFromActiveModulesInTheEnd, deleteTag );

		// Removal path: the user's per-user maps and in-memory active tag are dropped, and links
		// of every system diagram among the user's current workflows are updated.
		if ( deleteTag ) {
			// clear user workflows
   		getActiveWorkflows().getActiveWorkflowsPerUser().remove( userOrUserGroupName );
   		getActiveModules().getActiveModulesPerUser().remove( userOrUserGroupName );

			// remove active tag
			taggingEngine.removeActiveTagForUserOrUserGroup( userOrUserGroupName );
			
      	List<WorkflowData> userWorkflowsList = workflowEngine.getWorkflowsForUserOrUserGroup( userOrUserGroupName );
			for ( WorkflowData workflowData : userWorkflowsList ) {
				// Null entries in the user's workflow list are skipped.
				if ( workflowData != null ) {
					// update the links of system diagrams
					if ( "systemdiagram".equalsIgnoreCase( workflowData.getWorkflowType() ) )
					{
						workflowEngine.getWFLinks().updateLinksNoDelete( workflowData, changedLinkedTwfs, context.getLoginUser() );
					}
					
				}
			}
			
		}
		else {
   		// Built up locally and stored per user only when non-empty.
   		Hashtable<String, String> activeWorkflowsPerUser = new Hashtable<String, String>();
   		Hashtable<String, String> activeModulesPerUser = new Hashtable<String, String>();
			// check modules included in the tag whether any update is needed
   		if(Tracer.isDebugEnabled())
   			Tracer.debug("updateWorkflowsAndModulesForActiveTag: checking " + userModuleNameToVersionMap.size() + " modules if an update is needed...");
			// Modules are handled before workflows so that the workflow cascade below knows which
			// modules were refreshed.
			for ( String moduleName : userModuleNameToVersionMap.keySet() ) {
					String moduleNameLC = moduleName.toLowerCase();
					String version = userModuleNameToVersionMap.get( moduleName );
					// Same key format as the cache, e.g. version "2" and tag "REL1" give
					// "2@@@REL1".
					String versionAndTag = version+VERSION_TAG_NAME_SEPARATOR+tagName;
					// set active version module for given tag or default
					// version
					activeModulesPerUser.put( moduleName, versionAndTag );
					
					// The version entry is written before the up-to-date check, so unchanged
					// modules still get it; this map uses original-case names while the
					// active-module and tag maps below use lowercase.
					getActiveModules().getActiveModuleVersions().put( moduleName, versionAndTag );
	   			// first check if a refresh is needed i.e. versionAndTag in version-cache differs from versionAndTag to be set active
	   			String oldActiveModuleVersion = modulesToBeRemovedFromActiveModulesInTheEnd.get( moduleName );
	   			// A module not previously active has no old entry and is therefore always
	   			// refreshed.
	   			boolean versionAndTagIsAlreadyActive = oldActiveModuleVersion != null && oldActiveModuleVersion.equalsIgnoreCase( versionAndTag );
	   			// A renamed module is refreshed even when its version and tag did not change.
	   			boolean moduleWasChanged = modulesChangedDuringModuleRename.contains( moduleNameLC );
	   			if(Tracer.isDebugEnabled())
	   				Tracer.debug("updateWorkflowsAndModulesForActiveTag: moduleName=" + moduleName +
	   					", versionAndTag=" + versionAndTag +
	   					", oldActiveModuleVersion=" + oldActiveModuleVersion +
	   					", versionAndTagIsAlreadyActive=" + versionAndTagIsAlreadyActive +
	   					", moduleWasChanged=" + moduleWasChanged);
	   			// Removing the name from the removal map is what keeps the module active after the
	   			// final cleanup.
	   			if(versionAndTagIsAlreadyActive && !moduleWasChanged) {
	   				// nothing to do; module is already up to date in cache
		            Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: moduleName=%s was not changed and is up to date in cache", moduleName );
	   				// keep the module active: remove it from the list of modules to be removed in the end
	   				modulesToBeRemovedFromActiveModulesInTheEnd.remove( moduleName );
	   				continue;
	   			}
	   			
		         // On a cache miss the module stays in the removal map and is dropped from the
		         // active caches at the end.
		         GlobalModuleData versionModuleData = workflowEngine.getVersionEngine().getModuleDataForVersionFromCache( new ModuleName( moduleName ), versionAndTag );
		         if(versionModuleData != null) {
	               Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: put module=%s to myActiveModules", moduleNameLC );

	   				// Active modules and their tags are keyed by the lowercase name.
	   				getActiveModules().getActiveModules().put( moduleNameLC, versionModuleData );
	   				getActiveModules().getActiveModuleTags().put( moduleNameLC, tagName );
	   				
	   				modulesToBeRemovedFromActiveModulesInTheEnd.remove( moduleName );

	   		      // Plugin refresh failures are logged inside and never stop the tag switch.
	   		      refreshModuleInPluginSpecificDataStructures( versionModuleData, context );
	   		      
	   		      // add module name to module already refreshed list
	   		      moduleAlreadyRefreshedList.add( moduleName );
				}
		         else {
		            Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: versionModuleData not found for module=%s, versionAndTag=%s", moduleName, versionAndTag );
		         }
			}
			
         if(Tracer.isDebugEnabled())
            Tracer.debug("updateWorkflowsAndModulesForActiveTag: checking " + userWorkflowNameToVersionMap.size() + " workflows if an update is needed...");
			// Mirrors the module loop, except that version and tag maps are both written before
			// the check and the data is fetched by version and tag separately.
			for ( String workflowNameString : userWorkflowNameToVersionMap.keySet() ) {
					// Original-case names key the version, tag and removal maps, lowercase names
					// key the active workflow cache.
					WorkflowName workflowName = new WorkflowName( workflowNameString );
					String workflowNameLC = workflowName.getNameLowerCase();
		         String version = userWorkflowNameToVersionMap.get( workflowName.getName() );
		         String versionAndTag = version+VERSION_TAG_NAME_SEPARATOR+tagName;
		         activeWorkflowsPerUser.put( workflowName.getName(), versionAndTag );
					getActiveWorkflows().getActiveWorkflowVersions()	.put( workflowName.getName(), versionAndTag );
					getActiveWorkflows().getActiveWorkflowTags().put( workflowName.getName(), tagName );
					
	   			// first check if a refresh is needed i.e. versionAndTag in version-cache differs from versionAndTag to be set active
	   			String oldActiveWorkflowVersion = workflowsToBeRemovedFromActiveWorkflowsInTheEnd.get( workflowName.getName() );
	   			boolean versionAndTagIsAlreadyActive = oldActiveWorkflowVersion != null && oldActiveWorkflowVersion.equalsIgnoreCase( versionAndTag );
	   			boolean workflowWasChanged = workflowsChangedDuringWorkflowOrModuleRename.contains( workflowNameLC );
	   			if(Tracer.isDebugEnabled())
	   				Tracer.debug("updateWorkflowsAndModulesForActiveTag: workflowName=" + workflowName.getName() +
	   					", versionAndTag=" + versionAndTag +
	   					", oldActiveWorkflowVersion=" + oldActiveWorkflowVersion +
	   					", versionAndTagIsAlreadyActive=" + versionAndTagIsAlreadyActive +
	   					", workflowWasChanged=" + workflowWasChanged);
	   			// Workflows skipped here are not marked as refreshed, so the module cascade below
	   			// may still refresh them.
	   			if(versionAndTagIsAlreadyActive && !workflowWasChanged) {
	   				// nothing to do; workflow is already up to date in cache
		            Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: workflowName=%s was not changed and is up to date in cache", workflowNameString );
	   				// keep the workflow active: remove it from the list of workflows to be removed in the end
	   				workflowsToBeRemovedFromActiveWorkflowsInTheEnd.remove( workflowName.getName() );
	   				continue;
	   			}
	   			
	            // On a miss the workflow stays in the removal map and is taken out of the active
	            // cache at the end.
	            WorkflowData versionWorkflowData = workflowEngine.getVersionEngine().getWorkflowDataForVersionAndTag( workflowName,
	               		  version,
	            		  tagName );
	            if(versionWorkflowData != null) {
	               Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: put workflow=%s to myActiveWorkflows", workflowNameLC );
	
					getActiveWorkflows().getActiveWorkflows().put( workflowNameLC, versionWorkflowData );
					// now delete workflow from list of workflows to be deleted
					workflowsToBeRemovedFromActiveWorkflowsInTheEnd.remove( workflowName.getName() );
					
					// The updater gets the tag version and the data captured under the old tag.
					WorkflowUpdater workflowUpdater = new WorkflowUpdater();
	            workflowUpdater.updateWorkflowInServerEngines( versionWorkflowData, oldUserWorkflows.get( workflowName.getName() ), context );
					
			      // add workflow name to workflow already refreshed list
			      workflowAlreadyRefreshedList.add( workflowName.getName() );
	            }
	            else {
	               Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: versionWorkflowData not found for workflow=%s, versionAndTag=%s", workflowNameString, versionAndTag );
	            }
			}

         if(Tracer.isDebugEnabled())
            Tracer.debug("updateWorkflowsAndModulesForActiveTag: determining corresponding workflows for " + moduleAlreadyRefreshedList.size() + " modules and refreshing them...");
			// For each refreshed module, its technical workflows that have a version in this tag
			// and were not refreshed yet are reloaded, so workflows left unchanged above still
			// pick up the module change.
			for ( String moduleName : moduleAlreadyRefreshedList ) {

				// check all workflows for module whether they have changed and refresh them as well
				for ( WorkflowData wfDataHead : workflowEngine.getAllTechnicalWorkflowsForModule( moduleName ) )
				{
					WorkflowName workflowName = wfDataHead.getWorkflowNameObject();

					// skip workflows which were already refreshed
					if ( !workflowAlreadyRefreshedList.contains( workflowName.getName() ) )
					{
						String versionNumber = userWorkflowNameToVersionMap.get( workflowName.getName() );
						// Technical workflows with no version in this tag are not touched here.
						if(versionNumber != null) {
							Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: refresh for workflow %s", workflowName.getName() );
							WorkflowData versionWorkflowData = getVersionEngine().getWorkflowDataForVersionAndTag(
									workflowName,
									versionNumber,
									tagName);
							if (versionWorkflowData != null) {
								Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: put %s to myActiveWorkflows", workflowName.getNameLowerCase() );

								getActiveWorkflows().getActiveWorkflows().put( workflowName.getNameLowerCase(), versionWorkflowData );
								// now delete workflow from list of workflows to be deleted
								workflowsToBeRemovedFromActiveWorkflowsInTheEnd.remove( workflowName.getName() );

								WorkflowUpdater workflowUpdater = new WorkflowUpdater();
			            workflowUpdater.updateWorkflowInServerEngines( versionWorkflowData,
			            		oldUserWorkflows.get( workflowName.getName() ), context );
						
						      // add workflow name to workflow already refreshed list
					      workflowAlreadyRefreshedList.add( workflowName.getName() );
							}
							else {
				            Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: versionWorkflowData not found; workflow=%s, versionNumber=%s", workflowName, versionNumber );
							}
						}
					}
				}
			}
			

			// set active workflows and modules for current user or user group
			if ( !activeWorkflowsPerUser.isEmpty() ) {
				// An empty map is not stored.
				getActiveWorkflows().getActiveWorkflowsPerUser().put( userOrUserGroupName, activeWorkflowsPerUser );
			}
			if ( !activeModulesPerUser.isEmpty() ) {
				getActiveModules().getActiveModulesPerUser().put( userOrUserGroupName, activeModulesPerUser );
			}

			// Registers the tag as active only after the caches hold its versions.
			taggingEngine.addActiveTagForUserOrUserGroup( userOrUserGroupName, tagName );
		}
		
      if(Tracer.isDebugEnabled())
         Tracer.debug("updateWorkflowsAndModulesForActiveTag: removing " + workflowsToBeRemovedFromActiveWorkflowsInTheEnd.size() + " workflows from myActiveWorkflows...");
		
		// now remove workflows from active workflows and modules
		for ( String workflowName : workflowsToBeRemovedFromActiveWorkflowsInTheEnd.keySet() )	{
	      Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: remove workflow=%s from myActiveWorkflows", workflowName.toLowerCase() );

			// currently we do not set workflow data to NULL in order to leave workflow in cache
			getActiveWorkflows().getActiveWorkflows().remove( workflowName.toLowerCase() );

			// Current, untagged workflow data is passed together with the data captured under the
			// old tag.
			WorkflowData workflowData = workflowEngine.getWorkflowData( workflowName );
			WorkflowUpdater workflowUpdater = new WorkflowUpdater();
			WorkflowData oldActiveTagWorkflowData = oldUserWorkflows.get( workflowName );
			workflowUpdater.updateWorkflowInServerEngines( workflowData, oldActiveTagWorkflowData, context );
		}
		
      if(Tracer.isDebugEnabled())
         Tracer.debug("updateWorkflowsAndModulesForActiveTag: removing " + modulesToBeRemovedFromActiveModulesInTheEnd.size() + " modules from myActiveModules...");
		
		// Leftover modules are only removed from the active and tag maps; no plugin-specific
		// refresh runs for them.
		for ( String moduleName : modulesToBeRemovedFromActiveModulesInTheEnd.keySet() )
		{
	      Tracer.debugf( "updateWorkflowsAndModulesForActiveTag: remove module=%s from myActiveModules", moduleName.toLowerCase() );

			// currently we do not set router module to NULL in order to leave module in cache
			getActiveModules().getActiveModules().remove( moduleName.toLowerCase() );
			getActiveModules().getActiveModuleTags().remove( moduleName.toLowerCase() );
		}
		
		/* Part II - update linked WFs */
		if ( !deleteTag )
		{
			// Link update for system diagrams among the tag's workflows, using the data resolved
			// for this tag; workflows without such data are skipped.
			for ( String workflowName : userWorkflowNameToVersionMap.keySet() )
			{
				WorkflowData activeWorkflowData = workflowEngine.getWorkflowDataForTag( workflowName, tagName );

				if ( activeWorkflowData != null )
				{
					// update the links of system diagrams
					if ( "systemdiagram".equalsIgnoreCase( activeWorkflowData.getWorkflowType() ) )
					{
						workflowEngine.getWFLinks().updateLinksNoDelete( activeWorkflowData, changedLinkedTwfs,
							context.getLoginUser() );
					}
				}
			}

		}
		
		Tracer.debug("updateWorkflowsAndModulesForActiveTag: update remaining workflows...");
      // refresh (tag deleted) or remove (tag set) all remaining workflows from oldUserWorkflows map in order to be up-to-date in cache
		for(String workflowName : oldUserWorkflows.keySet()) {
			if( !userWorkflowNameToVersionMap.containsKey( workflowName ) ) {
				// Workflows with no current data are skipped in both branches.
				WorkflowData workflowData = workflowEngine.getWorkflowData( workflowName );
				if(workflowData != null) {
					if(deleteTag) {
						Tracer.debugf( "updateWorkflowsAndModulesForActiveTag (deleteTag): refresh remaining workflow=%s in server engines ...", workflowName );
						WorkflowUpdater workflowUpdater = new WorkflowUpdater();
       			   workflowUpdater.updateWorkflowInServerEngines( workflowData, oldUserWorkflows.get( workflowName ), context );
				   }
				   else {
						Tracer.debugf( "updateWorkflowsAndModulesForActiveTag (createTag): remove remaining workflow=%s in server engines ...", workflowName );
       			   workflowEngine.deleteWorkflowInServerEngines( workflowData, context );
				   }
				}
			}
		}
      Tracer.debug("updateWorkflowsAndModulesForActiveTag: done");
	}
	

	/**
	 * Plugin-specific follow-up for a module that became active: web service and token service
	 * modules get their validation schema rebuilt, and active non-listener SAP modules have their
	 * pooled connection repository reset; all exceptions, including a null plugin name, are logged
	 * and ignored.
	 */
	private void refreshModuleInPluginSpecificDataStructures( GlobalModuleData versionModuleData,
			ModelChangeContext context) {

		if(versionModuleData == null) {
			Tracer.debug( "refreshModuleInServerEngines: moduleData == null, nothing to do" );
			return;
		}
		
		String pluginName = versionModuleData.getPluginName();
      try {
	      // different plugin specific updates
			// in case the plugin is a Soap Web Service or a Security Token Service
			// connector we have to manage a validation schema file
			if (pluginName.equals("Web Services Connector") || pluginName.equalsIgnoreCase("Security Token Service"))
			{
   			IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion( versionModuleData );
			   boolean propertiesUpdated = WebServiceConnectorUtil.recreateValidationSchemaFileAndUpdatePropertiesIfNeeded( versionModuleData, moduleProperties );
			   // Updated properties are written back only for real changes, matching that cache
			   // events persist nothing.
			   if ( propertiesUpdated && !context.isCacheEvent() )
			   {
					IBISCore.getAACModelDataFacade().setModulePropertiesForVersion( versionModuleData, moduleProperties );
			   }
			}

			// special code for SAP plugin
			if (pluginName.equals("SAP Connector") && versionModuleData.getIsActive() && !versionModuleData.getIsListenerConnector())
			{
   			IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModulePropertiesForVersion( versionModuleData );
				SapConnector.resetPooledJcoConnectionRepository( moduleProperties );
			}
					
		} catch (Exception ex) {
			Tracer.error("refreshModuleInServerEngines: exception ignored ", ex);
		}
	}

	/**
	 * Delegates to the workflow engine on each call, so the current engine state is always used.
	 */
	private IBISVersionEngine getVersionEngine()
	{
		return workflowEngine.getVersionEngine();
	}

	private ActiveWorkflows getActiveWorkflows()
	{
		return workflowEngine.getActiveWorkflows();
	}

	/**
	 * Exposes the workflow engine's active-module cache that this class updates.
	 */
	public ActiveModules getActiveModules()
	{
		return workflowEngine.getActiveModules();
	}
	
	/**
	 * Resolves the facade through the registry on every call instead of caching it.
	 */
	private static ModelDataFacade getModelDataFacade() {
	   return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
   }
}
