/*
 * Shows auto-detection mapping sets in a row-selection table backed by MappingSetsTableModel. Rows
 * created here, imported from an AutoDetectionMapping or pasted are registered with the table as
 * property change listener. Each change a row reports triggers a full model refresh that keeps the
 * selection. Appending adds a blank row, selects it and calls the newRowAppended hook, and
 * deleting a single row detaches the listener from it.
 */
package com.velnonex.ibis.plugins.edi.ui.wizards.module.tables;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.plugins.edi.model.AutoDetectionMapping;
import com.velnonex.ibis.plugins.edi.model.Field;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public abstract class MappingSetsTable extends BaseTable implements PropertyChangeListener {

    /**
     * Built on first request, then reused by every later getter call.
     */
    private AppendRowsAction appendMappingSetAction;
    private DeleteRowsAction deleteMappingSetAction;

    public MappingSetsTable() {
        super(true, true);

        setBaseTableModel(new MappingSetsTableModel());
        setCellSelectionEnabled(false);
        setRowSelectionAllowed(true);
    }

    // ******
    // rows / table actions
    // ******

    @Override
    public AppendRowsAction getAppendRowAction() {
        // cache entity action instance
        if (appendMappingSetAction == null) {
            appendMappingSetAction = new AppendRowsAction() {
                @Override
                public void appendTableRow() {
                    // The row is appended before the last row is selected, so the hook runs with
                    // the new row already selected.
                    MappingsSetsRow newRow = MappingSetsTable.this.createNewRow();
                    MappingSetsTable.this.appendRow(newRow);
                    MappingSetsTable.this.selectLastTableRow();
                    MappingSetsTable.this.newRowAppended();
                }
            };
        }

        return appendMappingSetAction;
    }

    /**
     * Runs once per append action, after the new row is in the model and selected.
     */
    protected abstract void newRowAppended();

    /**
     * An empty table gets -1, which clears the selection.
     */
    public void selectFirstTableRow() {
        int rows = getRowCount();
        if (rows > 0) {
            setSelectedRow(0);
        } else {
            setSelectedRow(-1);
        }
    }

    /**
     * With 3 rows this selects index 2; an empty table keeps its current selection.
     */
    private void selectLastTableRow() {
        int rows = getRowCount();
        if (rows > 0) {
            setSelectedRow(rows - 1);
        }
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteMappingSetAction == null) {
            deleteMappingSetAction = new DeleteRowsAction() {
                @Override
                protected void deleteRows(int[] idx) {
                    if (idx != null && idx.length == 1) {
                        // The view index is mapped to a model index because sorting or filtering
                        // can reorder the view rows.
                        int rowToDelete = idx[0];
                        // remove property change listener from removed row
                        MappingsSetsRow row = ((MappingSetsTableModel) MappingSetsTable.this.getBaseTableModel()).getRow(getTable().convertRowIndexToModel(rowToDelete));
                        row.removePropertyChangeListener(MappingSetsTable.this);
                    }
                }

                @Override
                protected BaseTable getTable() {
                    return MappingSetsTable.this;
                }
            };
        }
        return deleteMappingSetAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A full data-changed event can drop the selection, so it is read first and restored
        // afterwards.
        int selectedRow = getSelectedRow();
        // each property change of an row cause a table data changed event.
        ((MappingSetsTableModel) getBaseTableModel()).fireModelChanged();
        setSelectedRow(selectedRow);
    }

    private MappingsSetsRow createNewRow() {
        MappingsSetsRow newRow = new MappingsSetsRow();
        // Registering at creation means every setter call on the row, the initial ones included,
        // refreshes this table.
        newRow.addPropertyChangeListener(this);
        return newRow;
    }

    private void appendRow(MappingsSetsRow newRow) {
        ((MappingSetsTableModel) getBaseTableModel()).appendRow(newRow);
    }

    public void appendRow(AutoDetectionMapping mapping) {

        MappingsSetsRow row = createNewRow();
        // Each setter here fires an event to this table, so the model refreshes three times before
        // the row is added.
        row.setMappingName(mapping.getMappingName());
        row.setRuleName(mapping.getRuleFileName());

        List<Field> mappingFields = mapping.getFields();
        row.setFields(mappingFields);

        appendRow(row);
    }

    /**
     * Listeners are attached before the base paste runs, so pasted rows already notify this table
     * once they are in the model.
     */
    @Override
    protected void pasteClonedTableRows(List<?> clonedRows) {
        // register this table as property change listener on the pasted rows
        for (Object clonedRow : clonedRows) {
            ((MappingsSetsRow) clonedRow).addPropertyChangeListener(this);
        }

        super.pasteClonedTableRows(clonedRows);
    }
}
