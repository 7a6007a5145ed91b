package com.velnonex.ibis.utils.property;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;

/**
 * 
 * The IBISPropertyChangeSupport overrides the java.beans.PropertyChangeSupport add methods
 * to ensure that exactly one listener object isn't added more than once 
 * 
 *
 */
public class IBISPropertyChangeSupport extends PropertyChangeSupport {

	public IBISPropertyChangeSupport(Object sourceBean) {
		super(sourceBean);
	}

	/**
	 * The check and the add happen under the same lock, so concurrent adds of one listener still
	 * register it once. The unnamed list wraps property-specific listeners in proxies, so those
	 * proxies do not match the bare listener here.
	 */
	@Override
	public synchronized void addPropertyChangeListener(
			PropertyChangeListener listener) {
		//call super only if the caller isn't already listening for events
		if(!Arrays.asList(this.getPropertyChangeListeners()).contains(listener)){
			super.addPropertyChangeListener(listener);
		}
	}

	/**
	 * Only listeners of this property name are checked, so one listener may still be registered
	 * under several names.
	 */
	@Override
	public synchronized void addPropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		//call super only if the caller isn't already listening for events
		if(!Arrays.asList(this.getPropertyChangeListeners(propertyName)).contains(listener)){
			super.addPropertyChangeListener(propertyName, listener);
		}
	}

}
