/*
 * Exports either a single report or a whole folder of one owner's reports through the statistics
 * panel, depending on which kind of node is selected in the report tree. canPerform only requires
 * a selection that ReportTreeUtils marks as exportable; perform then branches on the node type.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Export charts/reports/
 * 
 */
public class ExportChartsAction extends AbstractToolsetAction {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public ExportChartsAction(ReportTree rTree) {
		super(BasePanel.getLangString("ChartsExport"));
		reportTree = rTree;
	}
    

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		// The null check comes first, and && short-circuits, so canExport is never asked about an
		// empty selection.
		return super.canPerform() && reportTree.getSelectedNode() != null
				&& ReportTreeUtils.canExport(reportTree.getSelectedNode());
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		final ReportTreeNode node = reportTree.getSelectedNode();
		if (node instanceof ReportTreeReportNode) {
				statistikPanel.exportReport(((ReportTreeReportNode) node).getID());
		} else {
			// Any selection that is not a report node is exported as a folder: the owning user
			// node and the folder path are resolved from the tree, and the panel exports by owner
			// and path.
			final ReportTreeUserNode user = reportTree.getUserNode(reportTree.getSelectedNode());
			final String folderPath = reportTree.getFolderPath(reportTree.getSelectedNode());
			statistikPanel.exportFolder(user.getOwner(), folderPath);
		}
	}

}
