package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;

/**
 * Draw elements, where the font style is changeable,
 * must implement this interface.
 */
public interface ChangeableFontStyleElement extends StyleableDrawElement
{
    /**
     * Returns the font holder whose style the style editing changes.
     */
    public ChangeableFont getChangeableFont();
}
