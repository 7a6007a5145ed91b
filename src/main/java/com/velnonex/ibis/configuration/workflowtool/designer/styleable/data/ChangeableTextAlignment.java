package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

/**
 * This ChangeableTextAlignment provides a way to style a text alignment in one place - this way 
 * just this possible changes are predetermined. The setters are available for the draw element to
 * allow a quick rendering, therefore it must be guaranteed, that the "getHorizontalAlignment()" method 
 * will return a valid horizontal alignment - or the drawElement may be useless!
 */
public class ChangeableTextAlignment implements Cloneable {
    
    /**
     * None of the setters validates its value; the caller must pass a valid alignment, or the
     * element may render with an unusable one.
     */
    private int horizontalAlignment;
    private int defaultHorizontalAlignment;
    private int verticalAlignment;
    private int defaultVerticalAlignment;
    
    /**
     * This class needs to know, which alignment number (like horizontal: AlignModel.LEFT or AlignModel.CENTER)
     * is your default for horizontal and/or vertical.
     * 
     * @param defaultHorizontalAlignment contains the default (=undo) horizontal alignment
     * @param defaultVerticalAlignment contains the default (=undo) vertical alignment
     */
    public ChangeableTextAlignment(int defaultHorizontalAlignment, int defaultVerticalAlignment) {
        this.horizontalAlignment = defaultHorizontalAlignment;
        this.defaultHorizontalAlignment = defaultHorizontalAlignment;
        this.verticalAlignment = defaultVerticalAlignment;
        this.defaultVerticalAlignment = defaultVerticalAlignment;
    }
    
    
    public boolean isHorizontalAlignmentModified() {
        // Modification is measured only against the default given to the constructor.
        return horizontalAlignment != defaultHorizontalAlignment;
    }
    
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }
    
    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public int getDefaultHorizontalAlignment() {
        return defaultHorizontalAlignment;
    }

    
    public boolean isVerticalAlignmentModified() {
        return verticalAlignment != defaultVerticalAlignment;
    }
    
    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public int getDefaultVerticalAlignment() {
        return defaultVerticalAlignment;
    }

    @Override
    public Object clone() {
        ChangeableTextAlignment clone = null;
        try {
            // All fields are primitives, so the clone is fully independent of this instance.
            clone = (ChangeableTextAlignment) super.clone();
            clone.horizontalAlignment = this.horizontalAlignment;
            clone.defaultHorizontalAlignment = this.defaultHorizontalAlignment;
            clone.verticalAlignment = this.verticalAlignment;
            clone.defaultVerticalAlignment = this.defaultVerticalAlignment;
        } catch (CloneNotSupportedException x) {
            // should never happen
        }
        return clone;
    }
}
