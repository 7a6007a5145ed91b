/*
 * A process group variant with its own tooltip key, identifiers and starting colours. Size
 * handling, font, children, movement and the rest of its behaviour come from
 * ProcessMapProcessGroup.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

public class ProcessMapRoundRectangle extends ProcessMapProcessGroup {
  public static final String ROUND_RECTANGLE_TOOLTIP = "ProcessMap.RoundRectangle.Tooltip";

  /**
   * These fields hide the parent's colour fields. The overridden getters below return them, so any
   * code that reads colours through the getters gets these values.
   */
  private ChangeableColor changeableBackgroundColor = new ChangeableColor(new Color(115, 140, 180));
  private ChangeableColor changeableBorderColor = new ChangeableColor(new Color(40, 54, 76));

  public ProcessMapRoundRectangle(Point position) {
    super(position);
  }

  public ProcessMapRoundRectangle(StyleSheet styleSheet) {
    super(styleSheet);
  }

  public ProcessMapRoundRectangle(Point position, Dimension dimension) {
    super(position, dimension);
  }

  public ProcessMapRoundRectangle(Point position, double w, double h) {
    super(position, w, h);
  }

  @Override
  public String getWorkflowModuleIdentifier() {
    return "ProcessMapRoundRectangle";
  }

  @Override
  public String getStyleIdentifier() {
    return "ProcessMapRoundRectangle";
  }

  @Override
  public String getTooltipCaption() {
    return BasePanel.getLangString(ROUND_RECTANGLE_TOOLTIP);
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
  public Object clone() {
    // The parent's clone has already copied the colours through the overridden getters. These
    // lines give the copy's own subclass fields separate copies too, so no colour object is shared
    // with the original.
    ProcessMapRoundRectangle clone = (ProcessMapRoundRectangle) super.clone();
    clone.changeableBackgroundColor = (ChangeableColor) getChangeableBackgroundColor().clone();
    clone.changeableBorderColor = (ChangeableColor) getChangeableBorderColor().clone();
    return clone;
  }
}
