/*
 * Shows plugin jar names in a two-column table: column 0 carries a check icon on selected rows and
 * column 1 holds the name, and each row's color comes from a per-name modified flag. Rows come in
 * through addEntry, which appends to the PluginTableModel. addPluginJar records the flag in a
 * static map shared by every instance, and prepareRenderer reads that map for each cell. A custom
 * selection model turns clicks into toggles, can keep at least one row selected and can block
 * named rows, which the cell renderer then paints disabled. Edit, delete and append actions are
 * not offered.
 */
package com.velnonex.ibis.configuration.utils.plugin;

import com.velnonex.ibis.configuration.ui.table.BaseTable;
import com.velnonex.ibis.configuration.ui.table.actions.AppendRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.DeleteRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.EditRowAction;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class PluginTable extends BaseTable {

    /**
     * Keyed by plugin name; true means modified by the user. Because the map is static, flags set
     * through any table are seen by all tables.
     */
    private static Map<String, Boolean> map = new HashMap<>();

    /**
     * allowMultiSelect picks multi-interval or single selection mode; mandatorySelection is passed
     * to the selection model so the last selected row cannot be deselected.
     */
    public PluginTable(boolean allowMultiSelect, boolean mandatorySelection) {
        super(false);
        setBaseTableModel(new PluginTableModel());

        // The model reports String for every column, so this renderer handles all cells.
        this.setDefaultRenderer(String.class, new ActivePluginCellRenderer());

        this.getColumnModel().getColumn(1).setPreferredWidth(50);

        // Column 0 only holds the check icon, so it is capped at 20 pixels.
        this.getColumnModel().getColumn(0).setMaxWidth(20);
        // Enable resizing of table headers
        this.getColumnModel().getColumn(0).setResizable(true);
        this.getColumnModel().getColumn(1).setResizable(true);

        // Set custom selection model
        this.setSelectionModel(new SelectPluginSelectionModel(mandatorySelection, this));

        // The mode is set after the custom selection model is installed, and that model reads it:
        // single mode replaces the selection, other modes add to it.
        if (allowMultiSelect) {
            setMultipleIntervalSelection();
        } else {
            setSingleSelection();
        }

        // With sorting, view and model row indices can differ, which is why the renderers convert
        // with convertRowIndexToModel.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(getModel());
        setRowSorter(sorter);

    }

    /**
     * Collects the column 1 text of each selected row. getSelectedRows and JTable.getValueAt both
     * use view indices, so sorting does not mix them up. Returns an empty list when nothing is
     * selected.
     */
    public List<String> getSelectedPluginName() {
        List<String> selectedPluginList = new ArrayList<>();
        for (int row : getSelectedRows()) {
            selectedPluginList.add((String) getValueAt(row, 1));
        }

        return selectedPluginList;
    }

    /**
     * See {@link PluginTable#map}. If given value is <code>true</code>, the
     * given plugin jar is considered modified by user.
     */
    public void addPluginJar(String name, boolean isModified) {
        // A repeated name overwrites its earlier flag.
        this.map.put(name, isModified);
    }

    /**
     * This method checks modification flag {@link PluginTable#map} for item specified
     * in given row of this table and sets the
     * foreground color accordingly. If plugin jar item is modified, the color set in property
     * {@link WorkbenchTreeColors#ModifiedItemForeground} is applied. If plugin jar
     * item is considered new (== not modified), color set in
     * {@link WorkbenchTreeColors#NewItemForeground} is used.
     */
    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        Component component = super.prepareRenderer(renderer, rowIndex, colIndex);

        // Looks up the name in model column 1 after converting the view row to a model row. Every
        // displayed name needs an entry from addPluginJar first, because the Boolean is unboxed
        // directly.
        if (map.get(getModel().getValueAt(convertRowIndexToModel(rowIndex), 1))) {
            component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.ModifiedItemForeground));
        } else {
            component.setForeground(WorkSpace.getColorProperty(WorkbenchTreeColors.NewItemForeground));
        }

        return component;
    }

    
    /**
     * Draws column 0 as a check mark on selected rows, and columns from 1 on as plain text that is
     * enabled only when the selection model allows that row's name.
     */
    private static class ActivePluginCellRenderer extends DefaultTableCellRenderer {

        private static ImageIcon check = ImageServer.getInstance().getImageIcon("14x14/colored/validation_unittest_ok_14.png");

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // hasFocus is forced to false so no focus border is drawn.
            Component cmp = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
            // The icon is cleared because one label instance is reused for every cell, and a check
            // set for column 0 would otherwise carry over.
            if (column > 0) {
                ((JLabel) cmp).setIcon(null);
                PluginJarTableEntry entry = ((PluginTableModel) table.getModel()).getRow(table.convertRowIndexToModel(row));
                cmp.setEnabled(((SelectPluginSelectionModel) table.getSelectionModel()).isSelectable(entry.getName()));
            } else {
                cmp.setEnabled(true);
                if (isSelected) {
                    ((JLabel) cmp).setIcon(check);
                }
            }
            return cmp;
        }

    }

    /**
     * Clicking an already selected row removes it. Otherwise the range is added, or replaces the
     * selection in single mode, unless it contains a blocked name.
     */
    private static class SelectPluginSelectionModel extends DefaultListSelectionModel {

        /**
         * Names of plugins that can't be selected.
         * An empty list means to deactivate this mechanism.
         */
        private List<String> unselectables;

        /**
         * This flag indicates whether the selection is mandatory (one selected entry)
         * or not (possibility of deselect)
         */
        private boolean mandatorySelection;

        private final PluginTable table;

        public SelectPluginSelectionModel(boolean mandatorySelection, PluginTable table) {
            unselectables = new ArrayList<>();
            this.mandatorySelection = mandatorySelection;
            this.table = table;
        }

        @Override
        public void setSelectionInterval(int index0, int index1) {
            if (super.isSelectedIndex(index0)) {
                super.removeSelectionInterval(index0, index1);
                // With mandatorySelection, removing the last selected row re-selects it. The
                // recursive call takes the else branch because index0 is no longer selected.
                if (isSelectionEmpty() && (mandatorySelection)) {
                    setSelectionInterval(index0, index0);
                }
            } else {
                // min and max are used because index0 can exceed index1 when dragging upward. One
                // unselectable row cancels the whole change.
                for (int i = Math.min(index0, index1); i <= Math.max(index0, index1); i++) {
                    PluginJarTableEntry entry = ((PluginTableModel) table.getModel()).getRow(i);
                    if ((entry != null) && (unselectables.contains(entry.getName()))) {
                        return;
                    }
                }
                // Mode 0 is ListSelectionModel.SINGLE_SELECTION, where the new row replaces the
                // old one. In other modes rows are added to the existing selection, so successive
                // clicks build up a set.
                if (0 == this.getSelectionMode()) {
                    super.setSelectionInterval(index0, index1);
                } else {
                    super.addSelectionInterval(index0, index1);
                }
            }
        }

        public boolean isSelectable(String name) {
            return (!unselectables.contains(name));
        }
    }

    @Override
    public EditRowAction<?> getEditSelectedRowAction() {
        // Returning null means this table offers no edit action; the delete and append getters
        // below do the same.
        return null;
    }

    @Override
    public DeleteRowsAction getDeleteSelectedRowsAction() {
        return null;
    }

    @Override
    public PluginTableModel getBaseTableModel() {
        // The cast holds because the constructor installs a PluginTableModel.
        return (PluginTableModel) super.getBaseTableModel();
    }

    @Override
    public AppendRowsAction getAppendRowAction() {
        return null;
    }

    public void addEntry(String name) {
        PluginJarTableEntry tableEntry = new PluginJarTableEntry(name);
        // Only appends the row; the caller must also register the name through addPluginJar before
        // the row is painted.
        getBaseTableModel().appendRow(tableEntry);
    }
}
