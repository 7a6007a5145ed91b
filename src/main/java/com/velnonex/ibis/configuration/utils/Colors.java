/*
 * Holds the colour constants shared by the client UI, plus a palette builder and a converter to
 * hex text. The class has only static members, and its private constructor blocks instances.
 */
package com.velnonex.ibis.configuration.utils;

import java.awt.Color;

public class Colors {

    /**
     * Light grey with alpha 200 of 255, so whatever lies beneath still shows through slightly.
     */
    public static final Color transparentBackgroundColor = new Color(225, 225, 225, 200);
    public static final Color backgroundColor = Color.WHITE;

    /**
     * An alpha of 0 makes this white fully transparent.
     */
    public static final Color CLEAR_COLOR = new Color(1.0f, 1.0f, 1.0f, 0.0f);

    public static final Color TEXT_COLOR = Color.BLACK;

    public static final Color workflowSelectionColor = new Color(200, 0, 0);
    public static final Color moverSelectionColor = Color.lightGray;
    public static final Color workflowHoverColor = new Color(0, 0, 200);
    public static final Color workflowGeneralColor = new Color(0, 0, 0);
    public static final Color workflowRubberbandColor = new Color(0, 0, 255);
    public static final Color birdViewSeparationColor = new Color(245, 245, 245);

    public static final Color businessWorkflowFrameBackgroundColor = new Color(158, 163, 211, 100);

    public static final Color textFieldColor = Color.WHITE;
    public static final Color textFieldDisabledColor = new Color(180,180,180);

    public static final int DEACTIVATED_ALPHA_CHANNEL = 128;


    public static final Color SOURCE_TREE = new Color(40, 76, 106);
    public static final Color SOURCE_TREE_BACKGROUND = new Color(245, 248, 251);

    public static final Color TARGET_TREE = new Color(10, 10, 10);
    public static final Color TARGET_TREE_BACKGROUND = new Color(246,246, 246);

    public static final Color RESULT_TREE = new Color(21, 67, 103);
    public static final Color RESULT_TREE_BACKGROUND = new Color(243, 251, 250);

    public static final Color DEFAULT_TREE_BACKGROUND = new Color(240, 240, 240);


    public static final Color TEST_TASK = new Color(200, 150, 50);

    /**
     * Builds a new array of fifteen colours on every call, in three rows of five from dark through
     * medium to light, so a caller can change its own copy freely. The fifth colour of each row is
     * one of the named constants declared below.
     */
    public static Color[] getDefaultPaintColorSequenceArray() {

      return new Color[] {
          //Dark
          new Color(56, 74, 124),
          new Color(179, 60, 27),
          new Color(255, 208, 0),
          new Color(117, 159, 33),
          VELNONEX_DARK,
          //Medium
          new Color(116, 128, 163),
          new Color(201, 119, 96),
          new Color(255, 227, 102),
          new Color(159, 187, 100),
          VELNONEX_BEIGE,
          //Light
          new Color(155, 164, 189),
          new Color(255, 177, 164),
          new Color(255, 237, 153),
          new Color(200, 216, 166),
          INUIT_LIGHT_BEIGE
      };
  }

  public static final Color VELNONEX_YELLOW = new Color(255, 220, 0);
  public static final Color VELNONEX_RED = new Color(217, 0, 26);
  public static final Color VELNONEX_GREEN = new Color(0, 123, 47);
  public static final Color VELNONEX_BLUE = new Color(0, 77, 145);
  public static final Color VELNONEX_DARK = new Color(105, 90, 77);
  public static final Color VELNONEX_BEIGE = new Color(209, 195, 187);
  public static final Color INUIT_LIGHT_BEIGE = new Color(231, 225, 221);

  public static final Color ITEM_NEW_COLOR = new Color(10, 120, 0);
  public static final Color ITEM_MODIFIED_COLOR = new Color(0, 50, 160);
  public static final Color ITEM_INCOMPLETE_COLOR = Color.RED;

  public static final Color WARNING_COLOR = Color.red;
  public static final Color WARNING_COMPONENT_BACKGROUND_COLOR = new Color(239, 219, 219);


  /**
   * The mask drops the alpha byte, and the OR sets bit 24 so the hex text always has seven digits;
   * cutting the leading 1 leaves exactly six zero-padded digits. For Color(0, 0, 200) the RGB part
   * is 0xc8, the OR gives 0x10000c8, the hex text is "10000c8" and the result is "#0000c8".
   */
  public static String toHexString(Color c) {
    return "#" + Integer.toHexString(c.getRGB() & 0x00ffffff | 0x1000000).substring(1);
  }

  /**
   * Private, so no instance can be created; every member is static.
   */
  private Colors() {
      // constructor not to be used
  }

}
