// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// a named, typed, categorised value shown as one row of a property sheet.
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

public interface Property extends Serializable, Cloneable {
    String getName();
    String getDisplayName();
    String getShortDescription();
    Class getType();
    Object getValue();
    void setValue(Object value);
    boolean isEditable();
    String getCategory();
    void readFromObject(Object object);
    void writeToObject(Object object);
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
    Object clone();
    Property getParentProperty();
    Property[] getSubProperties();
}
