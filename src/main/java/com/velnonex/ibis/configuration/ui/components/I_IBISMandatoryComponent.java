/*
 * Contract for components carrying a readable and settable mandatory flag.
 */
package com.velnonex.ibis.configuration.ui.components;

public interface I_IBISMandatoryComponent {

	public boolean isMandatory();
	
	public void setMandatory(boolean mandatory);
	
}
