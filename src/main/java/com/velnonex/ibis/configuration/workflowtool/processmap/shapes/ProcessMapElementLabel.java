/*
 * Wrapping label with the default cached font, text centred both horizontally and vertically, and
 * an empty border of 5 at the top, 10 at the left, 5 at the bottom and 5 at the right.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Default label for all draw elements of the process map.
 *
 */
public class ProcessMapElementLabel extends IBISWrappingLabel
{
  public ProcessMapElementLabel()
  {
    setFont(FontsCache.getDefaultFont());
    setBorder(new EmptyBorder(5, 10, 5, 5));
    setHorizontalAlignment(JLabel.CENTER);
    setVerticalAlignment(JLabel.CENTER);
  }
}
