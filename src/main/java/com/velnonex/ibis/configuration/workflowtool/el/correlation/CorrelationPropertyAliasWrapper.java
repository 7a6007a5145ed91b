/*
 * Pairs a PropertyAlias with the WorkflowWSDL it belongs to, so both travel as one serializable
 * value; the two fields are set once in the constructor and afterwards only read through getters.
 */
package com.velnonex.ibis.configuration.workflowtool.el.correlation;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.io.Serializable;

public class CorrelationPropertyAliasWrapper implements Serializable {

	private static final long	serialVersionUID	= 1L;

	private PropertyAlias propertyAlias;
	
	private WorkflowWSDL workflowWSDL;


	public CorrelationPropertyAliasWrapper(PropertyAlias propertyAlias, WorkflowWSDL workflowWSDL) {
		this.propertyAlias = propertyAlias;
		this.workflowWSDL = workflowWSDL;
	}

	public PropertyAlias getPropertyAlias() {
		return this.propertyAlias;
	}

	public WorkflowWSDL getWorkflowWSDL() {
		return this.workflowWSDL;
	}	
	
}
