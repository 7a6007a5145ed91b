/*
 * Declares a styleable element that exposes its border type as a ChangeableBorderType.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableBorderType;

public interface ChangeableBorderTypeElement extends StyleableDrawElement
{
    public ChangeableBorderType getChangeableBorderType();
}
