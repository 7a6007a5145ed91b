// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// a window of tools beside the main content: shown or hidden, active, docked at an anchor or floating.
package org.noos.xing.mydoggy;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import javax.swing.Icon;

public interface ToolWindow {
    String getId();
    String getTitle();
    void setTitle(String title);
    Icon getIcon();
    Component getComponent();
    boolean isVisible();
    void setVisible(boolean visible);
    boolean isActive();
    void setActive(boolean active);
    boolean isAvailable();
    void setAvailable(boolean available);
    ToolWindowAnchor getAnchor();
    void setAnchor(ToolWindowAnchor anchor);
    ToolWindowType getType();
    void setType(ToolWindowType type);
    int getIndex();
    void setIndex(int index);
    void setAggregateMode(boolean aggregate);
    TypeDescriptor getTypeDescriptor(ToolWindowType type);
    RepresentativeAnchorDescriptor getRepresentativeAnchorDescriptor();
    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
    PropertyChangeListener[] getPropertyChangeListeners();
}
