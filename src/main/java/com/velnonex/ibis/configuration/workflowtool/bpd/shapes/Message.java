/*
 * Models a small rectangular message shape that can stand alone or be snapped onto a MessageFlow
 * line. While it is snapped, its center is taken from a point along that line, given as a
 * percentage from the source end. It keeps its own background, border and font settings and a set
 * of anchored children, such as its label, which are moved or rearranged whenever the shape is
 * translated or resized. BPMN settings go through a BPMNMessage view built fresh on each read and
 * saved back into the draw element value. Cloning copies the styles, the children and the
 * percentage, but leaves the copy unsnapped.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.MessageSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNMessage;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectionLineSnappingDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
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
import java.awt.geom.Point2D;

public class Message extends RectangularDrawElement implements
                            ConnectableAsSourceDrawElement,
                            ConnectableAsTargetDrawElement,
                            LabeledDrawElement,
                            WorkflowLinkParentDrawElement,
                            TooltipCaptionSupport,
                            ChangeableBackgroundColorElement,
                            ChangeableBorderColorElement,
                            ChangeableFontStyleElement,
                            ModuleWithSpecificDataElement<BPMNMessage>,
                            ConnectionLineSnappingDrawElement,
                            LinkableWithSchemaDrawElement {

  /**
   * Defaults are a white background, a black border and an 11-point plain black font; these
   * objects are mutable, which is why clone copies each one.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont =  new ChangeableFont(11, Font.PLAIN, Color.black);

  /**
   * Holds the label and other children, positioned by BPDChildArranger; getLabel searches this
   * set.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

  /**
   * Position along the snapped line in the range 0 to 100; the default of 50 puts the message at
   * the middle of the line.
   */
  private double percentFromSource = 50;
  /**
   * Null while the message stands alone; while it is set, getCenter follows this line instead of
   * the shape's own bounds.
   */
  private ConnectionLine snappedConnectionLine;

  /**
   * Every message starts at 26 by 20 at the given position.
   */
  public Message(Point position) {
    super(position, 26, 20);
    // attach comment indicator
    new CommentIndicator(this);
  }

  public Message(StyleSheet styleSheet) {
    // Only the position is taken from the style sheet; size, colors and font keep their defaults.
    this(styleSheet.getPosition());
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "Message";
  }

  @Override
  public String getStyleIdentifier() {
    return "Message";
  }

  public String getTooltipCaption() {
    return BasePanel.getLangString("BPD_Message");
  }

  public ChangeableColor getChangeableBackgroundColor() {
    return changeableBackgroundColor;
  }

  public ChangeableColor getChangeableBorderColor() {
    return changeableBorderColor;
  }

  public ChangeableFont getChangeableFont() {
    return changeableFont;
  }

  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }

  public ElementLabel getLabel() {
    return (ElementLabel) anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  public ElementLabelLocation getLabelLocation() {
    return ElementLabelLocation.BOTTOM;
  }

  /**
   * Anchored children move by the same offset, so the label stays attached while the shape is
   * dragged.
   */
  @Override
  public void translate(double dx, double dy) {
    super.translate(dx, dy);
    anchoredChildren.translate(dx, dy);
  }

  /**
   * The superclass bounds are set first so that the arranger places the children against the new
   * bounds.
   */
  @Override
  public void setBounds(double x, double y, double w, double h) {
    super.setBounds(x, y, w, h);
    anchoredChildren.arrange(this);
  }

  @Override
  public Class[] getModuleSpecificPaneClasses() {
    return new Class[]{MessageSettingsPane.class};
  }

  public BPMNMessage getModuleSpecificDataObject() {
    return new BPMNMessage(this);
  }

  public void setModuleSpecificDataObject(BPMNMessage bpmnDataObject) {
    bpmnDataObject.saveSettingsTo( getDrawElementValue() );
  }

  /**
   * Only a MessageFlow can host a message; any other connection line is refused.
   */
  public boolean canBePlacedOnConnectionLine(ConnectionLine connectionLine) {
    return connectionLine instanceof MessageFlow;
  }

  public double getPercentFromSource() {
    return percentFromSource;
  }

  public void setPercentFromSource(double percentFromSource) {
    // Out-of-range values fall back to 50 instead of being clamped: 120 becomes 50, not 100, while
    // 0 and 100 are kept as given.
    this.percentFromSource = (percentFromSource < 0 || percentFromSource > 100) ? 50 : percentFromSource;
  }

  public boolean isSnappedToConnectionLine() {
    return snappedConnectionLine != null;
  }

  public ConnectionLine getSnappedConnectionLine() {
    return snappedConnectionLine;
  }

  public void setSnappedConnectionLine(ConnectionLine snappedConnectionLine) {
    this.snappedConnectionLine = snappedConnectionLine;
  }

  /**
   * When snapped, the ref argument is ignored and the line's point is returned; for example, 50
   * gives the line's midpoint, as computed by the line.
   */
  @Override
  public Point2D getCenter(Point2D ref){
    if (snappedConnectionLine != null) {
      return snappedConnectionLine.getPointOnLineFromSourceInPercent(percentFromSource);
    }
    return super.getCenter(ref);
  }

  public Object clone() {
    Message clone = (Message) super.clone();
    clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();

    // The children are cloned with the new message as their owner, so the copy's label belongs to
    // the copy and not to the original.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
    clone.percentFromSource = percentFromSource;
    // The copy keeps the percentage but starts unsnapped, so it centers on its own bounds until it
    // is snapped onto a line again.
    clone.snappedConnectionLine = null;

    return clone;
  }
}
