/*
 * Renderer that shows a value's string form and uses the same text as tool tip.
 */
package com.velnonex.ibis.configuration.ui.table.property;

import com.velnonex.ibis.utils.StringUtil;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the String values of a {@link PropertyTable}; a value that is set also becomes the
 * tool tip, so a cut-off text can be read whole.
 */
public class PropertyTableStringRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		// A null value shows as empty text.
		String text = value == null ? "" : value.toString();
		setText(text);
		// When StringUtil.isSet rejects the text, the tool tip is null, so none appears.
		setToolTipText(StringUtil.isSet(text) ? text : null);
	}
}
