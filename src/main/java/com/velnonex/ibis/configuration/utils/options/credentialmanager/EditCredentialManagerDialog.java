/*
 * Edits one stored credential whose alias and type stay fixed. A caller fills the dialog through
 * one of the three prepare methods, each of which also picks the visible card (username/password,
 * truststore file or keystore file), and afterwards reads the values back through the getters. The
 * visible card decides which validation checks run and what getExpiryDate reports. Browsing for a
 * store file opens a chooser, loads the file as a KeyStore (asking for a password when needed),
 * and only on success records the file and password and shows the store's validity date. The
 * Base64 getters later read that recorded file from disk.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SimplePasswordDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.SSLTrustStoreCertificateFileFilter;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.KeyStoreLoaderStrategy;
import com.velnonex.ibis.configuration.ui.panels.security.SSLAuthenticationDecoratorLabel;
import com.velnonex.ibis.configuration.ui.panels.security.TrustStoreFileLoaderStrategy;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.security.ssl.KeyStoreDate;
import com.velnonex.ibis.server.data.CredentialManagerDateUtil;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidator;
import com.velnonex.ibis.utils.ssl.validators.SSLKeyStoreValidatorFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Base64;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class EditCredentialManagerDialog extends AbstractDialog {

  /**
   * Card keys are shared by createInputPane, the prepare methods and the mode predicates, so all
   * three places must use the same strings for a mode check to see its card.
   */
  private static final String USERNAME_CARD = "username";
  private static final String TRUSTSTORE_CARD = "truststore";
  private static final String KEYSTORE_CARD = "keystore";
  /**
   * Looked up against the bundle beside AddCredentialDialog, so every language key used here must
   * exist in that bundle.
   */
  private final transient ResourceManager resourceBundle;
  private CardLayoutPanel cardPanel;
  private IBISJTextField aliasNameTextField = null;
  private IBISJTextField typeNameTextField = null;
  private IBISJTextField userNameTextField = null;
  private IBISJPasswordField passwordTextField = null;
  private IBISJTextArea descriptionTextField = null;
  private SSLAuthenticationDecoratorLabel lblClientKeyStoreValidity;
  private SSLAuthenticationDecoratorLabel lblServerTrustStoreValidity;
  private IBISJTextField truststoreTextField;
  private IBISJTextField keystoreTextField;
  /**
   * Empty until a browse loads the chosen file as a key store. The prepare methods never set it,
   * so an edit without browsing leaves it empty and getTrustStore returns an empty string.
   */
  private transient Optional<File> truststoreFile = Optional.empty();
  /**
   * Starts as an empty array. After a successful browse it is null if the truststore loaded
   * without a password, or else the entered characters (an empty array if the prompt was
   * cancelled).
   */
  private char[] trustStorePassword = new char[0];
  private transient Optional<File> keystoreFile = Optional.empty();
  /**
   * Holds the characters entered for the last keystore that loaded successfully, or an empty array
   * if the prompt was cancelled and the store still loaded.
   */
  private char[] keyStorePassword = new char[0];
  /**
   * Assigned after buildDialog because only the prepare methods use it, and those run on a fully
   * built dialog.
   */
  private final CredentialManagerDateUtil credentialManagerDateUtil;

  /**
   * Edit Credentials Dialog
   *
   * @param parent Parent dialog
   */
  public EditCredentialManagerDialog(Component parent) {
    super(parent);
    // Set before buildDialog because getLangString reads this field, and getLangString is used by
    // the title, description and input-pane overrides.
    resourceBundle = ResourceManager.getInstance(AddCredentialDialog.class, "bundle");
    buildDialog();
    setSize(600, 400);
    credentialManagerDateUtil = new CredentialManagerDateUtil();
  }

  @Override
  protected String getDialogTitle() {
    return getLangString("EditCredentialsDialog.Title");
  }

  @Override
  protected String getDialogDescription() {
    return getLangString("EditCredentialsDialog.Description");
  }

  @Override
  protected JComponent createInputPane() {
    DialogPanel aliasPanel = createAliasPanel();
    DialogPanel usernamePasswordPanel = createUsernamePasswordPanel();
    DialogPanel sslTruststorePanel = createSSLTruststorePanel();
    DialogPanel sslKeystorePanel = createSSLKeystorePanel();

    // The three cards are alternatives in one slot between the alias rows and the description. The
    // prepare methods choose which card is shown, and the mode predicates read that choice.
    cardPanel = new CardLayoutPanel();
    cardPanel.addCard(usernamePasswordPanel, USERNAME_CARD);
    cardPanel.addCard(sslTruststorePanel, TRUSTSTORE_CARD);
    cardPanel.addCard(sslKeystorePanel, KEYSTORE_CARD);

    DialogPanel panel = new DialogPanel(new RowLayout());
    panel.setBorder(INPUT_PANE_BORDER);
    panel.add(aliasPanel);
    panel.add(cardPanel);
    panel.add(createDescriptionField(), "fill");
    // The alias panel and all three card panels are passed together, so the divider position is
    // normalized across them and not per panel.
    DialogPanel.normalizeDividerPosition(aliasPanel, usernamePasswordPanel, sslTruststorePanel, sslKeystorePanel);
    return panel;
  }

  @Override
  protected JComponent getFirstFocusComponent() {
    return aliasNameTextField;
  }

  /**
   * Each validator returns true on failure, after showing a warning and focusing its field, so the
   * dialog is valid only when all four return false. The && chain stops at the first failure, so
   * at most one warning appears. For example, a blank alias stops the chain before the username
   * check runs.
   */
  @Override
  protected boolean validateDialog() {
    return
      !validateAlias()
        && !validateUsername()
        && !validateTruststore()
        && !validateKeystore();
  }

  private boolean validateAlias() {
    if (!StringUtil.isSet(aliasNameTextField.getText())) {
      IBISMessage.getInstance().showWarning(aliasNameTextField, getLangString("Error.AliasIsMissing"));
      requestFocus(aliasNameTextField);
      return true;
    }
    return false;
  }

  private boolean validateUsername() {
    // Checked only while the username card is shown, and only the username is required; the
    // password may be empty.
    if (isUsernamePasswordMode() && !StringUtil.isSet(userNameTextField.getText())) {
      IBISMessage.getInstance().showWarning(userNameTextField, getLangString("Error.UsernameIsMissing"));
      requestFocus(userNameTextField);
      return true;
    }
    return false;
  }

  private boolean validateTruststore() {
    // Passes when no file was browsed, which allows keeping the stored truststore. It fails only
    // when a browsed file no longer exists as a regular file.
    if (isTruststoreMode() && truststoreFile.isPresent() && !isAccessibleFile(truststoreFile.get())) {
      IBISMessage.getInstance().showWarning(truststoreTextField, getLangString("Error.TruststoreIsMissing"));
      requestFocus(truststoreTextField);
      return true;
    }

    return false;
  }

  private boolean validateKeystore() {
    // Same rule as the truststore check, applied to the browsed keystore file on the keystore
    // card.
    if (isKeystoreMode() && keystoreFile.isPresent() && !isAccessibleFile(keystoreFile.get())) {
      IBISMessage.getInstance().showWarning(keystoreTextField, getLangString("Error.KeystoreIsMissing"));
      requestFocus(keystoreTextField);
      return true;
    }
    return false;
  }


  /**
   * The mode predicates read the visible card, so they reflect the most recent prepare call.
   */
  private boolean isUsernamePasswordMode() {
    return cardPanel.isCardShown(USERNAME_CARD);
  }

  private boolean isTruststoreMode() {
    return cardPanel.isCardShown(TRUSTSTORE_CARD);
  }

  private boolean isKeystoreMode() {
    return cardPanel.isCardShown(KEYSTORE_CARD);
  }

  private DialogPanel createAliasPanel() {

    IBISJLabel typeLabel = new IBISJLabel(getLangString("CredentialManagerTable.Header.TypeName") + ":");
    typeNameTextField = (IBISJTextField) IBISComponentFactory.createTextField("").withName("TypeName");
    // The filter matches a leading dot or any run of characters other than letters, digits, dash,
    // underscore, dot and space.
    typeNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
    typeNameTextField.setAllowWhitespaces(false);
    // Both identity fields are read-only here. Their text comes from the prepare methods and is
    // returned unchanged apart from trimming.
    typeNameTextField.setEditable(false);

    DialogPanel aliasPanel = new DialogPanel();
    aliasPanel.addAsRow(typeLabel, typeNameTextField);

    IBISJLabel aliasNameLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Alias") + ":");
    aliasNameTextField = (IBISJTextField) IBISComponentFactory.createTextField("").withName("AliasName");
    aliasNameTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
    aliasNameTextField.setAllowWhitespaces(false);
    aliasNameTextField.setEditable(false);

    aliasPanel.addAsRow(aliasNameLabel, aliasNameTextField);


    return aliasPanel;
  }

  private DialogPanel createDescriptionField() {
    // the description panel
    descriptionTextField = (IBISJTextArea) IBISComponentFactory.createTabTextArea("", 5, 0).withName("Description");
    // Word wrapping keeps long descriptions within the dialog width, and the scroll pane takes any
    // vertical overflow.
    descriptionTextField.setWrapStyleWord(true);
    descriptionTextField.setLineWrap(true);
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("EditCredentialsDialog.Label.Description"), new BorderLayout());
    panel.add(ScrollPaneFactory.createScrollPane(descriptionTextField), BorderLayout.CENTER);
    return panel;
  }


  private DialogPanel createUsernamePasswordPanel() {
    // username label and textfield
    IBISJLabel userNameLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Username") + ":");
    userNameTextField = (IBISJTextField) IBISComponentFactory.createTextField("").withName("UserName");
    // Whitespace is refused while typing the username, and getUserName still trims the text on the
    // way out.
    userNameTextField.setAllowWhitespaces(false);

    // password label and textfield
    IBISJLabel passwordLabel = new IBISJLabel(getLangString("EditCredentialsDialog.Label.Password") + ":");
    passwordTextField = (IBISJPasswordField) IBISComponentFactory.createPasswordField("").withName("Password");


    DialogPanel usernamePasswordPanel = new DialogPanel();
    usernamePasswordPanel.addAsRow(userNameLabel, userNameTextField);
    usernamePasswordPanel.addAsRow(passwordLabel, passwordTextField);
    return usernamePasswordPanel;
  }

  private DialogPanel createSSLTruststorePanel() {
    DialogPanel trustStorePanel = new DialogPanel();
    truststoreTextField = (IBISJTextField) IBISComponentFactory.createTextField().withName("ServerTruststore");
    // The browse action is the only way this dialog changes the path, because prepareTruststore
    // makes the text field read-only.
    BrowsableTextComponent browseTrustStore = new BrowsableTextComponent(truststoreTextField, BasePanel.getLangString("login.dialog.ssl.trustStoreFile.tooltip"), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        browseForATruststore();
      }
    });
    // Anonymous subclass exists only to give the validity label a component name.
    lblServerTrustStoreValidity = new SSLAuthenticationDecoratorLabel() {
      @Override
      public String getComponentName() {
        return "ServerValidity";
      }
    };
    trustStorePanel.addAsRow("login.dialog.ssl.trustStoreFile", browseTrustStore);
    trustStorePanel.addAsRow("ssl.dialog.valid.until", lblServerTrustStoreValidity);
    return trustStorePanel;
  }

  /**
   * First tries to load the file with no password. The user is asked for a password, and the load
   * retried, only if the loader reports an empty store. Nothing is recorded unless a store comes
   * back, so a cancelled chooser or a failed load keeps the previous file, password and validity
   * text.
   */
  private void browseForATruststore() {
    Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.truststore.upload"));
    if (file.isEmpty()) {
      return;
    }

    char[] password = null;
    Optional<KeyStore> store;
    try {
      store = loadKeyStoreFileAndThrowIfEmpty(file.get(), getTrustStoreLoaderStrategy(null));
    } catch (EmptyKeyStoreException ex) {
      password = getPasswordFromUser();
      store = loadTrustStore(file.get(), password);
    }
    if (store.isEmpty()) {
      return;
    }

    truststoreFile = file;
    // Still null when the first, passwordless load succeeded; getTruststorePassword turns that
    // null into an empty string.
    trustStorePassword = password;
    decorateKeyStoreValidityDate(store.get(), lblServerTrustStoreValidity);
    truststoreTextField.setText(file.get().getAbsolutePath());
  }

  private DialogPanel createSSLKeystorePanel() {
    DialogPanel keyStorePanel = new DialogPanel();
    keystoreTextField = (IBISJTextField) IBISComponentFactory.createTextField().withName("ClientKeyStore");
    BrowsableTextComponent browseKeyStore = new BrowsableTextComponent(keystoreTextField, BasePanel.getLangString("login.dialog.ssl.keyStoreFile.tooltip"), new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        browseForAKeystore();
      }
    });
    lblClientKeyStoreValidity = new SSLAuthenticationDecoratorLabel() {
      @Override
      public String getComponentName() {
        return "ClientValidity";
      }
    };
    keyStorePanel.addAsRow("login.dialog.ssl.keyStoreFile", browseKeyStore);
    keyStorePanel.addAsRow("ssl.dialog.valid.until", lblClientKeyStoreValidity);
    return keyStorePanel;
  }

  /**
   * Unlike truststores, keystores always prompt for a password before loading. A cancelled prompt
   * yields an empty array, and the load is still attempted with it.
   */
  private void browseForAKeystore() {
    Optional<File> file = chooseAuthenticationFile(BasePanel.getLangString("ssl.dialog.button.keystore.upload"));
    if (file.isEmpty()) {
      return;
    }

    char[] password = getPasswordFromUser();
    Optional<KeyStore> store = loadKeyStore(file.get(), password);
    if (store.isEmpty()) {
      return;
    }

    keystoreFile = file;
    keyStorePassword = password;
    decorateKeyStoreValidityDate(store.get(), lblClientKeyStoreValidity);
    keystoreTextField.setText(file.get().getAbsolutePath());
  }

  /**
   * Returns empty unless the user approves a selection. The file filter only limits what the
   * chooser lists.
   */
  private Optional<File> chooseAuthenticationFile(String title) {
    IBISFileChooser chooser = new IBISFileChooser(title);
    chooser.setFileFilter(new SSLTrustStoreCertificateFileFilter());

    int result = chooser.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION) {
      File selectedFile = chooser.getSelectedFile();
      return Optional.ofNullable(selectedFile);
    }
    return Optional.empty();
  }

  /**
   * Returns empty, with no message, for an inaccessible file or a null result from the strategy.
   * An empty store reaches the caller as EmptyKeyStoreException, which only the strategy call can
   * raise.
   */
  private Optional<KeyStore> loadKeyStoreFileAndThrowIfEmpty(
    File keyStoreFile,
    KeyStoreLoaderStrategy strategy) throws EmptyKeyStoreException {
    if (isAccessibleFile(keyStoreFile)) {
      KeyStore store = strategy.loadKeyStoreFromFile(keyStoreFile);
      return Optional.ofNullable(store);
    }
    return Optional.empty();
  }

  private TrustStoreFileLoaderStrategy getTrustStoreLoaderStrategy(char[] password) {
    // A null password is passed on the first truststore attempt, before the user has been asked
    // for one.
    return new TrustStoreFileLoaderStrategy(password);
  }

  private char[] getPasswordFromUser() {
    SimplePasswordDialog dialog = new SimplePasswordDialog(this, true) {
      @Override
      public String getComponentName() {
        return "KeyStorePassword";
      }
    };
    dialog.pack();
    dialog.pack();
    dialog.setLocationRelativeToOwner();

    dialog.setVisible(true);

    // A cancelled prompt maps to an empty array rather than null.
    return dialog.isCanceled() ? new char[0] : dialog.getPassword();
  }

  private Optional<KeyStore> loadTrustStore(File trustStoreFile, char[] password) {
    return loadKeyStoreFile(trustStoreFile, getTrustStoreLoaderStrategy(password));
  }

  /**
   * Adds user feedback around the throwing loader. An inaccessible file returns empty without a
   * message, a null store shows the invalid-data error, and an empty store shows the
   * empty-keystore error. Only a present store is returned.
   */
  private Optional<KeyStore> loadKeyStoreFile(File keyStoreFile, KeyStoreLoaderStrategy strategy) {
    if (!isAccessibleFile(keyStoreFile)) {
      return Optional.empty();
    }

    try {
      Optional<KeyStore> store = loadKeyStoreFileAndThrowIfEmpty(keyStoreFile, strategy);
      if (store.isPresent()) {
        return store;
      }
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
    } catch (EmptyKeyStoreException e) {
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.empty.keystore"));
    }
    return Optional.empty();
  }

  private void decorateKeyStoreValidityDate(KeyStore keyStore, SSLAuthenticationDecoratorLabel labelToDecorate) {
    if (keyStore == null) {
      return;
    }
    Optional<KeyStoreDate> validityDate = getKeyStoreDate(keyStore);
    // The label receives null when the validator yields no date or fails.
    labelToDecorate.decorateKeyStoreValidityDate(validityDate.orElse(null));
  }

  private Optional<KeyStoreDate> getKeyStoreDate(KeyStore keyStore) {
    try {
      // The factory chooses the validator for each store. A KeyStoreException or VelnonexException
      // shows the invalid-data error and returns empty.
      SSLKeyStoreValidator validator = SSLKeyStoreValidatorFactory.getValidator(keyStore);
      KeyStoreDate validityDate = validator.getValidityDate();
      return Optional.ofNullable(validityDate);
    } catch (KeyStoreException | VelnonexException e) {
      IBISMessage.getInstance().showError(this, BasePanel.getLangString("ssl.dialog.error.invalid.data"));
      return Optional.empty();
    }
  }

  private Optional<KeyStore> loadKeyStore(File keyStoreFile, char[] password) {
    return loadKeyStoreFile(keyStoreFile, getKeyStoreLoaderStrategy(password));
  }

  private KeyStoreFileLoaderStrategy getKeyStoreLoaderStrategy(char[] password) {
    return new KeyStoreFileLoaderStrategy(password);
  }

  /**
   * Fills every field before switching to the username card. The password arrives as a String and
   * is shown masked.
   */
  public void prepareUsernamePassword(String alias, String type, String description, String username, String password) {
    aliasNameTextField.setText(alias);
    typeNameTextField.setText(type);
    descriptionTextField.setText(description);
    userNameTextField.setText(username);
    passwordTextField.setText(password);
    cardPanel.showCard(USERNAME_CARD);
  }

  /**
   * Editing a stored truststore starts with an empty, read-only path, so a new file can only come
   * from Browse. The stored expiry text is shown, and it turns red when CredentialManagerDateUtil
   * reports that date as expired.
   */
  public void prepareTruststore(String alias, String type, String description, String expiryDate) {
    aliasNameTextField.setText(alias);
    typeNameTextField.setText(type);
    descriptionTextField.setText(description);
    truststoreTextField.setText("");
    truststoreTextField.setEditable(false);
    lblServerTrustStoreValidity.setText(expiryDate);
    if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
      lblServerTrustStoreValidity.setForeground(Color.RED);
    }
    cardPanel.showCard(TRUSTSTORE_CARD);
  }

  /**
   * Mirrors prepareTruststore for the keystore card and its validity label.
   */
  public void prepareKeystore(String alias, String type, String description, String expiryDate) {
    aliasNameTextField.setText(alias);
    typeNameTextField.setText(type);
    descriptionTextField.setText(description);
    keystoreTextField.setText("");
    keystoreTextField.setEditable(false);
    lblClientKeyStoreValidity.setText(expiryDate);
    if (credentialManagerDateUtil.isDateExpired(expiryDate)) {
      lblClientKeyStoreValidity.setForeground(Color.RED);
    }
    cardPanel.showCard(KEYSTORE_CARD);
  }

  public String getAliasName() {
    // Trimmed on read, so surrounding spaces never reach the caller. The other text getters follow
    // the same rule.
    return aliasNameTextField.getText().trim();
  }

  public String getTypeName() {
    return typeNameTextField.getText().trim();
  }

  public String getDesc() {
    return descriptionTextField.getText().trim();
  }

  public String getUserName() {
    return userNameTextField.getText().trim();
  }

  public void setUserName(String username) {
    userNameTextField.setText(username);
  }

  public String getPassword() {
    return new String(passwordTextField.getPassword()); // Convert to String
  }

  public void setPassword(String password) {
    passwordTextField.setText(password);
  }

  /**
   * Returns the label text of the visible store card. That text is either the stored date from
   * prepare or the date of a newly browsed store. The username card gives N/A.
   */
  public String getExpiryDate() {
    if (isTruststoreMode()) {
      return lblServerTrustStoreValidity.getText().trim();
    } else if (isKeystoreMode()) {
      return lblClientKeyStoreValidity.getText().trim();
    }
    return "N/A";
  }

  /**
   * Works only when the type name is Truststore (in any case) and a file was browsed. It reads the
   * whole file and returns it Base64-encoded; for example, a 3-byte file becomes 4 characters. A
   * read failure, another type or no browsed file all give an empty string.
   */
  public String getTrustStore() {
    if (getTypeName().equalsIgnoreCase("Truststore") && truststoreFile.isPresent()) {
      String trustStorePath = truststoreFile.get().getAbsolutePath();
      byte[] trustStoreBytes = new byte[0];
      try {
        trustStoreBytes = Files.readAllBytes(Paths.get(trustStorePath));
      } catch (IOException e) {
        return "";
      }
      return Base64.getEncoder().encodeToString(trustStoreBytes);
    }
    return "";
  }

  /**
   * Mirror of getTrustStore, keyed on the Keystore type name and the browsed keystore file.
   */
  public String getKeyStore() {
    if (getTypeName().equalsIgnoreCase("Keystore") && keystoreFile.isPresent()) {
      String keyStorePath = keystoreFile.get().getAbsolutePath();
      byte[] keystoreBytes = new byte[0];
      try {
        keystoreBytes = Files.readAllBytes(Paths.get(keyStorePath));
      } catch (IOException e) {
        return "";
      }
      return Base64.getEncoder().encodeToString(keystoreBytes);
    }
    return "";
  }

  /**
   * Returns an empty string when no truststore was browsed in this dialog.
   */
  public String getTruststoreFile() {
    if (truststoreFile.isPresent()) {
      return truststoreFile.get().getAbsolutePath();
    }
    return "";
  }

  public String getKeystoreFile() {
    if (keystoreFile.isPresent()) {
      return keystoreFile.get().getAbsolutePath();
    }
    return "";
  }

  /**
   * The array can be null after a passwordless truststore load. That case is reported as an empty
   * string, the same as a cancelled prompt.
   */
  public String getTruststorePassword() {
    if (trustStorePassword != null) {
      return String.valueOf(trustStorePassword);
    }
    return "";
  }

  /**
   * Never null in the shown code paths, but it gets the same null guard as the truststore
   * password.
   */
  public String getKeystorePassword() {
    if (keyStorePassword != null) {
      return String.valueOf(keyStorePassword);
    }
    return "";
  }

  /**
   * A null file, a directory or a missing path all count as inaccessible.
   */
  private boolean isAccessibleFile(File file) {
    return file != null && file.isFile() && file.exists();
  }

  @Override
  protected String getLangString(String keyString) {
    return resourceBundle.getString(keyString);
  }

}
