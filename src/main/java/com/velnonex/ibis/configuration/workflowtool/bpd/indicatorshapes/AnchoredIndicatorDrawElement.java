package com.velnonex.ibis.configuration.workflowtool.bpd.indicatorshapes;

import com.velnonex.ibis.configuration.workflowtool.designer.AnchoredDrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

/**
 * 
 * This interface defines an indicator shape that can be anchored to different parent DrawElements.
 *
 */
public interface AnchoredIndicatorDrawElement<T extends DrawElement> extends AnchoredDrawElement<T>{

  /**
   * The renderer paints active indicators on a filled background with a selection-coloured border.
   */
  public boolean isActive();

  public boolean isVisible();

  public void setVisible(boolean visible);

  /**
   * Image path for the SVG icon. If no painter is found for it, the renderer draws only an
   * outline.
   */
  public String getImageName();
}
