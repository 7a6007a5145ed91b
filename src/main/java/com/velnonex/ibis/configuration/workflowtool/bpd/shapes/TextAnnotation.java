/*
 * Holds a BPMN text annotation on the design surface: a resizable rectangle with its own colours
 * and font, children anchored to it, and a tooltip caption. All constructors chain into the one
 * that takes a location and width and height. That constructor lets the shared size defaults check
 * the requested size and binds a comment indicator. Moving or resizing the element also moves or
 * re-arranges its anchored children. The BPMN data object is built from the element on each call
 * and written back into the element's value.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNTextAnnotation;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBackgroundColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableBorderColorElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableFontStyleElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

public class TextAnnotation
    extends RectangularDrawElement
    implements DraggingAlignedLeftTopDrawElement, ChangeableSizeElement, ChangeableBackgroundColorElement,
               ChangeableBorderColorElement, ChangeableFontStyleElement,
               ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
               TooltipCaptionSupport, ModuleWithSpecificDataElement<BPMNTextAnnotation>, CompoundDrawElement {
  /**
   * Static, so every annotation shares the same size defaults; they supply the default size and
   * check requested sizes.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 180, 100);

  /**
   * A light yellow fill by default; each instance owns its colour and font objects, and clone
   * copies them.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(255, 255, 204));
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);

  /**
   * The anchored children are placed by the shared BPD child arranger.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

  public TextAnnotation(Point location)
  {
    this(location, changeableSizeDefaultValues.getDefaultSize());
  }

  /**
   * Takes both the position and the size from the style sheet entry.
   */
  public TextAnnotation(StyleSheet className) {
    this(className.getPosition(), className.getDimension());
  }

  public TextAnnotation(Point location, Dimension dimension)
  {
    this(location, dimension.width, dimension.height);
  }

  public TextAnnotation(Point location, double w, double h)
  {
    // The requested width and height go through getCheckedDefaultSize before they reach the base
    // rectangle.
    super(location, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
    // A comment indicator is built for this element; this class keeps no reference to it.
    new CommentIndicator(this);
  }

  public String getWorkflowModuleIdentifier()
  {
    return "TextAnnotation";
  }

  public String getStyleIdentifier()
  {
    return "TextAnnotation";
  }

  public String getTooltipCaption()
  {
    // The caption is looked up from language strings, so it follows the UI language.
    return BasePanel.getLangString("BPD_TextAnnotation");
  }

  public ChangeableSizeDefaults getChangeableSizeDefaultValues()
  {
    return changeableSizeDefaultValues;
  }

  public ChangeableColor getChangeableBackgroundColor()
  {
    return changeableBackgroundColor;
  }

  public ChangeableColor getChangeableBorderColor()
  {
    return changeableBorderColor;
  }

  public ChangeableFont getChangeableFont()
  {
    return changeableFont;
  }

  /**
   * return the children anchored to this element
   * @return the anchored children
   */
  public AnchoredChildren getAnchoredChildren()
  {
    return anchoredChildren;
  }

  /**
   * translate this element and its anchored children
   * @param x the x offset
   * @param y the y offset
   */
  public void translate(double x, double y)
  {
    // Anchored children move by the same offset as the element.
    super.translate(x, y);
    anchoredChildren.translate(x, y);
  }

  /**
   * set the bounds of this DrawElement
   * @param x the new x value
   * @param y the new y value
   * @param width the new width
   * @param height the new height
   */
  public void setBounds(double x, double y, double width, double height)
  {
    super.setBounds(x, y, width, height);
    // Children are re-arranged after the base bounds change, so they are placed against the new
    // size and position.
    anchoredChildren.arrange(this);
  }

    /**
     * Returns null rather than an empty array, so callers must handle null.
     */
    public Class[] getModuleSpecificPaneClasses()
    {
        return null;

    }

    /**
     * Builds a new BPMNTextAnnotation from this element on each call rather than returning a
     * stored object.
     */
    public BPMNTextAnnotation getModuleSpecificDataObject()
  {
    return new BPMNTextAnnotation(this);
  }

  public void setModuleSpecificDataObject(BPMNTextAnnotation data)
  {
    // Copies the data's settings into this element's value object; a null argument throws a
    // NullPointerException.
    data.saveSettingsTo(getDrawElementValue());
  }

  public Object clone()
  {
    // Colours, font and anchored children are cloned separately, so the copy can be restyled
    // without affecting the original. The children are cloned with the new element as their owner.
    TextAnnotation clonedElement = (TextAnnotation) super.clone();

    clonedElement.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clonedElement.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clonedElement.changeableFont = (ChangeableFont) changeableFont.clone();
    clonedElement.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clonedElement);

    return clonedElement;
  }
  
}
