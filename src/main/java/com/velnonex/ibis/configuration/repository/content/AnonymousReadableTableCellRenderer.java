/*
 * A table cell renderer that shows Boolean cells as a centred icon, unlocked for true and locked
 * for false, with the text cleared. Any other value is shown as text by the default renderer.
 */
package com.velnonex.ibis.configuration.repository.content;

import com.velnonex.ibis.configuration.utils.ImageServer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AnonymousReadableTableCellRenderer extends DefaultTableCellRenderer {

    private static Icon ANONYMOUS_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/unlocked-gray_16.png");
    private static Icon NOT_ANONYMOUS_ICON = ImageServer.getInstance().getImageIcon("16x16/colored/locked-gray_16.png");

    public AnonymousReadableTableCellRenderer() {
        setHorizontalAlignment(CENTER);
    }

    public Component getTableCellRendererComponent( JTable table , Object value , boolean isSelected , boolean hasFocus ,
            int row , int column ) {
        // This is called first so selection and focus colours are applied before the value and
        // icon are replaced.
        super.getTableCellRendererComponent(table , value , isSelected , hasFocus , row , column);
        if (value instanceof Boolean) {
            setValue("");
            Boolean anonymousReadable = (Boolean) value;
            setIcon(anonymousReadable.booleanValue() ? ANONYMOUS_ICON : NOT_ANONYMOUS_ICON);
        }
        else {
            setValue(value);
        }
        return this;
    }

}
