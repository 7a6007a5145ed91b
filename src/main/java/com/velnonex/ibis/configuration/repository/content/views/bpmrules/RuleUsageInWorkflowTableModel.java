/*
 * Turns RuleUsageInWorkflowTableModelRow objects into the three display columns of a
 * RuleUsageInWorkflowTable: workflow name, module name and usage text. Headers come from the
 * caller, so the same model serves both the workflow table and the BPD table.
 */
package com.velnonex.ibis.configuration.repository.content.views.bpmrules;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

public class RuleUsageInWorkflowTableModel extends AbstractBaseTableModel<RuleUsageInWorkflowTableModelRow> {

    private static final long serialVersionUID = 1L;

    public static final int COL_WORKFLOW_NAME = 0;
    public static final int COL_MODULE_NAME = 1;
    public static final int COL_USAGE = 2;

    public RuleUsageInWorkflowTableModel(String[] tableHeaders) {
        super(tableHeaders);
    }

    @Override
    public Class<RuleUsageInWorkflowTableModelRow> getRowClass() {
        return RuleUsageInWorkflowTableModelRow.class;
    }

    /**
     * Workflow and module names get a space and a localized local marker when the row reports them
     * as local; a local workflow named Order shows as Order, a space, then that marker. The usage
     * column formats the row's language key with its parameters. Any other index gives null.
     */
    @Override
    public Object getValueAt(RuleUsageInWorkflowTableModelRow row, int columnIndex) {

        if (columnIndex == COL_WORKFLOW_NAME) {
            return row.getWorkflowName() 
                    + (row.isLocalWorkflow()?  " " + BasePanel.getLangString("Repository.businessRules.usagePanel.wfTable.local") : "");
        }
        else if (columnIndex == COL_MODULE_NAME) {
            return row.getModuleName() 
                    + (row.isLocalModule()?  " " + BasePanel.getLangString("Repository.businessRules.usagePanel.wfTable.local") : "");
        }
        else if (columnIndex == COL_USAGE) {
            return BasePanel.getLangString(row.getUsageDescriptionLangKey(), row.getUsageDescriptionParams());
        }

        return null;
    }

}
