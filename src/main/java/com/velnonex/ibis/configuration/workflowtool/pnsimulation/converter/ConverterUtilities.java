/*
 * Converts between a workflow module link string of the form "<workflow UID>@@@<module id>" and a
 * WorkflowSelectProperty that names the workflow, the module and its id. The link is resolved
 * through the server's workflow registry.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.converter;

import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.WorkflowUID;

public final class ConverterUtilities {

    private static final IBISTracer Tracer = IBISTracer
            .getTracer(ConverterUtilities.class);

    public static String getWorkflowIdentifierString(WorkflowUID workflowUid,
                                                     String moduleNameAndId) {
        return new StringBuilder().append(workflowUid).append("@@@")
                .append(moduleNameAndId.substring(moduleNameAndId.indexOf("(") + 1, moduleNameAndId.length() - 1)).toString();
    }

    public static WorkflowSelectProperty getWorkflowSelectProperty(
            String linkIdentifier) {
        if (linkIdentifier == null) {
            return null;
        }
        // Without the separator, or when the workflow or the module cannot be found, the method
        // returns null rather than throwing.
        int idx = linkIdentifier.indexOf("@@@");
        if (idx != -1) {
            String workflowUid = linkIdentifier.substring(0, idx);
            String moduleId = linkIdentifier.substring(idx + 3);
            WorkflowUID uid = new WorkflowUID(workflowUid);
            I_Workflow workflow = ServerWorkflows.getInstance().getWorkflowByUID(
                    uid);
            if (workflow == null) {
                return null;
            }
            I_WorkflowModule module = workflow.getModuleById(moduleId);
            if (module == null) {
                return null;
            }
            String moduleName = module.getName();
            WorkflowSelectProperty wsp = new WorkflowSelectProperty(
                    "PNSimulation.resourceInitialization");
            wsp.setWorkflowNameAndModuleNameAndId(workflow.getName(),
                    moduleName, moduleId);
            return wsp;
        }
        return null;
    }

    /**
     * Utility class, no constructor
     */
    private ConverterUtilities() {
    }

}
