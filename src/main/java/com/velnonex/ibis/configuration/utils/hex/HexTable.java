/*
 * Displays HexTableModel rows in fixed-width columns and turns a selection of hex cells into
 * highlighting in the text column. Both the row and the column selection models report to
 * selectionChanged once a change settles. selectionChanged keeps only the hex columns 1 to 16 and
 * compares the rows and columns with the last handled selection. On a change, it tells the shared
 * text-column renderer which characters to mark in which rows, then repaints.
 */
package com.velnonex.ibis.configuration.utils.hex;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class HexTable extends BaseTable {

    /**
     * Rows and sorted hex columns of the last selection passed on to the renderer. They are null
     * until the first one, so the first selection always counts as changed.
     */
    private List<Integer> fSelectedRows;

    private List<Integer> fSelectedColumns;

    public HexTable() {
        super(false, false);

        setBaseTableModel(new HexTableModel());
        // On a JTable this mode applies to rows and columns alike. A selection is therefore one
        // contiguous block, and its first and last hex columns describe the whole range.
        setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        setCellSelectionEnabled(true);
        getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });
        getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });

        // Widths are set as minimum, preferred and maximum alike, which fixes each column: 75 for
        // the offset, 35 for each hex column 1 to 16, and 140 for the text.
        setHexTableCellRenderer(HexTableModel.COLUMN_OFFSET, 75);
        setHexTableCellRenderer(1);
        setHexTableCellRenderer(2);
        setHexTableCellRenderer(3);
        setHexTableCellRenderer(4);
        setHexTableCellRenderer(5);
        setHexTableCellRenderer(6);
        setHexTableCellRenderer(7);
        setHexTableCellRenderer(8);
        setHexTableCellRenderer(9);
        setHexTableCellRenderer(10);
        setHexTableCellRenderer(11);
        setHexTableCellRenderer(12);
        setHexTableCellRenderer(13);
        setHexTableCellRenderer(14);
        setHexTableCellRenderer(15);
        setHexTableCellRenderer(16);

        // selectionChanged later fetches and updates this renderer instance, so every row of the
        // text column shares its mark state.
        setHexTableCellRenderer(new HexTableTextColumnCellRenderer(), HexTableModel.COLUMN_TEXT, 140);
    }

    private void setHexTableCellRenderer(int columnIndex) {
        setHexTableCellRenderer(columnIndex, 35);
    }

    private void setHexTableCellRenderer(int columnIndex, int width) {
        setHexTableCellRenderer(new HexColumnCellRenderer(), columnIndex, width);
    }

    private void setHexTableCellRenderer(TableCellRenderer cellRenderer, int columnIndex, int width) {
        final TableColumn column = getColumnModel().getColumn(columnIndex);

        column.setMinWidth(width);
        column.setPreferredWidth(width);
        column.setMaxWidth(width);

        column.setCellRenderer(cellRenderer);
    }

    protected void selectionChanged() {
        int[] colIndexes = getSelectedColumns();
        // Each early return leaves the renderer and the stored selection untouched. A selection of
        // only offset or text cells therefore keeps any earlier marking.
        if (colIndexes.length == 0) {
            return;
        }
        final List<Integer> selectedColumns = new Vector<Integer>();
        for (int colIndex : colIndexes) {
            if (colIndex != HexTableModel.COLUMN_OFFSET && colIndex != HexTableModel.COLUMN_TEXT) {
                selectedColumns.add(colIndex);
            }
        }

        if (selectedColumns.isEmpty()) {
            return;
        }

        int[] rowIndexes = getSelectedRows();
        if (rowIndexes.length == 0) {
            return;
        }
        final List<Integer> selectedRows = new Vector<Integer>(rowIndexes.length);
        for (int rowIndex : rowIndexes) {
            selectedRows.add(rowIndex);
        }

        // get start and end mark range
        Collections.sort(selectedColumns);

        // The lists are compared element by element, so repeated events for the same block cause
        // no new marking or repaint.
        if (!hasSelectionChanged(selectedRows, selectedColumns)) {
            return;
        }

        setCurrentSelection(selectedRows, selectedColumns);

        // mark the selected range in the text column of the selected rows
        final HexTableTextColumnCellRenderer renderer = (HexTableTextColumnCellRenderer) getCellRenderer(0, HexTableModel.COLUMN_TEXT);
        // getCellRenderer returns the renderer set on the text column in the constructor. Its old
        // rows and range are cleared first. The new range runs from the first to the last selected
        // hex column, so columns 3 to 6 become characters 2 to 5 in each selected row.
        renderer.resetIndex();
        renderer.setMarkRange(selectedColumns.get(0), selectedColumns.get(selectedColumns.size() - 1));

        for (int rowIndex : rowIndexes) {
            renderer.addRowIndex(rowIndex);
        }
        invalidate();
        repaint();
    }

    private void setCurrentSelection(List<Integer> selectedRows, List<Integer> selectedColumns) {
        fSelectedRows = selectedRows;
        fSelectedColumns = selectedColumns;
    }

    private boolean hasSelectionChanged(List<Integer> selectedRows, List<Integer> selectedColumns) {
        if (fSelectedRows == null || fSelectedColumns == null) {
            return true;
        }

        boolean equals = fSelectedRows.equals(selectedRows) && fSelectedColumns.equals(selectedColumns);
        return !equals;
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        // The hex view offers no append, delete or edit row actions.
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "Hex";
    }

}
