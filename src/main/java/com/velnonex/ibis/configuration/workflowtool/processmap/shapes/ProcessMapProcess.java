/*
 * A rectangular process shape for the process map designer that keeps its own background colour,
 * border colour and font, plus a set of anchored child elements. Every constructor ends in the
 * (Point, double, double) one, which passes the requested size through the shared
 * ChangeableSizeDefaults before it reaches the base shape. Moving or resizing the shape is passed
 * on to the anchored children, so they follow it. Cloning gives the copy its own style objects and
 * children bound to the copy. ProcessMapProcessRenderer reads the colours and font through the
 * getters when it paints.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class ProcessMapProcess extends RectangularDrawElement implements ChangeableSizeElement,
                                                                         ChangeableFontStyleElement,
                                                                         ChangeableBackgroundColorElement,
                                                                         ChangeableBorderColorElement,
                                                                         ConnectableAsSourceDrawElement,
                                                                         ConnectableAsTargetDrawElement,
                                                                         CompoundDrawElement,
                                                                         TooltipCaptionSupport,
                                                                         WorkflowLinkParentDrawElement,
                                                                         GroupedDrawElement {
  /**
   * Language key that getTooltipCaption looks up; the caption text itself comes from BasePanel.
   */
  public static final String PROCESS_TOOLTIP = "ProcessMap.Process.Tooltip";

  /**
   * Static, so one defaults object serves every process shape. It supplies the size for the
   * Point-only constructor and checks the sizes given to the others.
   * getChangeableSizeDefaultValues hands out this same instance, so a change to it affects all
   * process shapes.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(84, 60, 120, 60);

  /**
   * Per-instance style holders with their starting colours; clone replaces each one with a copy,
   * so edits on a clone leave this element unchanged.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(200, 200, 200));
  private ChangeableColor changeableBorderColor = new ChangeableColor(new Color(120, 120, 120));
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  /**
   * Children anchored to this shape and laid out by the shared ProcessMapChildArranger; translate
   * and setBounds keep them in step with the shape.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(ProcessMapChildArranger.getInstance());

  public ProcessMapProcess(Point position) {
    // Takes its size from the shared defaults instead of from the caller.
    this(position, changeableSizeDefaultValues.getDefaultSize());
  }

  public ProcessMapProcess(StyleSheet styleSheet) {
    // Both position and dimension come from the stored style sheet.
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public ProcessMapProcess(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  public ProcessMapProcess(Point position, double w, double h) {
    // The requested width and height go through getCheckedDefaultSize instead of straight to the
    // base class, so the base shape gets the size those shared defaults return.
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
    // Builds a comment indicator around this shape; the returned object is not kept in a field
    // here.
    new CommentIndicator(this);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    // Module identifier for this shape; getStyleIdentifier returns the same text.
    return "ProcessMapProcess";
  }

  @Override
  public String getStyleIdentifier() {
    return "ProcessMapProcess";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString(PROCESS_TOOLTIP);
  }

  @Override
  public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
    return changeableSizeDefaultValues;
  }

  @Override
  public ChangeableColor getChangeableBackgroundColor() {
    return changeableBackgroundColor;
  }

  @Override
  public ChangeableColor getChangeableBorderColor() {
    return changeableBorderColor;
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
  public void translate(double posX, double posY) {
    // The base shape moves first, then the children move by the same offset, so they keep their
    // place relative to the shape.
    super.translate(posX, posY);
    anchoredChildren.translate(posX, posY);
  }

  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    // arrange runs after the base bounds are set because it lays the children out against this
    // shape's new position and size; called first, it would place them against the old bounds.
    anchoredChildren.arrange(this);
  }

  @Override
  public Object clone() {
    // After super.clone, each mutable style holder is swapped for its own clone, so the copy and
    // the original share no colour or font object.
    ProcessMapProcess clone = (ProcessMapProcess) super.clone();
    clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();
    // The children are cloned against the new shape, so in the copy they are anchored to the copy
    // and not to this element.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
    return clone;
  }
}
