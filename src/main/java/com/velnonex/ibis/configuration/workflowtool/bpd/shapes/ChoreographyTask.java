package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.ChoreographyTaskSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographyTask;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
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

/**
 * A choreography task.
 */
public class ChoreographyTask extends RectangularDrawElement implements
    ChangeableFontStyleElement,
    ChangeableSizeElement,
    ChangeableBackgroundColorElement,
    ChangeableBorderColorElement,
    ConnectableAsSourceDrawElement,
    ConnectableAsTargetDrawElement,
    CompoundDrawElement,
    ModuleWithSpecificDataElement<BPMNChoreographyTask>,
    TooltipCaptionSupport {

  /**
   * Static, shared by all tasks and returned by getChangeableSizeDefaultValues. clone does not
   * copy it.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(130, 70, 140, 100);

  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  /**
   * Unlike the sub-process, no child is added at construction; children arrive only through
   * getAnchoredChildren.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

  /**
   * Creates a new choreography task and the corresponding comment indicator. Can of course only be used if the actual
   * class is instantiated.
   *
   * @param position The initial position of the task in the workflow.
   */
  public ChoreographyTask(Point position) {
    // Only this constructor creates a comment indicator. It is not stored in a field here.
    this(position, changeableSizeDefaultValues.getDefaultSize());
    new CommentIndicator(this);
  }

  /**
   * Creates a new choreography task from a given style sheet. Can of course only be used if the actual class is
   * instantiated.
   *
   * @param styleSheet The style sheet with the initial information.
   */
  public ChoreographyTask(StyleSheet styleSheet) {
    // Builds from the style sheet's position and size, without a comment indicator.
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public ChoreographyTask(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  public ChoreographyTask(Point position, double w, double h) {
    // The size goes through the shared defaults' check. No arrange is called, since there are no
    // children yet.
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
  }

  /**
   * Returns the workflow module name of the element.
   *
   * @return The module name.
   */
  public String getWorkflowModuleIdentifier() {
    // A fixed literal used as the module name. getStyleIdentifier returns the same text.
    return "ChoreographyTask";
  }

  @Override
  public String getStyleIdentifier() {
    return "ChoreographyTask";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString("BPD_ChoreographyTask");
  }

  /**
   * Returns the change size default values of the draw element.
   *
   * @return The change size default values.
   */
  public ChangeableSizeDefaults getChangeableSizeDefaultValues() {
    return changeableSizeDefaultValues;
  }

  /**
   * Returns the changeable background color of the draw element.
   *
   * @return The changeable background color.
   */
  public ChangeableColor getChangeableBackgroundColor() {
    return changeableBackgroundColor;
  }

  /**
   * Returns the changeable border color of the draw element.
   *
   * @return The changeable border color.
   */
  public ChangeableColor getChangeableBorderColor() {
    return changeableBorderColor;
  }

  /**
   * Returns the changeable font of the draw element.
   *
   * @return The changeable font.
   */
  public ChangeableFont getChangeableFont() {
    return changeableFont;
  }

  /**
   * Returns all anchored child elements of the element.
   *
   * @return The anchored child elements of the element.
   */
  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }

  /**
   * Translates the element - a choreography task has also child elements!
   *
   * @param x The translation of the x-axis.
   * @param y The translation of the y-axis.
   */
  public void translate(double x, double y) {
    // The element moves first and then its children by the same delta, keeping their relative
    // offsets.
    super.translate(x, y);
    anchoredChildren.translate(x, y);
  }

  /**
   * Sets rectangular element to a given new bounds and also re-arranges the anchored children of this element.
   *
   * @param x The new x value.
   * @param y The new y value.
   * @param w The new w value.
   * @param h The new h value.
   */
  public void setBounds(double x, double y, double w, double h) {
    // Arranging after the base call lays the children out against the new bounds.
    super.setBounds(x, y, w, h);
    anchoredChildren.arrange(this); // re-arrange the child elements
  }

  /**
   * Returns the corresponding property sheet pane classes to edit the draw elements module specific data.
   *
   * @return The classes of the settings panes.
   */
  public Class[] getModuleSpecificPaneClasses() {
    return new Class[]{ChoreographyTaskSettingsPane.class};
  }

  /**
   * Returns the module specific data object, which contains the module specific information.
   *
   * @return The module specific data object.
   */
  public BPMNChoreographyTask getModuleSpecificDataObject() {
    // Returns a new data object on each call. Changes must go back through
    // setModuleSpecificDataObject to be kept.
    return new BPMNChoreographyTask(this);
  }

  /**
   * Sets the module specific data object of the draw element.
   *
   * @param bpmnChoreographyTask The module specific data object.
   */
  public void setModuleSpecificDataObject(BPMNChoreographyTask bpmnChoreographyTask) {
    // Settings are written into the draw element value; the data object itself is not kept.
    bpmnChoreographyTask.saveSettingsTo(getDrawElementValue());
  }

  /**
   * Clones this choreography task and all the aggregations. This method also clones the anchored children.
   *
   * @return A deep cloned object instance of this choreography task.
   */
  public Object clone() {
    // Style objects are copied after the shallow super.clone, so restyling the clone leaves the
    // original unchanged.
    ChoreographyTask clone = (ChoreographyTask)super.clone();
    clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont)changeableFont.clone();
    // Children are cloned with the new task as owner instead of being shared.
    clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);

    return clone;
  }
}
