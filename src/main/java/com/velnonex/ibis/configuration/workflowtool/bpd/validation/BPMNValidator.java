/*
 * Validates a BPMN diagram through adaptors over its draw model. doValidation first scans all
 * nodes to learn whether any choreography activity exists. It then checks each node's sequence
 * flow, choreography membership and call activity links. Finally it checks every edge: sequence
 * flow must start and end in the same pool, and message flow must join different pools and suit
 * its ends. Every finding goes through addResult, which looks up the level and texts in the
 * message properties and records them with the model name.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.CallActivity;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ProcessObjectAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.MessageFlowAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.SequenceFlowAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.ActivityAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.MessageProperties;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResult;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.ValidationResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a BPMN diagram against the rules its adaptors state: which nodes need or accept
 * sequence and message flow, that sequence flow stays within a pool and message flow runs
 * between pools, which elements a choreography may hold, and the links of call activities. Each
 * finding is added to the results under the message id "BPD." + id.
 */
public class BPMNValidator {

  /**
   * Built once in the constructor, but its queries adapt the draw model anew each time.
   */
  private final ModelAdaptor model;
  private final MessageProperties messageProperties;
  private final ValidationResults validationResults;
  private final String modelName;

  public BPMNValidator(DrawModel drawModel, MessageProperties messageProperties, ValidationResults validationResults, String modelName) {
    this.model = new ModelAdaptor(drawModel, modelName);
    this.messageProperties = messageProperties;
    this.validationResults = validationResults;
    this.modelName = modelName;
  }

  public void doValidation() {
    List<NodeAdaptor> nodes = model.getNodes();
    // This needs a full first pass. The choreography rule applies to every node as soon as any
    // node is a choreography activity, so it cannot be decided while the nodes are visited in
    // order.
    boolean choreography = false;
    for (NodeAdaptor node : nodes) {
      choreography |= node.isChoreographyActivity();
    }
    for (NodeAdaptor node : nodes) {
      validateSequenceFlowOf(node);
      // Events, lanes, pools and non-flow nodes are exempt. Any other flow node in a diagram that
      // has a choreography activity is reported unless it is allowed in choreography.
      if (choreography && !node.isAllowedInChoreography() && !node.isEvent() && !node.isLaneOrPool()
          && node.isFlowNode()) {
        addResult("notAllowedInChoreography", node);
      }
      if (node.isActivity() && node.getAdaptee() instanceof CallActivity) {
        // CallActivityValidator receives this validator, so its findings are also reported through
        // addResult.
        new CallActivityValidator((ActivityAdaptor) node, model, this).doValidation();
      }
    }
    for (EdgeAdaptor edge : model.getEdges()) {
      if (edge.isSequenceFlow()) {
        SequenceFlowAdaptor flow = (SequenceFlowAdaptor) edge;
        // Pools are compared with equals because getPoolForNode builds a new adaptor on each call.
        if (!model.getPoolForNode(flow.getSource()).equals(model.getPoolForNode(flow.getTarget()))) {
          addResult("sequenceFlowCrossesPool", flow);
        }
      } else if (edge.isMessageFlow()) {
        validateMessageFlow((MessageFlowAdaptor) edge);
      }
    }
  }

  private void validateSequenceFlowOf(NodeAdaptor node) {
    // Each direction gives at most one finding: flow that is present where it is forbidden, or
    // absent where it is required. A node with incoming flow that may not have it is reported
    // once, and the missing-flow check is not run for it.
    boolean hasIncoming = !node.getIncomingFlow().isEmpty();
    boolean hasOutgoing = !node.getOutgoingFlow().isEmpty();
    if (hasIncoming && !node.mayHaveIncommingSequenceFlow()) {
      addResult("incomingSequenceFlowNotAllowed", node);
    } else if (!hasIncoming && node.shouldHaveIncommingSequenceFlow()) {
      addResult("missingIncomingSequenceFlow", node);
    }
    if (hasOutgoing && !node.mayHaveOutgoingSequenceFlow()) {
      addResult("outgoingSequenceFlowNotAllowed", node);
    } else if (!hasOutgoing && node.shouldHaveOutgoingSequenceFlow()) {
      addResult("missingOutgoingSequenceFlow", node);
    }
  }

  private void validateMessageFlow(MessageFlowAdaptor flow) {
    // The source, the target and the pool are checked independently, so one message flow can yield
    // up to three results.
    if (!flow.getSource().mayHaveOutgoingMessageFlow()) {
      addResult("messageFlowSourceNotAllowed", flow);
    }
    if (!flow.getTarget().mayHaveIncommingMessageFlow()) {
      addResult("messageFlowTargetNotAllowed", flow);
    }
    // Message flow within a single pool is reported, which is the reverse of the sequence flow
    // rule.
    if (model.getPoolForNode(flow.getSource()).equals(model.getPoolForNode(flow.getTarget()))) {
      addResult("messageFlowWithinPool", flow);
    }
  }

  /**
   * Adds a result for the message id (qualified with "BPD.") that points at the element of the
   * given adaptor, or at no element if it has none.
   */
  public void addResult(String id, ProcessObjectAdaptor object) {
    // The prefix means that an id such as missingIncomingSequenceFlow looks up
    // BPD.missingIncomingSequenceFlow for the level, short text and long text.
    String idToUse = "BPD." + id;
    ArrayList<DrawElement> related = new ArrayList<DrawElement>();
    // An adaptor without adaptee, such as the global pool, gives a result with an empty related
    // list instead of a null element.
    if (object != null && object.getAdaptee() != null) {
      related.add(object.getAdaptee());
    }
    validationResults.addValidationResult(new ValidationResult(messageProperties.getLevel(idToUse),
        messageProperties.getShortText(idToUse), messageProperties.getLongText(idToUse), modelName, related));
  }
}
