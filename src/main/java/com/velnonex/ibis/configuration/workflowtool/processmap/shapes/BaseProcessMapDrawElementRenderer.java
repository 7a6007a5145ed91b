/*
 * Paints a process map element in three layers: the default renderer painting, then the user
 * component, then ExternalDocumentPainter for the drawn element. Each later layer is drawn over
 * the earlier ones.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Graphics;

public class BaseProcessMapDrawElementRenderer extends DefaultDrawElementRenderer
{

  public BaseProcessMapDrawElementRenderer()
  {
    super();
  }

  public BaseProcessMapDrawElementRenderer(final boolean useCustomSelectionBorder)
  {
    super(useCustomSelectionBorder);
  }

  @Override
  public void paintComponent(final Graphics g)
  {
    super.paintComponent(g);
    paintUserComponent(g);
    ExternalDocumentPainter.paint(g, getDrawElement(), this);
  }
}
