/*
 * Turns a BPMN task into a workflow module of type Task and checks the task type when the import
 * is for an executable process. createModule records the task's data association flows in the
 * session and stores quantity, TaskType and loop settings in one map property. It then names the
 * module, processes the task's BPMN properties through the session's artifact processor and
 * populates the default connection.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation for BPMNShape which are of type Task
 */
public class BPMNTaskProcessor extends BPMNWorkflowProcessor implements I_BPMNImport {

	 /**
	  * Task types accepted by validate for executable imports; any other TaskType value triggers
	  * the session type check.
	  */
	 private static final List<String> VALID_NON_EXECUTABLE = Arrays.asList("None", "Service", "User", "Script");
	 private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNTaskProcessor.class);
	
	@Override
	public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) {
		I_WorkflowModule module = workflow.createModule(null, "Task");

		TTask task = (TTask) flowElement;

		// Associations are recorded under the containing workflow's name and the task ID before
		// the module is built.
		bpmnImportSession.addDataInputAssociationFlows(workflow.getName(), task.getDataInputAssociation(), flowElement.getId());
		bpmnImportSession.addDataOutputAssociationFlows(workflow.getName(),task.getDataOutputAssociation(), flowElement.getId());

		MapProperty mapProperty = BPMNUtils.getMapProperty();
	    setQuantity((TTask)flowElement,mapProperty);
		mapProperty.setProperty(BPMNUtils.getStringProperty("TaskType", flowElement.getElementType()));
	    super.addLoopProperties((TTask)flowElement,mapProperty);
		module.getProperties().setProperty(mapProperty);
		
		module.setName(flowElement.getName());
		module.setParent(parentModule);
		Tracer.debugf("Created task module with id: " + module.getId() + ", name: " + module.getName());
		bpmnImportSession.getArtifactProcessor().processProperties(task.getProperty(), module, bpmnImportSession);
		BPMNUtils.populateDefaultConnectionId(flowElement, bpmnImportSession);

		return module;
	}

    @Override
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
        //Only a limited set of task types is supported for executable processes
        if(bpmnImportSession.isExecutable()){
            String taskType = BPMNUtils.getStringProperty("TaskType", module);
            // A module without a TaskType is not checked, and non-executable imports skip the
            // check entirely; for example, an executable import with a Manual task calls the check
            // while a User task passes.
            if(taskType != null) {
                if(!VALID_NON_EXECUTABLE.contains(taskType)){
                    BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
                }
            }
        }
    }
}
