/*
 * Renders one swimlane of a pool. paintDrawElement fills the lane rectangle and outlines it.
 * getUserComponent prepares the lane's text in a shared PoolLabel, and paintComponent draws that
 * label after the base painting. The label text comes from getLabel, which prefers a linked
 * org-chart element's label. Because the label is shared, each call overwrites the font, color,
 * text and orientation left by the previous call.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.utils.Colors;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableFont;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class PoolLaneRenderer extends BaseBPDDrawElementRenderer {

    private PoolLabel reusedComponent = null;

    public PoolLaneRenderer() {
        reusedComponent = new PoolLabel();
        setUseCustomSelectionBorder(true);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintUserComponent(g);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        PoolLane poolLane = (PoolLane) getDrawElement();
        int width = (int) poolLane.getWidth();
        int height = (int) poolLane.getHeight();
        int expansionX = getExpansion();
        int expansionY = getExpansion();

        // The shape is drawn at the origin after shifting by the expansion margin. The matching
        // negative translate at the end restores the transform so later painting is not offset.
        g.translate(expansionX, expansionY);

        g.setColor(poolLane.getChangeableBackgroundColor().getColor());
        g.fillRect(0, 0, width, height);

        // 1 = selected, 2 = hovered
        if (getRenderingHint() == 1) {
            g.setColor(Colors.workflowSelectionColor);
        } else if (getRenderingHint() == 2) {
            g.setColor(Colors.workflowHoverColor);
        } else {
            // In the normal state the lane outline uses the owning pool's border color rather than
            // a lane color.
            g.setColor(poolLane.getPool().getChangeableBorderColor().getColor());
        }
        g.drawRect(0, 0, width, height);

        g.translate(-expansionX, -expansionY);
    }

    @Override
    public Component getUserComponent() {
        String label = getLabel();
        if (StringUtil.isSet(label)) {
            PoolLane poolLane = (PoolLane) getDrawElement();
            if (poolLane.getPool().isHorizontal()) {
                reusedComponent.setHorizontalUI();
            } else if (poolLane.getPool().isVertical()) {
                reusedComponent.setVerticalUI();
            }

            ChangeableFont changeableFont = poolLane.getChangeableFont();
            reusedComponent.setFont(FontsCache.getFont(changeableFont));
            reusedComponent.setForeground(changeableFont.getColor());
            reusedComponent.setText(label);
            return reusedComponent;
        }
        return null;
    }

    @Override
    protected String getLabel(DrawElement drawElement) {
        // The linked label wins only if the element is linked, linked-label display is on, the
        // linked element exists and its label is set. Every other case falls back to the lane's
        // own label.
        if (DrawElementUtil.isLinkedToOrgChart(drawElement)) {
            if (DrawElementUtil.displayLinkedLabel(drawElement)) {
                DrawElement linkedOrgChartElement = DrawElementUtil.getLinkedOrgChartElement(drawElement);
                if (linkedOrgChartElement != null) {
                    String label = super.getLabel(linkedOrgChartElement);
                    if (StringUtil.isSet(label)) {
                        return label;
                    }
                }
            }
        }
        return super.getLabel(drawElement);
    }
}
