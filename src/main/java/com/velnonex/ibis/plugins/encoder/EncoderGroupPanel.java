/*
 * Titled group section for the encoder dialog; its title and row labels are bundle keys looked up
 * in the encoder bundle.
 */
package com.velnonex.ibis.plugins.encoder;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * Panel for group section within encoder dialog
 */
class EncoderGroupPanel extends DialogGroupPanel {

  public EncoderGroupPanel(String title) {
    // An instance method can't be called inside the super argument, so the translated title is set
    // after construction.
    super("");
    setTitle(getLangString(title));
  }

  @Override
  public String getLangString(String i18nKey) {
    return EncoderStatics.RES.getString(i18nKey);
  }

  @Override
  public void addAsRow(String i18nKey, Component rightComponent) {
    super.addAsRow(new JLabel(getLangString(i18nKey)), rightComponent);
  }
}
