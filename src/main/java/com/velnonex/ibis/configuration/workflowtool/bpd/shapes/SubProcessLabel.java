/*
 * A wrapping label that uses the cached default font, an empty border of 5 on every side, and text
 * centered both horizontally and vertically.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class SubProcessLabel extends IBISWrappingLabel 
{
    public SubProcessLabel()
    {
        setFont(FontsCache.getDefaultFont());
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }
}
