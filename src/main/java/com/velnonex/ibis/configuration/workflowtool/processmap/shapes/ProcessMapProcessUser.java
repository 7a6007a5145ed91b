/*
 * A process user element for the process map, drawn from an image whose head, tie and shirt fills
 * come from its three-colour style. It also keeps a font and anchored children, and the first
 * label among those children serves as its label. It has no size defaults object: a width or
 * height that is zero or negative falls back to a fixed 60. Moving or resizing it is passed on to
 * the children, and cloning gives the copy its own style, font and children.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class ProcessMapProcessUser extends RectangularDrawElement implements LabeledDrawElement,
                                                                             ChangeableFontStyleElement,
                                                                             ConnectableAsSourceDrawElement,
                                                                             ConnectableAsTargetDrawElement,
                                                                             TooltipCaptionSupport,
                                                                             WorkflowLinkParentDrawElement {

  /**
   * Language key that getTooltipCaption resolves through BasePanel.
   */
  public static final String PROCESS_USER_TOOLTIP = "ProcessMap.ProcessUser.Tooltip";

  /**
   * Fallback size used by the Point constructor and whenever a requested width or height is zero
   * or negative.
   */
  protected static final int DEFAULT_WIDTH = 60;
  protected static final int DEFAULT_HEIGHT = 60;

  /**
   * Style holding the three colours the renderer applies to the head, tie and shirt fills; clone
   * replaces it with a copy.
   */
  private ChangeableProcessUserStyle changeableProcessUserStyle = new ChangeableProcessUserStyle(
          new Color(216, 196, 182), new Color(250, 250, 250), new Color(56, 170, 138));
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);

  /**
   * Anchored children, which include the label that getLabel looks for; translate and setBounds
   * keep them with the element.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(ProcessMapChildArranger.getInstance());

  public ProcessMapProcessUser(Point position) {
    this(position, DEFAULT_WIDTH, DEFAULT_HEIGHT);
  }

  public ProcessMapProcessUser(StyleSheet styleSheet) {
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public ProcessMapProcessUser(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  public ProcessMapProcessUser(Point position, double w, double h) {
    // Each side is checked on its own: w = 0 and h = 40 give a 60 by 40 shape, and any positive
    // value is used as given.
    super(position, (w <= 0) ? DEFAULT_WIDTH : w, (h <= 0) ? DEFAULT_HEIGHT : h);
    new CommentIndicator(this);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "ProcessMapProcessUser";
  }

  @Override
  public String getStyleIdentifier() {
    return "ProcessMapProcessUser";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString(PROCESS_USER_TOOLTIP);
  }

  /**
   * Returns the style object held by this element, not a copy, so changes made through it show on
   * the next paint.
   */
  public ChangeableProcessUserStyle getStyle() {
    return this.changeableProcessUserStyle;
  }

  @Override
  public ChangeableFont getChangeableFont() {
    return changeableFont;
  }

  @Override
  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }

  @Override
  public ElementLabel getLabel() {
    // The label is not stored in a field. It is the first ElementLabel among the anchored
    // children, so it moves, rearranges and clones with them.
    return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  @Override
  public ElementLabelLocation getLabelLocation() {
    // Labels for this element are placed to its right.
    return ElementLabelLocation.RIGHT;
  }

  @Override
  public void translate(double x, double y) {
    super.translate(x, y);
    // The children are moved by the same offset as the element so they keep their relative place.
    anchoredChildren.translate(x, y);
  }

  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    // Rearranges the children after the new bounds are set, since the arranger works from the
    // updated size and position.
    anchoredChildren.arrange(this);
  }

  @Override
  public Object clone() {
    ProcessMapProcessUser clone = (ProcessMapProcessUser) super.clone();
    // Style and font are replaced with copies, and the children are cloned against the copy so
    // they anchor to it.
    clone.changeableProcessUserStyle = (ChangeableProcessUserStyle) changeableProcessUserStyle.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
    
    return clone;
  }

}
