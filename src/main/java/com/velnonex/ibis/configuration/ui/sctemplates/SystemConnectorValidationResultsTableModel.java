/*
 * Serves validation results to a table as two string columns, wizard name and error message, read
 * by row index from two vectors the caller builds in parallel. The row count is the number passed
 * to the constructor, not either vector's size.
 */
package com.velnonex.ibis.configuration.ui.sctemplates;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Vector;

@SuppressWarnings({ "rawtypes", "serial" })
public class SystemConnectorValidationResultsTableModel extends AbstractBaseTableModel<Vector<Object>> {
    // Column 0 returns the wizard name; any other column index returns the error message.
    private static final int COLUMN_INDEX = 0;

    Vector<String> errorMessages;

    Vector<String> wizardNames;

    // getValueAt reads index row from both vectors, so this count must not exceed either vector's
    // size.
    private int numItems = 0;

    private static int NUM_COLUMNS = 2;

    public SystemConnectorValidationResultsTableModel(int numberOfItems, Vector<String> wizardNames, Vector<String> errorMessages) {

        super(new String[] { BasePanel.getLangString("validationResultDialog.Name"),
                BasePanel.getLangString("validationResultDialog.error") });
        this.numItems = numberOfItems;
        this.wizardNames = wizardNames;
        this.errorMessages = errorMessages;
    }

    @Override
    public Class<Vector<Object>> getRowClass() {
        return null;
    }

    @Override
    public int getRowCount() {
        return numItems;
    }

    @Override
    public int getColumnCount() {
        return NUM_COLUMNS;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column == COLUMN_INDEX) {
            return wizardNames.get(row);
        } else {
            return errorMessages.get(row);
        }

    }

    @Override
    public String getColumnName(int column) {
        if (column == COLUMN_INDEX) {
            return BasePanel.getLangString("ValidationResultDialog.Name");
        } else {
            return BasePanel.getLangString("ValidationResultDialog.error");
        }

    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

}
