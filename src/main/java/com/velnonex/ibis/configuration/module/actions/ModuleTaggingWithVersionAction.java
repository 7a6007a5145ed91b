/*
 * Tags selected module versions on the server with one shared tag text. doTagResource packs every
 * selected version node into one string and sends it through createTagOnServer, which picks the
 * VersioningClient.createTag overload depending on whether a tag description is set. canPerform
 * and canUseAction accept either a single selected node or several nodes that each sit under a
 * different parent. Subclasses supply the tree through getModuleTree, and every method reads its
 * selection.
 */
package com.velnonex.ibis.configuration.module.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleHelper;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleVersionTreeNode;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.actions.AbstractTaggingWithVersionAction;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ModuleTaggingWithVersionAction extends AbstractTaggingWithVersionAction {

	/**
	 * Sent to the server as the tagging type, and VERSION_KIND_OF_TAGGING as the version argument
	 * of createTag.
	 */
	private final String MODULE_TAGGING_TYPE = "tag_module";
	private final String VERSION_KIND_OF_TAGGING = "VERSION";

	@SuppressWarnings("unchecked")
	@Override
	public void doTagResource(String tagText) throws VelnonexException {
		ModuleVersionTreeNode moduleVersionNode = (ModuleVersionTreeNode) getModuleTree().getSelectedNode();
		ArrayList<String> moduleAndVersion = new ArrayList<String>();
		
		// Each selected node is cast to a version node, so the selection must hold only version
		// nodes. For example, module A at version 1.0 gives the entry "A###1.0", and the entries
		// are imploded with "@@@".
		for(ModuleTreeNode moduleNodes : getModuleTree().getSelectedNodes()) {
			moduleVersionNode = (ModuleVersionTreeNode) moduleNodes;
			moduleAndVersion.add(moduleVersionNode.getModuleData().getModuleName() + "###" + moduleVersionNode.getVersionData().getVersion());
		}
		String taggingElements = StringUtil.implode("@@@", moduleAndVersion);
		this.createTagOnServer(taggingElements, MODULE_TAGGING_TYPE, tagText, VERSION_KIND_OF_TAGGING);
		IBISEventWorkerThread.getInstance().getEventsImmediately();
	}
	
	/**
	 * Takes the owner of the selected node, so getTagList loads the server tag list of that user
	 * or group.
	 */
	private String getUserOrUserGroupName() {
		ModuleTreeNode selectedNode = getModuleTree().getSelectedNode();
		return selectedNode.getOwnerName();
	}

	@Override
	protected TagList getTagList() {
		return ServerTaglists.getInstance().getTaglist(getUserOrUserGroupName());
	}
	
	@Override
	protected String getDialogDescription() {
		return getLangString("Tagging.CreateTag.dialog.description.withversion");
	}

	@Override
	public boolean canPerform() {
		if(super.canPerform()) {
			int nodeCount = getModuleTree().getSelectedNodeCount();
			// For a single node this is 0, because the helper only counts when more than one node
			// is selected. The nodeCount == 1 branch covers that case.
			int moduleVersionFromDifferentWorkflow = multipleVersionNotFromSameWorkflow(nodeCount);
			if(nodeCount == 1 || (nodeCount >= 1 && moduleVersionFromDifferentWorkflow > 1) ) {
				for(ModuleTreeNode node : getModuleTree().getSelectedNodes()) {
					// Every selected node must be a version node that the user may manage and may
					// tag. A single failing node disables the whole action.
					if(!(node instanceof ModuleVersionTreeNode) || !ModuleHelper.hasCurrentUserManagementRightsFor(node) ||
					!CurrentUser.hasVersioningUseRight("tag_create", node)) {
						return false;
					}
				}
				return true;
			}
			
		}
		return false;
	}
	
	// returns the number of distinct parents of the selected version nodes, or 0 if two share a parent
		private int multipleVersionNotFromSameWorkflow(int nodeCount) {
		Set<String> moduleVersionFromDifferentWorkflow = new HashSet<String>();
		ModuleVersionTreeNode moduleVersionNode = null;
		if(nodeCount > 1) {
			for(ModuleTreeNode moduleNodes : getModuleTree().getSelectedNodes()) {
				// Nodes whose string form equals their user object are skipped and not counted.
				if(!(moduleNodes.toString().equals(moduleNodes.getUserObject()))) {
					moduleVersionNode = (ModuleVersionTreeNode) moduleNodes;
					if(!moduleVersionFromDifferentWorkflow.contains(moduleVersionNode.getParent().toString())) {
							moduleVersionFromDifferentWorkflow.add(moduleVersionNode.getParent().toString());
						} else {
							return 0;
						}
					}
				}
		}
		return moduleVersionFromDifferentWorkflow.size();
	}

	@Override
	public boolean canUseAction() {
		if(super.canUseAction()) {
			int nodeCount = getModuleTree().getSelectedNodeCount();
			int moduleVersionFromDifferentWorkflow = multipleVersionNotFromSameWorkflow(nodeCount);
			if(nodeCount == 1 || (nodeCount >= 1 && moduleVersionFromDifferentWorkflow > 1) ) {
				// Unlike canPerform, this checks only the node returned by getSelectedNode and the
				// versioning licence, not the rights on each node.
				ModuleTreeNode node = getModuleTree().getSelectedNode();
				return node instanceof ModuleVersionTreeNode
				&& CurrentUser.hasVersioningLicensed();
			}
			
		}
		return false;
	}
	
	public abstract BaseModuleTree getModuleTree();

	/**
	 * When a description is set it is passed along; otherwise the overload without a description
	 * is used. Both calls pass false as the last argument.
	 */
	private void createTagOnServer(String elements, String taggingType,
			String tagName, String version) throws VelnonexException {
		if (StringUtil.isSet(getTagNameDescription())) {
			VersioningClient.createTag(elements, taggingType, tagName,
					getTagNameDescription(), version, false);
		} else {
			VersioningClient.createTag(elements, taggingType, tagName,
					version, false);
		}
	}
}
