package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.GlobalVariableContainer;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.utils.IBISModuleXMLWriter;
import com.velnonex.ibis.server.utils.IBISWorkflowXMLWriter;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * IBIS Controller
 */
public class IBISController implements Serializable{

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISController.class);

    private ServerComponentRegistry registry;

    
    private void addWorkflowObjectListConfigPlugin(Vector<String> returnVector, String user, String userGroupToFetchWorkflowsFor,
			String optionalTagName, boolean optionalComplete) {
		
		// only users that are allowed to see the workflows of the requested user group get its contents

		// get the requesting user/user-group
    	IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
    	
    	if (IBISUserEngine.getInstance().isUser(userGroupToFetchWorkflowsFor)){
    		//No Workflows to show when the requested name is not a Group
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
    		return;
    	}
    	IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroupToFetchWorkflowsFor);
    	if (userGroupEntity == null) {
    		if(Tracer.isDebugEnabled()) {
    			Tracer.debug("addWorkflowObjectListConfigPlugin: userGroupToFetchWorkflowsFor " + userGroupToFetchWorkflowsFor + " not found, return empty list");
    		}
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
    		return;
    	}
    	
    	// check if the user (or its supergroup / additional group) belongs to the requested group
		boolean isVisibleForLoggedInUser = user.equals(userGroupToFetchWorkflowsFor)
				|| IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroupOrAddUserGroup(
					user, userGroupToFetchWorkflowsFor);
		
		if (!isVisibleForLoggedInUser) {
    		//user does not see the workflows of this group
			if(Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowObjectListConfigPlugin: user " + user + 
						" does not have visibility/rights to view diagram of userOrGroupName " + 
						userGroupToFetchWorkflowsFor);
			}
    		returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			return;
		}
    	
    	if(Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowObjectListConfigPlugin: userGroupToFetchWorkflowsFor="
					+ userGroupToFetchWorkflowsFor
					+ "optionalTagName="
					+ optionalTagName);
		}
    	if (optionalComplete && (userEntity != null) && ("System Administrator".equalsIgnoreCase(userEntity.getRole()))){
    		//Get All Workflows For All Users :
    		addAllWorkflowsOfVelnonexInstance(returnVector, user, optionalTagName);
			
		} else {
			//Get all group specific Workflows : 
			returnVector.add(getWorkflowsForUserAsXMLString(userGroupToFetchWorkflowsFor, optionalTagName));
		}
	}

    
    /**
	 * This method adds the workflows of the user, its group and its super group,
	 * followed by the global variables.
	 */
	private void addWorkflowObjectList(Vector<String> returnVector, String user, String optionalTagName, String objectName, String switchUserGroup, boolean optionalComplete) {
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		String userRole = userEntity.getRole();
		// use switchUserGroup instead of the user's own group if given
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();

		// fetch the super group of the user group
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		
		if (Tracer.isDebugEnabled()){
		Tracer.debug("addWorkflowObjectList: userRole=" + userRole + ", userGroup=" + userGroup + 
				", superUserGroup=" + superUserGroup + ", optionalTagName=" + optionalTagName +
				", switchUserGroup=" + switchUserGroup + ", optionalComplete=" + optionalComplete);
		}
		if (objectName != null && !objectName.equalsIgnoreCase("workflow_list"))
			registry.getEventManager().setSubscribedClient(objectName);
		
		
		if (optionalComplete && (userRole != null) && ("System Administrator".equalsIgnoreCase(userRole))){
			//Get All Workflows For All Users : 
			addAllWorkflowsOfVelnonexInstance(returnVector, user, optionalTagName);
		} else {
			// first add workflows that belong directly to the user
			if (registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
                    userRole) || registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
                    	userRole))
                returnVector.add(getWorkflowsForUserAsXMLString(user, optionalTagName));
            else
                returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");

            if (registry.getProfileEngine().hasUseRightForEditingGroupWorkflows(
                    userRole) || registry.getProfileEngine().hasUseRightForViewingGroupWorkflows(
                    	userRole) || registry.getProfileEngine().hasUseRightForCreatingGroupWorkflows(
                    		userRole) || registry.getProfileEngine().hasUseRightForDeletingGroupWorkflows(
                    				userRole))
                returnVector.add(getWorkflowsForUserAsXMLString(userGroup, optionalTagName));
            else
                returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");

			if(! userGroup.equals(superUserGroup) && (
					registry.getProfileEngine().hasUseRightForEditingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForViewingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForCreatingSuperGroupWorkflows(userRole) ||
					registry.getProfileEngine().hasUseRightForDeletingSuperGroupWorkflows(userRole))){
				returnVector.add(getWorkflowsForUserAsXMLString(superUserGroup, optionalTagName));
			} else {
				returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
			}
			// the global variables are appended to the list of workflows
			returnVector.add(getGlobalVariablesAsXMLString());
		}
	}
	
	
	
	/**
	 * Adds the workflows of all users and user groups of this instance.
	 */
	private void addAllWorkflowsOfVelnonexInstance(Vector<String> returnVector, String user, String optionalTagName){
	
		int size = IBISUserEngine.getInstance().getUsersList().size();
		ArrayList<IBISUserEntity> usersList = new ArrayList<IBISUserEntity>();
		usersList.addAll(IBISUserEngine.getInstance().getUsersList());
		for (int i = 0; i < size ; i++){
			user = String.valueOf(usersList.get(i));
			
			// Don't add the portal user or an unset user
			if (!"velnonexISPortalUser@@@intern".equalsIgnoreCase(user) && StringUtil.isSet(user)) {
				returnVector.add(getWorkflowsForUserAsXMLString(user, optionalTagName));
			}
		}
		int sizeOfgroup = IBISUserEngine.getInstance().getUserGroupsList().size();
		ArrayList<IBISUserEntity> userGroupList = new ArrayList<IBISUserEntity>();
		userGroupList.addAll(IBISUserEngine.getInstance().getUserGroupsList());
		
		for (int j = 0; j < sizeOfgroup ; j++){
			String userGroup = String.valueOf(userGroupList.get(j));
			returnVector.add(getWorkflowsForUserAsXMLString(userGroup, optionalTagName));
		}	
		
	}
    
    private String getGlobalVariablesAsXMLString() {
		GlobalVariableContainer globalVariables = registry.getDataFacade().getModelDataFacade().getGlobalVariableContainer();
		return StringUtil.createStringUTF8(IBISWorkflowEngine.writeGlobalVariablesAsXMLByteArray(globalVariables));
	}
    
	private void addWorkflowObjectListFromUserToAdmin(Vector<String> returnVector, String user, String optionalTagName, String objectName, String switchUserGroup) {
	
		// get the requesting user/user-group
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		String userRole = userEntity.getRole();
		// use switchUserGroup instead of the user's own group if given
		String userGroup = switchUserGroup != null ? switchUserGroup : userEntity.getUserGroup();

		// fetch the super group of the user group
		IBISUserEntity userGroupEntity = IBISUserEngine.getInstance().getUserGroup(userGroup);
		String superUserGroup = userGroupEntity.getUserGroup();
		
		if (Tracer.isDebugEnabled()){
		Tracer.debug("addWorkflowObjectList: userRole=" + userRole + ", userGroup=" + userGroup + 
				", superUserGroup=" + superUserGroup + ", optionalTagName=" + optionalTagName +
				", switchUserGroup=" + switchUserGroup);
		}
		if (objectName != null && !objectName.equalsIgnoreCase("workflow_group_list"))
			registry.getEventManager().setSubscribedClient(objectName);
		
		
	
				// get all groups the user group may administrate, followed by the group itself
				Vector<String> groupList = IBISUserEngine.getInstance().getGroupsForUserToAdmin(userGroup);
				Collections.reverse(groupList);
				groupList.add(userGroup);	
				Iterator<String> iter = groupList.iterator();
				while (iter.hasNext()){
					String groupName = iter.next();
					if(registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
							userRole) || registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
									userRole)){
						returnVector.add(getWorkflowsForUserAsXMLString(groupName, optionalTagName));
					} else {
						returnVector.add("<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>");
					}
	
					
				}
		
	}

	/**
     * get all workflow templates from registry
     * 
     * @param user
     *            the user whose workflows will be returned
     * @return a xml string containing all workflows for this User
     */
    private String getWorkflowsForUserAsXMLString(String user, String optionalTagName) {
        if (isNotHead(optionalTagName)) {
            return generateWorkflowXMLForTag(user, optionalTagName);
        }
        WorkflowsAndGroupsContainer workflowsAndGroups = this.registry.getDataFacade().getModelDataFacade().getWorkflowsAndGroupsContainer(user);
        return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroups));
    }
   


	/**
	 * returns the WF XML for a single workflow for a given user
	 * @param user
	 * @param workflowNameString
	 * @param optionalTagName
	 * @return the workflow XML, or an empty string if not found or not visible
	 * @throws VelnonexException 
	 */
	private String getWorkflowXMLStringForUser(String user, String workflowNameString, String optionalTagName) throws VelnonexException {
		Tracer.debugf("getWorkflowXMLStringForUser: Workflow: %s, user=%s", workflowNameString, user);
		//someone requests a workflow name -> check visibility
		// if user does not see the workflow -> no return value
		IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroup(user);
		
		if (userEntity==null) {
			Tracer.debugf("getWorkflowXMLStringForUser: user %s not found, return empty string",user);
			return "";
		}
		
		if (!userEntity.isGroup() && ! registry.getProfileEngine().hasUseRightForEditingUserWorkflows(
                userEntity.getRole()) && ! registry.getProfileEngine().hasUseRightForViewingUserWorkflows(
                		userEntity.getRole())){
			Tracer.debugf("getWorkflowXMLStringForUser: User %s does not have rights to view diagrams",user);
			return "";
		}
	
		WorkflowData workflowData = null;
		if(workflowNameString.contains("@@") && !(workflowNameString.contains("@#"))){
			String[] workflowNameSplit = workflowNameString.split("@@");
			String workflowName = workflowNameSplit[0];
			String workflowVersion = workflowNameSplit[1];
			WorkflowVersionData workflowVersionData = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionData(new WorkflowName(workflowName), workflowVersion);
			if(workflowVersionData != null){
				workflowData = workflowVersionData.getWorkflowData();
			}
		} else {
			workflowData = this.registry.getDataFacade().getModelDataFacade().getWorkflowData(new WorkflowName(workflowNameString));
		}
		if(workflowNameString.contains("@#")){
			String[] workflowNameSplit = workflowNameString.split("@#",2);
			String workflowName = workflowNameSplit[0];
			String workflowTag = workflowNameSplit[1];
			
			String workflowVersion = null;
			//Get Version for workflowName and tag
			workflowVersion = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionForTag(new WorkflowName(workflowName), workflowTag, false);
			
			if (workflowVersion == null) {
				throw new VelnonexException("getWorkflowPropertiesForTag: workflow Name = '" + workflowName + "' not found");
			}
			WorkflowVersionData workflowVersionData = this.registry.getDataFacade().getModelDataFacade().getWorkflowVersionData(new WorkflowName(workflowName), workflowVersion);
			if(workflowVersionData != null){
				workflowData = workflowVersionData.getWorkflowData();
			}
		}
		
		if (workflowData==null) {
			Tracer.debugf("getWorkflowXMLStringForUser: workflow %s not found",workflowNameString);
			return "";
		}
		String workflowOwner = workflowData.getUser();
		
		boolean isVisibleForUser = (user.equals(workflowOwner) || "System Administrator".equals(userEntity.getRole()))
		|| IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(user, workflowOwner)
		|| IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(user, workflowOwner);

		if (!isVisibleForUser) {
			Tracer.debugf("getWorkflowXMLStringForUser: User %s does not have rights to view diagram %s.", user, workflowNameString);
			return "";
		}
		
		String workflowXMLString;
		if (isNotHead(optionalTagName)) {
           workflowXMLString = generateWorkflowXMLForTag_ForGivenWorkflow(workflowNameString, optionalTagName);
		} else {
			//Creates a new Instance of the workflow Group, if not present in the Container
			WorkflowGroupData workflowGroupData = this.registry.getDataFacade()
					.getModelDataFacade().getOrCreateWorkflowGroup(workflowData);

			// the user or user group name element is written as well
			IBISWorkflowXMLWriter ibisWorkflowXMLWriter = new IBISWorkflowXMLWriter(null);
			ibisWorkflowXMLWriter.setWriteUserOrUserGroupNameElement(true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			IBISFileHandler.writeDefaultXMLUTF8(ibisWorkflowXMLWriter.writeSingleWorkflowAsXMLDocument(workflowData, workflowGroupData),baos,true);
			workflowXMLString = StringUtil.createStringUTF8(baos.toByteArray());
		}
		return workflowXMLString;
	}
	
	/**
     * get the tagged versions of all workflows of a user or user group
     * 
     * @param userOrUserGroup
     *            the user or user group whose workflows will be returned
     * @return a xml string containing the tagged workflows for this user or user group
     */
    private String generateWorkflowXMLForTag(String userOrUserGroup, String optionalTagName) {
    	if (Tracer.isDebugEnabled())
    		Tracer.debug("generateWorkflowXMLForTag(userOrUserGroup=" + userOrUserGroup+", optionalTagName=" + optionalTagName + ")");
        
    	try {
    		WorkflowsAndGroupsContainer workflowsAndGroupsToReturn = new WorkflowsAndGroupsContainer(); 
    		
    		Set<WorkflowName> workflowNamesForUser = this.registry.getDataFacade().getModelDataFacade().getWorkflowNamesForUser(userOrUserGroup);
    		for (WorkflowName workflowName : workflowNamesForUser) {
    			WorkflowData tagWfData = getWorkflowEngine().getWorkflowDataForTag(workflowName.getName(), optionalTagName, false);
    			if (tagWfData != null) {
    				if (Tracer.isDebugEnabled()) {
                        Tracer.debug(
                                "generateWorkflowXMLForTag ... found workflowName=" +
                                workflowName.getName() + ", version=" + tagWfData.getVersion());
                    }
    				workflowsAndGroupsToReturn.addWorkflow(tagWfData);
    				//For the wfData added, the WorkflowGroupData should also be added,
    				//if it isn't available in the Data Structure
    				if(workflowsAndGroupsToReturn.getWorkflowGroup(tagWfData.getWorkflowGroupIdentifier()) == null ){
    					WorkflowGroupData workflowGroupData = this.registry.getDataFacade()
						.getModelDataFacade().getOrCreateWorkflowGroup(tagWfData);
    					workflowsAndGroupsToReturn.addWorkflowGroup(workflowGroupData);
    				}
    			}
    		}
    		return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowsAndGroupsToReturn));
    	} catch (Exception ex) {
    		Tracer.error("generateWorkflowXMLForTag", ex);
    		return "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>";
    	}
    }

    /**
     * method generates the workflow XML for a given workflow and tag.
     * 
     * @param workflowNameString
     * @param optionalTagName
     * @return the workflow XML, or an empty string if no tagged version was found
     */
    private String generateWorkflowXMLForTag_ForGivenWorkflow(String workflowNameString, String optionalTagName) {
        Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow(workflowName=%s, optionalTagName=%s)",workflowNameString, optionalTagName);
        WorkflowData tagWfData = getWorkflowEngine().getWorkflowDataForTag(workflowNameString, optionalTagName,false);
        if (tagWfData == null) {
        	Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow: data not found for workflow=%s, tag=%s", workflowNameString, optionalTagName);
        	return "";
        }
        Tracer.debugf("generateWorkflowXMLForTag_ForGivenWorkflow ... found workflowName=%s, version=%s",workflowNameString,tagWfData.getVersion());
        
        WorkflowsAndGroupsContainer workflowAndGroupToReturn = new WorkflowsAndGroupsContainer();
        //For the wfData added, the WorkflowGroupData should also be added
        workflowAndGroupToReturn.addWorkflow(tagWfData);
        workflowAndGroupToReturn.addWorkflowGroup(this.registry.getDataFacade().getModelDataFacade().getOrCreateWorkflowGroup(tagWfData));
        return StringUtil.createStringUTF8(IBISWorkflowEngine.writeWorkflowAsXMLByteArray(workflowAndGroupToReturn));
    }

    /**
     * get the tagged versions of all modules of a user or user group
     * 
     * @param userOrUserGroup
     * @param optionalTagName
     * @return a xml string containing the tagged modules
     */
    private String generateModuleXMLForTag(String userOrUserGroup, String optionalTagName) {
    	if (Tracer.isDebugEnabled())
    		Tracer.debug("generateModuleXMLForTag(userOrUserGroup=" + userOrUserGroup+", optionalTagName=" + optionalTagName + ")");

    	try {
    		List<GlobalModuleData> returnModuleList = new ArrayList<GlobalModuleData>();
    		Set<ModuleName> modulesNamesForUser = this.registry.getDataFacade().getModelDataFacade().getModuleNamesForUser(userOrUserGroup);
    		for (ModuleName moduleNameObj : modulesNamesForUser) {
    			GlobalModuleData tagModuleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleNameObj.getName(), optionalTagName);
    			if (tagModuleData != null) {
    				Tracer.debugf("generateModuleXMLForTag: found moduleName=%s, version=%s", moduleNameObj, tagModuleData.getVersion());
    				returnModuleList.add(tagModuleData);
    			}
    		}
    		IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
    		return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(returnModuleList));
    	} catch (Exception ex) {
    		Tracer.error("generateModuleXMLForTag", ex);
    		return "<?xml version='1.0' encoding='UTF-8'?><IBISWorkflow/>";
    	}
    }

    /**
     * method generates the module XML for a given module and tag.
     * 
     * @param moduleNameString
     * @param optionalTagName
     * @return the module XML, or an empty string if no tagged version was found
     */
    private String generateModuleXMLForTag_ForGivenModule(String moduleNameString, String optionalTagName) {
        if (Tracer.isDebugEnabled()) {
        	Tracer.debug("generateModuleXMLForTag_ForGivenModule(moduleName=" + moduleNameString + ", optionalTagName=" + optionalTagName + ")");
        }
        GlobalModuleData tagModuleData = getWorkflowEngine().getVersionEngine().getModuleDataForTagOnly(moduleNameString, optionalTagName);
        if (tagModuleData == null) {
        	Tracer.debugf("generateModuleXMLForTag_ForGivenModule: Version not found for module %s and tag %s", moduleNameString, optionalTagName);
        	return "";
        }
        Tracer.debugf("generateModuleXMLForTag_ForGivenModule: found moduleName=%s, version=%s", moduleNameString, tagModuleData.getVersion());
        IBISModuleXMLWriter ibisModuleXMLWriter = new IBISModuleXMLWriter();
        return StringUtil.createStringUTF8(ibisModuleXMLWriter.writeModulesAsXMLByteArray(Collections.singleton(tagModuleData)));
    }

}
