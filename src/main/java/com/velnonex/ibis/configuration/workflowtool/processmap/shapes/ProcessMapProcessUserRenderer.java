/*
 * Paints a process user by drawing a shared SVG image at the element's size, after recolouring its
 * head, tie and shirt fills from the element's style.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class ProcessMapProcessUserRenderer extends BaseProcessMapDrawElementRenderer {

  /**
   * Static, so every renderer of this class shares one painter; the colours are therefore set
   * again by adjustStyle before each paint.
   */
  private static SvgPainter svgPainter = SvgUtil.createSvgPainter("36x36/colored/ProcessMap-tool_process-user_36.svg");

  @Override
  public void paintDrawElement(Graphics2D g) {
    ProcessMapProcessUser processUser = (ProcessMapProcessUser) getDrawElement();

    int drawElementWidth = ( int ) processUser.getWidth();
    int drawElementHeight = ( int ) processUser.getHeight();

    int originX = getExpansion();
    int originY = getExpansion();
    // Moves the origin by the expansion before drawing and back by the same amount afterwards, so
    // the caller's transform is left as it was.
    g.translate(originX, originY);
    adjustStyle(svgPainter, processUser);
    svgPainter.paint(g, drawElementWidth, drawElementHeight);
    g.translate(-originX, -originY);
  }

  protected void adjustStyle(SvgPainter svgPainter, ProcessMapProcessUser processGroup) {
    ChangeableProcessUserStyle style = processGroup.getStyle();
    // Sets fill colours on the parts named head, tie and shirt in the SVG, each resolved against
    // the draw surface for this element.
    svgPainter.setFillColor("head", style.getHeadColor().getColor(getDrawSurface(), processGroup));
    svgPainter.setFillColor("tie", style.getTieColor().getColor(getDrawSurface(), processGroup));
    svgPainter.setFillColor("shirt", style.getShirtColor().getColor(getDrawSurface(), processGroup));
  }
}
