/*
 * Shared renderer for organigram shapes. It paints the base element, then the label component,
 * then any external-document marker, and it offers drawLink so subclasses can place a link icon at
 * a shape's corner.
 */
package com.velnonex.ibis.configuration.workflowtool.organigram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class BaseOrganigramDrawElementRenderer extends DefaultDrawElementRenderer {

    /**
     * One label per renderer, reconfigured and returned on every call instead of creating a new
     * component.
     */
    protected OrgElementLabel reusedComponent = new OrgElementLabel();

    private static final SvgPainter LINK_RENDERER = SvgUtil.createSvgPainter("16x16/colored/leaf_organigram-link_16.svg");

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);
        paintUserComponent(g);
        ExternalDocumentPainter.paint(g, getDrawElement(), this);
    }

    @Override
    public Component getUserComponent() {
        // Returns null when the label is not set, so no text component is painted.
        String label = getLabel();
        if (StringUtil.isSet(label)) {
            BaseOrganigramDrawElement organigramDrawElement = (BaseOrganigramDrawElement) getDrawElement();
            reusedComponent.setFont(FontsCache.getFont(organigramDrawElement.getChangeableFont()));
            reusedComponent.setForeground(organigramDrawElement.getChangeableFont().getColor());
            reusedComponent.setText(label);
            return reusedComponent;
        }
        return null;
    }

    protected void drawLink(final Graphics2D g, final double x, final double y) {
        double width = LINK_RENDERER.getWidth();
        double height = LINK_RENDERER.getHeight();
        // The icon is drawn to the left of x so that its right edge sits on x; with an icon 16
        // wide and x = 109 it spans 93 to 109. The translation is undone afterwards so later
        // drawing keeps its coordinates.
        double x1 = x - width;
        g.translate(x1, y);
        LINK_RENDERER.paint(g, width, height);
        g.translate(-x1, -y);
    }

}
