package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

/**
 * marker interface to exclude edit line types for everything not a edge line
 */
public interface ChangeableConnectionLineTypeElement extends DrawElement {

}
