/*
 * Cuts the selected report through the statistics panel and then moves the tree selection. Like
 * copying, it is limited to editable report nodes, which is what makes the cast in perform hold.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to cut a chart
 */
public class CutChartAction extends CutTreeNodesAction<ReportTreeNode> {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public CutChartAction(ReportTree reportTree) {
		this.reportTree = reportTree;
	}

	@Override
	public AbstractBaseTree<ReportTreeNode> getBaseTree() {
		return this.reportTree;
	}

	@Override
	public boolean canUseAction() {
		// The panel is read once when the action is built; a null value keeps the action disabled.
		return super.canUseAction() && this.statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		return super.canPerform() && ReportTreeUtils.canEdit(this.reportTree.getSelectedNode()) && ReportTreeUtils.isReportNode(this.reportTree.getSelectedNode());
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		// The report ID and the node to select next are both taken while the tree still shows the
		// report. cutChart runs only after that, and selectNodeAfterCut then applies the node
		// chosen earlier.
		String reportID = ((ReportTreeReportNode) getBaseTree().getSelectedNode()).getID();
		ReportTreeNode nodeToSelectAfterCut = selectNodesAfterCut();
		//start cut
		this.statistikPanel.cutChart(reportID);
		selectNodeAfterCut(nodeToSelectAfterCut);
	}

}
