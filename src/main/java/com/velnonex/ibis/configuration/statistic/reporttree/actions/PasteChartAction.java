/*
 * Pastes previously copied reports under the selected tree node through the statistics panel and
 * mirrors the result in the report tree. perform resolves the owning user and the folder path, and
 * when a report node is selected, uses its ID as the parent. The panel returns the created
 * configurations, which are added to the tree before the first one is shown.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Paste copied reports/charts into the selected node
 * 
 */
public class PasteChartAction extends PasteTreeNodesAction<ReportTreeNode> {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public PasteChartAction(ReportTree rTree) {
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
		// Pasting needs an editable selection and copied content that the panel reports as
		// pasteable.
		return super.canPerform() && ReportTreeUtils.canEdit(reportTree.getSelectedNode()) && statistikPanel.isPasteChartPossible();
	}

	@Override
	public void perform(ActionEvent e) throws VelnonexException {
		ReportTreeNode node = getBaseTree().getSelectedNode();
		ReportTreeUserNode user = reportTree.getUserNode(node);
		String folderPath = reportTree.getFolderPath(node);
		// Stays null when any non-report node is selected, so the panel then receives no parent
		// report.
		String parentReportID = null;
		if (node instanceof ReportTreeReportNode) {
			parentReportID = ((ReportTreeReportNode)node).getID();
		}
		List<ReportConfig> configs = statistikPanel.pasteReport(user.getOwner(), folderPath, parentReportID);
		// When the panel returns null, nothing is added or shown, but the selected node is still
		// expanded below.
		if (configs != null) {
			// add the copied reports to the reportTree
			for(ReportConfig reportConfig : configs) {
				reportTree.addReportsHierarchical(reportConfig);
			}
			// show first report in list
			ReportConfig config = configs.get(0);
			statistikPanel.showReport(config.getOwner(), config.getID(), true);
		}
		// Finally, make sure, that the selected node is expanded!
		reportTree.expand(node);
	}

}
