/*
 * Cell renderer for the source system column. It keeps the default label rendering, paints
 * unselected cells in alternating stripe colours and puts the cell's full text in a tool tip.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer;

import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the local (source) system value of a deployment table read-only, on the table's row
 * stripes; the whole value, also a multi-line one, is shown as tool tip.
 */
public class LocalSystemCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Selected cells keep the selection colours the superclass set. Only unselected cells get
		// a stripe: even rows take one colour and odd rows the other.
		if (!isSelected) {
			setBackground(row % 2 == 0 ? TableColors.getDefaultTableColorSet().getEven()
					: TableColors.getDefaultTableColorSet().getOdd());
			setForeground(table.getForeground());
		}
		// A null tool tip text turns the tool tip off, so empty or null cells show none.
		setToolTipText(value == null || value.toString().isEmpty() ? null : value.toString());
		return this;
	}
}
