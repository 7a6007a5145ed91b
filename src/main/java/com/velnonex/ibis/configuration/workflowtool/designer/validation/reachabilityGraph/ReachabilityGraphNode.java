/*
 * Pairs a state with its outgoing steps.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

import java.util.LinkedList;
import java.util.List;

/**
 * One reachable {@link ProcessState} with the steps leading out of it.
 */
public class ReachabilityGraphNode {

  private final ProcessState state;

  /**
   * Returned live by the getter, and ReachabilityGraph adds edges through it. Without equals,
   * nodes compare by identity, which is why the graph looks them up by state.
   */
  private final List<ReachabilityGraphEdge> outgoingEdges = new LinkedList<ReachabilityGraphEdge>();

  public ReachabilityGraphNode(ProcessState state) {
    this.state = state;
  }

  public ProcessState getState() {
    return state;
  }

  public List<ReachabilityGraphEdge> getOutgoingEdges() {
    return outgoingEdges;
  }

  @Override
  public String toString() {
    return state.toString();
  }
}
