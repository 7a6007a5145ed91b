/*
 * A fixed 20 by 20 rectangle marks a bottleneck on a workflow element. On construction it adds
 * itself to the anchored children of its parent and triggers a layout, and it is painted by its
 * own renderer only while activated is true. It carries an optional tooltip text, and it reports
 * no workflow module identifier and cannot be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

public class BottleneckIndicatorDrawElement extends RectangularDrawElement implements AnchoredDrawElement<DrawElement>, TooltipCaptionSupport {
  /**
   * Kept even when the parent is not a CompoundDrawElement; in that case the element is not placed
   * among anchored children.
   */
  private DrawElement parent;
  private boolean activated = false;
  private String tooltipString;

  /**
   * @param parentDrawElement where to be attached to
   */
  public BottleneckIndicatorDrawElement(DrawElement parentDrawElement) {
    // It starts at the origin, and its real position comes from the parent's arrange call below.
    super(0, 0, 20, 20);
    parent = parentDrawElement;
    if (parentDrawElement instanceof CompoundDrawElement) {
      CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
      // The element must be added before arrange so that the layout includes it.
      compoundParentDrawElement.getAnchoredChildren().addChild(this);
      compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
    }
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.DrawElement#getWorkflowModuleIdentifier()
   */
  @Override
  public String getWorkflowModuleIdentifier() {
    // This shape is not a workflow module, so it has no module identifier.
    return null;
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#setParent(com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
   */
  @Override
  public void setParent(DrawElement parentDrawElement) {
    parent = parentDrawElement;
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#getParent()
   */
  @Override
  public DrawElement getParent() {
    return parent;
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#drawWithParent()
   */
  @Override
  public boolean drawWithParent() {
    // Returns false, so the element is not drawn together with its parent.
    return false;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

  /**
   * @return field activated of this {@link BottleneckIndicatorDrawElement}
   */
  public boolean isActivated() {
    return activated;
  }

  /**
   * @param newActivated the new activated
   */
  public void setActivated(boolean newActivated) {
    this.activated = newActivated;
  }

  /**
   * @param newTooltipString the tooltip string to set
   */
  public final void setTooltip(String newTooltipString) {
    tooltipString = newTooltipString;
  }

  @Override
  public String getTooltipCaption() {
    // A tooltip that has not been set, or has been set to null, yields an empty caption, so
    // callers never get null.
    if (tooltipString == null) {
      return "";
    } else {
      return tooltipString;
    }
  }
}
