/*
 * Swing table of CPA rows that turns a list of CPA ids into row selections and back.
 * setSelectedCPAs maps each id to the index of the first model row with an equal CPA id (scanning
 * the rows in order) and hands the index list to the base table's setSelectedRows. getSelectedCPAs
 * does not use the table's own selection. It reads the per-row selected flags from the model and
 * returns those rows' CPA ids.
 */
package com.velnonex.ibis.plugins.as4.ui.listener;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * A table to choose CPAs that are part of the CPA file.
 */
public class CPAChooserTable extends BaseTable {

	public CPAChooserTable() {
		super(false, false);
	}

	@Override
	public AppendRowsAction getAppendRowAction() {
		return null;
	}

	@Override
	public EditRowAction<?> getEditSelectedRowAction() {
		return null;
	}

	@Override
	public DeleteRowsAction getDeleteSelectedRowsAction() {
		return null;
	}

    public void setSelectedCPAs(StringListProperty selectedRows) {
        // A null property leaves the current selection untouched. A null entry in its value list,
        // or an id with no matching row, adds -1 to the index list.
        if (selectedRows != null) {
            List<Integer> selectedRowsIndexes = new ArrayList<>();
            for (Object value : selectedRows.getValue()) {
                selectedRowsIndexes.add(getIndex(value));
            }
            super.setSelectedRows(selectedRowsIndexes);
        }
    }
    
    private int getIndex(Object value) {
        if (value == null) {
            return -1;
        } else {
            for (int i = 0; i < getModel().getRowCount(); i++) {
                // Casts the model without checking its type, so this lookup assumes a
                // CPAChooserTableModel. The first row whose CPA id equals the value wins.
                if (value.equals(((CPAChooserTableModel) getModel()).getRow(i).getCPAid())) {
                    return i;
                }
            }
        }
        return -1;
    }

	public List<String> getSelectedCPAs() {
		List<String> selectedCPAs = new ArrayList<>();
		TableModel cpaChooserTableModel = getModel();
        // Any other model type yields an empty list. Ids come back in model row order, not
        // selection order.
        if (cpaChooserTableModel instanceof CPAChooserTableModel) {
            for (CPAChooserTableRow row: ((CPAChooserTableModel) cpaChooserTableModel).getSelectedRows()) {
            	selectedCPAs.add(row.getCPAid());
            }
        }
        
		return selectedCPAs;
	}
}
