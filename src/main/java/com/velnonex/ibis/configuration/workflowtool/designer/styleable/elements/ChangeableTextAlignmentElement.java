/*
 * Declares a draw element, not a StyleableDrawElement, that exposes a ChangeableTextAlignment and
 * reports whether its alignment panel is shown.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.styleable.elements;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableTextAlignment;

public interface ChangeableTextAlignmentElement extends DrawElement
{
    public boolean showChangeableTextAlignmentPanel();
    public ChangeableTextAlignment getChangeableTextAlignment();
}
