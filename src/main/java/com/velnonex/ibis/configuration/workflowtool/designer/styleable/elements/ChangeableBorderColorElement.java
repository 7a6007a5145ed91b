/*
 * Declares a styleable element that exposes its border colour as a ChangeableColor.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;

public interface ChangeableBorderColorElement extends StyleableDrawElement
{
    public ChangeableColor getChangeableBorderColor();
}
