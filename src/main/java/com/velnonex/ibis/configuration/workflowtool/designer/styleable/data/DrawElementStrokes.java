package com.velnonex.ibis.configuration.workflowtool.designer.styleable.data;

import java.awt.BasicStroke;
import java.util.Arrays;

/**
 * This class makes stroke creation easier - if you want to create a stroke for
 * a line thickness from 2px and with a dashed look, you will need a stroke, wont you?
 */
public class DrawElementStrokes {
    
    /**
     * default thickness for a stroke - may be used for resetting only!
     */
    public static final float DEFAULT_THICKNESS = 1f;
    
    /**
     * stroke pattern types
     */ 
    public static final int NO_LINE = 0;
    /**
     * The line types are indices into DASHES and must stay within 0 to 6 to match its length of 7.
     */
    public static final int SOLID_LINE = 1;
    public static final int DOTTED_LINE = 2;
    public static final int SHORT_DASHED_LINE = 3;
    public static final int LONG_DASHED_LINE = 4;
    public static final int DOTTED_DASHED_LINE = 5;
    public static final int VERY_SHORT_DASHED_LINE = 6;
    
    
    /**
     * predefined dashes
     */ 
    private static final float[] NO_LINE_DASH = new float[] {999f};
    /**
     * A null dash array makes BasicStroke draw a continuous line.
     */
    private static final float[] SOLID_LINE_DASH = null;
    /**
     * A single value repeats for both the drawn and the skipped part: 1 on, 1 off.
     * SHORT_DASHED_LINE_DASH likewise gives 6 on, 6 off.
     */
    private static final float[] DOTTED_LINE_DASH = new float[] {1f};
    private static final float[] SHORT_DASHED_LINE_DASH = new float[] {6f};
    private static final float[] LONG_DASHED_LINE_DASH = new float[] {12f, 5f};
    /**
     * The values alternate drawn and skipped lengths: a 10 dash, 5 gap, a 1 dot, 5 gap.
     */
    private static final float[] DOTTED_DASHED_LINE_DASH = new float[] {10f, 5f, 1f, 5f};
    private static final float[] VERY_SHORT_DASHED_LINE_DASH = new float[] {3f, 2f};
    
    // the different dashes
    private static final float[][] DASHES = new float[7][];
    static {
        DASHES[NO_LINE] = NO_LINE_DASH;
        DASHES[SOLID_LINE] = SOLID_LINE_DASH;
        DASHES[DOTTED_LINE] = DOTTED_LINE_DASH;
        DASHES[SHORT_DASHED_LINE] = SHORT_DASHED_LINE_DASH;
        DASHES[LONG_DASHED_LINE] = LONG_DASHED_LINE_DASH;
        DASHES[DOTTED_DASHED_LINE] = DOTTED_DASHED_LINE_DASH;
        DASHES[VERY_SHORT_DASHED_LINE] = VERY_SHORT_DASHED_LINE_DASH;
    }
    
    
    
    /**
     * no instance
     */ 
    private DrawElementStrokes() {
        // nothing to do
    }
    
    /**
     * Just create and return a stroke, if you have don't know them ;)
     * 
     * @param lineType the type of the line, you want - see constants for the lineTypes 
     * @param lineThickness the thickness of the line in pixel
     * @return a stroke object for the given configuration
     */ 
    public static BasicStroke createStroke(int lineType, float lineThickness) {
        // An out-of-range lineType throws ArrayIndexOutOfBoundsException, and a thickness
        // BasicStroke rejects, such as a negative one, throws IllegalArgumentException. Both give
        // a solid 1px stroke, so createStroke(9, 3f) also loses the 3px thickness.
        try {
            return new BasicStroke(
                    lineThickness, 
                    BasicStroke.CAP_BUTT, 
                    BasicStroke.JOIN_MITER, 
                    1f, 
                    DrawElementStrokes.DASHES[lineType], 
                    1f);
        } catch(Exception ex) {
            return new BasicStroke(
                    DrawElementStrokes.DEFAULT_THICKNESS, 
                    BasicStroke.CAP_BUTT, 
                    BasicStroke.JOIN_MITER, 
                    1f, 
                    DrawElementStrokes.DASHES[SOLID_LINE], 
                    1f);
        }
    }
    
    /**
     * Just return the dash, if you have a lineType ;)
     * 
     * @param lineType which line type do you want to have the dash for?
     * @return a dash array, containing floats for the line pattern (the dash) - solid line returns null!
     */ 
    public static float[] getDash(int lineType) {
        try {
            // This returns the shared array itself; writing into it changes every later stroke of
            // that type.
            return DrawElementStrokes.DASHES[lineType];
        } catch(ArrayIndexOutOfBoundsException ex) {
            // Any index outside 0 to 6 maps to the solid line, which is a null dash.
            return DrawElementStrokes.DASHES[SOLID_LINE];
        }
    }
    
    /**
     * Converts a given dash from a stroke e.g. into a lineType so, that you
     * can use it for strokes and compare the different line types.
     * 
     * @param dash the dash array from a stroke
     * @return a lineType (see constants)
     */ 
    public static int getLineType(float[] dash) {
        // Arrays.equals compares elements, so a copied dash array still matches. The first match
        // wins, and a null dash matches SOLID_LINE.
        for(int i = 0; i < DrawElementStrokes.DASHES.length; i++) {
            if(Arrays.equals(DrawElementStrokes.DASHES[i], dash)) {
                return i;
            }
        }
        // Unknown patterns are reported as solid lines.
        return SOLID_LINE;
    }
    
}
