/*
 * Shows rule details supplied by a subclass in a six-column tree table, letting the user pick one
 * rule file. getRuleTreeTableNodes wraps each detail in a node and, when a standard filter is
 * active, keeps only details whose standard equals the filter's format. getRuleTreeModel sorts
 * those nodes and adds them under a "Rules" root. validateDialog accepts exactly one selected row
 * that resolves to a node with a file name, and stores that node so getSelectedEDIRuleFile can
 * return its file name afterwards. The filtering constructor records the filter before calling
 * buildDialog, so any list built during that call already sees it.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.treetable.JTreeTable;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreePath;

/**
 * A standard dialog for selecting a Rule from the server
 */
public abstract class SelectServerRuleDialog extends AbstractDialog{

    /**
     * Used only to log a VelnonexException raised while building the table model.
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(SelectServerRuleDialog.class);

    //gui components
    private JTreeTable treeTable;

    /**
     * Assigned by validateDialog from the single selected row, even when that node then fails the
     * file-name check; read by getSelectedEDIRuleFile.
     */
    private RuleTreeTableNode fSelectedNode;

    /**
     * Set together with filterStandard by filterByStandard; while false, filterStandard is not
     * read.
     */
    private boolean filterByStandard = false;

    private EDIFormat filterStandard = null;

    public SelectServerRuleDialog(Component parent) {
        super(parent);
        buildDialog();
    }

    /**
     * A null filterStandard leaves filtering off, the same as the one-argument constructor.
     */
    public SelectServerRuleDialog(Component parent, EDIFormat filterStandard) {
        super(parent);
        filterByStandard(filterStandard);
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("REDownloadFromServer.dialog.title");
    }

    @Override
    protected String getDialogDescription() {
        return null;
    }

    @Override
    protected JComponent getFirstFocusComponent() {
        return treeTable;
    }

    /**
     * Null until validateDialog has resolved a selected row to a node.
     */
    public String getSelectedEDIRuleFile(){
        return fSelectedNode == null ? null : fSelectedNode.getFileName();
    }

    /**
     * JTree gives no path for a row that is negative or not shown, so such rows yield null here.
     */
    private RuleTreeTableNode getSelectedNode(int row) {
        final TreePath selectedPath = treeTable.getTree().getPathForRow(row);
        if (selectedPath != null) {
            return (RuleTreeTableNode) selectedPath.getLastPathComponent();
        }
        else {
            return null;
        }
    }

    protected boolean validateDialog(){
        // treeTable stays null when building the model threw in createInputPane, and validation
        // then always fails with a warning.
        final int[] selectedRows = treeTable == null ? null : treeTable.getSelectedRows();
        if (selectedRows == null || selectedRows.length != 1) {
            IBISMessage.getInstance().showWarning(getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
            return false;
        }
        else {
            fSelectedNode = getSelectedNode(selectedRows[0]);
            if (fSelectedNode == null) {
                IBISMessage.getInstance().showWarning(getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
                return false;
            }
            else if (StringUtil.isNotSet(fSelectedNode.getFileName())) {
                IBISMessage.getInstance().showWarning(getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
                return false;
            }
            else {
                return true;
            }
        }
    }

    /**
     * On a VelnonexException the error is logged and an empty panel is returned, so the dialog
     * still opens but no row can be validated.
     */
    protected JComponent createInputPane() {

        try{
            treeTable = new JTreeTable(getRuleTreeModel());
            this.treeTable.setRowSelectionAllowed(true);
            this.treeTable.setColumnSelectionAllowed(false);
            this.treeTable.setEditable(false);
            this.treeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Header indices 0 to 5 require the model to expose at least six columns in this
            // order.
            this.treeTable.getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.standard"));
            this.treeTable.getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.name"));
            this.treeTable.getColumnModel().getColumn(2).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.release"));
            this.treeTable.getColumnModel().getColumn(3).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.version"));
            this.treeTable.getColumnModel().getColumn(4).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.agency"));
            this.treeTable.getColumnModel().getColumn(5).setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.description"));

            JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(ScrollPaneFactory.createScrollPane(this.treeTable), BorderLayout.CENTER);

            return panel;
        }
        catch(VelnonexException e){
            SelectServerRuleDialog.Tracer.error("Could not get the edi config file details from the server.", e);
            return new JPanel();
        }
    }

    private TreeTableModel getRuleTreeModel() throws VelnonexException{
        List<RuleTreeTableNode> ruleDetailNodes = getRuleTreeTableNodes();
        // Sorting happens before insertion, so the tree shows the nodes in comparator order.
        Collections.sort(ruleDetailNodes,new RuleTreeTableNodeComparator());

        RuleTreeTableModel ruleTreeModel = new RuleTreeTableModel(new RuleTreeTableNode("Rules"));
        for(RuleTreeTableNode ruleTreeTableNode:ruleDetailNodes){
            ruleTreeModel.add(ruleTreeTableNode);
        }

        return ruleTreeModel;
    }

    /**
     * For example, details with standards A, B and A under a filter whose format is A give two
     * nodes; with no filter all three are kept.
     */
    protected List<RuleTreeTableNode> getRuleTreeTableNodes() throws VelnonexException{
        List<EDIRuleDetails> detailList = getEDIRuleListFromServer();
        ArrayList<RuleTreeTableNode> ruleDetailNodes = new ArrayList<RuleTreeTableNode>();
        for(EDIRuleDetails details : detailList){
            String standard = details.getStandard();
            RuleTreeTableNode node = new RuleTreeTableNode(details);

            if (filterByStandard){
                if (standard.equals(this.filterStandard.getFormat())){
                    ruleDetailNodes.add(node);
                }
            }
            else{
                ruleDetailNodes.add(node);
            }

        }

        return ruleDetailNodes;
    }

    /**
     * Supplies the raw rule details; any VelnonexException it throws reaches createInputPane.
     */
    protected abstract List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException;

    /**
     * A null argument is ignored and keeps any earlier filter; the filter only affects node lists
     * built after this call.
     */
    public void filterByStandard(EDIFormat filterStandard){
        if (filterStandard != null){
            this.filterByStandard = true;
            this.filterStandard = filterStandard;
        }
    }

    /**
     * Fixed identifier returned regardless of filter or selection.
     */
    public String getComponentName() {
        return "SelectServerRule";
    }
}
