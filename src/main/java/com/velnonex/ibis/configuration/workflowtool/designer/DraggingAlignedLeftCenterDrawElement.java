package com.velnonex.ibis.configuration.workflowtool.designer;

/**
 * Marker interface for draw elements which are aligned to the left center.
 */
public interface DraggingAlignedLeftCenterDrawElement extends DrawElement {

}
