package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISTaggingEngine;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Component responsible for renaming tags in the ibisengine
 *
 */
public class TagRenamer {
    private static final IBISTracer Tracer = IBISTracer.getTracer(TagRenamer.class);
    
    private final IBISWorkflowEngine workflowEngine;
    private final IBISTaggingEngine taggingEngine;

    /**
     * Create a new TagRenamer
     */
    public TagRenamer() {
        this.workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
        this.taggingEngine = ServerComponentRegistry.getInstance().getTaggingEngine();
    }
	
    /**
	 * Publicly visible version of renameTagsInternal - for use by outside coordinator. Expects coordinatorLock to be already set.
     * 
     * @throws VelnonexException 
     */
    public void renameTags(final String suParentUserName, final ModelChangeContext context,
            final String userOrUserGroupName, final String tagList) throws VelnonexException {
    	// The caller must hold the cluster lock on the coordinator. This is the only caller of
    	// renameTagsInternal and passes null for both single-object names, so every rename covers
    	// all workflows and modules of the user or group.
    	renameTagsInternal(suParentUserName, context, userOrUserGroupName, tagList, null, null);
    }

	/**
	 * Renames tags.
	 * Renames all connections to the database and changes the version strings to the new tag name
	 *  
	 * @param context User who made ths change
	 * @param suParentUserName the name of the superusers parent user or Empty 
	 * @param tagList entries of the form oldName###newName, separated by "@@@"
	 * @param userOrUserGroupName the user or user group the tags belong to
	 * @param oneWorkflowName the name of a single workflow, which tag is modified (may be null)
	 * @param oneModuleName the name of a single module, which tag is modified (may be null)
	 * @throws VelnonexException if the cluster lock is not held on the coordinator or
	 * 							the user or user group is not available
	 */
	private void renameTagsInternal(final String suParentUserName, final ModelChangeContext context,
			final String userOrUserGroupName, final String tagList, final String oneWorkflowName,
            final String oneModuleName) throws VelnonexException { 
		if (Tracer.isDebugEnabled())
			Tracer.debug("renameTagsInternal(tagList=" + tagList + ", userOrUserGroupName=" + userOrUserGroupName +
                    ", oneWorkflowName=" + oneWorkflowName + ", oneModuleName=" + oneModuleName + ")");

		// Checked first, so nothing is renamed when the lock is missing or this node is not the
		// coordinator.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
		
		if (!IBISUserEngine.getInstance().isUserOrUserGroup(userOrUserGroupName))
			throw new VelnonexException("UserOrUserGroupNotAvailable", userOrUserGroupName);		
		
		Hashtable<String, String> alreadyTaggedModules = new Hashtable<String, String>();
		//list of tags created for workflows and modules. Used for the audit log
		Vector<String> eventWorkflowNameVersionTagList = new Vector<String>();
		Vector<String> eventWorkflowUserNameList = new Vector<String>(); 
		Vector<String> eventWorkflowTypeList = new Vector<String>();	
		Vector<String> eventModuleNameVersionTagList = new Vector<String>();
		Vector<String> eventModuleUserNameList = new Vector<String>(); 
		Vector<String> eventModuleTypeList = new Vector<String>();
		Vector<WorkflowData> wfObjectList = new Vector<WorkflowData>();
        Vector<String> moduleObjectList = new Vector<String>();
		
		ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
		
		if (oneWorkflowName == null && oneModuleName == null) {
            // otherwise just do it for the given workflow or module
            wfObjectList = workflowEngine.getWorkflowsForUserOrUserGroup(userOrUserGroupName);
            moduleObjectList = workflowEngine.extractUniqueModuleObjectList(workflowEngine.getModulesForUserOrUserGroup(userOrUserGroupName),
                    alreadyTaggedModules);
        }
		
		// Each character of "@@@" splits on its own, and each entry is then split on '#'. Example:
		// "old###new@@@a###b" gives the pairs (old, new) and (a, b). An entry without '#' throws
		// NoSuchElementException at the second nextToken, which stops the remaining entries after
		// earlier ones were renamed. Parts after the second are ignored.
		StringTokenizer st = new StringTokenizer(tagList, "@@@");
		while (st.hasMoreTokens()) {
		    String tagName1 =  st.nextToken();
		    StringTokenizer stringTokenizer = new StringTokenizer (tagName1,"###");
		    String tagName = stringTokenizer.nextToken();
		    String newTagName = stringTokenizer.nextToken();

            // The owner is chosen as in tag deletion: the first workflow's user, else the first
            // module's user, else the given user or group or the login user.
            String tagUserOrUserGroupName;
            if (!wfObjectList.isEmpty()) {
                tagUserOrUserGroupName = wfObjectList.iterator().next().getUser();
            } else if (!moduleObjectList.isEmpty()){
                String moduleName = moduleObjectList.iterator().next();
                tagUserOrUserGroupName = workflowEngine.getModuleData(moduleName).getUser();
            } else {
                tagUserOrUserGroupName = userOrUserGroupName != null ? userOrUserGroupName : context.getLoginUser();
            }
			Tracer.debugf("renameTagsInternal: going through tag=%s, tagUserOrUserGroupName=%s", tagName, tagUserOrUserGroupName);
			
			eventWorkflowTypeList.clear();
			eventWorkflowNameVersionTagList.clear();
			eventWorkflowUserNameList.clear();
			eventModuleTypeList.clear();
			eventModuleNameVersionTagList.clear();
			eventModuleUserNameList.clear();
			//replace tag for workflows
			for (WorkflowData workflowData : wfObjectList) {	
				String workflowName = workflowData.getWorkflowName();
				// The false argument is the remove flag. The version engine adds one entry per
				// renamed version to the three event lists, which are read in step by index below.
				workflowEngine.getVersionEngine().renameTag(tagName, /*isModule*/false, workflowName, tagUserOrUserGroupName,
						eventWorkflowTypeList, eventWorkflowNameVersionTagList, eventWorkflowUserNameList, false, newTagName);
			}

			//now rename tag on the modules
			for (String moduleName : moduleObjectList) {
                workflowEngine.getVersionEngine().renameTag(tagName, /*isModule*/true, moduleName, tagUserOrUserGroupName,
                        eventModuleTypeList, eventModuleNameVersionTagList, eventModuleUserNameList, false, newTagName);
            }

			//publish an event for every renamed tag of a workflow
			for( int cnt = 0; cnt < eventWorkflowTypeList.size(); cnt++ ) {		    
				ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(),
						new EventData("VersionTagEvent",
								eventWorkflowTypeList.get(cnt),
								eventWorkflowNameVersionTagList.get(cnt),
								"-1",
								eventWorkflowUserNameList.get(cnt),
								"renameTagWorkflow",
								context.getClientUID()));
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
						"AuditLogRenameTagWorkflow",
						workflowEngine.getObjectNameWithVersionAndTagForAuditLog(eventWorkflowNameVersionTagList.get(cnt),
								context.getLoginUser(), eventWorkflowUserNameList.get(cnt)),
						System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
			}
			
			//publish event for every renamed tag of a module
			for( int cnt = 0; cnt < eventModuleTypeList.size(); cnt++ ) {
				ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(),
						new EventData("VersionTagEvent", eventModuleTypeList.get(cnt),
								eventModuleNameVersionTagList.get(cnt), "-1", eventModuleUserNameList.get(cnt),
								"renameTagModule", context.getClientUID()));
				IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(
						"AuditLogRenameTagModule",
						workflowEngine.getObjectNameWithVersionAndTagForAuditLog(eventModuleNameVersionTagList.get(cnt),
								context.getLoginUser(), eventModuleUserNameList.get(cnt)),
						System.currentTimeMillis(), true, "", context.getLoginUser(), suParentUserName);
			}
			
			Tracer.debug("Renametag: repository objects ");
			// get the workspacehandler for the repository
			IBISWorkspaceHandler wsh = null;	    
			// The repository is renamed under its own login for each tag. Failures are only
			// logged, so the database renames done above remain even if the repository keeps the
			// old name. The handler is logged off in every case.
			try {
				wsh = ServerComponentRegistry.getInstance().getRepositoryHandler().loginIBIS(
						context.getLoginUser(), suParentUserName, context.getClientUID());
								
				// Uses the requested user or group, not the owner derived above.
				wsh.renameTagForUserGroup(userOrUserGroupName, tagName, newTagName, context);
			}
			catch(Exception ex2) {
				Tracer.error("Renametag: error during repository tagging: ", ex2);
			}
			finally {
				if(wsh != null) {					
					wsh.logoff();
				}
			}
								
			//change tag in the user tag list
			if (oneWorkflowName == null && oneModuleName == null) {
                // If the renamed tag was the active one, the active tag is set to the new name so
                // it stays active.
                boolean givenTagIsActiveTag = taggingEngine.updateUserTagList(tagName, tagUserOrUserGroupName, context.getClientUID(), false, false, null, true, newTagName);
                if(givenTagIsActiveTag) {
                    ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
                    activeTagUpdater.setActiveTag(suParentUserName, context, newTagName, tagUserOrUserGroupName, new HashSet<String>(), new HashSet<String>());
                }
            } 

		}
	}
}
