package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableSizeDefaults;

/**
 * interface for draw elements whose size is changeable, supplying the default size values
 */
public interface ChangeableSizeElement extends DrawElement
{
    /**
     * Supplies the default size values for this element, not its current size.
     */
    public ChangeableSizeDefaults getChangeableSizeDefaultValues();
}
