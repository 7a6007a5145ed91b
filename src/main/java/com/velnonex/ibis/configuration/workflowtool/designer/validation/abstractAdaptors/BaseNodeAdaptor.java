/*
 * Node view of the flow graph: edges in, out and adjacent, neighbouring nodes before and after,
 * the node's text, and the drawing element it wraps through getAdaptee.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.util.List;

public interface BaseNodeAdaptor extends BaseElementAdaptor {

  public List<? extends BaseEdgeAdaptor> getIncomingFlow();

  public List<? extends BaseEdgeAdaptor> getOutgoingFlow();

  public List<? extends BaseEdgeAdaptor> getAdjacentFlow();

  public List<? extends BaseNodeAdaptor> getPrecedingNodes();

  public List<? extends BaseNodeAdaptor> getSucceedingNodes();

  /**
   * Returns the node's text.
   */
  public String getText();

  public DrawElement getAdaptee();
}
