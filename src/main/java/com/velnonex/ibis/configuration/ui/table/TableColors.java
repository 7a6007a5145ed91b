/*
 * Caches one TableColorSet per base color and paints components from it. The row index picks the
 * even or odd stripe. The selected flag picks that stripe's selected variant and the matching
 * foreground. The default set is built from Colors.backgroundColor.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

public final class TableColors {

    /**
     * Color compares by value, so equal colors share one cached set. The map is a plain HashMap
     * and entries are never removed.
     */
    private static final Map<Color, TableColorSet> tableColorsSets = new HashMap<>();

    public static final int DELTA_SECOND_BACKGROUND = -5;
    public static final int DELTA_SELECTED_BACKGROUND = -30;

    private TableColors() {
    }

    public static Color getGridColor() {
        return GfxUtil.changeBrightness(Color.white, -13);
    }

    public static TableColorSet getDefaultTableColorSet() {
        return getTableColorSet(Colors.backgroundColor);
    }

    /**
     * The first request for a color creates and stores a set; later requests return that same
     * instance.
     */
    public static TableColorSet getTableColorSet(Color color) {
        if (tableColorsSets.containsKey(color)) {
            return tableColorsSets.get(color);
        } else {
            TableColorSet tableColorSet = new TableColorSet(color);
            tableColorsSets.put(color, tableColorSet);
            return tableColorSet;
        }
    }

    public static void applyDefaultTableColorSet(Component component, int row, boolean selected) {
        applyTableColorSet(getDefaultTableColorSet(), component, row, selected);
    }

    public static void applyTableColorSet(TableColorSet tableColorSet, Component component, int row, boolean selected) {
        component.setBackground(getBackgroundColor(tableColorSet, row, selected));
        if (selected) {
            component.setForeground(tableColorSet.getForegroundSelected());
        } else {
            component.setForeground(tableColorSet.getForeground());
        }
    }

    /**
     * For example, row 3 with selected true is odd, so it gets getSelectedOdd.
     */
    private static Color getBackgroundColor(TableColorSet tableColorSet, int row, boolean selected) {
        if (isEvenRow(row)) {
            if (selected) {
                return tableColorSet.getSelectedEven();
            } else {
                return tableColorSet.getEven();
            }
        } else {
            if (selected) {
                return tableColorSet.getSelectedOdd();
            } else {
                return tableColorSet.getOdd();
            }
        }
    }

    private static boolean isEvenRow(int rowIndex) {
        // With Java's remainder, -1 % 2 is -1, so negative indices count as odd.
        return rowIndex % 2 == 0;
    }

}
