/*
 * Shows key manager comparison results as a tree of groups and keys beside a table of result rows.
 * The constructor stores the nested map and builds everything in initializePanel. That method
 * picks a tree variant, wraps the tree and the table in decorators inside a split pane, and shows
 * the first leaf. A private selection listener then refills the shared table model whenever a leaf
 * is chosen. It narrows the rows by the same or diff radio of the optional container panel, and
 * empties the table otherwise.
 */
package com.velnonex.ibis.configuration.compare.tree.keymanager;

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

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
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
 * UI Class which encapsulates {@link KeyManagerCompareTree} and {@link CompareResultTable}
 * to display diffs in their metadata
 */
public class KeyManagerComparePanel extends IBISJPanel {

    /**
     * The outer key names a parent node, the inner key names a leaf, and each leaf carries its
     * list of results.
     */
    private final Map<String, Map<String, List<CompareResult>>> keyManager;
    private final String targetUrl;
    /**
     * When false and the map has entries, the tree gets the labelled root; otherwise the variant
     * with the hidden root is built.
     */
    private final boolean isComparison;
    private CompareResultTable compareResultTable;
    private KeyManagerCompareTree keyManagerCompareTree;

    /**
     * May be null, in which case selected results are shown unfiltered.
     */
    private CompareResultContainerPanel compareResultContainer;

    public KeyManagerCompareTree getKeyManagerCompareTree() {
        return keyManagerCompareTree;
    }

    public KeyManagerComparePanel(Map<String, Map<String, List<CompareResult>>> keyManager, String targetUrl,
            boolean isComparison, CompareResultContainerPanel compareResultContainer) {
        super(new BorderLayout());
        this.keyManager = keyManager;
        this.targetUrl = targetUrl;
        this.isComparison = isComparison;
        this.compareResultContainer = compareResultContainer;
        initializePanel();
    }

    private void initializePanel() {
        this.setComponentName(BasePanel.getLangString("KeyManager"));
        //Panels
        final IBISJPanel treePanel = IBISComponentFactory.createPanel(new BorderLayout())
                .withName("KayManagerTree");
        final IBISJPanel tablePanel = IBISComponentFactory.createPanel(new BorderLayout())
                .withName("KeyManagerDetail");

        // Listener
        final KeyManagerCompareTreeListener
                treeListener = new KeyManagerCompareTreeListener();

        //Trees
        if (!isComparison && !keyManager.isEmpty()) {
            keyManagerCompareTree = new KeyManagerCompareTree(this.keyManager);
        } else {
            keyManagerCompareTree = new KeyManagerCompareTree(this.keyManager, false);
        }
        keyManagerCompareTree.expandAll();
        keyManagerCompareTree.setSingleSelection();

        TreeDecorator keyManagerTreeDec = new TreeDecorator(keyManagerCompareTree);
        treePanel.add(keyManagerTreeDec, BorderLayout.CENTER);
        // The listener is registered before showTreeNode below, so any selection that call makes
        // already reaches the table.
        keyManagerCompareTree.addTreeSelectionListener(treeListener);

        //Grid
        compareResultTable = new CompareResultTable();

        // The third column header is the target URL itself, so the target side is labelled by
        // where its values came from.
        CompareResultTableModel compareResultTableModel = new CompareResultTableModel(new String[] {
                "Name", "Source", targetUrl
        });
        compareResultTable.setModel(compareResultTableModel);

        TableRowSorter<TableModel> sorter = new TableRowSorter<>(compareResultTableModel);
        compareResultTable.setRowSorter(sorter);
        TableDecorator tableDecorator = new TableDecorator(compareResultTable);
        tableDecorator.setMaxRows(19);
        tablePanel.add(tableDecorator);

        // Split Panes: layout
        JSplitPane mainSplitPane = (JSplitPane) IBISComponentFactory
                .createHorizontalSplitPane(treePanel, tablePanel)
                .withName("Main");
        this.add(mainSplitPane);

        // Example: the map {"A": {"k1": [...]}} gives root, then parent A, then leaf k1, and k1 is
        // the node picked here.
        KeyManagerCompareTreeNode keyManagerCompareTreeNode = (KeyManagerCompareTreeNode) keyManagerCompareTree.getRootNode().getFirstLeaf();
        keyManagerCompareTreeNode.setSelectionMode(CheckBoxTreeNode.RECURSIVE_SELECTION);
        // Only leaves built from the map are given results, so a node without them is replaced by
        // null here.
        keyManagerCompareTree.showTreeNode(keyManagerCompareTreeNode.getResults() != null ? keyManagerCompareTreeNode : null);
    }

    public CompareResultTable getCompareResultTable() {
        return compareResultTable;
    }

    public List<CompareResult> getSelectedTreeData(){
        KeyManagerCompareTreeNode selectedNode = this.keyManagerCompareTree.getSelectedNode();
        // A parent node yields a fresh empty list rather than its children's results, and a leaf
        // built from a null list returns null.
        return selectedNode.isLeaf() ? selectedNode.getResults() : new ArrayList<>();
    }

    private class KeyManagerCompareTreeListener implements TreeSelectionListener {

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        CompareResultTableModel model = (CompareResultTableModel) compareResultTable.getModel();
        KeyManagerCompareTreeNode selectedNode = null;

        // The new lead path is null when the selection is cleared, which falls to the branch that
        // empties the table.
        if (e.getNewLeadSelectionPath() != null){
            selectedNode = ((KeyManagerCompareTreeNode)e.getNewLeadSelectionPath().getLastPathComponent());
        }
        if (selectedNode != null && selectedNode.isLeaf()) {
            List<CompareResult> result = selectedNode.getResults();
            if (null != compareResultContainer) {
                // The two radio checks are independent: with neither selected the rows stay
                // unfiltered, and each selected radio narrows the list in turn.
                if (compareResultContainer.getSameRadio().isSelected()) {
                    result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.SAME);
                }
                if (compareResultContainer.getDiffRadio().isSelected()) {
                    result = new CompareFilterHelper().applyMainFilter(result, CompareConstants.DIFF);
                }
            }
            model.setRows(result);
        } else {
            model.deleteAllRows();
        }
        compareResultTable.setModel(model);
    }
}
}
