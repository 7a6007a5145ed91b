/*
 * Maps each RuleTableRow onto three columns: a Boolean selection flag, the file name and the
 * localized validation status. Only the selection cell is editable, and only for rows flagged
 * valid, so invalid rule files cannot be ticked by hand.
 */
package com.velnonex.ibis.configuration.utils.edi;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;

/**
 * List view of all available rule files to be published
 */
class RuleTableModel extends AbstractBaseTableModel<RuleTableRow> {

	/**
	 * @see AbstractBaseTableModel#AbstractBaseTableModel(String[])
	 */
	RuleTableModel(String[] tableHeader) {
		super(tableHeader);
	}

	@Override
	public Class<RuleTableRow> getRowClass() {
		return RuleTableRow.class;
	}

	@Override
	public Class<?> getColumnClass(final int columnIndex) {
		// Reporting Boolean for column 0 lets the table render and edit that column as a checkbox.
		if (columnIndex == 0) {
			return Boolean.class;
		}

		return super.getColumnClass(columnIndex);
	}

	@Override
	public Object getValueAt(final RuleTableRow row, final int columnIndex) {
		// Any index other than 0 or 1 falls through to the status text.
		if (columnIndex == 0)
			return row.isSelected();
		else if (columnIndex == 1) {
			return row.getRuleFileName();
		} else
			return row.getRuleValidationStatus();
	}

	@Override
	public void setValueAt(final Object aValue, final RuleTableRow row, final int columnIndex) {
		if (columnIndex == 0)
			row.setSelected((Boolean) aValue);

		if (columnIndex == 1) {
			row.setRuleFileName((String) aValue);
		}

	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		if (columnIndex == 0) {
			// A row's validity is fixed when it is built, so an invalid row stays locked.
			return getRow(rowIndex).isValid();
		}
		return false;
	}
}
