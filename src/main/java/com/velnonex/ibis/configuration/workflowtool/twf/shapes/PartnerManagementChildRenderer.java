/*
 * Paints the PartnerManagementChild circle: a 22x22 partner icon, an oval outline when selected,
 * and the test processing status of the element. Drawing is done in a coordinate system moved by
 * the renderer's expansion, and that shift is undone at the end.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.ProcessStatus;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.DrawPanelTechnicalWorkflowTestBase;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;

import java.awt.Color;
import java.awt.Graphics2D;

public class PartnerManagementChildRenderer extends DefaultDrawElementRenderer {

    /**
     * Static, so the icon is loaded once and shared by all renderers of this type.
     */
    private static final SvgPainter PARTNER_PAINTER = SvgUtil.createSvgPainterWithWarning("22x22/colored/TWF-tool_partner-management_22.svg");

    public PartnerManagementChildRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        PartnerManagementChild partnerManagementChild = (PartnerManagementChild)getDrawElement();
        PartnerManagement partnerManagement = partnerManagementChild.getParent();
        // A rendering hint of 1 is the selected state; the color is needed only for the selection
        // outline.
        Color paintColor = (getRenderingHint() == 1) ? Colors.workflowSelectionColor
                                                     : partnerManagement.getChangeableBorderColor().getColor();
        int width = (int)partnerManagementChild.getWidth();
        int height = (int)partnerManagementChild.getHeight();
        // The expansion is the margin around the element; translating by it lets the drawing below
        // start at 0,0.
        int originX = getExpansion();
        int originY = getExpansion();

        g.translate(originX, originY);

        PARTNER_PAINTER.paint(g, width, height);

        // outline when selected
        if (getRenderingHint() == 1) {
            g.setColor(paintColor);
            g.drawOval(0, 0, width, height);
        }

        // Both casts assume a technical workflow element value and a technical workflow test panel
        // as draw surface.
        TechnicalWorkflowDrawElementValue twfDrawElementValue = (TechnicalWorkflowDrawElementValue)partnerManagementChild.getDrawElementValue();
        DrawPanelTechnicalWorkflowTestBase testPanel = (DrawPanelTechnicalWorkflowTestBase)getDrawSurface();
        // The status is looked up by the child's element value id; PartnerManagement.clone sets
        // that id to the parent's id on copies.
        ProcessStatus testState = testPanel.getRunningPointTestState(twfDrawElementValue.getId());
        // The status is drawn near the bottom of the circle: for a height of 16 it starts at y=10,
        // and at x=-2.
        TechnicalWorkflowModuleRenderer.drawProcessingStatus(g, testState, height - 6, -2, width);

        // Undoes the earlier translate so later painting on the same Graphics2D starts from the
        // original origin.
        g.translate(-originX, -originY);
    }

}
