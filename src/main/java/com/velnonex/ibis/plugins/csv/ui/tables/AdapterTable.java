/*
 * Swing table for editing an ordered list of field values, each row showing a position number and
 * a value. Rows are built here but numbered by AdapterTableModel, so any ID a new row gets here is
 * replaced on append or insert. Actions for appending, inserting above or below the first selected
 * row, deleting, and escaping or unescaping rows are created lazily and cached in fields. Escaped
 * rows render in gray italics.
 */
package com.velnonex.ibis.plugins.csv.ui.tables;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.csv.ui.tables.actions.EscapeRowAction;
import com.velnonex.ibis.plugins.csv.ui.tables.actions.UnEscapeRowAction;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;

public class AdapterTable extends BaseTable {

    private AppendRowsAction appendRowAction;
    private DeleteRowsAction deleteRowsAction;
    private AbstractToolsetAction appendRowAboveAction;
    private AbstractToolsetAction appendRowBelowAction;
    private EscapeRowAction escapeRowAction;
    private UnEscapeRowAction unescapeRowAction;

    public AdapterTable() {
        setBaseTableModel(new AdapterTableModel());
        // Keeps the ID column narrow, between 20 and 100 pixels wide.
        getColumnModel().getColumn(0).setMinWidth(20);
        getColumnModel().getColumn(0).setPreferredWidth(50);
        getColumnModel().getColumn(0).setMaxWidth(100);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        final Component component = super.prepareRenderer(renderer, rowIndex, colIndex);
        // The renderer for the value column is cast to JLabel. Its text is always taken from the
        // row's value, and only escaped rows get the gray italic style.
        if (colIndex == 1) { // render escaped rows in gray italics
            final JLabel label = (JLabel) component;
            final Font font = label.getFont();
            if (isEscapedRow(rowIndex)) {
                label.setFont(font.deriveFont(Font.ITALIC));
                label.setForeground(Color.GRAY);
            }
            label.setText(getAdapterTableModel().getRow(rowIndex).getValue());
        }
        return component;
    }

    /**
     * Out-of-range indices report false instead of failing on getRow.
     */
    public boolean isEscapedRow(int rowIndex) {
        if (isRowIndexInRange(rowIndex)) {
            return getAdapterTableModel().getRow(rowIndex).isEscaped();
        }
        return false;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // Created on first use and cached, so each call returns the same action instance. It
        // appends an empty row at the end.
        if (appendRowAction == null) {
            appendRowAction = new AppendRowsAction() {
                @Override
                public void appendTableRow() {
                    AdapterTable.this.addTableRow();
                }
            };
        }
        return appendRowAction;
    }

    @Override
    protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
        super.appendCreateActionsToContextMenu(popupMenu);
        // Adds insert-above and insert-below items after the base table's create actions.
        popupMenu.addOrNotActionMenuItem(getAppendRowAboveAction());
        popupMenu.addOrNotActionMenuItem(getAppendRowBelowAction());
    }

    @Override
    protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
        super.appendEditActionsToContextMenu(popupMenu);
        // Adds escape and unescape items after the base table's edit actions.
        popupMenu.addOrNotActionMenuItem(getEscapeRowAction());
        popupMenu.addOrNotActionMenuItem(getUnEscapeRowAction());
    }

    private AbstractToolsetAction getEscapeRowAction() {
        if (escapeRowAction == null) {
            escapeRowAction = new EscapeRowAction() {
                @Override
                protected AdapterTable getTable() {
                    return AdapterTable.this;
                }
            };
        }
        return escapeRowAction;
    }

    private AbstractToolsetAction getUnEscapeRowAction() {
        if (unescapeRowAction == null) {
            unescapeRowAction = new UnEscapeRowAction() {
                @Override
                protected AdapterTable getTable() {
                    return AdapterTable.this;
                }
            };
        }
        return unescapeRowAction;
    }

    private AbstractToolsetAction getAppendRowAboveAction() {
        if (appendRowAboveAction == null) {
            appendRowAboveAction = new AbstractToolsetAction(BasePanel.getLangString("AdapterInsertRowAbove")) {

                @Override
                public void perform(ActionEvent e) throws VelnonexException {
                    insertRowAbove();
                }

                private void insertRowAbove() {
                    // Ends any open cell edit before the row indices shift.
                    AdapterTable.this.stopCellEditing();
                    if (AdapterTable.this.getSelectedRowCount() == 0) {
                        IBISMessage.getInstance().showWarning(BasePanel.getLangString("AdapterErrorSelectRow"));
                        return;
                    }
                    final int rowIndex = AdapterTable.this.getSelectedRow();
                    // The new row takes the selected index, and the selected row moves down one.
                    // The ID passed here is replaced when the model renumbers after the insert.
                    AdapterTable.this.getBaseTableModel()
                            .insertRow(rowIndex, AdapterTable.this.createNewRow(rowIndex + 1));
                    AdapterTable.this.selectInsertedRow(rowIndex);
                }
            };
        }
        return appendRowAboveAction;
    }

    private AbstractToolsetAction getAppendRowBelowAction() {
        if (appendRowBelowAction == null) {
            appendRowBelowAction = new AbstractToolsetAction(BasePanel.getLangString("AdapterInsertRowBelow")) {

                @Override
                public void perform(ActionEvent e) throws VelnonexException {
                    insertRowBelow();
                }

                private void insertRowBelow() {
                    AdapterTable.this.stopCellEditing();
                    if (AdapterTable.this.getSelectedRowCount() == 0) {
                        IBISMessage.getInstance().showWarning(BasePanel.getLangString("AdapterErrorSelectRow"));
                        return;
                    }
                    // Example: with 3 rows and the last row (index 2) selected, rowIndex is 3,
                    // which equals the row count, so the row is appended; otherwise it is inserted
                    // after the selection.
                    final int rowIndex = AdapterTable.this.getSelectedRow() + 1;
                    if (rowIndex == AdapterTable.this.getRowCount()) {
                        AdapterTable.this.addTableRow();
                    } else {
                        AdapterTable.this.getBaseTableModel().insertRow(rowIndex, AdapterTable.this.createNewRow());
                    }
                    AdapterTable.this.selectInsertedRow(rowIndex);
                }
            };
        }
        return appendRowBelowAction;
    }

    @Override
    public EditRowAction<AdapterTableRow> getEditSelectedRowAction() {
        // No edit action is supplied. Values are edited directly in the cell, since the model
        // makes the value column editable.
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (deleteRowsAction == null) {
            deleteRowsAction = new DeleteRowsAction() {
                @Override
                protected BaseTable getTable() {
                    return AdapterTable.this;
                }
            };
        }
        return deleteRowsAction;
    }

    @Override
    public String getComponentName() {
        return "CSVAdapter";
    }

    /**
     * Ends any open edit, removes every row, and leaves one empty row, so the table is never left
     * empty after a reset.
     */
    public void reset() {
        stopCellEditing();
        getBaseTableModel().deleteAllRows();
        addTableRow();
    }

    public void addTableRow() {
        getAdapterTableModel().appendRow(createNewRow());
    }

    public void addTableRow(String value) {
        // The ID from getRowCount is overwritten by the model's appendRow, which sets count + 1.
        getAdapterTableModel().appendRow(createNewRow(getRowCount(), value));
    }

    public void addEscapedTableRow(String value) {
        getAdapterTableModel().appendRow(createEscapedNewRow(value));
    }

    /**
     * Same as a plain new row but flagged escaped, so prepareRenderer draws it in gray italics.
     */
    private AdapterTableRow createEscapedNewRow(String value) {
        final AdapterTableRow row = createNewRow(getRowCount(), value);
        row.setEscaped(true);
        return row;
    }

    private AdapterTableRow createNewRow() {
        return createNewRow(getRowCount());
    }

    private AdapterTableRow createNewRow(int rowId) {
        return createNewRow(rowId, "");
    }

    private AdapterTableRow createNewRow(int rowId, String value) {
        final AdapterTableRow row = new AdapterTableRow();
        row.setID(String.valueOf(rowId));
        row.setValue(value);
        return row;
    }

    /**
     * Selects the value cell of the inserted row and records it as the editing position.
     * setEditingRow and setEditingColumn do not open an editor by themselves.
     */
    private void selectInsertedRow(int rowIndex) {
        clearSelection();
        setRowSelectionInterval(rowIndex, rowIndex);
        setColumnSelectionInterval(1, 1);
        setEditingRow(rowIndex);
        setEditingColumn(1);
    }

    @Override
    public void tableRowMoved() {
        // After a row is moved, the IDs are renumbered to match the new positions.
        getAdapterTableModel().updateRowIDs();
    }

    private AdapterTableModel getAdapterTableModel() {
        return (AdapterTableModel) getBaseTableModel();
    }

}
