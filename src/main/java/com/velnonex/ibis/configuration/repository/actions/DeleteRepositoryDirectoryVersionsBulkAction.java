/*
 * Offers a tree context action that trims old versions of every file under the selected repository
 * directories. canPerform enables it from the current selection and write rights. perform first
 * refuses when rule files are present and the user lacks the rule-management right. It then walks
 * each writable selected directory recursively, collecting files with more than two versions into
 * a map of object to active tag name. That map is handed to RepositoryBulkDeleter together with
 * the tree.
 */
package com.velnonex.ibis.configuration.repository.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeUtil;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.repository.types.RepositoryRule;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class DeleteRepositoryDirectoryVersionsBulkAction extends DeleteTreeNodesAction<RepositoryTreeNode> {

	private static final IBISTracer TRACER = IBISTracer.getTracer(DeleteRepositoryDirectoryVersionsBulkAction.class);
	/**
	 * Supplies the selection for canPerform and, through getBaseTree, for perform, and is the
	 * parent of the per-directory information dialogs.
	 */
	private final RepositoryTree repositoryTree;

	public DeleteRepositoryDirectoryVersionsBulkAction(final RepositoryTree repositoryTree) {
		super(BasePanel.getLangString("Repository.DeleteDirectory.Version.ContextMenu"));
		this.repositoryTree = repositoryTree;
	}

	private RepositoryTree getRepositoryTree() {
		return this.repositoryTree;
	}

	@Override
	public boolean canPerform() {
		// Any attic directory in the selection disables the action. An all-attic selection returns
		// false at once, and a mixed one skips the rights checks and falls through to the final
		// false. For example, one attic plus one normal directory gives onlyAtticDirectories false
		// and containsAtticDirectory true, so the result is false.
		if (super.canPerform() && getRepositoryTree().getSelectedNodeCount() > 0) {
			List<RepositoryTreeNode> selectedNodes = getRepositoryTree().getSelectedNodes();
			if (onlyAtticDirectories(selectedNodes)) {
				return false;
			} else if (!containsAtticDirectory(selectedNodes)) {
				return RepositoryTreeUtil.hasWritableRights(selectedNodes) && !RepositoryTreeUtil.isRootNode(selectedNodes)
						&& !RepositoryTreeUtil.isGroupNode(selectedNodes) && !RepositoryTreeUtil.isUserNode(selectedNodes)
						&& !RepositoryTreeUtil.isGlobalNode(selectedNodes);

			}
		}
		return false;
	}

	private boolean onlyAtticDirectories(List<RepositoryTreeNode> selectedNodes) {
		// An empty list does not count as only attic directories; canPerform never passes one,
		// because it checks the selected count first.
		if (selectedNodes.isEmpty())
			return false;

		for (RepositoryTreeNode selectedNode : selectedNodes) {
			if (!RepositoryTreeUtil.isAtticDirectory(selectedNode)) {
				return false;
			}
		}

		return true;
	}

	private boolean containsAtticDirectory(List<RepositoryTreeNode> selectedNodes) {

		for (RepositoryTreeNode node : selectedNodes) {
			if (RepositoryTreeUtil.isAtticDirectory(node))
				return true;
		}

		return false;
	}

	@Override
	public void perform(final ActionEvent event) throws VelnonexException {
		final List<RepositoryTreeNode> selectedNodes = getBaseTree().getSelectedNodes();

		Map<RepositoryObject, String> repositoryObjectsToDelete = new HashMap<>();

		// Checked before anything is collected. Without the rule-management right, one rule file
		// anywhere inside any selected directory or its subdirectories aborts the whole action.
		if(!CurrentUser.hasUseRight("bpm_rules_manage_in_toolset") && containsRuleFiles(selectedNodes)){
			IBISMessage.getInstance().showErrorByKey("BusinessRules.CannotDeleteDirWithRules");
			return;
		}

		// A non-writable directory gets its own information dialog and is skipped, while writable
		// directories in the same selection are still collected.
		for (RepositoryTreeNode repositoryTreeNode : selectedNodes) {

			if (isDeletable(repositoryTreeNode)) {
				getAllChildren(repositoryTreeNode, repositoryObjectsToDelete);
			} else {

				final String message = getLangString("Repository.DeleteDirectories.noRights",
						new String[] { repositoryTreeNode.getName() });
				IBISMessage.getInstance().showInformation(getRepositoryTree(), message);
			}
		}
		// Also reached when every collected directory holds only files with two or fewer versions,
		// or when every lookup failed.
		if (repositoryObjectsToDelete.isEmpty()) {
			IBISMessage.getInstance().showInformation(getLangString("Repository.files.selected.nothing"));
			return;
		}

		RepositoryBulkDeleter bulkDeleter = new RepositoryBulkDeleter();
		bulkDeleter.createDialogAndDeleteRepositoryFilesInBulk(repositoryObjectsToDelete, getBaseTree());
	}

	/**
	 * Depth-first walk: this directory's own eligible files are added first, then each child that
	 * is a RepositoryTreeNode is visited. All entries share one map, so selecting a directory and
	 * one of its subdirectories visits the subdirectory twice, and a later put for an equal key
	 * replaces the earlier entry.
	 */
	private void getAllChildren(RepositoryTreeNode repositoryTreeNode,
			Map<RepositoryObject, String> repositoryObjectsToDelete) {
		repositoryObjectsToDelete.putAll(getEligibleFilesForDeletion(repositoryTreeNode));
		for (int i = 0; i < repositoryTreeNode.getChildCount(); i++) {
			Object tmpTreeNode = repositoryTreeNode.getChildAt(i);
			if (tmpTreeNode instanceof RepositoryTreeNode) {
				RepositoryTreeNode childTreeNode = (RepositoryTreeNode) tmpTreeNode;
				getAllChildren(childTreeNode, repositoryObjectsToDelete);
			}
		}

	}

	@Override
	public AbstractBaseTree<RepositoryTreeNode> getBaseTree() {
		return getRepositoryTree();
	}

	private boolean isDeletable(final RepositoryTreeNode repositoryTreeNode) {
		return repositoryTreeNode.hasWriteableRights();
	}

	/**
	 * A file qualifies only with more than two versions: one with three versions is included, one
	 * with two is not. Every qualifying file in this directory gets the same value, the active tag
	 * name from this directory node's taglist. On a lookup failure the error is logged and shown,
	 * and any entries put before the failure are still returned.
	 */
	private Map<RepositoryObject, String> getEligibleFilesForDeletion(RepositoryTreeNode repositoryTreeNode) {
		RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
		Map<RepositoryObject, String> repositoryObjectsToDelete = new HashMap<>();
		try {
			List<RepositoryObject> repositoryObjects = client.getObjects(repositoryTreeNode.getRepositoryPath());
			for (RepositoryObject repositoryObject : repositoryObjects) {
				if (client.getObjectVersions(repositoryObject.getPath()).size() > 2) {
					repositoryObjectsToDelete.put(repositoryObject, RepositoryTreeUtil.getTaglistWithAllAttrsFromRepositoryObjects(repositoryTreeNode).getActiveTagName());
				}
			}
		} catch (VelnonexException e) {
			TRACER.error("Could not delete the selected repository directories.", e);
			IBISMessage.getInstance().showError(getRepositoryTree(), e);
		}

		return repositoryObjectsToDelete;
	}

	/**
	 * Looks at the objects inside each selected directory and its subdirectories. A lookup failure is
	 * logged, and that directory counts as having no rules.
	 */
	private boolean containsRuleFiles(List<RepositoryTreeNode> repositoryTreeNodes) {

		if(CollectionUtils.isEmpty(repositoryTreeNodes)){
			return false;
		}

		for(RepositoryTreeNode node : repositoryTreeNodes) {
			try {
				RepositoryClient client = new RepositoryClient(
						IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

				List<RepositoryObject> objects = client.getObjects(node.getRepositoryPath());
				for (RepositoryObject repositoryObject : objects) {
					if(repositoryObject instanceof RepositoryRule){
						return true;
					}
				}
			} catch (VelnonexException e) {
				TRACER.warn("containRuleFiles()", e);
			}
			// Children come only from the tree nodes already loaded, and they are checked even
			// when this directory's own lookup failed. A directory with no child nodes yields an
			// empty list, which the isEmpty check above turns into false, ending the recursion.
			List<RepositoryTreeNode> children = new ArrayList<>();
			for (int i = 0; i < node.getChildCount(); i++) {
				Object child = node.getChildAt(i);
				if (child instanceof RepositoryTreeNode) {
					children.add((RepositoryTreeNode) child);
				}
			}
			if (containsRuleFiles(children)) {
				return true;
			}
		}
		return false;
	}
}
