/*
 * Declares a styleable element that exposes its background colour as a ChangeableColor.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;

public interface ChangeableBackgroundColorElement extends StyleableDrawElement
{
    public ChangeableColor getChangeableBackgroundColor();
}
