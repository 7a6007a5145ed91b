/*
 * Base for the small 18 by 18 indicator shapes that attach to another drawing element. The
 * constructor places the indicator at the parent's top-left corner. When the parent is a
 * CompoundDrawElement, it also registers the indicator among the parent's anchored children and
 * has that collection re-arranged against the parent. Subclasses only supply an image name.
 * Indicators start inactive and hidden, so nothing is painted until setVisible(true) is called.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

/**
 * 
 * Base class for dynamically added indicator shapes.
 *
 */
public abstract class AbstractAnchoredIndicatorDrawElement extends RectangularDrawElement implements AnchoredIndicatorDrawElement<DrawElement>{

  /**
   * Size passed to the superclass; the renderer paints the icon at the element's width and height,
   * so this is the icon's drawn size.
   */
  public static final int IMAGE_WIDTH = 18;
  public static final int IMAGE_HEIGHT = 18;
  private DrawElement parent;
  private boolean active;
  private boolean visible;

  public AbstractAnchoredIndicatorDrawElement(DrawElement parentDrawElement)
  {
    super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT);
    parent = parentDrawElement;
    active = false;
    visible = false;
    // For any other kind of parent no anchoring is done here.
    if(parentDrawElement instanceof CompoundDrawElement)
    {
      CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement)parentDrawElement;
      compoundParentDrawElement.getAnchoredChildren().addChild(this);
      compoundParentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
    }
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return null;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  @Override
  public boolean isVisible() {
    return visible;
  }

  @Override
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public DrawElement getParent() {
    return parent;
  }

  @Override
  public void setParent(DrawElement parent) {
    this.parent = parent;
  }

  @Override
  public boolean drawWithParent() {
    return false;
  }

  @Override
  public boolean isCloneable() {
    return false;
  }

}
