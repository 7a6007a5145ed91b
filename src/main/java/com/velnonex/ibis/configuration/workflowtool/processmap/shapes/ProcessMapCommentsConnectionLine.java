/*
 * Connection line of the Comments type that can end on another connection line at a percentage
 * along that line. The constructor fixes the line type and the arrow types for both ends. Both
 * percentages start at 50, and any value set outside 0 to 100 resets to 50. Shaping is allowed
 * only while neither end is attached to a connection line.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.ConnectableWithOtherConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.TooltipCaptionSupport;
import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;
import com.velnonex.ibis.configuration.workflowtool.processmap.ProcessMapConnectionLineType;

/**
 * A special process map connection line for the comments type.
 *
 */
public class ProcessMapCommentsConnectionLine extends BaseProcessMapConnectionLine implements TooltipCaptionSupport,
ConnectableWithOtherConnectionLine
{

  /** percent on the first source connection line for diagonal connection lines */
  private double percentOnSourceConnectionLine = 50;

  /** percent on the first target connection line for diagonal connection lines */
  private double percentOnTargetConnectionLine = 50;

  public ProcessMapCommentsConnectionLine(final DrawElement source, final DrawElement target)
  {
    super(ProcessMapConnectionLineType.Comments, source, target);
    // The line type and both arrow types are fixed here once; they are not taken from the type
    // passed to the base constructor.
    setLineType(6);
    setSourceArrowType(0);
    setTargetArrowType(0);
  }

  @Override
  public boolean isShapeable()
  {
    // shaping is only allowed when neither end is attached to another connection line
    return !(this.source instanceof ConnectionLine) && !(this.target instanceof ConnectionLine);
  }

  @Override
  public double getPercentOnSourceConnectionLine()
  {
    return percentOnSourceConnectionLine;
  }

  @Override
  public void setPercentOnSourceConnectionLine(final double percentOnSourceConnectionLine)
  {
    // Out-of-range values reset to 50 rather than to the nearest bound: 120 gives 50, not 100,
    // while 0 and 100 are kept.
    if ((percentOnSourceConnectionLine < 0) || (percentOnSourceConnectionLine > 100.0))
    {
      this.percentOnSourceConnectionLine = 50;
    }
    else
    {
      this.percentOnSourceConnectionLine = percentOnSourceConnectionLine;
    }
  }

  @Override
  public double getPercentOnTargetConnectionLine()
  {
    return percentOnTargetConnectionLine;
  }

  @Override
  public void setPercentOnTargetConnectionLine(final double percentOnTargetConnectionLine)
  {
    // Same rule as the source side: values outside 0 to 100, such as -5, reset to 50.
    if ((percentOnTargetConnectionLine < 0) || (percentOnTargetConnectionLine > 100.0))
    {
      this.percentOnTargetConnectionLine = 50;
    }
    else
    {
      this.percentOnTargetConnectionLine = percentOnTargetConnectionLine;
    }
  }

  @Override
  public Object clone()
  {
    // Adds nothing beyond the base clone, which already gives the copy its own anchored children.
    final ProcessMapCommentsConnectionLine clone = (ProcessMapCommentsConnectionLine) super.clone();
    return clone;
  }
}
