/*
 * Abstract dialog that lists EDI rules in a tree table and, on OK, deletes the chosen rule files
 * from the server. Subclasses supply the rule details through getEDIRuleListFromServer.
 * getRuleTreeTableNodes drops rules whose standard differs from an optional filter,
 * getRuleTreeModel sorts the rest under a "Rules" root, and createInputPane shows them in six
 * localized columns. doOkAction runs validateDialog, which accepts only leaf rows that carry a
 * file name and stores them in fSelectedNodes. It then deletes each file as type "EDIRule" for the
 * current user and closes the dialog.
 */
package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.treetable.JTreeTable;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;
import com.velnonex.ibis.plugins.edi.model.EDIFormat;
import com.velnonex.ibis.plugins.edi.util.EDIRuleDetails;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

public abstract class DeleteServerRuleDialog extends AbstractDialog {

    private static final IBISTracer Tracer = IBISTracer.getTracer(DeleteServerRuleDialog.class);
    private JTreeTable treeTable;
    /**
     * Filled by validateDialog and again by doOkAction from the current table selection;
     * getSelectedEDIRuleFiles reads it.
     */
    private List<RuleTreeTableNode> fSelectedNodes;
    /**
     * Becomes true only together with a non-null filterStandard, so getRuleTreeTableNodes
     * dereferences the format only when one was given. Nothing in the class clears the flag again.
     */
    private boolean filterByStandard = false;
    private EDIFormat filterStandard = null;

    /**
     * Object type passed to deleteObject for every file.
     */
    private static String EDI_RULE_TYPE = "EDIRule";

    public DeleteServerRuleDialog(Component parent) {
        super(parent);
        buildDialog();
    }

    /**
     * Stores the standard filter before buildDialog is called; a null format leaves every rule
     * listed.
     */
    public DeleteServerRuleDialog(Component parent, final EDIFormat format) {
        super(parent);
        filterByStandard(format);
        buildDialog();
    }

    @Override
    protected String getDialogTitle() {
        return getLangString("REDeleteFromServer.dialog.title");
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
     * Returns null while no selection has been stored; otherwise it gives one file name per stored
     * node, in selection order.
     */
    public String[] getSelectedEDIRuleFiles() {
        String[] fileNames = null;
        if (fSelectedNodes != null) {
            fileNames = new String[fSelectedNodes.size()];
            for (int i = 0; i < fSelectedNodes.size(); i++) {
                fileNames[i] = (fSelectedNodes.get(i)).getFileName();
            }
        }

        return fileNames;
    }

    /**
     * Row indices are turned into nodes through the tree's path for each row. A row with no path
     * is skipped, so the list can be shorter than the array.
     */
    private List<RuleTreeTableNode> getSelectedNodes(int[] selectedRows) {
        final List<RuleTreeTableNode> nodes = new ArrayList<RuleTreeTableNode>();
        for (int selectedRow : selectedRows) {
            final TreePath selectedPath = treeTable.getTree().getPathForRow(selectedRow);
            if (selectedPath != null) {
                nodes.add((RuleTreeTableNode) selectedPath.getLastPathComponent());
            }
        }

        return nodes;
    }

    /**
     * A null node, a node with children, or a leaf without a file name each fail with the same
     * warning. For example, picking two leaves with file names passes, while picking a leaf
     * together with its parent fails because the parent has children. If createInputPane failed,
     * treeTable is null and this reports an empty selection.
     */
    @Override
    protected boolean validateDialog() {
        final int[] selectedRows = treeTable != null ? treeTable.getSelectedRows() : null;
        if (selectedRows == null || selectedRows.length < 1) {
            IBISMessage.getInstance().showWarning(getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
            return false;
        }
        fSelectedNodes = getSelectedNodes(selectedRows);
        if (fSelectedNodes != null) {
            for (RuleTreeTableNode node : fSelectedNodes) {
                if (node != null) {
                    if (node.getChildCount() < 1) {
                        // single node
                        if (StringUtil.isNotSet(node.getFileName())) {
                            IBISMessage.getInstance().showWarning(
                                    getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
                            return false;
                        }
                    } else {
                        IBISMessage.getInstance().showWarning(
                                getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
                        return false;
                    }
                } else {
                    IBISMessage.getInstance().showWarning(
                            getLangString("REDownloadFromServer.dialog.error.wrongSelection"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If loading the rules throws a VelnonexException, the error is traced and an empty panel is
     * returned, leaving treeTable null. The header setup assumes the model has at least six
     * columns.
     */
    @Override
    protected JComponent createInputPane() {
        try {
            treeTable = new JTreeTable(getRuleTreeModel());
            treeTable.setRowSelectionAllowed(true);
            treeTable.setColumnSelectionAllowed(false);
            treeTable.setEditable(false);

            treeTable.getColumnModel().getColumn(0)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.standard"));
            treeTable.getColumnModel().getColumn(1)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.name"));
            treeTable.getColumnModel().getColumn(2)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.release"));
            treeTable.getColumnModel().getColumn(3)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.version"));
            treeTable.getColumnModel().getColumn(4)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.agency"));
            treeTable.getColumnModel().getColumn(5)
                    .setHeaderValue(BasePanel.getLangString("REDownloadFromServer.dialog.table.col.description"));

            final JPanel panel = new JPanel(new BorderLayout());
            panel.setBorder(INPUT_PANE_BORDER);
            panel.add(ScrollPaneFactory.createScrollPane(treeTable), BorderLayout.CENTER);
            return panel;
        } catch (VelnonexException e) {
            Tracer.error("Could not get the edi config file details from the server.", e);
        }
        return new JPanel();
    }

    private TreeTableModel getRuleTreeModel() throws VelnonexException {
        final List<RuleTreeTableNode> ruleDetailNodes = getRuleTreeTableNodes();
        // Sorting happens before the nodes are added, so the order the model receives follows
        // RuleTreeTableNodeComparator.
        Collections.sort(ruleDetailNodes, new RuleTreeTableNodeComparator());
        RuleTreeTableModel ruleTreeModel = new RuleTreeTableModel(new RuleTreeTableNode("Rules"));
        for (RuleTreeTableNode ruleTreeTableNode : ruleDetailNodes) {
            ruleTreeModel.add(ruleTreeTableNode);
        }

        return ruleTreeModel;
    }

    protected List<RuleTreeTableNode> getRuleTreeTableNodes() throws VelnonexException {
        final List<EDIRuleDetails> detailList = getEDIRuleListFromServer();
        final List<RuleTreeTableNode> ruleDetailNodes = new ArrayList<RuleTreeTableNode>();

        for (EDIRuleDetails details : detailList) {
            final String standard = details.getStandard();
            final RuleTreeTableNode node = new RuleTreeTableNode(details);
            // With a filter, a rule is kept only when its standard string equals the filter's
            // getFormat() value exactly.
            if (filterByStandard) {
                if (standard.equals(filterStandard.getFormat())) {
                    ruleDetailNodes.add(node);
                }
            } else {
                ruleDetailNodes.add(node);
            }
        }
        return ruleDetailNodes;
    }

    protected abstract List<EDIRuleDetails> getEDIRuleListFromServer() throws VelnonexException;

    /**
     * @param filterStandard
     *            the filterStandard to set
     */
    public void filterByStandard(final EDIFormat filterStandard) {
        // A null argument is ignored and keeps the current filter; a later non-null call replaces
        // the standard.
        if (filterStandard != null) {
            this.filterByStandard = true;
            this.filterStandard = filterStandard;
        }
    }

    @Override
    public String getComponentName() {
        return "SelectServerRule";
    }

    @Override
    public void doOkAction() {
        // If validation fails, the dialog is only brought back to the front and stays open.
        if (validateDialog()) {
            final int[] selectedRows = treeTable.getSelectedRows();
            fSelectedNodes = getSelectedNodes(selectedRows);
            final String[] fileNames = getSelectedEDIRuleFiles();

            // delete rule from server
            try {
                Tracer.debug("delete rule from server");
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                // Deletes one file after another. If any call throws, the loop stops, the error is
                // traced only at debug level, and the dialog stays open, while files deleted
                // before the failure stay deleted.
                for(String file:fileNames) {
                    client.deleteObject(CurrentUser.getName(), file, EDI_RULE_TYPE);
                }

                // The dialog is marked not canceled and closed only once every delete has
                // returned.
                setCanceled(false);
                closeDialog();
            } catch (Exception e) {
                Tracer.debug("delete rule error: ", e);
            }
        } else {
            toFront();
        }
    }
}
