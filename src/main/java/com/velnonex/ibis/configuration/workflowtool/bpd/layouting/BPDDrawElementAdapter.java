/*
 * Wraps a single DrawElement as a BPMN node for the layouter, answering type questions by checking
 * the element's concrete shape class. It also translates containment both ways. Boundary events
 * report the element they sit on, and contained nodes are read from grouped elements through the
 * draw model. The layouter's attachment results are written back by reassigning the element to a
 * grouped parent. Each query that returns another node builds a new adapter.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.layouting;

import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataObject;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.DataStore;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Gateway;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.IntermediateEvent;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.Pool;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.PoolLane;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.SubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.TextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.layouting.DrawElementAdapter;
import com.velnonex.research.layouter.interfaces.AbstractModelAdapter;
import com.velnonex.research.layouter.interfaces.BPMNNodeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BPDDrawElementAdapter extends DrawElementAdapter implements BPMNNodeInterface
{
  public BPDDrawElementAdapter(DrawModel drawModel, DrawElement drawElement)
  {
    super(drawModel, drawElement);
  }

  @Override
  public boolean isGateway()
  {
    return drawElement instanceof Gateway;
  }

  @Override
  public boolean isDataObject()
  {
    // Data stores count as data objects for the layouter, but unlike data objects they are not
    // placed upwards.
    return drawElement instanceof DataObject || drawElement instanceof DataStore;
  }

  @Override
  public boolean placeDataObjectUpwards()
  {
    // Returns true for every other element, including ones that are not data objects at all.
    if (drawElement instanceof DataStore)
    {
      return false;
    }
    return true;
  }

  @Override
  public NodeInterface isAttatchedTo(AbstractModelAdapter layoutObject)
  {
    // Only an intermediate event that is a boundary event and actually lies on the boundary of its
    // model parent is attached; in all other cases null is returned.
    if (drawElement instanceof IntermediateEvent)
    {
      IntermediateEvent intermediateEvent = (IntermediateEvent) drawElement;
      if (intermediateEvent.isBoundaryEvent())
      {
        DrawElement parentDrawElement = drawModel.getParentDrawElement(intermediateEvent);
        if (intermediateEvent.isPlacedOnBoundaryOf(parentDrawElement))
        {
          return new BPDDrawElementAdapter(drawModel, parentDrawElement);
        }
      }
    }
    return null;
  }

  @Override
  public void setAttatchedTo(AbstractModelAdapter layoutObject, NodeInterface parentNode)
  {
    // The parent node must be a BPDDrawElementAdapter, or the cast throws; a parent that is not
    // grouped leaves the model unchanged.
    BPDDrawElementAdapter parentDrawElementAdapter = (BPDDrawElementAdapter) parentNode;
    DrawElement parentDrawElement = parentDrawElementAdapter.getDrawElement();
    if (parentDrawElement instanceof GroupedDrawElement)
    {
      drawModel.assignToGroupedDrawElement(getDrawElement(), (GroupedDrawElement) parentDrawElement);
    }
  }

  @Override
  public boolean isAnnotation()
  {
    return drawElement instanceof TextAnnotation;
  }

  @Override
  public boolean isPool()
  {
    return drawElement instanceof Pool;
  }

  @Override
  public boolean isLane()
  {
    return drawElement instanceof PoolLane;
  }

  @Override
  public boolean isSubProcess()
  {
    return drawElement instanceof SubProcess;
  }

  @Override
  public List<NodeInterface> getContainedNodes()
  {
    // The shared empty list is immutable, so callers must not add to the result when nothing is
    // contained. A fresh list is built only when there are children.
    List<NodeInterface> result = Collections.emptyList();
    if (drawElement instanceof GroupedDrawElement)
    {
      List<DrawElement> groupedChildElements = drawModel.getChildDrawElements((GroupedDrawElement) drawElement);
      if (!groupedChildElements.isEmpty())
      {
        result = new ArrayList<NodeInterface>();
        for (DrawElement groupedChild : groupedChildElements)
        {
          result.add(new BPDDrawElementAdapter(drawModel, groupedChild));
        }
      }
    }
    return result;
  }

  @Override
  public boolean isVertical()
  {
    return false;
  }
}
