/*
 * Graph model exposing its node and flow-edge lists, typed by the concrete adaptor types.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.validation.abstractAdaptors;

import java.util.List;

public interface BaseModelAdaptor<NodeType extends BaseNodeAdaptor, FlowEdgeType extends BaseEdgeAdaptor> {

 public List<NodeType> getNodes();

 public List<FlowEdgeType> getFlowEdges();

}
