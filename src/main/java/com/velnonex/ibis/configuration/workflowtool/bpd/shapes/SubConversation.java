/*
 * A fixed-size, 40 by 36 diagram shape that holds its own background color, border color, font,
 * expanded flag and a set of anchored child elements. The constructor adds a SubProcessStateChild
 * and lays it out, and later moves and resizes keep the children in step: translate shifts them by
 * the same delta, and setBounds re-arranges them. Module data is not held on the shape:
 * getModuleSpecificDataObject wraps the element in a new BPMNSubConversation on each call, and
 * setModuleSpecificDataObject writes one back into the draw element value. Clone deep-copies the
 * style objects and rebinds the children to the copy.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.conversation.BPMNSubConversation;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

public class SubConversation extends RectangularDrawElement implements CollapsibleDrawElement, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement, LabeledDrawElement, ModuleWithSpecificDataElement<BPMNSubConversation>, ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement, TooltipCaptionSupport, WorkflowLinkParentDrawElement
{

  /**
   * Each instance gets its own style objects, which is why clone replaces them instead of sharing
   * the originals.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  /**
   * The children are positioned by the shared BPDChildArranger instance whenever arrange is
   * called.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
  /**
   * The shape starts collapsed, which matches isDefaultExpanded returning false.
   */
  private boolean expanded = false;

  public SubConversation(Point position)
  {
    // The size is fixed here and no size defaults are consulted, so every new instance starts at
    // 40 by 36.
    super(position, 40.0, 36.0);
    anchoredChildren.addChild(new SubProcessStateChild(this, position));
    // The child is added before arranging so that it is placed against the bounds just set by the
    // base constructor.
    anchoredChildren.arrange(this);
    // The indicator receives this element in its constructor and is not kept in a field here.
    new CommentIndicator(this);
  }

  public SubConversation(StyleSheet aStyleSheet)
  {
    // Only the position is read from the style sheet, so the size stays at 40 by 36.
    this(aStyleSheet.getPosition());
  }

  @Override
  public String getWorkflowModuleIdentifier()
  {
    return "SubConversation";
  }

  @Override
  public String getStyleIdentifier()
  {
    return "SubConversation";
  }

  @Override
  public String getTooltipCaption()
  {
    return BasePanel.getLangString("BPD_SubConversation");
  }

  @Override
  public ChangeableColor getChangeableBackgroundColor()
  {
    return changeableBackgroundColor;
  }

  @Override
  public ChangeableColor getChangeableBorderColor()
  {
    return changeableBorderColor;
  }

  @Override
  public ChangeableFont getChangeableFont()
  {
    return changeableFont;
  }

  @Override
  public boolean isExpanded()
  {
    return expanded;
  }

  @Override
  public boolean isCollapsed()
  {
    return !expanded;
  }

  @Override
  public boolean isDefaultExpanded()
  {
    return false;
  }

  @Override
  public void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  @Override
  public AnchoredChildren getAnchoredChildren()
  {
    return anchoredChildren;
  }

  @Override
  public ElementLabel getLabel()
  {
    // This returns the first ElementLabel among the anchored children, and the cast narrows the
    // lookup result to that type.
    return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  @Override
  public ElementLabelLocation getLabelLocation()
  {
    // Unlike SubProcess, which uses TOP_INSIDE, the label location is TOP.
    return ElementLabelLocation.TOP;
  }

  @Override
  public void translate(double dx, double dy)
  {
    super.translate(dx, dy);
    // The children get the same delta as the shape, so their offsets relative to it stay
    // unchanged.
    anchoredChildren.translate(dx, dy);
  }

  @Override
  public void setBounds(double newX, double newY, double newWidth, double newHeight)
  {
    super.setBounds(newX, newY, newWidth, newHeight);
    // After the bounds change, the children are laid out again against the new size.
    anchoredChildren.arrange(this);
  }

  @Override
  public Class[] getModuleSpecificPaneClasses()
  {
    // Unlike SubProcess, this returns null instead of a list of pane classes.
    return null;
  }

  @Override
  public BPMNSubConversation getModuleSpecificDataObject()
  {
    // A new wrapper is built on each call, so changes made to it reach the element only when it is
    // passed to setModuleSpecificDataObject.
    return new BPMNSubConversation(this);
  }

  @Override
  public void setModuleSpecificDataObject(BPMNSubConversation aModuleSpecificDataObject)
  {
    aModuleSpecificDataObject.saveSettingsTo(getDrawElementValue());
  }

  public Object clone()
  {
    SubConversation result = (SubConversation)super.clone();
    result.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
    result.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
    result.changeableFont = (ChangeableFont)changeableFont.clone();
    // The children are cloned with the copy as their new owner, so moving the clone does not drag
    // the original's children along.
    result.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(result);
    return result;
  }
}
