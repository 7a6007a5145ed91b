/*
 * Label component used to paint organigram shape text, centered and able to show several lines
 * through MultiLineLabelUI; the renderer replaces its black default color and its font for each
 * shape.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class OrgElementLabel extends JLabel {

    public OrgElementLabel() {
        setUI(new MultiLineLabelUI());
        setForeground(Color.black);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.CENTER);
        setFont(FontsCache.getDefaultFont());
    }

}
