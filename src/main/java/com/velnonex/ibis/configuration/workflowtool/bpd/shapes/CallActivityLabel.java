/*
 * A wrapping text label for a call activity's name, set up once with the shared default font, a
 * 5-pixel empty border on every side and text centred both ways.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class CallActivityLabel extends IBISWrappingLabel {

    public CallActivityLabel() {
        setFont(FontsCache.getDefaultFont());
        setBorder(new EmptyBorder(5, 5, 5, 5));
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }


}
