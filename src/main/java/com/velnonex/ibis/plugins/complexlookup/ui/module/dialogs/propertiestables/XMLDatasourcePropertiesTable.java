package com.velnonex.ibis.plugins.complexlookup.ui.module.dialogs.propertiestables;

import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.plugins.complexlookup.IBISComplexLookupClient;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

import javax.swing.DefaultCellEditor;

/**
 * Column table with a cell editor for the name column that rejects duplicates. Rows are appended
 * and deleted inline, not in a separate dialog.
 */
public class XMLDatasourcePropertiesTable extends BaseTable {

    /**
     * This class will allow the editing of unique column names only. If the column name is not unique an error message will be shown
     */
    private class UniqueNameCellEditor extends DefaultCellEditor {

        public UniqueNameCellEditor() {
            super(new IBISJTextField());
        }

        /**
         *
         * {@inheritDoc}
         *
         * @see javax.swing.DefaultCellEditor#stopCellEditing()
         */
        @Override
        public boolean stopCellEditing() {
            // A value that is not set skips the uniqueness check and is committed as it is.
            String value = (String) getCellEditorValue();

            if (StringUtil.isSet(value)) {
                if (!isUniqueColumnName(value)) {
                    String message = IBISComplexLookupClient.getLangString("XMLDatasourcePropertiesPanel.Error.ColumnNameAlreadyExists", new String[]{value});
                    IBISMessage.getInstance().showError(XMLDatasourcePropertiesTable.this, message);
                    // Returning false keeps the editor open with the rejected text, so the user
                    // can correct it.
                    return false;
                }
            }
            return super.stopCellEditing();
        }

        /**
         * Checks if the column name is unique.
         *
         * @param columnName the column name to check.
         * @return true, if the column name is unique.
         */
        private boolean isUniqueColumnName(String columnName) {
            // Checks against every other row in the model, ignoring case.
            List<XMLDatasourcePropertiesTableRow> rows = ((XMLDatasourcePropertiesTableModel) XMLDatasourcePropertiesTable.this.getBaseTableModel()).getRows();
            int editingRow = XMLDatasourcePropertiesTable.this.getEditingRow();
            if (editingRow >= 0) {
                editingRow = XMLDatasourcePropertiesTable.this.convertRowIndexToModel(editingRow);
            }
            for (int i = 0; i < rows.size(); i++) {
                if (i != editingRow && rows.get(i).getColumnName().equalsIgnoreCase(columnName)) {
                    return false;
                }
            }
            return true;
        }
    }
    private AppendRowsAction fAppendRowAction;
    private DeleteRowsAction fRemoveRowAction;

    public XMLDatasourcePropertiesTable() {
        super(true, false);
        setModel(new XMLDatasourcePropertiesTableModel());
        // The "#" column is narrowed to at most 25 pixels.
        this.getColumnModel().getColumn(0).setMaxWidth(25);
        // The uniqueness check applies only to the name column; the index and comment columns keep
        // the default editor.
        this.getColumnModel().getColumn(XMLDatasourcePropertiesTableModel.COLUMN_NAME).setCellEditor(new UniqueNameCellEditor());
    }

    /**
     * Returns the action to append a row to the table.
     *
     * @return the action to append a row to the table.
     */
    @Override
    public AppendRowsAction getAppendRowAction() {
        // Created once and reused on later calls.
        if (this.fAppendRowAction == null) {
            this.fAppendRowAction = new AppendRowsAction() {

                @Override
                public void appendTableRow() {
                    XMLDatasourcePropertiesTableRow row = new XMLDatasourcePropertiesTableRow();
                    // A new row gets the next number after the current count. For example, with 3
                    // rows the new row gets index 4.
                    row.setIndex(XMLDatasourcePropertiesTable.this.getRowCount() + 1);
                    ((XMLDatasourcePropertiesTableModel) XMLDatasourcePropertiesTable.this.getModel()).appendRow(row);
                }
            };
        }
        return this.fAppendRowAction;
    }

    /**
     * Returns the action to remove the currently selected rows.
     *
     * @return the action to remove the currently selected rows.
     */
    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        if (this.fRemoveRowAction == null) {
            this.fRemoveRowAction = new DeleteRowsAction() {

                @Override
                protected BaseTable getTable() {
                    return XMLDatasourcePropertiesTable.this;
                }
            };
        }
        return this.fRemoveRowAction;
    }

    /**
     * The rows are not edited in a dialog.
     */
    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Null signals that this table has no edit-row action.
        return null;
    }

    @Override
    public String getComponentName() {
        return "XMLDatasourceProperties";
    }
}
