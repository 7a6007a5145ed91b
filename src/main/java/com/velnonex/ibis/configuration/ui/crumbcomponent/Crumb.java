/*
 * Paints a label as a white octagon with 4-pixel cut corners and a grey outline that darkens while
 * the pointer is over it. Mouse entry and exit set hasFocus and repaint. paintComponent then picks
 * the outline colour from that flag before letting the label draw its text on top. Tooltips come
 * from JMultiLineToolTip.
 */
package com.velnonex.ibis.configuration.ui.crumbcomponent;

import com.velnonex.ibis.configuration.ui.JMultiLineToolTip;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToolTip;

public class Crumb extends JLabel {
    private Color borderColor = new Color(210, 210, 210);
    private Color borderFocusColor = new Color(170, 170, 170);
    private Color fillColor = new Color(255, 255, 255);
    private Color textColor = new Color(20, 20, 20);
    /**
     * Set only by the mouse listener below, so it tracks hovering rather than keyboard focus.
     */
    private boolean hasFocus = false;

    public Crumb(final String text) {
        super(text);

        this.setForeground(textColor);
        this.setBorder(BorderFactory.createEmptyBorder(2, 3, 2, 3));

        this.setFocusable(true);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                requestFocus();
                hasFocus = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                transferFocus();
                hasFocus = false;
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        Polygon shape = createDiamond();
        g2.setColor(fillColor);
        g2.fill(shape);
        g2.setColor(hasFocus ? borderFocusColor : borderColor);
        g2.draw(shape);

        // Called last so the label's text and icon paint over the filled shape.
        super.paintComponent(g);
    }

    private Polygon createDiamond() {
        int c = 4;
        // Subtracting one keeps the outline inside the bounds; for a 50x20 label w=49 and h=19,
        // giving corners such as (4,0), (45,0), (49,4) and (49,15).
        int w = getWidth() - 1;
        int h = getHeight() - 1;

        Polygon poly = new Polygon();

        poly.addPoint(c, 0);
        poly.addPoint(w - c, 0);
        poly.addPoint(w, c);
        poly.addPoint(w, h - c);
        poly.addPoint(w - c, h);
        poly.addPoint(c, h);
        poly.addPoint(0, h - c);
        poly.addPoint(0, c);

        return poly;
    }

    @Override
	public JToolTip createToolTip() {
        return new JMultiLineToolTip();
    }
}
