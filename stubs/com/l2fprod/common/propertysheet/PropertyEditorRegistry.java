// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// maps a property, or the value type of a property, to the editor that edits it (an editor class is made anew for each use).
package com.l2fprod.common.propertysheet;

import com.l2fprod.common.beans.editor.BooleanAsCheckBoxPropertyEditor;
import java.beans.PropertyEditor;
import java.util.HashMap;
import java.util.Map;

public class PropertyEditorRegistry {
    private final Map<Class, Object> typeToEditor = new HashMap<>();
    private final Map<Property, Object> propertyToEditor = new HashMap<>();

    public PropertyEditorRegistry() {
        registerDefaults();
    }

    public void registerDefaults() {
        // Only boolean and Boolean get an editor here, so a String, number, File or Color property
        // gets null from getEditor; the real l2fprod defaults also register editors for strings,
        // the number types, files and colors.
        registerEditor(Boolean.class, BooleanAsCheckBoxPropertyEditor.class);
        registerEditor(boolean.class, BooleanAsCheckBoxPropertyEditor.class);
    }

    public void registerEditor(Class type, Class editorClass) { typeToEditor.put(type, editorClass); }
    public void registerEditor(Class type, PropertyEditor editor) { typeToEditor.put(type, editor); }
    public void unregisterEditor(Class type) { typeToEditor.remove(type); }
    public void registerEditor(Property property, Class editorClass) { propertyToEditor.put(property, editorClass); }
    public void registerEditor(Property property, PropertyEditor editor) { propertyToEditor.put(property, editor); }
    public void unregisterEditor(Property property) { propertyToEditor.remove(property); }

    /** The editor for a property: the one registered for it, else the one registered for its type; null if none. */
    public PropertyEditor createPropertyEditor(Property property) {
        PropertyEditor editor = make(propertyToEditor.get(property));
        return editor != null || property == null ? editor : getEditor(property.getType());
    }

    public PropertyEditor getEditor(Property property) { return createPropertyEditor(property); }

    public PropertyEditor getEditor(Class type) {
        return type == null ? null : make(typeToEditor.get(type));
    }

    private static PropertyEditor make(Object registered) {
        if (registered instanceof PropertyEditor) return (PropertyEditor) registered;
        if (registered instanceof Class) {
            try {
                return (PropertyEditor) ((Class<?>) registered).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create property editor " + registered, e);
            }
        }
        return null;
    }
}
