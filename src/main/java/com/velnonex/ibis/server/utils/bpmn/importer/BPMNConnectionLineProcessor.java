/*
 * Turns the connection elements gathered in a BPMN import session into transitions between
 * workflow modules that already exist. process runs five passes in a fixed order: sequence flows,
 * message flows, associations, data input/output associations, and conversation links. Each pass
 * looks up the source and target ids as modules through the session and builds a typed transition
 * with addTransitionFlow. It then copies the name, documentation, properties and diagram waypoints
 * onto that transition. Message flows and conversation links go into the workflow passed to
 * process. The other passes use the workflow that the session maps to each map key.
 */
package com.velnonex.ibis.server.utils.bpmn.importer;

import com.velnonex.ibis.server.utils.bpmn.BPMNException;
import com.velnonex.ibis.server.utils.bpmn.BPMNUtils;
import com.velnonex.ibis.server.utils.bpmn.model.BPMNEdge;
import com.velnonex.ibis.server.utils.bpmn.model.TAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TBaseElement;
import com.velnonex.ibis.server.utils.bpmn.model.TConversationLink;
import com.velnonex.ibis.server.utils.bpmn.model.TDataAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TDataInputAssociation;
import com.velnonex.ibis.server.utils.bpmn.model.TExpression;
import com.velnonex.ibis.server.utils.bpmn.model.TFlowElement;
import com.velnonex.ibis.server.utils.bpmn.model.TMessage;
import com.velnonex.ibis.server.utils.bpmn.model.TMessageFlow;
import com.velnonex.ibis.server.utils.bpmn.model.TSequenceFlow;
import com.velnonex.ibis.server.utils.bpmn.model.dc.Point;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.I_WorkflowModule;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBElement;

/**
 * Implementation to process various type of connection Lines
 */
public class BPMNConnectionLineProcessor {

  private static final IBISTracer Tracer = IBISTracer.getTracer(BPMNConnectionLineProcessor.class);

  /**
   * Label position applied to every message-flow transition after its waypoint style sheet has
   * been installed.
   */
  private static final double FORTY = 40.0;


  /**
   * Processes connection lines
   *
   * @param workflow          the i_workflow
   * @param bpmnImportSession the bpmnImportSession
   */
  protected void process(I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {

    //Start to create different connection lines element
    processSequenceFlows(bpmnImportSession);
    // A pass that throws from throwBPMNExceptionIfInvalidType stops process, so the passes after
    // it do not run.
    processMessageFlows(workflow, bpmnImportSession);
    processAssociationFlows(bpmnImportSession);
    processDataInputOutputAssociationFlows(bpmnImportSession);
    processConversionLinks(workflow, bpmnImportSession);
  }


  /**
   * Created sequence flow connection line
   *
   * @param bpmnImportSession the BPMNImportSession
   */
  protected void processSequenceFlows(BPMNImportSession bpmnImportSession) throws BPMNException {

    // Each key is a workflow name that the session resolves, and each value holds the sequence
    // flows that belong to that workflow.
    for (Map.Entry<String, List<TSequenceFlow>> seqEntry : bpmnImportSession.getSequenceFlows().entrySet()) {
      processSequenceFlows(seqEntry.getKey(), seqEntry.getValue(), bpmnImportSession);
    }
  }

  private void processSequenceFlows(String workflowName, List<TSequenceFlow> sequenceFlows,
      BPMNImportSession bpmnImportSession) throws BPMNException {

    for (TSequenceFlow seqElement : sequenceFlows) {
      // Both references are cast to TFlowElement, so a reference of any other type fails here with
      // a ClassCastException.
      TFlowElement sourceRef = (TFlowElement) seqElement.getSourceRef();
      TFlowElement targetRef = (TFlowElement) seqElement.getTargetRef();

      // The result is null when either id has no module or the two modules sit in different
      // workflows; the whole block below is then skipped.
      I_WorkflowTransition transition =
          addTransitionFlow("SequenceFlow", sourceRef.getId(), targetRef.getId(), bpmnImportSession.getWorkflow(workflowName), bpmnImportSession);

      if (transition != null) {
        transition.setName(seqElement.getName());
        transition.setComment(BPMNUtils.getDocumentation(seqElement));
        addEdgeWayPoints(transition, seqElement.getId(), bpmnImportSession);

        // Runs after addEdgeWayPoints because it only adds properties and does not touch the style
        // sheet.
        setConditionType(transition, seqElement, bpmnImportSession);
        Tracer.debug("Created sequence flow element with id: " + transition.getId() + ", name: " + transition.getName());
      }
    }
  }

  /**
   * Created Message Flow connection flow
   *
   * @param workflow          the workflow
   * @param bpmnImportSession the BPMNImportSession
   */
  protected void processMessageFlows(I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {

    // Returns before the type check, so an import with no message flows never reaches
    // throwBPMNExceptionIfInvalidType.
    if (null == bpmnImportSession.getMessageFlows() || bpmnImportSession.getMessageFlows().isEmpty()){
      return;
    }

    BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);

    for (TMessageFlow messageFlow : bpmnImportSession.getMessageFlows()) {
      // The references are QNames, and only their local part is used as the module id, so the
      // namespace is ignored.
      I_WorkflowTransition transition = addTransitionFlow("MessageFlow", messageFlow.getSourceRef().getLocalPart(),
          messageFlow.getTargetRef().getLocalPart(), workflow, bpmnImportSession);

      if (null != transition) {
        transition.setName(messageFlow.getName());
        transition.setComment(BPMNUtils.getDocumentation(messageFlow));
        Tracer.debugf("Created Message flow element with id: " + transition.getId() + ", Name: " + transition.getName());
        addEdgeWayPoints(transition, messageFlow.getId(), bpmnImportSession);
        // This has to follow addEdgeWayPoints, which installs a new StyleSheet when an edge
        // exists; set earlier, the label position would be lost with the old sheet.
        transition.getStyleSheet().setTransitionLabelPos(FORTY);

        // A message is created and linked to this transition only when the message reference names
        // a message the session knows; otherwise the flow stays a plain transition.
        if (messageFlow.getMessageRef() != null && bpmnImportSession.getMessageElement(messageFlow.getMessageRef().getLocalPart()) != null) {
          TMessage message = bpmnImportSession.getMessageElement(messageFlow.getMessageRef().getLocalPart());
          bpmnImportSession.getArtifactProcessor().createMessageElement(message, transition, workflow, bpmnImportSession);
        }
      }
    }
  }

  /**
   * Created Conversion links connection line
   *
   * @param workflow          the workflow
   * @param bpmnImportSession the BPMNImportSession
   */
  protected void processConversionLinks(I_Workflow workflow, BPMNImportSession bpmnImportSession) throws BPMNException {

    // Same early return as for message flows: with no links, the type check is never made.
    if (null == bpmnImportSession.getConversationLinks() || bpmnImportSession.getConversationLinks().isEmpty()){
      return;
    }

    BPMNUtils.throwBPMNExceptionIfInvalidType(bpmnImportSession);

    for (TConversationLink conversationLink : bpmnImportSession.getConversationLinks()) {
      I_WorkflowTransition transition =
          addTransitionFlow("ConversationLink", conversationLink.getSourceRef().getLocalPart(), conversationLink.getTargetRef().getLocalPart(), workflow,
              bpmnImportSession);

      if (transition != null) {
        transition.setName(conversationLink.getName());
        transition.setComment(BPMNUtils.getDocumentation(conversationLink));
        addEdgeWayPoints(transition, conversationLink.getId(), bpmnImportSession);
        Tracer.debugf("Created Conversion link element with id: " + transition.getId() + ",  name: " + transition.getName());
      }
    }
  }

  /**
   * Created Association flow connection flow
   *
   * @param bpmnImportSession the bpmnImportSession
   */
  protected void processAssociationFlows(BPMNImportSession bpmnImportSession) throws BPMNException {

    // Only null is checked here; an empty map simply makes the loop run zero times.
    if (null == bpmnImportSession.getAssociationFlows()) {
      return;
    }

    for (Map.Entry<String, List<TAssociation>> assStringListEntry : bpmnImportSession.getAssociationFlows().entrySet()) {
       processAssociationFlows(assStringListEntry.getValue(), bpmnImportSession.getWorkflow(assStringListEntry.getKey()), bpmnImportSession);
    }
  }

  private void processAssociationFlows(List<TAssociation> associationList, I_Workflow workflow,
      BPMNImportSession bpmnImportSession) throws BPMNException {

    for (TAssociation association : associationList) {
      // Either end of an association may be a message. Any such message is passed to the artifact
      // processor with no transition, before the association itself is added.
      createMessageElementIfExists(association.getSourceRef().getLocalPart(), workflow, bpmnImportSession);
      createMessageElementIfExists(association.getTargetRef().getLocalPart(), workflow, bpmnImportSession);

      I_WorkflowTransition transition = addTransitionFlow("Association", association.getSourceRef().getLocalPart(),
          association.getTargetRef().getLocalPart(), workflow, bpmnImportSession);

      if (null != transition) {

        transition.setComment(BPMNUtils.getDocumentation(association));
        // Copies the association's direction enum value into a Direction property on the
        // transition.
        setAssociationType(transition, association);
        addEdgeWayPoints(transition, association.getId(), bpmnImportSession);
        Tracer.debug("Created association flow element with id: " + transition.getId() + ", name:" + transition.getName());
      }
    }
  }

  /**
   * Does nothing for ids that are not message elements in the session, so it can be called on
   * every association endpoint.
   */
  private void createMessageElementIfExists(String elementId, I_Workflow workflow, BPMNImportSession bpmnImportSession) {

    TMessage message = bpmnImportSession.getMessageElement(elementId);
    if( message != null ) {
      bpmnImportSession.getArtifactProcessor().createMessageElement(message, null, workflow, bpmnImportSession);
    }
  }

  /**
   * Created  Dat Input/Output association connection flows
   *
   * @param bpmnImportSession the bpmnImportSession
   */
  protected void processDataInputOutputAssociationFlows(BPMNImportSession bpmnImportSession) throws BPMNException {

    if (null == bpmnImportSession.getDataAssociations()) {
      return;
    }

    for (Map.Entry<String, List<TDataAssociation>> dataAssociationEntry : bpmnImportSession.getDataAssociations().entrySet()) {
      processDataInputOutputAssociationFlows(dataAssociationEntry.getValue(), bpmnImportSession.getWorkflow(dataAssociationEntry.getKey()), bpmnImportSession);
    }
  }


  private void processDataInputOutputAssociationFlows(List<TDataAssociation> dataAssociations, I_Workflow workflow,
      BPMNImportSession bpmnImportSession) throws BPMNException {
    I_WorkflowTransition transition;
    // A single MapProperty with Direction set to One is built once and handed to every transition
    // made from this list.
    MapProperty mapProperty = BPMNUtils.getMapProperty();
    mapProperty.setProperty(BPMNUtils.getStringProperty("Direction", "One"));

    for (TDataAssociation dataAssociation : dataAssociations) {
      // Reset on each pass so that a lookup that fails does not reuse the previous association's
      // transition.
      transition = null;
      List<JAXBElement<Object>> srcRefs = dataAssociation.getSourceRef();
      TBaseElement destRef = (TBaseElement) dataAssociation.getTargetRef();

      // Input associations point from each source into the owning element (getParentId). Output
      // associations point from the owning element to the target. With sources A and B, A→parent
      // and B→parent are both added, but transition then holds only B→parent, and the property and
      // waypoints below go to that one.
      if (dataAssociation instanceof TDataInputAssociation) {

        if (!srcRefs.isEmpty()) {
          for (JAXBElement<Object> srcObject : srcRefs) {
            TBaseElement srcRef = (TBaseElement) srcObject.getValue();
            transition = addTransitionFlow("Association", srcRef.getId(), dataAssociation.getParentId(), workflow, bpmnImportSession);
          }
        }
      } else {
        // destRef is cast on every pass, including input associations where it is not used here.
        transition = addTransitionFlow("Association", dataAssociation.getParentId(), destRef.getId(), workflow, bpmnImportSession);
      }

      // Both calls accept a null transition and then do nothing, which covers unmatched endpoints.
      setMapProperty(transition, mapProperty);
      addEdgeWayPoints(transition, dataAssociation.getId(), bpmnImportSession);
    }
  }

  private void setMapProperty(I_WorkflowTransition transition, MapProperty mapProperty) {

    if (null != transition) {
      transition.getProperties().setProperty(mapProperty);
    }
  }

  /**
   * Adds a transition of the given type between the source and target modules
   * if both belong to the same workflow
   *
   * @param sourceId the source id
   * @param destId   the target id
   */
  private I_WorkflowTransition addTransitionFlow(String transitionType, String sourceId, String destId, I_Workflow workflow,
      BPMNImportSession bpmnImportSession) {

    // Returns null when a module is missing, when the modules belong to differently named
    // workflows, or when addTransition fails. For example, a task in workflow Main and an event in
    // subprocess workflow Sub get no transition.
    I_WorkflowTransition transition = null;
    I_WorkflowModule sourceModule = bpmnImportSession.getModule(sourceId);
    I_WorkflowModule targetModule = bpmnImportSession.getModule(destId);

    try {

      if ((null != sourceModule) && (null != targetModule) && sourceModule.getWorkflow().getName().equals(targetModule.getWorkflow().getName())) {
        // The transition is always added to the workflow argument, even though the same-workflow
        // check compares the modules' own workflows by name.
        transition = workflow.addTransition(null, sourceModule, targetModule);
        if (null != transition) {
          transition.setType(transitionType);
        }
      }
    } catch (VelnonexException e) {
      // VelnonexException is logged and swallowed, so the caller sees only a null transition.
      Tracer.error("Unable to connect element inside sub process " + " Source:" + sourceModule + " Target:" + targetModule);
    }
    return transition;
  }

  /**
   * Set Condition type
   *
   * @param transition the transition
   * @param flow the flow
   */
  private void setConditionType(I_WorkflowTransition transition, TSequenceFlow flow, BPMNImportSession session) throws BPMNException {

    // A default connection takes precedence. A sequence flow marked default gets ConditionType
    // Default even when it also carries a condition expression.
    boolean isDefault = session.containsDefaultConnectionId(flow.getId());
    I_WorkflowModule srcModule = session.getModule(((TFlowElement) flow.getSourceRef()).getId());
    String conditionType = "None";

    if (null != transition) {
      TExpression expression = flow.getConditionExpression();

      if (isDefault) {
        conditionType = "Default";

      } else if (BPMNUtils.isActivity(srcModule.getType()) && (expression != null) && !expression.getContent().isEmpty()) {

        BPMNUtils.throwBPMNExceptionIfInvalidType(session);
        conditionType = "Expression";
      }

      MapProperty mapProperty = BPMNUtils.getMapProperty();
      transition.getProperties().setProperty(mapProperty);
      mapProperty.setProperty(BPMNUtils.getStringProperty("ConditionType", conditionType));

      // The expression is stored whatever the condition type is. A flow from a source that
      // isActivity rejects, with expression content, ends up with ConditionType None plus a
      // ConditionExpression.
      if (expression != null && !expression.getContent().isEmpty()) {
        BPMNUtils.addExpression(expression, "ConditionExpression", mapProperty);
      }
    }
  }

  /**
   * Set Association Type
   *
   * @param transition the transition
   * @param association the association
   */
  private void setAssociationType(I_WorkflowTransition transition, TAssociation association) {

    if (null != transition) {
      MapProperty mapProperty = BPMNUtils.getMapProperty();
      // value() gives the enum's string form, which is stored as the Direction property.
      mapProperty.setProperty(BPMNUtils.getStringProperty("Direction", association.getAssociationDirection().value()));
      transition.getProperties().setProperty(mapProperty);
    }
  }

  /**
   * Adds the Bendpoints on the Transition
   *
   * @param transition    the Transition
   * @param elementId     the element Id
   * @param session the BPMNImportSession
   */
  private void addEdgeWayPoints(I_WorkflowTransition transition, String elementId, BPMNImportSession session) throws BPMNException {

    // Every exception in this block, including any raised while reading waypoints, is rethrown as
    // a BPMNException that reports the edge as missing for elementId.
    try {

      if (transition != null) {
        BPMNEdge edge = session.getEdge(elementId);
        // A fresh sheet replaces the transition's existing style sheet, but only when a diagram
        // edge exists; with no edge the current sheet is kept.
        StyleSheet sheet = new StyleSheet();

        if (edge != null) {
          for (Point point : edge.getWaypoint()) {
            // Coordinates are truncated toward zero by the int cast, so 12.7 becomes 12 and -3.5
            // becomes -3.
            sheet.getJunctures().add(new java.awt.Point((int) point.getX(), (int) point.getY()));
          }
          transition.setStyleSheet(sheet);
        }
      }

    } catch (Exception ex) {
      Tracer.error("The BPMNEdge element is missing in this file" + ", while parsing an edgeWay points for an elementID : " + elementId);
      throw new BPMNException("The BPMNEdge element is missing in this file" + ", while parsing an edgeWay points for an elementID : " + elementId);
    }
  }
}
