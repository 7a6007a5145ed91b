/*
 * Cancels a running report calculation from the report tree. The action is usable only when the
 * selected node is a report node whose ID the panel says can be canceled. perform then calls the
 * panel's cancel without passing an ID.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to cancel a running report calculation
 */
public class CancelReportAction extends AbstractToolsetAction {

	/**
	 * Read once when the action is built; a null value turns the action off.
	 */
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public CancelReportAction(ReportTree reportTree) {
		super(BasePanel.getLangString("Cancel"));
		this.reportTree = reportTree;
	}

	@Override
	public boolean canUseAction() {
		// No selection, a folder or user selection, or a missing panel all leave the action
		// disabled.
		if (super.canUseAction() && this.statistikPanel != null) {
			ReportTreeNode node = this.reportTree.getSelectedNode();
			if (node instanceof ReportTreeReportNode) {
				ReportTreeReportNode reportTreeNode = (ReportTreeReportNode) node;
				String reportID = reportTreeNode.getID();
				return this.statistikPanel.canBeCanceled(reportID);
			}
		}
		return false;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		this.statistikPanel.cancelReportCalculation();
	}

}
