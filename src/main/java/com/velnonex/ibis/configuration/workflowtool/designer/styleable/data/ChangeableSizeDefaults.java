package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import com.velnonex.ibis.configuration.workflowtool.designer.DrawElement;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * With this class you can offer your styled drawelement some "size defaults", like a 
 * minimum width or height (no resizing smaller than ...), and a default size.<br>
 * <br>
 * The getCurrentSize will return a "cloned" current size of the given drawElement 
 * - if you datach this from the draw elements state somehow, you won't be able to resize it later on,
 * as the draw element would not know, the size it has!
 */
public class ChangeableSizeDefaults implements Cloneable {
    
    /**
     * Nothing in this class checks sizes against these minimums; whoever resizes the element has
     * to enforce them.
     */
    protected int minWidth;
    protected int minHeight;
    
    protected int defaultWidth;
    protected int defaultHeight;
    
    /**
     * Did you know, that setDefaultWidth() and setDefaultHeight() exist?!?
     * 
     * @param minWidth > 0 - min width below this width will be prohibited (resize)
     * @param minHeight > 0 - min height below this height will be prohibited (resize)
     * 
     * @param defaultWidth > 0 - default and initial and 1st size
     * @param defaultHeight > 0 - default and initial and 1st size
     */
    public ChangeableSizeDefaults(int minWidth, int minHeight, int defaultWidth, int defaultHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }
    
    public Dimension getDefaultSize() {
        return new Dimension(this.defaultWidth, this.defaultHeight);
    }
    
    /**
     * No check against minWidth, so the default may be set below the minimum or to zero.
     */
    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }

    public void setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
    }
    
    public Dimension getCheckedDefaultSize(double width, double height) {
        // A width or height at or below zero falls back to the default; a positive value is
        // truncated toward zero. With defaults 100x40, (0, 35.7) gives 100x35, and (0.5, -1) gives
        // 0x40.
        return new Dimension(width <= 0 ? this.defaultWidth : (int)width, height <= 0 ? this.defaultHeight : (int)height);
    }
    
    public boolean sizeIsModified(DrawElement drawElement) {
        Rectangle currentDrawElementBounds = drawElement.getBounds();
        // Compares against the defaults, not the minimums; a difference on either axis counts. A
        // null drawElement throws NullPointerException.
        if(currentDrawElementBounds.width != this.getDefaultWidth() || currentDrawElementBounds.height != this.getDefaultHeight()) {
            return true;
        }
        return false;
    }
    
    /**
     * Get the current size of the draw element (calculated by the drawElements getBounds() result,
     * so it's relative to things like zooming in the getBounds() method).
     * The result is a new Dimension object, so you won't be able to change the current size then,
     * as you would loose the draw elements width and height states - please read the class description!
     * 
     * @param drawElement the size, you want to get
     * @return current size as a "cloned" new Dimension object
     */
    public Dimension getCurrentSize(DrawElement drawElement) {
        Rectangle currentDrawElementBounds = drawElement.getBounds();
        // A new Dimension is built on every call; changing it does not resize the element.
        return new Dimension(currentDrawElementBounds.width, currentDrawElementBounds.height);
    }
    
    
    @Override
    public Object clone() {
        ChangeableSizeDefaults clone = null;
        try {
            clone = (ChangeableSizeDefaults) super.clone();
            clone.minWidth = this.minWidth;
            clone.minHeight = this.minHeight;
            clone.defaultWidth = this.defaultWidth;
            clone.defaultHeight = this.defaultHeight;
        } catch (CloneNotSupportedException x) {
            // should never happen
        }
        return clone;
    }
    
}
