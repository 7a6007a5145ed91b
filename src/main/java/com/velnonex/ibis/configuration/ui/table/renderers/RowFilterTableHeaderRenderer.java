/*
 * Wraps another header renderer: it lets that renderer build the header component, then prefixes
 * the label text with a marker when the subclass reports an active filter on the column. equals
 * and hashCode look only at the wrapped renderer. As a result, two instances around the same
 * delegate compare equal whatever their subclass or filter state.
 */
package com.velnonex.ibis.configuration.ui.table.renderers;

import java.awt.Component;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public abstract class RowFilterTableHeaderRenderer implements TableCellRenderer {

    private static final String COLUMN_FILTER_MARKER = "<>";

    private final TableCellRenderer defaultRenderer;


    protected RowFilterTableHeaderRenderer(TableCellRenderer defaultRenderer) {
        this.defaultRenderer = defaultRenderer;
    }


    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        Component component = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // The marker is applied after delegation on every header paint, on top of whatever text
        // the delegate has just set.
        markColumnAsFiltered(component, columnHasActiveFilter(column));
        return component;
    }


    private void markColumnAsFiltered(Component component, boolean isFiltered) {
        // Components that are not a JLabel are returned unchanged and get no marker.
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            String text = label.getText();
            if (isFiltered) {
                // Example: a header text "Name" on a filtered column becomes "<> Name"; an
                // unfiltered column keeps its text as is.
                text = COLUMN_FILTER_MARKER + " " + text;
            }
            label.setText(text);
        }
    }


    /**
     * Receives the column index passed to getTableCellRendererComponent.
     */
    public abstract boolean columnHasActiveFilter(int column);

    public TableCellRenderer defaultRenderer() {
        return defaultRenderer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RowFilterTableHeaderRenderer) {
            RowFilterTableHeaderRenderer that = (RowFilterTableHeaderRenderer) obj;
            // Subclass type and filter state play no part in equality.
            return Objects.equals(this.defaultRenderer, that.defaultRenderer);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(defaultRenderer);
    }

    @Override
    public String toString() {
        return "RowFilterTableHeaderRenderer[" + "defaultRenderer=" + defaultRenderer + ']';
    }
}
