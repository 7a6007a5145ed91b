/*
 * Comment shape for process maps that declares it can serve as both the source and the target of a
 * connection. Each of its four constructors hands its position or style sheet, its size and the
 * child arranger unchanged to Comments, which does all the work. It adds no state or behaviour of
 * its own beyond those two declared roles.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildArranger;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.Comments;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Special comments shape for process map.
 *
 */
public class ProcessMapComments extends Comments implements ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement
{

  public ProcessMapComments(final Point position, final AnchoredChildArranger anchoredChildArranger)
  {
    super(position, anchoredChildArranger);
  }

  public ProcessMapComments(final StyleSheet sheet, final AnchoredChildArranger anchoredChildArranger)
  {
    super(sheet, anchoredChildArranger);
  }

  public ProcessMapComments(final Point position, final Dimension dim, final AnchoredChildArranger anchoredChildArranger)
  {
    super(position, dim, anchoredChildArranger);
  }

  public ProcessMapComments(final Point position, final double w, final double h, final AnchoredChildArranger anchoredChildArranger)
  {
    super(position, w, h, anchoredChildArranger);
  }
}
