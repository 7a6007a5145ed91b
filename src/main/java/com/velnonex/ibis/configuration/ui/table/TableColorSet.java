/*
 * Derives a row-striping palette from one base color. Even rows use the base color and odd rows a
 * slightly darker shade. Each stripe also gets a much darker selected variant, and both
 * foregrounds default to black. All values are fixed at construction.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;

public class TableColorSet {

    private final Color foreground;
    private final Color foregroundSelected;

    private final Color colorEven;
    private final Color colorOdd;

    private final Color selectionEven;
    private final Color selectionOdd;

    public TableColorSet(Color color) {
        this(color, Color.black, Color.black);
    }

    public TableColorSet(Color color, Color foreground, Color foregroundSelected) {
        colorEven = color;
        this.foreground = foreground;
        this.foregroundSelected = foregroundSelected;
        // These are the same -5 and -30 deltas as TableColors' DELTA constants. Each selected
        // shade darkens its own stripe, so selected odd and even rows still differ.
        colorOdd = GfxUtil.changeBrightness(color, -5);
        selectionEven = GfxUtil.changeBrightness(colorEven, -30);
        selectionOdd = GfxUtil.changeBrightness(colorOdd, -30);
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getForegroundSelected() {
        return foregroundSelected;
    }

    public Color getOdd() {
        return colorOdd;
    }

    public Color getEven() {
        return colorEven;
    }

    public Color getSelectedOdd() {
        return selectionOdd;
    }

    public Color getSelectedEven() {
        return selectionEven;
    }

}
