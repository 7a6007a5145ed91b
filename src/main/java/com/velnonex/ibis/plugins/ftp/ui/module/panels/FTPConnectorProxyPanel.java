/*
 * Builds a proxy settings panel with host, port and optional login, and keeps its fields enabled
 * or disabled according to two checkboxes. The constructor builds the widgets, then syncs their
 * enabled state once. From then on, item listeners on the two boxes run that enabling logic again.
 * loadSettings, validateSettings and saveSettings map the widgets to fixed property keys on a
 * ModulePropertyHandler, so load and save must use the same key for each widget.
 */
package com.velnonex.ibis.plugins.ftp.ui.module.panels;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.labels.HintLabel;
import com.velnonex.ibis.configuration.ui.layout.ListLayout;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

//The Proxy settings panel
public class FTPConnectorProxyPanel extends FTPAbstractDialogGroupPanel {
  private static final long serialVersionUID = 1L;
  private static final IBISTracer Tracer = IBISTracer.getTracer(FTPConnectorProxyPanel.class);
  private IBISJTextField proxyHost;
  private IBISJTextField proxyUserName;
  private IBISJCheckBox chBxEnableProxyConfig;
  private IBISJCheckBox chBxProxyAuthRequired;
  private IBISJPasswordField proxyPassword;
  private IBISJSpinner proxyPort;

  public FTPConnectorProxyPanel() {
    super("SFTPConnectorProxyTitle");

    setLayout(new BorderLayout());

    JPanel wizardPanel = new JPanel(new RowLayout());
    wizardPanel.add(createProxyPanel());
    add(wizardPanel, BorderLayout.CENTER);
    // The enable box starts unchecked, so this call disables host, port, the auth box and the
    // login fields until a load or a click selects it.
    enableDisableProxyFields();
  }
  
  private DialogPanel createProxyPanel() {
    DialogPanel proxyFieldsPanel;
    HintLabel proxySettingsHintLabel = new HintLabel();
    proxySettingsHintLabel.setVisible(false);
    chBxEnableProxyConfig = IBISComponentFactory.createCheckBox(BasePanel.getLangString("SFTPEnableProxySettings")).withName("EnableProxyConfigCheckBox");
    // Any change of selection, whether by a user click or by loadSettings, runs the full enable
    // logic, which also overwrites the auth box.
    chBxEnableProxyConfig.addItemListener(e ->enableDisableProxyFields());

    proxyHost = IBISComponentFactory.createTextField().withName("ProxyHost");
    proxyHost.setHint(BasePanel.getLangString("HintHostNameMissing"));

    // 8080 matches the default that loadSettings uses when no port is stored.
    proxyPort = IBISComponentFactory.createPortSpinner(8080).withName("ProxyPort");

    proxyUserName = IBISComponentFactory.createTextField().withName("ProxyUserName");
    proxyUserName.setHint(BasePanel.getLangString("HintUserNameNotSet"));

    proxyPassword = IBISComponentFactory.createPasswordField().withName("ProxyPassword");
    proxyPassword.setDefaultHint();

    chBxProxyAuthRequired = IBISComponentFactory.createCheckBox(BasePanel.getLangString("SFTPProxyAuthRequired")).withName("ProxyAuthRequired");
    // The listener only refreshes the username and password fields. The outer enable flag still
    // gates them, so ticking this box while the proxy is off leaves them disabled.
    chBxProxyAuthRequired.addItemListener(e -> enableDisableProxyAuthFields());
    chBxProxyAuthRequired.setSelected(false);
    chBxProxyAuthRequired.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));

    JPanel hostPortPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX, ListLayout.FIX));
    hostPortPanel.add(proxyHost);
    hostPortPanel.add(new JLabel(BasePanel.getLangString("SFTPConnectorProxyPort")));
    hostPortPanel.add(proxyPort);

    JPanel userPwPanel = new JPanel(new ListLayout(ListLayout.FILL, ListLayout.FIX, ListLayout.FILL));
    userPwPanel.add(proxyUserName);
    userPwPanel.add(new JLabel(BasePanel.getLangString("SFTPConnectorProxyPassword")));
    userPwPanel.add(proxyPassword);

    proxyFieldsPanel = new DialogPanel();
    proxyFieldsPanel.setEnabled(false); // disable it by default.
    proxyFieldsPanel.addAsRow(proxySettingsHintLabel);
    proxyFieldsPanel.addAsRow(chBxEnableProxyConfig);

    proxyFieldsPanel.addAsRow("SFTPConnectorProxyAddress", hostPortPanel);
    proxyFieldsPanel.addAsRow(chBxProxyAuthRequired);
    proxyFieldsPanel.addAsRow("SFTPConnectorProxyUsername", userPwPanel);
    proxyFieldsPanel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
    return proxyFieldsPanel;
  }

   /**
    * Ties the auth box to the enable box: enabling the proxy ticks auth, and disabling it clears
    * auth and greys it out.
    */
   void enableDisableProxyFields() {
    boolean enabled = chBxEnableProxyConfig.isSelected();
    proxyHost.setEnabled(enabled);
    proxyPort.setEnabled(enabled);
    chBxProxyAuthRequired.setEnabled(enabled);
    chBxProxyAuthRequired.setSelected(enabled);
    // Called directly instead of relying on the auth box listener, so the login fields are updated
    // even when setSelected did not change the auth box state.
    enableDisableProxyAuthFields();
  }

   void enableDisableProxyAuthFields() {
    // Both boxes must be ticked. For example, an enabled proxy with auth cleared leaves the login
    // fields disabled.
    boolean enabled = chBxEnableProxyConfig.isSelected() && chBxProxyAuthRequired.isSelected();
    proxyUserName.setEnabled(enabled);
    proxyPassword.setEnabled(enabled);
  }

  @Override
  public void loadSettings(ModulePropertyHandler ph) {
      Tracer.debug("Loading the saved values when the wizard is opened and sftp protocol is selected.......");
      // Setting the enable box first can fire its listener, which forces the auth box to match it.
      // The saved auth flag is applied afterwards, so this order keeps the stored value. Swapping
      // these lines would lose it.
      chBxEnableProxyConfig.setSelected(ph.getBoolProperty("EnableProxySettings", false));
      proxyHost.setText(ph.getProperty("ProxyServerNameValue",""));
      proxyPort.setValue(ph.getIntProperty("ftpproxyPort", 8080));
      // This can tick the auth box while the proxy is disabled. The box stays greyed out, and the
      // enable box check keeps the login fields disabled.
      chBxProxyAuthRequired.setSelected(ph.getBoolProperty("ProxyAuthenticationRequired",false));
      proxyUserName.setText(ph.getProperty("ProxyLoginValue", ""));
      proxyPassword.setText(ph.getProperty("ProxyPValue",""));
    }

  @Override
  public void validateSettings(WizardErrors errors) {
    // A host is required only when the proxy is enabled. The saved host is otherwise ignored.
    if (chBxEnableProxyConfig.isSelected() && StringUtil.isNotSet(String.valueOf(proxyHost.getText()))) {
      errors.addError(BasePanel.getLangString("SFTPServerNameMissing"), proxyHost);
    }
    // Also tests the enable box. The saved auth flag can be true while the proxy is disabled.
    if (chBxEnableProxyConfig.isSelected() && chBxProxyAuthRequired.isSelected()) {
      if (StringUtil.isNotSet(String.valueOf(proxyUserName.getText()))) {
        errors.addError(BasePanel.getLangString("SFTPServerUserNameMissing"), proxyUserName);
      }
    }
    if (chBxEnableProxyConfig.isSelected() && chBxProxyAuthRequired.isSelected()) {
      // getPassword returns a char array. String.valueOf turns its characters into a String so the
      // emptiness check can run.
      if (StringUtil.isNotSet(String.valueOf(proxyPassword.getPassword()))) {
        errors.addError(BasePanel.getLangString("SFTPServerPasswordMissing"), proxyPassword);
      }
    }
  }

  @Override
  public void saveSettings(ModulePropertyHandler ph) {
    Tracer.debug("Saving the values on the click of finish .......");
      // All values are saved even when the proxy or auth is disabled, so host and login survive a
      // later reload.
      ph.setProperty("EnableProxySettings",chBxEnableProxyConfig.isSelected() );
      ph.setProperty("ProxyServerNameValue", proxyHost.getText());
      // The spinner value is unboxed as an Integer. Any other value type in the model would throw
      // ClassCastException here.
      ph.setProperty("ftpproxyPort", ((Integer)proxyPort.getValue()).intValue());
      ph.setProperty("ProxyAuthenticationRequired",chBxProxyAuthRequired.isSelected() );
      ph.setProperty("ProxyLoginValue",proxyUserName.getText());
      // Unlike the other values, the password is stored by wrapping the char array in a
      // PasswordProperty, under the same key that loadSettings reads back.
      ph.setProperty(new PasswordProperty("ProxyPValue",proxyPassword.getPassword()));
  }
}
