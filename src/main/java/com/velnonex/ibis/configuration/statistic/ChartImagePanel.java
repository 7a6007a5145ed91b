package com.velnonex.ibis.configuration.statistic;

import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Fixed-size panel with standard background that shows an optional centered text.
 */
public class ChartImagePanel extends JPanel{

    /**
     * 
     * @param title the title to show
     * @param w width of the panel
     * @param h height of the panel
     */
    public ChartImagePanel(String title, int w, int h) {
        super(new BorderLayout());
        this.setBackground(new Color(248, 248, 248));

        // The same dimension is set as current, minimum, preferred and maximum size, so layouts
        // neither stretch nor shrink the panel.
        this.setSize(new Dimension(w, h));
        this.setMinimumSize(new Dimension(w, h));
        this.setPreferredSize(new Dimension(w, h));
        this.setMaximumSize(new Dimension(w, h));

        // Without a title the panel stays empty and shows only its background.
        if(StringUtil.isSet(title)) {
            final JLabel label = new JLabel(title);
            label.setFont(label.getFont().deriveFont(Font.PLAIN, 14.0f));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            this.add(label, BorderLayout.CENTER);
        }
    }
}
