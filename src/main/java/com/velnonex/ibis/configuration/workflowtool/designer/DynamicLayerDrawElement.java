package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Marker for {@link DrawElement}s whose layer is handled dynamically.
 *
 */
public interface DynamicLayerDrawElement extends DrawElement {
  // marker interface
}
