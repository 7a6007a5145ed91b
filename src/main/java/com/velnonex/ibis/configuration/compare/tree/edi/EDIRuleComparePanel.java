/*
 * Shows the EDI rules of a comparison as a split pane, with a tree of rule groups on the left and
 * a result table on the right. The isComparison flag, fixed at construction, picks one of two
 * setups. Comparison mode uses a CompareResultTable whose rows can be filtered by the container's
 * same/diff radios. Deployment mode uses a checkbox table over EDICompareResultTableModel, which
 * is also given a map of existing rule names. A tree selection listener, and in deployment mode
 * also a mouse listener, reload the table from the selected leaf's results and clear it for any
 * other selection.
 */
package com.velnonex.ibis.configuration.compare.tree.edi;

import com.velnonex.ibis.configuration.compare.CompareConstants;
import com.velnonex.ibis.configuration.compare.CompareInputData;
import com.velnonex.ibis.configuration.compare.CompareResult;
import com.velnonex.ibis.configuration.compare.CompareResultTable;
import com.velnonex.ibis.configuration.compare.CompareResultTableModel;
import com.velnonex.ibis.configuration.compare.EDICompareResultTableModel;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareFilterHelper;
import com.velnonex.ibis.configuration.compare.wizard.panel.CompareResultContainerPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Panel to show the structural comparision on EDI rules
 *
 */
public class EDIRuleComparePanel extends IBISJPanel {

    /**
     * Maps each tree node name to the compare results listed for it; the tree builds one node per
     * entry, and this panel reads the same map back through the tree.
     */
    private final transient Map<String, List<CompareResult>> ediRule;
    /*
     * Table to display the EDI rules
     */
    private CheckboxColumnTable compareResultTable;

    /*
     * EDI Rules Tree
     */
    private EDIRuleCompareTree ediRuleCompareTree;

    /**
     * True selects the comparison layout and false the deployment layout with checkboxes; it is
     * only read while initialize builds the panel.
     */
    private boolean isComparison;

    /**
     * Only assigned in deployment mode, so it stays null in comparison mode.
     */
    EDICompareResultTableModel ediCompareResultTableModel;
    /**
     * May be null; when it is, comparison rows are shown without the same/diff filter.
     */
    private CompareResultContainerPanel compareResultContainer;
	/**
	 * Supplies the server name used as a column header in both modes, and in comparison mode it is
	 * also handed to the table.
	 */
	private final CompareInputData compareInputData;

    /*
     * Constructor
     */
    public EDIRuleComparePanel(Map<String, List<CompareResult>> ediRule, boolean isComparison,
        CompareResultContainerPanel compareResultContainer, CompareInputData compareInputData) {
        super(new BorderLayout());
        this.ediRule = ediRule;
		this.compareInputData = compareInputData;
        this.isComparison = isComparison;
        this.compareResultContainer = compareResultContainer;
        // Runs last because initialize reads every field set above.
        initialize();
    }

    /*
     * Initialize the tree panel and the table panel side by side
     */
    private void initialize() {
        setComponentName(BasePanel.getLangString("Deploy.EDIRules"));
        // Create Tree and Table Panel
        IBISJPanel treePanel = IBISComponentFactory.createPanel( new BorderLayout() ).withName("EDITree");
        IBISJPanel tablePanel = IBISComponentFactory.createPanel( new BorderLayout() ).withName("EDIDetail");
        //Create Tree Listener
        EDICompareTreeListener comparetreeListener = new EDICompareTreeListener();
        // In comparison mode the tree hides its root; in deployment mode it gets a visible "EDI
        // Rules" root and a checkbox renderer.
        if (isComparison) {
        	// without checkbox
        	ediRuleCompareTree = new EDIRuleCompareTree(ediRule, isComparison);
        } else {
        	// with checkbox
        	ediRuleCompareTree = new EDIRuleCompareTree(ediRule);
        }
        ediRuleCompareTree.expandAll();
        // The tree constructors switch the selection model to discontiguous, so single selection
        // is set again here, after them.
        ediRuleCompareTree.setSingleSelection();
        TreeDecorator ediTreeDec = new TreeDecorator(ediRuleCompareTree);
        treePanel.add(ediTreeDec, BorderLayout.CENTER);
        // Add Tree Listener
        ediRuleCompareTree.addTreeSelectionListener(comparetreeListener);
        // ml is an instance field whose initializer runs before this constructor body, so it is
        // already set when initialize reaches this line.
        ediRuleCompareTree.addMouseListener(ml);
        // add table
        if (!isComparison) {
        	buildComparePanelForEDIDeployment();
        } else {
        	buildComparePanelForAllComparision();
        }
        // Applies to whichever table the branch above created.
        compareResultTable.setSingleSelection();
        TableDecorator tableDecorator = new TableDecorator(compareResultTable);
        tableDecorator.setMaxRows(19);
        tablePanel.add(tableDecorator);

        JSplitPane mainSplitPane =
            (JSplitPane)IBISComponentFactory.createHorizontalSplitPane(treePanel, tablePanel).withName("Main");
        add(mainSplitPane);
        // By default the first leaf of the tree will be shown
        ediRuleCompareTree.showTreeNode((EDICompareTreeNode)ediRuleCompareTree.getRootNode().getFirstLeaf());
    }

    public EDIRuleCompareTree getEdiRuleCompareTree() {
        return ediRuleCompareTree;
    }

    /*
     * Invoked for comparison
     */
    private void buildComparePanelForAllComparision() {
        compareResultTable = new CompareResultTable(isComparison);
        ((CompareResultTable)compareResultTable).setCompareInputData(compareInputData);
        // Two columns: the local source and the server named by compareInputData.
        CompareResultTableModel compareResultTableModel =
            new CompareResultTableModel(new String[]{ "Source", compareInputData.getServerName() }, isComparison);
        compareResultTable.setModel(compareResultTableModel);
        // The sorter is built on the same model instance that the tree listener later refills with
        // setRows.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(compareResultTableModel);
        compareResultTable.setRowSorter(sorter);
    }

    /*
     * Creates the CheckBox having EDI rule comparision table and displays it on the GUI
     * This method will be invoked only for EDI Deployment Flow
     */
    private void buildComparePanelForEDIDeployment() {
        compareResultTable = new CheckboxColumnTable(0, false, false);
        // Create the model
        ediCompareResultTableModel =
            new EDICompareResultTableModel(new String[]{ "Deploy", "Source",
                compareInputData.getServerName() }, isComparison);
        // Three columns, with the Deploy checkbox in column 0 ahead of the source and server
        // columns.
        compareResultTable.setModel(ediCompareResultTableModel);
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(ediCompareResultTableModel);
        compareResultTable.setRowSorter(sorter);
        // Set Checkbox column width
        compareResultTable.getColumnModel().getColumn(0).setMinWidth(40);
        compareResultTable.getColumnModel().getColumn(0).setPreferredWidth(70);
        compareResultTable.getColumnModel().getColumn(0).setMaxWidth(100);
        // The key is the local rule name when it is set, else the remote one; the value is the
        // remote name when it is set, else the local one. For example, local "A" with remote "B"
        // gives A to B, while local "A" with no remote gives A to A.
        Map<String, String> existingRules = new HashMap<String, String>();
        // The tree keeps the same map this panel passed to it.
        Map<String, List<CompareResult>> ediNodes = ediRuleCompareTree.getEdiRule();
        // Results from all nodes share one map, so a key met again replaces the earlier value.
        for (Map.Entry<String, List<CompareResult>> entry : ediNodes.entrySet()) {
            for (CompareResult result : entry.getValue()) {
                if (StringUtil.isNotSet(result.getLocalResult())) {
                    existingRules.put(result.getRemoteResult(), result.getRemoteResult());
                }
                else if (StringUtil.isNotSet(result.getRemoteResult())) {
                    existingRules.put(result.getLocalResult(), result.getLocalResult());
                }
                else {
                    existingRules.put(result.getLocalResult(), result.getRemoteResult());
                }
            }
        }
        ediCompareResultTableModel.setExistingRules(existingRules);
    }

    /**
     * Function to return the CompareTable which is used in the wizard component
     * 
     * @return CompareResultTable
     */
    public CompareResultTable getCompareResultTable() {
        // Call only in comparison mode; in deployment mode the table is a plain
        // CheckboxColumnTable and this cast fails.
        return (CompareResultTable)compareResultTable;
    }

    /*
     * method to get the item that we have selected in tree
     */
    public List<CompareResult> getSelectedTreeData() {
        EDICompareTreeNode selectedNode = ediRuleCompareTree.getSelectedNode();
        // A non-leaf selection yields a new empty list; a leaf returns the list held by the node.
        return selectedNode.isLeaf() ? selectedNode.getResults() : new ArrayList<CompareResult>();
    }

    public List<String> getSelectedEDIRuleFiles() {
        final List<String> selectedEDIRules = new ArrayList<String>();
        // Reads the model class's static map, not this panel's model instance, so the result
        // reflects whatever that class holds.
        final Map<String, String> ediRulesMap = EDICompareResultTableModel.getSelectedEdiRulesMap();
        for (Map.Entry<String, String> entry : ediRulesMap.entrySet()) {
            // Each entry becomes key###value, so key a with value b gives a###b; the order follows
            // the map's iteration.
            selectedEDIRules.add(entry.getKey() + "###" + entry.getValue());
        }
        return selectedEDIRules;
    }

    /*
     * Handles the results once the user selects a tree node.
     */
    private class EDICompareTreeListener implements TreeSelectionListener {

        /**
         * whenever the selection of the tree changes the table needs to be updated
         */
        @Override
        public void valueChanged(TreeSelectionEvent e) {

            // The model type decides the mode: a CompareResultTableModel takes the filtered
            // comparison path, and any other model is treated as the deployment model.
            TableModel tableModel = compareResultTable.getModel();
            EDICompareTreeNode selectedNode = null;
            if (tableModel instanceof CompareResultTableModel) {
                // A null lead path, as when the selection is cleared, leaves selectedNode null and
                // empties the table.
                if (e.getNewLeadSelectionPath() != null) {
                    selectedNode = (EDICompareTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
                }

                CompareResultTableModel compareModel = (CompareResultTableModel)tableModel;
                if (null != selectedNode && selectedNode.isLeaf()) {
                    List<CompareResult> result = selectedNode.getResults();
                    // The two radio checks run in turn; when neither radio is selected, the leaf's
                    // results are shown unfiltered.
                    if (null != compareResultContainer) {
                        if (compareResultContainer.getSameRadio().isSelected()) {
                            result =
                                new CompareFilterHelper().applyMainFilter(result,
                                    CompareConstants.SAME);
                        }
                        if (compareResultContainer.getDiffRadio().isSelected()) {
                            result =
                                new CompareFilterHelper().applyMainFilter(result,
                                    CompareConstants.DIFF);
                        }
                    }
                    compareModel.setRows(result);
                }
                else {
                    compareModel.deleteAllRows();
                }
                // Re-installs the same model instance that is already on the table.
                compareResultTable.setModel(compareModel);
            }
            else {
                EDICompareResultTableModel deployModel = (EDICompareResultTableModel)tableModel;
                if (e.getNewLeadSelectionPath() != null) {
                    selectedNode = (EDICompareTreeNode)e.getNewLeadSelectionPath().getLastPathComponent();
                }
                if (null != selectedNode && selectedNode.isLeaf()) {
                    deployModel.setRows(selectedNode.getResults());
                }
                else {
                    deployModel.deleteAllRows();
                }
                compareResultTable.setModel(deployModel);
            }

        }
    }

    transient MouseListener ml = new MouseAdapter() {

        @Override
        public void mousePressed(MouseEvent e) {
            // Only the deployment model is refreshed on a press; in comparison mode this listener
            // does nothing, and the selection listener alone updates the table.
            TableModel tableModel = compareResultTable.getModel();
            if (tableModel instanceof EDICompareResultTableModel) {
                EDICompareResultTableModel deployModel = (EDICompareResultTableModel)tableModel;
                // A press with nothing selected clears the table.
                EDICompareTreeNode selectedNode = ediRuleCompareTree.getSelectedNode();
                // Uses the tree's current selection rather than the location of the press.
                if (selectedNode != null && selectedNode.isLeaf()) {
                    deployModel.setRows(selectedNode.getResults());
                }
                else {
                    deployModel.deleteAllRows();
                }
                compareResultTable.setModel(deployModel);
            }

        }
    };
}
