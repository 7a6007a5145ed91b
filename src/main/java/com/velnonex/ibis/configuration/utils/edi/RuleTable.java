/*
 * Swing table of rule rows with a checkbox in the first column. The constructor installs a
 * RuleTableModel, and getRuleTableModel casts the base model back to it. Ticking is limited to
 * valid rows: the check-all action it builds only checks rows whose isValid is true.
 * getCheckedRows collects the rows whose selected flag is set, in model order.
 */
package com.velnonex.ibis.configuration.utils.edi;

import com.velnonex.ibis.configuration.ui.table.CheckboxColumnTable;
import com.velnonex.ibis.configuration.ui.table.actions.CheckAllCheckBoxesAction;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Table for selecting the publish rules to be published
 */
@SuppressWarnings("PMD.FieldNamingConventions")
class RuleTable extends CheckboxColumnTable {

	/** Name of the component */
	static final String COMPONENT_NAME = "PublishRulesTables";
	
	private CheckAllCheckBoxesAction checkAllCheckBoxesAction;

	/**
	 * @see CheckboxColumnTable#CheckboxColumnTable(int, boolean,
	 *      boolean)
	 */
	RuleTable(final String[] tableHeader) {
		super(0, false, false);

		setModel(new RuleTableModel(tableHeader));
		setCheckBoxColumnWidth();

		// The last header column is capped at 60 pixels. In the three-column header the dialog
		// passes, that is the status column.
		getColumnModel().getColumn(tableHeader.length - 1).setMaxWidth(60);
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					Point p = e.getPoint();
					int column = columnAtPoint(p);
					// Only left clicks on the checkbox column header are consumed. Clicks on other
					// headers pass through.
					if (column == 0) {
						e.consume();
					}
				}
			}
		});
	}

	@Override
	public CheckAllCheckBoxesAction getCheckAllCheckBoxesAction() {
		// Created on the first call and reused afterwards. Overriding canCheckRow keeps check-all
		// from ticking rows that failed validation.
		if (checkAllCheckBoxesAction == null) {
			checkAllCheckBoxesAction = new CheckAllCheckBoxesAction(this) {
				@Override
				protected boolean canCheckRow(int rowIndex) {

					return getRuleTableModel().getRow(rowIndex).isValid();
				}
			};
		}
			
		return checkAllCheckBoxesAction;
	}

	/**
	 * 
	 * @return a list of all rows that were checked
	 */
	public List<RuleTableRow> getCheckedRows() {
		List<RuleTableRow> checkedRows = new ArrayList<RuleTableRow>();
		List<RuleTableRow> rows = getRuleTableModel().getRows();

		for (RuleTableRow row : rows) {
			// isSelected returns a primitive that is boxed here, so this is a plain test for true.
			if (Boolean.TRUE.equals(row.isSelected())) {
				checkedRows.add(row);
			}
		}
		return checkedRows;

	}

	@Override
	public String getComponentName() {
		return COMPONENT_NAME;
	}

	/**
	 * @return the custom table model containing {@link RuleTableRow} objects
	 */
	private RuleTableModel getRuleTableModel() {
		// The cast holds because the constructor sets a RuleTableModel as the model.
		return (RuleTableModel) getBaseTableModel();
	}

}
