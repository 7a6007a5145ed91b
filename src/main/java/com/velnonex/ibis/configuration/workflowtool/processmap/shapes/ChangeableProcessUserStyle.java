/*
 * Holds the three changeable colors of a user figure, for head, tie and shirt, each starting from
 * the default passed to the constructor. clone gives the copy its own three ChangeableColor
 * objects.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;

import java.awt.Color;

public class ChangeableProcessUserStyle implements Cloneable
{
  private ChangeableColor headColor;

  private ChangeableColor tieColor;

  private ChangeableColor shirtColor;

  public ChangeableProcessUserStyle(final Color defaultHeadColor, final Color defaultTieColor, final Color defaultShirtColor)
  {
    headColor = new ChangeableColor(defaultHeadColor);
    tieColor = new ChangeableColor(defaultTieColor);
    shirtColor = new ChangeableColor(defaultShirtColor);
  }

  public ChangeableColor getHeadColor()
  {
    return headColor;
  }

  public ChangeableColor getTieColor()
  {
    return tieColor;
  }

  public ChangeableColor getShirtColor()
  {
    return shirtColor;
  }

  @Override
  public Object clone()
  {
    ChangeableProcessUserStyle clone = null;
    try
    {
      // Object.clone succeeds because the class implements Cloneable; it copies only references,
      // so each color is cloned next to keep edits on the copy away from the original.
      clone = (ChangeableProcessUserStyle) super.clone();
      clone.headColor = (ChangeableColor) headColor.clone();
      clone.tieColor = (ChangeableColor) tieColor.clone();
      clone.shirtColor = (ChangeableColor) shirtColor.clone();
    }
    catch (final CloneNotSupportedException cnse)
    {
    }
    return clone;
  }
}
