package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.IBISVersionEngine;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.restlet.Request;

public class IBISWorkflowEngine implements Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngine.class);

	private final ActiveModules activeModules = new ActiveModules();
	private final ActiveWorkflows activeWorkflows = new ActiveWorkflows();
	protected final IBISWorkflowEngineLinks myWFLinks;

	/**
	 * table with all modules
	 */
	private final Hashtable<String, GlobalModuleData> myModules = new Hashtable<>();
	/**
	 * table with all workflows key: lower case workflowname value: WorkflowData object
	 */
	private final Hashtable<String, WorkflowData> myWorkflows = new Hashtable<>();
	/**
	 * workflows grouped by diagram type as key
	 */
	private final HashMap<String, Map<String, WorkflowData>> myWorkflowsMap = new HashMap<>();
	/**
	 * Holds lower-case workflow names. A name missing here is never returned by the
	 * getWorkFlowDataFor* methods, whatever the user's roles.
	 */
	private final Set<String> myWorkflowsMain = new HashSet<>();


	/** table with all workflow groups. key: workflow group identifier */
	private final Hashtable<String, WorkflowGroupData> myWorkflowGroups = new Hashtable<>();
	private final IBISVersionEngine myVersionEngine;


	/**
	 * Returns null when the user has no roles at all. An empty diagramType list gives an empty
	 * document without a root element.
	 */
	@Deprecated(since="8.2")
	public Document getAllWorkflowsForPortalUser(Request request,
			String portalUser, String tenant, List<String> userGroup, List<String> diagramType,
			String wfGrpName, boolean isWorkflowType, boolean isWorkflowGrp, String url, String lang, boolean isProcessEngineUser) throws VelnonexException, UnsupportedEncodingException {
		// get the list of the roles, which the logged in user belongs to
		List<String> userRoleList = getPortalRoleList(tenant, portalUser, request);

		Document document = DocumentHelper.createDocument();
		// if the user does not have any role, (s)he is not allowed to see any diagrams
		if (userRoleList.isEmpty()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getAllWorkflowsForPortalUser: portalUser has no visible roles");
			}
			return null;
		}

		List<IBISUserEntity> hierarchy = new ArrayList<>();
		List<String> hierarchyGroup = new ArrayList<>();
		List<String> hierarchyUser = new ArrayList<>();

		// Each given group is kept itself, plus every user and group reachable from it, so
		// visibility extends down the group hierarchy.
		for (String grp : userGroup) {
			hierarchy.addAll(IBISUserEngine.getInstance().getUserAndGroupsListForGroup(grp));
			hierarchyGroup.add(grp);
		}

		getHierarchyGroup(hierarchy, hierarchyGroup, hierarchyUser);
		if (!diagramType.isEmpty()) {
			Element root = document.addElement("ProcessesList");

			for (String diagramTypeName : diagramType) {
				Map<String, WorkflowData> workflowDataMap = myWorkflowsMap.get(diagramTypeName);

				if (workflowDataMap != null) {
					List<String> addedAlreadyGroup = new ArrayList<>();
					for (WorkflowData wfData : workflowDataMap.values()) {
						// With isWorkflowGrp, each group name is rendered once per diagram type,
						// because addedAlreadyGroup is rebuilt for every type. Otherwise the
						// workflows are filtered by wfGrpName, compared ignoring case, or all pass
						// when wfGrpName is not set.
						if ((isWorkflowGrp && !addedAlreadyGroup.contains(wfData.getWorkflowGroupName()))
								|| (!isWorkflowGrp && (!StringUtil.isSet(wfGrpName) || wfGrpName.equalsIgnoreCase(wfData.getWorkflowGroupName())))) {
							// is the user allowed to view the workflow?
							WorkflowData wfDataUser = getWorkFlowDataForUser(hierarchyUser, hierarchyGroup, userRoleList, userGroup, wfData.getWorkflowName().toLowerCase());

							if (wfDataUser != null) {
								boolean stateFlag = addWorkflowToDocument(isWorkflowType, isWorkflowGrp, url, lang, isProcessEngineUser, root, wfDataUser, addedAlreadyGroup);
								// True comes back only in the isWorkflowType case. The inner loop
								// then stops, so each visible diagram type yields exactly one Type
								// element.
								if (stateFlag)
									break;
							}
						}
					}
				}
			}

		}

		return document;
	}

	private boolean addWorkflowToDocument(boolean isWorkflowType, boolean isWorkflowGrp, String url, String lang, boolean isProcessEngineUser, Element root, WorkflowData wfDataUser,
			List<String> addedAlreadyGroup) throws UnsupportedEncodingException {
		// this code will try to render one workflow in portal UI.
		if (isWorkflowType) {

			addElement(root.addElement("Type"), getHref(url, wfDataUser.getWorkflowType(), lang), wfDataUser.getWorkflowType());
			return true;
		}
		if (isWorkflowGrp) {
			// The group is recorded before its element is added, so later workflows of the same
			// group are skipped by the caller.
			addedAlreadyGroup.add(wfDataUser.getWorkflowGroupName());
			Element groupElement = root.addElement("Group");

			// get the localized group name
			String workflowGrpLangName = myWorkflowGroups.get(wfDataUser.getWorkflowGroupName().toLowerCase() + "@@@" + wfDataUser.getUser().toLowerCase() + "@@@" + wfDataUser.getWorkflowType()).getLanguageWorkflowGroupNames()
					.get(lang);

				addElement(groupElement, getHref(url, wfDataUser.getWorkflowGroupName(), lang), workflowGrpLangName != null ? workflowGrpLangName : wfDataUser.getWorkflowGroupName());

			// Business Process Center: add the workflow's user or group to the group element
			if (ServerConfiguration.getPortalServerType().equalsIgnoreCase("Business Process Center") && !isProcessEngineUser) {
				addUserOrGroup(wfDataUser.getWorkflowNameObject().getName(), groupElement);
			}
		} else {

			Element processElement = root.addElement("Process");
			String workflowLangName = wfDataUser.getLanguageWorkflowNames().get(lang);

			addElement(processElement, getHref(url, wfDataUser.getWorkflowNameObject().getName(), lang),
					workflowLangName != null ? workflowLangName : wfDataUser.getWorkflowNameObject().getName());

			// Business Process Center: add the workflow's user or group to the process element
			if (ServerConfiguration.getPortalServerType().equalsIgnoreCase("Business Process Center") && !isProcessEngineUser) {
				addUserOrGroup(wfDataUser.getWorkflowNameObject().getName(), processElement);
			}

		}
		return false;
	}

	/**
	 * adds the user or group of the workflow as attribute to the given element
	 */
	private void addUserOrGroup(String workflowName, Element processElement) {

		// The workflow is looked up again through the controller's engine, by name. When that name
		// is neither a known user nor a known group, no attribute is added.
		WorkflowData wfData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		if (wfData != null) {
			String wfUserOrGroup = wfData.getUser();
			if (IBISUserEngine.getInstance().isUser(wfUserOrGroup)) {
				processElement.addAttribute("user", wfUserOrGroup);
			} else if (IBISUserEngine.getInstance().isUserGroup(wfUserOrGroup)) {
				processElement.addAttribute("group", wfUserOrGroup);
			}
		}
	}

	private String getHref(String url, String last, String lang) throws UnsupportedEncodingException {
		int end = url.indexOf('?');
		if (end == -1) {
			end = url.length();
		}
		// Any query on url is dropped and a path segment plus lang is appended. For example,
		// "a/b?x=1", "My Process" and "de" give "a/b/My+Process?lang=de", since URLEncoder turns a
		// space into '+'.
		return url.substring(0, end) + "/" + URLEncoder.encode(last, "UTF-8") + "?lang=" + lang;
	}

	private void addElement(final Element element, final String href, final String name) {
		Tracer.debug("addElement: element = " + element.getName() + "," + " " + " name = " + name + ", href = " + href);
		element.addAttribute("href", href);
		element.addAttribute("name", name);
	}

	public List<String> getPortalRoleList(String tenant, String portalUser, Request request) throws VelnonexException {
		try {
			List<String> userRoleList;
			// get the list of the roles, which the logged in user belongs to
			if (request != null) {
				userRoleList = ProcessUserSystemFactory
						.getInstance()
						.newInterface(tenant)
						.getProcessUserRole(request, portalUser);
			} else {
				userRoleList = ProcessUserSystemFactory
						.getInstance()
						.newInterface(tenant)
						.getAllRolesForUser(portalUser);
			}
			return userRoleList;
		} catch (VelnonexExternalException ex) {
			throw PortalUtil.convertToVelnonexException(ex);
		}
	}

	private void getHierarchyGroup(List<IBISUserEntity> hierarchy, List<String> hierarchyGroup,
			List<String> hierarchyUser) {
		for (IBISUserEntity entity : hierarchy) {
			// Only entities of type "group" are treated as groups. Any other type is counted as a
			// user.
			if (entity.getUserType().equals("group")) {
				hierarchyGroup.add(entity.getUserName());
			} else {
				hierarchyUser.add(entity.getUserName());
			}
		}
	}

	private WorkflowData getWorkFlowDataForUser(List<String> hierarchyUser, List<String> hierarchyGroup,
			List<String> userRoleList, List<String> userGroup, List<String> diagramType, String wfNameLC) {

		if (myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			// Because && binds tighter than ||, this reads (group match and own role) or (user or
			// group in hierarchy and (own role or group role)). The group's roles only count on
			// the hierarchy branch.
			if (((userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup)) && checkUserRole(wfData.getProcessRoles(), userRoleList))
					|| (hierarchyUser.contains(wfData.getUser()) || hierarchyGroup.contains(wfData.getUser()))
					&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {
				if (diagramType.isEmpty() || diagramType.contains(wfData.getWorkflowType())) {
					return wfData;
				}
			}

		}
		return null;

	}

	private WorkflowData getWorkFlowDataForUser(List<String> hierarchyUser, List<String> hierarchyGroup,
			List<String> userRoleList, List<String> userGroup, String wfNameLC) {

		if(myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);
			// Access needs both parts: the workflow's user is in one of the groups or the
			// hierarchy (an empty userGroup passes), and a role matches on the workflow or on its
			// group.
			if (((userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup))
					|| hierarchyUser.contains(wfData.getUser()) || hierarchyGroup.contains(wfData.getUser()))
				&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {
				return wfData;
			}

		}
		return null;

	}

	private WorkflowData getWorkFlowDataForGroup(List<String> userRoleList, List<String> userGroup,
			List<String> diagramType, String wfNameLC) {
		if (myWorkflowsMain.contains(wfNameLC)) {
			WorkflowData wfData = getWorkflowData(wfNameLC);

			// The first group that satisfies the test returns the workflow. If the diagram type
			// filter rejects it, the loop goes on to the next group.
			for (WorkflowGroupData wfGroupData : myWorkflowGroups.values()) {
				if (((wfData.getWorkflowGroupName().equalsIgnoreCase(wfGroupData.getWorkflowGroupName())
					&& wfData.getUser().equalsIgnoreCase(wfGroupData.getUser()) && wfData.getWorkflowType()
					.equalsIgnoreCase(wfGroupData.getWorkflowType())
					&& (userGroup.isEmpty() || checkForWorkflowUserInUserGroup(wfData.getUser(), userGroup))
				)

						|| userGroup.stream().anyMatch(wfData.getWorkflowGroupIdentifier().split("@@@")[1]::equalsIgnoreCase))


						&& (checkUserRole(wfData.getProcessRoles(), userRoleList) || checkUserRole(
								getOrCreateWorkflowGroupData(wfData).getProcessRoles(), userRoleList))) {

					if (diagramType.isEmpty() || diagramType.contains(wfData.getWorkflowType())) {
						return wfData;
					}

				}
			}

		}
		return null;

	}

	private boolean checkForWorkflowUserInUserGroup(String name, List<String> userGroup) {

		IBISInterfaceHandler handler = new IBISInterfaceHandler();
		String userGrp;
		try {
			// Any failure, including an unknown user, counts as "not in group". The primary group
			// is compared case-sensitively.
			IBISUserEntity user = handler.getUser(name);
			userGrp = user.getUserGroup();
			List<String> additionalGroup = user.getAdditionalUserGroups();
			Iterator<String> iterator = userGroup.iterator();
			while (iterator.hasNext()) {
				String grp = iterator.next();
				if (grp.equals(userGrp))
					return true;
				else if (additionalGroup.contains(grp))
					return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private boolean checkUserRole(List<String> roleList, List<String> userRoleList) {
		// An empty roleList never grants access. Role names must match exactly, including case.
		for (String roleName : roleList) {
			if (userRoleList.contains(roleName)) {
				Tracer.debugf("checkUserRole: found for role=%s", roleName);
				return true;
			}
		}
		return false;
	}

	/**
	 * add the workflows to the returnVector to be used in the client.
	 */
	public void addWorkflowPortalObjectList(Request request, List<String> returnVector, String portalUser, String tenant) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectList(portalUser=" + portalUser + ")");
		}

		Hashtable<String, WorkflowData> workflowTable = getWorkflowsForPortalUser(request, portalUser, tenant);

		// Only the filtered workflows go out, but the full group table is written with them.
		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(workflowTable, myWorkflowGroups)));
	}
	
	public void getWorkflowInString(List<String> returnVector, Hashtable<String, WorkflowData> workflowTable) {
		returnVector.add(StringUtil.createStringUTF8((writeWorkflowAsXMLByteArray(workflowTable, myWorkflowGroups))));
	}

	/**
	 * returns a workflow given by wfData in xml format in a list containing only this one workflow
	 */
	public List<String> getWorkflowDataInString(final WorkflowData wfData) {
		final WorkflowsAndGroupsContainer container = new WorkflowsAndGroupsContainer();
		container.addWorkflow(wfData);
		return convertWorkflowDataInString(container);
	}

	public List<String> convertWorkflowDataInString(final WorkflowsAndGroupsContainer container) {
		final List<String> returnVector = new ArrayList<>();
		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(container)));

		return returnVector;
	}

	public Hashtable<String, WorkflowData> addWorkflowPortalObjectListForAllRoles() throws VelnonexException {

		Tracer.debug("addWorkflowPortalObjectListForAllRoles(portalUser=)");

		// Passing null selects all roles rather than those of a single portal user.
		final Hashtable<String, WorkflowData> workflowTable = getWorkflowsForPortalUserForAllRole(null);

		return workflowTable;
	}

	/**
	 * add the workflows to the returnVector to be used in the client.
	 */
	public void addWorkflowPortalObjectListForUserGroup(Request request, List<String> returnVector, String portalUser,
			String tenant, List<String> userGroup, List<String> diagramType) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("addWorkflowPortalObjectListForUserGroup(portalUser=" + portalUser + ")");
		}

		final WorkflowsAndGroupsContainer container = getWorkflowsForPortalUserGroup(request, portalUser, tenant,
				userGroup, diagramType);

		returnVector.add(StringUtil.createStringUTF8(writeWorkflowAsXMLByteArray(container)));
	}

	public Hashtable<String, WorkflowGroupData> getWorkflowGroups() {
		// This is the live table, not a copy, so callers' changes affect this engine.
		return myWorkflowGroups;
	}

	public WorkflowGroupData getWorkflowGroupData(String wfGroupNameAndUserAndDiagramType) {
		if (StringUtil.isNotSet(wfGroupNameAndUserAndDiagramType)) {
			Tracer.debug("getWorkflowGroupData: parameter is not set, returning null");
			return null;
		}

		// The key is lowercased as a whole, so the stored keys must be fully lower case to be
		// found.
		WorkflowGroupData workflowGroupData = myWorkflowGroups.get(wfGroupNameAndUserAndDiagramType.toLowerCase());
		if (workflowGroupData == null) {
			Tracer.warn("getWorkflowGroupData: workflowGroupData not found (wfGroupNameAndUserAndDiagramType='"
					+ wfGroupNameAndUserAndDiagramType + "')!");
		}
		return workflowGroupData;
	}

	public WorkflowGroupData getOrCreateWorkflowGroupData(WorkflowData workflowData) {
		WorkflowGroupData workflowGroupData = myWorkflowGroups.get(workflowData.getWorkflowGroupIdentifier());
		if (workflowGroupData == null) {
			Tracer.error("getOrCreateWorkflowGroupData: WorkflowGroupData not found (WorkflowGroupIdentifier='"
					+ workflowData.getWorkflowGroupIdentifier()
					+ "')! Creating new WorkflowGroupData -> process roles and localized workflow group names will be lost.");
			// The new object is not put into myWorkflowGroups, so each miss builds a fresh
			// instance with no roles and no localized names.
			workflowGroupData = new WorkflowGroupData(workflowData.getWorkflowGroupName(), workflowData.getUser(),
					workflowData.getWorkflowType(), null);
		}
		return workflowGroupData;
	}

	/**
	 * @param workflowName - the name of the workflow
	 * @return WorkflowData object from the active version cache if the workflow is found in the cached version table,
	 * null otherwise
	 */
	public WorkflowData getActiveWorkflowData(String workflowName) {
		return activeWorkflows.getActiveWorkflowData(workflowName);
	}

	/**
	 * @param workflowName - the name of the workflow
	 * @return WorkflowData object from the active version cache if the workflow is found in the cached version table,
	 * head if not found
	 */
	public WorkflowData getActiveOrHeadWorkflowData(String workflowName) {
		// When no active version is cached, this falls back to the head data. It is null only if
		// neither exists.
		WorkflowData activeWorkflowData = activeWorkflows.getActiveWorkflowData(workflowName);
		if (activeWorkflowData != null) {
			return activeWorkflowData;
		} else {
			return getWorkflowData(workflowName);
		}
	}
	
	ActiveWorkflows getActiveWorkflows() {
		return activeWorkflows;
	}

	ActiveModules getActiveModules() {
		return activeModules;
	}

	public Hashtable<String, WorkflowData> getWorkflows() {
		// This is the live table, keyed by lower-case workflow name.
		return myWorkflows;
	}

	public IBISWorkflowEngineLinks getWFLinks() {
		return myWFLinks;
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @param tagName
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 */
	public WorkflowData getWorkflowDataForTag(String workflowName, String tagName) {
		return getWorkflowDataForTag(workflowName, tagName, true);
	}

	/**
	 * @param workflowNameString (allowed to have a filepath)
	 * @param tagName
	 * @param returnLastVersionIfNotFound
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 */
	public WorkflowData getWorkflowDataForTag(String workflowNameString, String tagName,
			boolean returnLastVersionIfNotFound) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTag(workflowName=" + workflowNameString + ", tagName=" + tagName
					+ ", returnLastVersionIfNotFound=" + returnLastVersionIfNotFound + ")");
		}

		if (StringUtil.isNotSet(workflowNameString)) {
			Tracer.error("getWorkflowDataForTag: empty workflowName ... return null\n" + IBISTracer.getStackTrace());
			return null;
		}

		WorkflowData workflowData = null;

		WorkflowName workflowName = new WorkflowName(workflowNameString);

		// try to read from cache
		String activeWorkflowTag = getActiveWorkflowTag(workflowName.getName());

		// The active cache is used only when the requested tag equals the active tag, ignoring
		// case. A null result from the cache still falls through to the uncached path.
		if (tagName != null && activeWorkflowTag != null && activeWorkflowTag.equalsIgnoreCase(tagName)) {
			Tracer.debug("getWorkflowDataForTag: read workflowData for tagName and activeWorkflowTag from cache");
			workflowData = getActiveWorkflowData(workflowName.getName());
		}

		// read without cache
		if (workflowData == null) {
			WorkflowData tmpWFData = getWorkflowData(workflowName.getName());
			if (tmpWFData != null) {
				// A null tag or "head" means the head data. Any other tag is resolved to a version
				// first, which may fall back to the last version when returnLastVersionIfNotFound
				// is set.
				if (tagName == null || tagName.equalsIgnoreCase("head")) {
					workflowData = tmpWFData;
				} else {
					String version = getAACModelDataFacade().getWorkflowVersionForTag(tmpWFData.getWorkflowNameObject(),
							tagName, returnLastVersionIfNotFound);

					if (version != null) {
						Tracer.debug("getWorkflowDataForTag: read workflowData for tagName without cache");
						workflowData = myVersionEngine.getWorkflowDataForVersionAndTag(workflowName, version, tagName);
					} else {
						Tracer.debug("getWorkflowDataForTag: version == null");
					}
				}
			} else {
				Tracer.debug("getWorkflowDataForTag: tmpWFData == null");
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTag: return workflowData " + (workflowData != null ? "!=" : "==") + " null");
		}
		return workflowData;
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @param tagName
	 * @return WorkflowData object for the given tagName if the workflow is found, null otherwise
	 * @implSpec does not return the latest version if the tag is not found
	 */
	public WorkflowData getWorkflowDataForTagForExport(String workflowName, String tagName) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWorkflowDataForTagForExport(workflowName=" + workflowName + ", tagName=" + tagName + ")");
		}

		if (StringUtil.isNotSet(workflowName)) {
			Tracer.debug("getWorkflowDataForTagForExport: invalid workflowName ... return null");
			return null;
		}

		WorkflowName diagramName = new WorkflowName(workflowName);
		// Passing false means an unknown tag yields null here instead of the last version.
		String version = getAACModelDataFacade().getWorkflowVersionForTag(diagramName, tagName, false);
		if (version == null) {
			Tracer.debug("getWorkflowDataForTagForExport: version == null");
			return null;
		} else {
			return myVersionEngine.getWorkflowDataForVersionAndTag(diagramName, version, tagName);
		}
	}

	/**
	 * @param workflowName (allowed to have a filepath)
	 * @return WorkflowData the headData of this workflow
	 */
	public WorkflowData getWorkflowData(String workflowName) {
		if (StringUtil.isNotSet(workflowName)) {
			return null;
		}
		// Keys in myWorkflows are lower case, so lookups ignore the case of the name. A null or
		// unset name returns null.
		return myWorkflows.get(workflowName.toLowerCase());
	}

	/**
	 * @param variableName - the name of the variable
	 * @return the first WorkflowData object whose variable definitions contain the variable, null otherwise
	 */
	public WorkflowData getWorkflowDataForVariable(String variableName) {

		if (StringUtil.isNotSet(variableName)) {
			return null;
		}

		// Iteration order of a Hashtable is unspecified, so when several workflows define the
		// variable, which one is returned is not fixed.
		for (WorkflowData workflowData : myWorkflows.values()) {
			if (workflowData.getVariableDefinitions().containsVariableDefinition(variableName)) {
				return workflowData;
			}
		}
		return null;

	}

	/**
	 * @param uid the unique Id of a workflow
	 * @return WorkflowData object for the given uid, null otherwise
	 */
	public WorkflowData getWorkflowDataByUID(String uid) {

		if (StringUtil.isNotSet(uid)) {
			return null;
		}

		for (WorkflowData workflowData : myWorkflows.values()) {
			// This is a linear scan over all workflows; the first exact, case-sensitive UID match
			// wins.
			if (workflowData.getWorkflowUId().equals(uid)) {
				return workflowData;
			}
		}
		return null;
	}

	/**
	 * @param pluginName
	 * @param userOrUserGroupName
	 * @return the modules as String, separated by @@@
	 */
	public String getModulesForPluginAsString(String pluginName, String userOrUserGroupName) {
		// create the moduleList as String, separated by @@@
		String moduleList = null;

		// The user must match exactly, while the plugin name ignores case. The result is null when
		// nothing matches, otherwise lower-case module names such as "a@@@b". Their order follows
		// Hashtable iteration.
		for (GlobalModuleData tmpModuleData : myModules.values()) {
			if (tmpModuleData.getUser().equals(userOrUserGroupName)
					&& tmpModuleData.getPluginName().equalsIgnoreCase(pluginName)) {
				// hashtable contains entries in this plugin!
				if (moduleList == null) {
					moduleList = tmpModuleData.getModuleNameObject().getNameLowerCase();
				} else {
					moduleList = moduleList + "@@@" + tmpModuleData.getModuleNameObject().getNameLowerCase();
				}
			}
		}

		return moduleList;
	}


}
