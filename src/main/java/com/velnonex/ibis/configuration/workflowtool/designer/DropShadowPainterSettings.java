/*
 * Supplies fixed drop-shadow settings: one dark gray color, no offset, and a size and opacity per
 * element. Null elements and elements not drawn with a drop shadow are skipped.
 */
package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.generalshapes.ConnectionLine;

import java.awt.Color;

/**
 * Settings for default drop shadows.
 * TODO maybe implement some settings...
 *
 */
public class DropShadowPainterSettings implements ShadowPainterSettings {

  private static Color SHADOW_COLOR = new Color(0x333333);

  @Override
  public Color getColor() {
    return SHADOW_COLOR;
  }

  @Override
  public boolean skipDrawElement(final DrawElement drawElement) {
    return drawElement == null || !drawElement.drawWithDropShadow();
  }

  @Override
  public int getShadowSize(final DrawElement drawElement) {
    // Connection lines get a smaller, fainter shadow: size 2 at 0.2 opacity, against 4 at 0.35 for
    // other elements.
    if (drawElement instanceof ConnectionLine) {
      return 2;
    }
    return 4;
  }

  @Override
  public float getShadowOpacity(final DrawElement drawElement) {
    if (drawElement instanceof ConnectionLine) {
      return 0.2f;
    }
    return 0.35f;
  }

  @Override
  public int getShadowDeltaX() {
    // Both deltas are zero, so the shadow is not shifted on either axis.
    return 0;
  }

  @Override
  public int getShadowDeltaY() {
    return 0;
  }

}
