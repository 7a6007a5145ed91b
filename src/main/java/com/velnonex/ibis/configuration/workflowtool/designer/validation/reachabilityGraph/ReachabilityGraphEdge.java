/*
 * Immutable link between two graph nodes, labelled with the list ReachabilityGraph builds for the
 * step: the fired node first, then the flow edges whose counts changed.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseElementAdaptor;

import java.util.List;

/**
 * A step between two states: the node that fired and the flow edges whose tokens it changed.
 */
public class ReachabilityGraphEdge {

  private final ReachabilityGraphNode source;

  private final ReachabilityGraphNode target;

  /**
   * Stored and returned without copying, so a caller's change to the list shows in the edge.
   */
  private final List<BaseElementAdaptor> executedProcessObjects;

  public ReachabilityGraphEdge(ReachabilityGraphNode source, ReachabilityGraphNode target, List<BaseElementAdaptor> executedProcessObjects) {
    this.source = source;
    this.target = target;
    this.executedProcessObjects = executedProcessObjects;
  }

  public ReachabilityGraphNode getSource() {
    return source;
  }

  public ReachabilityGraphNode getTarget() {
    return target;
  }

  public List<BaseElementAdaptor> getExecutedProcessObjects() {
    return executedProcessObjects;
  }
}
