/*
 * Shows server configuration compare results as a tree on the left of a split pane and a table of
 * the selected leaf's results on the right. The isComparison flag picks the mode. Comparison mode
 * uses a CompareResultTable with a CompareResultTableModel. Deployment mode uses a
 * CheckboxColumnTable with a leading Deploy column and a ServerConfigCompareResultTableModel. Tree
 * selection changes, and in deployment mode mouse presses on the tree, copy the selected leaf's
 * results into the table model. In comparison mode the results are first filtered by the result
 * container's Same or Diff radio.
 */
package com.velnonex.ibis.configuration.compare.tree;

import com.velnonex.ibis.configuration.compare.ServerConfigCompareResultTableModel;
import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareFilterHelper;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareResultContainerPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ServerConfigComparePanel extends IBISJPanel
{
	/**
	 * Only passed to the ServerConfigCompareTree constructor; this class reads results back
	 * through the tree's nodes.
	 */
	private final Map<String, Map<String,List<CompareResult>>> serverConf;
	private final String targetUrl;
	/**
	 * Declared as CheckboxColumnTable but holds a CompareResultTable in comparison mode. The
	 * listeners tell the modes apart by the class of the table's model.
	 */
	private CheckboxColumnTable compareResultTable;
	private ServerConfigCompareTree serverConfTree;
	private final boolean isComparison;
	/**
	 * May be null; then no Same/Diff filter is applied.
	 */
	private final CompareResultContainerPanel compareResultContainer;

	public ServerConfigComparePanel(Map<String, Map<String,List<CompareResult>>> serverConf, String targetUrl, boolean isComparison, CompareResultContainerPanel compareResultContainer)
	{
		super(new BorderLayout());
		this.serverConf= serverConf;
		this.targetUrl = targetUrl;
		this.isComparison = isComparison;
		this.compareResultContainer = compareResultContainer;
		initialize();
	}
	
	public ServerConfigCompareTree getServerConfigurationTree(){
		return serverConfTree;
	}

	private void initialize()
	{
		setComponentName(BasePanel.getLangString("ServerConfiguration"));
		IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("ServerConfTree");
		
		IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("ServerConfDetail");
		
		// Both builders assign compareResultTable, which the TableDecorator below and the
		// deployment tree need, so this must run before the tree is created.
		if (!this.isComparison)
		{
			buildComparePanelForServerConfigDeployment();
		} else
		{
			buildComparePanelForServerConfigComparison();
		}
		
		
		TableDecorator tableDecorator = new TableDecorator(this.compareResultTable);
		tableDecorator.setMaxRows(19);

		tablePanel.add(tableDecorator);
		// creating the tree panel

		ServerConfigCompareTreeListener treeListener = new ServerConfigCompareTreeListener();
		
		// The comparison tree receives the mode flag, while the deployment tree receives the check
		// box table instead.
		if(isComparison){
			this.serverConfTree = new ServerConfigCompareTree(this.serverConf, this.isComparison);
		}else{
			this.serverConfTree = new ServerConfigCompareTree(this.serverConf, this.compareResultTable);
		}

		this.serverConfTree.expandAll();
		this.serverConfTree.setSingleSelection();

		TreeDecorator serverConfigTreeDec = new TreeDecorator(serverConfTree);
		

		treePanel.add(serverConfigTreeDec, BorderLayout.CENTER);
		
		
		this.serverConfTree.addTreeSelectionListener(treeListener);
		// mouseListener is set by a field initializer, which runs before the constructor body, so
		// it already holds its adapter when initialize reaches this line.
		this.serverConfTree.addMouseListener(mouseListener);
		
		JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel).withName("Main");
		
		add(mainSplitPane);
		
		// Called after both listeners are registered, so if showTreeNode selects the node,
		// treeListener fills the table for it at once.
		this.serverConfTree.showTreeNode((ServerConfigCompareTreeNode)serverConfTree.getRootNode().getFirstLeaf());
	}

	private void buildComparePanelForServerConfigComparison()
	{
		this.compareResultTable = new CompareResultTable();
		this.compareResultTable.setUrl(this.targetUrl);
		CompareInputData compareInputData= new CompareInputData();
		compareInputData.setServerName(this.targetUrl);
		((CompareResultTable) this.compareResultTable).setCompareInputData(compareInputData);

		// The third column is titled with the target URL rather than a fixed label.
		CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[]
		{ "Name", "Source", this.targetUrl });
		this.compareResultTable.setModel(compareResultTableModel);
		
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel); 
		
		this.compareResultTable.setRowSorter(sorter);
	}

	private void buildComparePanelForServerConfigDeployment()
	{
		this.compareResultTable = new CheckboxColumnTable(0, false, false);
		this.compareResultTable.setUrl(this.targetUrl);
		
		// In deployment mode the check box column comes first, giving the columns "Deploy",
		// "Name", "Source" and the target URL.
		ServerConfigCompareResultTableModel serverConfigCompareResultTableModel = new ServerConfigCompareResultTableModel(new String[]
		{ "Deploy","Name", "Source", this.targetUrl });
		this.compareResultTable.setModel(serverConfigCompareResultTableModel);
		
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(serverConfigCompareResultTableModel); 
		
		this.compareResultTable.setRowSorter(sorter);
		
		// Column 0 is the Deploy check box column; its width is kept between 40 and 100 pixels and
		// starts at 70.
		this.compareResultTable.getColumnModel().getColumn(0).setMinWidth(40);
		this.compareResultTable.getColumnModel().getColumn(0).setPreferredWidth(70);
		this.compareResultTable.getColumnModel().getColumn(0).setMaxWidth(100);
	}

	/**
	 * Only valid in comparison mode. In deployment mode the field holds a CheckboxColumnTable
	 * created directly, and this cast throws ClassCastException.
	 */
	public CompareResultTable getCompareResultTable()
	{
		return (CompareResultTable)this.compareResultTable;
	}
	

	/**
	 * Returns the selected leaf's results without the Same/Diff filter, or a new empty list when
	 * the selected node is not a leaf. A node must be selected.
	 */
	public List<CompareResult> getSelectedTreeData(){
		ServerConfigCompareTreeNode selectedNode = this.serverConfTree.getSelectedNode();
		 return selectedNode.isLeaf()?selectedNode.getResults():new ArrayList<CompareResult>();
	}
	

	/**
	 * Fills the table from the newly selected tree node. The model's class decides whether the
	 * comparison branch or the deployment branch runs.
	 */
	private class ServerConfigCompareTreeListener implements TreeSelectionListener
	{

		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			ServerConfigCompareTreeNode selectedNode = null;

			TableModel tableModel = ServerConfigComparePanel.this.compareResultTable.getModel();

			if (tableModel instanceof CompareResultTableModel)
			{
				CompareResultTableModel model = (CompareResultTableModel) ServerConfigComparePanel.this.compareResultTable.getModel();
				// The new lead path is null when the selection was cleared. selectedNode then
				// stays null and the table is emptied.
				if(e.getNewLeadSelectionPath()!=null){
					selectedNode = (ServerConfigCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
				}

				if (selectedNode != null && selectedNode.isLeaf())
				{
					List<CompareResult> result = selectedNode.getResults();
					//Apply the same/different filter chosen in the result container
					if(null!=ServerConfigComparePanel.this.compareResultContainer){
						// Each radio is tested on its own. If neither is selected, the leaf's full
						// list is shown. If both were selected, the Diff filter would run on the
						// output of the Same filter.
						if(ServerConfigComparePanel.this.compareResultContainer.getSameRadio().isSelected()){
							result =  new CompareFilterHelper().applyMainFilter(result,CompareConstants.SAME);
						}
						if(ServerConfigComparePanel.this.compareResultContainer.getDiffRadio().isSelected()){
							result =  new CompareFilterHelper().applyMainFilter(result,CompareConstants.DIFF);
						}
					}
					model.setRows(result);
				} else
				{
					model.deleteAllRows();
				}

				ServerConfigComparePanel.this.compareResultTable.setModel(model);
			} else
			{
				// Any model other than CompareResultTableModel is taken to be the deployment
				// model. Deployment rows are never filtered.
				ServerConfigCompareResultTableModel deployModel = (ServerConfigCompareResultTableModel) tableModel;
				
				if(e.getNewLeadSelectionPath()!=null){
					selectedNode = (ServerConfigCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
				}

				if (selectedNode != null && selectedNode.isLeaf())
				{
					deployModel.setRows(selectedNode.getResults());
				} else
				{
					deployModel.deleteAllRows();
				}

				ServerConfigComparePanel.this.compareResultTable.setModel(deployModel);
			}
		}
	}
	
	/**
	 * Transient keeps the adapter out of the panel's serialized form. It only acts when the table
	 * holds the deployment model; in comparison mode presses are ignored and only selection
	 * changes update the table.
	 */
	transient MouseListener mouseListener = new MouseAdapter()
	{
		@Override
		public void mousePressed(MouseEvent e) 
		{
			TableModel tableModel = ServerConfigComparePanel.this.compareResultTable.getModel();
			if (tableModel instanceof ServerConfigCompareResultTableModel){
				ServerConfigCompareResultTableModel deployModel =(ServerConfigCompareResultTableModel)tableModel;
				ServerConfigCompareTreeNode selectedNode = ServerConfigComparePanel.this.serverConfTree.getSelectedNode();
				// A press with nothing selected clears the table.
				if (selectedNode != null && selectedNode.isLeaf())
				{
					// Rereads the selected leaf on every press, so the rows are reset even when
					// the selection did not change.
					deployModel.setRows(selectedNode.getResults());
				} else
				{
					deployModel.deleteAllRows();
				}

				ServerConfigComparePanel.this.compareResultTable.setModel(deployModel);
			}
		}
	}; 
}
