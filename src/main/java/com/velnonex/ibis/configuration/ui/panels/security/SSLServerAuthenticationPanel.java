/*
 * Builds the SSL server authentication section: a checkbox-headed group that, when ticked, takes
 * either a trust store file or, with showAlias, a trust store alias chosen by radio buttons. The
 * browse action first loads the chosen file without a password, and only when the loader throws
 * EmptyKeyStoreException does it ask for a password and retry. The loaded store, its file and any
 * password are kept in fields. prepareAuthenticationPanel fills these fields and the controls from
 * ConnectionData, isValidPanel checks that the chosen option has a value, and
 * savePanelToConnectionData writes everything back with the option tagged "keyFile" or
 * "aliasText".
 */
package com.velnonex.ibis.configuration.ui.panels.security;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.security.KeyStore;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;

public class SSLServerAuthenticationPanel extends AbstractSSLAuthenticationPanel {

  /**
   * Strings come from the SSLConfigDialog bundle "ssldialog" through getLangString, while several
   * labels use BasePanel.getLangString instead, so a key must live in the bundle its caller reads.
   */
  private final transient ResourceManager resourceManager = ResourceManager
        .getInstance(SSLConfigDialog.class, "ssldialog");
  
  private CheckBoxedGroupPanel serverAuthenticationPanel;
  private IBISJTextField txtServerAuthenticationTrustStore;
  private BrowsableTextComponent browseTrustStore;
  private SSLAuthenticationDecoratorLabel lblServerTrustStoreValidity;
  /**
   * The browse action sets trustStore, trustStoreFile and trustStorePassword together, whereas
   * prepareServerTrustStore sets only the store and file. The password stays null whenever the
   * store loaded without one.
   */
  private transient KeyStore trustStore;
  private File trustStoreFile;
  private char[] trustStorePassword;
  private IBISJTextField aliasTextbox;
  private BrowsableTextComponent aliasBrowsableTextComponent;
  private IBISJRadioButton requireAliasAuthenticationRB;
  private IBISJRadioButton requireTruststoreRB;
  
  /**
   * When showAlias is false, neither radio button nor the alias row is added, so only the trust
   * store file row is shown.
   */
  public SSLServerAuthenticationPanel(boolean showAlias) {
    setLayout(new BorderLayout(5, 5));
    add(createPanel(showAlias), BorderLayout.CENTER);    
  }

  @Override
  public JComponent getFirstFocusComponent() {
    return serverAuthenticationPanel.getCheckBox();
  }
  
  public boolean isServerAuthenticationSelected() {
    return serverAuthenticationPanel.isSelected();
  }
  
  public File getServerTrustStoreFile() {
    return trustStoreFile;
  }
  
  public KeyStore getServerTrustStore() {
    return trustStore;
  }
 
  
  private Component createPanel(boolean showAlias) {

    // Overrides content enabling so both text fields stay read-only, since they are filled only
    // through their browse controls. Each browse control is enabled only while the group is ticked
    // and its own radio button is selected.
    serverAuthenticationPanel = new CheckBoxedGroupPanel(
        getLangString("login.dialog.ssl.serverAuthTitle")) {

      @Override
      public String getComponentName() {
        return "ServerAuthentication";
      }
      
      @Override
      public void setContentEnabled(boolean enable) {
        super.setContentEnabled(enable);
        txtServerAuthenticationTrustStore.setEditable(false);
        aliasTextbox.setEditable(false);
        browseTrustStore.setEnabled(serverAuthenticationPanel.isSelected() && requireTruststoreRB.isSelected());
        aliasBrowsableTextComponent.setEnabled(serverAuthenticationPanel.isSelected() && requireAliasAuthenticationRB.isSelected());
      }
    };
    // Refreshes enablement and makes the trust store field mandatory only while the group is
    // ticked; a second listener registered below repeats this and adds more.
    serverAuthenticationPanel.addItemListener(e -> {
      serverAuthenticationPanel.setContentEnabledOrDisabled();
      txtServerAuthenticationTrustStore.setMandatory(serverAuthenticationPanel.isSelected());
    });
    ButtonGroup radioButtonGroup = new ButtonGroup();
    requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias"))
        .withName("requireAliasAuthentication");
    radioButtonGroup.add(requireAliasAuthenticationRB);
    requireAliasAuthenticationRB.setEnabled(true);
    IBISComponentFactory.createTextField("").withName("Alias");
    buildAliasAuthenticationPanel();

    // The listener sits only on the alias button, but it also fires when the ButtonGroup deselects
    // that button in favour of the file option. Alias mode enables the alias field and its browse
    // button and disables the trust store field and its browse control; leaving alias mode
    // reverses this.
    ItemListener radioButtonListener = e -> {
      aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
      aliasTextbox.setEditable(false);
      aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
      txtServerAuthenticationTrustStore.setEnabled(!requireAliasAuthenticationRB.isSelected());
      browseTrustStore.setEnabled(!requireAliasAuthenticationRB.isSelected());
    };
    requireAliasAuthenticationRB.addItemListener(radioButtonListener);
    requireAliasAuthenticationRB.setEnabled(true);
    requireTruststoreRB = IBISComponentFactory.createRadioButton
        (BasePanel.getLangString("ssl.dialog.select.truststore.file.radiobutton")).withName("ServerTruststore");
    radioButtonGroup.add(requireTruststoreRB);
    requireTruststoreRB.setEnabled(true);
    IBISJPanel serverAuthTruststoreFileContainerPanel = new IBISJPanel(new BorderLayout());
    // The 22-pixel left inset indents each sub-panel under its radio button.
    serverAuthTruststoreFileContainerPanel.setBorder(BorderFactory.createEmptyBorder(0,22, 0, 0));
    serverAuthTruststoreFileContainerPanel.add(buildTruststoreFilePanel(), BorderLayout.CENTER);

    IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
    aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    // Building the alias panel again replaces aliasTextbox and aliasBrowsableTextComponent, so the
    // listeners and later methods use the fields of the panel that is actually added here.
    aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);
    if(showAlias){
      serverAuthenticationPanel.addAsRow(requireTruststoreRB);
    }
    serverAuthenticationPanel.addAsRow(serverAuthTruststoreFileContainerPanel);
    if(showAlias) {
      serverAuthenticationPanel.addAsRow(requireAliasAuthenticationRB);
      serverAuthenticationPanel.addAsRow(aliasAuthenticationContainerPanel);
    }
    serverAuthenticationPanel.addItemListener(e -> {
      serverAuthenticationPanel.setContentEnabledOrDisabled();
      txtServerAuthenticationTrustStore.setMandatory(serverAuthenticationPanel.isSelected());
      // Ticking the group selects the trust store file option, even if alias was chosen before, so
      // validation and saving fall back to file mode.
      requireTruststoreRB.setSelected(serverAuthenticationPanel.isSelected());
      aliasBrowsableTextComponent.setEnabled(serverAuthenticationPanel.isSelected() &&
          requireAliasAuthenticationRB.isSelected());
    });
    return serverAuthenticationPanel;
  }
  
  private DialogPanel buildTruststoreFilePanel() {
    DialogPanel truststoreFilePanel = new DialogPanel();
    txtServerAuthenticationTrustStore = IBISComponentFactory.createTextField()
        .withName("ServerTruststore");
    // Fixes the field's preferred size at 200 by 17 pixels.
    txtServerAuthenticationTrustStore.setPreferredSize(new Dimension(200, 17));
    browseTrustStore = new BrowsableTextComponent(txtServerAuthenticationTrustStore, getLangString("login.dialog.ssl.trustStoreFile.tooltip"),
        new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent e) {
         	 File file = chooseAuthenticationFile(getLangString("ssl.dialog.button.truststore.upload"));
            if (file != null) {
          	   char[] password = null; 
          	   KeyStore store;
          	   try {
          		   // The first attempt uses no password. EmptyKeyStoreException means the store
          		   // needs one, so the user is prompted and the file is loaded again through
          		   // loadTrustStore with that password.
          		   store = loadKeyStoreFileAndThrowIfEmpty(file, getTrustStoreLoaderStrategy(null));
          	   } catch (EmptyKeyStoreException ex) {
                   password = getPasswordFromUser(true);
            	   store = loadTrustStore(file, password);
          	   }
          	   // All three fields and the text change only when a store was obtained, so a failed
          	   // or cancelled load leaves the previous selection in place.
          	   if (store != null) {
          		   trustStore = store;
          		   trustStoreFile = file;
          		   trustStorePassword = password;
          		   decorateKeyStoreValidityDate(trustStore, lblServerTrustStoreValidity);
          		   txtServerAuthenticationTrustStore.setText(file.getAbsolutePath());
          	   }
             }
           }
    });
    lblServerTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {

      @Override
      public String getComponentName() {
        return "ServerValidity";
      }
      
    };
    truststoreFilePanel.add(
        new IBISJLabel(BasePanel
            .getLangString("login.dialog.ssl.trustStoreFile")),
            txtServerAuthenticationTrustStore);
    truststoreFilePanel.add(browseTrustStore);
    truststoreFilePanel.addAsRow(new IBISJLabel(BasePanel
        .getLangString("ssl.dialog.valid.until")), lblServerTrustStoreValidity);
    return truststoreFilePanel;
  }
  
  @Override
  public IBISFileChooser createFileChooser(String title) {
    IBISFileChooser chooser = super.createFileChooser(title);
    // Limits the chooser to files accepted by SSLTrustStoreCertificateFileFilter.
    chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());
    return chooser;
  }

  /**
   * Loads the given file as a trust store without a password.
   * 
   * @param trustStoreFile
   *          the file to load the KeyStore from.
   * @return the loaded KeyStore.
   */
  private KeyStore loadTrustStore(File trustStoreFile) {
	return loadTrustStore(trustStoreFile, null);
  }
  
  /**
   * Used for the password retry and for reloading a file named in connection data; both go through
   * loadKeyStoreFile rather than the throwing variant.
   */
  private KeyStore loadTrustStore(File trustStoreFile, char[] password) {
    return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
  }
  
  
  /**
   * Every trust store load in this panel gets its strategy here, so overriding this changes how
   * they are all read.
   */
  protected TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(final char[] password) {
    return new TrustStoreFileLoaderStrategy(password);
  }
  
  protected TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy() {
    return new TrustStoreFileLoaderStrategy();
  }

  @Override
  public void prepareAuthenticationPanel(ConnectionData connectionData) {
    prepareServerAuthenticationPanel(connectionData);
  }
  
  private void prepareServerAuthenticationPanel(ConnectionData connectionData) {
    // Runs only while no file has been chosen in this panel, so preparing again keeps the user's
    // choice. With null data, it only refreshes enablement.
    if (connectionData != null && trustStoreFile == null) {
      serverAuthenticationPanel.setSelected(connectionData.isServerAuth());
      if (isServerAuthenticationSelected()) {
        prepareServerTrustStore(connectionData);
        if (trustStore != null && trustStoreFile != null) {
          txtServerAuthenticationTrustStore.setText(trustStoreFile.getAbsolutePath());
        }
      }
    }
    serverAuthenticationPanel.setContentEnabledOrDisabled();
  }

  private void prepareServerTrustStore(ConnectionData connectionData) {
    // The option strings match those written by savePanelToConnectionData and are tested with
    // contains. In file mode, a store already cached in the data is reused; otherwise the file is
    // reloaded without a password.
    if(connectionData instanceof SSLConnectionData && (connectionData.getServerAliasOption().contains("keyFile"))) {
      requireTruststoreRB.setEnabled(true);
      trustStoreFile = connectionData.getServerTrustStoreFile();
      trustStore = ((SSLConnectionData)connectionData).getServerTrustStore();
      if (trustStore == null) {
        trustStore = loadTrustStore(connectionData.getServerTrustStoreFile());
      }
    }
    else if(connectionData instanceof SSLConnectionData && connectionData.getServerAliasOption().contains("aliasText")) {
      requireAliasAuthenticationRB.setSelected(true);
      aliasTextbox.setText(((SSLConnectionData)connectionData).getTrustStoreAlias());
    }
    // Once a store is known, the validity label shows its date and the file field is no longer
    // mandatory.
    if (trustStore != null) {
      decorateKeyStoreValidityDate(trustStore, lblServerTrustStoreValidity);
      txtServerAuthenticationTrustStore.setMandatory(false);
    }
  }

  @Override
  public boolean isValidPanel() {
    // Fails only in file mode with no loaded store, or in alias mode with a blank alias. Every
    // other case, including an unticked group, is valid.
    if (isServerAuthenticationSelected() && requireTruststoreRB.isSelected() && ifTruststoreNotSelected()) {
      if (trustStore == null) {
        // Warns the user and moves focus to the browse button so they can pick a file right away.
        IBISMessage.getInstance().showWarning(this, getLangString("login.dialog.ssl.trustStoreFileNotFound"));
        ComponentUtils.requestFocus(browseTrustStore.getBrowseButton());
        return false;
      }
    }
    else if (isServerAuthenticationSelected() && requireAliasAuthenticationRB.isSelected() && ifAliasIsNotSelected()) {
      IBISMessage.getInstance().showWarning(this, BasePanel.getLangString("login.dialog.ssl.aliasNotFound"));
      ComponentUtils.requestFocus(aliasBrowsableTextComponent);
      return false;
    }
    else if(isServerAuthenticationSelected() && !ifTruststoreNotSelected() && !ifAliasIsNotSelected()){
      return true;
    }
    return true;
  }

  private boolean ifTruststoreNotSelected() {
    return trustStore == null;
  }

  private boolean ifAliasIsNotSelected() {
    // An alias counts as missing when StringUtil.isNotSet reports the field text as unset.
    return StringUtil.isNotSet(aliasTextbox.getText());
  }

  @Override
  public void savePanelToConnectionData(SSLConnectionData connectionData) {
    connectionData.setServerAuth(isServerAuthenticationSelected());
    if (isServerAuthenticationSelected()) {
      // The file and store are saved whichever option is chosen, but the alias is saved only in
      // alias mode.
      connectionData.setServerTrustStoreFile(getServerTrustStoreFile());
      connectionData.setServerTrustStore(getServerTrustStore());
      if(requireTruststoreRB.isSelected()) {
        connectionData.setServerAliasOption("keyFile");
      }
      else if(requireAliasAuthenticationRB.isSelected()) {
        connectionData.setServerAliasOption("aliasText");
        String aliasTrustStore = aliasTextbox.getText();
        connectionData.setTrustStoreAlias(aliasTrustStore);
      }
      // The password is converted to a String only when one was entered; otherwise the stored
      // password is left as it was.
      if (getTrustStorePassword() != null) {
        connectionData.setServerTrustStorePassword(new String(getTrustStorePassword()));
      }
    }
  }

  @Override
  public String getComponentName() {
    return "SSLServerAuthentication";
  }
  
  public char[] getTrustStorePassword() {
	    return trustStorePassword;
	  }

  private String getLangString(String key) {
    return resourceManager.getString(key);
  }

  private IBISJPanel buildAliasAuthenticationPanel() {
    // The alias text box and its browse control are taken from the new ChooseAliasPanel, and later
    // code reads these fields instead of the panel.
    ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel("Truststore");
    aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
    aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
    return aliasAuthenticationPanel;
  }
}
