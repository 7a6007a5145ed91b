/*
 * Process group variant shown as a downward arrow, with its own background and border colors that
 * override the group's getters. It reports "ProcessMapArrowDown" as both its workflow module and
 * style identifier and takes its tooltip from a language string. Each constructor first runs the
 * matching group constructor and then sets red (250, 0, 0) as the background and dark red (102, 0,
 * 0) as the border. clone copies both colors so the copy can be restyled on its own.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.utils.workflow.StyleSheet;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;

/**
 * The process map arrow down shape which overrides from the process group.
 *
 */
public class ProcessMapArrowDown extends ProcessMapProcessGroup
{
  /**
   * Resource key passed to BasePanel.getLangString for the tooltip text.
   */
  public static final String ARROW_DOWN_TOOLTIP = "ProcessMap.ArrowDown.Tooltip";

  /**
   * Per-instance colors returned by the overridden getters; ProcessMapArrowDownRenderer reads them
   * to fill and outline the arrow.
   */
  private ChangeableColor changeableBackgroundColor;
  private ChangeableColor changeableBorderColor;

  public ProcessMapArrowDown(final Point position)
  {
    super(position);
    // The same two defaults are repeated in each of the four constructors, so changing the default
    // color means editing all of them.
    this.changeableBackgroundColor = new ChangeableColor(new Color(250, 0, 0));
    this.changeableBorderColor = new ChangeableColor(new Color(102, 0, 0));
  }

  public ProcessMapArrowDown(final StyleSheet styleSheet)
  {
    super(styleSheet);
    this.changeableBackgroundColor = new ChangeableColor(new Color(250, 0, 0));
    this.changeableBorderColor = new ChangeableColor(new Color(102, 0, 0));
  }

  public ProcessMapArrowDown(final Point position, final Dimension dimension)
  {
    super(position, dimension);
    this.changeableBackgroundColor = new ChangeableColor(new Color(250, 0, 0));
    this.changeableBorderColor = new ChangeableColor(new Color(102, 0, 0));
  }

  public ProcessMapArrowDown(final Point position, final double width, final double height)
  {
    super(position, width, height);
    this.changeableBackgroundColor = new ChangeableColor(new Color(250, 0, 0));
    this.changeableBorderColor = new ChangeableColor(new Color(102, 0, 0));
  }

  @Override
  public String getWorkflowModuleIdentifier()
  {
    return "ProcessMapArrowDown";
  }

  @Override
  public String getStyleIdentifier()
  {
    return "ProcessMapArrowDown";
  }

  @Override
  public String getTooltipCaption()
  {
    return BasePanel.getLangString(ARROW_DOWN_TOOLTIP);
  }

  @Override
  public ChangeableColor getChangeableBackgroundColor()
  {
    return changeableBackgroundColor;
  }

  @Override
  public ChangeableColor getChangeableBorderColor()
  {
    return changeableBorderColor;
  }

  @Override
  public Object clone()
  {
    final ProcessMapArrowDown processGroup = (ProcessMapArrowDown) super.clone();
    // super.clone leaves both fields pointing at this element's colors; replacing them with clones
    // means a color change on the copy leaves the original as it was.
    processGroup.changeableBackgroundColor = (ChangeableColor) getChangeableBackgroundColor().clone();
    processGroup.changeableBorderColor = (ChangeableColor) getChangeableBorderColor().clone();
    return processGroup;
  }
}
