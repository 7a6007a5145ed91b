/*
 * Renders the text column of the hex table as a multi-color label in Courier New. It paints every
 * character black on white, then paints a marked character range in the workspace diff colors for
 * rows registered through addRowIndex. HexTable sets the rows and range on each selection change,
 * and resetIndex clears them so only the current selection is marked.
 */
package com.velnonex.ibis.configuration.utils.hex;

import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.multicolorlabel.MultiColorLabel;
import com.velnonex.ibis.configuration.utils.options.DeploymentTableColors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class HexTableTextColumnCellRenderer extends MultiColorLabel implements TableCellRenderer {

    /**
     * Row indexes whose text gets the mark range. One instance serves every row of the column, so
     * this list decides per row.
     */
    private final List<Integer> fRowIndexList = new ArrayList<Integer>();

    /**
     * -1 means no range. Both ends must be set for anything to be marked.
     */
    private int fStartMarkRange = -1;

    private int fEndMarkRange = -1;

    public HexTableTextColumnCellRenderer() {
        super("");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        String fontFamily = "Courier New";
        int fontSize = getFont().getSize();
        int fontStyle = getFont().getStyle();
        // Only the font family changes; the label's current size and style are kept.
        setFont(new Font(fontFamily, fontStyle, fontSize));

        final String text = (String) value;

        setText(text);
        setToolTipText(text);

        // reset to default color
        setColors(0, text.length() - 1, Color.BLACK, Color.WHITE);

        // The full-text reset above is needed because this single label paints every row and would
        // otherwise carry the previous row's marking. Only listed rows then get the range
        // recolored.
        if (fRowIndexList.contains(row)) {
            if (fStartMarkRange != -1 && fEndMarkRange != -1) {
                Color diffForegroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemForeground);
                Color diffBackgroundColor = WorkSpace.getColorProperty(DeploymentTableColors.DiffItemBackground);

                setColors(fStartMarkRange, fEndMarkRange, diffForegroundColor, diffBackgroundColor);
            }
        }
        return this;
    }

    public void addRowIndex(int rowIndex) {
        fRowIndexList.add(rowIndex);
    }

    public void setMarkRange(int startMarkRange, int endMarkRange) {
        this.fStartMarkRange = startMarkRange;
        // Converts table columns to character positions by subtracting one, so columns 3 to 6 give
        // 2 to 5. A value of 0 or -1 is kept as it is.
        if (startMarkRange > 0) {
            // hex columns start at table column 1, text characters at index 0
            fStartMarkRange--;
        }

        this.fEndMarkRange = endMarkRange;
        if (fEndMarkRange > 0) {
            // hex columns start at table column 1, text characters at index 0
            fEndMarkRange--;
        }
    }

    public void resetIndex() {
        // Setting both ends to -1 turns marking off until setMarkRange is called again.
        fRowIndexList.clear();
        fStartMarkRange = -1;
        fEndMarkRange = -1;
    }

}
