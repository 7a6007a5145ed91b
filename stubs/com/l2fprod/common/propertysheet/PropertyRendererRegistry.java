// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// maps a property, or a value type, to the table cell renderer that draws its value.
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.swing.renderer.BooleanCellRenderer;
import com.l2fprod.common.swing.renderer.ColorCellRenderer;
import com.l2fprod.common.swing.renderer.DateRenderer;
import com.l2fprod.common.swing.renderer.DefaultCellRenderer;
import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import javax.swing.table.TableCellRenderer;

public class PropertyRendererRegistry {
    private final Map<Class, Object> typeToRenderer = new HashMap<>();
    private final Map<Property, Object> propertyToRenderer = new HashMap<>();

    public PropertyRendererRegistry() {
        registerDefaults();
    }

    /**
     * Only these exact classes get a renderer and lookup never climbs to a superclass, so an int
     * or Integer property gets null here; the real l2fprod defaults also give the text renderer to
     * the primitive types and their wrappers.
     */
    public void registerDefaults() {
        DefaultCellRenderer text = new DefaultCellRenderer();
        text.setShowOddAndEvenRows(false);
        registerRenderer(Object.class, text);
        registerRenderer(String.class, text);
        registerRenderer(Boolean.class, BooleanCellRenderer.class);
        registerRenderer(boolean.class, BooleanCellRenderer.class);
        registerRenderer(Color.class, ColorCellRenderer.class);
        registerRenderer(Date.class, DateRenderer.class);
    }

    public void registerRenderer(Class type, Class rendererClass) { typeToRenderer.put(type, rendererClass); }
    public void registerRenderer(Class type, TableCellRenderer renderer) { typeToRenderer.put(type, renderer); }
    public void unregisterRenderer(Class type) { typeToRenderer.remove(type); }
    public void registerRenderer(Property property, Class rendererClass) { propertyToRenderer.put(property, rendererClass); }
    public void registerRenderer(Property property, TableCellRenderer renderer) { propertyToRenderer.put(property, renderer); }
    public void unregisterRenderer(Property property) { propertyToRenderer.remove(property); }

    /** The renderer for a property: the one registered for it, else the one for its type; null if none. */
    public TableCellRenderer createTableCellRenderer(Property property) {
        TableCellRenderer renderer = make(propertyToRenderer.get(property));
        return renderer != null || property == null ? renderer : createTableCellRenderer(property.getType());
    }

    public TableCellRenderer createTableCellRenderer(Class type) {
        return type == null ? null : make(typeToRenderer.get(type));
    }

    private static TableCellRenderer make(Object registered) {
        if (registered instanceof TableCellRenderer) return (TableCellRenderer) registered;
        if (registered instanceof Class) {
            try {
                return (TableCellRenderer) ((Class<?>) registered).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create renderer " + registered, e);
            }
        }
        return null;
    }
}
