// Stand-in for l2fprod-common's property sheet module (com.l2fprod.common.propertysheet), which no package registry serves;
// what a property sheet offers: its properties, its view mode, and copying values from and to a bean.
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.util.Iterator;

/**
 * Unlike the real l2fprod interface, this one declares no readFromObject or writeToObject.
 */
public interface PropertySheet {
    int VIEW_AS_FLAT_LIST = 0;
    int VIEW_AS_CATEGORIES = 1;

    void setProperties(Property[] properties);
    Property[] getProperties();
    void addProperty(Property property);
    void addProperty(int index, Property property);
    void removeProperty(Property property);
    int getPropertyCount();
    Iterator propertyIterator();
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
}
