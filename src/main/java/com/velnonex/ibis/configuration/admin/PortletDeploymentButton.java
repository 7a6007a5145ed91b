/*
 * A button that holds the id and type of a BPC module instance, fixed at construction and readable
 * through getters; the given component name is applied after the superclass constructor has run.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;

public class PortletDeploymentButton extends IBISJButton {

	private final String bpcModuleInstanceId;
	private final String bpcModuleInstanceType;
	
	public PortletDeploymentButton(final String theComponentName, final String theBpcModuleInstanceId, final String theBpcModuleInstanceType) {
		super();
		bpcModuleInstanceId = theBpcModuleInstanceId;
		bpcModuleInstanceType = theBpcModuleInstanceType;
		setComponentName(theComponentName);
	}

	
	/**
	 * @return the bpcModuleInstanceId
	 */
	public String getBpcModuleInstanceId() {
		return bpcModuleInstanceId;
	}


	/**
	 * @return the bpcModuleInstanceType
	 */
	public String getBpcModuleInstanceType() {
		return bpcModuleInstanceType;
	}

	
	
}
