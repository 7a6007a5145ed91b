package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import java.awt.Stroke;

/**
 * DrawElements can use a BorderType when they want, if they want. It is not obliged, that a
 * DrawElement uses a border type for their styling - this should only be a convinience for you.
 */
public class ChangeableBorderType implements Cloneable {
    
    private int lineType;
    private int defaultLineType;
    private float lineThickness;
    private float defaultLineThickness;
    /**
     * Cached stroke built from lineType and lineThickness; null means it must be rebuilt on the
     * next getStroke call.
     */
    private Stroke stroke = null;

    /**
     * This class needs to know, which lineType (like DOTTED_LINE -> 2) and which 
     * thickness (1.5f - measure is px) is your default. This is the only thing you 
     * have to know about the class and now you are ready to go! 
     * 
     * @param defaultLineType contains the default (=undo) lineType for this border type
     * @param defaultLineThickness contains the default (=undo) line thickness for this border type
     */
    public ChangeableBorderType(int defaultLineType, float defaultLineThickness) {
        this.lineType = defaultLineType;
        this.defaultLineType = defaultLineType;
        this.lineThickness = defaultLineThickness;
        this.defaultLineThickness = defaultLineThickness;
    }
    
    public boolean isLineTypeModified() {
        return lineType != defaultLineType;
    }
    
    public boolean isLineType(int lineType) {
        return this.lineType == lineType;
    }

    public int getLineType() {
        return lineType;
    }

    public void setLineType(int lineType) {
        // The cache is cleared only on a real change, so setting the same type again keeps the
        // built stroke; without the reset the old pattern would keep being drawn.
        if(lineType != this.lineType) {
            this.lineType = lineType;
            this.stroke = null;
        }
    }

    public int getDefaultLineType() {
        return defaultLineType;
    }
    
    
    public boolean isLineThicknessModified() {
        return lineThickness != defaultLineThickness;
    }
    
    public float getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(float lineThickness) {
        // Exact float comparison: 1.5f then 1.5f keeps the cache, while 1.5f then 1.50001f
        // rebuilds it.
        if(lineThickness != this.lineThickness) {
            this.lineThickness = lineThickness;
            this.stroke = null;
        }
    }

    public float getDefaultLineThickness() {
        return defaultLineThickness;
    }
    
    
    
    
    public Stroke getStroke() {
        if(this.stroke == null) {
            // createStroke falls back to a solid stroke on bad input, so this never caches or
            // returns null.
            this.stroke = DrawElementStrokes.createStroke(lineType, lineThickness);
        }
        return this.stroke;
    }
    
    
    
    @Override
    public Object clone() {
        ChangeableBorderType clone = null;
        try {
            clone = (ChangeableBorderType) super.clone();
            clone.lineType = this.lineType;
            clone.defaultLineType = this.defaultLineType;
            clone.lineThickness = this.lineThickness;
            clone.defaultLineThickness = this.defaultLineThickness;
            // The clone builds its own stroke on first use instead of sharing this instance's
            // cache.
            clone.stroke = null;
        } catch (CloneNotSupportedException x) {
            // should not happen
        }
        return clone;
    }
    
}
