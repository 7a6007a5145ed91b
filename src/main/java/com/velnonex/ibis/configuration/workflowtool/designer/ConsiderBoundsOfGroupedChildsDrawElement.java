package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;

/**
 * 
 * Marker for grouping draw elements with a changeable size, whose
 * bounds take their grouped child elements into account.
 * 
 */
public interface ConsiderBoundsOfGroupedChildsDrawElement extends GroupedDrawElement, ChangeableSizeElement {

}
