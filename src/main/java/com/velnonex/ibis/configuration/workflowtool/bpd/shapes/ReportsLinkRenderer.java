/*
 * Paints the reports-link marker. It reads the linked-report container from the parent element's
 * value, picks the single-report or multiple-reports icon by count, and centers the icon in the
 * element. A selected element also gets a rectangle drawn around the icon. Nothing is painted when
 * the parent has no value or no linked reports.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.bpd.BPDDrawElementValue;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Objects;

public class ReportsLinkRenderer extends DefaultDrawElementRenderer {

    /**
     * Both SVG painters are static, so every renderer instance shares them.
     */
    private static final SvgPainter SINGLE_REPORT_RENDERER = SvgUtil.createSvgPainter("16x16/colored/leaf_linked-report_16.svg");
    private static final SvgPainter MULTIPLE_REPORTS_RENDERER = SvgUtil.createSvgPainter("16x16/colored/leaf_linked-report_multi_16.svg");

    public ReportsLinkRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        ReportsLink reportsLink = (ReportsLink) getDrawElement();
        BPDDrawElementValue valueSupport = (BPDDrawElementValue) reportsLink.getParent().getDrawElementValue();
        if(valueSupport != null) {
            SvgPainter renderer = null;
            if (valueSupport.getLinkedReportsContainer().hasLinkedReports()) {
                // A count of exactly 1 selects the single icon. Any higher count of linked reports
                // selects the multiple icon.
                if (valueSupport.getLinkedReportsContainer().getCount() == 1) {
                    renderer = SINGLE_REPORT_RENDERER;
                } else {
                    renderer = MULTIPLE_REPORTS_RENDERER;
                }
            }
            if (renderer != null) {
                double imageWidth = renderer.getWidth();
                double imageHeight = renderer.getHeight();
                // The icon is centered in the element. For example, a 14-pixel icon in a 16-pixel
                // element is offset by 1 on each axis, and a 16-pixel icon sits at 0.
                double x = (getWidth() - imageWidth) / 2;
                double y = (getHeight() - imageHeight) / 2;
                g.translate(x, y);
                renderer.paint(g, imageWidth, imageHeight);
                g.translate(-x, -y);

                // rendering hint 1 = selected
                Color paintColor = (getRenderingHint() == 1) ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;
                // The outline is drawn only when the color differs from the general color, which
                // in practice means only in the selected state.
                if (!Objects.equals(paintColor, Colors.workflowGeneralColor)) {
                    g.setColor(paintColor);
                    Rectangle2D.Double rect = new Rectangle2D.Double(x, y, imageWidth, imageHeight);
                    g.draw(rect);
                }
            }
        }
    }
}
