/*
 * Explores states breadth-first inside the constructor. The simulator supplies the initial states
 * and, for each enabled node of a non-final state, the successor states of firing it. Each
 * distinct state becomes one graph node, found again by equality through the nodes map, and each
 * firing becomes an edge labelled with what changed. Deadlocks and final states are recorded
 * during exploration, and the query methods then only read the finished graph.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseElementAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state space of a process fragment from its initial to its final node, explored with a
 * simulator. A final state (the final node has fired) is not explored further. The graph tells
 * whether the fragment can deadlock (tokens left and no node enabled), lifelock (run on forever
 * without reaching the end) or end with tokens left behind.
 */
public class ReachabilityGraph {

  /** More states than this raise a StateSpaceException. */
  public static final int MAX_STATES = 10000;

  /**
   * Used only by hasProperCompletion.
   */
  private final BaseNodeAdaptor finalNode;

  /**
   * Keyed by state so that equal markings reached by different paths share one node. Iteration
   * follows discovery order. A state changed after insertion could no longer be found here.
   */
  private final Map<ProcessState, ReachabilityGraphNode> nodes = new LinkedHashMap<ProcessState, ReachabilityGraphNode>();

  private final Set<ReachabilityGraphNode> deadlocks = new LinkedHashSet<ReachabilityGraphNode>();

  private final Set<ReachabilityGraphNode> finals = new LinkedHashSet<ReachabilityGraphNode>();

  public ReachabilityGraph(BaseNodeAdaptor initialNode, BaseNodeAdaptor finalNode, AbstractSimulator simulator) throws StateSpaceException {
    this.finalNode = finalNode;
    LinkedList<ReachabilityGraphNode> open = new LinkedList<ReachabilityGraphNode>();
    for (ProcessState state : simulator.executeInitial(initialNode)) {
      // Duplicate initial states are checked against the map, so each one is explored once.
      ReachabilityGraphNode node = nodes.get(state);
      if (node == null) {
        open.add(nodeFor(state));
      }
    }
    while (!open.isEmpty()) {
      // Taking from the front and adding at the back makes the search breadth-first.
      ReachabilityGraphNode current = open.removeFirst();
      ProcessState state = current.getState();
      // Final states get no outgoing edges and no deadlock check.
      if (state.isFinal()) {
        finals.add(current);
        continue;
      }
      List<BaseNodeAdaptor> enabled = simulator.getEnabledNodes(state);
      // A state with no enabled node and no tokens is not a deadlock. It ends with no edges, and
      // hasLifelock counts it as an ending state.
      if (enabled.isEmpty() && !state.edgesWithTokens().isEmpty()) {
        deadlocks.add(current);
      }
      for (BaseNodeAdaptor enabledNode : enabled) {
        for (ProcessState successor : simulator.execute(enabledNode, state)) {
          // Meeting an already known state adds only an edge, not a new node. This closes cycles
          // and is what lets exploration stop.
          ReachabilityGraphNode target = nodes.get(successor);
          if (target == null) {
            target = nodeFor(successor);
            open.add(target);
          }
          // The step label compares the state before firing with this successor.
          current.getOutgoingEdges().add(new ReachabilityGraphEdge(current, target, executedObjects(enabledNode, state, successor)));
        }
      }
    }
  }

  private ReachabilityGraphNode nodeFor(ProcessState state) throws StateSpaceException {
    // The check runs before inserting, so at most MAX_STATES nodes exist, and the next distinct
    // state throws out of the constructor.
    if (nodes.size() >= MAX_STATES) {
      throw new StateSpaceException();
    }
    ReachabilityGraphNode node = new ReachabilityGraphNode(state);
    nodes.put(state, node);
    return node;
  }

  /** The fired node and every flow edge whose token count differs between the two states. */
  private static List<BaseElementAdaptor> executedObjects(BaseNodeAdaptor node, ProcessState before, ProcessState after) {
    List<BaseElementAdaptor> result = new ArrayList<BaseElementAdaptor>();
    result.add(node);
    // Only edges that hold tokens in either state can differ. For example, before {a:1} and after
    // {b:1} gives [node, a, b], and a going from 2 to 1 also lists a.
    Set<BaseEdgeAdaptor> edges = new LinkedHashSet<BaseEdgeAdaptor>(before.edgesWithTokens());
    edges.addAll(after.edgesWithTokens());
    for (BaseEdgeAdaptor edge : edges) {
      if (before.getTokensOn(edge) != after.getTokensOn(edge)) {
        result.add(edge);
      }
    }
    return result;
  }

  public Collection<ReachabilityGraphNode> getNodes() {
    return nodes.values();
  }

  public boolean hasDeadlock() {
    return !deadlocks.isEmpty();
  }

  /** @return the nodes waiting on the tokens of the deadlocked states */
  public Collection<BaseNodeAdaptor> getDeadlockCausingNodes() {
    Set<BaseNodeAdaptor> result = new LinkedHashSet<BaseNodeAdaptor>();
    for (ReachabilityGraphNode deadlock : deadlocks) {
      for (BaseEdgeAdaptor edge : deadlock.getState().edgesWithTokens()) {
        // Every edge still holding tokens contributes its target. The set merges targets shared by
        // several deadlocks.
        result.add(edge.getTarget());
      }
    }
    return result;
  }

  /** Whether some state can reach neither a final state nor a deadlock, so it runs on forever. */
  public boolean hasLifelock() {
    // The starting set holds finals, deadlocks and every node without outgoing edges, such as
    // empty markings or states whose firings produced no successor.
    Set<ReachabilityGraphNode> ending = new HashSet<ReachabilityGraphNode>(finals);
    ending.addAll(deadlocks);
    for (ReachabilityGraphNode node : nodes.values()) {
      if (node.getOutgoingEdges().isEmpty()) {
        ending.add(node);
      }
    }
    boolean changed = true;
    // Passes repeat until nothing is added, so any node that can reach an ending node joins the
    // set. A cycle A to B to A with no exit never joins, and the method then returns true.
    while (changed) {
      changed = false;
      for (ReachabilityGraphNode node : nodes.values()) {
        if (!ending.contains(node)) {
          for (ReachabilityGraphEdge edge : node.getOutgoingEdges()) {
            if (ending.contains(edge.getTarget())) {
              ending.add(node);
              changed = true;
              break;
            }
          }
        }
      }
    }
    // Any node left outside the set cannot reach an end.
    return ending.size() < nodes.size();
  }

  /** Whether every final state holds no tokens but those the final node has put on its outgoing flow. */
  public boolean hasProperCompletion() {
    // With no final state at all, the loop never runs and the result is true.
    for (ReachabilityGraphNode node : finals) {
      // edgesWithTokens builds a fresh list, so removeAll here leaves the state unchanged. An edge
      // in the final node's outgoing flow is dropped whatever its count.
      List<BaseEdgeAdaptor> left = node.getState().edgesWithTokens();
      left.removeAll(finalNode.getOutgoingFlow());
      if (!left.isEmpty()) {
        return false;
      }
    }
    return true;
  }
}
