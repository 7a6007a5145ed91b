/*
 * Exposes a whole DrawModel to the BPMN layouter as lists of edges and nodes, wrapping each model
 * element in a fresh BPD adapter on every call. Every ConnectionLine becomes an edge. Every
 * remaining element becomes a node except anchored ones, which keeps indicator shapes out of the
 * layout.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawModelAdapter;
import com.velnonex.research.layouter.interfaces.BPMNModelInterface;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Adapts a DrawModel to the BPMN specific interface.
 *
 */
public class BPDDrawModelAdapter extends DrawModelAdapter implements BPMNModelInterface  {

  public BPDDrawModelAdapter(DrawModel drawModel) {
    super(drawModel);
  }

  @Override
  public List<EdgeInterface> getEdgesInternal() {
    ArrayList<EdgeInterface> elements = new ArrayList<EdgeInterface>();
    // Elements are visited in the model's own order, which the returned list keeps.
    for(DrawElement drawElement : drawModel.getDrawElements())
    {
      if(drawElement instanceof ConnectionLine)
      {
        // Each line is wrapped as a BPD edge so its message-flow and association checks are
        // available to the layouter.
        elements.add(new BPDConnectionLineAdapter(drawModel, (ConnectionLine)drawElement));
      }
    }
    return elements;
  }

  @Override
  public List<NodeInterface> getNodesInternal() {
    ArrayList<NodeInterface> elements = new ArrayList<NodeInterface>();
    for(DrawElement drawElement : drawModel.getDrawElements())
    {
      // ignore lines and "anchored" elements (i.e. indicator shapes, ...)
      if(!(drawElement instanceof ConnectionLine || drawElement instanceof AnchoredDrawElement))
      {
        elements.add(new BPDDrawElementAdapter(drawModel, drawElement));
      }
    }
    return elements;
  }
}
