// Stand-in for l2fprod-common's ComboBoxPropertyEditor (the served l2fprod-common-shared 6.9.1 lacks it; no registry serves it):
// edits a value by picking it from a list of available values; a pick commits it.
package com.l2fprod.common.beans.editor;

import java.awt.Component;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * Edits a value picked from combo box items, which may be Value pairs drawn by their visual value.
 * getValue unwraps the selected pair and setValue selects the item with an equal value. A new
 * selection fires a change from the previous value only when the value differs.
 */
public class ComboBoxPropertyEditor extends AbstractPropertyEditor {
    private Object oldValue;

    public ComboBoxPropertyEditor() {
        JComboBox<Object> combo = new JComboBox<>();
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, value instanceof Value ? ((Value) value).visualValue : value,
                        index, selected, focus);
            }
        });
        combo.addActionListener(e -> {
            if ("comboBoxChanged".equals(e.getActionCommand())) {
                Object newValue = getValue();
                if (newValue != oldValue && (newValue == null || !newValue.equals(oldValue))) {
                    firePropertyChange(oldValue, newValue);
                    oldValue = newValue;
                }
            }
        });
        editor = combo;
    }

    @Override
    public Object getValue() {
        Object selected = ((JComboBox<?>) editor).getSelectedItem();
        return selected instanceof Value ? ((Value) selected).value : selected;
    }

    @Override
    public void setValue(Object value) {
        JComboBox<?> combo = (JComboBox<?>) editor;
        Object match = value;
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object item = combo.getItemAt(i);
            Object itemValue = item instanceof Value ? ((Value) item).value : item;
            if (itemValue == value || (itemValue != null && itemValue.equals(value))) {
                match = item;
                break;
            }
        }
        oldValue = value;
        combo.setSelectedItem(match);
    }

    public void setAvailableValues(Object[] values) {
        ((JComboBox<Object>) editor).setModel(new DefaultComboBoxModel<>(values));
    }

    /** A value offered in the list, shown by its visual value. */
    public static final class Value {
        private final Object value;
        private final Object visualValue;

        public Value(Object value, Object visualValue) {
            this.value = value;
            this.visualValue = visualValue;
        }

        public boolean equals(Object o) {
            if (o == this) return true;
            if (o instanceof Value) return value == null ? ((Value) o).value == null : value.equals(((Value) o).value);
            return value == null ? o == null : value.equals(o);
        }

        public int hashCode() { return value == null ? 0 : value.hashCode(); }

        public String toString() { return String.valueOf(visualValue); }
    }
}
