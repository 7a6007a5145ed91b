package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Use this interface if a certain DrawElement should not always be visible
 * on a certain DrawSurface.
 */
public interface VisibilityDrawElement extends DrawElement {
    
  /**
   * Decides per surface whether this element is drawn there.
   */
  public boolean isVisible(DrawSurface surface);

}
