/*
 * Paints a process as a filled rectangle with a border and a second vertical line just inside the
 * left edge, and supplies one reused label component for the process text.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Stroke;

public class ProcessMapProcessRenderer extends BaseProcessMapDrawElementRenderer {

  private ProcessMapElementLabel reusedComponent = null;
  private Stroke borderStroke = new BasicStroke(1.5f);

  /**
   * The wider left margin keeps the label text to the right of the inner vertical line drawn in
   * paintDrawElement.
   */
  private final int leftMargin = 6;
  private final int defaultMargin = 2;

  public ProcessMapProcessRenderer() {
    reusedComponent = new ProcessMapElementLabel();
  }

  @Override
  public Component getUserComponent() {
    // Returns null when no label text is set; otherwise the one reused label is given the process
    // font, font colour, text and margins.
    String label = getLabel();
    if (StringUtil.isSet(label)) {
      ProcessMapProcess process = (ProcessMapProcess) getDrawElement();

      reusedComponent.setFont(FontsCache.getFont(process.getChangeableFont()));
      reusedComponent.setForeground(process.getChangeableFont().getColor());
      reusedComponent.setText(label);

      reusedComponent.setMargin(new Insets(defaultMargin, leftMargin, defaultMargin, defaultMargin));
      return reusedComponent;
    }

    return null;
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    ProcessMapProcess process = (ProcessMapProcess) getDrawElement();
    Rectangle bounds = new Rectangle(getExpansion(), getExpansion(), ( int ) process.getWidth(),
            ( int ) process.getHeight());

    Stroke oldStroke = g.getStroke();
    
    g.setColor(process.getChangeableBackgroundColor().getColor(getDrawSurface(), process));
    g.fill(bounds);
    g.setStroke(borderStroke);
    g.setColor(process.getChangeableBorderColor().getColor(getDrawSurface(), process));
    g.drawLine(bounds.x + 8, bounds.y + 1, bounds.x + 8, bounds.y + bounds.height - 1);
    g.draw(bounds);
    // Restores the stroke saved before painting so later drawing is not affected.
    g.setStroke(oldStroke);
  }
}
