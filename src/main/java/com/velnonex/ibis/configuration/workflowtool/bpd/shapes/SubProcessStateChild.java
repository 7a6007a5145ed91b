/*
 * A 14 by 14 box that is anchored to a collapsible parent element, painted together with that
 * parent and without a drop shadow; SubProcessStateChildRenderer draws it as the plus/minus
 * toggle. The parent is held by reference and can be replaced through setParent, and isVisible
 * decides on each call whether the box shows.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.VisibilityDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Point;

public class SubProcessStateChild extends RectangularDrawElement implements AnchoredDrawElement<CollapsibleDrawElement>, VisibilityDrawElement {

  private CollapsibleDrawElement parent;

  public SubProcessStateChild(CollapsibleDrawElement parent, Point position) {
    super(position, 14.0, 14.0);
    this.parent = parent;
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return null;
  }

  @Override
  public void setParent(CollapsibleDrawElement parent) {
    this.parent = parent;
  }

  @Override
  public CollapsibleDrawElement getParent() {
    return parent;
  }

  @Override
  public boolean drawWithParent() {
    return true;
  }

  @Override
  public boolean isVisible(DrawSurface drawSurface) {
    // Under a CallActivity the box shows only when the parent has links and is not linked to a
    // global task, the same test SubProcessRenderer uses to treat a subprocess as collapsible.
    if (parent instanceof CallActivity) {
      CallActivity callActivity = (CallActivity) parent;
      return callActivity.hasLinks() && !callActivity.isLinkedToGlobalTask();
    }
    // Every other parent type always shows the box.
    return true;
  }

  @Override
  public boolean drawWithDropShadow() {
    return false;
  }

  @Override
  public boolean isCloneable() {
    return true;
  }

}
