/*
 * Draws a text cell as a centered 16 by 16 black icon and sets no text. The exact string "true"
 * gets one icon and every other value gets the other icon.
 */
package com.velnonex.ibis.configuration.admin.monitor.edi;

import com.velnonex.ibis.font.IconProvider;

import de.virtimo.FontAwesomeIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class EDIRuleManagementTableCellRenderer extends DefaultTableCellRenderer {

    /**
     * The icons are loaded once for all renderers; if the provider returns nothing, the constant
     * is null and the cell shows no icon.
     */
    private static final Icon QUALIFIER_SCHEMA_EXIST =
        IconProvider.getIcon(new FontAwesomeIcon('\uf058'), 16, 16, Color.BLACK).orElse(null);
    private static final Icon QUALIFIER_SCHEMA_NOT_EXIST =
        IconProvider.getIcon(new FontAwesomeIcon('\uf057'), 16, 16, Color.BLACK).orElse(null);

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
        final boolean hasFocus, final int row, final int column) {

        // The comparison is case-sensitive, so "TRUE" or "yes" get the second icon.
        if (value.equals("true")) {
            setIcon(QUALIFIER_SCHEMA_EXIST);
        } else {
            setIcon(QUALIFIER_SCHEMA_NOT_EXIST);
        }
        setVerticalAlignment(SwingConstants.CENTER);
        setHorizontalAlignment(SwingConstants.CENTER);
        return this;
    }
}
