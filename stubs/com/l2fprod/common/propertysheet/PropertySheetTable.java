// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// the table of a property sheet: names on the left, values on the right, each value drawn by the renderer and edited
// by the editor its registries give for the property; a click on a category (or a property with sub-properties)
// folds it open or shut.
package com.l2fprod.common.propertysheet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a PropertySheetTableModel with its name column drawn by NameRenderer, which indents rows
 * by depth, marks foldable rows with a plus or minus sign, and draws category rows in bold with
 * the category colours. Value cells use the renderer from the renderer registry, falling back to
 * the table default. They are editable only when the model allows it and the editor registry gives
 * an editor, which is wrapped in a CellEditorAdapter. A mouse release anywhere in a category row's
 * name cell folds it. A property with sub-properties folds only within (depth + 1) × 14 pixels of
 * the cell's left edge, that is 28 pixels at depth 1.
 */
public class PropertySheetTable extends JTable {
    private PropertyEditorRegistry editorRegistry = new PropertyEditorRegistry();
    private PropertyRendererRegistry rendererRegistry = new PropertyRendererRegistry();
    private final NameRenderer nameRenderer = new NameRenderer();
    private Color propertyForeground, selectedPropertyForeground, propertyBackground, selectedPropertyBackground;
    private Color categoryForeground, selectedCategoryForeground, categoryBackground, selectedCategoryBackground;

    public PropertySheetTable() {
        this(new PropertySheetTableModel());
    }

    public PropertySheetTable(PropertySheetTableModel model) {
        super(model);
        propertyForeground = getForeground();
        propertyBackground = getBackground();
        selectedPropertyForeground = getSelectionForeground();
        selectedPropertyBackground = getSelectionBackground();
        Color control = UIManager.getColor("Panel.background");
        categoryForeground = getForeground();
        categoryBackground = control != null ? control : Color.LIGHT_GRAY;
        selectedCategoryForeground = getSelectionForeground();
        selectedCategoryBackground = getSelectionBackground();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (row < 0 || column != PropertySheetTableModel.NAME_COLUMN) return;
                PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
                int toggleEnd = (item.getDepth() + 1) * INDENT;
                if (item.hasToggle() && (!item.isProperty() || e.getX() - getCellRect(row, column, false).x < toggleEnd)) {
                    item.toggle();
                }
            }
        });
    }

    private static final int INDENT = 14;

    public PropertySheetTableModel getSheetModel() { return (PropertySheetTableModel) getModel(); }

    public void setEditorFactory(PropertyEditorRegistry registry) { editorRegistry = registry; }
    public PropertyEditorRegistry getEditorFactory() { return editorRegistry; }
    public void setEditorRegistry(PropertyEditorRegistry registry) { editorRegistry = registry; }
    public PropertyEditorRegistry getEditorRegistry() { return editorRegistry; }
    public void setRendererFactory(PropertyRendererRegistry registry) { rendererRegistry = registry; }
    public PropertyRendererRegistry getRendererFactory() { return rendererRegistry; }
    public void setRendererRegistry(PropertyRendererRegistry registry) { rendererRegistry = registry; }
    public PropertyRendererRegistry getRendererRegistry() { return rendererRegistry; }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == PropertySheetTableModel.VALUE_COLUMN && super.isCellEditable(row, column)
                && editorRegistry.createPropertyEditor(getSheetModel().getPropertySheetElement(row).getProperty()) != null;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        if (column != PropertySheetTableModel.VALUE_COLUMN) return null;
        PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
        if (!item.isProperty()) return null;
        PropertyEditor editor = editorRegistry.createPropertyEditor(item.getProperty());
        return editor == null ? null : new CellEditorAdapter(editor);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        PropertySheetTableModel.Item item = getSheetModel().getPropertySheetElement(row);
        if (column == PropertySheetTableModel.NAME_COLUMN || !item.isProperty()) return nameRenderer;
        TableCellRenderer renderer = rendererRegistry.createTableCellRenderer(item.getProperty());
        return renderer != null ? renderer : super.getCellRenderer(row, column);
    }

    public Color getPropertyForeground() { return propertyForeground; }
    public void setPropertyForeground(Color c) { propertyForeground = c; repaint(); }
    public Color getSelectedPropertyForeground() { return selectedPropertyForeground; }
    public void setSelectedPropertyForeground(Color c) { selectedPropertyForeground = c; repaint(); }
    public Color getPropertyBackground() { return propertyBackground; }
    public void setPropertyBackground(Color c) { propertyBackground = c; repaint(); }
    public Color getSelectedPropertyBackground() { return selectedPropertyBackground; }
    public void setSelectedPropertyBackground(Color c) { selectedPropertyBackground = c; repaint(); }
    public Color getCategoryForeground() { return categoryForeground; }
    public void setCategoryForeground(Color c) { categoryForeground = c; repaint(); }
    public Color getSelectedCategoryForeground() { return selectedCategoryForeground; }
    public void setSelectedCategoryForeground(Color c) { selectedCategoryForeground = c; repaint(); }
    public Color getCategoryBackground() { return categoryBackground; }
    public void setCategoryBackground(Color c) { categoryBackground = c; repaint(); }
    public Color getSelectedCategoryBackground() { return selectedCategoryBackground; }
    public void setSelectedCategoryBackground(Color c) { selectedCategoryBackground = c; repaint(); }

    /** Draws a row's name (or its category), indented by depth, with a +/- sign where it folds. */
    private class NameRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int column) {
            super.getTableCellRendererComponent(table, null, selected, false, row, column);
            PropertySheetTableModel.Item item = (PropertySheetTableModel.Item) value;
            if (column != PropertySheetTableModel.NAME_COLUMN) {
                item = getSheetModel().getPropertySheetElement(row);
                setText("");
            } else {
                String name = item.isProperty() && item.getProperty().getDisplayName() != null
                        ? item.getProperty().getDisplayName() : item.getName();
                setText((item.hasToggle() ? (item.isVisible() ? "\u2212 " : "+ ") : "") + (name == null ? "" : name));
                setBorder(BorderFactory.createEmptyBorder(0, item.getDepth() * INDENT + (item.hasToggle() ? 0 : INDENT), 0, 0));
            }
            boolean category = !item.isProperty();
            setFont(category ? table.getFont().deriveFont(Font.BOLD) : table.getFont());
            setForeground(category ? (selected ? selectedCategoryForeground : categoryForeground)
                    : (selected ? selectedPropertyForeground : propertyForeground));
            setBackground(category ? (selected ? selectedCategoryBackground : categoryBackground)
                    : (selected ? selectedPropertyBackground : propertyBackground));
            setToolTipText(item.isProperty() ? item.getProperty().getShortDescription() : null);
            return this;
        }
    }
}
