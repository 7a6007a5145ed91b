/*
 * Builds the system connection compare view, with a result tree on the left and a sortable result
 * table on the right, joined by a horizontal split pane. Selecting a tree node loads that node's
 * result list into the table, filtered by the container's same and different radio buttons when a
 * container is given. The constructor stores the result map, target URL and container before
 * calling init, because init builds the tree and table from them.
 */
package com.velnonex.ibis.configuration.compare.tree.systemconnection;

import com.velnonex.ibis.configuration.compare.CompareConstants;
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

public class SystemConnectionComparePanel extends IBISJPanel {

	/**
	 * The outer key names a parent node, the inner key a connection type, and each list holds that
	 * type's compare results; the tree is built from this map only once.
	 */
	private final Map<String, Map<String, List<CompareResult>>> systemConnectionManager;
	private final String targetUrl;
	private CompareResultTable compareResultTable;
	private SystemConnectionCompareTree tree;
	/**
	 * May be null, and then the table always shows unfiltered results.
	 */
	private CompareResultContainerPanel compareResultContainer;
	
	public SystemConnectionComparePanel(Map<String, Map<String, List<CompareResult>>> systemConnectionManager, String targetUrl, CompareResultContainerPanel compareResultContainer) {
		super(new BorderLayout());
		this.systemConnectionManager = systemConnectionManager;
		this.targetUrl = targetUrl;
		this.compareResultContainer = compareResultContainer;
		init();
	}
	
	private void init() {
		setComponentName(BasePanel.getLangString("SystemConnections"));
		
		// left panel
		IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("SystemConnectionTree");
		
		// right panel
		IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("SystemConnectionDetail");
		
		SystemConnectionCompareTreeListener treeListener = new SystemConnectionCompareTreeListener();
		
		
		tree = new SystemConnectionCompareTree(systemConnectionManager);
		tree.expandAll();
		tree.setSingleSelection();
		final TreeDecorator keyManagerTreeDec = new TreeDecorator(tree);
		treePanel.add(keyManagerTreeDec, BorderLayout.CENTER);
		
		tree.addTreeSelectionListener(treeListener);
		
		//create the compare result table
		compareResultTable = new CompareResultTable();
		// The left column is headed Source and the right column uses the target URL as its header.
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[]{"Source", targetUrl});
		compareResultTable.setModel(compareResultTableModel);
		
		//make table sortable
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
		compareResultTable.setRowSorter(sorter);
		
		TableDecorator tableDecorator = new TableDecorator(compareResultTable);
		tableDecorator.setMaxRows(19);
		tablePanel.add(tableDecorator);
		
		final JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel).withName("Main");
		add(mainSplitPane);
		
		
	}
	
	public CompareResultTable getCompareResultTable() {
		return compareResultTable;
	}
	
	private class SystemConnectionCompareTreeListener implements TreeSelectionListener {

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			
			// Rows are replaced in the model created by init, so the table keeps that model and
			// its sorter.
			CompareResultTableModel model = (CompareResultTableModel) compareResultTable.getModel();
			
			// A null lead path means the selection was cleared, and the table then keeps its
			// current rows.
			if(null == e.getNewLeadSelectionPath()) {
				return;
			}
			
			SystemConnectionTreeNode selectedNode = (SystemConnectionTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
			//leaf node is selected
			if(selectedNode.isLeaf()) {
				// A leaf is a type node, and its list holds the raw compare results for that type.
				model.setRows(filterCompareResults(selectedNode));
			}
			//set all rows from all children that are on the second level
			else if(null != selectedNode.getResults() && selectedNode.getChildCount() > 0){
				
				// A branch with results is the root or a parent node, and its list holds one
				// summary entry per child, such as name [count].
				model.setRows(filterCompareResults(selectedNode));
			} 
			//if no data is available delete everything.
			else {
				model.deleteAllRows();
			}
			
			compareResultTable.setModel(model);
			
			
		}

		/**
		 * The same filter and the different filter are applied one after the other, each only if
		 * its radio button is selected. With neither selected, or with no container, the node's
		 * own list comes back unchanged and may be null.
		 */
		private List<CompareResult> filterCompareResults(SystemConnectionTreeNode selectedNode) {
			List<CompareResult> result = selectedNode.getResults();
			if(null != compareResultContainer) {
				if(compareResultContainer.getSameRadio().isSelected())
					result= new CompareFilterHelper().applyMainFilter(result,CompareConstants.SAME);
				if(compareResultContainer.getDiffRadio().isSelected())
					result= new CompareFilterHelper().applyMainFilter(result,CompareConstants.DIFF);
			}
			return result;
		}
		
	}


	/**
	 * Returns the selected node's unfiltered results, or a new empty list when nothing is
	 * selected; a selected node without results gives null.
	 */
	public List<CompareResult> getSelectedTreeData() {
		SystemConnectionTreeNode selectedNode = tree.getSelectedNode();
		return (null != selectedNode) ? selectedNode.getResults() : new ArrayList<CompareResult>();
	}
}
