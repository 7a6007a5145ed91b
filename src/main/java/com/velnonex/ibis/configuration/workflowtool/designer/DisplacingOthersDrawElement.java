package com.velnonex.ibis.configuration.workflowtool.designer;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements.ChangeableSizeElement;

/**
 * Special case for resizable elements which, when resized, can collide with other elements.
 */
public interface DisplacingOthersDrawElement extends ChangeableSizeElement {

}
