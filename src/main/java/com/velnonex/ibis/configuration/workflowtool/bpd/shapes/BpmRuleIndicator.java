/*
 * A 13 by 13 circular marker anchored to a compound draw element that shows a BPM rule link. It
 * adds itself to the parent's anchored children and arranges them at once on construction. Its
 * visibility depends on the surface: in BPDEdit it shows when the parent can take a rule link,
 * elsewhere only when the parent's value already holds one.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.BPDEdit;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.VisibilityDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircularDrawElement;

public class BpmRuleIndicator extends CircularDrawElement implements AnchoredDrawElement<CompoundDrawElement>, TooltipCaptionSupport, VisibilityDrawElement {

  /** width of the image */
  public static final int IMAGE_WIDTH = 13;
  /** height of the image */
  public static final int IMAGE_HEIGHT = 13;

  private CompoundDrawElement parent;

  public BpmRuleIndicator(CompoundDrawElement parentDrawElement) {
    // initialize indicator at the position of the parent element
    super(parentDrawElement.getBounds().x, parentDrawElement.getBounds().y, IMAGE_WIDTH, IMAGE_HEIGHT);
    this.parent = parentDrawElement;
    parentDrawElement.getAnchoredChildren().addChild(this);

    //directly arrange
    parentDrawElement.getAnchoredChildren().arrange(parentDrawElement);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return null;
  }

  @Override
  public String getTooltipCaption() {
    return "BPM Rule";
  }

  @Override
  public CompoundDrawElement getParent() {
    return parent;
  }

  @Override
  public void setParent(CompoundDrawElement parent) {
    // Lets the parent be replaced, so isVisible then checks the new parent.
    this.parent = parent;
  }

  @Override
  public boolean drawWithParent() {
    return false;
  }

  @Override
  public boolean isCloneable() {
    return true;
  }

  @Override
  public boolean isVisible(DrawSurface drawSurface) {
    if (drawSurface instanceof BPDEdit) {
      return BpmRuleLink.canBeUsedFor(parent);
    } else {
      return BpmRuleLink.existsIn(parent.getDrawElementValue());
    }
  }

}
