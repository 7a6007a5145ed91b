package com.velnonex.ibis.server.user;

import java.util.EventListener;

/**
 * UserChange listener interface
 */
public interface UserChangeListener extends EventListener {
	
	/**
	 * Fired if a user change occured.
	 * 
	 * @param evt the user change event
	 */
	public void userChanged(UserChangeEvent evt);
	
}
