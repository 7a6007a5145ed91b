package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.versioning.TagChangeEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Component responsible for deleting tags in the ibisengine
 *
 */
class TagDeleter { 
    private static final IBISTracer Tracer = IBISTracer.getTracer(TagDeleter.class);
    
    private final IBISWorkflowEngine workflowEngine;
    private final IBISTaggingEngine taggingEngine;

    /**
     * Create a new TagDeleter
     */
    TagDeleter() {
        // Engines are looked up once here, so the registry must already provide them when a
        // TagDeleter is created.
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        this.taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
    }
	
	/**
	 * 
	 * @param suParentUserName
	 * @param context
	 * @param tagList
	 * @param workflowName
	 */
	public void removeTagsFromWorkflow(final String suParentUserName, final ModelChangeContext context, 
	        final String tagList, final String workflowName) { 
		if (Tracer.isDebugEnabled())
			Tracer.debug("removeTagsFromWorkflow(" + context + ", workflowName=" + workflowName +
					", tagList=" + tagList + ")");
		
		// Every exception, including a missing cluster lock or an unknown user, is logged at debug
		// level only, so callers get no failure signal. The login user is passed as the user or
		// group that is checked.
		try {
			deleteTagsInternal(suParentUserName, context, context.getLoginUser(), tagList, workflowName, null);
		} catch (Exception ex) {
			if (Tracer.isDebugEnabled())
				Tracer.debug("removeTagsFromWorkflow: ignore caught exception ... ", ex);
		}
	}

	   /**
     * 
     * @param suParentUserName
     * @param context
     * @param tagList
     * @param moduleName
     */
    public void removeTagsFromModule(final String suParentUserName, final ModelChangeContext context,
            final String tagList, final String moduleName) { 
        if (Tracer.isDebugEnabled())
            Tracer.debug("removeTagsFromModule(" + context + ", moduleName=" + moduleName + ", tagList=" + tagList + ")");
        
        try {
            deleteTagsInternal(suParentUserName, context, context.getLoginUser(), tagList, null, moduleName);
        } catch (Exception ex) {
            if (Tracer.isDebugEnabled())
                Tracer.debug("removeTagsFromModule: ignore caught exception ... ", ex);
        }
    }
    
    /**
	 * Publicly visible version of deleteTagsInternal - for use by outside coordinator. Expects coordinatorLock to be already set.
     * @throws VelnonexException 
     * 
     * 
     * @param suParentUserName
     * @param context
     * @param userOrUserGroupName
     * @param tagList
     */
    public void deleteTags(final String suParentUserName, final ModelChangeContext context,
            final String userOrUserGroupName, final String tagList) throws VelnonexException {
    	// The coordinator must already hold the cluster lock. With both single-object names null,
    	// the tags are deleted for all workflows and modules of the user or group and removed from
    	// the user tag list.
    	deleteTagsInternal(suParentUserName, context, userOrUserGroupName, tagList, null, null);
    }
	
	/**
	 * Deletes tags.
	 * Removes tagged workflows and modules in the database and updates the tagList for all workflows and modules.
	 * oneWorkflowName or oneModuleName are used by the remove tag from workflow & remove tag from module
	 * use cases.
	 * If they are given tags are only modified for this single workflow or module.
	 * 
	 * @param context User who made ths change
	 * @param suParentUserName the name of the superusers parent user or Empty ...
	 * @param tagList names of the tags to be deleted, separated by "@@@"
	 * @param userOrUserGroupName 
	 * @param oneWorkflowName the name of a single workflow, which tag is modified (may be null)
	 * @param oneModuleName the name of a single module, which tag is modified (may be null)
	 * @throws VelnonexException if the cluster lock is not held on the coordinator or
	 * 							the user or user group is not available
	 */
	private void deleteTagsInternal(final String suParentUserName, final ModelChangeContext context,
			final String userOrUserGroupName, final String tagList, final String oneWorkflowName, 
			final String oneModuleName) throws VelnonexException { 
		if (Tracer.isDebugEnabled())
			Tracer.debug("deleteTag(tagList=" + tagList + ", userOrUserGroupName=" + userOrUserGroupName +
					", oneWorkflowName=" + oneWorkflowName + ", oneModuleName=" + oneModuleName + ")");

        // Checked before anything is read or changed, so a call without the lock or off the
        // coordinator leaves all state untouched.
        CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		
		if (!IBISUserEngine.getInstance().isUserOrUserGroup(userOrUserGroupName))
			throw new VelnonexException("UserOrUserGroupNotAvailable", userOrUserGroupName);		

		Hashtable<String, String> alreadyTaggedModules = new Hashtable<String, String>();
		//list of tags create for workflows and modules. Used for the audit log
		Vector<String> eventWorkflowNameVersionTagList = new Vector<String>();
		Vector<String> eventWorkflowUserNameList = new Vector<String>(); 
		Vector<String> eventWorkflowTypeList = new Vector<String>();	
		Vector<String> eventModuleNameVersionTagList = new Vector<String>();
		Vector<String> eventModuleUserNameList = new Vector<String>(); 
		Vector<String> eventModuleTypeList = new Vector<String>();
		boolean removeFlag = false;
		Vector<WorkflowData> wfObjectList = new Vector<WorkflowData>();
		Vector<String> moduleObjectList = new Vector<String>();
		
		ModelDataFacade modelDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
		
		if (oneWorkflowName != null) {
			WorkflowData tmpWorkflowData = workflowEngine.getWorkflowData(oneWorkflowName);
			if (tmpWorkflowData != null)
				wfObjectList.add(tmpWorkflowData);
			else if (Tracer.isDebugEnabled())
				Tracer.debug("deleteTag: oneWorkflowName not found in server cache ...");
			// removeFlag marks the single-object use cases and is passed on to the version engine.
			// An unknown workflow leaves the list empty but still counts as a single-object call,
			// so the user tag list is not touched.
			removeFlag = true;
		}
		if (oneModuleName != null) {
			moduleObjectList.add(oneModuleName);
			removeFlag = true;
		}
		if (oneWorkflowName == null && oneModuleName == null) {
			// otherwise just do it for the given workflow or module
			wfObjectList = workflowEngine.getWorkflowsForUserOrUserGroup(userOrUserGroupName);		
			moduleObjectList = workflowEngine.extractUniqueModuleObjectList(workflowEngine.getModulesForUserOrUserGroup(userOrUserGroupName),
					alreadyTaggedModules);
		}
		
		// StringTokenizer treats each character of "@@@" as a delimiter, so a single '@' also
		// splits a name, and empty tokens between separators are skipped. Example: "a@@@b" yields
		// "a" and "b".
		StringTokenizer st = new StringTokenizer(tagList,"@@@");
		
		while(st.hasMoreTokens()) {
			
			String tagName = st.nextToken();
            // The tag owner is the user of the first workflow, else of the first module, else the
            // given user or group, falling back to the login user. All objects in both lists are
            // then handled under this one owner.
            String tagUserOrUserGroupName;
            if (!wfObjectList.isEmpty()) {
                tagUserOrUserGroupName = wfObjectList.iterator().next().getUser();
            } else if (!moduleObjectList.isEmpty()){
                String moduleName = moduleObjectList.iterator().next();
                tagUserOrUserGroupName = workflowEngine.getModuleData(moduleName).getUser();
            } else {
                tagUserOrUserGroupName = userOrUserGroupName != null ? userOrUserGroupName : context.getLoginUser();
            }
            // Evaluated before the deletion, so it reflects the tag being removed. When true, each
            // object is also dropped from the active workflows or modules.
            boolean isActiveTag = tagName.equals(modelDataFacade.getActiveTag(tagUserOrUserGroupName));
			Tracer.debugf("deleteTag: going through tag=%s, tagUserOrUserGroupName=%s, isActiveTag=%s", tagName, tagUserOrUserGroupName, isActiveTag);
			
			// first delete tag for the workflows
			for (WorkflowData workflowData : wfObjectList) {
				String workflowName = workflowData.getWorkflowName();
				workflowEngine.getVersionEngine().deleteTag(tagName, /*isModule*/false, workflowName, tagUserOrUserGroupName,
						eventWorkflowTypeList, eventWorkflowNameVersionTagList, eventWorkflowUserNameList, removeFlag);
				if(isActiveTag) {
                    Tracer.debugf("deleteTag: removing workflow %s from ActiveWorkflows", workflowName);
                    workflowEngine.getActiveWorkflows().removeActiveWorkflow(tagUserOrUserGroupName, workflowName);
                }
			}
			
			// now delete tag on the modules
			for (String moduleName : moduleObjectList) {
                workflowEngine.getVersionEngine().deleteTag(tagName, /*isModule*/true, moduleName, tagUserOrUserGroupName,
                        eventModuleTypeList, eventModuleNameVersionTagList, eventModuleUserNameList, removeFlag);
                if(isActiveTag) {
                    Tracer.debugf("deleteTag: removing module %s from ActiveModules", moduleName);
                    workflowEngine.getActiveModules().removeActiveModule(tagUserOrUserGroupName, moduleName);
                }
            }

			//publish an event for every deleted tag of a workflow
			for( int cnt = 0; cnt < eventWorkflowTypeList.size(); cnt++ ) {
			    
			    // The version engine fills the three event lists in step, one element per deleted
			    // tag version, so the same index reads type, name and user.
			    ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(),
			    		new EventData("VersionTagEvent", eventWorkflowTypeList.get(cnt),
								eventWorkflowNameVersionTagList.get(cnt), "-1", eventWorkflowUserNameList.get(cnt),
								"workflow", context.getClientUID()));
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
						"AuditLogDeleteTagWorkflow",
						workflowEngine.getObjectNameWithVersionAndTagForAuditLog(eventWorkflowNameVersionTagList.get(cnt),
								context.getLoginUser(), eventWorkflowUserNameList.get(cnt)),
						System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
			}

			// publish event for every deleted tag of a module
			for( int cnt = 0; cnt < eventModuleTypeList.size(); cnt++ ) {

                ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(),
                        new EventData("VersionTagEvent", eventModuleTypeList.get(cnt),
                                eventModuleNameVersionTagList.get(cnt), "-1", eventModuleUserNameList.get(cnt),
                                "module", context.getClientUID()));
                IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
                        "AuditLogDeleteTagModule",
                        workflowEngine.getObjectNameWithVersionAndTagForAuditLog(eventModuleNameVersionTagList.get(cnt),
                                context.getLoginUser(), eventModuleUserNameList.get(cnt)),
                        System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
            }

			eventWorkflowTypeList.clear();
			eventWorkflowNameVersionTagList.clear();
			eventWorkflowUserNameList.clear();
			eventModuleTypeList.clear();
			eventModuleNameVersionTagList.clear();
			eventModuleUserNameList.clear();

			//delete object from tag list
			if (oneWorkflowName == null && oneModuleName == null) { 
				//just do it for tag delete and not for remove tag from workflow & remove tag from module 
			    boolean givenTagIsActiveTag = taggingEngine.updateUserTagList(tagName, tagUserOrUserGroupName, context.getClientUID(), false, true, null, false, null);
			    // Only reached for a full tag delete. If the removed tag was the active one,
			    // ActiveTagUpdater is called with an empty tag name and empty sets.
			    if(givenTagIsActiveTag) {
			        ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
			        activeTagUpdater.setActiveTag(suParentUserName, context, "", tagUserOrUserGroupName, new HashSet<String>(), new HashSet<String>());
			    }

			    // Fired once per deleted tag, after the events and audit entries for the objects.
			    taggingEngine.fireTagChanged(new TagChangeEvent(tagUserOrUserGroupName, tagName, null));
			}

		}
	}
}
