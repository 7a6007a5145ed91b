/*
 * A rectangular process group shape that keeps its own background colour, border colour and font,
 * plus anchored children laid out by ProcessMapChildArranger. All constructors end in the (Point,
 * double, double) one, where the requested size is checked against the shared size defaults.
 * Moving or resizing the shape is passed on to the children. Cloning gives the copy separate style
 * objects. ProcessMapRoundRectangle extends this class and overrides the colour getters, so the
 * colours used at run time depend on which getter is called.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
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

public class ProcessMapProcessGroup extends RectangularDrawElement implements ChangeableSizeElement,
                                                                              ChangeableBackgroundColorElement,
                                                                              ChangeableBorderColorElement,
                                                                              ChangeableFontStyleElement,
                                                                              ConnectableAsSourceDrawElement,
                                                                              ConnectableAsTargetDrawElement,
                                                                              TooltipCaptionSupport,
                                                                              WorkflowLinkParentDrawElement,
                                                                              GroupedDrawElement {
  /**
   * Language key that getTooltipCaption resolves through BasePanel.
   */
  public static final String PROCESS_GROUP_TOOLTIP = "ProcessMap.ProcessGroup.Tooltip";

  /**
   * Static and shared by every process group; it sets the size for the Point-only constructor and
   * checks sizes given to the other constructors. getChangeableSizeDefaultValues returns this same
   * instance, so a change to it reaches every group.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 180, 50);

  /**
   * Starting colours for this group type; subclasses can bypass them by overriding the getters.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(255, 227, 102));
  private ChangeableColor changeableBorderColor = new ChangeableColor(new Color(205, 158, 6));
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  /**
   * Anchored children positioned by the shared arranger and kept in step with the shape by
   * translate and setBounds.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(ProcessMapChildArranger.getInstance());

  public ProcessMapProcessGroup(Point position) {
    // Uses the default size from the shared defaults.
    this(position, changeableSizeDefaultValues.getDefaultSize());
  }

  public ProcessMapProcessGroup(StyleSheet styleSheet) {
    // Position and size are taken from the style sheet.
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public ProcessMapProcessGroup(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  public ProcessMapProcessGroup(Point position, double w, double h) {
    // The size passes through getCheckedDefaultSize, so the base shape only ever gets the size the
    // shared defaults return.
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
    // Builds a comment indicator around this group; the object is not stored in a field here.
    new CommentIndicator(this);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    // Identifier for the module; a subclass returns its own name in its place.
    return "ProcessMapProcessGroup";
  }

  @Override
  public String getStyleIdentifier() {
    return "ProcessMapProcessGroup";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString(PROCESS_GROUP_TOOLTIP);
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
  public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
    return changeableSizeDefaultValues;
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
  public void translate(double x, double y) {
    // The shape moves first and the children move by the same offset, so they stay in place
    // relative to the group.
    super.translate(x, y);
    anchoredChildren.translate(x, y);
  }

  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    // The children are rearranged after the new bounds are stored, because the arranger reads this
    // shape's updated position and size.
    anchoredChildren.arrange(this);
  }

  @Override
  public Object clone() {
    // Unlike ProcessMapProcess, the copies here are made through the getters. For a
    // ProcessMapRoundRectangle those getters return the subclass's colour fields, so these lines
    // store copies of the subclass colours in this class's fields.
    ProcessMapProcessGroup clone = (ProcessMapProcessGroup) super.clone();
    clone.changeableBackgroundColor = (ChangeableColor) getChangeableBackgroundColor().clone();
    clone.changeableBorderColor = (ChangeableColor) getChangeableBorderColor().clone();
    clone.changeableFont = (ChangeableFont) getChangeableFont().clone();
    // Children are cloned against the copy, so they anchor to the new shape.
    clone.anchoredChildren = (AnchoredChildren) getAnchoredChildren().clone(clone);
    return clone;
  }
}
