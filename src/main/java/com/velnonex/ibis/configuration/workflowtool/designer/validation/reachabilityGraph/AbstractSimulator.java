/*
 * Simulates token flow over a process graph, where a ProcessState records tokens on edges and
 * firing a node yields one or more successor states. execute checks the subclass's isEnabled rule,
 * lets consumeTokens remove inputs from a clone, then hands each resulting state to forceExecute.
 * executeInitial fires the start node on a fresh state without consuming anything. Protected
 * helpers supply the enabling, consumption and split rules that subclasses combine per node kind,
 * including an inclusive-join check that searches forward from every marked edge. Firing
 * outgoingNode in a split helper flags the state final.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseNodeAdaptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class AbstractSimulator {

  /**
   * Its node list is scanned by getEnabledNodes, and it seeds each initial ProcessState.
   */
  protected BaseModelAdaptor<?, ?> model;
  
  protected Collection<? extends BaseNodeAdaptor> cancellationNodes;

  /**
   * Compared with equals in both split helpers, so it must be non-null before they run.
   */
  protected BaseNodeAdaptor outgoingNode;

  public AbstractSimulator(BaseModelAdaptor<?, ?> model, Collection<? extends BaseNodeAdaptor> cancellationNodes, BaseNodeAdaptor outgoingNode) {
    super();
    this.model = model;
    this.cancellationNodes = cancellationNodes;
    this.outgoingNode = outgoingNode;
  }

  /**
   * A disabled node returns the input state alone in a list, so callers handle every result the
   * same way. Otherwise each consumption alternative is fired separately: two alternative inputs
   * that each fan out to two branches give four states.
   */
  public List<ProcessState> execute(BaseNodeAdaptor node, ProcessState state) {
    if (!isEnabled(node, state)) {
      List<ProcessState> list = new LinkedList<ProcessState>();
      list.add(state);
      return list;
    }
    List<ProcessState> startStates = consumeTokens(node, state.clone());
    List<ProcessState> resultState = new LinkedList<ProcessState>();
    for (ProcessState startState : startStates) {
      resultState.addAll(forceExecute(node, startState));
    }
    return resultState;
  }

  /**
   * No enabling check or consumption happens; the start node fires on a state built from the model
   * alone.
   */
  public List<ProcessState> executeInitial(BaseNodeAdaptor initialNode) {
    ProcessState initialState = new ProcessState(model);
    return forceExecute(initialNode, initialState);
  }

  /**
   * When called from execute the state is already a clone, so implementations such as
   * consumeAllIncomingTokens may change it in place.
   */
  protected abstract List<ProcessState> consumeTokens(BaseNodeAdaptor node, ProcessState state);

  /**
   * executeInitial calls this with no prior consumption.
   */
  protected abstract List<ProcessState> forceExecute(BaseNodeAdaptor node, ProcessState state);

  public List<BaseNodeAdaptor> getEnabledNodes(ProcessState state) {
    List<BaseNodeAdaptor> enabledNodes = new LinkedList<BaseNodeAdaptor>();
    for (BaseNodeAdaptor node : model.getNodes()) {
      if (isEnabled(node, state)) {
        enabledNodes.add(node);
      }
    }
    return enabledNodes;
  }

  protected abstract boolean isEnabled(BaseNodeAdaptor node, ProcessState state);

  /**
   * AND-join rule; a node without incoming edges is never enabled, because the loop alone would
   * pass vacuously.
   */
  protected boolean areAllIncommingFlowsEnabled(BaseNodeAdaptor node, ProcessState state) {
    List<? extends BaseEdgeAdaptor> incomming = node.getIncomingFlow();
    for (BaseEdgeAdaptor edge : incomming) {
      if (!state.hasToken(edge)) {
        return false;
      }
    }
    return !incomming.isEmpty();
  }

  /**
   * Changes the given state in place and returns it as the only alternative.
   */
  protected List<ProcessState> consumeAllIncomingTokens(BaseNodeAdaptor node, ProcessState state) {
    List<ProcessState> results = new LinkedList<ProcessState>();
    state.removeTokensFromAll(tokenInputsOf(node, state));
    results.add(state);
    return results;
  }

  /**
   * One successor per marked input, each with that edge's token removed: tokens on two of three
   * inputs give two states, and no marked input gives an empty list.
   */
  protected List<ProcessState> consumeOneToken(BaseNodeAdaptor node, ProcessState state) {
    List<ProcessState> results = new LinkedList<ProcessState>();
    for (BaseEdgeAdaptor input : tokenInputsOf(node, state)) {
      results.add(state.cloneAndRemoveTokenFrom(input));
    }
    return results;
  }

  /**
   * Marked incoming edges, kept in getIncomingFlow order.
   */
  private List<BaseEdgeAdaptor> tokenInputsOf(BaseNodeAdaptor node, ProcessState state) {
    List<BaseEdgeAdaptor> inputs = new LinkedList<BaseEdgeAdaptor>();
    for (BaseEdgeAdaptor edge : node.getIncomingFlow()) {
      if (state.hasToken(edge)) {
        inputs.add(edge);
      }
    }
    return inputs;
  }

  /**
   * AND-split: every outgoing edge is marked on the given state itself, which is returned alone.
   */
  protected List<ProcessState> forceExecuteParallelSplit(BaseNodeAdaptor node, ProcessState state) {
    state.addTokensToAll(node.getOutgoingFlow());
    List<ProcessState> result = new LinkedList<ProcessState>();
    if (outgoingNode.equals(node)) {
      state.setFinal();
    }
    result.add(state);
    return result;
  }

  /**
   * XOR-split: each outgoing edge gets its own clone marking only that edge, so three edges give
   * three states.
   */
  protected List<ProcessState> forceExecuteExclusiveSplit(BaseNodeAdaptor node, ProcessState state) {
    List<ProcessState> results = new LinkedList<ProcessState>();
    for (BaseEdgeAdaptor edge : node.getOutgoingFlow()) {
      List<BaseEdgeAdaptor> edgeList = new LinkedList<BaseEdgeAdaptor>();
      edgeList.add(edge);
      results.add(state.cloneAndAddTokensToAll(edgeList));
    }
    // This branch and the next keep the result non-empty: the outgoing node adds a final clone
    // without new tokens, and a dead-end node adds an unchanged clone.
    if (outgoingNode.equals(node)) {
      ProcessState clone = state.clone();
      clone.setFinal();
      results.add(clone);
    } else if (node.getOutgoingFlow().isEmpty()) {
      results.add(state.clone());
    }
    return results;
  }

  /**
   * True once any incoming edge holds a positive count; a node without incoming edges gives false.
   */
  protected boolean isOneIncommingFlowEnabled(BaseNodeAdaptor node, ProcessState state) {
    for (BaseEdgeAdaptor edge : node.getIncomingFlow()) {
      if (state.getTokensOn(edge) > 0) {
        return true;
      }
    }
    return false;
  }

  
  /**
   * Breadth-first search forward from start that collects the edges entering end; such edges are
   * not followed further, and usedEdges queues each edge once, so cycles terminate. If start
   * itself enters end, the result is just start.
   */
  private Set<BaseEdgeAdaptor> getReachableFlowEndingAt(BaseEdgeAdaptor start, BaseNodeAdaptor end) {
    Set<BaseEdgeAdaptor> reachable = new HashSet<BaseEdgeAdaptor>();
    Set<BaseEdgeAdaptor> current = new HashSet<BaseEdgeAdaptor>();
    current.add(start);
    Set<BaseEdgeAdaptor> usedEdges = new HashSet<BaseEdgeAdaptor>();
    usedEdges.addAll(current);
    while(!current.isEmpty()) {
      Set<BaseEdgeAdaptor> copy = new HashSet<BaseEdgeAdaptor>(current);
      current.clear();
      for (BaseEdgeAdaptor edge : copy) {
        if(edge.getTarget().equals(end)){
          //we found a flow that is reachable to the join
          reachable.add(edge);
          continue;
        }
        for (BaseEdgeAdaptor outgoing : edge.getTarget().getOutgoingFlow()) {
          if(!usedEdges.contains(outgoing)){
            usedEdges.add(outgoing);
            current.add(outgoing);
          }
        }
      }
    }
    return reachable;
  }
  
  
  /**
   * OR-join rule: if some marked edge can reach only unmarked join inputs, the join waits for it.
   * With e1 marked, a token upstream that reaches only e2 blocks, while one reaching both e1 and
   * e2 does not.
   */
  protected boolean isInclusiveJoinEnabled(BaseNodeAdaptor joinNode, ProcessState state) {
    List<BaseEdgeAdaptor> enabledIncommingEdges = tokenInputsOf(joinNode, state);
    if(enabledIncommingEdges.isEmpty()){
      return false;
    }
    // not enabled while some token can still reach the join only via an incoming flow without a token
    for(BaseEdgeAdaptor edge : state.edgesWithTokens()){
      boolean reachesEnabledEdge = false;
      boolean reachesDisabledEdge = false;
      Set<BaseEdgeAdaptor> reachable = getReachableFlowEndingAt(edge, joinNode);
      for(BaseEdgeAdaptor reachableEdge : reachable){
        if(enabledIncommingEdges.contains(reachableEdge)){
          reachesEnabledEdge = true;
        }else{
          reachesDisabledEdge = true;
        }
      }
      // A token reaching no join input at all, or at least one marked input, does not block.
      if(reachesDisabledEdge && !reachesEnabledEdge){
        return false;
      }
    }
    
    return true;
  }

}
