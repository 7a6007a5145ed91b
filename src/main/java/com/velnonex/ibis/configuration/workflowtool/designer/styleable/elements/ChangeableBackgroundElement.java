/*
 * Declares a styleable element that exposes its background fill as a ChangeableFillStyle.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFillStyle;

public interface ChangeableBackgroundElement extends StyleableDrawElement
{
    public ChangeableFillStyle getFillStyle();
}
