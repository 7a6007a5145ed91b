/*
 * Wraps a ConnectionLine of a draw model as a BPMN edge for the layouter, classifying it as
 * message flow or association by the line's concrete type. Child elements are wrapped with this
 * package's BPD adapters, so nested structures keep answering the BPMN-specific questions.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.layouting;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Association;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.MessageFlow;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.ConnectionLineAdapter;
import com.velnonex.research.layouter.interfaces.BPMNEdgeInterface;
import com.velnonex.research.layouter.interfaces.BPMNNodeInterface;
import com.velnonex.research.layouter.interfaces.ObjectInterface;

/**
 * 
 * Adapts BPMN ConnectionLine objects.
 *
 */
public class BPDConnectionLineAdapter extends ConnectionLineAdapter implements BPMNEdgeInterface
{

  public BPDConnectionLineAdapter(DrawModel model,
      ConnectionLine connectionLine)
  {
    super(model, connectionLine);
  }

  @Override
  public ObjectInterface createDrawElementAdapter(DrawElement childElement)
  {
    // Lines stay edges; every other element becomes a node adapter sharing the same draw model.
    if (childElement instanceof ConnectionLine)
    {
      return new BPDConnectionLineAdapter(getDrawModel(), (ConnectionLine) childElement);
    }
    else
    {
      return new BPDDrawElementAdapter(getDrawModel(), childElement);
    }
  }

  @Override
  public boolean isMessageFlow()
  {
    return getConnectionLine() instanceof MessageFlow;
  }

  @Override
  public boolean isAssociation()
  {
    return getConnectionLine() instanceof Association;
  }

  @Override
  public BPMNNodeInterface getSource()
  {
    // Cast without a check: a source that is not a BPMNNodeInterface throws ClassCastException.
    return (BPMNNodeInterface) super.getSource();
  }

  @Override
  public BPMNNodeInterface getTarget()
  {
    ObjectInterface target = super.getTarget();
    // A null or non-BPMN target is reported as null instead of throwing.
    if (!(target instanceof BPMNNodeInterface))
    {
      return null;
    }
    else
    {
      return (BPMNNodeInterface) target;
    }
  }
}
