package com.velnonex.ibis.configuration.workflowtool.designer.layouting;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawModel;
import com.velnonex.ibis.configuration.workflowtool.designer.ExtBounds;
import com.velnonex.research.layouter.interfaces.EdgeInterface;
import com.velnonex.research.layouter.interfaces.NodeInterface;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Presents a DrawElement to the layouter as a node. It is never docked, never virtual and has no
 * padding. Equality follows the wrapped element.
 */
public class DrawElementAdapter implements NodeInterface
{
    protected DrawModel drawModel;
    protected DrawElement drawElement;

    public DrawElementAdapter(DrawModel drawModel, DrawElement drawElement)
    {
        this.drawModel = drawModel;
        this.drawElement = drawElement;
    }

    public DrawElement getDrawElement()
    {
        return drawElement;
    }

    /**
     * Sets the new size of the wrapped draw element.<br>
     *
     * @param width  the new absolute width
     * @param height the new absolute height
     */
    public void setSize(int width, int height)
    {
        ExtBounds extBounds = drawElement.getExtBounds();
        // Keeps the top-left corner, so resizing moves the element's center.
        drawElement.setBounds(extBounds.x, extBounds.y, width, height);
    }

    /**
     * This methods returns the size of the wrapped draw element.<br>
     *
     * @return the current size of the draw element. A <code>null</code> value is not allowed
     */
    public Dimension getSize()
    {
        ExtBounds extBounds = drawElement.getExtBounds();
        // Fractional bounds are truncated to whole pixels.
        return new Dimension((int) extBounds.width, (int) extBounds.height);
    }

    /**
     * returns the text (name) of the wrapped draw element
     *
     * @return the text of the draw element. Must not be <code>null</code>
     */
    public String getText()
    {
        // The default-language text of the element's name.
        return drawElement.getDrawElementValue().getName().getDefaultLanguageText();
    }

    /**
     * Changes the position of the draw element
     *
     * @param centerX the new x coordinate
     * @param centerY the new y coordinate
     */
    public void setPos(int centerX, int centerY)
    {
        ExtBounds extBounds = drawElement.getExtBounds();
        // The arguments are a center, converted to a top-left corner; the size is unchanged. For
        // example, halfWidth 40 and centerX 200 give x 160.
        drawElement.setBounds(centerX - extBounds.halfWidth, centerY - extBounds.halfHeight, extBounds.width, extBounds.height);
    }

    /**
     * This methods returns the position of the draw element<br>
     *
     * @return the center of the wrapped draw element
     */
    public Point getPos()
    {
        ExtBounds extBounds = drawElement.getExtBounds();
        // Center coordinates are truncated to int.
        return new Point((int) extBounds.centerX, (int) extBounds.centerY);
    }

    public EdgeInterface getDockedTo()
    {
        return null;
    }

    public boolean isVirtualNode()
    {
        return false;
    }

    public int getPaddingX()
    {
        return 0;
    }

    public int getPaddingY()
    {
        return 0;
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof DrawElementAdapter))
            return false;

        DrawElementAdapter that = (DrawElementAdapter) o;

        if (!drawElement.equals(that.drawElement))
            return false;

        return true;
    }

    public int hashCode()
    {
        return drawElement.hashCode();
    }
}
