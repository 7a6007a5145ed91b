/*
 * Information variant of the top-bar banner, supplying an information icon, a light blue-grey
 * background and a matching darker border line.
 */
package com.velnonex.ibis.configuration.ui.panels;

import java.awt.Color;

public class TopBarInformationPanel extends TopBarNotificationPanel {

  @Override
  protected String getIconPath() {

    return "32x32/colored/message-type_information_32.png";

  }

  @Override
  protected Color getBackgroundColor() {

    return new Color(225, 235, 240, 255);

  }

  @Override
  protected Color getBorderLineColor() {

    return new Color(190, 205, 220, 255);

  }

}
