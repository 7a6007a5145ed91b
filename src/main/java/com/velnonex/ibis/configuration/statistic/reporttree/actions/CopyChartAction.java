/*
 * Copies the selected report through the statistics panel. The action can only run on an editable
 * report node, which is what makes the cast in perform hold. After the copy, the tree works out
 * again which of its actions are enabled.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to copy a chart
 */
public class CopyChartAction extends CopyTreeNodesAction<ReportTreeNode> {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public CopyChartAction(ReportTree reportTree) {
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
		// Folder and user nodes fail isReportNode, so copying only applies to single reports.
		return super.canPerform() && ReportTreeUtils.canEdit(this.reportTree.getSelectedNode()) && ReportTreeUtils.isReportNode(this.reportTree.getSelectedNode());
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {

		ReportTreeReportNode selectedNode = (ReportTreeReportNode) getBaseTree().getSelectedNode();

		String reportID = selectedNode.getID();

		this.statistikPanel.copyReport(reportID);
		// Recomputes the enabled state of the tree's actions once the panel has taken the copy.
		this.reportTree.setTreeActionsEnabled();
	}

}
