/*
 * Exports conversation modules as BPMN conversation nodes in the session's collaboration.
 * createBPMNElement picks a sub-conversation, a call conversation or a plain conversation by
 * module type, and any other type falls back to a plain conversation. Each builder copies the
 * module's id and name and adds the wrapped node to the collaboration, ignoring the parent element
 * it is given. Every module type reports the same default dimensions.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.DefaultDimensionBean;
import com.velnonex.ibis.server.utils.bpmn.export.I_BPMNExport;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCallConversation;
import com.velnonex.ibis.server.utils.bpmn.model.TConversation;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationNode;
import com.velnonex.ibis.server.utils.bpmn.model.TSubConversation;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;

/**
 * ConversationNodeFactory
 *
 */
public class BPMNConversationFactory extends BPMNObjectFactory implements I_BPMNExport {

    /**
     * One shared dimension bean, returned for every module type.
     */
    private static final DefaultDimensionBean CONVERSATION_DEFAULTS = new DefaultDimensionBean(40, 36);
    
    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNConversationFactory.class);

    @Override
    public TBaseElement createBPMNElement(final I_WorkflowModule workflowModule, final TBaseElement parentElement, final BPMNExportSession session) {
        // Never returns null: the default branch handles any type not matched by name.
        TBaseElement bpmnElement = null;
        TRACER.debug("Create Conversation bpd elements: " + workflowModule.getType());
        switch (workflowModule.getType()) {
            case "SubConversation":
                bpmnElement = createAndPopulateSubConversation(workflowModule, session);
                break;
            case "CallConversation":
                bpmnElement = createAndPopulateCallConversation(workflowModule, session);
                break;
            default:
                bpmnElement = createAndPopulateConversation(workflowModule, session);
                break;
        }

        return bpmnElement;
    }
    
    @Override
    public DefaultDimensionBean getDefaultDimensions(final String moduleType) {
        return CONVERSATION_DEFAULTS;
    }

    private TConversationNode createAndPopulateSubConversation(final I_WorkflowModule workflowModule, final BPMNExportSession session) {
        final TSubConversation conversation = createTSubConversation();
        // The module id is reused unchanged as the BPMN id, whereas connections get freshly
        // generated ids.
        conversation.setId(workflowModule.getId());
        conversation.setName(workflowModule.getName());
        // The node is stored wrapped by createSubConversation, while the unwrapped object is
        // returned to the caller.
        session.getCollaboration().addConversationNode(createSubConversation(conversation));

        return conversation;
    }
    
    private TConversationNode createAndPopulateCallConversation(final I_WorkflowModule workflowModule, final BPMNExportSession session) {
        final TCallConversation conversation = createTCallConversation();
        conversation.setId(workflowModule.getId());
        conversation.setName(workflowModule.getName());
        // Same pattern as above: the collaboration gets the wrapped call conversation and the
        // caller gets the model object.
        session.getCollaboration().addConversationNode(createCallConversation(conversation));

        return conversation;
    }

    private TConversationNode createAndPopulateConversation(final I_WorkflowModule workflowModule, final BPMNExportSession session) {
        final TConversation conversation = createTConversation();
        conversation.setId(workflowModule.getId());
        conversation.setName(workflowModule.getName());
        // Plain conversations are also collaboration-level nodes, which is why associations
        // touching them are placed in the collaboration.
        session.getCollaboration().addConversationNode(createConversation(conversation));

        return conversation;
    }

}
