/*
 * Paints the scheduler icon for a SchedulerIndicator, centered in the renderer's area, depending
 * on the parent module's state. The icon appears when the scheduler and the module are both
 * active, or when the module offers a SCHEDULER property and is hovered. In the selected state an
 * oval outline is drawn around the icon.
 */
package com.velnonex.ibis.configuration.workflowtool.twf.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.configuration.workflowtool.twf.TechnicalWorkflowDrawElementValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Objects;

public class SchedulerIndicatorRenderer extends DefaultDrawElementRenderer {

    /**
     * Static, so the 13x13 icon is loaded once and shared.
     */
    private static final SvgPainter SVG_SCHEDULER = SvgUtil.createSvgPainterWithWarning("13x13/colored/modeling-area_scheduler_13.svg");

    public SchedulerIndicatorRenderer() {
        super(true);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        SchedulerIndicator schedulerIndicator = (SchedulerIndicator)getDrawElement();

        TechnicalWorkflowModule technicalWorkflowModule = schedulerIndicator.getParent();

        // The cast assumes the parent carries a technical workflow element value; all three flags
        // below are read from it.
        TechnicalWorkflowDrawElementValue technicalWorkflowDrawElementValue = (TechnicalWorkflowDrawElementValue)technicalWorkflowModule.getDrawElementValue();

        boolean isSchedulerActive = technicalWorkflowDrawElementValue.getModulePropertyHandler().isSchedulerActive();

        boolean isModuleActive = technicalWorkflowDrawElementValue.getModuleData().isActive();

        // Checks only that a SCHEDULER property exists, not whether it is active, so hovering
        // shows the icon for modules that could be scheduled.
        boolean isSchedulerAvailable = technicalWorkflowDrawElementValue.getModulePropertyHandler().containsProperty("SCHEDULER");

        int drawElementWidth = (int)schedulerIndicator.getWidth();
        int drawElementHeight = (int)schedulerIndicator.getHeight();

        // Centers the icon in the renderer's area; for example an area 19 wide with a 13-wide
        // element gives x=(19-13)/2=3.
        int x = (getWidth() - drawElementWidth) / 2;
        int y = (getHeight() - drawElementHeight) / 2;

        // && binds tighter than ||, so this reads (scheduler active and module active and handler
        // present) or (scheduler available and parent hovered and handler present).
        if (((isSchedulerActive && isModuleActive) && (null != technicalWorkflowDrawElementValue.getModulePropertyHandler()))
            || (isSchedulerAvailable && technicalWorkflowModule.isHovered())
               && (null != technicalWorkflowDrawElementValue.getModulePropertyHandler())) {

            int originX = getExpansion();
            int originY = getExpansion();

            g.translate(x, y);
            SVG_SCHEDULER.paint(g, drawElementWidth, drawElementHeight);
            g.translate(-originX, -originY);

            // Hint 1 picks the selection color; the outline is drawn only when that color is not
            // equal to the general color.
            Color paintColor = (getRenderingHint() == 1) ? Colors.workflowSelectionColor : Colors.workflowGeneralColor;
            if (!Objects.equals(paintColor, Colors.workflowGeneralColor)) {
                g.setColor(paintColor);
                g.drawOval(x, y, drawElementWidth, drawElementHeight);
            }
        }

    }

}
