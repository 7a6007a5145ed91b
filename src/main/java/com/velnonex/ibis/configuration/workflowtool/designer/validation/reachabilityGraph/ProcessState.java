/*
 * Keeps a marking as a map from flow edge to a positive token count, and an edge with no tokens is
 * absent from the map, so equality and hashing depend only on edges that really hold tokens.
 * Operations either change this state in place or clone first and change the copy, which leaves a
 * state already used as a map key untouched. The model is used only to put the edges of
 * edgesWithTokens in the model's order.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.reachabilityGraph;

import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseEdgeAdaptor;
import com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors.BaseModelAdaptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A marking of the model: the number of tokens on each flow edge, and whether the final node has
 * been reached. Two states are equal when they hold the same tokens and the same final flag.
 */
public class ProcessState implements Cloneable {

  /**
   * Shared with every clone, because the superclass clone copies only the reference.
   */
  private final BaseModelAdaptor<?, ?> model;

  /**
   * Values are always at least 1, because adding stores count plus one and removing deletes the
   * entry instead of storing zero. Not final because clone replaces it with a copy.
   */
  private Map<BaseEdgeAdaptor, Integer> tokens = new HashMap<BaseEdgeAdaptor, Integer>();

  private boolean isFinal;

  /** An empty, not final marking. */
  public ProcessState(BaseModelAdaptor<?, ?> model) {
    this(model, false);
  }

  /** An empty marking, final if isFinal is true. */
  public ProcessState(BaseModelAdaptor<?, ?> model, boolean isFinal) {
    this.model = model;
    this.isFinal = isFinal;
  }

  public boolean isFinal() {
    return isFinal;
  }

  public void setFinal() {
    this.isFinal = true;
  }

  public int getTokensOn(BaseEdgeAdaptor edge) {
    Integer count = tokens.get(edge);
    // An edge missing from the map counts as zero tokens.
    return count != null ? count : 0;
  }

  public boolean hasToken(BaseEdgeAdaptor edge) {
    return getTokensOn(edge) > 0;
  }

  /** @return the edges holding at least one token, in the order of the model's flow edges */
  public List<BaseEdgeAdaptor> edgesWithTokens() {
    List<BaseEdgeAdaptor> result = new LinkedList<BaseEdgeAdaptor>();
    // The first pass gives the model's flow-edge order. The second pass appends any edge that
    // holds tokens but is not among the model's flow edges, in hash-map order.
    for (BaseEdgeAdaptor edge : model.getFlowEdges()) {
      if (hasToken(edge)) {
        result.add(edge);
      }
    }
    for (BaseEdgeAdaptor edge : tokens.keySet()) {
      if (!result.contains(edge)) {
        result.add(edge);
      }
    }
    return result;
  }

  /** Adds one token to each of the edges. */
  public void addTokensToAll(Collection<? extends BaseEdgeAdaptor> edges) {
    for (BaseEdgeAdaptor edge : edges) {
      // An edge listed twice in the collection gains two tokens.
      tokens.put(edge, getTokensOn(edge) + 1);
    }
  }

  /** Removes one token from each of the edges that holds one. */
  public void removeTokensFromAll(Collection<? extends BaseEdgeAdaptor> edges) {
    for (BaseEdgeAdaptor edge : edges) {
      // An edge without a token is passed over with no effect, and an edge listed twice loses two
      // tokens.
      removeTokenFrom(edge);
    }
  }

  private void removeTokenFrom(BaseEdgeAdaptor edge) {
    int count = getTokensOn(edge);
    // With a count of 2, the value 1 is stored. With 1 or 0, the entry is dropped, so no zero
    // entry can make two equal markings compare unequal.
    if (count > 1) {
      tokens.put(edge, count - 1);
    } else {
      tokens.remove(edge);
    }
  }

  public ProcessState cloneAndAddTokensToAll(Collection<? extends BaseEdgeAdaptor> edges) {
    // Cloning first leaves this state unchanged, so it can stay a key in the reachability graph's
    // map.
    ProcessState clone = clone();
    clone.addTokensToAll(edges);
    return clone;
  }

  public ProcessState cloneAndRemoveTokenFrom(BaseEdgeAdaptor edge) {
    ProcessState clone = clone();
    clone.removeTokenFrom(edge);
    return clone;
  }

  @Override
  public ProcessState clone() {
    try {
      ProcessState clone = (ProcessState) super.clone();
      // The count map is copied so the clone and the original never share counts. The edge objects
      // themselves are shared.
      clone.tokens = new HashMap<BaseEdgeAdaptor, Integer>(tokens);
      return clone;
    } catch (CloneNotSupportedException e) {
      // This cannot happen because the class implements Cloneable.
      throw new InternalError(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ProcessState)) {
      return false;
    }
    ProcessState other = (ProcessState) obj;
    // The model is not compared, so only tokens and the final flag decide equality.
    return isFinal == other.isFinal && tokens.equals(other.tokens);
  }

  @Override
  public int hashCode() {
    // Doubling the token hash and adding the flag keeps the hash consistent with equals. The same
    // tokens as final and as not final differ by exactly 1.
    return tokens.hashCode() * 2 + (isFinal ? 1 : 0);
  }

  @Override
  public String toString() {
    return (isFinal ? "final " : "") + tokens;
  }
}
