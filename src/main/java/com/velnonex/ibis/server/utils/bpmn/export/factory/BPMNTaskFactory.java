/*
 * Exports a workflow task module as one of eight BPMN task kinds, selected by its TaskType string
 * property. Each private helper creates the typed model object, adds it through the matching
 * inherited wrapper to the parent's flow elements, and returns it. createBPMNElement then sets the
 * attributes every kind shares: id, name, compensation flag, start and completion quantities, and
 * loop characteristics. The task's child modules are exported into the same parent element, and
 * every module type gets the same 100 by 60 default size.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TBusinessRuleTask;
import com.velnonex.ibis.server.utils.bpmn.model.TManualTask;
import com.velnonex.ibis.server.utils.bpmn.model.TReceiveTask;
import com.velnonex.ibis.server.utils.bpmn.model.TScriptTask;
import com.velnonex.ibis.server.utils.bpmn.model.TSendTask;
import com.velnonex.ibis.server.utils.bpmn.model.TServiceTask;
import com.velnonex.ibis.server.utils.bpmn.model.TTask;
import com.velnonex.ibis.server.utils.bpmn.model.TUserTask;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * Provides method to create a BPD Task element
 */
public class BPMNTaskFactory extends BPMNObjectFactory implements I_BPMNExport {

    private static final DefaultDimensionBean TASK_DEFAULTS = new DefaultDimensionBean(100, 60);
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNTaskFactory.class);

    /**
     * Create BPMN Task depending on the task type (Service, Receive, User, Send, Script, BusinessRule, Manual or plain task). Also set the
     * loopCharacteristics of the task and process the child modules of the workflowModule into the parent element.
     */
    @Override
    public TBaseElement createBPMNElement(I_WorkflowModule workflowModule, TBaseElement parentElement, BPMNExportSession session) throws BPMNException {
        String taskType = BPMNUtils.getStringProperty("TaskType", workflowModule);
        // A missing property becomes None before the switch, because switching on a null String
        // throws NullPointerException.
        taskType = taskType != null ? taskType : "None";
        TRACER.debug("Create Task BPD element: " + taskType);
        // Declared as TTask so that each helper's subtype can be handled the same way after the
        // switch.
        TTask task;
        switch (taskType) {
        case "BusinessRule":
            task = createAndPopulateBusinessRuleTask(parentElement);
            break;
        case "Manual":
            task = createAndPopulateManualTask(parentElement);
            break;
        case "Receive":
            task = createAndPopulateReceiveTask(parentElement);
            break;
        case "Script":
            task = createAndPopulateScriptTask(parentElement);
            break;
        case "Send":
            task = createAndPopulateSendTask(parentElement);
            break;
        case "Service":
            task = createAndPopulateServiceTask(parentElement);
            break;
        case "User":
            task = createAndPopulateUserTask(parentElement);
            break;
        // Covers None and any unrecognised value; for example, a TaskType of "Call" also yields a
        // plain task.
        default:
            // Task is the default bpd task if the taskType is None
            task = createAndPopulateTask(parentElement);
            break;
        }
        // set id and name for Task (create/populate)
        task.setId(workflowModule.getId());
        // Id and name are set after the task has already been added to the parent element, because
        // the switch must run first to choose the concrete type.
        task.setName(workflowModule.getName());
        // tasks are never marked for compensation
        task.setIsForCompensation(false);
        // Start and completion quantities are read from the module by the same utility call that
        // the sub-process export uses.
        BPMNUtils.populateStartAndCompletionQuantityForActivity(workflowModule, task);
        // set loop characteristics of the task
        super.setLoopCharacteristics(workflowModule, task);
        // process the child modules into the parent element
        super.processBPMNElements(session.getChildModules(workflowModule.getId()), parentElement, session);
        // Returned to the caller even though it has already been added to the parent's flow
        // elements.
        return task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DefaultDimensionBean getDefaultDimensions(String moduleType) {
        // Same size for every module type this factory serves, regardless of TaskType.
        return TASK_DEFAULTS;
    }

    /**
     * Each helper follows one pattern: create the typed task, add it to parentElement's flow
     * elements through the inherited create method for that kind, and return the typed object for
     * further population.
     */
    private TTask createAndPopulateServiceTask(TBaseElement parentElement) throws BPMNException {
        TServiceTask serviceTask = createTServiceTask();
        parentElement.addFlowElement(createServiceTask(serviceTask));
        return serviceTask;
    }

    private TTask createAndPopulateUserTask(TBaseElement parentElement) throws BPMNException {
        TUserTask userTask = createTUserTask();
        parentElement.addFlowElement(createUserTask(userTask));
        return userTask;
    }

    private TTask createAndPopulateSendTask(TBaseElement parentElement) throws BPMNException {
        TSendTask sendTask = createTSendTask();
        parentElement.addFlowElement(createSendTask(sendTask));
        return sendTask;
    }

    private TTask createAndPopulateReceiveTask(TBaseElement parentElement) throws BPMNException {
        TReceiveTask receiveTask = createTReceiveTask();
        parentElement.addFlowElement(createReceiveTask(receiveTask));
        return receiveTask;
    }

    private TTask createAndPopulateScriptTask(TBaseElement parentElement) throws BPMNException {
        TScriptTask scriptTask = createTScriptTask();
        parentElement.addFlowElement(createScriptTask(scriptTask));
        return scriptTask;
    }

    private TTask createAndPopulateBusinessRuleTask(TBaseElement parentElement) throws BPMNException {
        TBusinessRuleTask businessRuleTask = createTBusinessRuleTask();
        parentElement.addFlowElement(createBusinessRuleTask(businessRuleTask));
        return businessRuleTask;
    }

    private TTask createAndPopulateManualTask(TBaseElement parentElement) throws BPMNException {
        TManualTask manualTask = createTManualTask();
        parentElement.addFlowElement(createManualTask(manualTask));
        return manualTask;
    }

    /**
     * Plain task, used for None and for any TaskType that matched no case.
     */
    private TTask createAndPopulateTask(TBaseElement parentElement) throws BPMNException {
        TTask task = createTTask();
        parentElement.addFlowElement(createTask(task));
        return task;
    }

}
