package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.CompoundDrawElement;

/**
 * A Resource Link belongs to a DrawElement that contains
 * various resource links.
 * 
 */
public interface ResourceLinkParentDrawElement extends CompoundDrawElement
{

}
