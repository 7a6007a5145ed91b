/*
 * Concrete process map connection line that adds only the declaration that it can also be the
 * target of other connections. All of its behaviour comes from the base line.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;

/**
 * Connection line of the process map that can also be used as target of other connections.
 *
 */
public class ProcessMapConnectionLine extends BaseProcessMapConnectionLine implements CompoundDrawElement, ConnectableAsTargetDrawElement
{

  public ProcessMapConnectionLine(final ProcessMapConnectionLineType type, final DrawElement source, final DrawElement target)
  {
    super(type, source, target);
  }

  @Override
  public Object clone()
  {
    // Adds nothing beyond the base clone, which already gives the copy its own anchored children.
    final ProcessMapConnectionLine clone = (ProcessMapConnectionLine) super.clone();
    return clone;
  }
}
