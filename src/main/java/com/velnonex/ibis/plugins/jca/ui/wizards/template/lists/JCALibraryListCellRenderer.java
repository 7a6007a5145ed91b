/*
 * Lets the base renderer build the cell, then cuts the label down to the text after the last slash
 * or backslash.
 */
package com.velnonex.ibis.plugins.jca.ui.wizards.template.lists;

import com.velnonex.ibis.configuration.ui.list.AbstractBaseListCellRenderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Shows a library entry by its file name, with the whole entry (its path) as tooltip.
 */
public class JCALibraryListCellRenderer extends AbstractBaseListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int rowIndex, boolean isSelected,
            boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, rowIndex, isSelected, cellHasFocus);
        // Components that are not labels, and null values, keep whatever the base renderer set.
        if (component instanceof JLabel && value != null) {
            String library = value.toString();
            // Taking the larger index covers both separator styles; when there is no separator of
            // either kind, both give -1.
            int separator = Math.max(library.lastIndexOf('/'), library.lastIndexOf('\\'));
            // A trailing separator, as in "lib/", would leave an empty name, so the full text
            // stays. For example, "a/b.jar" shows "b.jar".
            if (separator >= 0 && separator < library.length() - 1) {
                ((JLabel) component).setText(library.substring(separator + 1));
            }
            ((JLabel) component).setToolTipText(library);
        }
        return component;
    }
}
