/*
 * Split panel showing the diagram comparison, with a tree of diagram types, groups and diagrams on
 * the left and a result table on the right. Selecting a tree node loads its result rows, or a
 * group's summary rows, into the table model, filtered by the container's same or different radio
 * buttons. The tree is built from the nested map passed in, and its first leaf is shown as the
 * last step, after the table and its model exist.
 */
package com.velnonex.ibis.configuration.compare.tree.diagrams;

import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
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

public class DiagramsComparePanel extends IBISJPanel {

	/**
	 * Keyed by diagram type, then by group name, with one result list per diagram.
	 */
	private final Map<String, Map<String, List<List<CompareResult>>>> diagramConf;
	private CompareResultTable compareResultTable;
	private DiagramsCompareTree diagramConfTree;
	private final CompareResultContainerPanel compareResultContainer;
	private final CompareInputData compareInputData;

	public DiagramsComparePanel(Map<String, Map<String, List<List<CompareResult>>>> diagramConf,
			CompareResultContainerPanel compareResultContainer,CompareInputData compareInputData) {
		super(new BorderLayout());
		this.diagramConf = diagramConf;
		this.compareResultContainer = compareResultContainer;
		this.compareInputData = compareInputData;
		// initPanel reads compareInputData and diagramConf, so both must be assigned before it
		// runs.
		initPanel();
	}

	private void initPanel() {
		setComponentName(BasePanel.getLangString("GlobalSearch.Designer"));
		IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout())
				.withName("DiagramConfTree");
		IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout())
				.withName("DiagramConfDetail");
		DiagramsCompareTreeListener treeListener = new DiagramsCompareTreeListener();
		diagramConfTree = new DiagramsCompareTree(diagramConf);
		diagramConfTree.expandAll();
		diagramConfTree.setSingleSelection();
		TreeDecorator serverConfigTreeDec = new TreeDecorator(diagramConfTree);

		treePanel.add(serverConfigTreeDec, BorderLayout.CENTER);
		diagramConfTree.addTreeSelectionListener(treeListener);

		compareResultTable = new CompareResultTable();

		// For tag T and server S the headings read "(T) Source" and " (HEAD) S".
		String sourceHeading = "(" + compareInputData.getSelectedTagName() + ") Source";
		String targetHeading = " (HEAD) " + compareInputData.getServerName();
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(
				new String[] { "Name", sourceHeading, targetHeading });
		compareResultTable.setCompareInputData(compareInputData);
		compareResultTable.setModel(compareResultTableModel);

		TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
		compareResultTable.setRowSorter(sorter);

		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tableDecorator.setMaxRows(19);
		tablePanel.add(tableDecorator);

		JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel)
				.withName("Main");
		add(mainSplitPane);
		// getFirstLeaf follows first children down; with an empty map it returns the root itself.
		// This runs last so the table and its model are already in place.
		diagramConfTree.showTreeNode((DiagramCompareTreeNode) diagramConfTree.getRootNode().getFirstLeaf());
	}

	public CompareResultTable getCompareResultTable() {
		return this.compareResultTable;
	}

	/**
	 * Follows the same rule as the listener: a leaf gives its own results, a parent with summaries
	 * and children gives those, and anything else gives an empty list. A selection is required,
	 * and a childless type node is a leaf whose results are null, so null can be returned.
	 */
	public List<CompareResult> getSelectedTreeData() {
		DiagramCompareTreeNode selectedNode = diagramConfTree.getSelectedNode();
		List<CompareResult> result = new ArrayList<>();
		if (selectedNode.isLeaf()) {
			result = selectedNode.getResults();
		} else if (null != selectedNode.getGroupNodeResults() && selectedNode.getChildCount() > 0) {
			result = selectedNode.getGroupNodeResults();
		}
		return result;
	}

	private class DiagramsCompareTreeListener implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			// Reuses the table's current model instead of creating a new one, so the column
			// headings set in initPanel persist.
			CompareResultTableModel model = (CompareResultTableModel) DiagramsComparePanel.this.compareResultTable.getModel();
			DiagramCompareTreeNode selectedNode = null;
			if (e.getNewLeadSelectionPath() != null) {
				selectedNode = (DiagramCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
			}
			List<CompareResult> result = new ArrayList<>();
			if (selectedNode != null && selectedNode.isLeaf()) {
				result = selectedNode.getResults();
			} else if (selectedNode != null && null != selectedNode.getGroupNodeResults() && selectedNode.getChildCount() > 0) {
				result = selectedNode.getGroupNodeResults();
			} else {
				// A cleared selection, the root and type nodes have no summaries, so the table is
				// emptied and result stays an empty list.
				model.deleteAllRows();
			}

			// Both radio checks run in turn; applyMainFilter keeps only the rows matching SAME or
			// DIFF.
			if(DiagramsComparePanel.this.compareResultContainer.getSameRadio().isSelected()) {
				result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.SAME);
			}
			if (DiagramsComparePanel.this.compareResultContainer.getDiffRadio().isSelected()) {
				result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.DIFF);
			}

			// setRows replaces the table rows with the filtered list, which may be empty.
			model.setRows(result);
			DiagramsComparePanel.this.compareResultTable.setModel(model);
		}
	}

}
