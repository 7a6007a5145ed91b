/*
 * Shows module compare results as a tree on the left and a result table on the right, inside a
 * horizontal split pane. The tree is built from a map of group name to type name to lists of
 * results, and every node is expanded. Selecting a node loads its results into the table, sorted
 * so empty values go last and filtered by the container's same/diff radio buttons. The table
 * headings name the selected source tag and the target server taken from the input data.
 */
package com.velnonex.ibis.configuration.compare.tree.modules;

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

/*
 * Main Compare Panel Modules Version
 */
public class ModulesComparePanel extends IBISJPanel {

    /**
     * Group name to type name to one result list per module; the same map is handed to the tree.
     */
    private final Map<String, Map<String, List<List<CompareResult>>>> moduleConf;
    private CompareResultTable compareResultTable;
    private ModulesCompareTree moduleConfTree;
    private CompareResultContainerPanel compareResultContainer;
    private final CompareInputData compareInputData;

    public ModulesComparePanel(Map<String, Map<String, List<List<CompareResult>>>> moduleConf, CompareResultContainerPanel compareResultContainer, CompareInputData compareInputData) {
        super(new BorderLayout());
        this.moduleConf = moduleConf;
        this.compareResultContainer = compareResultContainer;
        this.compareInputData = compareInputData;
        initialize();
    }


    /**
     * Builds the Tree for the result view
     */
    private void initialize() {
        setComponentName(BasePanel.getLangString("Designer.ModulesWindow"));

        IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("ModuleConfTree");
        IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("ModuleConfDetail");
        ModulesCompareTreeListener treeListener = new ModulesCompareTreeListener();
        moduleConfTree = new ModulesCompareTree(moduleConf);
        // Expanding every node right away shows all groups, types and modules without clicking.
        moduleConfTree.expandAll();

        moduleConfTree.setSingleSelection();
        TreeDecorator serverConfigTreeDec = new TreeDecorator(moduleConfTree);
        treePanel.add(serverConfigTreeDec, BorderLayout.CENTER);
        // The listener reads compareResultTable, which is only created below, so a selection must
        // not reach it before the table exists.
        moduleConfTree.addTreeSelectionListener(treeListener);

        //Init Table with Data
        this.compareResultTable = new CompareResultTable();
        // With tag "v2" and server "prod" the headings read "(v2) Source" and "(HEAD) prod".
        String sourceHeading = "(" + compareInputData.getSelectedTagName() + ")" + " Source";
        String targetHeading = "(HEAD) " + compareInputData.getServerName();

        CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[]{"Name", sourceHeading, targetHeading});
        compareResultTable.setCompareInputData(compareInputData);
        compareResultTable.setModel(compareResultTableModel);

        TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
        compareResultTable.setRowSorter(sorter);

        TableDecorator tableDecorator = new TableDecorator(compareResultTable);
        // Caps the visible table height at 19 rows.
        tableDecorator.setMaxRows(19);

        tablePanel.add(tableDecorator);

        JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel).withName("Main");
        this.add(mainSplitPane);
        // Called last, once the table, model and listener are all in place, so the first leaf is
        // brought into view as soon as the panel opens.
        moduleConfTree.showTreeNode((ModuleCompareTreeNode) moduleConfTree.getRootNode().getFirstLeaf());
    }

    public CompareResultTable getCompareResultTable() {
        return compareResultTable;
    }

    /**
     * Returns the selected node's data without sorting or filtering: a leaf's own results, an
     * inner node's group results when set and it has children, otherwise an empty list.
     */
    public List<CompareResult> getSelectedTreeData() {
        ModuleCompareTreeNode selectedNode = moduleConfTree.getSelectedNode();

        List<CompareResult> result = new ArrayList<>();

        if (selectedNode.isLeaf()) {
            result = selectedNode.getResults();
        } else {
            if (null != selectedNode.getGroupNodeResults() && selectedNode.getChildCount() > 0) {
                result = selectedNode.getGroupNodeResults();
            }

        }
        return result;
    }

    // listener for tree element selections
    private class ModulesCompareTreeListener implements TreeSelectionListener {
        /**
         * Rebuilds the table rows each time the tree selection changes.
         */
        @Override
        public void valueChanged(TreeSelectionEvent e) {

            CompareResultTableModel model = (CompareResultTableModel) compareResultTable.getModel();
            ModuleCompareTreeNode selectedNode = null;

            // A null lead path means the selection was cleared, so selectedNode stays null and the
            // table is emptied below.
            if (e.getNewLeadSelectionPath() != null) {
                selectedNode = (ModuleCompareTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
            }

            List<CompareResult> result = new ArrayList<>();

            // A leaf is a single module, so its own results are shown, with empty values sorted
            // last.
            if (selectedNode != null && selectedNode.isLeaf()) {
                result = CompareResultUtil.sortEmptyValueLast(selectedNode.getResults());
            } else {
                if (selectedNode != null && null != selectedNode.getGroupNodeResults() && selectedNode.getChildCount() > 0) {
                    result = CompareResultUtil.sortEmptyValueLast(selectedNode.getGroupNodeResults());
                } else {
                    // No results to show, for example with nothing selected or on a node without
                    // group results, so old rows are removed; the empty list is then set below.
                    model.deleteAllRows();
                }
            }
            // The two filters are checked separately, so the same-only or diff-only view applies
            // to whatever list was chosen above.
            if (compareResultContainer.getSameRadio().isSelected()) {
                result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.SAME);
            }
            if (compareResultContainer.getDiffRadio().isSelected()) {
                result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.DIFF);
            }
            // Setting the model again after filling its rows refreshes the table with the new
            // data.
            model.setRows(result);
            compareResultTable.setModel(model);
        }

    }
}
