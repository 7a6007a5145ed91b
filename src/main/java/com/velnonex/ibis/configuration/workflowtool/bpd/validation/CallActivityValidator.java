/*
 * Validates a call activity against the single workflow it links to by checking that message flows
 * match on both sides of the call, and records any mismatch in the shared validator under a result
 * key. Pools of the calling model are first paired with pools of the linked model. That pairing is
 * then used in both directions: each message flow on the call activity needs a counterpart in the
 * linked model, and each message flow in the linked model needs one in the calling model.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.validation;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.ModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.EdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.edges.MessageFlowAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.ActivityAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.NodeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.bpd.validation.adaptors.nodes.PoolAndLaneAdaptor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallActivityValidator {

  /**
   * The call activity under check, the model that contains it, and the validator that collects
   * results; all three are set once by the constructor.
   */
  private ActivityAdaptor callActivity;
  private ModelAdaptor model;
  private BPMNValidator validator;

  public CallActivityValidator(ActivityAdaptor callActivity, ModelAdaptor model, BPMNValidator validator) {
    this.callActivity = callActivity;
    this.model = model;
    this.validator = validator;
  }

  public void doValidation() {
    List<ModelAdaptor> linkedWorkflows = callActivity.getLinkedWorkflows();
    List<ActivityAdaptor> linkedTasks = callActivity.getLinkedGlobalTasks();
    // The name comparison runs only when the activity links to exactly one workflow and no global
    // task, or to exactly one global task and no workflow; any other combination skips it.
    if (linkedWorkflows.size() == 1 && linkedTasks.isEmpty()) {
      validateEqualNames(linkedWorkflows.get(0).getName());
    }
    else if (linkedWorkflows.isEmpty() && linkedTasks.size() == 1) {
      validateEqualNames(linkedTasks.get(0).getText());
    }
    // Runs whatever the link counts are, because the method does its own filtering on the linked
    // workflows.
    validateMessageFlowReplication();
  }

  private void validateEqualNames(String linkTargetName) {
    // Both names are normalized, but no result is reported from the comparison.
    String normalizedCallActivityName = callActivity.getText().replaceAll(" ", "").replaceAll("_", "").toUpperCase();
    String normalizedLinkTargetName =
        BasePanel.getLangString("ValidateDiagram.BPD.PatternCall", new Object[] {linkTargetName}).replaceAll(" ", "").replaceAll("_",
            "").toUpperCase();
  }

  private void validateMessageFlowReplication() {
    List<ModelAdaptor> linkedModels = callActivity.getLinkedWorkflows();
    // Pairing pools needs exactly one linked workflow, so zero or several links end the check
    // here.
    if (linkedModels.size() != 1) { // only validate the call itself...
      return;
    }

    ModelAdaptor linkedModel = linkedModels.get(0);

    // Message flows only run between pools, so a linked model that is not a collaboration has
    // nothing to compare.
    if (!linkedModel.isColaboration()) {
      return;
    }

    Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> poolsMap = mapPools(linkedModel);

    scanForMissingMessageFlowInLinkedModel(linkedModel, poolsMap);
    scanForMissingMessageFlowInSourceModel(linkedModel, poolsMap);
  }



  /**
   * Keys are pools of the calling model and values are pools of the linked model. The name pass
   * matches the calling pool's text against the linked model's pool names.
   */
  private Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> mapPools(ModelAdaptor linkedModel) {
    Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> poolsMap = new HashMap<PoolAndLaneAdaptor, PoolAndLaneAdaptor>();
    // First, the call activity's pool maps to the pool of the start node in the linked model.
    NodeAdaptor startNode = callActivity.getStartNodeInLinkedModel(linkedModel);
    if (startNode != null) {
      poolsMap.put(model.getPoolForNode(callActivity), linkedModel.getPoolForNode(startNode));
    }

    // Then, all pools  with the same name within each model can be assumed to be equivalent
    Set<PoolAndLaneAdaptor> unMappedPoolsInLinkedModel = new HashSet<PoolAndLaneAdaptor>(linkedModel.getPools());
    for (PoolAndLaneAdaptor pool : model.getPools()) {
      PoolAndLaneAdaptor poolInLinkedModel = linkedModel.getPoolNamed(pool.getText());
      // The unmapped set lets the name pass use each linked pool at most once. A name match on the
      // call activity's own pool replaces the pairing made from the start node.
      if (poolInLinkedModel != null && unMappedPoolsInLinkedModel.contains(poolInLinkedModel)) {
        poolsMap.put(pool, poolInLinkedModel);
        unMappedPoolsInLinkedModel.remove(poolInLinkedModel);
      }
    }

    return poolsMap;
  }


  private void scanForMissingMessageFlowInLinkedModel(ModelAdaptor linkedModel,
      Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> poolsMap) {
    /*
     * Search for each message flow attached to this call activity in the source model
     * to have a counterpart flow in the linked model.
     */
    for (MessageFlowAdaptor messageFlow : callActivity.getAdjacentEdges(MessageFlowAdaptor.class)) {
      // A null here means the flow's endpoint pool has no pairing; then only the label test below
      // can flag the flow.
      PoolAndLaneAdaptor sourcePool = poolsMap.get(model.getPoolForNode(messageFlow.getSource()));
      PoolAndLaneAdaptor targetPool = poolsMap.get(model.getPoolForNode(messageFlow.getTarget()));

      // Example: a flow from pool A to pool B, with A paired to A2 and B paired to B2, passes the
      // pool test if the linked model has any message flow from A2 to B2. A labelled flow must
      // also find a flow with the same label there.
      if ((sourcePool != null && targetPool != null && !hasMessageFlowFromTo(linkedModel, sourcePool, targetPool)) ||
          (messageFlow.hasLabel() && !hasMessageFlowLabeled(linkedModel, messageFlow.getLabel()))) {

        // One result is recorded for each unmatched flow, attached to that flow.
        validator.addResult("unrepeatedMessageFlow", messageFlow);
      }
    }
  }

  private void scanForMissingMessageFlowInSourceModel(ModelAdaptor linkedModel,
      Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> poolsMap) {
    PoolAndLaneAdaptor mappedPoolOfCallActivity = poolsMap.get(model.getPoolForNode(callActivity));
    // Without a pairing for the caller's own pool there is no anchor in the linked model, so this
    // direction is skipped.
    if (mappedPoolOfCallActivity == null) {
      return;
    }
    /*
     * Search for each message flow in the linked model to have a
     * counterpart flow from this in its calling process.
     */
    Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> inversePoolsMap = inverseMap(poolsMap);
    for (EdgeAdaptor edge : linkedModel.getEdges()) {
      if (edge.isMessageFlow()) {
        MessageFlowAdaptor messageFlow = (MessageFlowAdaptor) edge;
        PoolAndLaneAdaptor sourcePool = inversePoolsMap.get(linkedModel.getPoolForNode(messageFlow.getSource()));
        PoolAndLaneAdaptor targetPool = inversePoolsMap.get(linkedModel.getPoolForNode(messageFlow.getTarget()));

        if ((sourcePool != null && targetPool != null && !hasMessageFlowFromTo(model, sourcePool, targetPool)) ||
            (messageFlow.hasLabel() && !hasMessageFlowLabeled(model, messageFlow.getLabel()))) {
          // Reports at most once, on the call activity, then stops at the first linked flow that
          // has no counterpart.
          validator.addResult("missingMessageFlowInRootProcess", callActivity);
          return;
        }
      }
    }
  }




  /**
   * If two calling pools map to the same linked pool, only one of them survives as the value, and
   * which one depends on HashMap iteration order.
   */
  private Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> inverseMap(
      Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> poolsMap) {
    Map<PoolAndLaneAdaptor, PoolAndLaneAdaptor> inversePoolsMap = new HashMap<PoolAndLaneAdaptor, PoolAndLaneAdaptor>();
    for (Map.Entry<PoolAndLaneAdaptor, PoolAndLaneAdaptor> entry : poolsMap.entrySet()) {
      inversePoolsMap.put(entry.getValue(), entry.getKey());
    }
    return inversePoolsMap;
  }


  private boolean hasMessageFlowFromTo(ModelAdaptor model, PoolAndLaneAdaptor sourcePool,
      PoolAndLaneAdaptor targetPool) {
    if ((sourcePool == null) || (targetPool == null)) {
      return false;
    }

    for (EdgeAdaptor flow : model.getEdges()) {
      if (flow.isMessageFlow()) {
        MessageFlowAdaptor messageFlow = (MessageFlowAdaptor) flow;
        // Only the pools of the two endpoints are compared, so any nodes inside those pools
        // satisfy the match.
        if (sourcePool.equals(model.getPoolForNode(messageFlow.getSource())) &&
            targetPool.equals(model.getPoolForNode(messageFlow.getTarget()))) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasMessageFlowLabeled(ModelAdaptor model, String label) {
    for (EdgeAdaptor flow : model.getEdges()) {
      if (flow.isMessageFlow() && flow.getLabel().equals(label)) {
        return true;
      }
    }
    return false;
  }

}
