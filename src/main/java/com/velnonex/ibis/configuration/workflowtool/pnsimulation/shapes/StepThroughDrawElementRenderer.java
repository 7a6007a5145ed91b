/*
 * Paints the step-through SVG icon at the expansion offset, and draws a border in the selection
 * color around it when the rendering hint is 1. Elements of any other type are left unpainted.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

public class StepThroughDrawElementRenderer extends DefaultDrawElementRenderer {
  private static final SvgPainter STEP_THROUGH_RENDERER = SvgUtil.createSvgPainter("16x16/colored/modeling-area_step-through_16.svg");

  public StepThroughDrawElementRenderer() {
    // Unlike the bottleneck renderer, this one passes true to the base constructor.
    super(true);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    // Any other element type paints nothing.
    if (getDrawElement() instanceof StepThroughDrawElement) {
      double x = getExpansion();
      double y = getExpansion();
      // The size comes from the SVG itself, not from the element, so the icon does not follow the
      // element's bounds.
      double width = STEP_THROUGH_RENDERER.getWidth();
      double height = STEP_THROUGH_RENDERER.getHeight();

      g.translate(x, y);
      STEP_THROUGH_RENDERER.paint(g, width, height);
      g.translate(-x, -y);

      // rendering hint 1 marks the element as selected
      Color paintColor = getRenderingHint() == 1 ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;

      // The border is drawn only when the hint selects the selection color and that color differs
      // from the general color.
      if (!Objects.equals(paintColor, Colors.workflowGeneralColor)) {

        // The step-through-icon gets a draw-border to indicate its selection
        g.setColor(paintColor);
        Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width, height);
        g.draw(rect);
      }
    }
  }

}
