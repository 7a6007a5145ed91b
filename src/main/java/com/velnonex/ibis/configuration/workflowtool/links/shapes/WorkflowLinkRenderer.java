/*
 * Template for painting a workflow link icon. paintDrawElement fetches the link's parent and that
 * parent's value, and skips painting if either is null. It then asks the subclass's determineSvg
 * for a painter and hands it to drawImage. drawImage centres the icon and, when the rendering hint
 * is 1, circles it in the selection colour. A null painter draws nothing.
 */
package com.velnonex.ibis.configuration.workflowtool.links.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementValue;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Renders the icon of a workflow link
 */

public abstract class WorkflowLinkRenderer extends DefaultDrawElementRenderer {

    /**
     * Konstruktor der Klasse <code>WorkflowLinkRenderer</code>.
     */
    public WorkflowLinkRenderer() {
        super(true);
    }

    /**
     * Render the WorkflowLink
     */
    @Override
    public void paintDrawElement(final Graphics2D g) {
        // The renderer must only be bound to WorkflowLink elements, or this cast throws
        // ClassCastException.
        final WorkflowLink workflowLink = (WorkflowLink)getDrawElement();
        final DrawElement workflowLinkParent = workflowLink.getParent();

        if (workflowLinkParent != null) {
            final DrawElementValue workflowLinkParentDrawElementValue =
                workflowLinkParent.getDrawElementValue();

            if (workflowLinkParentDrawElementValue != null) {
                final SvgPainter svgPainter =
                    determineSvg(workflowLink,
                            workflowLinkParentDrawElementValue);
                drawImage(g, svgPainter, workflowLink);
            }
        }
    }

    /**
     * Subclasses choose the icon from the link and its parent's value. Returning null suppresses
     * drawing.
     */
    protected abstract SvgPainter determineSvg(WorkflowLink workflowLink,
            DrawElementValue drawElementValue);

    protected void drawImage(final Graphics2D g,
            final SvgPainter svgPainter,
            final WorkflowLink workflowLink) {
        if (svgPainter != null) {
            // Centring uses the element's size, not the painter's, and truncates it to int before
            // using integer division.
            final int drawElementWidth =
                (int)workflowLink.getWidth();
            final int drawElementHeight =
                (int)workflowLink.getHeight();

            // For example, a renderer width of 21 and an element width of 16 give (21 - 16) / 2 =
            // 2.
            final int x = (getWidth() - drawElementWidth) / 2;
            final int y = (getHeight() - drawElementHeight) / 2;

            g.translate(x, y);
            svgPainter.paint(g);
            g.translate(-x, -y);


            // A rendering hint of 1 selects the selection colour; every other hint value selects
            // the general colour.
            final Color paintColor =
                getRenderingHint() == 1
                    ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;

            // This is a reference comparison, so the oval is drawn only when the selection colour
            // was picked.
            if (paintColor != Colors.workflowGeneralColor) {
                g.setColor(paintColor);
                // The oval shares its top-left offset and size with the element, so it encloses
                // the icon's area.
                g.drawOval(x, y, drawElementWidth, drawElementHeight);
            }
        }
    }
}
