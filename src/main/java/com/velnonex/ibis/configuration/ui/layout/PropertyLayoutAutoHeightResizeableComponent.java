package com.velnonex.ibis.configuration.ui.layout;

/**
 * marker interface for components whose current height, once set, is kept by {@link PropertyLayout}
 * instead of their preferred height.
 *
 */
public interface PropertyLayoutAutoHeightResizeableComponent {

}
