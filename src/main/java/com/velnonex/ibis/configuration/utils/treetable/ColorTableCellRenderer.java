package com.velnonex.ibis.configuration.utils.treetable;

import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A utility class providing a table cell renderer to display
 * Object values. Only the string representation of the cell is displayed.
 *
 */
public class ColorTableCellRenderer extends DefaultTableCellRenderer {

    public static final int DELTA_BRIGHT_SELECTED_BACKGROUND = -35;

    public static final int DELTA_BRIGHT_SECOND_BACKGROUND = -15;

    /**
     * These UI defaults stay in place when the constructor gets a null foreground or background.
     */
    protected Color _unselectedForeground = UIManager.getColor("windowText");

    protected Color _unselectedBackground = UIManager.getColor("window");

    protected Color _unselectedSecondBackground;

    protected Color _selectedBackground;

    /**
     * Instantiates a new color table cell renderer.
     *
     * @param tableColorSet the table color set
     */
    public ColorTableCellRenderer(final TableColorSet tableColorSet) {
        this(tableColorSet.getForeground(), tableColorSet.getEven(), tableColorSet.getOdd());
    }

    /**
     * Instantiates a new color table cell renderer.
     *
     * @param foreground the foreground
     * @param background the background
     * @param secondBackground the second background
     */
    public ColorTableCellRenderer(final Color foreground, final Color background, final Color secondBackground) {
        super();

        setOpaque(true);
        setBorder(noFocusBorder);

        if (foreground != null) {
            _unselectedForeground = foreground;
        }

        if (background != null) {
            _unselectedBackground = background;
        }

        if (secondBackground != null) {
            _unselectedSecondBackground = secondBackground;
        } else {
            // Without a second background, one is derived from the first background using
            // DELTA_BRIGHT_SECOND_BACKGROUND.
            _unselectedSecondBackground = GfxUtil.changeBrightness(_unselectedBackground, DELTA_BRIGHT_SECOND_BACKGROUND);
        }

        // This is derived after the null fallbacks, so it follows the final background. It is
        // computed only here; setBackground and setColors leave it unchanged.
        _selectedBackground = GfxUtil.changeBrightness(_unselectedBackground, DELTA_BRIGHT_SELECTED_BACKGROUND);
    }

    // overrides DefaultTableCellRenderer.getTableCellRendererComponent
    /**
     * Gets the table cell renderer component.
     *
     * @param table the table
     * @param value the value
     * @param isSelected the is selected
     * @param hasFocus the has focus
     * @param row the row
     * @param column the column
     * @return the table cell renderer component
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
            final boolean hasFocus, final int row, final int column) {

        // One component is returned for every cell, so each call resets the font, border, value
        // and background it uses.
        setFont(table.getFont());

        if (hasFocus) {
            setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
        } else {
            setBorder(noFocusBorder);
        }

        setValue(value);

        if (isSelected) {
            // The super setters are used so that the overridden setForeground and setBackground do
            // not replace the stored unselected colors on every render.
            super.setBackground(_selectedBackground);
        } else {
            // --> RowColor logic
            super.setForeground(_unselectedForeground);

            // Odd rows get the first background. Even rows, starting with row 0, get the second.
            if ((row % 2) != 0) {
                super.setBackground(_unselectedBackground);
            } else {
                super.setBackground(_unselectedSecondBackground);
            }
            // <--- RowColor logic
        }

        return this;
    }

    /**
     * Sets the colors.
     *
     * @param foreground the foreground
     * @param background the background
     * @param secondBackground the second background
     */
    public void setColors(final Color foreground, final Color background, final Color secondBackground) {
        setForeground(foreground);
        setBackground(background);
        setSecondBackground(secondBackground);
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#setForeground(java.awt.Color)
     */
    @Override
    public void setForeground(final Color foreground) {
        super.setForeground(foreground);
        // This also becomes the foreground used for every unselected row.
        _unselectedForeground = foreground;
    }

    /* (non-Javadoc)
     * @see javax.swing.JComponent#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground(final Color background) {
        super.setBackground(background);
        _unselectedBackground = background;
    }

    /**
     * Sets the second background.
     *
     * @param secondBackground the new second background
     */
    public void setSecondBackground(final Color secondBackground) {
        _unselectedSecondBackground = secondBackground;
    }

    /**
     * Gets the second background.
     *
     * @return the second background
     */
    public Color getSecondBackground() {
        return _unselectedSecondBackground;
    }

    public Color getSelectionBackground() {
        return _selectedBackground;
    }

    @Override
    public Object clone() {
        // The copy gets the current unselected colors. Its selection background is derived again
        // from the background.
        return new ColorTableCellRenderer(_unselectedForeground, _unselectedBackground, _unselectedSecondBackground);
    }
}
