/*
 * Base renderer for system diagram shapes. It paints in a fixed order: the default rendering, then
 * the subclass's user component such as a label, and last any linked documents, so document
 * markers end up drawn on top.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;

import java.awt.Graphics;

public class BaseSystemDiagramDrawElementRenderer extends DefaultDrawElementRenderer {

    public BaseSystemDiagramDrawElementRenderer() {
        super();
    }

    public BaseSystemDiagramDrawElementRenderer(boolean useCustomSelectionBorder) {
        super(useCustomSelectionBorder);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintUserComponent(g);
        ExternalDocumentPainter.paint(g, getDrawElement(), this);  // paint linked Documents (if there are any).
    }

}
