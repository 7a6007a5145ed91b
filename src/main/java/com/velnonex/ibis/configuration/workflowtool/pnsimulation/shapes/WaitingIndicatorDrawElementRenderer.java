/*
 * Paints a waiting indicator as a filled circle with a black outline and the element's counter
 * drawn on top, but only while the element is activated. paintDrawElement draws the circle first.
 * It then calls getUserComponent, which loads the counter text and foreground colour into one
 * label owned by the renderer and returns it to be painted into the same Graphics2D.
 */
package com.velnonex.ibis.configuration.workflowtool.pnsimulation.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.MultilineDiagramLabel;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

public class WaitingIndicatorDrawElementRenderer extends DefaultDrawElementRenderer {
    /**
     * One label is shared by every call, and each getUserComponent call overwrites its text and
     * colour, so the returned component only reflects the latest element.
     */
    private MultilineDiagramLabel reusedComponent;


    public WaitingIndicatorDrawElementRenderer() {
        super(false);
        this.reusedComponent = new MultilineDiagramLabel();
    }

    @Override
    public Component getUserComponent() {
        WaitingIndicatorDrawElement workloadIndicatorDrawElement = (WaitingIndicatorDrawElement) getDrawElement();
        // The counter becomes its decimal text; for example, 7 gives "7".
        String label= String.valueOf(workloadIndicatorDrawElement.getCounter());
        if (StringUtil.isSet(label)) {
            reusedComponent.setForeground(workloadIndicatorDrawElement.getForegroundColor());
            reusedComponent.setText(label);
            return reusedComponent;
        }
        else {
            return null;
        }
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
    	WaitingIndicatorDrawElement waitingIndicatorDrawElement = (WaitingIndicatorDrawElement) getDrawElement();
    	if (waitingIndicatorDrawElement.isActivated()) {
            // paint circle
            int x = getExpansion();
            int y = getExpansion();
            int drawElementWidth = (int)waitingIndicatorDrawElement.getWidth();
            int drawElementHeight = (int)waitingIndicatorDrawElement.getHeight();
            // Both sides of the ellipse use the element width, so the shape is a circle whose
            // diameter is the width; for example, 30 wide and 40 high gives a 30 pixel circle.
            Shape outline = new Ellipse2D.Double(x,y,drawElementWidth,drawElementWidth);

            g.setPaint(waitingIndicatorDrawElement.getBackgroundColor());
            g.fill(outline);
            g.setPaint(Color.BLACK);
            g.draw(outline);

            // paint user component

            Component userComp = getUserComponent();
            if (userComp != null) {
                // Moves the origin to the circle's corner so the label, bounded at 0,0, lands over
                // the circle; the translate back afterwards restores g for any later painting.
                g.translate(x, y);
                userComp.setBounds(0, 0, drawElementWidth, drawElementHeight);
                userComp.paint(g);
                g.translate(-x, -y);
            }
        }
    }
}
