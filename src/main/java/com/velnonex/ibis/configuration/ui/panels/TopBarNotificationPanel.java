/*
 * Banner panel that starts hidden and shows a wrapping text label beside an optional icon, with
 * the icon path and colors supplied by subclasses through overridable getters. The constructor
 * already calls these getters, before any subclass field initializers run, so overrides return
 * constants, as both shown subclasses do. setText shows the panel only when StringUtil.isSet
 * accepts the text. In isBOD mode, setText drops the inner padding and reserves bottom space under
 * the label for each text line.
 */
package com.velnonex.ibis.configuration.ui.panels;

import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.labels.IBISWrappingLabel;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class TopBarNotificationPanel extends IBISJPanel {

  /**
   * Icons are scaled to 16x16 whatever their source size, for example the 32x32 images the
   * subclasses name.
   */
  private static final int ICON_WIDTH = 16;
  private static final int ICON_HEIGHT = 16;

  private IBISWrappingLabel contentLabel;
  /**
   * Set by setText(String, boolean) and kept, so it also governs later one-argument setText calls.
   */
  private boolean isBOD = false;

  public TopBarNotificationPanel() {

    super(new BorderLayout(10, 0));
    initializePanel();
    setVisible(false);

  }

  private void initializePanel() {

    addIcon();
    addContent();
    layoutPanel(false);

  }

  /**
   * Only the inner padding depends on the mode: 7 pixels per side normally, none in isBOD mode.
   */
  private void layoutPanel(boolean isBusinessObjectDiagram) {

    Border lineBorder = BorderFactory.createLineBorder(getBorderLineColor());
    Border innerBorder;

    if(!isBusinessObjectDiagram) {
      innerBorder = BorderFactory.createEmptyBorder(7, 7, 7, 7);
    }
    else {
      innerBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
    }

    setBorder(BorderFactory.createCompoundBorder(lineBorder, innerBorder));
    setBackground(getBackgroundColor());

  }

  private void addContent() {

    this.contentLabel = new IBISWrappingLabel();
    add(contentLabel, BorderLayout.CENTER);
    layoutLabel();

  }

  private void addIcon() {

    ImageIcon icon = createIcon();
    // Without an icon path no icon label is added, leaving the west area empty.
    if (icon != null) {
      JLabel iconLabel = new JLabel(icon, SwingConstants.CENTER);
      add(iconLabel, BorderLayout.WEST);
    }

  }

  private ImageIcon createIcon() {

    String iconPath = getIconPath();
    if (StringUtil.isSet(iconPath)) {
      return ImageServer.getInstance().getScaledImageIcon(iconPath, ICON_WIDTH, ICON_HEIGHT);
    }

    return null;

  }

  protected abstract String getIconPath();

  private void layoutLabel() {

    Color textColor = getTextColor();
    if (textColor != null) {
      contentLabel.setForeground(textColor);
    }

    contentLabel.setBorder(new EmptyBorder(0, 0, 0, 0));

  }

  protected Color getBackgroundColor() {

    return null;

  }

  protected Color getBorderLineColor() {

    return Color.BLACK;

  }

  protected Color getTextColor() {

    return Color.BLACK;

  }

  public void setText(String text, boolean isBOD) {

    this.isBOD = isBOD;
    setText(text);

  }

  public void setText(String text) {

    // Null or unset text hides the panel, and the last branch below clears the label.
    setVisible(text);

    if (StringUtil.isSet(text) && !isBOD) {
      contentLabel.setText(text);
    }
    else if (StringUtil.isSet(text) && isBOD) {
      // Bottom padding is 16 pixels per line: "a\nb" splits into 2 parts and gets 32 pixels, while
      // a trailing newline adds nothing because split drops trailing empty strings.
      contentLabel.setBorder(new EmptyBorder(0, 0, 16 * text.split("\n").length, 0));
      layoutPanel(true);
      contentLabel.setText(text);
    }
    else {
      contentLabel.setText("");
    }

  }

  private void setVisible(String text) {

    setVisible(StringUtil.isSet(text));

  }

}
