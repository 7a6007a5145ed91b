/*
 * Renames the tags of the owner of the selected server tree node. perform takes the selected node,
 * reads that owner's tag list, and shows a rename dialog only when tags exist. Confirmed renames
 * go to the server as one list of strings. After that, pending events are fetched and the local
 * versioning containers are initialized again, in that order. canPerform needs exactly one
 * selected node. canUseAction also needs that node to be a root user or user group folder on which
 * the current user has management rights and the tag_rename versioning right.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.versioning.RenameTagsDialog;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.versioning.TagList;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.configuration.workflowtool.trees.BaseWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.ServerWorkflowTree;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RenameTagAction extends AbstractToolsetAction {

	private final ServerWorkflowTree workflowTree;

	public RenameTagAction(ServerWorkflowTree workflowTree) {
		super(BasePanel.getLangString("Tagging.RenameTag.MenuEntry"));
		this.workflowTree = workflowTree;
	}
	
	public ServerWorkflowTree getWorkflowTree() {
		return workflowTree;
	}


	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final WorkflowTreeNode workflowTreeNode = getWorkflowTree().getSelectedNode();
		renameTags(workflowTreeNode);
	}

	private void renameTags(WorkflowTreeNode workflowTreeNode) throws VelnonexException {
		// The owner name is used both to look up the tag list and as the target of the server
		// rename call, so both act on the same user or group.
		final String userOrUserGroupName = workflowTreeNode.getOwnerName();
		//get global taglist
		TagList tagList = ServerTaglists.getInstance().getTaglist(userOrUserGroupName);
		//if there a no tags, than there is no option to save anything
		if(tagList == null || !tagList.hasTagNames()){
			// A null list and a list without tag names are handled alike: only an information
			// message is shown, and no dialog opens.
			IBISMessage.getInstance().showInformation(getLangString("Tagging.RenameTag.errors.NoTags"));
			return;
		}
		//init dialog
		RenameTagsDialog dialog = new RenameTagsDialog(getWorkflowTree(), tagList);
		//show and wait
		dialog.setLocationRelativeToOwner();
		dialog.setVisible(true);
		//get data of dialog
		if(!dialog.isCanceled()){
			//get renamed tags
			Map<String, String> renamedTagsMap = dialog.getRenamedTagsMap();
			//convert map to a list
			final List<String> tagNamesToRename = new ArrayList<String>();
			// Each map entry is flattened to key + "###" + value; for example, an entry with key A
			// and value B becomes "A###B". The map's iteration order sets the list order.
			for(Map.Entry<String, String> entry : renamedTagsMap.entrySet()){
				tagNamesToRename.add(entry.getKey() + "###" + entry.getValue());
			}
			//server call
			VersioningClient.renameTags(userOrUserGroupName, tagNamesToRename);
			//call all events that a performed
			IBISEventWorkerThread.getInstance().getEventsImmediately();
			//update that tags
			VersioningClient.initializeLocalContainers();
		}
		
	}

	@Override
	public boolean canPerform() {
		return super.canPerform() && getWorkflowTree().getSelectedNodeCount() == 1;
	}

	@Override
	public boolean canUseAction() {
		// The selection count is checked first, so getSelectedNode is only reached when exactly
		// one node is selected.
		if (super.canUseAction() && getWorkflowTree().getSelectedNodeCount() == 1) {
			final WorkflowTreeNode node = getWorkflowTree().getSelectedNode();
			if (!node.isRootUserOrUsergroupFolder()) {
				return false;
			}
			return hasRights(node);
		}
		return false;
	}

	private boolean hasRights(WorkflowTreeNode node) {

		// Both rights must hold; lacking either one makes canUseAction return false.
		return BaseWorkflowTree.hasCurrentUserManagementRightsForNode(node)
				&& CurrentUser.hasVersioningUseRight("tag_rename", node);

	}
}
