package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

public class ModuleHelper {

	// ***************************************************************************
	// * FIELDS AND CONSTANTS
	// ***************************************************************************

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModuleHelper.class);

	/**
	 * Plugins whose draw elements may carry their own properties; see
	 * getModuleProperties(TechnicalWorkflowDrawElementValue).
	 */
	public static final String[] WORKFLOW_CONFIGURED_MODULES = new String[] { "Multiplexer", "Demultiplexer", "Splitter", "Validate", "Wait", "Throw", "Rethrow", "Compensate Scope", "Reply", "Receive", "OnMessage", "Invoke" };

	// ***************************************************************************
	// * PUBLIC STATIC METHODS
	// ***************************************************************************

	public static String getObjectType4Properties(String userGroup) {
		// Without a group this is "user_format"; group "dev" gives "user_format_group_dev".
		return StringUtil.isNotSet(userGroup) ? "user_format" : "user_format_group_" + userGroup;
	}

	public static String getObjectType4Modules(String userGroup) {
		return StringUtil.isNotSet(userGroup) ? "user_module" : "user_module_group_" + userGroup;
	}

	/**
	 * Version nodes give their own version, and tag nodes give their parent's, so a tag node's
	 * parent must be a ModuleVersionTreeNode. Example: version 3 gives ".@@@.3"; other nodes give
	 * "".
	 */
	public static String getVersionSuffix(ModuleTreeNode moduleTreeNode) {
		if (moduleTreeNode == null) {
			return "";
		}
		if (moduleTreeNode instanceof ModuleVersionTreeNode) {
			return ".@@@." + ((ModuleVersionTreeNode) moduleTreeNode).getVersionData().getVersion();
		}
		if (moduleTreeNode instanceof ModuleTagTreeNode) {
			return ".@@@." + ((ModuleVersionTreeNode) moduleTreeNode.getParent()).getVersionData().getVersion();
		}
		return "";
	}

	public static boolean validModuleName(String moduleName, StringBuilder warnings) {
		return validModuleName(moduleName, warnings, false);
	}

	/**
	 * Returns true when the name is taken or cannot be checked, appending each reason to warnings.
	 * Checks run in order: server tree, local tree, any module data, then the owning user on the
	 * server.
	 */
	public static boolean moduleExists(String moduleName, StringBuilder warnings) {
		try {
			// check module name in server tree
			if (BasePanel.getModuleEditorPanel().getServerModuleTree().getModuleTreeNode(moduleName, null) != null) {
				warnings.append(BasePanel.getLangString("ModuleNameAlreadyExists.server")).append("\n");
				return true;
			}
			// check module name in local tree
			if (BasePanel.getModuleEditorPanel().getLocalModuleTree().getModuleTreeNode(moduleName, null) != null) {
				warnings.append(BasePanel.getLangString("ModuleNameAlreadyExists.local")).append("\n");
				return true;
			}
			// check if a user that is not member of current user's user group uses the module name
			ModuleData moduleData = ServerModules.getAnyModuleData(moduleName);
			if (moduleData == null) {
				return false;
			}
			// server check that module name is not already used by another user
			String moduleOwner = IBISClient.getInstance().getObject(CurrentUser.getName(), moduleName + "###" + CurrentUser.getClientUID(), "GetUserWhereModuleExists");
			// If no owner is reported, the name counts as free even though module data was found.
			if (!StringUtil.isSet(moduleOwner)) {
				return false;
			}
			// An VelnonexException here still counts as taken but adds no warning.
			try {
				// check if we have rights to see the user with that uid (superuser rights)
				// exception means that we do not have rights
				String isUser = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), moduleOwner, "checkIfUsersExists");
				if (Boolean.parseBoolean(isUser)) {
					warnings.append(BasePanel.getLangString("ModuleNameAlreadyExists.otherUser", moduleData.getModuleName(), moduleData.getPluginGroup() + " -> " + moduleData.getPluginName(), moduleOwner)).append("\n");
				} else {
					warnings.append(
							BasePanel.getLangString("ModuleNameAlreadyExists.otherUserGroup", moduleData.getModuleName(), moduleData.getPluginGroup() + " -> " + moduleData.getPluginName(), moduleOwner)).append("\n");
				}
				return true;
			} catch (VelnonexException ex) {
				return true;
			}
		} catch (Exception ex) {
			// Any other failure is reported as a missing server connection and treated as taken,
			// so a name is never accepted unchecked.
			warnings.append(BasePanel.getLangString("MissingIBISServerConnection")).append("\n");
			return true;
		}
	}

	/**
	 * Rejects unset names, invalid characters and the reserved "module", then checks uniqueness:
	 * against BPD pattern modules when insideBPDTemplate is set, otherwise via moduleExists. Any
	 * exception gives false with a connection warning.
	 */
	public static boolean validModuleName(String moduleName, StringBuilder warnings, boolean insideBPDTemplate) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("validModuleName(moduleName=" + moduleName + ", warnings=" + warnings + ")");
		}
		try {
			if (StringUtil.isNotSet(moduleName)) {
				warnings.append(BasePanel.getLangString("ModuleNameNotSet")).append("\n");
				return false;
			} else {
				// Only this trimmed local copy is checked; the caller's string is unchanged.
				moduleName = moduleName.trim();
				// Rejects a leading '.' or any character outside letters, digits, '-', '_', '.'
				// and space. Example: "my.module 2" passes, ".x" and "a/b" fail.
				if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", moduleName)) {
					warnings.append(BasePanel.getLangString("ModuleNameNotValid")).append("\n");
					return false;
				} else if (moduleName.equals("module")) {
					// this name not allowed
					warnings.append(BasePanel.getLangString("ModuleNameNotModule")).append("\n");
					return false;
				}
			}
			// Inside a template only the BPD pattern modules are searched; the warning text is
			// reused from the server case.
			if (insideBPDTemplate) {
				ModuleData moduleData = BPDPatternModules.getInstance().getModuleData(moduleName);
				if (moduleData == null) {
					return true;
				}
				// no unique module name
				warnings.append(BasePanel.getLangString("ModuleNameAlreadyExists.server")).append("\n");
				return false;
			} else {
				if (!moduleExists(moduleName, warnings)) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception ex) {
			warnings.append(BasePanel.getLangString("MissingIBISServerConnection")).append("\n");
			return false;
		}
	}

	/**
	 * Checks apply in order: the plugin must be usable, then the right matching the node's owner.
	 * Owners other than the three listed pass.
	 */
	public static boolean hasCurrentUserManagementRightsFor(ModuleTreeNode node) {
		if (node == null) {
			return false;
		}

		// the plugin of the module must be usable by the current user
		if ((StringUtil.isSet(node.getPluginName()) && !CurrentUser.canUsePlugin(node.getPluginName()))) {
			return false;
		}

		// check if we have a module in supergroup element
		if (node.getOwner() == WorkflowAndModuleOwner.SUPERUSER_GROUP && !CurrentUser.hasUseRight("edit_modules_in_supergroupdirectory")) {
			return false;
		}

		// check if we have a module in group element
		if (node.getOwner() == WorkflowAndModuleOwner.USER_GROUP && !CurrentUser.hasUseRight("edit_modules_in_groupdirectory")) {
			return false;
		}

		// check if we have a module in user element
		if (node.getOwner() == WorkflowAndModuleOwner.USER && !CurrentUser.hasUseRight("edit_modules_in_userdirectory")) {
			return false;
		}

		return true;
	}

	/**
	 * Same structure as the management check, using create rights per owner.
	 */
	public static boolean hasCurrentUserCreateRightsFor(ModuleTreeNode node) {
		if (node == null) {
			return false;
		}

		// the plugin of the module must be usable by the current user
		if ((StringUtil.isSet(node.getPluginName()) && !CurrentUser.canUsePlugin(node.getPluginName()))) {
			return false;
		}

		// check if we have a module in supergroup element
		if (node.getOwner() == WorkflowAndModuleOwner.SUPERUSER_GROUP && !CurrentUser.hasUseRight("create_modules_in_supergroupdirectory")) {
			return false;
		}

		// check if we have a module in group element
		if (node.getOwner() == WorkflowAndModuleOwner.USER_GROUP && !CurrentUser.hasUseRight("create_modules_in_groupdirectory")) {
			return false;
		}

		// check if we have a module in user element
		if (node.getOwner() == WorkflowAndModuleOwner.USER && !CurrentUser.hasUseRight("edit_modules_in_userdirectory")) {
			return false;
		}

		return true;
	}

	/**
	 * Same structure as the management check, using delete rights per owner.
	 */
	public static boolean hasCurrentUserDeleteRightsFor(ModuleTreeNode node) {
		if (node == null) {
			return false;
		}

		// the plugin of the module must be usable by the current user
		if ((StringUtil.isSet(node.getPluginName()) && !CurrentUser.canUsePlugin(node.getPluginName()))) {
			return false;
		}

		// check if we have a module in supergroup element
		if (node.getOwner() == WorkflowAndModuleOwner.SUPERUSER_GROUP && !CurrentUser.hasUseRight("delete_modules_in_supergroupdirectory")) {
			return false;
		}

		// check if we have a module in group element
		if (node.getOwner() == WorkflowAndModuleOwner.USER_GROUP && !CurrentUser.hasUseRight("delete_modules_in_groupdirectory")) {
			return false;
		}

		// check if we have a module in user element
		if (node.getOwner() == WorkflowAndModuleOwner.USER && !CurrentUser.hasUseRight("edit_modules_in_userdirectory")) {
			return false;
		}

		return true;
	}

	/**
	 * Null gives false and an empty list gives true; stops at the first node without rights.
	 */
	public static boolean hasCurrentUserManagementRightsFor(List<ModuleTreeNode> nodes) {
		if (nodes == null) {
			return false;
		}
		for (ModuleTreeNode node : nodes) {
			boolean hasManagementRights = hasCurrentUserManagementRightsFor(node);
			if (!hasManagementRights) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasCurrentUserCreateRightsFor(List<ModuleTreeNode> nodes) {
		if (nodes == null) {
			return false;
		}
		for (ModuleTreeNode node : nodes) {
			boolean hasManagementRights = hasCurrentUserCreateRightsFor(node);
			if (!hasManagementRights) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasCurrentUserDeleteRightsFor(List<ModuleTreeNode> nodes) {
		if (nodes == null) {
			return false;
		}
		for (ModuleTreeNode node : nodes) {
			boolean hasManagementRights = hasCurrentUserDeleteRightsFor(node);
			if (!hasManagementRights) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the properties of the workflow module, falling back to the local and then to the server modules.
	 */
	public static IBISPropertyHandler getModuleProperties(I_WorkflowModule workflowModule) {
		IBISPropertyHandler properties = null;
		if (workflowModule.hasProperties()) {
			// from workflowModule
			properties = workflowModule.getProperties();
		} else {
			// from local modules tree
			properties = LocalModules.getInstance().getModulePropertyHandler(new ModuleKey(workflowModule.getName(), workflowModule.getVersion()));
		}
		// Also reached when the workflow module reports properties but returns null.
		if (properties == null) {
			// from server modules
			properties = ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(workflowModule.getName(), workflowModule.getVersion()));
		}
		return properties;
	}

	public static IBISPropertyHandler getModulePropertiesFromServer(I_WorkflowModule workflowModule) {
		return ServerModules.getInstance().getModulePropertyHandler(new ModuleKey(workflowModule.getName(), workflowModule.getVersion()));
	}

	public static IBISPropertyHandler getModuleProperties(TechnicalWorkflowDrawElementValue drawElementValue) {
		IBISPropertyHandler properties = null;
		ModuleData moduleData = drawElementValue.getModuleData();
		// Only for these plugins, and only when the draw element has properties, do those override
		// the module's stored properties. moduleData must not be null.
		if (((moduleData.isPlugin(WORKFLOW_CONFIGURED_MODULES))) && (drawElementValue.hasProperties())) {
			// use the drawElementValue properties!!!
			// creating a new property handler to prevent changes to the original properties during the configuration of
			// the module through the module dialog
			properties = new IBISPropertyHandler(drawElementValue.getProperties().copy());
		} else {
			properties = drawElementValue.getModulePropertyHandler();
		}
		return properties;
	}

	/**
	 * Lookup order is local, BPD pattern, then server; the first non-null handler wins.
	 */
	public static IBISPropertyHandler getModuleProperties(ModuleData moduleData) {
		IBISPropertyHandler properties = LocalModules.getInstance().getModulePropertyHandler(moduleData);
		if (properties == null) {
			properties = BPDPatternModules.getInstance().getModulePropertyHandler(moduleData);
		}
		if (properties == null) {
			properties = ServerModules.getInstance().getModulePropertyHandler(moduleData);
		}
		return properties;
	}

	public static IBISPropertyHandler getModuleProperties(String moduleName, String moduleVersion) {
		ModuleKey moduleKey = new ModuleKey(moduleName, moduleVersion);
		IBISPropertyHandler properties = LocalModules.getInstance().getModulePropertyHandler(moduleKey);
		if (properties == null) {
			properties = BPDPatternModules.getInstance().getModulePropertyHandler(moduleKey);
		}
		if (properties == null) {
			properties = ServerModules.getInstance().getModulePropertyHandler(moduleKey);
		}
		return properties;
	}

	/**
	 * Expands a selection to the module nodes it contains, in selection order.
	 */
	public static List<ModuleTreeNode> getModuleNodes(List<ModuleTreeNode> selectedNodes) {
		List<ModuleTreeNode> moduleTreeNodes = new ArrayList<ModuleTreeNode>();
		addContainedProperModuleTreeNodesToList(selectedNodes, moduleTreeNodes);
		return moduleTreeNodes;
	}

	// traverse tree and add nodes that can be used for the current operation to the list
	private static void addContainedProperModuleTreeNodesToList(List<ModuleTreeNode> selectedNodes, List<ModuleTreeNode> moduleTreeNodesToAddTo) {
		// User and user-group nodes are opened one level; their children then go through the
		// single-node variant.
		for (ModuleTreeNode selectedNode : selectedNodes) {
			// user and user group nodes are descended into one level
			if ((selectedNode instanceof UserGroupModulesTreeNode) || (selectedNode instanceof UserModulesTreeNode)) {
				for (int i = 0; i < selectedNode.getChildCount(); i++) {
					addContainedProperModuleTreeNodesToList((ModuleTreeNode) selectedNode.getChildAt(i), moduleTreeNodesToAddTo);
				}
			} else {
				addContainedProperModuleTreeNodesToList(selectedNode, moduleTreeNodesToAddTo);
			}
		}
	}

	/**
	 * Module nodes are added without looking at their children, and other non-leaf folders are
	 * searched recursively. Leaves that are not modules, and nested user or user-group nodes, are
	 * skipped.
	 */
	private static void addContainedProperModuleTreeNodesToList(ModuleTreeNode selectedNode, List<ModuleTreeNode> moduleTreeNodesToAddTo) {
		if (selectedNode == null) {
			return;
		}
		// check if current parent node can be used for the current operation
		// add this node to the list
		if (selectedNode.isModule()) {
			moduleTreeNodesToAddTo.add(selectedNode);
		} else if (!selectedNode.isLeaf() && !(selectedNode instanceof UserGroupModulesTreeNode) && !(selectedNode instanceof UserModulesTreeNode)) {
			// process subelements
			@SuppressWarnings("unchecked")
			Enumeration<TreeNode> childNodes = selectedNode.children();
			while (childNodes.hasMoreElements()) {
				ModuleTreeNode childNode = (ModuleTreeNode) childNodes.nextElement();
				addContainedProperModuleTreeNodesToList(childNode, moduleTreeNodesToAddTo);
			}
		}
	}

	/**
	 * Unlike the other checks, export requires a matching owner right; a null node or one with any
	 * other owner cannot be exported.
	 */
	public static boolean canExport(ModuleTreeNode node) {
		if (node != null) {
			// the plugin of the module must be usable by the current user
			if ((StringUtil.isSet(node.getPluginName()) && !CurrentUser.canUsePlugin(node.getPluginName()))) {
				return false;
			}
			// check if we have a module in supergroup element
			if (node.getOwner() == WorkflowAndModuleOwner.SUPERUSER_GROUP && CurrentUser.hasUseRight("export_modules_from_supergroupdirectory")) {
				return true;
			}
			// check if we have a module in group element
			if (node.getOwner() == WorkflowAndModuleOwner.USER_GROUP && CurrentUser.hasUseRight("export_modules_from_groupdirectory")) {
				return true;
			}
			// check if we have a module in user element
			if (node.getOwner() == WorkflowAndModuleOwner.USER && CurrentUser.hasUseRight("export_modules_from_userdirectory")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Owners other than the three listed may deploy once the plugin check passes.
	 */
	public static boolean canDeploy(ModuleTreeNode node) {
		if (node != null) {
			// the plugin of the module must be usable by the current user
			if ((StringUtil.isSet(node.getPluginName()) && !CurrentUser.canUsePlugin(node.getPluginName()))) {
				return false;
			}
			// check if we have a module in supergroup element
			if (node.getOwner() == WorkflowAndModuleOwner.SUPERUSER_GROUP && !CurrentUser.hasUseRight("deploy_modules_from_supergroupdirectory")) {
				return false;
			}
			// check if we have a module in group element
			if (node.getOwner() == WorkflowAndModuleOwner.USER_GROUP && !CurrentUser.hasUseRight("deploy_modules_from_groupdirectory")) {
				return false;
			}
			// check if we have a module in user element
			if (node.getOwner() == WorkflowAndModuleOwner.USER && !CurrentUser.hasUseRight("deploy_modules_from_userdirectory")) {
				return false;
			}
			return true;
		}
		return false;
	}
}
