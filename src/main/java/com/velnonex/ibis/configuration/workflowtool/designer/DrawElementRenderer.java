package com.velnonex.ibis.configuration.workflowtool.designer;

import java.awt.Component;
import java.awt.geom.Rectangle2D;

/**
 * Draw element representations are used for listings, trees, etc. in velnoNex: This
 * is a common interface for component(s) that are used for rendering {@link DrawElement}s.
 *
 */
public interface DrawElementRenderer {

  /**
   * No rendering hints.
   */
  public static final int RENDERING_HINT_NONE = 0;

  /**
   * The {@link DrawElement} must be highlighted.
   */
  public static final int RENDERING_HINT_SELECTION_BORDER = 1;

  /**
   * The mouse hovers the drawelement and the link should be shown.
   */
  public static final int RENDERING_HINT_HOVER_BORDER = 2;

  /**
   * Setup the context for the component(s) to render the selected draw element.
   * This should not be changed in order to render multiple elements, but this
   * method should be called if the context really changed.
   *
   * @param drawSurface The drawsurface where the element is drawn really.
   * @param drawElement The element to render.
   */
  public void setContext(final DrawSurface drawSurface, final DrawElement drawElement);

  /**
   * Get the rendered component with the correct sizes and content.
   *
   * @param renderingHint One fo the hints stated by the interface.
   * @return The component to render the draw element
   */
  public Component getRendererComponent(int renderingHint);

  /**
   * Calculates the bounds of the draw element to be rendered.
   *
   * @param uncorrectedDrawElementBounds The bounds as calculated according to the modeled
   * size of the draw element. In some cases this should be corrected.
   * @return The correct bounds.
   * Null should never happen and will result in a rendering exception!
   */
  public Rectangle2D getDecoratedBounds(final Rectangle2D uncorrectedDrawElementBounds);

}
