/*
 * Paints a warning-decorated SVG icon, centred in the renderer's area, only when the
 * LinkChangesElement being drawn reports link changes. In every other case it draws nothing. The
 * painter is created once and shared by every instance of this renderer.
 */
package com.velnonex.ibis.configuration.workflowtool.links.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Graphics2D;

/**
 * Renderer to display the link changes element on the drawsurface
 */
public class LinkChangesElementRenderer extends DefaultDrawElementRenderer {

    /**
     * This painter is static, so it is built once when the class loads and reused for every
     * element.
     */
    private final static SvgPainter LINK_CHANGES_RENDERER =
        SvgUtil.createSvgPainterWithWarning(
            "16x16/colored/message-type_maintenance-1_16.svg");

    /**
     * Constructor of class <code>LinkChangesElementRenderer</code>.
     */
    public LinkChangesElementRenderer() {
        super(false);
    }

    /**
     * Renders the <code>LinkChangesElementRenderer</code>.
     */
    @Override
    public void paintDrawElement(final Graphics2D g) {
        // The renderer must only be bound to LinkChangesElement; any other element fails this
        // cast.
        final LinkChangesElement linkChangesElement =
            (LinkChangesElement)getDrawElement();
        if (linkChangesElement.hasLinkChanges()) {
            final double width = LINK_CHANGES_RENDERER.getWidth();
            final double height = LINK_CHANGES_RENDERER.getHeight();

            // Centres the icon. For example, a renderer width of 20 and an icon width of 16 give x
            // = 2.
            final double x = (getWidth() - width) / 2d;
            final double y = (getHeight() - height) / 2d;

            g.translate(x, y);
            LINK_CHANGES_RENDERER.paint(g, width, height);
            // Undoing the translation keeps later painting on the same Graphics2D from being
            // shifted by the icon offset.
            g.translate(-x, -y);
        }
    }
}
