package com.velnonex.ibis.server.user;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.ArrayList;
import java.util.List;

/**
 * This support class simplifies the task of maintaining a list of {@link UserChangeListener}s and
 * firing them in one call if necessary.
 */
public class UserChangeSupport {
	
	private static final IBISTracer Tracer = IBISTracer.getTracer(UserChangeSupport.class);

	/**
	 * Add, remove and fire all hold this object's monitor.
	 */
	private transient List<UserChangeListener> listeners = new ArrayList<UserChangeListener>(0);
	
	/***
	 * adds a listener to the list. Duplicates are not allowed!
	 * 
	 * @param listenerUserChange
	 */
	public synchronized void addUserChangeListener(UserChangeListener listenerUserChange){
		// A duplicate is ignored, so each listener is notified at most once per event.
		if (listeners.contains(listenerUserChange) == false) {
			listeners.add(listenerUserChange);
		}
	}
	
	/***
	 * removes a listener from the list
	 * 
	 * @param listenerUserChange
	 */
	public synchronized void removeUserChangeListener(UserChangeListener listenerUserChange){
		listeners.remove(listenerUserChange);
	}
	
	/**
	 * removes all listeners
	 */
	public void removeAllListeners() {
		listeners.clear();
	}
	
	/**
	 * fires a user change to all listeners
	 * 
	 * @param event the user change event
	 */
	public synchronized void fireUserChange(UserChangeEvent event){
		Tracer.debug("fireUserChange " + event);
		// Listeners run in registration order on the firing thread. An exception from one
		// propagates and the later listeners are not called.
		for (UserChangeListener listener: listeners) {
			listener.userChanged(event);
		}
	}
}
