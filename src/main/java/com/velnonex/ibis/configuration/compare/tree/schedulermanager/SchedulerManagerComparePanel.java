/*
 * Shows scheduler manager compare results as a split pane with a tree on the left and a result
 * table on the right. The constructor builds everything through init(). Each map key becomes a
 * group node, and each inner result list becomes a leaf under it. Selecting a leaf makes the
 * listener load that leaf's results into the table's shared model, filtered by the container's
 * same/diff radio buttons when a container is given. With no selection, or a group node selected,
 * the table is emptied.
 */
package com.velnonex.ibis.configuration.compare.tree.schedulermanager;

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

public class SchedulerManagerComparePanel extends IBISJPanel {

    /**
     * Key is the group name shown in the tree, and each inner list becomes one leaf's rows.
     */
    private final Map<String, List<List<CompareResult>>> schedulerManager;
    private final String targetUrl;

    private CompareResultTable compareResultTable;
    private SchedulerManagerCompareTree schedulerManagerTree;

    /**
     * May be null, in which case results are shown unfiltered.
     */
    private CompareResultContainerPanel compareResultContainer;

    /**
     * Constructor
     *
     * @param schedulerManager the compare results per scheduler manager entry
     * @param targetUrl the target column title
     * @param compareResultContainer the container holding the filter radios, may be null
     */
    public SchedulerManagerComparePanel(Map<String, List<List<CompareResult>>> schedulerManager, String targetUrl, CompareResultContainerPanel compareResultContainer) {
        super(new BorderLayout());
        this.schedulerManager = schedulerManager;
        this.targetUrl = targetUrl;
        this.compareResultContainer = compareResultContainer;
        init();
    }

    /**
     * Initialize panel including all Listener
     */
    private void init() {
        this.setComponentName(BasePanel.getLangString("SchedulerManager"));
        IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("SchedulerManagerTree");
        IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("SchedulerManagerDetail");

        // The listener must be created before the tree so it can be attached right after the tree
        // is built. It reads compareResultTable and compareResultContainer from this panel when it
        // fires.
        SchedulerManagerCompareTreeListener treeListener = new SchedulerManagerCompareTreeListener();

        this.schedulerManagerTree = new SchedulerManagerCompareTree(this.schedulerManager);
        this.schedulerManagerTree.expandAll();
        // Overrides the discontiguous selection mode set in the tree's constructor, so the
        // listener only ever sees one lead node.
        this.schedulerManagerTree.setSingleSelection();

        TreeDecorator keyManagerTreeDec = new TreeDecorator(this.schedulerManagerTree);

        treePanel.add(keyManagerTreeDec, BorderLayout.CENTER);
        this.schedulerManagerTree.addTreeSelectionListener(treeListener);

        //Populate Table
        this.compareResultTable = new CompareResultTable();
        // The third column is titled with the target URL, so the header names the compared target.
        CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[]{"Name", "Source", this.targetUrl});
        this.compareResultTable.setModel(compareResultTableModel);

        // The sorter wraps the same model instance that the listener later refills, so sorting
        // applies to rows loaded after construction.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>((TableModel) compareResultTableModel);
        this.compareResultTable.setRowSorter(sorter);

        TableDecorator tableDecorator = new TableDecorator(this.compareResultTable);
        tableDecorator.setMaxRows(19);
        tablePanel.add(tableDecorator);

        JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel).withName("Main");

        //Refresh table
        this.add(mainSplitPane);
        // Starts with the first leaf of the tree so the table is not empty when the panel opens.
        // The cast expects every node in the tree to be a SchedulerManagerCompareTreeNode.
        SchedulerManagerCompareTreeNode schedulerManagerCompareTreeNode = (SchedulerManagerCompareTreeNode) this.schedulerManagerTree.getRootNode().getFirstLeaf();
        // A leaf without results is replaced by null, so nothing is preselected.
        this.schedulerManagerTree.showTreeNode(schedulerManagerCompareTreeNode.getResults() != null ? schedulerManagerCompareTreeNode : null);

    }

    /**
     * return the compare result table
     *
     * @return the compare result table
     */
    public CompareResultTable getCompareResultTable() {
        return compareResultTable;
    }

    /**
     * Return the selected tree data
     *
     * @return the results of the selected leaf, or an empty list
     */
    public List<CompareResult> getSelectedTreeData() {
        // Only leaves carry compare rows. A selected group node, or no selection at all, yields a
        // new empty list rather than null.
        SchedulerManagerCompareTreeNode selectedNode = this.schedulerManagerTree.getSelectedNode();
        return null != selectedNode && selectedNode.isLeaf() ? selectedNode.getResults() : new ArrayList<>();
    }

    /**
     * This class listens to tree selections
     */
    private class SchedulerManagerCompareTreeListener implements javax.swing.event.TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Reuses the model that init() installed instead of creating a new one for each
            // selection.
            CompareResultTableModel model = (CompareResultTableModel) compareResultTable.getModel();
            SchedulerManagerCompareTreeNode selectedNode = null;
            List<CompareResult> result;

            // The new lead path is null when the selection is cleared, and the table is then
            // emptied.
            if (e.getNewLeadSelectionPath() != null) {
                selectedNode = (SchedulerManagerCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
            }
            if (selectedNode != null && selectedNode.isLeaf()) {
                result = selectedNode.getResults();

                if (null != compareResultContainer) {
                    // The radios are checked one after the other. With "same" selected, only SAME
                    // rows are kept; with "diff", only DIFF rows. If neither radio is selected,
                    // every row is shown.
                    if (compareResultContainer.getSameRadio().isSelected()) {
                        result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.SAME);
                    }
                    if (compareResultContainer.getDiffRadio().isSelected()) {
                        result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.DIFF);
                    }
                }

                model.setRows(result);
            }
            else {
                model.deleteAllRows();
            }
            compareResultTable.setModel(model);
        }
    }
}
