/*
 * Deletes reports and report folders from the tree. getDeleteQuestion builds the confirmation
 * text, naming either the report or the folder. beforeDeletion removes each selected node's data
 * through the statistics panel: reports by ID, and folders by owner and folder path, with folder
 * nodes also removed from the tree model here.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.util.List;

public class DeleteReportAction extends DeleteTreeNodesAction<ReportTreeNode> {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public DeleteReportAction(ReportTree reportTree) {
		super(BasePanel.getLangString("ChartDeleteChart"));
		this.reportTree = reportTree;
	}

	@Override
	public AbstractBaseTree<ReportTreeNode> getBaseTree() {
		return this.reportTree;
	}

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && this.statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			ReportTreeNode node = this.reportTree.getSelectedNode();
			// User nodes and anything that is not editable are excluded, so a valid selection is
			// either a folder or a report.
			return (ReportTreeUtils.isFolderNode(node) || ReportTreeUtils.isReportNode(node)) && ReportTreeUtils.canEdit(node);
		}
		return false;
	}

	@Override
	public String getDeleteQuestion() {
		ReportTreeNode node = this.reportTree.getSelectedNode();
		// A report is named by its configured name, looked up by ID; a folder is named by the
		// node's own text.
		if (node instanceof ReportTreeReportNode) {
			ReportConfig toBeRemoved = this.statistikPanel.getReportConfig(((ReportTreeReportNode) node).getID());
			return BasePanel.getLangString("ChartDeleteChartWarningQuestion", toBeRemoved.getName());
		} else {
			return BasePanel.getLangString("ChartDeleteChartFolderWarningQuestion", node.toString());
		}
	}

	@Override
	public void beforeDeletion(List<ReportTreeNode> selectedNodes) {

		if (selectedNodes == null || selectedNodes.isEmpty()) {
			return;
		}

		// Each node is handled by its type; anything that is not a report node is treated as a
		// folder.
		for (ReportTreeNode nodeToDelete : selectedNodes) {
			if (nodeToDelete instanceof ReportTreeReportNode) {
				this.statistikPanel.deleteReport(((ReportTreeReportNode) nodeToDelete).getID(), false);
			} else { //folder node
				// deleteFolderNode acts on nodeToDelete itself.
				deleteFolderNode(nodeToDelete);
			}
		} //for selectedNodes
	}

	/**
	 * Works out the owner and folder path from the node's position in the tree, deletes that
	 * folder through the panel, then removes the node from the tree model. A null node or a
	 * missing panel makes the call do nothing.
	 */
	private void deleteFolderNode(ReportTreeNode node) {
		if (node == null || this.statistikPanel == null) {
			return;
		}

		ReportTreeUserNode user = this.reportTree.getUserNode(node);
		String folderPath = this.reportTree.getFolderPath(node);
		this.statistikPanel.deleteFolder(user.getOwner(), folderPath);
		this.reportTree.getTreeModel().deleteNode(node);
	}

}
