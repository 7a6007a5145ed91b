/*
 * Renders ColorLevelCell values at 80% font size, coloring each cell with the color set registered
 * for its level. Callers register a color per level through setColorLevel, and rendering then
 * looks up the set by the cell's level.
 */
package com.velnonex.ibis.configuration.admin.monitor.table.renderer;

import com.velnonex.ibis.configuration.ui.table.TableColorSet;
import com.velnonex.ibis.configuration.ui.table.TableColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class ColorLevelCellRenderer extends DefaultTableCellRenderer {

    private final List<TableColorSet> tableColorSets = new ArrayList<TableColorSet>();

    public ColorLevelCellRenderer() {
        setFont(getFont().deriveFont(Font.PLAIN, getFont().getSize2D() * 0.8f));
    }
    
    /**
     * A level equal to the current count appends a new set; a lower level replaces the set already
     * stored there.
     */
    public void setColorLevel(final int level, final Color color) {
        if (level >= tableColorSets.size()) {
            tableColorSets.add(level, TableColors.getTableColorSet(color));    
        } else {
            tableColorSets.set(level, TableColors.getTableColorSet(color));
        }
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {

        ColorLevelCell cell = ((ColorLevelCell) value);
        setValue(value.toString());
        // The cell's level indexes the list directly, so that level's color must have been
        // registered before the cell is painted.
        TableColors.applyTableColorSet(tableColorSets.get(cell.getLevel()), this, row, isSelected);
        
        return this;
    }

}
