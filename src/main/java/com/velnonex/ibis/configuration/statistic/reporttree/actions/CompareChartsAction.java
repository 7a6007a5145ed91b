/*
 * Opens the compare/deploy wizard for reports, scoped by the selected tree node. The selection is
 * turned into an owner, an optional report name and an optional folder group by walking up the
 * tree to the user node. These values are passed to LaunchCompareWizardAction with the type
 * "report".
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.compare.wizard.LaunchCompareWizardAction;
import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeFolderNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

/**
 * Action to compare or deploy reports
 */
public class CompareChartsAction extends AbstractToolsetAction {

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public CompareChartsAction(ReportTree reportTree) {
		super(BasePanel.getLangString("CompareDeployProcessEngine"));
		this.reportTree = reportTree;
	}

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && this.statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		// A null selection is rejected before canExport is called.
		return super.canPerform() && this.reportTree.getSelectedNode() != null && ReportTreeUtils.canExport(this.reportTree.getSelectedNode());
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		ReportTreeNode node = this.reportTree.getSelectedNode();
		reportCompareOrDeploy(node, event);
	}

	private void reportCompareOrDeploy(ReportTreeNode node, ActionEvent event) {
		String user = "";
		String reportGroup = null;
		String reportName = null;

		// For a user node only the owner is set, so the wizard gets null for both the report name
		// and the group.
		if (node instanceof ReportTreeUserNode) {
			user = ((ReportTreeUserNode) node).getOwner();
		} else if (node instanceof ReportTreeReportNode) {
			// For a report node, the loop adds each folder name it meets on the way up to the
			// front of the path. For user > A > B > report R this gives reportName "R" and
			// reportGroup "/A/B". A report directly under the user gives "/".
			reportName = node.toString();
			String folder = "";
			// walk up to the user node, collecting the folder path
			while (!(node instanceof ReportTreeUserNode)) {
				if (node instanceof ReportTreeFolderNode) {
					if (!folder.isEmpty()) {
						folder = node + "/" + folder;
					} else {
						folder = node.toString();
					}
				}
				node = (ReportTreeNode) node.getParent();
			}
			ReportTreeUserNode reportTreeUserNode = (ReportTreeUserNode) node;
			user = reportTreeUserNode.getOwner();
			reportGroup = folder != null ? "/" + folder : null;
		} else {
			String folder = "";
			// For a folder node, the same prefixing runs while the nodes are folders. The cast
			// below needs the first non-folder ancestor to be a user node, or it throws
			// ClassCastException. For folder B under A this gives reportGroup "/A/B" and no report
			// name.
			while (node instanceof ReportTreeFolderNode) {
				if (!folder.isEmpty()) {
					folder = node + "/" + folder;
				} else {
					folder = node.toString();
				}
				node = (ReportTreeNode) node.getParent();
			}
			ReportTreeUserNode reportTreeUserNode = (ReportTreeUserNode) node;
			user = reportTreeUserNode.getOwner();
			reportGroup = folder != null ? "/" + folder : null;
		}
		LaunchCompareWizardAction compareWizardAction = new LaunchCompareWizardAction("report", reportName, reportGroup, user, "", null, null);
		compareWizardAction.actionPerformed(event);
	}
}
