/*
 * A 16 by 16 rectangle is anchored to a workflow element as the step-through marker, matching the
 * size of its icon. Like the other indicators, the constructor registers it with a compound
 * parent's anchored children and re-arranges them. It has no module identifier, is not drawn with
 * its parent and cannot be cloned.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

public class StepThroughDrawElement extends RectangularDrawElement implements AnchoredDrawElement<DrawElement> {
  /**
   * These values match the 16x16 step-through SVG that StepThroughDrawElementRenderer paints.
   */
  public static final int IMAGE_WIDTH = 16;
  public static final int IMAGE_HEIGHT = 16;

  private DrawElement parent;

  /**
   * @param parentDrawElement where to be attached to
   */
  public StepThroughDrawElement(DrawElement parentDrawElement) {
    // It starts at the origin, and the parent's arrange call below sets where it really sits.
    super(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
    parent = parentDrawElement;
    if (parentDrawElement instanceof CompoundDrawElement) {
      CompoundDrawElement compoundParentDrawElement = (CompoundDrawElement) parentDrawElement;
      // Adding the element before arranging is needed, or the layout would leave it out.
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
    // Changes only the stored reference; the element is not moved into the new parent's anchored
    // children.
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
    // Returns false, so the marker cannot be cloned.
    return false;
  }
}
