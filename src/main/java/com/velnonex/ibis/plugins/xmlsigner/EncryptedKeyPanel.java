/*
 * Builds a small Swing panel where the user types the password of an encrypted private key. The
 * constructor adds the pane from createInputPane, which also stores the password field that
 * getPassword later reads. The label text comes from the resource bundle of
 * XMLSignerPluginSignPanel, not from a bundle of this class.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;

public class EncryptedKeyPanel extends IBISJPanel {
  
  IBISJPanel containerPanel;
  IBISJPasswordField keyPass;
  IBISJLabel keyPassLabel;
  
  private final transient ResourceManager bundle = 
      ResourceManager.getInstance(XMLSignerPluginSignPanel.class, "bundle");

  public EncryptedKeyPanel() {
    this.add(createInputPane());
  }
  
  protected JComponent createInputPane() {
    containerPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("containerPanel");    

    IBISJPanel keyPassPanel = new IBISJPanel();

    keyPassPanel.setOpaque(true);
    // Alpha 0 makes the background colour fully transparent.
    keyPassPanel.setBackground(new Color(0, 0, 0, 0));

    keyPass = IBISComponentFactory.createPasswordField(20).withName("ComparePassword");

    keyPassLabel = IBISComponentFactory.createLabel().withName("keyPassLabel");
    keyPassLabel.setText(bundle.getString("XMLSignDialog.EncryptedPrivateKey.Password"));
    
    // Indices 0 and 1 place the label before the field.
    keyPassPanel.add(keyPassLabel, 0);
    keyPassPanel.add(keyPass, 1);

    containerPanel.setOpaque(true);
    containerPanel.add(keyPassPanel);

    containerPanel.setOpaque(true);
    containerPanel.setBackground(new Color(0, 0, 0, 0));

    return containerPanel;
  }
  
  /**
   * The field's char array becomes a String. This only works after construction, because keyPass
   * is assigned inside createInputPane.
   */
  public String getPassword() {
    return String.valueOf(keyPass.getPassword());
  }
  
  
}
