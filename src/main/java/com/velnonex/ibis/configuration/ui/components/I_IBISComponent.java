/*
 * Contract for components with a readable and settable component name.
 */
package com.velnonex.ibis.configuration.ui.components;

public interface I_IBISComponent {

	public String getComponentName();
	
	public void setComponentName(String componentName);
}
