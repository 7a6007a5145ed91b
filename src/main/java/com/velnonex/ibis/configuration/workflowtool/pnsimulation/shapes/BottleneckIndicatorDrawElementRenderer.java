/*
 * Paints the yellow warning SVG for a BottleneckIndicatorDrawElement, sized to the element, and
 * only while that element is activated.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class BottleneckIndicatorDrawElementRenderer extends DefaultDrawElementRenderer {
  private static final SvgPainter BOTTLENECK_RENDERER = SvgUtil.createSvgPainter("16x16/colored/message-type_warning-yellow_16.svg");

  public BottleneckIndicatorDrawElementRenderer() {
    super(false);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    // The cast assumes that this renderer is used only for bottleneck elements.
    BottleneckIndicatorDrawElement bottleneckIndicatorDrawElement = (BottleneckIndicatorDrawElement) getDrawElement();
    double x = getExpansion();
    double y = getExpansion();
    // The cast to int truncates the size; for example, a width of 20.7 paints at 20.
    double width = (int) bottleneckIndicatorDrawElement.getWidth();
    double height = (int) bottleneckIndicatorDrawElement.getHeight();

    if (bottleneckIndicatorDrawElement.isActivated()) {
      // The graphics are moved to the expansion offset and moved back afterwards, so later
      // painting is unaffected.
      g.translate(x, y);
      BOTTLENECK_RENDERER.paint(g, width, height);
      g.translate(-x, -y);
    }
  }
}
