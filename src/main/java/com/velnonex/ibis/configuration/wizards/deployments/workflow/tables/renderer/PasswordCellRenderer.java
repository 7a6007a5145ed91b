/*
 * Shows a table cell's value through one reused password field, which the table paints after each
 * call fills in that cell's text.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer;

import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class PasswordCellRenderer extends IBISJPasswordField implements TableCellRenderer {

	/**
	 * Default constructor
	 */
	public PasswordCellRenderer() {
		super();
	}

		@Override
	  public Component getTableCellRendererComponent(JTable table, Object password, boolean isSelected, boolean hasFocus, int row, int column) {
	    setBorder(null);
	    // The cast accepts only a String or null; any other cell value throws ClassCastException.
	    setText((String) password);
	    return this;
	  }
}
