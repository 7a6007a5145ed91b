package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import com.velnonex.ibis.configuration.utils.GfxUtil;

import java.awt.Color;

/**
 * This ChangeableFont provides a way to style a font in one place - this way 
 * just this possible changes are predetermined. Another may be offered somewhere,
 * but not supported.
 */
public class ChangeableFont implements Cloneable {
    
    private int size;
    private int defaultSize;
    private int style;
    private int defaultStyle;
    private Color color;
    private Color defaultColor;
    
    /**
     * You are obliged to set the default size, style and color.
     * 
     * @param defaultSize the size of the font too. call setSize() to set the current font size
     * @param defaultStyle the style, the font too. call setStyle() to set the current font style
     * @param defaultColor the color of the font. call setColor() to do so
     */
    public ChangeableFont(int defaultSize, int defaultStyle, Color defaultColor) {
        this.size = defaultSize;
        this.defaultSize = defaultSize;
        this.style = defaultStyle;
        this.defaultStyle = defaultStyle;
        // Current and default color start as the same object, so the color counts as unmodified
        // until setColor passes a different value.
        this.color = defaultColor;
        this.defaultColor = defaultColor;
    }
    
    public boolean isModified() {
        // True if any one of size, style or color differs from its default.
        return this.isSizeModified() || this.isStyleModified() || this.isColorModified();
    }
    
    public boolean isSizeModified() {
        return this.size != this.defaultSize;
    }

    public int getSize() {
        return size;
    }
    
    public void setSize(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public boolean isStyleModified() {
        return this.style != this.defaultStyle;
    }
    
    public int getStyle() {
        return style;
    }
    
    public void setStyle(int style) {
        this.style = style;
    }

    public int getDefaultStyle() {
        return defaultStyle;
    }

    public boolean isColorModified() {
        // setColor accepts null; equals is called on the current color, so a null current color
        // makes this throw NullPointerException.
        return !this.color.equals(this.defaultColor);
    }
    
    public Color getColor() {
        return color;
    }
    
    public void setColor(Color color) {
        // Unlike ChangeableColor, the argument is stored as passed, null included.
        this.color = color;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }
    
    
    
    @Override
    public Object clone() {
        ChangeableFont clone = null;
        try {
            clone = (ChangeableFont) super.clone();
            clone.size = this.size;
            clone.defaultSize = this.defaultSize;
            clone.style = this.style;
            clone.defaultStyle = this.defaultStyle;
            // Colors go through GfxUtil.clone for the clone; size and style are primitives and are
            // copied by value.
            clone.color = GfxUtil.clone(this.color);
            clone.defaultColor = GfxUtil.clone(this.defaultColor);
        } catch (CloneNotSupportedException x) {
            // should never happen
        }
        return clone;
    }
    
}
