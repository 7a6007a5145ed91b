/*
 * Swing label used to show a communication cloud's caption: multi-line, white, bold at size 16,
 * and centered.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.labels.MultiLineLabelUI;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class CommunicationCloudLabel extends JLabel {
    public CommunicationCloudLabel() {
        setUI(new MultiLineLabelUI());
        setForeground(Color.white);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalTextPosition(SwingConstants.CENTER);
        setFont(FontsCache.getFont(Font.BOLD, 16));
    }
 }
