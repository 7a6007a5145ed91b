package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.bpd.dialogs.ChoreographySubProcessSettingsPane;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.choreographyactivities.BPMNChoreographySubProcess;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.common.BPMNParticipant;
import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredChildren;
import com.velnonex.ibis.configuration.workflowtool.designer.BorderOnlyDraggableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.CollapsibleDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsSourceDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableAsTargetDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ConsiderBoundsOfGroupedChildsDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DraggingAlignedLeftTopDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.LabeledDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ModuleWithSpecificDataElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ElementLabelLocation;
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
import java.util.List;

/**
 * A (collapsed) choreography sub-process.
 */
public class ChoreographySubProcess extends RectangularDrawElement implements
    CollapsibleDrawElement,
    BorderOnlyDraggableDrawElement,
    DraggingAlignedLeftTopDrawElement,
    ConsiderBoundsOfGroupedChildsDrawElement,
    ChangeableFontStyleElement,
    ChangeableBackgroundColorElement,
    ChangeableSizeElement,
    ChangeableBorderColorElement,
    ConnectableAsSourceDrawElement,
    ConnectableAsTargetDrawElement,
    LabeledDrawElement,
    ModuleWithSpecificDataElement<BPMNChoreographySubProcess>,
    TooltipCaptionSupport {

  /**
   * Static, so one defaults object is shared by every sub-process and returned by
   * getChangeableSizeDefaultValues. Changing it affects all instances, and clone does not copy it.
   */
  private static ChangeableSizeDefaults changeableSizeDefaultValues = new ChangeableSizeDefaults(40, 30, 300, 220);

  private ChangeableColor changeableBackgroundColor = new ChangeableColor(Color.white);
  private ChangeableColor changeableBorderColor = new ChangeableColor(Color.black);
  private ChangeableFont changeableFont = new ChangeableFont(11, Font.PLAIN, Color.black);
  private AnchoredChildren anchoredChildren = new AnchoredChildren(BPDChildArranger.getInstance());
  /**
   * Starts collapsed. Only setExpanded changes it, and nothing in this class re-lays out the
   * children when it does.
   */
  private boolean expanded = false; // the default value for this BPD shape is collapsed

  /**
   * Creates a new choreography sub-process and the corresponding comment indicator. Can of course only be used if the
   * actual class is instantiated.
   *
   * @param position The initial position of the sub-process in the workflow.
   */
  public ChoreographySubProcess(Point position) {
    // Only this constructor creates a comment indicator; the style sheet and explicit size
    // constructors do not. The indicator is not kept in a field here.
    this(position, changeableSizeDefaultValues.getDefaultSize());
    new CommentIndicator(this);
  }

  /**
   * Creates a new choreography sub-process from a given style sheet. Can of course only be used if the actual class is
   * instantiated.
   *
   * @param styleSheet The style sheet with the initial information.
   */
  public ChoreographySubProcess(StyleSheet styleSheet) {
    this(styleSheet.getPosition(), styleSheet.getDimension());
  }

  public ChoreographySubProcess(Point position, Dimension dimension) {
    this(position, dimension.width, dimension.height);
  }

  public ChoreographySubProcess(Point position, double w, double h) {
    // The requested width and height go through the shared defaults' check before the base class
    // sees them.
    super(position, changeableSizeDefaultValues.getCheckedDefaultSize(w, h));

    // Field initializers run after super(...) returns, so anchoredChildren exists only from here
    // on. The state child is the one child added at construction, and arrange places it against
    // the checked bounds right away.
    anchoredChildren.addChild(new SubProcessStateChild(this, position));
    anchoredChildren.arrange(this); // initially arrange the child elements
  }

  /**
   * Returns the workflow module name of the element.
   *
   * @return The module name.
   */
  public String getWorkflowModuleIdentifier() {
    // A fixed literal, independent of the class name. getStyleIdentifier returns the same string.
    return "ChoreographySubProcess";
  }

  @Override
  public String getStyleIdentifier() {
    return "ChoreographySubProcess";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString("BPD_ChoreographySubProcess");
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
   * Indicates if the element is expanded.
   *
   * @return True, if the element is expanded and false, if the element is collapsed.
   */
  public boolean isExpanded() {
    return expanded;
  }

  /**
   * Indicates if the element is collapsed.
   *
   * @return True, if the element is collapsed and false, if the element is expanded.
   */
  public boolean isCollapsed() {
    return !expanded;
  }

  public boolean isDefaultExpanded() {
    return true;
  }

  /**
   * Expands or collapses the element.
   *
   * @param expandedFlag The flag to set: true => expand the element, false => collapse the element.
   */
  public void setExpanded(boolean expandedFlag) {
    // Only stores the flag. Bounds and anchored children stay as they are until something calls
    // setBounds.
    this.expanded = expandedFlag;
  }

  /**
   * Returns the label of the element.
   *
   * @return The label of the element.
   */
  public ElementLabel getLabel() {
    // Returns the first ElementLabel among the anchored children. The constructors here add none,
    // so a label must be added later for this to find one.
    return (ElementLabel)anchoredChildren.getFirstChildOfClass(ElementLabel.class);
  }

  public ElementLabelLocation getLabelLocation() {
    return ElementLabelLocation.TOP;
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
   * Translates the element - a choreography sub-process has also child elements!
   *
   * @param x The translation of the x-axis.
   * @param y The translation of the y-axis.
   */
  public void translate(double x, double y) {
    // The element moves first and then its anchored children by the same delta, so their offsets
    // to the element stay unchanged.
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
    // Children are arranged after the base bounds change, so they are laid out against the new
    // rectangle, not the old one.
    super.setBounds(x, y, w, h);
    anchoredChildren.arrange(this); // re-arrange the child elements
  }

  /**
   * Returns the corresponding property sheet pane classes to edit the draw elements module specific data.
   *
   * @return The classes of the settings panes.
   */
  public Class[] getModuleSpecificPaneClasses() {
    return new Class[]{ChoreographySubProcessSettingsPane.class};
  }

  /**
   * Returns the module specific data object, which contains the module specific information.
   *
   * @return The module specific data object.
   */
  public BPMNChoreographySubProcess getModuleSpecificDataObject() {
    // Builds a new data object from this element on every call. Edits to it take effect only when
    // it is passed back to setModuleSpecificDataObject.
    return new BPMNChoreographySubProcess(this);
  }

  /**
   * Sets the module specific data object of the draw element.
   *
   * @param bpmnChoreographySubProcess The module specific data object.
   */
  public void setModuleSpecificDataObject(BPMNChoreographySubProcess bpmnChoreographySubProcess) {
    // Writes the settings into the draw element value rather than keeping the object.
    bpmnChoreographySubProcess.saveSettingsTo(getDrawElementValue());
  }

  /**
   * Determine the height of the bands that are placed at the bottom of choreography sub-process elements.
   *
   * @return The height of the bands at the bottom.
   */
  public int getBottomBandsHeight() {
    // Sums the band heights for the bottom participants. With none (null or empty), one band is
    // still counted. Example: three participants, one with multiplicity, give 3 × HEIGHT_OF_BAND +
    // HEIGHT_OF_MARKER.
    int bottomBandsHeight = 0;
    List<BPMNParticipant> bottomParticipants = getModuleSpecificDataObject().getParticipantsAtBottom();
    if (bottomParticipants == null || bottomParticipants.isEmpty()) {
      // the bottom band is always present
      bottomBandsHeight = BaseChoreographyElementRenderer.HEIGHT_OF_BAND;
    } else {
      // The order of iteration does not change the sum.
      for (int i = bottomParticipants.size() - 1; i >= 0; --i) { // iteration from bottom to top
        BPMNParticipant participant = bottomParticipants.get(i);
        bottomBandsHeight += BaseChoreographyElementRenderer.HEIGHT_OF_BAND;
        if (participant.existsParticipantMultiplicity()) {
          bottomBandsHeight += BaseChoreographyElementRenderer.HEIGHT_OF_MARKER;
        }
      }
    }

    return bottomBandsHeight;
  }

  /**
   * Indicates if a draw element is moveable only at the border, so it must also provide drag points.
   *
   * @return True, if the draw elements only the border is moveable; False, if the draw elements body can be used for
   *         moving.
   */
  public boolean isBorderOnlyDraggable() {
    // Always true: the body is not a drag handle, only the border is.
    return true;
  }

  /**
   * Clones this choreography sub-process and all the aggregations. This method also clones the anchored children.
   *
   * @return A deep cloned object instance of this choreography sub-process.
   */
  public Object clone() {
    // super.clone is followed by copies of each mutable style object, so the clone and the
    // original do not share colours or font.
    ChoreographySubProcess clone = (ChoreographySubProcess)super.clone();
    clone.changeableBackgroundColor = (ChangeableColor)changeableBackgroundColor.clone();
    clone.changeableBorderColor = (ChangeableColor)changeableBorderColor.clone();
    clone.changeableFont = (ChangeableFont)changeableFont.clone();
    // Anchored children are cloned with the new instance as their owner instead of being shared
    // with the original.
    clone.anchoredChildren = (AnchoredChildren)anchoredChildren.clone(clone);

    return clone;
  }
}
