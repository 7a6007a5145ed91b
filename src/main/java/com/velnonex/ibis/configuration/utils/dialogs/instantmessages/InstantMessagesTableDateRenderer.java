/*
 * Shows date cells as short date and time text in the default locale. Null cells are shown as
 * empty.
 */
package com.velnonex.ibis.configuration.utils.dialogs.instantmessages;

import java.text.DateFormat;

import javax.swing.table.DefaultTableCellRenderer;

public class InstantMessagesTableDateRenderer extends DefaultTableCellRenderer {

    private DateFormat formatter;

    public InstantMessagesTableDateRenderer() {
        formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    @Override
    public void setValue(Object value) {
        setText(convertToText(value));
    }

    private String convertToText(Object value) {
        if (value != null) {
            // DateFormat.format accepts a Date or a Number here; any other type throws
            // IllegalArgumentException.
            return formatter.format(value);
        }
        return "";
    }

}
