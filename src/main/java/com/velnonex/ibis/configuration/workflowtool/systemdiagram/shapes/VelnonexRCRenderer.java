/*
 * VelnonexRCRenderer paints a VelnonexRC by scaling one shared SVG painter to the element's width
 * and height, offset by the renderer's expansion.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

public class VelnonexRCRenderer extends BaseSystemDiagramDrawElementRenderer {
   /**
    * Despite its name, isPainter here holds the RC image painter; it is static and shared by every
    * renderer instance.
    */
   private static final SvgPainter isPainter = SvgUtil.createSvgPainter("22x22/colored/system-diagram-tool_inubitrc_22.svg");

   public VelnonexRCRenderer() {
      super();
   }

   public void paintDrawElement(Graphics2D g) {
      VelnonexRC rc = (VelnonexRC) getDrawElement();
      int drawElementWidth = (int) rc.getWidth();
      int drawElementHeight = (int) rc.getHeight();
      int originX = getExpansion();
      int originY = getExpansion();
      // The translation is undone after painting, so later drawing on g uses unshifted
      // coordinates.
      g.translate(originX, originY);
      isPainter.paint(g, drawElementWidth, drawElementHeight);
      g.translate(-originX, -originY);
   }
}
