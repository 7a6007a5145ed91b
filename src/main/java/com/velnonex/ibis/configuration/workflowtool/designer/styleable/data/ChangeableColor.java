package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import com.velnonex.ibis.configuration.utils.GfxUtil;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;
import com.velnonex.ibis.configuration.workflowtool.designer.DrawSurface;

import java.awt.Color;

/**
 * You can hold an instance of this class inside your draw element, to
 * allow your draw elements color to be changed. If you want the changeable color
 * to appear semi transparent while (and only during) the time, the draw element is
 * dragged, call 'getColor(drawSurface, thisDrawElement)' instead to retrieve the color.<br>
 * Important: You can change the visual representation of dragging a drawelement (see changeAlpha(.))
 * by changing the "DEFAULT_DRAGGING_ALPHA_VALUE". Set it to 255 (max) to turn it off. Must be > 0
 */
public class ChangeableColor implements Cloneable {
    /**
     * Drag what I mean? - Set 255 to deactivate the whole "drag visualisation" 
     */
    public static int DEFAULT_DRAGGING_ALPHA_VALUE = 210;
    private Color color;
    private Color defaultColor;
    
    
    /**
     * This class needs to know, which color is your default.
     * @param defaultColor initial color (AND default / undo color)
     */
    public ChangeableColor(Color defaultColor) {
        // The current color is taken through GfxUtil.clone, while the default is stored as passed
        // in.
        this.color = GfxUtil.clone(defaultColor);
        this.defaultColor = defaultColor;
    }

    public boolean isModified() {
        // Color.equals compares the color value, so a separate Color object with the same value
        // does not count as modified.
        return !this.color.equals(this.defaultColor);
    }
    
    public Color getColor() {
        return color;
    }
    
    /**
     * Makes it possible to have your color transparent when the draw element is
     * draged. There is no need tu use this method - but when you have to, you just 
     * need to provide the canvas where the drawElement lives and the
     * drawElement for this color.
     * 
     * @param drawSurface the DrawSurface the draw element lives in
     * @param drawElement which color do you want to retrieve?
     * @return transparent or solid color, depending on if the draw element is dragged onto the surface at present
     */
    public Color getColor(DrawSurface drawSurface, DrawElement drawElement) {
        // Both arguments must be non-null and the layer handler must report this element as
        // dragged; otherwise the solid color is returned. The stored color itself never changes
        // alpha.
        if(drawSurface != null && drawElement != null && drawSurface.getLayerHandler().isDrawElementCurrentlyDragged(drawElement)) {
            // draw element is currently dragged! 
            return GfxUtil.changeAlpha(this.color, DEFAULT_DRAGGING_ALPHA_VALUE);
        }
        return this.color;
    }
    
    public void setColor(Color color) {
        // A null argument is ignored and the previous color stays, so this setter never leaves the
        // color null.
        if(color != null) {
            this.color = GfxUtil.clone(color);
        }
    }

    public Color getDefaultColor() {
        return defaultColor;
    }
    
    @Override
    public Object clone() {
        ChangeableColor clone = null;
        try {
            clone = (ChangeableColor) super.clone();
            // The clone gets colors through GfxUtil.clone, so setColor on the clone does not reach
            // this instance.
            clone.color = GfxUtil.clone(this.color);
            clone.defaultColor = GfxUtil.clone(this.defaultColor);
        } catch (CloneNotSupportedException x) {
            // should never happen
        }
        return clone;
    }
}
