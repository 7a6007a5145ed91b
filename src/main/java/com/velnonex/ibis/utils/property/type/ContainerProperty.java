package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.utils.property.IBISPropertyChangeSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Holds other properties and re-fires their changes as change events of its own. Subclasses define
 * which properties are held and how they are removed.
 */
public abstract class ContainerProperty extends IBISProperty {

  /**
   * Both fields are transient and created lazily. After deserialization they start out null and
   * are rebuilt on demand, without the listeners registered earlier.
   */
  private transient IBISPropertyChangeSupport propertyChangeSupport;
  private transient PropertyChangeListener myPropertiesChangeListener;

  protected PropertyChangeSupport getPropertyChangeSupport() {
    if (propertyChangeSupport == null) {
      propertyChangeSupport = new IBISPropertyChangeSupport(this);
    }
    return propertyChangeSupport;
  }

  protected PropertyChangeListener getPropertyChangeListener() {
    if (myPropertiesChangeListener == null) {
      // A single shared instance is registered on every held property.
      myPropertiesChangeListener = new ContainerPropertyChangeListener();
    }
    return myPropertiesChangeListener;
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(listener);
  }

  /**
   * Adds a PropertyChangeListener for a specific property. The listener will be
   * invoked only when a call on firePropertyChange with
   * the corresponding property identifier.
   *
   * @see #removePropertyChangeListener
   *
   * @param propertyName name of the property to listen on
   * @param listener to be added
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    getPropertyChangeSupport().removePropertyChangeListener(listener);
  }

  /**
   * Reports a bound property update to all listeners
   * that have been registered to track updates of
   * all properties or a property with the specified name.
   * <P>
   * No event is fired if old and new are equal and non-null.
   *
   * @param propertyName  the programmatic name of the property
   *                       that was changed.
   * @param oldValue  the old value of the property.
   * @param newValue  the new value of the property.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    getPropertyChangeSupport().firePropertyChange(propertyName, oldValue, newValue);
  }

  public abstract IBISProperty[] getPropertyArray();

  /**
   * Listens to the properties held by this {@link ContainerProperty} and
   * forwards their changes as change events of this container.
   */
  protected class ContainerPropertyChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getSource() instanceof IBISProperty) {
        // The old value is null, so the event always fires even though the new value is the same
        // child. The event carries the child's name and the child itself.
        firePropertyChange(((IBISProperty) evt.getSource()).getName(), null, evt.getSource());
      }
    }
  }

  protected PropertyChangeListener[] removeListeners() {
    // Named listeners come back wrapped as proxies, and remove and add unwrap them. Re-adding the
    // returned array with addListeners therefore restores them.
    PropertyChangeListener[] listeners = getPropertyChangeSupport().getPropertyChangeListeners();
    for (PropertyChangeListener listener : listeners) {
      getPropertyChangeSupport().removePropertyChangeListener(listener);
    }
    return listeners;
  }

  protected void addListeners(PropertyChangeListener[] listeners) {
    for (PropertyChangeListener listener : listeners) {
      getPropertyChangeSupport().addPropertyChangeListener(listener);
    }
  }


  /**
   * Registers the internal change listener on every held {@link IBISProperty},
   * recursing into nested {@link ContainerProperty}s.
   */
  public void renewInternalListeners() {
    // The array is fetched again on each call, so properties added since the last call get the
    // listener too. A nested container forwards its own children's changes, so events rise one
    // level per container.
    for (IBISProperty prop : getPropertyArray()) {
      prop.addPropertyChangeListener(getPropertyChangeListener());
      if (prop instanceof ContainerProperty) {
        ((ContainerProperty) prop).renewInternalListeners();
      }
    }
  }

  @Override
  public void setEditable(boolean editable) {
    // Children are updated before the container itself.
    for (IBISProperty prop : getPropertyArray()) {
      prop.setEditable(editable);
    }
    super.setEditable(editable);
  }
  
  @Override
  public void setNew(boolean isNew) {
    for(IBISProperty p : getPropertyArray()){
      p.setNew(isNew);
    }
    super.setNew(isNew);
  }
  
  public void clear(){
    for(IBISProperty p : getPropertyArray()){
      // Each held property is handed to the subclass's removeProperty.
      removeProperty(p);
    }
  }

  public abstract void removeProperty(IBISProperty p);
}
