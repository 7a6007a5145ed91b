package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;

import java.awt.Color;

/**
 * A circular marker anchored to a draw element that shows a counter, by default white on red. The
 * tooltip shows the counter, and the flag starts deactivated.
 */
public class WaitingIndicatorDrawElement extends CircleDrawElement implements AnchoredDrawElement<DrawElement>, TooltipCaptionSupport {
  public static final int DIAMETER = 20;

  private DrawElement parent;
  private int counter = 0;
  private boolean activated = false;
  private Color foregroundColor = Color.white;
  private Color backgroundColor = Color.red;

  /**
   * @param parentDrawElement where to be attached to
   */
  public WaitingIndicatorDrawElement(DrawElement parentDrawElement) {
    super(0, 0, DIAMETER);
    parent = parentDrawElement;
    // Only a compound parent keeps the marker among its anchored children and re-arranges them at
    // once; any other parent is just referenced.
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
    return null;
  }

  /* (non-JavaDoc)
   * @see com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement#setParent(com.velnonex.ibis.configuration.workflowtool.designer.DrawElement)
   */
  @Override
  public void setParent(DrawElement parentDrawElement) {
    // Changes the reference only; the parent's anchored children are not updated here.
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
    return false;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

  /**
   * @return field counter of this {@link WaitingIndicatorDrawElement}
   */
  public int getCounter() {
    return counter;
  }

  /**
   * @param newCounter the new counter
   */
  public void setCounter(int newCounter) {
    // Any int is accepted; the tooltip shows it unchanged.
    this.counter = newCounter;
  }

  /**
   * @return field foregroundColor of this {@link WaitingIndicatorDrawElement}
   */
  public Color getForegroundColor() {
    return foregroundColor;
  }

  /**
   * @param newForegroundColor the new foregroundColor
   */
  public void setForegroundColor(Color newForegroundColor) {
    // Null is not rejected here.
    this.foregroundColor = newForegroundColor;
  }

  /**
   * @return field backgroundColor of this {@link WaitingIndicatorDrawElement}
   */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * @param newBackgroundColor the new backgroundColor
   */
  public void setBackgroundColor(Color newBackgroundColor) {
    // Null is not rejected here.
    this.backgroundColor = newBackgroundColor;
  }

  @Override
  public String getTooltipCaption() {
    // The tooltip is the plain counter: a counter of 12 shows "12".
    return Integer.toString(counter);
  }

  /**
   * @return field activated of this {@link WaitingIndicatorDrawElement}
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

}
