/*
 * Design-time container for an absolute layout described by an XML element. While a child is moved
 * or resized, the caller passes its bounds and a grid size; the panel snaps them down to the grid,
 * paints a dot grid and four guide lines, and returns the snapped rectangle. disableDesignMode
 * ends this and keeps the last snapped rectangle for getVisualRect. The element's width and height
 * attributes mark a visual area; everything to the right of or below it is shaded grey, and when
 * the element is not scrollable these attributes also fix the preferred size.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;

import org.dom4j.Element;

public class AbsoluteLayoutDesignPanel
    extends XulPanel
    implements XulGroup, XulAbsoluteLayout {

  /**
   * A non-null _lineRectangle means guides are drawn; disableDesignMode moves it into _lastRect.
   */
  private Rectangle _lineRectangle;
  private Rectangle _lastRect;
  private int _gridSize;
  private Color _gridColor;
  private Element _element;
  private int _visualWidth;
  private int _visualHeight;

  public AbsoluteLayoutDesignPanel(Element element) {
    super(element);
    _element = element;
    setBorder(BorderFactory.createEmptyBorder());
    String w = _element.attributeValue("width");
    String h = _element.attributeValue("height");
    // Width or height that fails to parse is ignored and stays 0, which paintComponent treats as
    // no limit.
    if (w != null) {
      try { _visualWidth = Integer.parseInt(w); }
      catch (Throwable _ex) { }
    }
    if (h != null) {
      try { _visualHeight = Integer.parseInt(h); }
      catch (Throwable _ex) { }
    }
  }

  public Rectangle setVisualLocation(Rectangle bounds, int gridSize) {
    _gridSize = gridSize;
    _gridColor = GfxUtil.changeBrightness(getBackground(),-25);
    _lineRectangle = (Rectangle)bounds.clone();
    // Integer division snaps toward zero: x 37 with grid 10 gives 30, while -7 gives 0. gridSize
    // must be positive, since 0 throws ArithmeticException.
    _lineRectangle.x = (bounds.x/_gridSize)*_gridSize;
    _lineRectangle.y = (bounds.y/_gridSize)*_gridSize;
    // paintImmediately repaints the whole panel at once, so the guides follow each call without
    // waiting for queued repaints.
    paintImmediately(getRec());
    return _lineRectangle;
  }

  public Rectangle setVisualSize(Rectangle bounds, int gridSize) {
    _gridSize = gridSize;
    _gridColor = GfxUtil.changeBrightness(getBackground(),-25);
    _lineRectangle = (Rectangle)bounds.clone();
    // Only the size snaps here and the position is left as passed: width 47 with grid 10 gives 40,
    // and any width below the grid gives 0.
    _lineRectangle.width = (bounds.width/_gridSize)*_gridSize;
    _lineRectangle.height = (bounds.height/_gridSize)*_gridSize;
    paintImmediately(getRec());
    return _lineRectangle;
  }

  public Rectangle getVisualRect() {
    // Null until disableDesignMode has run after a setVisualLocation or setVisualSize call.
    return _lastRect;
  }

  public Dimension getPreferredSize() {
    int x = 0; int y = 0;
    // Extent is the furthest right and bottom child edge: a child at x 10 with width 50 gives a
    // width of 60.
    for (Component c : getComponents()) {
      Rectangle r = c.getBounds();
      if (r.x+r.width > x) x = r.x+r.width;
      if (r.y+r.height > y) y = r.y+r.height;
    }
    // if width or height are set handle them
    Integer w = null; Integer h = null;
    // For scrollable elements the attributes are ignored and the preferred size always comes from
    // the children.
    if (_element.attributeValue("scrollable","false").equals("false")) {
      String width = _element.attributeValue("width");
      String height = _element.attributeValue("height");
      if (width != null) {
        try { w = Integer.parseInt(width); }
        catch (Throwable _ex) { }
      }
      if (height != null) {
        try { h = Integer.parseInt(height); }
        catch (Throwable _ex) { }
      }
    }
    return new Dimension((w!=null?w:x),(h!=null?h:y));
  }

  public void disableDesignMode() {
    _lastRect = _lineRectangle;
    _lineRectangle = null;
    paintImmediately(getRec());
  }

  private Rectangle getRec() {
    return new Rectangle(0,0,getWidth(),getHeight());
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (_lineRectangle != null) {
      Rectangle r = g.getClipBounds();
      int x;
      int y;
      int w = r.width;
      int h = r.height;
      // One-pixel dots every _gridSize pixels from 0,0 across the clip width and height.
      if (_gridSize > 0) {
        g.setColor(_gridColor);
        for (x = 0; x <= w; x += _gridSize) {
          for (y = 0; y <= h; y += _gridSize) {
            g.drawLine(x,y,x,y);
          }
        }
      }
      g.setColor(Color.gray);
      // Guides span the full clip size at the rectangle's four edges; the -1 puts the bottom and
      // right lines on the rectangle's last pixel row and column.
      g.drawLine(0,_lineRectangle.y,w,_lineRectangle.y);
      g.drawLine(0,_lineRectangle.y+_lineRectangle.height-1,w,_lineRectangle.y+_lineRectangle.height-1);
      g.drawLine(_lineRectangle.x,0,_lineRectangle.x,h);
      g.drawLine(_lineRectangle.x+_lineRectangle.width-1,0,_lineRectangle.x+_lineRectangle.width-1,h);
    }
    g.setColor(Color.gray);
    // Shading is painted after the guides, so neither the guides nor the grid show outside the
    // visual area.
    if (_visualWidth > 0) {
      g.fillRect(_visualWidth,0,getWidth(),getHeight());
    }
    if (_visualHeight > 0) {
      g.fillRect(0,_visualHeight,getWidth(),getHeight());
    }
  }
}
