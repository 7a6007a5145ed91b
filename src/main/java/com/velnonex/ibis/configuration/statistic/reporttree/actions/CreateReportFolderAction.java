/*
 * Adds a new, empty folder below the selected folder or user node. The names of the existing
 * sibling folders are passed to NewFolderDialog. After the user confirms, the folder node is
 * inserted into the tree model at a position found by binary search with ReportTreeNode.compareTo,
 * and the selected node is expanded. Only the tree model changes here; the statistics panel is not
 * called.
 */
package com.velnonex.ibis.configuration.statistic.reporttree.actions;

import com.velnonex.ibis.configuration.statistic.StatistikPanel;
import com.velnonex.ibis.configuration.statistic.reporttree.NewFolderDialog;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTree;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeFolderNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeNode;
import com.velnonex.ibis.configuration.statistic.reporttree.ReportTreeUtils;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CreateReportFolderAction extends AbstractToolsetAction {

	private static final IBISTracer TRACER = IBISTracer.getTracer(CreateReportFolderAction.class);

	private final StatistikPanel statistikPanel = BasePanel.getStatistikPanel();

	private final ReportTree reportTree;

	public CreateReportFolderAction(ReportTree reportTree) {
		super(BasePanel.getLangString("ChartNewChartFolder"));
		this.reportTree = reportTree;
	}

	@Override
	public boolean canUseAction() {
		return super.canUseAction() && this.statistikPanel != null;
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
			ReportTreeNode node = this.reportTree.getSelectedNode();
			// Folders can only be created under folder or user nodes, and only where canEdit
			// allows it.
			if (ReportTreeUtils.isFolderNode(node) || ReportTreeUtils.isUserNode(node)) {
				return ReportTreeUtils.canEdit(node);
			}
		}
		return false;
	}

	@Override
	public void perform(ActionEvent event) throws VelnonexException {
		addNewFolderToCurrentNode();
	}

	private void addNewFolderToCurrentNode() {
		DefaultMutableTreeNode n;
		ReportTreeNode node = this.reportTree.getSelectedNode();
		// Only folder children are collected; report children are left out of the name list given
		// to the dialog.
		List<String> folderNames = new ArrayList<String>();
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			n = (DefaultMutableTreeNode) node.getChildAt(i);
			if (n instanceof ReportTreeFolderNode) {
				folderNames.add(n.toString());
			}
		}

		final JFrame frame = BasePanel.myIBISConfigurationSuite.getParentFrame();
		final NewFolderDialog dialog = new NewFolderDialog(frame, folderNames);

		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);

		// isCanceled is read right after setVisible, so the dialog must block until it is closed.
		// Canceling leaves the tree untouched.
		if (dialog.isCanceled()) {
			return;
		}

		ReportTreeFolderNode folderNode = new ReportTreeFolderNode(dialog.getFolderName());

		//alphabetical order of subfolders
		int index = 0;
		int i;
		for (i = 0; i < childCount; i++) {
			n = (DefaultMutableTreeNode) node.getChildAt(i);
			if (n instanceof ReportTreeFolderNode) {
				if (TRACER.isDebugEnabled()) {
					TRACER.debug("Node: " + n.toString());
					TRACER.debug("folderNode:" + folderNode.toString());
				}
				if (folderNode.toString().compareTo(n.toString()) > 0) {
					if (TRACER.isDebugEnabled()) {
						TRACER.debug("index set to: " + i + "1");
					}
					index = i + 1;
				}
			}
		}
		if (TRACER.isDebugEnabled()) {
			TRACER.debug("index is: " + index);
		}

		// The insert position comes from findIndexFor, which compares the new folder against all
		// children, both folders and reports.
		index = this.findIndexFor(folderNode, node);

		this.reportTree.getTreeModel().insertNodeInto(folderNode, node, index);
		//expand the selected node
		TreePath p = this.reportTree.getSelectionPath();
		this.reportTree.expandPath(p);
	}

	/**
	 * Handles zero or one child directly; otherwise it searches the whole index range
	 * 0..childCount-1. The result is always between 0 and childCount, which is a valid index for
	 * insertNodeInto. On a tie, the new node goes before the equal child.
	 */
	private int findIndexFor(ReportTreeNode child, ReportTreeNode parent) {
		int childCount = parent.getChildCount();
		if (childCount == 0) {
			return 0;
		}

		if (childCount == 1) {
			return child.compareTo(parent.getChildAt(0)) <= 0 ? 0 : 1;
		}

		return this.findIndexFor(child, parent, 0, childCount - 1);
	}

	// binary search for the insert position between the given child indices
	private int findIndexFor(ReportTreeNode child, ReportTreeNode parent, int report1, int report2) {
		// With children ordered B, D, F and new child E: the range 0..2 has half 1, and E comes
		// after D, so the range becomes 2..2. E is not after F, so the result is 2. The search
		// assumes the children are already sorted by compareTo.
		if (report1 == report2) {
			return child.compareTo(parent.getChildAt(report1)) <= 0 ? report1 : report1 + 1;
		}
		int half = (report1 + report2) / 2;

		if (child.compareTo(parent.getChildAt(half)) <= 0) {
			return this.findIndexFor(child, parent, report1, half);
		} else {
			return this.findIndexFor(child, parent, half + 1, report2);
		}
	}

}
