/*
 * Turns each connection collected in an export session into a BPMN connecting element, then adds a
 * diagram edge and documentation for it. createConnection dispatches on the transition type to
 * builders for sequence flows, message flows, associations and conversation links. Each builder
 * looks up the already exported source and target elements through the session by module id,
 * attaches the new element to its owner (the parent element, the collaboration or a flow node) and
 * returns it. Message flows may also export a child module as a message and point the events or
 * tasks at both ends to it.
 */
package com.velnonex.ibis.server.utils.bpmn.export.factory;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.export.BPMNExportSession;
import com.velnonex.ibis.server.utils.bpmn.export.ConnectionBean;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.TActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TAssociationDirection;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TCatchEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TChoreographyActivity;
import com.velnonex.ibis.server.utils.bpmn.model.TConversation;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationLink;
import com.velnonex.ibis.server.utils.bpmn.model.TDataInputAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TDataOutputAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TEvent;
import com.velnonex.ibis.server.utils.bpmn.model.TExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowNode;
import com.velnonex.ibis.server.utils.bpmn.model.TFormalExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageEventDefinition;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TParticipant;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TTask;
import com.velnonex.ibis.server.utils.bpmn.model.TTextAnnotation;
import com.velnonex.ibis.server.utils.bpmn.model.TThrowEvent;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;

import java.awt.Point;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

/**
 * ConnectionFactory for creating all flow connections in Choreographies,
 * Collaborations and processes.
 *
 */
public class BPMNConnectionFactory extends BPMNObjectFactory {

    private static final IBISTracer TRACER = IBISTracer.getTracer(BPMNConnectionFactory.class);

    public BPMNConnectionFactory() {
    }

    /**
     * Iterates the session's connections in their stored order; each builder needs its source and
     * target already registered in the session, so node export has to run before this method.
     */
    public void createConnection(BPMNExportSession session) throws BPMNException {
        for (final ConnectionBean connection : session.getConnections()) {
            TRACER.debug("Create connection between BPD elements: " + connection.getTransition().getType());
            TBaseElement flowElement = null;
            // Types not listed here leave flowElement null, so they end in the warning branch
            // below rather than throwing.
            switch (connection.getTransition().getType()) {
                case "SequenceFlow":
                    flowElement = createSequenceFlow(connection, session);
                    break;
                case "MessageFlow":
                    flowElement = createMessageFlow(connection, session);
                    break;
                case "Association":
                    flowElement = createAssociations(connection, session);
                    break;
                case "ConversationLink":
                    flowElement = createConversationLink(connection, session);
                    break;
                default: break;
            }
            // A null element or one without an id is only logged; for example a message flow
            // touching a black-box pool comes back with no id. Edge and documentation are created
            // only for elements that got an id, because the edge is keyed by that id.
            if (flowElement == null || flowElement.getId() == null) {
                final String message = "Invalid connection between " + connection.getTransition().getSource().getId() + " and " + connection.getTransition().getTarget().getId();
                TRACER.warn(message);
            } else {
                createAndPopulateEdgesForConnection(connection, flowElement.getId(), session);
                flowElement.addDocumentation(createAndPopulateDocumentation(connection.getTransition()));
            }
        }
    }

    
    /**
     * The flow is stored in the connection's parent element and holds direct element references,
     * unlike message flows and conversation links, which hold QNames of ids.
     */
    private TBaseElement createSequenceFlow(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        TBaseElement parentElement = connection.getParentElement();
        final TSequenceFlow tSequenceFlow = createTSequenceFlow();

        tSequenceFlow.setName(connection.getTransition().getName());
        // The id must be set before the incoming and outgoing registration below, since the nodes
        // record the flow by id.
        tSequenceFlow.setId(BPMNUtils.getUniqueIdIntToStr());
        tSequenceFlow.setSourceRef(session.getBPMNElement(connection.getTransition().getSource().getId()));
        tSequenceFlow.setTargetRef(session.getBPMNElement(connection.getTransition().getTarget().getId()));

        parentElement.addFlowElement(createSequenceFlow(tSequenceFlow));
        final TBaseElement srcElement = session.getBPMNElement(connection.getTransition().getSource().getId());
        final TBaseElement targetElement = session.getBPMNElement(connection.getTransition().getTarget().getId());
        
        // Only flow nodes track incoming and outgoing ids; any other endpoint type is left
        // untouched.
        if (srcElement instanceof TFlowNode flowNode) {
            flowNode.addOutgoing(tSequenceFlow.getId());
        }
        if(targetElement instanceof TFlowNode flowNode) {
            flowNode.addIncoming(tSequenceFlow.getId());
        }
        // Runs after the flow is complete, because a default condition makes another element
        // reference this very flow.
        setConditionTypeIfExists(tSequenceFlow, connection);
        
        return tSequenceFlow;
    }
    
    /**
     * If either end is a black-box pool, an empty flow without an id is returned and nothing is
     * added to the collaboration, so createConnection reports it as invalid and draws no edge.
     */
    private TBaseElement createMessageFlow(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        final TMessageFlow messageFlow = createTMessageFlow();
        final I_WorkflowTransition transition = connection.getTransition();
        if (((DefaultWorkflowModule)transition.getSource()).getType().equals("PoolBlackBox")
            || ((DefaultWorkflowModule)transition.getTarget()).getType().equals("PoolBlackBox")) {
            return messageFlow;
        }
        messageFlow.setId(BPMNUtils.getUniqueIdIntToStr());
        messageFlow.setName(connection.getTransition().getName());
        messageFlow.setSourceRef(new QName(session.getBPMNElement(connection.getTransition().getSource().getId()).getId()));
        messageFlow.setTargetRef(new QName(session.getBPMNElement(connection.getTransition().getTarget().getId()).getId()));
        // Message flows always go to the session's collaboration, whatever the connection's parent
        // element is.
        session.getCollaboration().addMessageFlow(messageFlow);

        addMessageRef(messageFlow, connection, session);
        
        return messageFlow;
    }

    /**
     * Only the first child module of the transition is exported, through processBPMNElement with
     * no parent, and its id becomes the flow's messageRef; the same message is then set on the
     * source and on the target. Without child modules the flow has no messageRef.
     */
    private void addMessageRef(final TMessageFlow messageFlow, final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        if (null != session.getChildModules(connection.getTransition().getId()) 
                && !session.getChildModules(connection.getTransition().getId()).isEmpty()) {
                final TBaseElement messageElement = super.processBPMNElement(session.getChildModules(connection.getTransition().getId()).get(0), null, session);
                messageFlow.setMessageRef(new QName(messageElement.getId()));
                addMessageRef(session.getBPMNElement(connection.getTransition().getSource().getId()), messageElement);
                addMessageRef(session.getBPMNElement(connection.getTransition().getTarget().getId()), messageElement);
        }
    }


    /**
     * An event receives the message only when its first event definition wraps a
     * TMessageEventDefinition; definitions after the first are not checked. A task gets the
     * messageRef directly, and every other element type is left unchanged.
     */
    private void addMessageRef(final TBaseElement element, final TBaseElement messageRef) {
        if (element instanceof TEvent
            && ((TEvent) element).getEventDefinition() != null
            && !((TEvent) element).getEventDefinition().isEmpty()
            && ((TEvent) element).getEventDefinition().get(0) != null
            && ((JAXBElement<?>)((TEvent) element).getEventDefinition().get(0)).getValue() instanceof TMessageEventDefinition) {
            ((TMessageEventDefinition)((JAXBElement<?>)((TEvent) element).getEventDefinition().get(0)).getValue()).setMessageRef(new QName(messageRef.getId()));
        } else if (element instanceof TTask) {
            ((TTask) element).setMessageRef(new QName(messageRef.getId()));
        }
    }

    /**
     * The checks run in order and the first match wins. A text annotation or message at the
     * target, or a message at the source, gives a plain association. Otherwise an activity or
     * throw event at the target gives a data input association, and then an activity or catch
     * event at the source gives a data output association. For example, an activity-to-activity
     * link becomes a data input association on the target. Anything else returns null, which the
     * caller logs.
     */
    private TBaseElement createAssociations(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        final TBaseElement srcElement = session.getBPMNElement(connection.getTransition().getSource().getId());
        final TBaseElement destElement = session.getBPMNElement(connection.getTransition().getTarget().getId());
        TBaseElement associationElement = null;
        
        if (destElement instanceof TTextAnnotation || destElement instanceof TMessage || srcElement instanceof TMessage) {
            associationElement = createAssociation(connection, session);
        } else if (destElement instanceof TActivity || destElement instanceof TThrowEvent) {
            associationElement = createDataInputAssociation(connection, session);
        } else if (srcElement instanceof TActivity || srcElement instanceof TCatchEvent) {
            associationElement = createDataOutputAssociation(connection, session);
        }
        
        // The id is assigned here for all three kinds, so the builders below leave it unset.
        if(associationElement != null) {
        	associationElement.setId(BPMNUtils.getUniqueIdIntToStr());
        }
        
        return associationElement;
    }
    
    /**
     * Conversation links, like message flows, are stored in the collaboration and refer to their
     * ends by id.
     */
    private TBaseElement createConversationLink(final ConnectionBean connection, final BPMNExportSession session) {
        final TConversationLink conversationLink = createTConversationLink();

        conversationLink.setId(BPMNUtils.getUniqueIdIntToStr());
        conversationLink.setName(connection.getTransition().getName());
        conversationLink.setSourceRef(new QName(session.getBPMNElement(connection.getTransition().getSource().getId()).getId()));
        conversationLink.setTargetRef(new QName(session.getBPMNElement(connection.getTransition().getTarget().getId()).getId()));
        session.getCollaboration().addConversationLink(conversationLink);
        
        return conversationLink;
    }
    
    private void setConditionTypeIfExists(final TSequenceFlow tSequenceFlow, final ConnectionBean connection) {
        // A ConditionType of "Default" makes the connection's element, when it is a TFlowElement,
        // use this sequence flow as its default flow.
        final String type = BPMNUtils.getStringProperty("ConditionType", connection.getTransition());
        
        if ("Default".equals(type) && connection.getElement() != null && connection.getElement() instanceof TFlowElement) {
            ((TFlowElement)connection.getElement()).setDefault(tSequenceFlow);
        }
        
        final MapProperty map = BPMNUtils.getMapProperty("ConditionExpression", connection.getTransition());
        
        // A condition is set only when the ConditionExpression map has a FormalExpression entry.
        if (map != null && map.get("FormalExpression") != null) {
            final TExpression exp = createFormalExpression(map);
            exp.setId(BPMNUtils.getUniqueIdIntToStr());
            // The expression stored on the flow is built by getExpression from the transition's
            // module-specific properties.
            tSequenceFlow.setConditionExpression(getExpression("ConditionExpression", BPMNUtils.getModuleSpecificProperty(connection.getTransition())));
        }
    }
    
    /**
     * Builds an XPath-language formal expression; the body is added only when ExpressionBody is
     * present and set, otherwise the expression has no content.
     */
    private TExpression createFormalExpression(final MapProperty map) {
        final TFormalExpression formalExpression = createTFormalExpression();

        formalExpression.setLanguage("http://www.w3.org/1999/XPath");
        if (map.get("ExpressionBody") != null && StringUtil.isSet(map.get("ExpressionBody").getStringValue())) {
            formalExpression.getContent().add(map.get("ExpressionBody").getStringValue());
        }

        return formalExpression;
    }
      
    /**
     * The session creates the diagram edge for the transition under the new element's id.
     * Waypoints are copied from the stylesheet junctures in their order; a transition without a
     * stylesheet gets an edge with no waypoints.
     */
    private void createAndPopulateEdgesForConnection(final ConnectionBean connection, final String id, final BPMNExportSession session) {
        final BPMNEdge edge = session.createEdge(connection.getTransition(), id);
        if(connection.getTransition().getStyleSheet() != null) {
            for (final Point point : connection.getTransition().getStyleSheet().getJunctures()) {
                edge.addWayPoint(createAndPopulatePoint(point));
            }
        } 
	}
    
    private TBaseElement createAssociation(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        final TBaseElement srcElement = session.getBPMNElement(connection.getTransition().getSource().getId());
        final TBaseElement destElement = session.getBPMNElement(connection.getTransition().getTarget().getId());
        final TAssociation association = createTAssociation();
        
        association.setSourceRef(new QName(srcElement.getId()));
        association.setTargetRef(new QName(destElement.getId()));
        
        // Direction is optional; when it is present, the string is converted through
        // TAssociationDirection.fromValue.
        final String direction = BPMNUtils.getStringProperty("Direction", connection.getTransition());     
        if(direction != null) { 
            association.setAssociationDirection(TAssociationDirection.fromValue(direction));
        }
        
        // The association is added as an artifact to the owner picked from the types of its two
        // ends, not always to the connection's parent.
        getParentForAssociation(srcElement, destElement, connection, session).addArtifactElement(createAssociation(association));
        return association;
    }
    
    /**
     * A new data output is created on the source element and used as the association's source,
     * while the target points straight at the destination element. The association is attached to
     * the source, which createAssociations only routes here when it is an activity or catch event.
     */
    private TBaseElement createDataOutputAssociation(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        final TBaseElement srcElement = session.getBPMNElement(connection.getTransition().getSource().getId());
        final TBaseElement destElement = session.getBPMNElement(connection.getTransition().getTarget().getId());
        final TBaseElement dataOutput = createAndPopulateDataOutput(BPMNUtils.getUniqueIdIntToStr(), null, null, Boolean.FALSE, srcElement);
        final TDataOutputAssociation dataOutputAssociation = createTDataOutputAssociation(); 
        dataOutputAssociation.addSourceRef(createTDataAssociationSourceRef(dataOutput));
        dataOutputAssociation.setTargetRef(destElement);
        
        ((TFlowNode)srcElement).addDataOutputAssociation(dataOutputAssociation);
        return dataOutputAssociation;
    }
        
    /**
     * Mirrors the output case: a new data input is created on the destination and used as the
     * target, the source element itself is the source reference, and the association is attached
     * to the destination flow node.
     */
    private TBaseElement createDataInputAssociation(final ConnectionBean connection, final BPMNExportSession session) throws BPMNException {
        final TBaseElement srcElement = session.getBPMNElement(connection.getTransition().getSource().getId());
        final TBaseElement destElement = session.getBPMNElement(connection.getTransition().getTarget().getId());
        final TBaseElement dataInput = createAndPopulateDataInput(BPMNUtils.getUniqueIdIntToStr(), null, null, Boolean.FALSE, destElement);
        final TDataInputAssociation dataInputAssociation = createTDataInputAssociation();
        dataInputAssociation.addSourceRef(createTDataAssociationSourceRef(srcElement));
        dataInputAssociation.setTargetRef(dataInput);

        ((TFlowNode)destElement).addDataInputAssociation(dataInputAssociation);
        return dataInputAssociation;
    }
    
    // associations touching conversations or participants belong to the collaboration,
    // those touching choreography activities to the choreography, all others to the given parent
    private TBaseElement getParentForAssociation(final TBaseElement srcElement, final TBaseElement destElement, final ConnectionBean connection, final BPMNExportSession session) {
        // The conversation and participant check comes first, so a link between a participant and
        // a choreography activity ends up in the collaboration.
        TBaseElement parent = connection.getParentElement();
        
        if(srcElement instanceof TConversation || destElement instanceof TConversation || srcElement instanceof TParticipant || destElement instanceof TParticipant) {
           parent = session.getCollaboration();
        }
        else if(srcElement instanceof TChoreographyActivity || destElement instanceof TChoreographyActivity) {
            parent = session.getChoreography();
        }
        
        return parent;
    }

    /**
     * Copies the AWT point's double coordinates into the diagram model's point type.
     */
    private com.velnonex.ibis.server.utils.bpmn.model.dc.Point createAndPopulatePoint(final Point aPoint) {
    	com.velnonex.ibis.server.utils.bpmn.model.dc.Point point = new com.velnonex.ibis.server.utils.bpmn.model.dc.Point();
        point.setX(aPoint.getX());
        point.setY(aPoint.getY());
        return point;
    }


}
