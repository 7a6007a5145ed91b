/*
 * Checked exception carrying a message and the mapped triconnected component it concerns, so a
 * handler can read that component back through getComponent.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.rpst.mapping.MappedTriconnectedComponent;

public class IllegalComponentException extends Exception {

	private MappedTriconnectedComponent component;
	
	public IllegalComponentException(final String msg, final MappedTriconnectedComponent comp){
		super(msg);
		component = comp;
	}
	
	/**
	 * @return the component
	 */
	public MappedTriconnectedComponent getComponent() {
		return component;
	}
	
}
