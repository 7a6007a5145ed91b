/*
 * Adds per-column value filters to a BaseTable. Right-clicking a header opens a popup with one
 * checkbox per distinct value in that column. Ticking boxes filters rows through a TableRowSorter.
 * Checked values in one column are OR-ed, columns with checks are AND-ed, and columns with no
 * checks don't restrict. install wires the sorter, header renderer, header mouse listener and
 * model listener, and uninstall unwires them. Each model change rebuilds the checkboxes and clears
 * all filters.
 */
package com.velnonex.ibis.configuration.ui.table;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.renderers.RowFilterTableHeaderRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.AbstractButton;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableRowFilter {

    private final BaseTable table;
    /**
     * Maps a model column index to that column's checkboxes, sorted by value. The header renderer
     * also reads it to mark columns that have a checked box.
     */
    private final Map<Integer, List<IBISJCheckBox>> columnFilterSelectionMap;
    private TableModelListener tableModelListener;
    private MouseAdapter headerMouseListener;

    public TableRowFilter(BaseTable table) {
        this.table = table;
        this.columnFilterSelectionMap = new HashMap<>();
    }

    /**
     * Restores the wrapped header renderer only if the filter renderer is still installed. Swing
     * ignores removing a null mouse listener, so uninstall before install does not fail.
     */
    public void uninstall() {
        table.setRowSorter(null);
        columnFilterSelectionMap.clear();
        TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
        if(renderer instanceof RowFilterTableHeaderRenderer rowFilterRenderer) {
            table.getTableHeader().setDefaultRenderer(rowFilterRenderer.defaultRenderer());
        }
        if (tableModelListener != null) {
            table.getModel().removeTableModelListener(tableModelListener);
        }
        table.getTableHeader().removeMouseListener(headerMouseListener);
    }

    /**
     * Old mouse and model listeners are removed before new ones are added, so calling install
     * twice leaves one of each.
     */
    public void install() {
        table.setRowSorter(getRowSorter(table));
        table.getTableHeader().setDefaultRenderer(createTableHeaderRenderer());
        table.getTableHeader().removeMouseListener(headerMouseListener);
        headerMouseListener = createMouseListener();
        table.getTableHeader().addMouseListener(headerMouseListener);

        if (tableModelListener != null) {
            table.getModel().removeTableModelListener(tableModelListener);
        }
        tableModelListener = e -> fillColumnFilterMap();
        table.getModel().addTableModelListener(tableModelListener);
        fillColumnFilterMap();
    }

    /**
     * Returns the table's existing TableRowSorter if it has one. Otherwise it makes a new sorter
     * over the base model, which is only attached when install passes it to setRowSorter.
     */
    private TableRowSorter<BaseTableModel<?>> getRowSorter(BaseTable table) {
        RowSorter<? extends TableModel> rowSorter = table.getRowSorter();
        if (rowSorter instanceof TableRowSorter) {
            return (TableRowSorter<BaseTableModel<?>>) rowSorter;
        }
        return new TableRowSorter<>(table.getBaseTableModel());
    }

    private void fillColumnFilterMap() {
        // Deferred to the event thread so the rebuild runs after the current model event is
        // handled. The filter is cleared first because the new checkboxes start unchecked and must
        // match what the sorter shows.
        SwingUtilities.invokeLater(() -> {
            try {
                getRowSorter(table).setRowFilter(null); // disable all filters while rebuilding map
                columnFilterSelectionMap.clear();
                for (int i = 0; i < table.getBaseTableModel().getColumnCount(); i++) {
                    List<IBISJCheckBox> allColumnEntries = createCheckboxesForColumn(i);
                    columnFilterSelectionMap.put(i, allColumnEntries);
                }
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // exception deliberately ignored
            }
        });
    }

    private RowFilterTableHeaderRenderer createTableHeaderRenderer() {
        return new RowFilterTableHeaderRenderer(table.getTableHeader().getDefaultRenderer()) {
            @Override
            public boolean columnHasActiveFilter(int columnIndex) {
                // The header passes a view column index, but the map is keyed by model index. The
                // list is null until the first deferred rebuild has run.
                List<IBISJCheckBox> checkBoxes = TableRowFilter.this.getCheckBoxes(table.convertColumnIndexToModel(columnIndex));
                if (checkBoxes == null) {
                    return false;
                }
                return checkBoxes.stream().anyMatch(AbstractButton::isSelected);
            }
        };
    }

    private MouseAdapter createMouseListener() {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                if (isRightClick(evt)) {
                    // Outside any column, columnAtPoint gives -1 and the conversion keeps -1. The
                    // map has no such key, so no popup opens.
                    int column = table.convertColumnIndexToModel(table.columnAtPoint(evt.getPoint()));
                    List<IBISJCheckBox> menuItems = getCheckBoxes(column);
                    if (menuItems == null) {
                        return;
                    }
                    showPopupMenu(evt, menuItems);
                }
            }

            private void showPopupMenu(MouseEvent evt, List<IBISJCheckBox> menuItems) {
                DialogPanel menuItemPanel = new DialogPanel();
                menuItems.forEach(menuItemPanel::addAsRow);
                JPopupMenu popupMenu = new JPopupMenu() {
                    @Override
                    public void show(Component component, int x, int y) {
                        // Caps the popup height by where the clicked component sits on screen. On
                        // a 1080-pixel screen with the component at y 900, for example, the
                        // maximum is 1080 - (900 + 50 + 30) = 100. A preferred height of 400 then
                        // shrinks to 100, and a negative maximum is raised to the 50 minimum.
                        double popupMenuYCoordinate = component.getLocationOnScreen().getY();
                        int popupMenuStartPoint = Double.valueOf(popupMenuYCoordinate).intValue();
                        int height = calculateHeight(popupMenuStartPoint);

                        setPopupSize(new Dimension(getPreferredSize().width, height));
                        super.show(component, x, y);
                    }

                    private int calculateHeight(int popupMenuYCoordinate) {
                        int heightMin = 50;
                        int heightMax = calculateMaxHeight(popupMenuYCoordinate, heightMin);
                        int height = getPreferredSize().height;
                        if (height > heightMax) {
                            return Math.max(heightMin, heightMax);
                        }
                        return height;
                    }

                    private int calculateMaxHeight(int popupMenuStartPoint, int heightMin) {
                        int footerHeight = 30;
                        int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
                        int popupMenuSizeMin = popupMenuStartPoint + heightMin + footerHeight;
                        return screenHeight - popupMenuSizeMin;
                    }
                };
                popupMenu.add(new IBISJLabel("Select filter values"));
                popupMenu.add(new JSeparator());
                // The checkboxes sit in a scroll pane, so a capped popup can still reach every
                // value.
                popupMenu.add(new JScrollPane(menuItemPanel));
                popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
            }

            private boolean isRightClick(MouseEvent evt) {
                return SwingUtilities.isRightMouseButton(evt) || evt.isPopupTrigger();
            }
        };
    }

    private List<IBISJCheckBox> getCheckBoxes(int columnIndex) {
        return columnFilterSelectionMap.get(columnIndex);
    }

    /**
     * Strings sort naturally, so an empty value comes first and is shown as <empty>.
     */
    private List<IBISJCheckBox> createCheckboxesForColumn(int columnIndex) {
        Set<String> allColumnEntries = getAllColumnEntries(columnIndex);
        return allColumnEntries.stream()
                .sorted()
                .map(this::createCheckbox)
                .toList();
    }

    private IBISJCheckBox createCheckbox(String entry) {
        // The empty string is shown as a placeholder label, while the component name keeps the raw
        // entry.
        String text = entry.isEmpty() ? "<empty>" : entry;
        AbstractToolsetAction action = new AbstractToolsetAction(text) {
            @Override
            public void perform(ActionEvent event) {
                // Each toggle rebuilds the whole filter from every column's checkboxes instead of
                // patching one column.
                TableRowFilter.this.applyRowFilter(TableRowFilter.this.createColumnFiltersFromCheckBoxes());
            }
        };

        return IBISComponentFactory.createCheckBox(action)
                .withName(entry);
    }

    private void applyRowFilter(List<RowFilter<Object, Object>> columnFilters) {
        updateTableHeaderText();
        TableRowSorter<BaseTableModel<?>> sorter = getRowSorter(table);
        // With no checked boxes anywhere, the filter is removed and every row is visible.
        if (columnFilters.isEmpty()) {
            sorter.setRowFilter(null);
            return;
        }
        RowFilter<Object, Object> rowFilters = RowFilter.andFilter(columnFilters);
        sorter.setRowFilter(rowFilters);
    }

    private void updateTableHeaderText() {
        table.getTableHeader().revalidate();
        table.getTableHeader().repaint();
    }

    private List<RowFilter<Object, Object>> createColumnFiltersFromCheckBoxes() {
        // Walks indices 0 to getColumnCount() - 1 and drops columns that have no checked box.
        return IntStream.range(0, table.getColumnCount())
                .mapToObj(this::createRowFilter)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .toList();
    }

    private Optional<RowFilter<Object, Object>> createRowFilter(int columnIndex) {
        List<IBISJCheckBox> selectedCheckboxes = getSelectedCheckboxes(columnIndex);
        if (!selectedCheckboxes.isEmpty()) {
            RowFilter<Object, Object> rowFilter = createRowFilter(selectedCheckboxes, columnIndex);
            return Optional.of(rowFilter);
        }
        return Optional.empty();
    }

    private List<IBISJCheckBox> getSelectedCheckboxes(int columnIndex) {
        return columnFilterSelectionMap
                .get(columnIndex)
                .stream()
                .filter(AbstractButton::isSelected)
                .toList();
    }

    private RowFilter<Object, Object> createRowFilter(List<IBISJCheckBox> menuItems, int columnIndex) {
        List<RowFilter<Object, Object>> allSelectedCheckboxMenuItems = menuItems.stream()
                .filter(AbstractButton::isSelected)
                .map(checkBox -> createRowFilter(checkBox, columnIndex))
                .toList();

        // Any one checked value in this column lets the row through.
        return RowFilter.orFilter(allSelectedCheckboxMenuItems);
    }

    private RowFilter<Object, Object> createRowFilter(IBISJCheckBox checkBox, int columnIndex) {
        // The quoted, anchored pattern needs the whole cell text to equal the value, so a.b
        // matches only a.b and not axb. The <empty> placeholder becomes ^$, which matches empty
        // cells.
        String regex = "^" + convertToRegex(checkBox.getText()) + "$";
        return RowFilter.regexFilter(regex, columnIndex);
    }

    private String convertToRegex(String text) {
        if (text.equals("<empty>")) {
            return "";
        }
        return Pattern.quote(text);
    }

    /**
     * Each cell is turned into text with toString. The set drops duplicates but has no order, so
     * createCheckboxesForColumn sorts it.
     */
    private Set<String> getAllColumnEntries(int columnIndex) {
        BaseTableModel tableModel = table.getBaseTableModel();
        return IntStream.range(0, tableModel.getRowCount())
                .mapToObj(rowIndex -> tableModel.getValueAt(rowIndex, columnIndex).toString())
                .collect(Collectors.toUnmodifiableSet());
    }
}
