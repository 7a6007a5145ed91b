// Stand-in for MyDoggy (org.noos.xing.mydoggy), the docking library, which no package registry serves;
// the tool window of a MyDoggyToolWindowManager; each change is told to its listeners and to the manager.
package org.noos.xing.mydoggy.plaf;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import javax.swing.Icon;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.RepresentativeAnchorDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.TypeDescriptor;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;

public class MyDoggyToolWindow implements ToolWindow {
    private final MyDoggyToolWindowManager manager;
    private final String id;
    private String title;
    private final Icon icon;
    private Component component;
    private boolean visible, active, available, aggregateMode;
    private ToolWindowAnchor anchor;
    private ToolWindowType type = ToolWindowType.DOCKED;
    private int index = -1;
    private final DockedTypeDescriptor docked = new DockedTypeDescriptor();
    private final FloatingTypeDescriptor floating = new FloatingTypeDescriptor();
    private final RepresentativeAnchorDescriptor representative = new RepresentativeAnchorDescriptor();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private final ToolWindowDescriptor descriptor;

    MyDoggyToolWindow(MyDoggyToolWindowManager manager, String id, String title, Icon icon, Component component, ToolWindowAnchor anchor) {
        this.manager = manager;
        this.id = id;
        this.title = title;
        this.icon = icon;
        this.component = component;
        this.anchor = anchor == null ? ToolWindowAnchor.LEFT : anchor;
        this.descriptor = new ToolWindowDescriptor(manager, this);
        PropertyChangeListener relayout = e -> manager.layoutToolWindows();
        docked.addPropertyChangeListener(e -> { descriptor.getDockedContainer().update(); relayout.propertyChange(e); });
        representative.addPropertyChangeListener(relayout);
        floating.addPropertyChangeListener(relayout);
    }

    public ToolWindowDescriptor getDescriptor() { return descriptor; }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { String old = this.title; this.title = title; fire("title", old, title); }
    public Icon getIcon() { return icon; }
    public Component getComponent() { return component; }
    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        if (visible && !available) setAvailable(true);
        if (visible && !aggregateMode && type == ToolWindowType.DOCKED) manager.hideOthersAt(this);
        boolean old = this.visible;
        this.visible = visible;
        if (!visible && active) setActive(false);
        fire("visible", old, visible);
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) {
        if (active && !visible) setVisible(true);
        boolean old = this.active;
        this.active = active;
        if (active) manager.activated(this);
        fire("active", old, active);
        fire("selected", old, active);
    }

    public boolean isAvailable() { return available; }

    public void setAvailable(boolean available) {
        if (!available && visible) setVisible(false);
        boolean old = this.available;
        this.available = available;
        fire("available", old, available);
    }

    public ToolWindowAnchor getAnchor() { return anchor; }
    public void setAnchor(ToolWindowAnchor anchor) { ToolWindowAnchor old = this.anchor; this.anchor = anchor; fire("anchor", old, anchor); }
    public ToolWindowType getType() { return type; }
    public void setType(ToolWindowType type) { ToolWindowType old = this.type; this.type = type; fire("type", old, type); }
    public int getIndex() { return index; }
    public void setIndex(int index) { int old = this.index; this.index = index; fire("index", old, index); }
    public void setAggregateMode(boolean aggregate) { aggregateMode = aggregate; }

    /**
     * Any type other than FLOATING gets the docked descriptor in this stub, unlike MyDoggy, which
     * hands out a separate SlidingTypeDescriptor for ToolWindowType.SLIDING.
     */
    public TypeDescriptor getTypeDescriptor(ToolWindowType type) {
        return type == ToolWindowType.FLOATING ? floating : docked;
    }

    public RepresentativeAnchorDescriptor getRepresentativeAnchorDescriptor() { return representative; }

    public void addPropertyChangeListener(PropertyChangeListener listener) { changes.addPropertyChangeListener(listener); }
    public void removePropertyChangeListener(PropertyChangeListener listener) { changes.removePropertyChangeListener(listener); }
    public PropertyChangeListener[] getPropertyChangeListeners() { return changes.getPropertyChangeListeners(); }

    private void fire(String property, Object old, Object now) {
        if (old == now || (old != null && old.equals(now))) return;
        PropertyChangeEvent event = new PropertyChangeEvent(this, property, old, now);
        changes.firePropertyChange(event);
        manager.toolWindowChanged(event);
    }

    /** Drops the listeners and the component, once the manager no longer holds this window. */
    public void cleanup() {
        for (PropertyChangeListener l : changes.getPropertyChangeListeners()) changes.removePropertyChangeListener(l);
        descriptor.getDockedContainer().removeAll();
        component = null;
    }

    public String toString() { return id; }
}
