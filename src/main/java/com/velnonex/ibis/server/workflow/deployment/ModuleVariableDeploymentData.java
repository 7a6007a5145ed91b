/*
 * Holds one module variable's value together with a flag marking it as a password or masked entry,
 * as an immutable serializable pair.
 */
package com.velnonex.ibis.server.workflow.deployment;

import java.io.Serializable;

public class ModuleVariableDeploymentData implements Serializable{

    private final String value;
    private final boolean isPasswordOrMaskedData;

    public ModuleVariableDeploymentData(String value, boolean isPasswordOrMaskedData) {
	this.value = value;
	this.isPasswordOrMaskedData = isPasswordOrMaskedData;
    }

    public String getValue() {
	return value;
    }

    public boolean isPasswordOrMaskedData() {
	return isPasswordOrMaskedData;
    }

    @Override
    public String toString() {
	return this.value + "@@@" + Boolean.toString(this.isPasswordOrMaskedData);
    }
    
    /**
     * Equality holds only for another instance whose value and flag render to the same string, so
     * the same value with a different flag is unequal.
     */
    @Override
    public boolean equals(Object obj) {
	if(obj instanceof ModuleVariableDeploymentData) {
	    ModuleVariableDeploymentData moduleVariableData = (ModuleVariableDeploymentData) obj;	    
	    return moduleVariableData.toString().equals(this.toString());
	} 
	return false;
    }
}
