/*
 * Paints the BPM rule indicator with one SVG icon shared by every renderer. It draws only when the
 * indicator is visible on the current surface, its parent is a HoverableDrawElement, and the
 * parent's value either holds a rule link or the parent supports one and is hovered. When the
 * rendering hint is 1 it adds a selection outline around the icon.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.bpd.BpmRuleLink;
import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;
import com.velnonex.ibis.configuration.workflowtool.designer.HoverableDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;

public class BpmRuleIndicatorRenderer extends DefaultDrawElementRenderer {

  /**
   * Static, so the icon is loaded once when the class is initialised and shared by every renderer.
   */
  private static final SvgPainter svgPainter = SvgUtil.createSvgPainter("13x13/colored/modeling-area_business-rule_13.svg");

  @Override
  public void setContext(DrawSurface drawSurface, DrawElement drawElement) {
    super.setContext(drawSurface, drawElement);
  }

  public BpmRuleIndicatorRenderer() {
    super(true);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    BpmRuleIndicator bpmRuleIndicator = (BpmRuleIndicator) getDrawElement();

    //check if indicator should be displayed
    if (bpmRuleIndicator.isVisible(getDrawSurface())) {
      CompoundDrawElement bpmRuleIndicatorParent = bpmRuleIndicator.getParent();
      if (bpmRuleIndicatorParent instanceof HoverableDrawElement) {
        int drawElementWidth = (int) bpmRuleIndicator.getWidth();
        int drawElementHeight = (int) bpmRuleIndicator.getHeight();
        // Centres the element in the renderer's area: a width of 17 and an element width of 13
        // give x 2.
        int x = (getWidth() - drawElementWidth) / 2;
        int y = (getHeight() - drawElementHeight) / 2;

        // The parent's value is cast to BPDDrawElementValue; a null value draws nothing.
        BPDDrawElementValue bpdDrawElementValue = (BPDDrawElementValue) bpmRuleIndicatorParent.getDrawElementValue();
        if (bpdDrawElementValue != null &&
                (BpmRuleLink.existsIn(bpdDrawElementValue) ||
                (BpmRuleLink.canBeUsedFor(bpmRuleIndicatorParent) && ((HoverableDrawElement) bpmRuleIndicatorParent).isHovered()))) {
          //draw indicator if parent has link to bpm rule or if mouse is hovering and parent supports bpm rule links
          int originX = getExpansion();
          int originY = getExpansion();
          g.translate(originX, originY);
          svgPainter.paint(g, drawElementWidth, drawElementHeight);
          g.translate(-originX, -originY);

          // rendering hint 1 marks a selected element
          Color paintColor = getRenderingHint() == 1 ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;
          // The outline is drawn only for the selection colour; the check compares the colour
          // objects by reference.
          if (paintColor != Colors.workflowGeneralColor) {
            g.setColor(paintColor);
            g.drawOval(x, y, drawElementWidth, drawElementHeight);
          }
        }
      }
    }
  }
}
