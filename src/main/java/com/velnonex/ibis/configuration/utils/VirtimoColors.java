/*
 * Defines a fixed palette of AWT colors as public constants, grouped into a primary set and a
 * secondary set.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Color;

public class VirtimoColors {

    /**
     * Each constant is created once at class load. Color has no setters, so one instance can be
     * used by any number of components.
     */
    public static final Color PRIMARY_RED = new Color(198,52,65);
    /**
     * The fourth constructor argument is the alpha value. This makes it the only partly
     * transparent color in the palette, while all others use the default full opacity.
     */
    public static final Color PRIMARY_LIGHT_GREY = new Color(173,191,195, 204);
    public static final Color PRIMARY_DARK_GREY = new Color(133,144,156);
    public static final Color PRIMARY_GREEN = new Color(150,190,190);
    public static final Color PRIMARY_DARK_BROWN = new Color(149, 143, 119);
    public static final Color PRIMARY_LIGHT_BROWN = new Color(203, 188, 107);
    public static final Color PRIMARY_ORANGE = new Color(225, 139, 80);
    public static final Color PRIMARY_WARN_GREY = new Color(220, 217, 210);
    public static final Color PRIMARY_BLUE = new Color(103, 116, 136);
    
    public static final Color SECONDARY_RED = new Color(229, 0, 64);
    public static final Color SECONDARY_GREEN = new Color(188, 185, 54);
    public static final Color SECONDARY_YELLOW = new Color(244, 209, 87);
    public static final Color SECONDARY_ORANGE = new Color(225, 144, 39);
    public static final Color SECONDARY_PINK = new Color(232, 58, 124);
    public static final Color SECONDARY_VIOLETT = new Color(130, 105, 172);
    public static final Color SECONDARY_LIGHT_GREEN = new Color(71, 190, 191);
    public static final Color SECONDARY_LIGHTER_GREEN = new Color(150, 210, 218);
    public static final Color SECONDARY_BLUE = new Color(60, 112, 181);
    public static final Color SECONDARY_LIGHT_BLUE = new Color(74, 146, 207);
    public static final Color SECONDARY_LIGHT_GREY = new Color(178, 174, 175);
    public static final Color SECONDARY_DARK_GREY = new Color(137, 135, 136);
}
