/*
 * A 20-pixel circle is attached to a workflow element to show how many parallel process instances
 * it holds. The constructor adds it to the parent's anchored children and lets the parent arrange
 * them. The counter, progress and activated values are set by outside code; the counter alone
 * appears in the tooltip, and progress and activated are only stored here. The element reports no
 * workflow module identifier and cannot be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;

public class ParallelProcessInstanceIndicatorDrawElement extends CircleDrawElement
        implements AnchoredDrawElement<DrawElement>, TooltipCaptionSupport {
  /**
   * Diameter in pixels, handed to the circle's base constructor.
   */
  public static final int DIAMETER = 20;

  private DrawElement parent;
  /**
   * The count shown in the tooltip, for example 3 gives "3"; it starts at 0, and nothing here
   * stops it from being set negative.
   */
  private int counter = 0;
  /**
   * Only stored and returned here; no check keeps it within any range.
   */
  private int progress = 0;
  private boolean activated = false;

  /**
   * @param parentDrawElement where to be attached to
   */
  public ParallelProcessInstanceIndicatorDrawElement(DrawElement parentDrawElement) {
    // It starts at the origin, and its actual position is set by the parent's arrange call.
    super(0, 0, DIAMETER);
    parent = parentDrawElement;
    // A parent that is not a CompoundDrawElement is only remembered, and no layout takes place.
    if (parentDrawElement instanceof CompoundDrawElement) {
      CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
      compoundParentDrawElement.getAnchoredChildren().addChild(this);
      compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
    }
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.DrawElement#getWorkflowModuleIdentifier()
   */
  @Override
  public String getWorkflowModuleIdentifier() {
    // This is an indicator, not a workflow module, so it has no module identifier.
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
    // Returns false, so the indicator is not drawn together with its parent.
    return false;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

  /**
   * @return field counter of this {@link ParallelProcessInstanceIndicatorDrawElement}
   */
  public int getCounter() {
    return counter;
  }

  /**
   * @param newCounter the new counter
   */
  public void setCounter(int newCounter) {
    this.counter = newCounter;
  }

  /**
   * @return field progress of this {@link ParallelProcessInstanceIndicatorDrawElement}
   */
  public int getProgress() {
    return progress;
  }

  /**
   * @param newProgress the new progress
   */
  public void setProgress(int newProgress) {
    this.progress = newProgress;
  }

  /**
   * @return field activated of this {@link ParallelProcessInstanceIndicatorDrawElement}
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

  @Override
  public String getTooltipCaption() {
    // The caption always comes from the counter, even while the indicator is not activated.
    return Integer.toString(counter);
  }

}
