/*
 * Lists places where a rule is used inside workflows, and opens the workflow of a row on request.
 * The constructor picks the first column header from workflowType: "bpd" gives the BPD header and
 * any other value the workflow header. It then builds a three-column
 * RuleUsageInWorkflowTableModel. The only row action returned is the edit action,
 * ShowWorkflowAction. That action calls showWorkflow, which looks the row's workflow up by name in
 * the local or server workflow tree and, if it is found, opens it at the row's module.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.actions.ShowAnotherWorkflowAction;
import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

public class RuleUsageInWorkflowTable extends BaseTable {

    private static final long serialVersionUID = 1L;

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(RuleUsageInWorkflowTable.class);

    private RuleUsageInWorkflowTableModel tm;

    /**
     * Created once per table and returned by getEditSelectedRowAction, so the edit slot opens the
     * workflow instead of editing the row.
     */
    private ShowWorkflowAction showWorkflowAction = new ShowWorkflowAction();

    public RuleUsageInWorkflowTable(String workflowType) {
        super(false);

        // workflowType must be non-null, since equals is called on it; RuleUsagePanel passes
        // "technical" or "bpd".
        String firstRowHeaderKey = workflowType.equals("bpd") ? 
                "Repository.businessRules.usagePanel.wfTable.col.bpd"
                : "Repository.businessRules.usagePanel.wfTable.col.workflow";

        String[] tableHeaders = new String[] { 
                BasePanel.getLangString(firstRowHeaderKey),
                BasePanel.getLangString("Repository.businessRules.usagePanel.wfTable.col.module"),
                BasePanel.getLangString("Repository.businessRules.usagePanel.wfTable.col.usage") 
        };

        this.tm = new RuleUsageInWorkflowTableModel(tableHeaders);
        this.setModel(this.tm);
        // Indexes match the COL_ constants of RuleUsageInWorkflowTableModel: workflow, module,
        // usage.
        this.getColumnModel().getColumn(0).setPreferredWidth(180);
        this.getColumnModel().getColumn(1).setPreferredWidth(180);
        this.getColumnModel().getColumn(2).setPreferredWidth(300);
    }

    public RuleUsageInWorkflowTableModel getTM() {
        return this.tm;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public EditRowAction getEditSelectedRowAction() {
        return this.showWorkflowAction;
    }

    /**
     * Edit action whose editRow opens the row's workflow; getTable ties it to the enclosing table
     * instance.
     */
    private class ShowWorkflowAction extends EditRowAction<RuleUsageInWorkflowTableModelRow> {

        private static final long serialVersionUID = 1L;

        public ShowWorkflowAction() {
            super(BasePanel.getLangString("Repository.businessRules.usagePanel.showWorkflow"));
        }

        @Override
        public void editRow(RuleUsageInWorkflowTableModelRow rowToEdit) {
            RuleUsageInWorkflowTable.this.showWorkflow(rowToEdit);
        }

        @Override
        public BaseTable getTable() {
            return RuleUsageInWorkflowTable.this;
        }
    }

    /**
     * Chooses the local workflow tree when the row's workflow is local and the server tree
     * otherwise, and looks the workflow up by name. A workflow that isn't found is only traced at
     * debug level, with nothing shown to the user.
     */
    void showWorkflow(RuleUsageInWorkflowTableModelRow resultEntry) {
        WorkflowTreeNode workflow = null;
        if (resultEntry.isLocalWorkflow()) {
            workflow = BasePanel.getWorkflowPanel().getLocalWorkflowTree()
                    .getWorkflowTreeNode(resultEntry.getWorkflowName());
        } else {
            workflow = BasePanel.getWorkflowPanel().getServerWorkflowTree()
                    .getWorkflowTreeNode(resultEntry.getWorkflowName());
        }

        if (workflow != null) {
            // The third argument is true for server workflows, and the action is run directly with
            // a null event.
            new ShowAnotherWorkflowAction(workflow, resultEntry.getModuleId(), 
                    !resultEntry.isLocalWorkflow()).actionPerformed(null);
        } else {
            Tracer.debug("workflow " + resultEntry.getWorkflowName() + " not found");
        }

    }

    @Override
    public String getComponentName() {
        return "RuleUsageInWorkflow";
    }

}
