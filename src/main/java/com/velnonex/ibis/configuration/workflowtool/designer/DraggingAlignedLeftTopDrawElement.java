package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Marker interface for draw elements which are aligned to the left top point.
 */
public interface DraggingAlignedLeftTopDrawElement extends DrawElement {

}
