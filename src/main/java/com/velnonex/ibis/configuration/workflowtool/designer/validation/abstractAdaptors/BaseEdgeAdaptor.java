/*
 * Graph edge exposing the node it leaves and the node it enters.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors;

public interface BaseEdgeAdaptor extends BaseElementAdaptor {

  public BaseNodeAdaptor getSource();

  public BaseNodeAdaptor getTarget();
}
