/*
 * Shows a Boolean table cell as a centered check box. Its background alternates by row parity and
 * switches to the selection colors, and the one component is reused for every cell it paints.
 */
package com.velnonex.ibis.configuration.workflowtool.assignments.tables;

import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Displays a boolean table cell as a centered checkbox.
 * 
 */
public class CheckBoxTableCellRenderer extends IBISJCheckBox implements TableCellRenderer {
	/**
	 * The color set is fetched once, when the renderer is built, and reused for every cell.
	 */
	private final TableColorSet defaultTableColorSet = TableColors.getDefaultTableColorSet();

    public CheckBoxTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column) {
		// The value must be a Boolean, and the check mark follows it directly.
		boolean newValue = ((Boolean) value).booleanValue();
		setSelected(newValue);
        // Row 0 counts as even, so rows 0, 1 and 2 get even, odd and even colors; isSelected picks
        // the selected variant of each.
        if (row % 2 == 0)
        	setBackground((isSelected)?defaultTableColorSet.getSelectedEven():defaultTableColorSet.getEven());
        else
        	setBackground((isSelected)?defaultTableColorSet.getSelectedOdd():defaultTableColorSet.getOdd());
		// Every cell gets this same instance back, so each call has to set both the check state
		// and the background again.
		return this;
	}
}
