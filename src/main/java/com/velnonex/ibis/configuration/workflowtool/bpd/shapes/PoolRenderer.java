/*
 * Renders a pool in one of two forms. A black-box pool is a plain rectangle with its label
 * centered in a TaskLabel. A white-box pool has a title bar holding a rotatable PoolLabel, with a
 * divider line separating the title bar from the lane area. paintDrawElement calls
 * getUserComponent before drawing the white-box divider, because the label's height feeds the
 * pool's stored title height, which then places the divider and the multi-instance marker. Both
 * label components are reused fields that each call reconfigures, and getLabel prefers a linked
 * org-chart label in the same way as the lane renderer.
 */
package com.velnonex.ibis.configuration.workflowtool.bpd.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.bpd.model.swimlanes.BPMNPool;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElementUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

public class PoolRenderer extends BaseBPDDrawElementRenderer {

    /**
     * Two label instances are kept because black-box and white-box pools lay out their text
     * differently. The white-box label gets a 3-pixel top inset and a bold font in the
     * constructor.
     */
    private PoolLabel reusedWhiteBoxPoolComponent = null;
    private TaskLabel reusedBlackBoxPoolComponent = null;

    public PoolRenderer() {
        reusedWhiteBoxPoolComponent = new PoolLabel();
        reusedWhiteBoxPoolComponent.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
        reusedWhiteBoxPoolComponent.setFont(reusedWhiteBoxPoolComponent.getFont().deriveFont(Font.BOLD));
        reusedBlackBoxPoolComponent = new TaskLabel();
    }

    @Override
    public Component getUserComponent() {
        String label = getLabel();
        if (StringUtil.isSet(label)) {
            Pool pool = (Pool) getDrawElement();
            // A black-box pool's label fills the whole rectangle and is centered both ways. A
            // white-box pool's label is switched between horizontal and vertical layout to match
            // the pool.
            if (pool.isBlackBox()) {
                reusedBlackBoxPoolComponent.setFont(FontsCache.getFont(pool.getChangeableFont()));
                reusedBlackBoxPoolComponent.setForeground(pool.getChangeableFont().getColor());
                reusedBlackBoxPoolComponent.setText(label);
                reusedBlackBoxPoolComponent.setHorizontalAlignment(SwingConstants.CENTER);
                reusedBlackBoxPoolComponent.setVerticalAlignment(SwingConstants.CENTER);
                return reusedBlackBoxPoolComponent;
            } else {
                if (pool.isHorizontal()) {
                    reusedWhiteBoxPoolComponent.setHorizontalUI();
                } else {
                    reusedWhiteBoxPoolComponent.setVerticalUI();
                }
                reusedWhiteBoxPoolComponent.setFont(FontsCache.getFont(pool.getChangeableFont()));
                reusedWhiteBoxPoolComponent.setForeground(pool.getChangeableFont().getColor());
                reusedWhiteBoxPoolComponent.setText(label);
                return reusedWhiteBoxPoolComponent;
            }
        } else {
            // With no label text, a fresh PoolLabel replaces the reused one and is returned rather
            // than null. The white-box branch of paintDrawElement reads its height without a null
            // check.
            reusedWhiteBoxPoolComponent = new PoolLabel();
            return reusedWhiteBoxPoolComponent;
        }
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintUserComponent(g);
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        Pool pool = (Pool) getDrawElement();
        BPMNPool bpmnPool = pool.getModuleSpecificDataObject();

        int x = getExpansion();
        int y = getExpansion();
        int width = (int) pool.getWidth();
        int height = (int) pool.getHeight();

        if (pool.isBlackBox()) {
            g.setColor(pool.getChangeableBackgroundColor().getColor());
            g.fillRect(x, y, width, height);

            g.setColor(pool.getChangeableBorderColor().getColor());
            g.drawRect(x, y, width, height);

            if (bpmnPool.existsParticipantMultiplicity()) {
                // The 14-pixel marker is centered horizontally and sits 1 pixel above the bottom
                // edge. For example, with x = y = 2, width 200 and height 60, it is painted at
                // (95, 47).
                int imageX = x + (width - 14) / 2;
                int imageY = y + (height - 14) - 1;
                SvgPainter loopTypePainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
                g.translate(imageX, imageY);
                loopTypePainter.paint(g, 14, 14);
                g.translate(-imageX, -imageY);
            }

            Component userComp = getUserComponent();
            if (userComp != null) {
                g.translate(x, y);
                userComp.setBounds(0, 0, width, height);
                // Painting through a child graphics clipped to the pool's width and height keeps
                // the label inside the rectangle.
                userComp.paint(g.create(0, 0, width, height));
                g.translate(-x, -y);
            }
        } else {
            g.translate(x, y);

            g.setColor(pool.getChangeableBackgroundColor().getColor());
            g.fillRect(0, 0, width, height);

            g.setColor(pool.getChangeableBorderColor().getColor());
            g.drawRect(0, 0, width, height);

            final Component userComp = getUserComponent();
            // The title height is stored on the pool from the label height plus the expansion,
            // minus 2. It is read back through getPoolTitleHeight so the marker and divider use
            // the pool's own value.
            pool.setPoolTitleLabelHeight(userComp.getHeight() + getExpansion() - 2);
            int poolTitleBarHeight = pool.getPoolTitleHeight();

            if (bpmnPool.existsParticipantMultiplicity()) {
                SvgPainter multiInstanceSvgPainter = null;
                int multiInstanceX = 0;
                int multiInstanceY = 0;
                if (pool.isHorizontal()) {
                    multiInstanceSvgPainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-sequential_21.svg");
                    // In a horizontal pool the title bar is a left strip. The marker ends at the
                    // bar's right edge and is centered vertically. For example, a title height of
                    // 30 and a height of 200 put it at (16, 93). A vertical pool uses the mirrored
                    // placement along the top bar.
                    multiInstanceX = poolTitleBarHeight - 14;
                    multiInstanceY = (height / 2) - 7;
                } else {
                    multiInstanceSvgPainter = BPDSvgUtil.getCachedSvgPainter("21x21/colored/BPD-modeling-area_Marker_task-multiinstance-parallel_21.svg");
                    multiInstanceX = (width / 2) - 7;
                    multiInstanceY = poolTitleBarHeight - 14;
                }

                if (multiInstanceSvgPainter != null) {
                    g.translate(multiInstanceX, multiInstanceY);
                    multiInstanceSvgPainter.paint(g, 14, 14);
                    g.translate(-multiInstanceX, -multiInstanceY);
                }
            }

            if (pool.isHorizontal()) {
                // if horizontal, we want to draw a vertical line
                g.drawLine(poolTitleBarHeight, 0, poolTitleBarHeight, height);
            } else {
                // if vertical, we want to draw a horizontal line
                g.drawLine(0, poolTitleBarHeight, width, poolTitleBarHeight);
            }

            g.translate(-x, -y);
        }
    }

    @Override
    protected String getLabel(DrawElement drawElement) {
        // The linked org-chart label is returned only if it is set. Otherwise the pool's own label
        // is used.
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
