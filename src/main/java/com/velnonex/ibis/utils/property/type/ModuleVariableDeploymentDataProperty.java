/*
 * Wraps a ModuleVariableDeploymentData object as a named property with a fixed type and category;
 * the single constructor sets them, and getVariableDeploymentData casts the stored value back.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;

public class ModuleVariableDeploymentDataProperty extends IBISProperty {

	private static final long serialVersionUID = 1L;

	public ModuleVariableDeploymentDataProperty(String propertyName, ModuleVariableDeploymentData propertyValue) {
	
		setType(ModuleVariableDeploymentDataProperty.class);
		setCategory("ModuleVariableDeploymentData");
		setName(propertyName);
		
		// A null argument is skipped, so setValue runs only for real data.
		if (propertyValue != null) {
			this.setValue(propertyValue);
		}
		
	}
	
	public ModuleVariableDeploymentData getVariableDeploymentData() {
		return (ModuleVariableDeploymentData) this.getValue();
	}
	
	@Override
    public String toString() {
		// Describes the value, or "null" when no value has been set.
		return String.valueOf(this.getVariableDeploymentData());
	}
}
