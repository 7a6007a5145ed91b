/*
 * Exports a workflow sub-process module as a plain, transaction or ad-hoc BPMN sub-process, chosen
 * by its SubProcessType string property. createSubProcess picks the variant, whose helper creates
 * the typed element and adds it to the parent's flow elements. It then sets the name, id and
 * triggeredByEvent that all variants share. createBPMNElement adds start and completion quantities
 * and loop characteristics, exports the module's child modules into the parent element, and
 * finally builds flow elements from the module's workflow links. Every module type gets the same
 * 120 by 60 default size.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.TransactionType;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TAdHocOrdering;
import com.velnonex.ibis.server.utils.bpmn.model.TAdHocSubProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TSubProcess;
import com.velnonex.ibis.server.utils.bpmn.model.TTransaction;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * Provides method to create a BPD SubProcess element.
 */
public class BPMNSubProcessFactory extends BPMNObjectFactory implements I_BPMNExport {

    private static final DefaultDimensionBean SUB_PROCESS_DEFAULTS = new DefaultDimensionBean(120, 60);
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNSubProcessFactory.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException {
        TRACER.debug("Create SubProcess BPD elements.");
        TSubProcess subProcess = createSubProcess(workflowModule, parentElement);
        BPMNUtils.populateStartAndCompletionQuantityForActivity(workflowModule, subProcess);
        super.setLoopCharacteristics(workflowModule, subProcess);
        // The child modules are exported into parentElement, the container that also holds the
        // sub-process, not into the sub-process itself.
        super.processBPMNElements(session.getChildModules(workflowModule.getId()), parentElement, session);
        // Called last, after all child modules have been exported, and with the sub-process rather
        // than parentElement.
        super.processFlowElementsFromWorkflowLinks(workflowModule, subProcess, session);
        return subProcess;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions(String moduleType) {
        return SUB_PROCESS_DEFAULTS;
    }

    private TSubProcess createSubProcess(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        String subProcessType = BPMNUtils.getStringProperty("SubProcessType", workflowModule);
        // by default the subprocess is normal, if the type is null
        if (subProcessType == null) {
            // The replacement matters because a switch on a null String throws
            // NullPointerException. Unknown values such as "Other" also fall to the default case
            // and give a plain sub-process.
            subProcessType = "Normal";
        }
        TRACER.debug("Create Sub-Process BPD element of type: " + subProcessType);
        TSubProcess subProcessElement;
        switch (subProcessType) {
        case "Transaction":
            subProcessElement = createAndPopulateTransactionSubProcess(workflowModule, parentElement);
            break;
        case "AdHoc":
            subProcessElement = createAndPopulateAdHocSubProcess(workflowModule, parentElement);
            break;
        default:
            subProcessElement = createAndPopulateSubProcess(parentElement);
            break;
        }
        // These attributes are common to all three variants, so they are set once here, after the
        // element has already been added to the parent.
        subProcessElement.setName(workflowModule.getName());
        subProcessElement.setId(workflowModule.getId());
        subProcessElement.setTriggeredByEvent(BPMNUtils.getBooleanProperty("TriggeredByEvent", workflowModule));
        return subProcessElement;
    }

    public TSubProcess createAndPopulateSubProcess(TBaseElement parentElement) throws BPMNException {
        TSubProcess subProcess = createTSubProcess();
        parentElement.addFlowElement(createSubProcess(subProcess));
        return subProcess;
    }

    public TTransaction createAndPopulateTransactionSubProcess(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        TTransaction subProcess = createTTransaction();
        // The stored TransactionMethod string is mapped through TransactionType, and the method
        // set on the element is that entry's type value.
        subProcess.setMethod(
                TransactionType.getByTransactionValue(BPMNUtils.getStringProperty("TransactionMethod", workflowModule)).getType());
        parentElement.addFlowElement(createTransaction(subProcess));
        return subProcess;
    }

    public TAdHocSubProcess createAndPopulateAdHocSubProcess(I_WorkflowModule workflowModule, TBaseElement parentElement) throws BPMNException {
        TAdHocSubProcess subProcess = createTAdHocSubProcess();
        String ordering = BPMNUtils.getStringProperty("AdHocOrdering", workflowModule);
        // The stored AdHocOrdering string is converted to the model's ordering enum.
        subProcess.setOrdering(TAdHocOrdering.fromValue(ordering));
        // The completion condition is built from the AdHocCompletionCondition entry of the
        // module-specific properties, not from a plain string property.
        subProcess.setCompletionCondition(getExpression("AdHocCompletionCondition", BPMNUtils.getModuleSpecificProperty(workflowModule)));
        subProcess.setCancelRemainingInstances(BPMNUtils.getBooleanProperty("AdHocCancelRemainingInstances", workflowModule));
        parentElement.addFlowElement(createAdHocSubProcess(subProcess));
        return subProcess;
    }

}
