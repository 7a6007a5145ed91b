/*
 * Base circular event element for BPD diagrams, holding user-changeable background, border and
 * font styles plus a set of children anchored to it. The label is looked up as the first
 * ElementLabel among those children and is placed below the circle. Moving the event moves its
 * anchored children by the same amount, and resizing it rearranges them against the new bounds.
 * clone gives the copy its own style objects and an anchored-children set bound to the copy.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.CircleDrawElement;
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

/**
 * base class for all event draw elements.
 */
public abstract class BaseEvent extends CircleDrawElement implements WorkflowLinkParentDrawElement, LabeledDrawElement,
    ChangeableBackgroundColorElement, ChangeableBorderColorElement, ChangeableFontStyleElement {

  /**
   * Defaults are a white fill, a black border and an 11-point plain black font; each instance
   * holds its own objects, so clone can replace them.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
	/**
	 * Children are placed by the shared BPDChildArranger instance.
	 */
	private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

	/**
	 * Used as the circle's diameter for every event built through these constructors.
	 */
	public static int BASE_EVENT_DIAMETER = 30;

  /**
   * constructor. creates a circular base event draw element at the given position
   * and attaches a comment indicator to it
   */
  public BaseEvent(Point position) {
    super(position, BASE_EVENT_DIAMETER);

		// The indicator is constructed with this event, and no reference to it is kept here.
		new CommentIndicator(this);
  }

  /**
   * alternative constructor - a style sheet will be used to create base event elements
   *
   * @param styleSheet - the style sheet providing the position of the event
   */
  public BaseEvent(StyleSheet styleSheet) {
    this(styleSheet.getPosition());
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
  public ElementLabel getLabel() {
    return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  @Override
  public ElementLabelLocation getLabelLocation() {
    return ElementLabelLocation.BOTTOM;
  }

  @Override
  public void translate(double x, double y) {
    super.translate(x, y);
    // Children are moved by the same offset so they stay in place relative to the event.
    anchoredChildren.translate(x, y);
  }

  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    // Rearranging runs after super.setBounds so the arranger sees the new bounds.
    anchoredChildren.arrange(this);
  }

  @Override
  public Object clone() {
    // super.clone copies fields by reference, so each style object and the children set are
    // replaced below to keep the copy's edits off the original.
    BaseEvent clone = (BaseEvent)super.clone();
    clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont)changeableFont.clone();
    // The children set is cloned with the copy as its owner.
    clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);
    return clone;
  }

}
