/*
 * Diagram shape for a BPMN task: a resizable rectangle with its own background, border and font
 * styling that can act as both source and target of connections. Anchored children, such as the
 * rule and comment indicators created in the constructor, move with it on translate and are
 * rearranged after every setBounds. The task's settings are not kept in fields here:
 * getModuleSpecificDataObject builds a new BPMNTask from the element on each call, and
 * setModuleSpecificDataObject saves a BPMNTask back into the draw element value. Cloning copies
 * the styling objects and the anchored children so the copy does not share them with the original.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.bpdtask.TaskSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTask;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.activities.BPMNTaskType;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.GroupedDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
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
import com.velnonex.ibis.configuration.workflowtool.links.WorkflowLinkParentDrawElement;
import com.velnonex.ibis.configuration.workflowtool.twf.shapes.CommentIndicator;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * This class represents an atomic activity in the process model.
 */
public class Task extends RectangularDrawElement implements ChangeableSizeElement, ChangeableBackgroundColorElement,
    ChangeableBorderColorElement, ChangeableFontStyleElement, ConnectableAsSourceDrawElement, ConnectableAsTargetDrawElement,
    WorkflowLinkParentDrawElement, GroupedDrawElement, ModuleWithSpecificDataElement<BPMNTask>, HoverableDrawElement,
    TooltipCaptionSupport {

  /**
   * Size defaults shared by every task; the main constructor passes the requested width and height
   * through getCheckedDefaultSize before the bounds are set.
   */
  private static final ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 100, 60);

  /**
   * Default styling per instance is a white fill, a black border and a black font; clone replaces
   * each object so instances never share them.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, 0, Color.black);
  /**
   * Children are laid out by the shared BPDChildArranger instance whenever the task's bounds
   * change.
   */
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());

  /**
   * Set by setHovered and read by isHovered; it has no effect on the task's other state.
   */
  protected boolean hovered = false;

  /**
   * Uses the default size from the shared size defaults.
   */
  public Task(Point position) {
    this(position, changeableSizeDefaultValues.getDefaultSize());
  }

  /**
   * Takes position and dimension from the stored style sheet.
   */
  public Task(StyleSheet styleSheet) {
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public Task(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  /**
   * Every other constructor ends here, so each task gets a checked size and both indicators.
   */
  public Task(Point position, double w, double h) {
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));
    // attach the BPM rule indicator
    new BpmRuleIndicator(this);
    // attach the comment indicator
    new CommentIndicator(this);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "Task";
  }

  @Override
  public String getStyleIdentifier() {
    return "Task";
  }

  /**
   * Each call builds a new BPMNTask to read the current task type.
   */
  @Override
  public String getTooltipCaption() {
    BPMNTask obj = getModuleSpecificDataObject();
    BPMNTaskType taskType = obj.getTaskType();
    if (taskType == null) {
      // A task without a task type gets an empty caption rather than null.
      return "";
    }

    return taskType.getTooltip();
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
  public boolean isHovered() {
    return hovered;
  }

  @Override
  public void setHovered(boolean hoveredFlag) {
    this.hovered = hoveredFlag;
  }

  @Override
  public AnchoredChildren getAnchoredChildren() {
    return anchoredChildren;
  }

  // translate also the anchored children, as they are positioned relative to this task
  @Override
  public void translate(double x, double y) {
    // The anchored children are moved by the same offset, so they keep their place relative to the
    // task.
    super.translate(x, y);
    anchoredChildren.translate(x, y);
  }

  @Override
  public void setBounds(double x, double y, double w, double h) {
    // Arranging runs after the new bounds are set, so the children are placed against the resized
    // rectangle.
    super.setBounds(x, y, w, h);
    anchoredChildren.arrange(this);
  }

  @Override
  public Class[] getModuleSpecificPaneClasses() {
    return new Class[] { TaskSettingsPane.class };
  }

  /**
   * Creates a BPMNTask view of the settings of this task.
   */
  @Override
  public BPMNTask getModuleSpecificDataObject() {
    // A new object is built on every call; writing settings back goes through
    // setModuleSpecificDataObject.
    return new BPMNTask(this);
  }

  @Override
  public void setModuleSpecificDataObject(BPMNTask bpmnTask) {
    // The settings are stored in this element's draw element value, where the next
    // getModuleSpecificDataObject call builds its BPMNTask.
    bpmnTask.saveSettingsTo(getDrawElementValue());
  }

  @Override
  public Object clone() {
    Task clone = (Task) super.clone();
    clone.changeableBackgroundColor = (ChangeableColor) changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor) changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont) changeableFont.clone();
    // The anchored children are cloned with the copy as their new owner, so they belong to and
    // move with the clone.
    clone.anchoredChildren = (AnchoredChildren) anchoredChildren.clone(clone);
    return clone;
  }

}
