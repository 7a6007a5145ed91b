// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// the table model of a property sheet: one row per property (and per category when grouped), in column 0 the row's
// Item, in column 1 the property's value. Categories and properties with sub-properties fold open and shut.
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.table.AbstractTableModel;

/**
 * Keeps the added properties, listens to each one, and passes every value change on to its own
 * listeners while redrawing that property's row. buildModel turns the properties into items,
 * sorted when asked by the given comparator or else by display name ignoring case. The items form
 * either one list or groups under one category item per category, in first-seen order, with each
 * property's sub-properties as child items. Only items whose every ancestor is open become rows.
 * Fold states are saved by a path key, such as "#Colors/fg/r" for sub-property r of fg in category
 * Colors. They are restored on rebuild only when restoreToggleStates is set; otherwise each
 * foldable item starts open.
 */
public class PropertySheetTableModel extends AbstractTableModel implements PropertySheet, PropertyChangeListener {
    public static final int NAME_COLUMN = 0;
    public static final int VALUE_COLUMN = 1;

    private final List<Property> properties = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final List<Item> rows = new ArrayList<>();
    private final Map<String, Boolean> toggleStates = new HashMap<>();
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private int mode = VIEW_AS_FLAT_LIST;
    private boolean sortingCategories;
    private boolean sortingProperties;
    private boolean restoreToggleStates;
    private Comparator categorySortingComparator;
    private Comparator propertySortingComparator;

    public void setProperties(Property[] newProperties) {
        for (Property p : properties) p.removePropertyChangeListener(this);
        properties.clear();
        if (newProperties != null) properties.addAll(Arrays.asList(newProperties));
        for (Property p : properties) p.addPropertyChangeListener(this);
        buildModel();
    }

    public Property[] getProperties() { return properties.toArray(new Property[0]); }

    public void addProperty(Property property) { addProperty(properties.size(), property); }

    public void addProperty(int index, Property property) {
        properties.add(index, property);
        property.addPropertyChangeListener(this);
        buildModel();
    }

    public void removeProperty(Property property) {
        if (properties.remove(property)) {
            property.removePropertyChangeListener(this);
            buildModel();
        }
    }

    public int getPropertyCount() { return properties.size(); }

    public Iterator propertyIterator() { return properties.iterator(); }

    public void addPropertyChangeListener(PropertyChangeListener listener) { listeners.addPropertyChangeListener(listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { listeners.removePropertyChangeListener(listener); }

    /** A property's value changed: pass the event on and redraw its row. */
    public void propertyChange(PropertyChangeEvent evt) {
        listeners.firePropertyChange(new PropertyChangeEvent(evt.getSource(), evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).property == evt.getSource()) fireTableRowsUpdated(i, i);
        }
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            buildModel();
        }
    }

    public int getMode() { return mode; }

    public void setSortingCategories(boolean value) { sortingCategories = value; buildModel(); }
    public boolean isSortingCategories() { return sortingCategories; }
    public void setSortingProperties(boolean value) { sortingProperties = value; buildModel(); }
    public boolean isSortingProperties() { return sortingProperties; }
    public void setCategorySortingComparator(Comparator comp) { categorySortingComparator = comp; buildModel(); }
    public void setPropertySortingComparator(Comparator comp) { propertySortingComparator = comp; buildModel(); }
    public void setRestoreToggleStates(boolean value) { restoreToggleStates = value; if (!value) toggleStates.clear(); }

    public Item getPropertySheetElement(int row) { return rows.get(row); }

    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return 2; }

    public Object getValueAt(int row, int column) {
        Item item = rows.get(row);
        if (column == NAME_COLUMN) return item;
        return item.isProperty() ? item.property.getValue() : null;
    }

    public void setValueAt(Object value, int row, int column) {
        Item item = rows.get(row);
        if (column == VALUE_COLUMN && item.isProperty()) item.property.setValue(value);
    }

    public boolean isCellEditable(int row, int column) {
        Item item = rows.get(row);
        return column == VALUE_COLUMN && item.isProperty() && item.property.isEditable();
    }

    /** Builds the rows from the properties: grouped under their categories or as one list, sorted if asked. */
    public void buildModel() {
        for (Item item : items) if (item.hasToggle()) toggleStates.put(item.getKey(), item.visible);
        items.clear();
        List<Property> sorted = new ArrayList<>(properties);
        if (sortingProperties) sorted.sort(propertySortingComparator != null ? propertySortingComparator : BY_NAME);
        if (mode == VIEW_AS_CATEGORIES) {
            Map<String, List<Property>> byCategory = new LinkedHashMap<>();
            for (Property p : sorted) byCategory.computeIfAbsent(p.getCategory(), k -> new ArrayList<>()).add(p);
            List<String> categories = new ArrayList<>(byCategory.keySet());
            if (sortingCategories) categories.sort(categorySortingComparator != null ? categorySortingComparator
                    : Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            for (String category : categories) {
                Item categoryItem = new Item(category, null);
                addItem(categoryItem);
                for (Property p : byCategory.get(category)) addPropertyItem(p, categoryItem);
            }
        } else {
            for (Property p : sorted) addPropertyItem(p, null);
        }
        showRows();
    }

    private void showRows() {
        rows.clear();
        for (Item item : items) if (item.isShown()) rows.add(item);
        fireTableDataChanged();
    }

    private void addPropertyItem(Property property, Item parent) {
        Item item = new Item(property.getName(), property);
        item.parent = parent;
        addItem(item);
        Property[] subs = property.getSubProperties();
        if (subs != null) for (Property sub : subs) addPropertyItem(sub, item);
    }

    private void addItem(Item item) {
        if (item.hasToggle()) {
            Boolean state = restoreToggleStates ? toggleStates.get(item.getKey()) : null;
            item.visible = state == null || state;
        }
        items.add(item);
    }

    private static final Comparator<Property> BY_NAME = (a, b) -> {
        String x = a.getDisplayName() != null ? a.getDisplayName() : a.getName();
        String y = b.getDisplayName() != null ? b.getDisplayName() : b.getName();
        return x == null ? (y == null ? 0 : -1) : y == null ? 1 : x.compareToIgnoreCase(y);
    };

    /** One row of the sheet: a category or a property. Children of a shut row are hidden. */
    public class Item {
        private final String name;
        private final Property property;
        private Item parent;
        private boolean visible = true;

        private Item(String name, Property property) {
            this.name = name;
            this.property = property;
        }

        public String getName() { return name; }
        public boolean isProperty() { return property != null; }
        public Property getProperty() { return property; }
        public Item getParent() { return parent; }

        public int getDepth() { return parent == null ? 0 : parent.getDepth() + 1; }

        public boolean hasToggle() {
            if (property == null) return true;
            Property[] subs = property.getSubProperties();
            return subs != null && subs.length > 0;
        }

        /** True when this row is open (its children shown). */
        public boolean isVisible() {
            return visible;
        }

        /** True when this row is shown, that is when every row above it is open. */
        public boolean isShown() {
            return parent == null || (parent.visible && parent.isShown());
        }

        public void toggle() {
            if (hasToggle()) {
                visible = !visible;
                toggleStates.put(getKey(), visible);
                showRows();
            }
        }

        private String getKey() {
            return (parent == null ? "" : parent.getKey() + "/") + (property == null ? "#" : "") + name;
        }

        public String toString() { return name; }
    }
}
