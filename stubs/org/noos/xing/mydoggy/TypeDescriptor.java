// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the base of the settings of one way of showing a tool window; changes are told to listeners.
package org.noos.xing.mydoggy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class TypeDescriptor {
    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { changes.removePropertyChangeListener(listener); }
}
