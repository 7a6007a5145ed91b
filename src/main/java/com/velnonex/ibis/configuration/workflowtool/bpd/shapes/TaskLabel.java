/*
 * A wrapping label preset with the default cached font, an empty 5-pixel border on all four sides
 * and text centred both horizontally and vertically.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TaskLabel extends IBISWrappingLabel {

  public TaskLabel() {
    super();
    setFont(FontsCache.getDefaultFont());
    setBorder(new EmptyBorder(5, 5, 5, 5));
    setHorizontalAlignment(SwingConstants.CENTER);
    setVerticalAlignment(SwingConstants.CENTER);
  }
  
}
