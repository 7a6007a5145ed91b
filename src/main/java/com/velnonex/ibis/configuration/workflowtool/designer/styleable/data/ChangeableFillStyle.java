package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import java.awt.Color;

/**
 * DrawElements can use a FillStyle when they want, if they want. It is not obliged, that a
 * DrawElement uses a fill style for their styling - this should only be a convinience for you.
 */
public class ChangeableFillStyle implements Cloneable {
    
    /**
     * The values are not final. Linear styles use 1 to 4 and radial styles 100 to 103; SOLID is 0
     * and isSolid treats anything at or below it as solid.
     */
    public static int SOLID = 0;
    public static int LINEAR_LEFT_TO_RIGHT = 1;
    public static int LINEAR_TOP_TO_BOTTOM = 2;
    public static int LINEAR_RIGHT_TO_LEFT = 3;
    public static int LINEAR_BOTTOM_TO_TOP = 4;
    
    public static int RADIAL_TOP_LEFT = 100;
    public static int RADIAL_TOP_RIGHT = 101;
    public static int RADIAL_BOTTOM_LEFT = 102;
    public static int RADIAL_BOTTOM_RIGHT = 103;
    
    private int fillStyle;
    private int defaultFillStyle;
    private ChangeableColor changeableColor1;
    private ChangeableColor changeableColor2;
    
    /**
     * There has 2 commandos to know: 
     * - if you set the fillStyle, make sure, that every instance of this class treats this.
     * - if you set the fillStyle, make sure to change the fill style to SOLID based on your changeableColor1 only.
     * 
     * @param defaultFillStyle contains the default (=undo) fill style for this fill type
     * @param defaultColor1 contains the default (=undo) color1 for this fill type
     * @param defaultColor2 contains the default (=undo) color2 for this fill type
     */
    public ChangeableFillStyle(int defaultFillStyle, Color defaultColor1, Color defaultColor2) {
        this.fillStyle = defaultFillStyle;
        this.defaultFillStyle = defaultFillStyle;
        // Each color is wrapped on its own, so color1 and color2 track modification against their
        // own defaults.
        this.changeableColor1 = new ChangeableColor(defaultColor1);
        this.changeableColor2 = new ChangeableColor(defaultColor2);
    }
    
    public boolean isFillStyleModified() {
        return fillStyle != defaultFillStyle;
    }
    
    public boolean isSolid() {
        // setFillStyle rejects negatives, so a negative value can only come from the constructor's
        // default, and it counts as solid.
        return fillStyle <= SOLID;
    }
    
    public boolean isFillStyle(int fillStyle) {
        return this.fillStyle == fillStyle;
    }
    
    public int getFillStyle() {
        return fillStyle;
    }
    public void setFillStyle(int newFillStyle) {
        // Negative values are ignored and the old style stays; any non-negative value is accepted,
        // even one not listed above, such as 5.
        if(newFillStyle >= 0) {
            this.fillStyle = newFillStyle;
        }
    }
    public int getDefaultFillStyle() {
        return defaultFillStyle;
    }
    public ChangeableColor getChangeableColor1() {
        return changeableColor1;
    }
    public ChangeableColor getChangeableColor2() {
        return changeableColor2;
    }
    
    
    @Override
    public Object clone() {
        ChangeableFillStyle clone = null;
        try {
            clone = (ChangeableFillStyle) super.clone();
            clone.fillStyle = this.fillStyle;
            clone.defaultFillStyle = this.defaultFillStyle;
            // Both color holders are cloned, so changing a color on the clone leaves this fill
            // style unchanged.
            clone.changeableColor1 = (ChangeableColor) changeableColor1.clone();
            clone.changeableColor2 = (ChangeableColor) changeableColor2.clone();
        } catch (CloneNotSupportedException x) {
            // should not happen
        }
        return clone;
    }
    
}
