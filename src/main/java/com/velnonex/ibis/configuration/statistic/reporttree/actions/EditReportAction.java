/*
 * Lets the user edit the properties of a report selected in the report tree by passing its ID to
 * the shared statistics panel. The inherited edit-node flow decides when editNode runs; this class
 * supplies the tree and narrows when the action applies.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

/**
 * Edit report/chart
 * 
 */
public class EditReportAction extends EditTreeNodeAction<ReportTreeNode> {

	/**
	 * Taken from BasePanel when the action is built and may be null, which is why canUseAction
	 * requires it to be non-null.
	 */
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public EditReportAction(ReportTree rTree) {
		reportTree = rTree;
	}

	@Override
	public AbstractBaseTree<ReportTreeNode> getBaseTree() {
		return reportTree;
	}

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		// The selected node must be a report node that ReportTreeUtils allows editing; any other
		// node kind is rejected here, and the cast in editNode relies on this check.
		return super.canPerform() && ReportTreeUtils.isReportNode(reportTree.getSelectedNode()) && ReportTreeUtils.canEdit(reportTree.getSelectedNode());
	}

	@Override
	public void editNode(ReportTreeNode nodeToEdit) throws VelnonexException {
		statistikPanel.editChartProperties(((ReportTreeReportNode)nodeToEdit).getID(), false);
	}

}
