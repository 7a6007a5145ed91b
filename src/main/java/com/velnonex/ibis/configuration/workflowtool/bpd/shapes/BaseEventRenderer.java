package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Graphics2D;
import java.util.Hashtable;

/**
 * T is the key that selects an event icon, as returned by getEventType.
 */
public abstract class BaseEventRenderer<T> extends BaseBPDDrawElementRenderer {

  protected Hashtable<T, String> triggerToFileName;
  protected Hashtable<T, SvgPainter> eventSVGs;

  protected BaseEventRenderer() {
    setFont(DEFAULT_FONT);

    this.triggerToFileName = new Hashtable<T, String>();
    this.eventSVGs = new Hashtable<T, SvgPainter>();

    // This is called from the constructor, before subclass field initialisers run. Overrides must
    // not depend on subclass instance fields.
    createSVGPainters();
  }

  /**
   * creates svg paiter depending on event types and trigger
   * via {@link #createSVGPainter(Object, String)} method
   */
  protected abstract void createSVGPainters();

  /**
   * Registering the same trigger again replaces both its file name and its painter.
   */
  protected void createSVGPainter(T eventTrigger, String svgFileName) {
    triggerToFileName.put(eventTrigger, svgFileName);
    eventSVGs.put(eventTrigger, BPDSvgUtil.createSvgPainter(svgFileName));
  }

  /**
   * is has to return the event type of the event to be
   * painted. depending on that type, the render method
   * {@link #paintDrawElement(java.awt.Graphics2D)} will
   * chosen the correct ovaling
   *
   * @return an event type, never null
   */
  protected abstract T getEventType();

  @Override
  public void paintDrawElement(Graphics2D g) {
    BaseEvent baseEventDrawElement = (BaseEvent)getDrawElement();

    // draw the icon for the event
    int width = (int)baseEventDrawElement.getWidth();
    int height = (int)baseEventDrawElement.getHeight();
    // The origin is shifted by the expansion margin and restored after painting.
    int originX = getExpansion();
    int originY = getExpansion();
    g.translate(originX, originY);

    T eventType = getEventType();
    SvgPainter svgPainter = eventSVGs.get(eventType);
    // An event type without a registered painter is drawn as a plain oval.
    if (svgPainter != null) {
      adjustStyle(svgPainter, baseEventDrawElement);
      svgPainter.paint(g, width, height);
    } else {
      g.drawOval(0, 0, width, height);
    }

    g.translate(-originX, -originY);
  }

  /**
   * can be overriden by subclasses to adjust attributes of the given svg painter according to
   * the styles set from the user at the given draw element. per default, nothing willl be adjusted.
   *
   * @param svgPainter - the painter to be configured
   * @param drawElement - the draw element from which the styles are to be read
   */
  protected void adjustStyle(SvgPainter svgPainter, DrawElement drawElement) {
    // per default, nothing will be adjusted
  }
}
