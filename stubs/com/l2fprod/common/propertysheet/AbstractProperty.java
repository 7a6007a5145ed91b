// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// the base of a Property that keeps its value and tells listeners of changes.
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds a property's value and fires a "value" change when setValue gives an unequal value; a
 * clone gets its own empty listener list.
 */
public abstract class AbstractProperty implements Property {
    private Object value;
    private transient PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public Object getValue() { return value; }

    public void setValue(Object value) {
        Object old = this.value;
        this.value = value;
        if (value != old && (value == null || !value.equals(old))) firePropertyChange(old, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) { listeners.addPropertyChangeListener(listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { listeners.removePropertyChangeListener(listener); }

    protected void firePropertyChange(Object oldValue, Object newValue) {
        listeners.firePropertyChange("value", oldValue, newValue);
    }

    public Object clone() {
        try {
            AbstractProperty clone = (AbstractProperty) super.clone();
            clone.listeners = new PropertyChangeSupport(clone);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public Property getParentProperty() { return null; }
    public Property[] getSubProperties() { return new Property[0]; }
}
