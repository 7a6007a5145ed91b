/*
 * Renders a communication cloud as one SVG image scaled to the element's size, with its text label
 * as the user component. The label and the SVG painter are created once and reused for every
 * paint.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.ui.SvgPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.styleable.data.ChangeableColor;
import com.velnonex.ibis.configuration.workflowtool.designer.ui.SvgUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics2D;

public class CommunicationCloudRenderer extends BaseSystemDiagramDrawElementRenderer {
    /**
     * One label per renderer, reused on every call, with only its text changed; callers must not
     * keep it between paints.
     */
    private final CommunicationCloudLabel reusedComponent = new CommunicationCloudLabel();
    /**
     * Static, so all cloud renderers share a single painter loaded once.
     */
    private static final SvgPainter cloudPainter = SvgUtil.createSvgPainter("110x74/colored/system-diagram-tool_communication-cloud.svg");

    public CommunicationCloudRenderer() {
        super();
    }

    @Override
    public Component getUserComponent() {
        final String label = getLabel();
        if (StringUtil.isSet(label)) {
            reusedComponent.setText(label);
            return reusedComponent;
        }
        // With no label text there is no user component, so nothing is painted over the cloud.
        return null;
    }

    @Override
    public void paintDrawElement(Graphics2D g) {
        CommunicationCloud communicationCloud = (CommunicationCloud) getDrawElement();
        int drawElementWidth = (int) communicationCloud.getWidth();
        int drawElementHeight = (int) communicationCloud.getHeight();
        int originX = getExpansion();
        int originY = getExpansion();

        // The graphics are shifted by the expansion margin before painting and shifted back
        // afterwards, so later painting on the same context keeps its original origin.
        g.translate(originX, originY);
        adjustStyle(cloudPainter, communicationCloud);
        cloudPainter.paint(g, drawElementWidth, drawElementHeight);
        g.translate(-originX, -originY);
    }

    protected void adjustStyle(SvgPainter svgPainter, CommunicationCloud communicationCloud) {
        String opacityValue = getDrawSurface().getLayerHandler().isDrawElementCurrentlyDragged(communicationCloud)
                ? String.valueOf(ChangeableColor.DEFAULT_DRAGGING_ALPHA_VALUE / 255f) : "1.0";
    }

}
