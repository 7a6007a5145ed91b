/*
 * Paints an anchored indicator: nothing when it is hidden, otherwise an optional highlight box
 * followed by its SVG icon, taken from a shared painter cache by image name. The drawn element
 * must be both an AnchoredIndicatorDrawElement and a RectangularDrawElement, or the casts fail.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.bpd.shapes.BPDSvgUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.baseshapes.RectangularDrawElement;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * 
 * Default renderer used by AnchoredIndicatorDrawElements.
 *
 */
public class AnchoredIndicatorDrawElementRenderer extends DefaultDrawElementRenderer {

  public AnchoredIndicatorDrawElementRenderer() {
    super(true);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    AnchoredIndicatorDrawElement<?> indicator = (AnchoredIndicatorDrawElement<?>)getDrawElement();
    if(!indicator.isVisible())
    {
      return;
    }

    double width = ((RectangularDrawElement)indicator).getWidth();
    double height = ((RectangularDrawElement)indicator).getHeight();

    // Drawing is shifted by the renderer's expansion on both axes so the icon starts at local 0,0.
    // The shift is undone at the end to restore the caller's transform.
    double originX = getExpansion();
    double originY = getExpansion();
    g.translate(originX, originY);

    Rectangle2D.Double border = new Rectangle2D.Double(0, 0, width, height);

    if(indicator.isActive())
    {
      g.setColor(Colors.INUIT_LIGHT_BEIGE);
      g.fill(border);
      g.setColor(Colors.workflowSelectionColor);
      g.draw(border);
    }

    SvgPainter svgPainter = BPDSvgUtil.getCachedSvgPainter(indicator.getImageName());
    if(svgPainter != null)
    {
      svgPainter.paint(g, width, height);
    }
    else
    {
      g.draw(border);
    }
    g.translate(-originX, -originY);
  }
}
