/*
 * Lets the user change the portal process roles of a report folder, or opens the chart properties
 * for a single top-level report. For a folder, the roles shown at the start are read from one
 * report with the same owner and folder. The roles picked in the dialog are then written to every
 * matching report, and each report is published, either for that folder alone or for the folder
 * and all folders beneath it.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.EditFolderDialog;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeFolderNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeReportNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUserNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.charts.ReportConfig;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Action to assign portal process roles to a report folder or a report
 */
public class AssignUserRolesAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(AssignUserRolesAction.class);

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();
	private final ReportTree reportTree;

	public AssignUserRolesAction(ReportTree reportTree) {
		super(BasePanel.getLangString("AssignProcessRoles"));
		this.reportTree = reportTree;
	}

	@Override
	public boolean canUseAction() {
		// Besides needing the panel, the action is only offered while ServerConfiguration reports
		// the process user server as available.
		return super.canUseAction() && this.statistikPanel != null && ServerConfiguration.isProcessUserServerAvailable();
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			ReportTreeNode node = this.reportTree.getSelectedNode();
			// Because && binds tighter than ||, this reads as folder OR (report AND not
			// sub-report). Any other node, including a user node, gives false.
			if (ReportTreeUtils.isFolderNode(node) || ReportTreeUtils.isReportNode(node) && !ReportTreeUtils.isSubReportNode(node)) {
				return ReportTreeUtils.canEdit(node);
			}
		}
		return false;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		ReportTreeNode node = this.reportTree.getSelectedNode();
		if (node instanceof ReportTreeFolderNode) {
			assignReportFolderProcessRoles();
		}
		if (node instanceof ReportTreeReportNode) {
			this.statistikPanel.editChartProperties(((ReportTreeReportNode) node).getID(), true);
		}
	}

	private void assignReportFolderProcessRoles() {
		TRACER.debug("assignReportFolderProcessRoles()");
		if (this.statistikPanel == null) {
			return;
		}

		// If no report of this owner is in exactly this folder, the list stays empty and the
		// dialog gets an empty list of current folder roles.
		List<String> folderProcessRoles = new ArrayList<>();
		try {
			ReportTreeNode node = this.reportTree.getSelectedNode();
			ReportTreeUserNode user = this.reportTree.getUserNode(node);
			String folderPath = this.reportTree.getFolderPath(node);

			// Roles are stored on each report, so the folder's current roles are taken from the
			// first report whose folder and owner both match exactly.
			for (ReportConfig reportConfig : this.statistikPanel.getReports()) {
				if (reportConfig.getReportFolder().equals(folderPath) && reportConfig.getOwner().equals(user.getOwner())) {
					folderProcessRoles = reportConfig.getReportFolderPortalProcessRoles();
					break;
				}
			}

			List<String> portalProcessRoles = PortalUtil.getPortalProcessRoles();

			EditFolderDialog dialog = new EditFolderDialog(BasePanel.getWorkflowPanel(), portalProcessRoles, folderProcessRoles);
			dialog.setSize(500, 400);
			dialog.setLocationRelativeToOwner();
			// isCanceled is read right after setVisible, so this relies on the dialog blocking
			// until it is closed.
			dialog.setVisible(true);

			if (!dialog.isCanceled()) {
				ArrayList<String> selectedPortalProcessRoles = dialog.getSelectedPortalProcessRoles();
				for (ReportConfig reportConfig : this.statistikPanel.getReports()) {
					// Every report of the same owner is checked. The recursive choice also updates
					// reports in subfolders, while the other branch needs an exact folder match.
					if (dialog.isSetRecursive()) {
						// Path match: for folder "a" this covers "a" and "a/b", but not "ab".
						if (isInFolder(reportConfig.getReportFolder(), folderPath) && reportConfig.getOwner().equals(user.getOwner())) {
							reportConfig.setReportFolderPortalProcessRoles(selectedPortalProcessRoles);
							this.statistikPanel.publishReportToServer(reportConfig);
						}
					} else {
						if (reportConfig.getReportFolder().equals(folderPath) && reportConfig.getOwner().equals(user.getOwner())) {
							reportConfig.setReportFolderPortalProcessRoles(selectedPortalProcessRoles);
							this.statistikPanel.publishReportToServer(reportConfig);
						}
					}
				}
			}
		} catch (VelnonexException ex) {
			TRACER.error(ex);
			IBISMessage.getInstance().showErrorStackTrace(BasePanel.getLangString("PortalProcessRolesDownloadError"), ex);
		}
	}

	/**
	 * True when reportFolder equals folderPath or lies below it. For folder "a", the report folder
	 * "a/b" passes because the character after the prefix is '/', while "ab" fails on 'b'. An
	 * empty folderPath, or one ending in "/", counts any report folder that starts with it.
	 */
	private static boolean isInFolder(String reportFolder, String folderPath) {
		if (!reportFolder.startsWith(folderPath)) {
			return false;
		}
		return reportFolder.length() == folderPath.length() || folderPath.isEmpty() || folderPath.endsWith("/")
				|| reportFolder.charAt(folderPath.length()) == '/';
	}
}
