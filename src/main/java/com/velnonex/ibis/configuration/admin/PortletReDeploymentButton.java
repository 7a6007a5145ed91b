/*
 * A button that holds the id, type, name and UUID of a BPC module instance. All four are final,
 * set once in the constructor and exposed through getters.
 */
package com.velnonex.ibis.configuration.admin;

import com.velnonex.ibis.configuration.ui.components.IBISJButton;

public class PortletReDeploymentButton extends IBISJButton {

	private final String bpcModuleInstanceId;
	private final String bpcModuleInstanceType;
	private final String bpcModuleInstanceName;
	private final String bpcModuleInstanceUUID;
	
	/**
	 * All four values are stored as given, nulls included; the component name is applied only
	 * after the superclass constructor has run.
	 */
	public PortletReDeploymentButton( final String theComponentName, 
									  final String theBpcModuleInstanceId, 
									  final String theBpcModuleInstanceType,
									  final String theBpcModuleInstanceName,
									  final String theBpcModuleInstanceUUID) {
		super();
		bpcModuleInstanceId = theBpcModuleInstanceId;
		bpcModuleInstanceType = theBpcModuleInstanceType;
		bpcModuleInstanceName = theBpcModuleInstanceName;
		bpcModuleInstanceUUID = theBpcModuleInstanceUUID;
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

	/**
	 * @return the bpcModuleInstanceName
	 */
	public String getBpcModuleInstanceName() {
		return bpcModuleInstanceName;
	}


	/**
	 * @return the bpcModuleInstanceUUID
	 */
	public String getBpcModuleInstanceUUID() {
		return bpcModuleInstanceUUID;
	}

}
