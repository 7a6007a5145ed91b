/*
 * Shows EDI rule rows from an EDIRuleManagementTableModel with row filtering turned on, and draws
 * the qualifier and schema columns as icons. Each action is created on first request and cached in
 * its field. Anonymous subclasses point each action back at this table. The context menu adds the
 * folder action after the create actions, rename after the edit actions, and a separator plus
 * download after the delete actions. selectEDIRule finds a row by rule name and selects it in view
 * coordinates.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import java.util.List;
import java.util.Optional;

public class EDIRuleManagementTable extends BaseTable {

    private AppendRowsAction addEDIRuleAction;
    private DeleteRowsAction deleteAction;
    private EditRowAction<EDIRuleManagementTableRow> editAction;
    private RenameEDIRuleAction renameFileAction;
    private AddEDIRuleFileAction addRuleFolderAction;
    private DownloadEDIRuleFileAction downloadEDIRuleFileAction;

    public EDIRuleManagementTable() {
        super(false, false, false);
        setBaseTableModel(new EDIRuleManagementTableModel());
        // Enable row filtering
        enableRowFiltering(true);
        // Columns 6 and 7 are the QUALIFIER and SCHEMA indices of the model, whose values the
        // renderer turns into icons.
        getColumnModel().getColumn(6).setCellRenderer(new EDIRuleManagementTableCellRenderer());
        getColumnModel().getColumn(7).setCellRenderer(new EDIRuleManagementTableCellRenderer());
    }

    @Override
    protected List<AbstractToolsetAction> getCustomTableActions() {
        // These three actions are offered in this order in addition to the base table actions.
        return List.of(getAddEDIRuleFolderAction(), getDownloadEDIRuleAction(), getRenameEDIRuleAction());
    }

    /**
     * Created lazily once, so every caller, including the context menu, gets the same instance.
     */
    public AbstractToolsetAction getAddEDIRuleFolderAction() {
        if (addRuleFolderAction == null) {
            this.addRuleFolderAction = new AddEDIRuleFileAction() {

                @Override
                public EDIRuleManagementTable getTable() {
                    return EDIRuleManagementTable.this;
                }
            };
        }
        return addRuleFolderAction;
    }

    public AbstractToolsetAction getDownloadEDIRuleAction() {
        if (downloadEDIRuleFileAction == null) {
            this.downloadEDIRuleFileAction = new DownloadEDIRuleFileAction(
                IBISConfigurationSuite.getLangString("Repository.DownloadFile.ContextMenu"), this);
        }
        return downloadEDIRuleFileAction;
    }

    /**
     * Overrides the base append action so that adding a row goes through AddEDIRuleAction bound to
     * this table.
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        if (addEDIRuleAction == null) {
            addEDIRuleAction = new AddEDIRuleAction() {

                @Override
                protected BaseTable getBaseTable() {
                    return EDIRuleManagementTable.this;
                }
            };
        }
        return addEDIRuleAction;
    }

    public RenameEDIRuleAction getRenameEDIRuleAction() {
        if (renameFileAction == null) {
            this.renameFileAction = new RenameEDIRuleAction() {

                @Override
                public EDIRuleManagementTable getTable() {
                    return EDIRuleManagementTable.this;
                }
            };
        }
        return renameFileAction;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        if (editAction == null) {
            editAction = new EditEDIRuleAction() {
                @Override
                public EDIRuleManagementTable getTable() {
                    return EDIRuleManagementTable.this;
                }
            };
        }
        return editAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteAction == null) {
            this.deleteAction = new DeleteEDIRuleAction() {
                @Override
                protected BaseTable getTable() {
                    return EDIRuleManagementTable.this;
                }
            };
        }
        return deleteAction;
    }

    @Override
    public void appendCreateActionsToContextMenu(final ISPopupMenu popupMenu) {
        super.appendCreateActionsToContextMenu(popupMenu);
        popupMenu.addOrNotActionMenuItem(getAddEDIRuleFolderAction());
    }

    @Override
    protected void appendEditActionsToContextMenu(final ISPopupMenu popupMenu) {
        super.appendEditActionsToContextMenu(popupMenu);
        popupMenu.addOrNotActionMenuItem(getRenameEDIRuleAction());
    }

    @Override
    protected void appendDeleteActionsToContextMenu(final ISPopupMenu popupMenu) {
        super.appendDeleteActionsToContextMenu(popupMenu);
        popupMenu.addSeparator();
        popupMenu.addOrNotActionMenuItem(getDownloadEDIRuleAction());
    }

    /**
     * If no row has that rule name, nothing is selected and the current selection is left as it
     * is.
     */
    public void selectEDIRule(final String ediRuleFileName) {
        findTableRow(ediRuleFileName).ifPresent(idx -> setSelectedRow(idx, true));
    }

    /**
     * Rows are searched in model order and only the first match is used when names repeat.
     */
    private Optional<Integer> findTableRow(final String ruleFileName) {
        final EDIRuleManagementTableModel tableModel = (EDIRuleManagementTableModel)getBaseTableModel();
        // The model index is converted to a view index because filtering and sorting change row
        // positions; for example, with three rows filtered out ahead of it, model row 3 can be
        // shown as view row 0.
        return tableModel.getRows().stream().filter(row -> row.getRuleName().equals(ruleFileName)).findFirst()
            .map(tableModel::getRowIdx).map(this::convertRowIndexToView);
    }
}
