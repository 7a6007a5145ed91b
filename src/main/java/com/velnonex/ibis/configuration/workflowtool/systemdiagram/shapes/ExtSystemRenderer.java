/*
 * Draws an external system as a filled, bordered rounded rectangle centered in the renderer. Its
 * label is shown with the element's own changeable font and color.
 */
package com.velnonex.ibis.configuration.workflowtool.systemdiagram.shapes;

import com.velnonex.ibis.configuration.workflowtool.designer.styleable.FontsCache;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

public class ExtSystemRenderer extends BaseSystemDiagramDrawElementRenderer {
    private final ExtSystemLabel reusedComponent = new ExtSystemLabel();

    public ExtSystemRenderer() {
        super();
    }

    /**
     * Paints the rounded rectangle of the model element
     */
    @Override
    public void paintDrawElement(Graphics2D g) {
        ExtSystem extSystem = (ExtSystem) getDrawElement();
        int drawElementWidth = (int) extSystem.getWidth();
        int drawElementHeight = (int) extSystem.getHeight();
        // Centers the shape within the renderer. For example, a 100 by 50 renderer and an 80 by 30
        // element give x = 10 and y = 10, and integer division drops any odd half pixel.
        int x = (getWidth() - drawElementWidth) / 2;
        int y = (getHeight() - drawElementHeight) / 2;

        // The background color is resolved with the draw surface and the element, while the border
        // below uses the color's plain getColor().
        Color bgColor = extSystem.getChangeableBackgroundColor().getColor(getDrawSurface(), extSystem);
        g.setColor(bgColor);
        // Both the fill and the outline use an arc width and height of 5, so their corners match.
        g.fillRoundRect(x, y, drawElementWidth, drawElementHeight, 5, 5);
        g.setColor(extSystem.getChangeableBorderColor().getColor());
        g.drawRoundRect(x, y, drawElementWidth, drawElementHeight, 5, 5);
    }

    @Override
    public Component getUserComponent(){
        String label = getLabel();
        if (StringUtil.isSet(label)){
            ExtSystem extSystem = (ExtSystem) getDrawElement();
            // Font and color are set again on every call, because one label instance is shared by
            // everything this renderer paints.
            reusedComponent.setFont(FontsCache.getFont(extSystem.getChangeableFont()));
            reusedComponent.setForeground(extSystem.getChangeableFont().getColor());
            reusedComponent.setText(label);
            return reusedComponent;
        }
        return null;
    }
}
