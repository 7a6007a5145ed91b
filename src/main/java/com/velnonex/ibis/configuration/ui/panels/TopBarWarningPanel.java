/*
 * Warning variant of the top-bar banner, supplying a warning icon, a pale yellow background and a
 * stronger yellow border line.
 */
package com.velnonex.ibis.configuration.ui.panels;

import java.awt.Color;

public class TopBarWarningPanel extends TopBarNotificationPanel {

  @Override
  protected String getIconPath() {

    return "32x32/colored/message-type_warning_32.png";

  }

  @Override
  protected Color getBackgroundColor() {

    return new Color(255, 245, 200, 255);

  }

  @Override
  protected Color getBorderLineColor() {

    return new Color(255, 210, 10, 255);

  }

}
