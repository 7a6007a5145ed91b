/*
 * Builds the Swing panel for SSL client authentication through an HSM. A checkbox-headed group
 * holds the HSM provider path, a choice between a typed PIN and a PIN alias, the key alias for
 * client authentication, and a browsable truststore file with its validity date.
 * prepareAuthenticationPanel fills the controls and the truststore state from connection data,
 * isValidPanel checks them, and savePanelToConnectionData writes them back. The loaded truststore,
 * its file and its password are shared state, set by the browse action or by preparation and read
 * when saving. Listeners on the group checkbox and the alias radio button keep each field's
 * enabled state in step with the selections.
 */
package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.KeyStore;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;

/**
 * The HSM panel of the SSL authentication configuration.
 *
 * <p>Declares the components that are displayed on this panel.</p>
 */

public class SSLClientHSMAuthenticationPanel extends AbstractSSLAuthenticationPanel {

  /**
   * Every label and message text on this panel is looked up through this manager, using the
   * "ssldialog" resources tied to SSLConfigDialog.
   */
  private final transient ResourceManager resourceManager = ResourceManager.getInstance(SSLConfigDialog.class, "ssldialog");

  private CheckBoxedGroupPanel clientHSMAuthenticationPanel;

  private IBISJTextField configFileNameField;

  /**
   * Both buttons join one ButtonGroup, so at most one PIN source is selected; manual entry starts
   * selected and the alias option starts disabled.
   */
  private IBISJRadioButton manualPinRadioButton;
  private IBISJRadioButton pinAliasRadioButton;

  private IBISJTextField aliasLabelClientAuthentication;

  private IBISJPasswordField pinField;

  private IBISJTextField hsmPinAliasField;

  private BrowsableTextComponent aliasBrowsableTextComponent;

  private IBISJTextField txtClientHSMAuthenticationTrustStore;

  private BrowsableTextComponent browseHSMTrustStore;

  private SSLAuthenticationDecoratorLabel lblClientHSMTrustStoreValidity;

  /**
   * The truststore, its file and its password are assigned together by the browse action;
   * preparation sets only the store and the file.
   */
  private transient KeyStore trustStoreHSM;

  private File trustStoreFileHSM;

  private char[] trustStoreHSMPassword;

  /**
   * The whole checkbox group fills the centre of a BorderLayout with 5-pixel gaps.
   */
  public SSLClientHSMAuthenticationPanel() {
    setLayout(new BorderLayout(5, 5));
    Component authenticationComponent = createPanel();
    add(authenticationComponent, BorderLayout.CENTER);
  }

  public File getHSMTrustStoreFile() {
    return trustStoreFileHSM;
  }

  /**
   * Returns the HSM truststore held by this panel, the same object that savePanelToConnectionData
   * passes to setTrustStoreHSM.
   */
  public KeyStore getServerTrustStore() {
    return trustStoreHSM;
  }

  public boolean isClientHSMAuthenticationSelected() {
    return clientHSMAuthenticationPanel.isSelected();
  }

  private Component createPanel() {
    // The group's checkbox switches all of its rows on or off; the override below adjusts two
    // things after that switch.
    clientHSMAuthenticationPanel = new CheckBoxedGroupPanel(getLangString("ssl.UseHSM")) {

      @Override
      public String getComponentName() {
        return "HSMClientAuthentication";
      }

      @Override
      public void setContentEnabled(boolean enabled) {
        super.setContentEnabled(enabled);
        // The truststore path is never typed in, only set through the browse action, and
        // pinSelection then re-applies which of the two PIN inputs is active.
        txtClientHSMAuthenticationTrustStore.setEditable(false);
        pinSelection();
      }
    };
    createHsmProvider();
    createPinField();
    createAliasLabelFieldForClientAuthentication();
    // Besides toggling the group content, the provider path and client-auth alias fields are
    // enabled and made editable to match the checkbox, and the truststore field is mandatory only
    // while HSM authentication is ticked.
    clientHSMAuthenticationPanel.addItemListener(e -> {
      clientHSMAuthenticationPanel.setContentEnabledOrDisabled();
      configFileNameField.setEnabled(clientHSMAuthenticationPanel.isSelected());
      configFileNameField.setEditable(clientHSMAuthenticationPanel.isSelected());
      aliasLabelClientAuthentication.setEnabled(clientHSMAuthenticationPanel.isSelected());
      aliasLabelClientAuthentication.setEditable(clientHSMAuthenticationPanel.isSelected());
      txtClientHSMAuthenticationTrustStore.setMandatory(clientHSMAuthenticationPanel.isSelected());
    });

    txtClientHSMAuthenticationTrustStore = IBISComponentFactory.createTextField().withName("HSMTruststore");
    browseHSMTrustStore = new BrowsableTextComponent(txtClientHSMAuthenticationTrustStore,
        getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // The chosen file is first read with no password; only an EmptyKeyStoreException leads
            // to asking the user for a password and reading the file again with it.
            File file = chooseAuthenticationFile(getLangString("ssl.dialog.button.truststore.upload"));
            if (file != null) {
              char[] password = null;
              KeyStore store = null;
              try {
                store = loadKeyStoreFileAndThrowIfEmpty(file, getTrustStoreLoaderStrategy(null));
              } catch (EmptyKeyStoreException ex) {
                password = getPasswordFromUser(true);
                store = loadTrustStore(file, password);
              }

              // When no store could be loaded, the previous truststore, file and password stay as
              // they were; when the first read succeeds, the stored password becomes null.
              if (store != null) {
                trustStoreHSM = store;
                trustStoreFileHSM = file;
                trustStoreHSMPassword = password;
                decorateKeyStoreValidityDate(trustStoreHSM, lblClientHSMTrustStoreValidity);
                txtClientHSMAuthenticationTrustStore.setText(file.getAbsolutePath());
              }
            }
          }
        });
    lblClientHSMTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {
      @Override
      public String getComponentName() {
        return "HSMTruststoreValidity";
      }
    };
    // The truststore row and its validity row are added after the rows built by the helper
    // methods, so they appear last in the group.
    clientHSMAuthenticationPanel.addAsRow(new IBISJLabel(getLangString("login.dialog.ssl.trustStoreFile")),
        browseHSMTrustStore);
    clientHSMAuthenticationPanel.addAsRow(new IBISJLabel(getLangString("ssl.dialog.valid.until")),
        lblClientHSMTrustStoreValidity);
    return clientHSMAuthenticationPanel;
  }

  //HSM provider configuration path
  private void createHsmProvider() {
    IBISJLabel leftComponent = new IBISJLabel(getLangString("ssl.HSMProvider"));
    configFileNameField = IBISComponentFactory.createTextField().withName("HSMProvider");
    clientHSMAuthenticationPanel.addAsRow(leftComponent, configFileNameField);
  }

  private void createPinField() {
    IBISJLabel leftComponent = new IBISJLabel(getLangString("ssl.PinField"));
    // The PIN label sits on its own row above the two PIN options.
    clientHSMAuthenticationPanel.addAsRow(leftComponent);

    //Manual PIN stored directly in password field
    createRadioButtonForStaticPin();

    //Pin is used from specific alias
    createRadioButtonForPinAlias();

    ButtonGroup radioButtonGroup = new ButtonGroup();
    radioButtonGroup.add(manualPinRadioButton);
    radioButtonGroup.add(pinAliasRadioButton);

    //PIN options listener
    addPinOptionsListener();

    //Configuration panel for Static Pin
    DialogPanel staticPinPanel = new DialogPanel();
    pinField = IBISComponentFactory.createPasswordField().withName("PinField");

    // The manual PIN button shares a row with the password field it controls.
    staticPinPanel.add(manualPinRadioButton);
    staticPinPanel.add(pinField);
    clientHSMAuthenticationPanel.addAsRow(staticPinPanel);

    //Configuration panel for PIN Alias
    DialogPanel aliasPinPanel = new DialogPanel();
    aliasPinPanel.add(pinAliasRadioButton);
    // Only the alias selection component of the ChooseAliasPanel is placed in the layout, beside
    // the alias radio button.
    aliasPinPanel.add(buildAliasAuthenticationPanel().getAliasSelection());
    clientHSMAuthenticationPanel.addAsRow(aliasPinPanel);
  }

  private void createRadioButtonForStaticPin() {
    manualPinRadioButton = IBISComponentFactory
        .createRadioButton(getLangString("ssl.ManualPinRadioButton")).withName("ManualPinRadioButton");
    manualPinRadioButton.setSelected(true);
    manualPinRadioButton.setEnabled(true);
    clientHSMAuthenticationPanel.addAsRow(manualPinRadioButton);
  }

  private void createRadioButtonForPinAlias() {
    pinAliasRadioButton = IBISComponentFactory
        .createRadioButton(getLangString("ssl.UseAliasRadioButton")).withName("UseAliasRadioButton");
    pinAliasRadioButton.setSelected(false);
    pinAliasRadioButton.setEnabled(false);
    clientHSMAuthenticationPanel.addAsRow(pinAliasRadioButton);
  }


  /**
   * Keeps references to the alias text box and its browse component so pinSelection can enable or
   * disable them, and renames both for lookup by name.
   */
  private ChooseAliasPanel buildAliasAuthenticationPanel() {
    ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
    hsmPinAliasField = aliasAuthenticationPanel.getAliasTextBox();
    hsmPinAliasField.setName("pinAlias");
    aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
    aliasBrowsableTextComponent.setName("pinAliasBrowser");
    return aliasAuthenticationPanel;
  }

  private void createAliasLabelFieldForClientAuthentication() {
    IBISJLabel leftComponent = new IBISJLabel(getLangString("ssl.AliasForClientAuth"));
    aliasLabelClientAuthentication = IBISComponentFactory.createTextField().withName("aliasForClientAuth");
    // The hint text tells the user what to enter; the field value is saved as the HSM alias for
    // client authentication.
    aliasLabelClientAuthentication.setHint(getLangString("ssl.AS4HintForClientAuthKeyLabelFromHSM"));
    clientHSMAuthenticationPanel.addAsRow(leftComponent, aliasLabelClientAuthentication);
  }

  private void addPinOptionsListener() {
    // Selecting manual entry deselects the alias button through the ButtonGroup, which also fires
    // an item event here, so this single listener catches both directions.
    ItemListener listener = itemEvent -> pinSelection();
    pinAliasRadioButton.addItemListener(listener);
  }

  /**
   * With the alias option selected, the password field is disabled and the alias text box and its
   * browse button are enabled; otherwise the reverse.
   */
  private void pinSelection() {
    if (pinAliasRadioButton.isSelected()) {
      pinField.setEnabled(false);
      hsmPinAliasField.setEnabled(true);
      aliasBrowsableTextComponent.getBrowseButton().setEnabled(true);
    } else {
      pinField.setEnabled(true);
      hsmPinAliasField.setEnabled(false);
      aliasBrowsableTextComponent.getBrowseButton().setEnabled(false);
    }
  }

  /**
   * Protected so the loading strategy can be replaced; a null password is passed for the first,
   * passwordless attempt.
   */
  protected TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
    return new TrustStoreFileLoaderStrategy(password);
  }

  private KeyStore loadTrustStore(File trustStoreFile, char[] password) {
    return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
  }

  /**
   * Used during preparation, where no password is known, so the file is always read with a null
   * password.
   */
  private KeyStore loadTrustStore(File trustStoreFile) {
    return loadTrustStore(trustStoreFile, null);
  }

  @Override
  public void prepareAuthenticationPanel(ConnectionData connectionData) {
    prepareClientAuthenticationPanel(connectionData);
  }

  private void prepareClientAuthenticationPanel(ConnectionData connectionData) {
    // With null connection data nothing is loaded, but the display step and the enable refresh
    // below still run on whatever store the panel already holds.
    if (connectionData != null) {
      clientHSMAuthenticationPanel.setSelected(connectionData.isClientHSMAuth());

      if (isClientHSMAuthenticationSelected()) {
        // These reads cast to SSLConnectionData, so HSM settings are expected to arrive in that
        // subtype.
        trustStoreHSM = ((SSLConnectionData) connectionData).getTrustStoreHSM();
        trustStoreFileHSM = ((SSLConnectionData) connectionData).getHsmTrustStoreFile();

        // A truststore already held in the connection data is preferred; otherwise it is read from
        // the recorded file.
        if (trustStoreHSM == null) {
          trustStoreHSM = loadTrustStore(((SSLConnectionData) connectionData).getHsmTrustStoreFile());
        }

        configFileNameField.setText(((SSLConnectionData) connectionData).getSslHsmProviderPath());
        boolean pinAliasSelected = ((SSLConnectionData) connectionData).getIsSSLHsmPinAliasSelected();
        // Only the active PIN source is restored; the other input keeps its current content.
        if (pinAliasSelected) {
          pinAliasRadioButton.setSelected(true);
          hsmPinAliasField.setText(((SSLConnectionData) connectionData).getSslHsmPinAlias());
        } else {
          manualPinRadioButton.setSelected(true);
          pinField.setText(((SSLConnectionData) connectionData).getSslHsmPin());
        }

        aliasLabelClientAuthentication.setText(((SSLConnectionData) connectionData).getSslHsmAliasForClientAuth());
      }

      // This also runs when HSM authentication is not selected. It then records the configured
      // HSM truststore file as the HSM truststore file.
      if (trustStoreHSM == null) {
        trustStoreHSM = loadTrustStore(((SSLConnectionData) connectionData).getHsmTrustStoreFile());
        trustStoreFileHSM = ((SSLConnectionData) connectionData).getHsmTrustStoreFile();
      }
    }
    // With a loaded store, its validity date is shown and the field stops being mandatory; the
    // path is shown only when a file is known.
    if (trustStoreHSM != null) {
      decorateKeyStoreValidityDate(trustStoreHSM, lblClientHSMTrustStoreValidity);
      txtClientHSMAuthenticationTrustStore.setMandatory(false);
      if (trustStoreFileHSM != null) {
        txtClientHSMAuthenticationTrustStore.setText(trustStoreFileHSM.getAbsolutePath());
      }
    }
    // Applies the checkbox state to all rows after the values above are set.
    clientHSMAuthenticationPanel.setContentEnabledOrDisabled();
  }

  @Override
  public boolean isValidPanel() {
    // Checks run in a fixed order: truststore loaded, provider path filled, then the PIN input for
    // the chosen mode. The first failure shows a warning, moves focus to the control to fix and
    // returns false.
    if (isClientHSMAuthenticationSelected() && trustStoreHSM == null) {
      IBISMessage.getInstance().showWarning(this, getLangString("login.dialog.ssl.trustStoreFileNotFound"));
      ComponentUtils.requestFocus(browseHSMTrustStore.getBrowseButton());
      return false;
    }
    if (isClientHSMAuthenticationSelected() && configFileNameField.getText().isEmpty()) {
      IBISMessage.getInstance().showWarning(this, getLangString("ssl.HsmProviderPath.Invalid"));
      ComponentUtils.requestFocus(configFileNameField);
      return false;
    }
    // check if manual pin radio button is chosen and pin field is empty
    if (isClientHSMAuthenticationSelected() && manualPinRadioButton.isSelected()) {
      if (pinField.getPassword().length == 0) {
        IBISMessage.getInstance().showWarning(this, getLangString("ssl.HsmPin.Invalid"));
        ComponentUtils.requestFocus(pinField);
        return false;
      }
      // check if alias pin radio button is chosen and hsmPinAliasField is empty
    }
    else if (isClientHSMAuthenticationSelected() && hsmPinAliasField.getText().isEmpty()) {
      IBISMessage.getInstance().showWarning(this, getLangString("ssl.HsmPinAlias.Invalid"));
      ComponentUtils.requestFocus(hsmPinAliasField);
      return false;
    }

    // An unticked HSM group always passes.
    return true;
  }

  public char[] getTrustStoreHSMPassword() {
    return trustStoreHSMPassword;
  }

  @Override
  public void savePanelToConnectionData(SSLConnectionData connectionData) {
    // The flag is always written, but the remaining values only when the group is ticked, so
    // unticking it leaves earlier HSM values in the connection data.
    connectionData.setClientHSMAuth(isClientHSMAuthenticationSelected());
    if (isClientHSMAuthenticationSelected()) {
      connectionData.setSslHsmProviderPath(configFileNameField.getText());
      connectionData.setIsSSLHsmPinAliasSelected(pinAliasRadioButton.isSelected());
      if (pinAliasRadioButton.isSelected()) {
        // The unused PIN source is cleared: in alias mode with alias "pinA", the saved PIN is ""
        // and the saved alias is "pinA".
        connectionData.setSslHsmPin("");
        connectionData.setSslHsmPinAlias(hsmPinAliasField.getText());
      } else {
        connectionData.setSslHsmPin(new String(pinField.getPassword()));
        connectionData.setSslHsmPinAlias("");
      }
      connectionData.setSslHsmAliasForClientAuth(aliasLabelClientAuthentication.getText());
      connectionData.setHsmTrustStoreFile(getHSMTrustStoreFile());
      connectionData.setTrustStoreHSM(getServerTrustStore());
      // The password is stored as the server truststore password only when one was entered in the
      // browse action; a null password leaves the existing value unchanged.
      if (getTrustStoreHSMPassword() != null) {
        connectionData.setServerTrustStorePassword(new String(getTrustStoreHSMPassword()));
      }

    }
  }

  @Override
  public IBISFileChooser createFileChooser(String title) {
    // Narrows the base chooser to truststore and certificate files with
    // SSLTrustStoreCertificateFileFilter.
    IBISFileChooser chooser = super.createFileChooser(title);
    chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
    return chooser;
  }


  @Override
  public String getComponentName() {
    return "SSLClientHSMAuthentication";
  }

  /**
   * Resolves a key through the "ssldialog" resource manager declared at the top of the class.
   */
  private String getLangString(String key) {
    return resourceManager.getString(key);
  }
}
