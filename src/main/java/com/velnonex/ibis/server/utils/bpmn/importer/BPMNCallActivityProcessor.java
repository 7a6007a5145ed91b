/*
 * Turns a call activity into a workflow module. If the called element names a process held in the
 * session, that process is imported as a separate workflow through the sub-process and artifact
 * processors, linked to the module, and then removed from the session. If it names a global task,
 * the task's type is recorded in the module's properties. Data association flows are queued in the
 * session before any of this.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.model.TCallActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TProcess;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import javax.xml.namespace.QName;

/**
 * Visitor to create a call activity modules  based on its type:
 * - Global Task
 * - call activity
 *
 * The further children are established with the {@link BPMNWorkflowProcessor}
 * implementation.
 */
public class BPMNCallActivityProcessor extends BPMNWorkflowProcessor implements I_BPMNImport {
    /**
     * Tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNCallActivityProcessor.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public I_WorkflowModule createModule(TFlowElement flowElement,
          I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
        // The cast throws ClassCastException for any other flow element, so only call activities
        // may be routed here.
        TCallActivity callActivity = (TCallActivity)flowElement;
        I_WorkflowModule module = workflow.createModule(null, callActivity.getElementType());

        // Keyed by the outer workflow's name and the activity's id, not by the workflow created
        // later for the called process.
        bpmnImportSession.addDataInputAssociationFlows(workflow.getName(), callActivity.getDataInputAssociation(), flowElement.getId());
        bpmnImportSession.addDataOutputAssociationFlows(workflow.getName(), callActivity.getDataOutputAssociation(), flowElement.getId());

        module.setName(callActivity.getName());
        module.setParent(parentModule);

        // Runs after the name and parent are set; the called process becomes a separate workflow,
        // not children of this module.
        process(callActivity, module, bpmnImportSession);

        //props
        MapProperty moduleSpecificProperty = BPMNUtils.getMapProperty();
        setQuantity(callActivity, moduleSpecificProperty);
        // Only a global-task call also gets TaskType, the global task's element type, and
        // GlobalTask set to true in the same map.
        addCallActivityProperties(callActivity, moduleSpecificProperty, bpmnImportSession);
        module.getProperties().setProperty(moduleSpecificProperty);

        BPMNUtils.populateDefaultConnectionId(flowElement, bpmnImportSession);

        Tracer.debugf("Created call activity element with Id:"+module.getId()+", name:"
                +module.getName());

        return module;
    }

    private void process(TCallActivity callActivity, I_WorkflowModule module,
                         BPMNImportSession bpmnImportSession) throws BPMNException {
        //Create called elements
        QName calledElement = callActivity.getCalledElement();

        if (null != calledElement) {
            if (null != bpmnImportSession.getProcess(calledElement.getLocalPart())) {
                // The sub-process processor derives the new workflow's name from the call
                // activity, and the workflow exists before the process elements fill it.
                I_Workflow callActivityWorkflow = createWorkflow(bpmnImportSession.getSubProcessProcessor().getWorkflowName(callActivity), bpmnImportSession);

                TProcess process = bpmnImportSession.getProcess(calledElement.getLocalPart());
                // The returned start reference is what createWorkflowLink uses below to join the
                // new workflow to this module.
                String workflowLinkStart = bpmnImportSession.getSubProcessProcessor().populateAndProcessElements(process.getFlowElement(), callActivityWorkflow, bpmnImportSession);

                // A null parent places the process artifacts at the top level of the new workflow.
                bpmnImportSession.getArtifactProcessor().process(process.getArtifact(), null, callActivityWorkflow, bpmnImportSession);

                bpmnImportSession.getSubProcessProcessor().createWorkflowLink(workflowLinkStart, callActivityWorkflow, module);

                // Removal comes only after the workflow is built and linked.
                bpmnImportSession.removeProcess(calledElement.getLocalPart());
            }
        }
    }

    private void addCallActivityProperties(TCallActivity callActivity, MapProperty moduleSpecificProperty, BPMNImportSession bpmnImportSession) {
        // Task properties are added only when there is a called element and the session holds a
        // global task under its local part.
        if (callActivity.getCalledElement() != null && bpmnImportSession.getGlobalTask(callActivity.getCalledElement().getLocalPart()) != null) {
            setQuantity(callActivity, moduleSpecificProperty);
            moduleSpecificProperty.setProperty(BPMNUtils.getStringProperty("TaskType", bpmnImportSession.getGlobalTask(callActivity.getCalledElement().getLocalPart()).getElementType()));
            moduleSpecificProperty.setProperty(BPMNUtils.getBooleanProperty("GlobalTask", Boolean.TRUE));
        }
    }
}
