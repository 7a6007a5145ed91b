/*
 * Keeps a lazily created list of TagChangeListener instances, ignoring duplicates, and delivers
 * each fired TagChangeEvent to them in registration order. All methods synchronize on this
 * instance, and the list is transient, so it is not serialized.
 */
package com.velnonex.ibis.server.versioning;

import java.util.ArrayList;
import java.util.List;

public class TagChangeSupport {
  private transient List<TagChangeListener> listeners;

  public synchronized void addTagChangeListener(TagChangeListener listenerTagChange) {
    if (listeners == null) {
      listeners = new ArrayList<TagChangeListener>();
    }
    if (!listeners.contains(listenerTagChange)) {
      listeners.add(listenerTagChange);
    }
  }

  public synchronized void removeTagChangeListener(TagChangeListener listenerTagChange) {
    if (listeners == null) {
      return;
    }
    listeners.remove(listenerTagChange);
  }

  public synchronized void removeAllListeners() {
    if (listeners == null) {
      return;
    }
    listeners.clear();
  }

  public synchronized void fireTagChange(TagChangeEvent event) {
    if (listeners == null) {
      return;
    }
    // Iterating over a copy lets a listener add or remove listeners during its callback.
    for (TagChangeListener listener : new ArrayList<TagChangeListener>(listeners)) {
      listener.tagChanged(event);
    }
  }

}
