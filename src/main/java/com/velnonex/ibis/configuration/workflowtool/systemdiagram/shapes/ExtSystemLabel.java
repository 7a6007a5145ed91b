/*
 * Swing label for an external system's caption: multi-line, white, centered, with the default
 * font. The renderer replaces the font and color on each use.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ExtSystemLabel extends JLabel {
    public ExtSystemLabel() {
        setUI(new MultiLineLabelUI());
        setFont(FontsCache.getDefaultFont());
        setForeground(Color.white);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.CENTER);
    }
}
