/*
 * A wrapping label for annotation text, set up with the default font, a 5-pixel empty border, and
 * text aligned to the top left.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class TextAnnotationLabel
  extends IBISWrappingLabel
{
  public TextAnnotationLabel()
  {
    super();
    setFont(FontsCache.getDefaultFont());
    setBorder(new EmptyBorder(5, 5, 5, 5));
    setHorizontalAlignment(SwingConstants.LEFT);
    setVerticalAlignment(SwingConstants.TOP);
  }

}
