// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// a ready property sheet: a tool bar (group by category, sort, show description), the sheet table, and below it the
// description of the selected property.
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.swing.IconPool;
import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Puts a PropertySheetTable above a read-only description area in a vertical split. A tool bar of
 * toggle buttons switches between category and flat view, turns sorting of categories and
 * properties on or off together, and shows or hides the description. Selecting a row shows that
 * property's short description, or the category's name. Property methods go to the table's model
 * and registry methods go to the table, and the setters keep their buttons' selection in step.
 */
public class PropertySheetPanel extends JPanel implements PropertySheet {
    private final PropertySheetTable table;
    private final PropertySheetTableModel model;
    private final JToolBar toolBar = new JToolBar();
    private final JToggleButton categoryButton = button("icons/category.gif", "Categories");
    private final JToggleButton sortButton = button("icons/sort.gif", "Sort");
    private final JToggleButton descriptionButton = button("icons/description.gif", "Description");
    private final JTextArea description = new JTextArea(3, 20);
    private final JScrollPane descriptionScroll = new JScrollPane(description);
    private final JSplitPane split;

    public PropertySheetPanel() {
        this(new PropertySheetTable());
    }

    public PropertySheetPanel(PropertySheetTable table) {
        super(new BorderLayout());
        this.table = table;
        this.model = table.getSheetModel();
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        toolBar.setFloatable(false);
        toolBar.add(categoryButton);
        toolBar.add(sortButton);
        toolBar.add(descriptionButton);
        categoryButton.addActionListener(e -> setMode(categoryButton.isSelected() ? VIEW_AS_CATEGORIES : VIEW_AS_FLAT_LIST));
        sortButton.addActionListener(e -> {
            setSortingCategories(sortButton.isSelected());
            setSortingProperties(sortButton.isSelected());
        });
        descriptionButton.addActionListener(e -> setDescriptionVisible(descriptionButton.isSelected()));
        split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), descriptionScroll);
        split.setResizeWeight(1.0);
        add(toolBar, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            PropertySheetTableModel.Item item = row < 0 || row >= model.getRowCount() ? null : model.getPropertySheetElement(row);
            description.setText(item == null ? "" : item.isProperty() ? item.getProperty().getShortDescription() : item.getName());
            description.setCaretPosition(0);
        });
        descriptionButton.setSelected(true);
    }

    private static JToggleButton button(String icon, String tip) {
        java.net.URL url = PropertySheet.class.getResource(icon);
        JToggleButton b = url != null ? new JToggleButton(IconPool.shared().get(url)) : new JToggleButton(tip);
        b.setToolTipText(tip);
        return b;
    }

    public PropertySheetTable getTable() { return table; }

    public void setMode(int mode) {
        model.setMode(mode);
        categoryButton.setSelected(mode == VIEW_AS_CATEGORIES);
    }

    public int getMode() { return model.getMode(); }
    public void setRestoreToggleStates(boolean value) { model.setRestoreToggleStates(value); }
    public void setToolBarVisible(boolean visible) { toolBar.setVisible(visible); revalidate(); }

    public void setDescriptionVisible(boolean visible) {
        descriptionScroll.setVisible(visible);
        descriptionButton.setSelected(visible);
        split.resetToPreferredSizes();
        revalidate();
    }

    public void setSortingCategories(boolean value) { model.setSortingCategories(value); sortButton.setSelected(value); }
    public void setSortingProperties(boolean value) { model.setSortingProperties(value); sortButton.setSelected(value); }

    public PropertyEditorRegistry getEditorRegistry() { return table.getEditorRegistry(); }
    public void setEditorRegistry(PropertyEditorRegistry registry) { table.setEditorRegistry(registry); }
    public PropertyRendererRegistry getRendererRegistry() { return table.getRendererRegistry(); }
    public void setRendererRegistry(PropertyRendererRegistry registry) { table.setRendererRegistry(registry); }

    public void setProperties(Property[] properties) { model.setProperties(properties); }
    public Property[] getProperties() { return model.getProperties(); }
    public void addProperty(Property property) { model.addProperty(property); }
    public void addProperty(int index, Property property) { model.addProperty(index, property); }
    public void removeProperty(Property property) { model.removeProperty(property); }
    public int getPropertyCount() { return model.getPropertyCount(); }
    public Iterator propertyIterator() { return model.propertyIterator(); }

    /** Listeners hear of every value change of the sheet's properties. */
    public void addPropertySheetChangeListener(PropertyChangeListener listener) { model.addPropertyChangeListener(listener); }
    public void removePropertySheetChangeListener(PropertyChangeListener listener) { model.removePropertyChangeListener(listener); }
}
