/*
 * A tree node for a server-side workflow whose children are loaded lazily: one node per version,
 * with tag nodes beneath each version. childrenAlreadyLoaded ensures loadChildren fetches only
 * once. reloadAlreadyLoadedChildren clears and refetches, but only after a load has already
 * happened. Before loading, isLeaf reports false so the tree shows an expand handle.
 */
package com.velnonex.ibis.configuration.workflowtool.trees;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.LazyTreeNode;
import com.velnonex.ibis.configuration.versioning.VersionData;
import com.velnonex.ibis.configuration.versioning.VersioningClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_Workflow;

import java.util.ArrayList;

import javax.swing.JTree;

public class ServerWorkflowTreeNode extends WorkflowTreeNode implements LazyTreeNode {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerWorkflowTreeNode.class);
	public boolean childrenAlreadyLoaded = false;

	public ServerWorkflowTreeNode(String user, String userGroup, I_Workflow wf) {
		this.myUser = user;
		this.myUserGroup = userGroup;
		this.myWorkflow = wf;
	}

	public boolean isWorkflow() {
		return true;
	}

	public boolean isChildrenAlreadyLoaded() {
		return this.childrenAlreadyLoaded;
	}

	/**
	 * The flag is reset before the children are removed, so the loadChildren call that follows
	 * fetches again. A node that was never expanded is left untouched.
	 */
	public void reloadAlreadyLoadedChildren(JTree workflowTree) {
		if (this.childrenAlreadyLoaded) {
			this.childrenAlreadyLoaded = false;
			removeAllChildren();
			loadChildren(workflowTree);
		}
	}

	public void loadChildren(JTree workflowTree) {
		if (this.childrenAlreadyLoaded == false) {
			// The flag is set before fetching. If the fetch returns null, the node stays marked as
			// loaded with no children.
			this.childrenAlreadyLoaded = true;
			addChildren(workflowTree);
		}
	}

	public boolean isLeaf() {
		if (this.childrenAlreadyLoaded) {
			return super.isLeaf();
		}
		return false;
	}

	public int getChildCount() {
		return super.getChildCount();
	}

	/**
	 * The JTree's model must be a WorkflowTreeModel, because of the cast below. Tag nodes are
	 * added only when the version has tags and versioning is licensed for the current user.
	 */
	private void addChildren(JTree workflowTree) {
		Tracer.debug("addChildren()");
		final ArrayList<VersionData> versionsData = VersioningClient.getWorkflowVersionDatas(this);
		if (versionsData != null) {
			final WorkflowTreeModel treeModel = (WorkflowTreeModel) workflowTree.getModel();
			for (VersionData versionData : versionsData) {
				final WorkflowVersionTreeNode versionTreeNode = new WorkflowVersionTreeNode(versionData);
				treeModel.appendNode(this, versionTreeNode);
				if (versionData.hasTags() && CurrentUser.hasVersioningLicensed()) {
					final ArrayList<String> tags = versionData.getTags();
					for (String tag : tags) {
						final WorkflowTagTreeNode tagTreeNode = new WorkflowTagTreeNode(tag);
						treeModel.appendNode(versionTreeNode, tagTreeNode);
					}
				}
			}
		}
	}

	@Override
	public String toString() {
		return this.myWorkflow.getName();
	}
}
