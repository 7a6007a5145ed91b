/*
 * Shows an editable, headerless table whose rows are plain strings. The nested model returns the
 * row string itself as the cell value and writes edits back into the row list. The constructor
 * builds the append and delete actions, and the overridden getters hand them out. The edit getter
 * returns null, so no edit action is offered. setData replaces all rows, while getData and
 * getDataDistinct read them back.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import java.util.ArrayList;
import java.util.List;

public class StringListTable extends BaseTable {
    private static final long serialVersionUID = 1L;
    private final DeleteRowsAction deleteAction;
    private final AppendRowsAction addAction;

    public StringListTable(boolean rowMovementEnabled, boolean copyPasteEnabled, String addActionTitle, String deleteActionTitle) {
        super(rowMovementEnabled, copyPasteEnabled);
        setModel(new StringListTableModel());
        setTableHeader(null);
        deleteAction = new DeleteRowsAction(deleteActionTitle) {
            @Override
            protected BaseTable getTable() {
                return StringListTable.this;
            }
        };

        // The row count read before appending is the new row's index. With 3 rows, for example,
        // the blank row lands at index 3, is selected, and is opened for editing in column 0.
        addAction = new AppendRowsAction(addActionTitle) {
            private static final long serialVersionUID = 1L;
            @Override
            public void appendTableRow() {
                int rowCount = StringListTable.this.getRowCount();
                StringListTable.this.getTM().appendRow("");
                StringListTable.this.changeSelection(rowCount, 0, false, false);
                StringListTable.this.editCellAt(rowCount, 0);
            }
        };
    }

    /**
     * Deletes before appending, so the new list replaces the old rows instead of extending them.
     */
    public void setData(List<String> data) {
        getTM().deleteAllRows();
        getTM().appendRows(data);
    }

    public List<String> getData() {
        return getTM().getRows();
    }

    /**
     * Keeps the first occurrence of each string in row order, so rows a, b, a yield a, b. The
     * contains check makes this quadratic in the row count.
     */
    public List<String> getDataDistinct() {
        List<String> distinctValuesList = new ArrayList<>();
        for (String rowEntry : getTM().getRows()) {
            if (!distinctValuesList.contains(rowEntry)) {
                distinctValuesList.add(rowEntry);
            }
        }
        return distinctValuesList;
    }

    /**
     * The cast holds because the constructor installs a StringListTableModel.
     */
    protected AbstractBaseTableModel<String> getTM() {
        return (AbstractBaseTableModel<String>) getBaseTableModel();
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return addAction;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return deleteAction;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    public static class StringListTableModel extends AbstractBaseTableModel<String> {
        private static final long serialVersionUID = 1L;

        public StringListTableModel() {
            super("");
        }

        @Override
        public Class<String> getRowClass() {
            return String.class;
        }

        @Override
        public Object getValueAt(String row, int columnIndex) {
            return row;
        }

        /**
         * The row string is the only value, so the column index is ignored and the edited value
         * replaces the whole row.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            rows.set(rowIndex, (String) value);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }
    }

    @Override
    public String getComponentName() {
        return "StringList";
    }
}
