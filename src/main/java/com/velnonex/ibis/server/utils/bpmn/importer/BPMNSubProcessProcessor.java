/*
 * Turns a BPMN sub-process element into a workflow module of type SubProcess and, when the
 * sub-process contains flow elements or artifacts, into a separate child workflow linked from that
 * module. createModule builds the module's properties first, then process walks the children:
 * sequence flows are stored in the import session under the child workflow's name, other elements
 * go to the inherited processFlowElement, and the module of a start event becomes the start of the
 * workflow link. Data association flows are recorded in the session against the parent workflow's
 * name whatever the sub-process contains.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.TransactionType;
import com.velnonex.ibis.server.utils.bpmn.model.TAdHocSubProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TStartEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TSubProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TTransaction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowLink;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Implementation for BPMN flow elements which are of type Sub Process
 */
public class BPMNSubProcessProcessor extends BPMNWorkflowProcessor implements I_BPMNImport {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNSubProcessProcessor.class);
	
	@Override
	public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
		
		// The module is created before the properties and children are processed because process
		// attaches the workflow link to it; its name and parent are set afterwards from the BPMN
		// element.
		I_WorkflowModule module = workflow.createModule(null, "SubProcess");
		
        addProperties((TSubProcess) flowElement, module,bpmnImportSession);
        module.setName(flowElement.getName());
        module.setParent(parentModule);
        process((TSubProcess)flowElement,module,workflow,bpmnImportSession);
        BPMNUtils.populateDefaultConnectionId(flowElement, bpmnImportSession);
        Tracer.debug("Created Sub Process module with Id :"+module.getId() +", name:" + module.getName());	
		return module;
	}

    @Override
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
       // Sub-processes get no module-specific check; validation is left entirely to the
       // session-wide type check in BPMNUtils.
       BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
    }

    protected void process(TSubProcess subProcess, I_WorkflowModule module, I_Workflow mainWorkflow, BPMNImportSession bpmnImportSession) throws BPMNException {

        // An empty sub-process, with no flow elements and no artifacts, gets no child workflow and
        // no workflow link, but its data associations below are still recorded.
        if(!subProcess.getFlowElement().isEmpty() || !subProcess.getArtifact().isEmpty()){

            I_Workflow subProcessWorkflow = createWorkflow(getWorkflowName(subProcess), bpmnImportSession);

            String workflowLinkStart = populateAndProcessElements(subProcess.getFlowElement(), subProcessWorkflow, bpmnImportSession);
            // Artifacts are processed after the flow elements, with a null parent module, into the
            // child workflow.
            bpmnImportSession.getArtifactProcessor().process(subProcess.getArtifact(), null, subProcessWorkflow, bpmnImportSession);
            /**
             * Add a workflowLink
             */
            createWorkflowLink(workflowLinkStart, subProcessWorkflow, module);
        }
        // Associations are keyed by the parent workflow's name and the sub-process ID, not by the
        // child workflow.
        bpmnImportSession.addDataInputAssociationFlows(mainWorkflow.getName(), subProcess.getDataInputAssociation(), subProcess.getId());
        bpmnImportSession.addDataOutputAssociationFlows(mainWorkflow.getName(), subProcess.getDataOutputAssociation(), subProcess.getId());
    }

    protected String populateAndProcessElements(List<JAXBElement<? extends TFlowElement>> flowElements,I_Workflow childWorkflow, BPMNImportSession bpmnImportSession) throws BPMNException {
        return populateAndProcessElements(flowElements, null, childWorkflow, bpmnImportSession);
    }
    
	/**
	 * Returns the ID of the module built for a start event, found through the session shape whose
	 * BPMN element local part identifies the module; with several start events the last one
	 * processed wins, and with none the result is null.
	 */
	protected String populateAndProcessElements(List<JAXBElement<? extends TFlowElement>> flowElements, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {
	    String workflowLinkStart = null;
        for(JAXBElement<? extends TFlowElement> tFlowElement: flowElements){
           TFlowElement flowElement = tFlowElement.getValue();
           if(flowElement instanceof TSequenceFlow){
               // Sequence flows create no module here; they are only stored in the session under
               // this workflow's name.
               bpmnImportSession.putSequenceFlow(workflow.getName(), (TSequenceFlow)flowElement);
           } else {
               super.processFlowElement(flowElement, parentModule, workflow, bpmnImportSession);
               if(flowElement instanceof TStartEvent){
                   workflowLinkStart = bpmnImportSession.getModule(bpmnImportSession.getShape(flowElement.getId()).getBpmnElement().getLocalPart()).getId();
               }
           }
        }
        return workflowLinkStart;
    }

    protected String getWorkflowName(TFlowElement flowElement) {
        //If the sub process does not have a name, fall back to a name containing its ID
        String name = flowElement.getName();
        if(null == name){
            // For example a sub-process with ID sp1 and no name yields UntitledLink-sp1, so
            // unnamed sub-processes still get distinct workflow names as long as their IDs differ.
            name = "UntitledLink-"+flowElement.getId();
        }
        return name;
    }

    /**
     * Any VelnonexException from the link calls is rethrown as a BPMNException carrying only its
     * message.
     */
    protected void createWorkflowLink(String workflowLinkStart, I_Workflow childWorkflow, I_WorkflowModule module) throws BPMNException {
        //The workflow link gets a single watchpoint at the start module
        try {
            // The link refers to the child workflow only by its name and type.
            I_WorkflowLink link = module.addWorkflowLink(null);
            link.setWorkflowName(childWorkflow.getName());
            link.setWorkflowType(childWorkflow.getType());
            link.addWatchPoint(null, workflowLinkStart, workflowLinkStart);
        } catch(VelnonexException ex){
            //Rethrow as BPMNException
            throw new BPMNException(ex.getMessage());
        }
    }

    private void addProperties(TSubProcess subProcess, I_WorkflowModule subProcessModule, BPMNImportSession bpmnImportSession) {
        MapProperty mapProperty = BPMNUtils.getMapProperty();
        // All sub-process attributes go into one map property; CollapsibleIsExpanded below is set
        // on the module directly, outside this map.
        mapProperty.setProperty(BPMNUtils.getStringProperty("SubProcessType", subProcess.getElementType()));
        mapProperty.setProperty(BPMNUtils.getBooleanProperty("TriggeredByEvent", subProcess.isTriggeredByEvent()));
        setQuantity(subProcess,mapProperty);
        super.addLoopProperties(subProcess,mapProperty);
        addAdHocProperties(subProcess,mapProperty);
        addTransactionProperties(subProcess,mapProperty);

        subProcessModule.getProperties().setProperty(mapProperty);

        // Boolean.TRUE.equals turns a missing isExpanded value on the shape into false.
        subProcessModule.getProperties().setProperty(BPMNUtils.getBooleanProperty("CollapsibleIsExpanded",Boolean.TRUE.equals(bpmnImportSession.getShape(subProcess.getId()).isIsExpanded())));

    }

    private void addAdHocProperties(TSubProcess subProcess, MapProperty mapProperty) {
        if(subProcess instanceof TAdHocSubProcess){
            TAdHocSubProcess adHocSubProcess = (TAdHocSubProcess) subProcess;

            // Ordering is recorded only when its value is non-null and the completion condition
            // only when present, while AdHocCancelRemainingInstances is always written for ad-hoc
            // sub-processes.
            if(adHocSubProcess.getOrdering().value() != null){
                mapProperty.setProperty(BPMNUtils.getStringProperty("AdHocOrdering", adHocSubProcess.getOrdering().value()));
            }

            if (adHocSubProcess.getCompletionCondition() != null) {
                BPMNUtils.addExpression(adHocSubProcess.getCompletionCondition(), "AdHocCompletionCondition", mapProperty);
            }

            mapProperty.setProperty(BPMNUtils.getBooleanProperty("AdHocCancelRemainingInstances",adHocSubProcess.isCancelRemainingInstances()));
        }
    }

    private void addTransactionProperties(TSubProcess subProcess, MapProperty mapProperty) {
        if(subProcess instanceof TTransaction ){
            TTransaction transaction = (TTransaction) subProcess;
            // Only transactions get TransactionMethod; the BPMN method is mapped through
            // TransactionType and its value is stored as a string.
            mapProperty.setProperty(BPMNUtils.getStringProperty("TransactionMethod", TransactionType.getByTransactionType(transaction.getMethod()).getValue()));
        }
    }

}
