/*
 * Paints a text annotation as a filled rectangle with an open bracket on its left side, and then
 * paints its label on top. paintComponent runs the base painting first, then the label, then
 * ExternalDocumentPainter. Because of this order, anything the external painter draws sits above
 * the text.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

public class TextAnnotationRenderer
  extends BaseBPDDrawElementRenderer
{

  /**
   * The same label is reused and restyled on every getUserComponent call.
   */
  private TextAnnotationLabel reusedComponent = null;

  private final int defaultMargin = 5;

  public TextAnnotationRenderer()
  {
    reusedComponent = new TextAnnotationLabel();
  }

  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    paintUserComponent(g);
    ExternalDocumentPainter.paint(g, getDrawElement(), this);
  }

  public void paintDrawElement(Graphics2D g)
  {
    TextAnnotation drawElement = (TextAnnotation) getDrawElement();
    int w = (int) drawElement.getWidth();
    int h = (int) drawElement.getHeight();

    int x0 = getExpansion();
    int y0 = getExpansion();

    // Shifting by the expansion puts the shape's corner at (0,0); the shift is undone at the end
    // so the caller's origin is unchanged.
    g.translate(x0, y0);

    g.setColor(drawElement.getChangeableBackgroundColor().getColor());
    g.fillRect(0, 0, w, h);

    g.setColor(drawElement.getChangeableBorderColor().getColor());

    // The border is a bracket: the full left edge plus 30-pixel stubs along the top and bottom,
    // leaving the right side open.
    g.drawLine(0, 0, 30, 0);
    g.drawLine(0, 0, 0, h);
    g.drawLine(0, h, 30, h);

    g.translate(-x0, -y0);
  }

  public Component getUserComponent()
  {
    String label = getLabel();
    if (StringUtil.isSet(label))
    {
      TextAnnotation drawElement = (TextAnnotation) getDrawElement();

      reusedComponent.setFont(FontsCache.getFont(drawElement.getChangeableFont()));
      reusedComponent.setForeground(drawElement.getChangeableFont().getColor());
      reusedComponent.setText(label);
      // Insets of 5 at the top and left, 0 at the bottom, and -8 on the right let wrapped text run
      // 8 pixels past the right padding.
      reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin, 0, -defaultMargin - 3));
      return reusedComponent;
    }
    return null;
  }
}
