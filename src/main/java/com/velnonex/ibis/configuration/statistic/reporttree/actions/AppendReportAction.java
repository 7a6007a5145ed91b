/*
 * Creates a new report through the statistics panel, using the owner and folder of the selected
 * tree node, and then selects the new report in the tree. canUseAction and canPerform only allow
 * the action when a panel exists and the selection is editable. createNewNode does all the work
 * itself instead of handing a node back.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeFolderNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.charts.ReportConfig;

import javax.swing.tree.TreePath;

/**
 * Action to create a new chart
 */
public class AppendReportAction extends AppendTreeNodeAction<ReportTreeNode> {

	/**
	 * Read once when the action is built. A null value keeps canUseAction false, which is what
	 * lets createNewNode use the panel without checking it.
	 */
	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public AppendReportAction(ReportTree reportTree) {
		super(BasePanel.getLangString("ChartNewReport"));
		this.reportTree = reportTree;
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
		return super.canPerform() && ReportTreeUtils.canEdit(reportTree.getSelectedNode());
	}

	@Override
	protected ReportTreeFolderNode createNewNode() throws VelnonexException {
		ReportTreeUserNode user = reportTree.getUserNode(reportTree.getSelectedNode());
		String folderPath = reportTree.getFolderPath(reportTree.getSelectedNode());

		ReportConfig config = statistikPanel.newReport(user.getOwner(), folderPath);
		if (config != null) {
			ReportTreeNode reportNode = reportTree.addReport(config);
			if (reportNode != null) {
				//Show added node
				this.reportTree.getSelectionModel().setSelectionPath(new TreePath(reportNode.getPath()));
				this.reportTree.expandPath(this.reportTree.getSelectionPath());
			}
		} //if config != null

		return null;
	}

}
