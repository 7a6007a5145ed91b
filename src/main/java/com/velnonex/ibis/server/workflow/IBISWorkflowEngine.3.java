package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ConditionElement;
import com.velnonex.ibis.utils.charts.ReportConfig;
import com.velnonex.ibis.utils.property.type.StringProperty;
import java.io.Serializable;
import java.io.StringReader;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import org.restlet.Request;

/**
 * Holds modules, workflows, main workflow names and workflow groups, and answers which of them a
 * user, role or group may see.
 */
public class IBISWorkflowEngine implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);
/** hashtable key: "modulename", value: "moduledata" */
private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<String, GlobalModuleData>();

/** hashtable key: "workflow", value: "workflowdata" */
private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<String, WorkflowData>();

/** names of the main workflows */
private final Set<String> myWorkflowsMain = new HashSet<String>();


/** hashtable key: "workflowgroup@@@user@@@workflowtype", value: "workflowgroupdata" */
private final Hashtable<String, WorkflowGroupData> myWorkflowGroups = new Hashtable<String, WorkflowGroupData>();

private void addWorkflowsForGroup( String workflowGroupName, String theUser, String workflowTypeToAdd,
               List<WorkflowData> workflowsForGroup,WorkflowData wfData) {
	// "all" in any case turns off the type filter; group and user always have to match, ignoring
	// case.
	if (!workflowTypeToAdd.equalsIgnoreCase("all")) {
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName)
				&& wfData.getUser().equalsIgnoreCase(theUser)
				&& wfData.getWorkflowType().equalsIgnoreCase(workflowTypeToAdd)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForGroup: addWorkflowsForWFGroupAndTypeToGivenList and found wfName="
						+ wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	} else {
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName)
				&& wfData.getUser().equalsIgnoreCase(theUser)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForGroup: addWorkflowsForWFGroupAndAllTypeToGivenList: found wfName="
						+ wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	}
}

/**
 * adds a list of workflow information of a workflow group to
 * a given Vector.
 *
 * @param workflowGroupName Name of the workflow group.
 * @param theUser User or usergroup for which the workflow information should be retrieved
 * @param workflowsForGroup List of the workflow information add the worflows to.
 */
public void addWorkflowsForWFGroupToGivenList( String workflowGroupName, String theUser,
                            Vector<WorkflowData> workflowsForGroup) {

	if (Tracer.isDebugEnabled()) {
	  Tracer.debug("addWorkflowsForWFGroupToGivenList(workflowGroupName="	+ workflowGroupName + ", userOrUserGroupName=" + theUser + ')');
	}

	Collection<WorkflowData> workflowList = myWorkflows.values();
	for (WorkflowData wfData : workflowList) {
		// This overload ignores the workflow type, so workflows of every type in the group are
		// added.
		if (wfData != null && wfData.getWorkflowGroupName().equalsIgnoreCase(workflowGroupName) 
						&& wfData.getUser().equalsIgnoreCase(theUser)) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowsForWFGroupToGivenList: found wfName=" + wfData.getWorkflowName());
			}
			workflowsForGroup.add(wfData);
		}
	}
}

/**
 *
 * @param deletedWorkflow
 * @return boolean
 * 		returns true, if workflow group has no other workflow in it.
 */
boolean checkIfWorkflowGroupIsEmpty(WorkflowData deletedWorkflow) {
	for (String wfNameLC : myWorkflows.keySet()) {
		WorkflowData wData = getWorkflowData(wfNameLC);
		if (wData != null) {
			if (wData.getWorkflowGroupName().equalsIgnoreCase(deletedWorkflow.getWorkflowGroupName())
					&& wData.getUser().equalsIgnoreCase(deletedWorkflow.getUser()) 
					&& wData.getWorkflowType().equalsIgnoreCase(deletedWorkflow.getWorkflowType())) {
				// Only workflows the model data facade still knows count as group members, so
				// entries gone from the model are ignored. With no workflows the group counts as
				// empty.
				if (existsWorkflowData(wData)){
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("checkIfWorkflowGroupIsEmpty: group '" + deletedWorkflow.getWorkflowGroupName()
								+ "' is used in workflow '" + wfNameLC + "'");
					}
					return false;
				}
			}
		}
	}

	return true;

}

/**
 * Utility check whether the given WorkflowData is known to the model data facade.
 * 
 * @param workflowData
 * @return
 */
private boolean existsWorkflowData(WorkflowData workflowData) {
  // A non-null entry from the model data facade means the workflow still exists.
  return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade()
          .getWorkflowData(workflowData.getWorkflowNameObject()) != null;
}

public void addReportsForLabelExportObjectList(Vector<String> vtReturn, List<String> reportIds) {

	if (Tracer.isDebugEnabled()) {
	  Tracer.debug("addReportsForLabelExportObjectList(reportIds=" + reportIds+")");
	}
	
	for(String moduleNameString : myModules.keySet()) {

		// Keys are wrapped in ModuleName, and report IDs are matched against its name.
		ModuleName moduleName = new ModuleName(moduleNameString);
		if (reportIds.contains(moduleName.getName())) {
			GlobalModuleData tmpModuleData = getModuleData(moduleName.getName());

			if ("report".equals(tmpModuleData.getModuleType2())) {

				IBISPropertyHandler moduleProperties = IBISCore.getAACModelDataFacade().getModuleProperties(moduleName);
				// Names and properties are added in pairs; a report without properties is logged
				// and left out entirely.
				if (moduleProperties != null) {
					String modulePropsStr = moduleProperties.saveToString();
					vtReturn.add(moduleName.getName());
					vtReturn.add(modulePropsStr);
				}
				else {
					Tracer.error("addReportsForLabelExportObjectList: moduleProperties not found for module "+moduleName.getName());
				}

			}

		}



	}

}

/**
  * adds the names and properties of all reports visible for the user to the given list
  *
  * @param portalUser name of the user to be checked
  */
 public void addReportsForPortalObjectList(Request request,List<String> vtReturn, String portalUser, String tenant) throws VelnonexException {
   Tracer.debugf("addReportsForPortalObjectList(portalUser=%s)", portalUser);

   List<String> userRoleList = new ArrayList<String>();
   userRoleList = getUserRoleList(request, portalUser, tenant);
   // A user without roles gets no reports.
   if (userRoleList.isEmpty()) {
     return;
   }

   for (Enumeration<String> e = myModules.keys(); e.hasMoreElements();) {
     ModuleName moduleName = new ModuleName(e.nextElement());
     GlobalModuleData tmpModuleData = getModuleData(moduleName.getName());
     if ("report".equals(tmpModuleData.getModuleType2())) {
       try {
         String modulePropsStr = getAACModelDataFacade().getModuleProperties(moduleName).saveToString();
         ModulePropertyHandler handler = new ModulePropertyHandler();
         handler.read(new StringReader(modulePropsStr));
         ReportConfig config = new ReportConfig(handler);
         // Reports with a parent ID are returned without any role check; only top-level reports
         // are filtered by report and folder roles.
         if(config.getParentID() == null) {
           List<String> processRoles = config.getPortalProcessRoles();
           processRoles.addAll(config.getReportFolderPortalProcessRoles());
           getReportBasedOnRole(vtReturn, userRoleList, moduleName, handler, config, processRoles);
         }else{
           Tracer.debug("addReportsForPortalObjectList: moduleName = "+moduleName.getName());
           vtReturn.add(moduleName.getName());
           vtReturn.add(modulePropsStr);
         }
       } catch (Exception ex) {
         Tracer.debug(ex);
       }
     }
   }
 }

private void getReportBasedOnRole(List<String> vtReturn, List<String> userRoleList, ModuleName moduleName, ModulePropertyHandler handler, ReportConfig config, List<String> processRoles) {
	for (String role : processRoles) {
         if (userRoleList.contains(role)) {
           Vector<ConditionElement> conditions = config.getDataConfig().getConditionElements();
           Vector<ConditionElement> filteredConditions = getFilteredConditions(userRoleList, conditions);
           config.getDataConfig().setConditionElements(filteredConditions);
           Tracer.debug("add report: "+moduleName.getName());
           vtReturn.add(moduleName.getName());
           // The handler is cleared and refilled from the config, so the stored string carries the
           // filtered conditions rather than the properties read from the module.
           handler.clear();
           config.store(handler);
           vtReturn.add(handler.saveToString());
           // The report is added once even when several of the user's roles match.
           break;
         }
       }
}

private Vector<ConditionElement> getFilteredConditions(List<String> userRoleList, Vector<ConditionElement> conditions) {
	Vector<ConditionElement> filteredConditions = new Vector<ConditionElement>();
       for (int j = 0; j < conditions.size(); j++) {
         ConditionElement condition = conditions.elementAt(j);
         List<String> conditionPortalRoles = condition.getPortalRoles();
         // A condition with no portal roles is kept for every user; one with roles is kept only if
         // the user holds at least one of them. Order is preserved.
         if(!conditionPortalRoles.isEmpty()) {
           for(String portalRole : conditionPortalRoles) {
             if(userRoleList.contains(portalRole)) {
               filteredConditions.add(condition);
               break;
             }
           }
         } else {
           filteredConditions.add(condition);
         }
       }
	return filteredConditions;
}

private List<String> getUserRoleList(Request request, String portalUser, String tenant) throws VelnonexException {
	List<String> userRoleList = new ArrayList<String>();
       try {
         // Roles come from the request only when there is one and it is not a process engine user;
         // otherwise all roles of the user are loaded.
         if (request != null && !isProcessEngineUser(request)) {
           userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getProcessUserRole(request,portalUser);
         } else {
           userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
             }
	           } catch (VelnonexExternalException e1) {
	      // External role lookup errors are rethrown as VelnonexException.
	      throw PortalUtil.convertToVelnonexException(e1);
	    }
	    
	return userRoleList;
}

/**
 * gets intersection between the given process roles and the roles for each workflow and each workflow group.
 * A hashtable is built out of workflow- and workflow group-data for each match between process role and 
 * the corresponding workflow/group.
 * 
 * @param request
 * @param portalUser
 * @param tenant
 * @return
 * @throws VelnonexException
 */
public Hashtable<String, WorkflowData> getWorkflowsForPortalUser(Request request, 
                          String portalUser, String tenant)
           throws VelnonexException {

	Hashtable<String, WorkflowData> workflowTable  = new Hashtable<String, WorkflowData>();
	List<String> userRoleList = getPortalRoleList(tenant, portalUser, request);

	// A user without roles gets an empty table, never null.
	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowsForPortalUser: portalUser has no visible roles");
		}
		return workflowTable;
	}

	// check for workflows for this roles
	getWfDataForWorkflow(workflowTable, userRoleList);
	
	// check for workflow group for this roles
	getWfDataForWfGroup(workflowTable, userRoleList);

	return workflowTable;
}

/**
 *
 * @return
 * @throws VelnonexException
 */
public Hashtable<String, WorkflowData> getWorkflowsForPortalUserForAllRole(String tenant) throws VelnonexException {

	Hashtable<String, WorkflowData> workflowTable  = new Hashtable<String, WorkflowData>();
	List<String> userRoleList;
	try {
		// Taking every role of the tenant yields each main workflow that has any role assigned,
		// directly or through its group.
		userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRoles();
	} catch (VelnonexExternalException e) {
	  throw PortalUtil.convertToVelnonexException(e);
	}

	if (userRoleList.isEmpty()) {
		Tracer.debug("getWorkflowsForPortalUserForAllRole: portalUser has no visible roles + "+" for request");
		return workflowTable;
	}

	// check for workflows for this roles
	getWfDataForWorkflow(workflowTable, userRoleList);

	// check for workflow group for this roles
	getWfDataForWfGroup(workflowTable, userRoleList);

	return workflowTable;
}

/**
 * returns the data of the given main workflow if one of the user roles is assigned to it or its group
 *
 * @param userRoleList the list of user role
 * @param wfNameLC the workflow name in lower case
 * @return WorkflowData data of requested workflow in order of user roles
 */
public WorkflowData getWfDataForWorkflow(List<String> userRoleList, String wfNameLC) {

	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectList: portalUser has no visible roles");
		}
		return null;
	}

	// Only main workflows are returned; the name must be the lower-case key, as contains is
	// case-sensitive.
	if (myWorkflowsMain.contains( wfNameLC)) {
		WorkflowData wfData = getWorkflowData(wfNameLC);

		// Group keys are "group@@@user@@@type" with group and user lower-cased but the type kept
		// as is, e.g. "sales@@@admin@@@Technical"; a type stored in different case finds no group.
		WorkflowGroupData wfGrpdata = myWorkflowGroups.get(wfData.getWorkflowGroupName().toLowerCase() + "@@@"
				+ wfData.getUser().toLowerCase() + "@@@"
				+ wfData.getWorkflowType());

		Vector<String> roles = new Vector<String>();
		
		// get assigned roles of the linked process group
		if(wfGrpdata != null)
			roles = wfGrpdata.getProcessRoles();

		// get assigned roles of the linked process
		roles.addAll(wfData.getProcessRoles());

		// Group roles come before the workflow's own roles, and the first role the user holds
		// returns the workflow.
		for (String roleName : roles) {
			if (userRoleList.contains(roleName)) {
				Tracer.debugf("addWorkflowPortalObjectList: found %s for role=%s", wfNameLC ,roleName);
				return wfData;
			}
		}
	}
	return null;
}
public Hashtable<String, WorkflowData> getLinkedDiagramTableModel(List<String> userRoleList, WorkflowData wfData) {
	Hashtable<String, WorkflowData> linkedWorkflowTable = new Hashtable<String, WorkflowData>();
	// A null workflow yields an empty table.
	if (wfData != null) {
		prepareBackLinkDiagram(wfData, linkedWorkflowTable);
		// Back links are added without a role check; only forward links are filtered by the user's
		// roles.
		prepareForwardLinkDiagram(userRoleList, wfData, linkedWorkflowTable);
	}
	return linkedWorkflowTable;
}

private void prepareBackLinkDiagram(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable) {

	try {
		for (WorkflowData globalModuleData : myWorkflows.values()) {
			globalModuleData.getModuleList().stream().forEach(module -> {
					// Back links match the name exactly, while pool links and technical connectors
					// match it ignoring case.
					module.getWorkflowLinkList().stream().filter(link -> link
					.getWorkflowName().equals(wfData.getWorkflowNameObject().getName())).findFirst()
					.ifPresent(link->linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData));

					preparePoolLinkBackLink(wfData, linkedWorkflowTable, globalModuleData, module);
					prepareTechnicalWfConnectorBackLink(wfData, linkedWorkflowTable, globalModuleData, module);

			});
		}
	} catch (NullPointerException ex) {
		Tracer.error("could not find backlink diagram details:" + ex.getMessage());
	}
}

private void prepareTechnicalWfConnectorBackLink(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable,
			WorkflowData globalModuleData, WorkflowModuleData module) {
	try {
		if (module.getWorkflowModuleType().equalsIgnoreCase("technical")) {
			// Stays empty when the module has no properties, so that module links nothing.
			String linkedDiagram ="";				

			IBISPropertyHandler linkedDiagramPropHandler = ServerComponentRegistry.getInstance().getDataFacade()
			        	.getModelDataFacade().getModuleProperties(module.getModuleNameObject());
			if(linkedDiagramPropHandler !=null)
			{
				linkedDiagram = linkedDiagramPropHandler.getProperty("WorkflowName");
			}

			if (wfData.getWorkflowNameObject().getName().equalsIgnoreCase(linkedDiagram)) {
				linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData);
			}
		}
	} catch (NullPointerException ex) {
		Tracer.error("could not find technical workflowconnector backlink diagram details:" + ex.getMessage());
	}
}

private void preparePoolLinkBackLink(WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable,
			WorkflowData globalModuleData, WorkflowModuleData module) {
	// Nothing below is caught here; a missing "diagram" entry reaches the catch in
	// prepareBackLinkDiagram.
	if (module.getWFModulePropertyHandler() != null && module.getWFModulePropertyHandler().get("poollink") != null) {
		Map poollink = (HashMap) module.getWFModulePropertyHandler().get("poollink").getValue();
		StringProperty diagram = (StringProperty) poollink.get("diagram");
		String linkDiagramName = diagram.getValue().toString();
		if (wfData.getWorkflowNameObject().getName().equalsIgnoreCase(linkDiagramName)) {
			linkedWorkflowTable.put(globalModuleData.getWorkflowNameObject().getName(), globalModuleData);
		}
	}

}

private void prepareForwardLinkDiagram(List<String> userRoleList, WorkflowData wfData, Hashtable<String, WorkflowData> linkedWorkflowTable) {
	for (WorkflowModuleData moduleData : wfData.getModuleList()) {
		moduleData.getWorkflowLinkList().stream()
		    // avoid NPE
		    .map(fwdLinks -> getWorkflowData(fwdLinks.getWorkflowName()))                                            
		    .filter(Objects::nonNull)
		    // get and check the assigned roles
		    .flatMap(wfLinkData -> {
		      WorkflowGroupData linkedWfGrpData = myWorkflowGroups.get(wfLinkData.getWorkflowGroupName().toLowerCase() + "@@@"
		          + wfLinkData.getUser().toLowerCase() + "@@@"
		          + wfLinkData.getWorkflowType());

		      if (linkedWfGrpData != null) {
		        // get assigned roles of the linked process group
		        List<String> wfRoles = new ArrayList<>(linkedWfGrpData.getProcessRoles());

		        // get assigned roles of the linked diagram
		        wfRoles.addAll(wfLinkData.getProcessRoles());
		        // now check if user role is listed

		        return wfRoles.stream().map(roleName -> new AbstractMap.SimpleEntry<String, WorkflowData>(roleName, wfLinkData));
		      }
		      // Returning null from flatMap counts as an empty stream, so a linked workflow with
		      // no matching group entry is skipped even when its own roles would match.
		      return null;
		    }).filter(entry -> userRoleList.contains(entry.getKey()))
		    .forEach(entry -> linkedWorkflowTable.put(entry.getValue().getWorkflowNameObject().getName(), entry.getValue()));
	}
}

private void getWfDataForWorkflow(Hashtable<String, WorkflowData> workflowTable, List<String> userRoleList) {
	for (String wfNameLC : myWorkflows.keySet()) {
		if (myWorkflowsMain.contains( wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			// A workflow with several matching roles is put once per role under the same key.
			for (String roleName : wfData.getProcessRoles()) {
				if (userRoleList.contains(roleName)) {
					Tracer.debugf("getWfDataForWorkflow: found %s for role=%s", wfNameLC ,roleName);
					workflowTable.put(wfNameLC, wfData);
				}
			}
		}
	}
}

private void getWfDataForWfGroup(Hashtable<String, WorkflowData> workflowTable, List<String> userRoleList) {
	for (WorkflowGroupData wfGroupData : myWorkflowGroups.values()) {
      for (String roleName : wfGroupData.getProcessRoles()) {
      	if (userRoleList.contains(roleName)) {
      	  // Every matching role scans all workflows again; repeated puts under the same key leave
      	  // one entry.
      	  for (String wfNameLC : myWorkflows.keySet()) {
      		getWFData(workflowTable, wfGroupData, roleName, wfNameLC);
      	   }
       	}
      }
	}
}

private void getWFData(Hashtable<String, WorkflowData> workflowTable, WorkflowGroupData wfGroupData, String roleName, String wfNameLC) {
	if (myWorkflowsMain.contains( wfNameLC)) {
		WorkflowData wfData = getWorkflowData(wfNameLC);
		// Matching a workflow to its group ignores case on all three parts, unlike the key lookup
		// into myWorkflowGroups.
		if (wfData.getWorkflowGroupName().equalsIgnoreCase(wfGroupData.getWorkflowGroupName())
		 && wfData.getUser().equalsIgnoreCase(wfGroupData.getUser())
		 && wfData.getWorkflowType().equalsIgnoreCase(wfGroupData.getWorkflowType())) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("addWorkflowPortalObjectList: found " + wfNameLC
					 + " in " + wfGroupData.getWorkflowGroupName() + " for role=" + roleName);
			}
			workflowTable.put(wfNameLC, wfData);
		}
	}
}

public WorkflowsAndGroupsContainer getWorkflowsForPortalUserGroup( Request request, String portalUser, String tenant,
		List<String> userGroup, List<String> diagramType) throws VelnonexException {

	WorkflowsAndGroupsContainer container = new WorkflowsAndGroupsContainer();
	List<String> userRoleList;
	try {
		// Unlike getUserRoleList, any request here, even from a process engine user, takes roles
		// from the request.
		if (request != null) {
			userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getProcessUserRole(request,
					portalUser);
		} else {
			userRoleList = ProcessUserSystemFactory.getInstance().newInterface(tenant).getAllRolesForUser(portalUser);
		}
	} catch (VelnonexExternalException e) {
	  throw PortalUtil.convertToVelnonexException(e);
	}

	if (userRoleList.isEmpty()) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowsForPortalUserGroup: portalUser has no visible roles");
		}
		return container;
	}

	List<IBISUserEntity> hierarchy = new ArrayList<IBISUserEntity>();
	List<String> hierarchyGroup = new ArrayList<String>();
	List<String> hierarchyUser = new ArrayList<String>();
	for (String grp : userGroup) {
		// Users and groups of all given groups are collected into one list, duplicates included.
		hierarchy.addAll(IBISUserEngine.getInstance().getUserAndGroupsListForGroup(grp));
	}
	getHierarchyGroup(hierarchy, hierarchyGroup, hierarchyUser);
	// A workflow found for the user hierarchy is added; the group lookup runs only when that finds
	// nothing.
	for (String wfNameLC : myWorkflows.keySet()) {
		WorkflowData wfDataUser = getWorkFlowDataForUser( hierarchyUser, hierarchyGroup, userRoleList, userGroup,
				diagramType, wfNameLC);
		if (wfDataUser != null) {
			container.addWorkflow(wfDataUser);
		} else {
			WorkflowData wfDataGroup = getWorkFlowDataForGroup(userRoleList, userGroup, diagramType, wfNameLC);
			if (wfDataGroup != null) {
				container.addWorkflow(wfDataGroup);
			}
		}
	}
	return container;
}

}
