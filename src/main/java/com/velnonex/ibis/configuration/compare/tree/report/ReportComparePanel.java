/*
 * Shows report comparison results in a horizontal split pane, with a ReportCompareTree on the left
 * and a three-column CompareResultTable on the right. The constructor stores its inputs, and
 * initialize builds both sides from the report rows and from the compare user and scope held in
 * the details map, then asks the tree to show its first leaf. A selection listener refills the
 * table's model with the chosen node's results, narrowed by the container's same or different
 * radio button when a container is given. getSelectedTreeData returns the same results,
 * unfiltered, for a selected leaf.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.CompareResultUtil;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareFilterHelper;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareResultContainerPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel containing the tree of reports and the table to display data.
 *
 *
 */
public class ReportComparePanel extends IBISJPanel {

	/**
	 * Keys looked up in compareDetails; the scope value must be present, because the tree
	 * constructor calls substring on it.
	 */
	private static final String COMPARE_USER = "compareUser";
	private static final String COMPARE_SCOPE = "compareScope";
	private transient Map<String, String> compareDetails;
	private transient List<List<CompareResult>> reportData;
	private CompareResultTable compareResultTable;
	private ReportCompareTree reportCompareTree;
	private CompareResultContainerPanel compareResultContainer;
	private final CompareInputData compareInputData;
	private final boolean isComparison;

	public ReportComparePanel(List<List<CompareResult>> reportData, Map<String,String> compareDetails
			, boolean isComparison, CompareResultContainerPanel compareResultContainer, CompareInputData compareInputData){
		super(new BorderLayout());
		this.reportData = reportData;
		this.compareDetails = compareDetails;
		this.isComparison = isComparison;
		this.compareResultContainer = compareResultContainer;
		this.compareInputData = compareInputData;
		initialize();
	}


	private void initialize(){
		setComponentName(BasePanel.getLangString("GlobalSearch.Reports"));
		IBISJPanel treePanel = IBISComponentFactory.createPanel(
				new BorderLayout()).withName("ReportTree");
		IBISJPanel tablePanel = IBISComponentFactory.createPanel(
				new BorderLayout()).withName("ReportDetail");
		ReportCompareTreeListener treeListener = new ReportCompareTreeListener();
		String compareUser = compareDetails.get(COMPARE_USER);
		String reportScope = compareDetails.get(COMPARE_SCOPE);
		// Comparison mode uses the four-argument tree constructor, which hands false to the base
		// tree's showRootNode parameter and sets a different cell renderer and selection mode;
		// setSingleSelection is then applied to either tree.
		if(isComparison){
			reportCompareTree = new ReportCompareTree(reportData, compareUser, reportScope, false);
		} else {
			reportCompareTree = new ReportCompareTree(reportData, compareUser, reportScope);
		}

		reportCompareTree.expandAll();
		reportCompareTree.setSingleSelection();
		TreeDecorator ediTreeDec = new TreeDecorator(reportCompareTree);
		treePanel.add(ediTreeDec,BorderLayout.CENTER);
		reportCompareTree.addTreeSelectionListener(treeListener);

		compareResultTable = new CompareResultTable();
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[] { "Name",
				"Source", compareInputData.getServerName() });
		compareResultTable.setCompareInputData(compareInputData);
		compareResultTable.setModel(compareResultTableModel);
		TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
		compareResultTable.setRowSorter(sorter);
		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tableDecorator.setMaxRows(19);
		tablePanel.add(tableDecorator);

		JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory
				.createHorizontalSplitPane(treePanel,
						tablePanel).withName("Main");

		add(mainSplitPane);
		// getFirstLeaf walks depth-first from the root, so the first leaf may be a folder with no
		// reports; the root must already have been set by the tree's build.
		reportCompareTree.showTreeNode((ReportCompareTreeNode)reportCompareTree.getRootNode().getFirstLeaf());

	}

	public ReportCompareTree getReportCompareTree(){
		return reportCompareTree;
	}

	/**
	 * @return the compareResultTable
	 */
	public CompareResultTable getCompareResultTable() {
		return compareResultTable;
	}

	/**
	 * Only a leaf yields results; a folder or a report with child reports gives a new empty list,
	 * although the listener does show an inner report's results.
	 */
	public List<CompareResult> getSelectedTreeData(){
		ReportCompareTreeNode selectedNode = reportCompareTree
				.getSelectedNode();
		return selectedNode.isLeaf()? selectedNode.getResults(): new ArrayList <>();
	}

	/**
	 * Actions triggered on changing the selection in the Tree.
	 *
	 *
	 */
	private class ReportCompareTreeListener implements
			TreeSelectionListener {
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// The same model instance is refilled on each change, so the row sorter created in
			// initialize stays bound to it.
			CompareResultTableModel model = (CompareResultTableModel) compareResultTable
					.getModel();
			ReportCompareTreeNode selectedNode = null;
			// A cleared selection has no lead path; then nothing changes and the table keeps its
			// previous rows.
			if (e.getNewLeadSelectionPath() != null) {
				selectedNode = (ReportCompareTreeNode) e
						.getNewLeadSelectionPath()
						.getLastPathComponent();
			}
			if (null != selectedNode) {

				// Folders and owner nodes with children clear the table; any leaf, and any report
				// node even with child reports, shows its own results.
				if (!(selectedNode.isLeaf()) && !(selectedNode instanceof ReportNode)) {
					model.deleteAllRows();
				} else {
					// Copied so the filter and sort below cannot reorder the list held by the
					// node.
					List<CompareResult> result  = new ArrayList <>(selectedNode.getResults());
				if (null != compareResultContainer) {
						// The two radio checks are independent; when neither is selected every
						// result is shown.
						if (compareResultContainer.getSameRadio().isSelected()) {
							result = new CompareFilterHelper()
									.applyMainFilter(result, CompareConstants.SAME);
						}
						if (compareResultContainer.getDiffRadio().isSelected()) {
							result = new CompareFilterHelper()
									.applyMainFilter(result, CompareConstants.DIFF);
						}
					}
					CompareResultUtil.sortEmptyValueLast(result);
					model.setRows(result);
				}
				compareResultTable.setModel(model);
			}
		}
	}
}
