/*
 * Declares a draw element that supplies a string style identifier, which several element
 * interfaces extend.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

public interface StyleableDrawElement extends DrawElement
{
    public String getStyleIdentifier();
}
