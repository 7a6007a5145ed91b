/*
 * Contract for turning one BPMN flow element into a workflow module: createModule may return null
 * to skip the element. validate is called on each module created, before it is registered.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

public interface I_BPMNImport {

	public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException;
	
	default public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
		//no further validation needed
	}
}
