/*
 * Paints a process group as a chevron: a band whose right end comes to a point and whose left end
 * has a notch of the same depth. When label text is set, one reused label component shows it,
 * sized to lie between the notch and the point. Fill and border colours come from the group's
 * changeable colours, resolved against the draw surface.
 */
package com.velnonex.ibis.configuration.workflowtool.processmap.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class ProcessMapProcessGroupRenderer extends BaseProcessMapDrawElementRenderer {

  private ProcessMapElementLabel reusedComponent = null;
  private Stroke borderStroke = new BasicStroke(1.5f);
  
  /**
   * Depth in pixels of the right point and the left notch; the label is kept this far clear of
   * each side.
   */
  private int arrowWidth = 10;
  private final int defaultMargin = 2;

  public ProcessMapProcessGroupRenderer() {
    reusedComponent = new ProcessMapElementLabel();
    // Sets the inherited user component alignment to Bottom for group labels.
    userComponentAlignment = DefaultDrawElementRenderer.UserComponentAlignment.Bottom;
  }

  @Override
  public Component getUserComponent() {
    // With no label text set, this returns null and no component is shown. Otherwise the single
    // reused label is refreshed on every call with the group's font, font colour and text, and an
    // equal margin of 2 on each side.
    String label = getLabel();
    if (StringUtil.isSet(label)) {
      ProcessMapProcessGroup processMapProcessGroup = (ProcessMapProcessGroup) getDrawElement();
      reusedComponent.setFont(FontsCache.getFont(processMapProcessGroup.getChangeableFont()));
      reusedComponent.setForeground(processMapProcessGroup.getChangeableFont().getColor());
      reusedComponent.setText(label);
      reusedComponent.setMargin(new Insets(defaultMargin, defaultMargin, defaultMargin, defaultMargin));
      return reusedComponent;
    }

    return null;
  }

  @Override
  protected Component updateUserComponentBounds(Component userComponent) {
    if (userComponent != null) {
      // Insets the label by the expansion on every side, plus the arrow depth on the left and
      // right. Example: a 200 by 60 renderer with expansion 4 gives bounds 14, 4, 172, 52.
      int expansion = getExpansion();
      int uc_x = expansion + arrowWidth;
      int uc_y = expansion;
      int uc_width = getWidth() - 2 * expansion - 2 * arrowWidth;
      int uc_height = getHeight() - 2 * expansion;
      userComponent.setBounds(uc_x, uc_y, uc_width, uc_height);
    }
    return userComponent;
  }

  @Override
  public void paintDrawElement(Graphics2D g) {
    ProcessMapProcessGroup processGroup = (ProcessMapProcessGroup) getDrawElement();
    ExtBounds bounds = new ExtBounds(getExpansion(), getExpansion(), ( int ) processGroup.getWidth(),
            ( int ) processGroup.getHeight());

    // Saves the current stroke so it can be restored at the end; without that, later painting
    // would use the thicker border stroke.
    Stroke oldStroke = g.getStroke();
    GeneralPath shape = new GeneralPath();
    // The top edge stops arrowWidth short of the right side, the point sits at the right middle,
    // the bottom edge runs back to the left corner, and the left edge bends arrowWidth inward to
    // the middle before the path closes.
    shape.moveTo(bounds.x, bounds.y);
    shape.lineTo(bounds.right - arrowWidth, bounds.y);
    shape.lineTo(bounds.right, bounds.centerY);
    shape.lineTo(bounds.right - arrowWidth, bounds.bottom);
    shape.lineTo(bounds.x, bounds.bottom);
    shape.lineTo(bounds.x + arrowWidth, bounds.centerY);
    shape.closePath();

    g.setColor(processGroup.getChangeableBackgroundColor().getColor(getDrawSurface(), processGroup));
    // The fill is painted before the border so the border lies on top.
    g.fill(shape);

    g.setStroke(borderStroke);
    g.setColor(processGroup.getChangeableBorderColor().getColor(getDrawSurface(), processGroup));
    g.draw(shape);
    g.setStroke(oldStroke);
  }
}
