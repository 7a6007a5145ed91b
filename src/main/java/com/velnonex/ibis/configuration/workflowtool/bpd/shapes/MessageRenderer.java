/*
 * Paints a Message from a cached SVG icon, with the body colored from the message's style and BPMN
 * settings. Before the bounds are reported, a snapped message is re-centered on its point along
 * the connection line.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.artifacts.BPMNMessage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class MessageRenderer extends BaseBPDDrawElementRenderer {

  /**
   * Holds the last center that was computed; it is passed back to getCenter as the reference
   * point.
   */
  private Point2D reusableLabelCenter;

  public MessageRenderer() {
    setFont(DEFAULT_FONT);
  }

  /**
   * Has a side effect: setBounds moves the message, and Message.setBounds then rearranges its
   * anchored children. For example, a center at (100, 50) with a size of 26 by 20 gives bounds
   * starting at (87, 40).
   */
  @Override
  public Rectangle2D getDecoratedBounds(Rectangle2D rectangleBounds) {
    Message message = (Message) getDrawElement();
    // change bounding rect of message to match connectionline center position
    // so text will not be cut off by parent element
    if(message.isSnappedToConnectionLine()) {
      Rectangle2D rcBounds = message.getBounds2D(rectangleBounds);
      reusableLabelCenter = message.getCenter(reusableLabelCenter);

      double newWidth = rcBounds.getWidth();
      double newHeight = rcBounds.getHeight();

      // position message around center point of connection line
      double newX = reusableLabelCenter.getX() - newWidth/2;
      double newY = reusableLabelCenter.getY() - newHeight/2;

      message.setBounds(newX, newY, newWidth, newHeight);
    }
    return super.getDecoratedBounds(rectangleBounds);
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    Message message = (Message) getDrawElement();
    BPMNMessage bpmnMessage = message.getModuleSpecificDataObject();

    int width = (int) message.getWidth();
    int height = (int) message.getHeight();
    // The icon is drawn offset by the expansion on both axes, and the translation is reversed
    // after painting so the graphics transform is restored.
    int originX = getExpansion();
    int originY = getExpansion();

    g.translate(originX, originY);
    SvgPainter messagePainter = BPDSvgUtil.getCachedSvgPainter("22x22/colored/legacy/message.svg");
    if (messagePainter != null) {
      adjustStyle(messagePainter, message, bpmnMessage);
      messagePainter.paint(g, width, height);
    } else {
      // fallback if svg file could not be loaded
      g.drawRect(0,0,width,height);
    }
    g.translate(-originX, -originY);
  }

  protected void adjustStyle(SvgPainter svgPainter, Message message, BPMNMessage bpmnMessage) {
    Color backgroundColor = message.getChangeableBackgroundColor().getColor(getDrawSurface(), message);
    // slightly darken background for non-initiating messages
    if (bpmnMessage.isInitiating()) {
      svgPainter.setFillColor("body", backgroundColor);
    }
    else {
      svgPainter.setFillColor("body", backgroundColor.darker());
    }
    Color borderColor = message.getChangeableBorderColor().getColor();
    svgPainter.setBorderColor("body", borderColor);
  }
}
