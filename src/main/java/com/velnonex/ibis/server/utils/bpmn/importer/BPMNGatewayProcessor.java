/*
 * Turns a BPMN gateway element into a workflow module of type Gateway and checks it during
 * executable imports. createModule names the module after the element and stores the gateway kind
 * in one map property. For event-based gateways that map also holds their instantiate flag and
 * event gateway type. It then attaches the module to its parent and lets BPMNUtils record the
 * element's default connection in the shared import session. validate later reads GatewayType back
 * from the module, so it relies on createModule having stored it.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.model.TEventBasedGateway;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

public class BPMNGatewayProcessor implements I_BPMNImport {

    private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNConnectionLineProcessor.class);

    @Override
    public I_WorkflowModule createModule(TFlowElement flowElement, I_WorkflowModule parentModule, I_Workflow workflow, BPMNImportSession bpmnImportSession) {

        // Every gateway kind gets the same module type; the kind itself is kept only in the
        // GatewayType property written by setModuleSpecificProperties.
        I_WorkflowModule module = workflow.createModule(null, "Gateway");
        module.setName(flowElement.getName());

        setModuleSpecificProperties(flowElement, module);

        module.setParent(parentModule);

        BPMNUtils.populateDefaultConnectionId(flowElement, bpmnImportSession);

        Tracer.debugf("Created gateway element with Id:" + module.getId() + ", name:" + module.getName());
        return module;
    }

    @Override
    public void validate(I_WorkflowModule module, BPMNImportSession bpmnImportSession) throws BPMNException {
        // Only executable imports restrict gateway kinds; a non-executable import accepts any
        // gateway.
        if (bpmnImportSession.isExecutable()) {
            String gatewayType = BPMNUtils.getStringProperty("GatewayType", module);
            // A missing GatewayType passes; only a type set to something other than
            // ExclusiveDataBased or Parallel reaches the session-dependent exception helper.
            if (gatewayType != null && !"ExclusiveDataBased".equals(gatewayType) && !"Parallel".equals(gatewayType)) {
                BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);
            }
        }
    }

    /**
     * Builds a top-level map from BPMNUtils.getMapProperty() holding GatewayType and, for
     * event-based gateways, a nested EventBased map, then stores the whole map on the module with
     * one setProperty call.
     */
    private void setModuleSpecificProperties(TFlowElement flowElement, I_WorkflowModule module) {
        //Create parent map
        MapProperty mapProperty = BPMNUtils.getMapProperty();

        mapProperty.setProperty(BPMNUtils.getStringProperty("GatewayType", flowElement.getElementType()));

        //Add child properties
        // for EventBasedGateway add Instantiate and eventGatewayType properties
        if (flowElement instanceof TEventBasedGateway) {
            TEventBasedGateway eventBasedGateway = (TEventBasedGateway) flowElement;
            MapProperty innerMap = BPMNUtils.getMapProperty("EventBased");
            innerMap.setProperty(BPMNUtils.getBooleanProperty("Instantiate",
                    eventBasedGateway.isInstantiate()));

            innerMap.setProperty(BPMNUtils.getStringProperty("EventGatewayType", eventBasedGateway.
                    getEventGatewayType().value()));
            mapProperty.setProperty(innerMap);
        }

        module.getProperties().setProperty(mapProperty);

    }

}
