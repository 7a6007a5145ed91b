/*
 * A workflow module that can also carry variable definitions, kept in one field that starts as
 * null and is replaced wholesale by the setter.
 */
package com.velnonex.ibis.utils.workflow;

import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

/**
 * 
 * ScopeModules can contain VariableDefinitions
 *
 */
public class ScopeWorkflowModule extends DefaultWorkflowModule {

	private static final long serialVersionUID = 1L;
	
	private VariableDefinitions variableDefinitions;

	public ScopeWorkflowModule(String id, String type) {
		super(id, type);
	}
	
	/**
	 * False both before any definitions are set and when the set ones are empty.
	 */
	public boolean hasVariableDefinitions() {
		return variableDefinitions != null && !variableDefinitions.isEmpty();
	}
	
	public void setVariableDefinitions(VariableDefinitions variableDefinitions) {
		this.variableDefinitions = variableDefinitions;
	}
	
	public VariableDefinitions getVariableDefinitions() {
		return variableDefinitions;
	}
}
