/*
 * Renders a TextDrawElement by painting the base renderer, then the element's label through one
 * reused FramesLabel, then ExternalDocumentPainter output. getUserComponent styles that label with
 * the element's alignment and font, or returns null when there is no label.
 */
package com.velnonex.ibis.configuration.workflowtool.designer.generalshapes;

import com.velnonex.ibis.configuration.workflowtool.ExternalDocumentPainter;
import com.velnonex.ibis.configuration.workflowtool.designer.DefaultDrawElementRenderer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Graphics;

/**
* Draws the label of the {@link TextDrawElement} using the font and text alignment of that element.<br>
*<br>
* @see TextDrawElement
* <br><br>
*
 */
public class TextDrawElementRenderer extends DefaultDrawElementRenderer
{
    /**
     * One label instance is restyled on every getUserComponent call and shared by all callers.
     */
    private FramesLabel reusedComponent = new FramesLabel();

    public void paintComponent(Graphics g)
    {
        // Each step paints over the previous one, so external document markers end up on top.
        super.paintComponent(g);
        paintUserComponent(g);
        ExternalDocumentPainter.paint(g, getDrawElement(), this);
    }

    @Override
    public Component getUserComponent()
    {
        String label = getLabel();
        // An unset label returns null, and nothing is painted as text.
        if (StringUtil.isSet(label))
        {
            TextDrawElement textDrawElement = (TextDrawElement) getDrawElement();
            // setStyle takes the vertical alignment first, then the horizontal alignment, then the
            // font.
            reusedComponent.setStyle(
                textDrawElement.getChangeableTextAlignment().getVerticalAlignment(),
                textDrawElement.getChangeableTextAlignment().getHorizontalAlignment(),
                textDrawElement.getChangeableFont());
            
            reusedComponent.setText(label);
            return reusedComponent;
        }
        else
        {
            return null;
        }

    }
}
