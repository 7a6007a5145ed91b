/*
 * Swing form for viewing and editing one LoginEntry, with an icon-labelled row per field.
 * setLoginEntry writes pending edits into the outgoing entry and then loads the new one into the
 * fields. getSelectedLoginEntry writes the fields back into the same entry object it returns, and
 * both validation and the SSL dialog start from that call. validatePanel runs local input checks,
 * then a connection test, then a user group check, stopping at the first failure after warning the
 * user and focusing the offending field. The loginEntry field is the shared state: while it is
 * null the fields show defaults and nothing is written back.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.login.errors.LoginEntryValidationError;
import com.velnonex.ibis.configuration.login.errors.PasswordChangeError;
import com.velnonex.ibis.configuration.login.errors.UserNotFoundError;
import com.velnonex.ibis.configuration.login.errors.WrongPasswordError;
import com.velnonex.ibis.configuration.login.errors.WrongServerURLError;
import com.velnonex.ibis.configuration.login.errors.WrongUserGroupError;
import com.velnonex.ibis.configuration.ui.GridBagConstraintsFactory;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * Edits the held LoginEntry in place: saveTo mutates the object passed to setLoginEntry rather
 * than building a new one.
 */
public class AdvancedLoginDetailsPanel extends DialogGroupPanel {

  /**
   * Display texts for the two-item language combo. getLanguage maps the English text to "en" and
   * anything else to "de", and loadFrom maps back the other way.
   */
  private static final String GERMAN_DEUTSCH_DE = "German - Deutsch (DE)";
  private static final String ENGLISH_ENGLISCH_EN = "English - Englisch (EN)";

  /**
   * Source of localized texts, read by both getLangString overrides for every hint, label and
   * warning on this panel.
   */
  private final transient ResourceManager bundle = ResourceManager.getInstance(AdvancedLoginDetailsPanel.class, "login");

  private IBISJTextArea connectionComment;
  private IBISJTextField connectionNameField;
  private IBISJTextField username;
  private IBISJTextField userGroupField;
  private IBISJPasswordField password;
  private IBISJComboBox<String> serverUrls;
  private IBISJComboBox<String> language;
  private IBISJCheckBox savePasswordCheckBox;
  /**
   * Entry currently being edited, or null until setLoginEntry receives one. While null, saveTo
   * does nothing and getSelectedLoginEntry returns null, which validatePanel and showSSLDialog
   * check for.
   */
  private transient LoginEntry loginEntry;

  /**
   * Creates a new login details panel with the given title.
   *
   * @param title name to display in Tab
   */
  public AdvancedLoginDetailsPanel(String title) {
    // GridBagLayout is required because initPanel places every child with GridBagConstraints.
    super(title, new GridBagLayout());
    this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
    initPanel();
  }

  /**
   * Lays out rows 0 to 7, each with an icon in column 0 and its field to the right. Row order
   * matters for construction: createLanguageField reads the preferred sizes of connectionNameField
   * and username, and createServerUrlField and createSSLButton read username's height. Those two
   * fields must therefore already exist, which rows 0 and 1 guarantee.
   */
  private void initPanel() {
    add(createFontAwesomeImageLabel('\uf8dd'), GridBagConstraintsFactory.create(0, 0, 0d, 0d, 0, 13, 0, 15));
    add(createConnectionField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                                                        GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), 0, 0));

    add(createFontAwesomeImageLabel('\uf007'), GridBagConstraintsFactory.create(1, 0, 0d, 0d, 0, 13, 0, 5));
    add(createUsernameField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 1, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                                                      GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    add(createFontAwesomeImageLabel('\uf023'), GridBagConstraintsFactory.create(2, 0, 0d, 0d, 0, 13, 0, 5));
    add(createPasswordField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 2, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                                                      GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    add(createFontAwesomeImageLabel('\uf0ac'), GridBagConstraintsFactory.create(3, 0, 0d, 0d, 0, 13, 0, 15));
    // The language combo takes one cell instead of REMAINDER, so it keeps the width set in
    // createLanguageField rather than stretching across the row.
    add(createLanguageField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 3, 1, 1, 1.0, 0.0,
                                                      GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 5), 0, 0));

    add(createFontAwesomeImageLabel('\uf233'), GridBagConstraintsFactory.create(4, 0, 0d, 0d, 0, 13, 0, 15));
    // Width 1 and zero right inset leave room in row 4 for the SSL button placed directly after
    // it.
    add(createServerUrlField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 4, 1, 1, 1.0, 0.0,
                                                       GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 15, 0), 0, 0));
    // Weight 0 and fill NONE keep the button at its preferred size, while the URL combo absorbs
    // the extra width.
    add(createSSLButton(), new GridBagConstraints(GridBagConstraints.RELATIVE, 4, 1, 1, 0.0, 0.0,
                                                  GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 15, 5), 0, 0));

    // The user group icon is requested at height 13 instead of the default 16.
    add(createFontAwesomeImageLabel('\uf0c0', 13), GridBagConstraintsFactory.create(5, 0, 0d, 0d, 0, 13, 0, 5));
    add(createUserGroupField(), new GridBagConstraints(GridBagConstraints.RELATIVE, 5, GridBagConstraints.REMAINDER, 1, 1.0, 0.0,
                                                       GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

    add(createFontAwesomeImageLabel('\uf304'), GridBagConstraintsFactory.create(6, 0, 0d, 0d, 0, 12, 0, 10));
    // The only component with weighty 1.0, so the scrollable comment area takes all spare vertical
    // space when the dialog grows.
    add(ScrollPaneFactory.createScrollPane(createConnectionCommentField(), 5), new GridBagConstraints(GridBagConstraints.RELATIVE, 6, GridBagConstraints.REMAINDER, 1, 1.0, 1.0,
                                                                                                      GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(0, 5, 10, 5), 0, 0));

    // Row 7, column 1 places the checkbox under the fields rather than under the icons.
    add(createSavePasswordBox(), GridBagConstraintsFactory.create(7, 1, 0d, 0d, 13, 17, 5, 0));
  }


  private IBISJLabel createFontAwesomeImageLabel(char c) {
    // Every icon defaults to height 16.
    return createFontAwesomeImageLabel(c, 16);
  }

  private IBISJLabel createFontAwesomeImageLabel(char c, int height) {
    // The glyph character is turned into a one-character key for the image lookup. The width is
    // fixed at 16 so the icon column has the same width on every row.
    ImageIcon icon = ImageServer.getInstance().getScaledImageIcon(Character.toString(c), 16, height);
    return new IBISJLabel(icon);
  }

  private Component createConnectionField() {
    connectionNameField =
        IBISComponentFactory.createTextField().withName("ProfileName");
    // Renames take effect immediately rather than waiting for saveTo. The name is remembered on
    // focus gain; on focus loss, if the trimmed text differs and an entry is loaded, it is written
    // into the entry and "LoginEntryUpdated" is sent synchronously. Example: changing "Prod" to
    // "Prod " trims to the same value, so nothing is sent.
    connectionNameField.addFocusListener(new FocusListener() {

      private String oldValue;

      @Override
      public void focusGained(FocusEvent e) {
        oldValue = getConnectionName();
      }

      @Override
      public void focusLost(FocusEvent e) {
        String newValue = getConnectionName();
        // If focus is lost without a prior focusGained, oldValue is null; newValue is never null,
        // so equals is false and the update fires.
        if (!newValue.equals(oldValue) && loginEntry != null) {
          loginEntry.setConnectionName(newValue);
          ObservationManager.notifySync("LoginEntryUpdated", loginEntry);
        }
      }
    });
    connectionNameField.setHint(getLangString("HintConnectionNameNotSet"));
    return connectionNameField;
  }

  private Component createUsernameField() {
    username = IBISComponentFactory.createTextField()
        .withName("UserName");
    username.setAllowWhitespaces(false);
    // The second argument is the localized message paired with the input filter.
    username.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
                       getLangString("LimitedIdentifierString"));
    username.setMandatory(true);
    username.setHint(getLangString("HintUserNameNotSet"));
    return username;
  }

  private Component createPasswordField() {
    password = new IBISJPasswordField();
    password.setMandatory(true);
    password.setDefaultHint();
    return password;
  }

  private Component createLanguageField() {
    // Fixed list in which index 0 is German; prepareComponentWithDefaultValues relies on that
    // index as the default language.
    language = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{GERMAN_DEUTSCH_DE, ENGLISH_ENGLISCH_EN})
        .withName("ServerURL");
    language.setMandatory(true);
    // Takes the name field's width and the username field's height so it lines up with its
    // neighbours. This only works because both fields are created earlier in initPanel.
    language.setPreferredSize(new Dimension(connectionNameField.getPreferredSize().width, username.getPreferredSize().height));
    return language;
  }

  private Component createServerUrlField() {
    // Choices come from the suite's configured server URLs; setEditable lets the user type a URL
    // that is not in the list.
    serverUrls = (IBISJComboBox) IBISComponentFactory.createComboBox(IBISConfigurationSuite.getServerURLS().toArray(new String[0]))
        .withName("ServerURL");
    serverUrls.setEditable(true);
    serverUrls.setMandatory(true);
    serverUrls.setHint(getLangString("HintISServerURL"));
    // Keeps the combo's own width but forces the username field's height so rows 1 and 4 have
    // equal heights.
    serverUrls.setPreferredSize(new Dimension(serverUrls.getPreferredSize().width, username.getPreferredSize().height));
    return serverUrls;
  }

  private Component createSSLButton() {
    IBISJButton sslConfig = IBISComponentFactory.createButton(
            getLangString("ConnectionManagerSSLConfiguration"))
        .withName("SSL");
    sslConfig.setPreferredSize(new Dimension(sslConfig.getPreferredSize().width, username.getPreferredSize().height));
    sslConfig.addActionListener(e -> {
      // A click with an empty server URL does nothing; the dialog only opens once a URL is entered
      // or selected.
      if (StringUtil.isSet(serverUrls.getSelectedItemString())) {
        showSSLDialog();
      }
    });
    return sslConfig;
  }

  private Component createUserGroupField() {
    userGroupField = IBISComponentFactory.createTextField()
        .withName("UserGroup");
    userGroupField.setAllowWhitespaces(false);
    userGroupField.setMandatory(false);
    userGroupField.setHint(getLangString("login.dialog.UserGroup"));
    return userGroupField;
  }


  private JTextComponent createConnectionCommentField() {
    // Comment area created with 3 rows and 80 columns before being wrapped in a scroll pane by
    // initPanel.
    connectionComment = IBISComponentFactory.createTabTextArea(3, 80)
        .withName("ProfileComment");
    connectionComment.setHint(getLangString("HintConnectionComment"));
    return connectionComment;
  }

  private Component createSavePasswordBox() {
    savePasswordCheckBox = IBISComponentFactory.createCheckBox(getLangString("login.dialog.savePassword"))
        .withName("SavePassword");
    savePasswordCheckBox.setBorder(null);
    return savePasswordCheckBox;
  }

  /**
   * Flushes the current field values into loginEntry before returning it, so every call overwrites
   * the entry with what is on screen. Returns null when no entry is loaded, because saveTo ignores
   * null.
   */
  public LoginEntry getSelectedLoginEntry() {
    saveTo(this.loginEntry);
    return loginEntry;
  }

  /**
   * Compares by identity: passing the already-held instance does nothing, so unsaved field edits
   * are not reloaded over. Otherwise edits go into the outgoing entry first, then the new one is
   * loaded. Passing null resets the fields to defaults.
   */
  public void setLoginEntry(LoginEntry loginEntry) {
    if (this.loginEntry != loginEntry) {
      saveTo(this.loginEntry);
      this.loginEntry = loginEntry;
      loadFrom(loginEntry);
    }
  }

  private String getLanguage() {
    String selectedLanguage = language.getSelectedItemString();
    // Any selection other than the English text, including no selection, yields "de".
    if (ENGLISH_ENGLISCH_EN.equals(selectedLanguage)) {
      return "en";
    }
    return "de";
  }

  private String getConnectionName() {
    return connectionNameField.getText().trim();
  }

  private String getConnectionComment() {
    return connectionComment.getText().trim();
  }

  public String getUserGroup() {
    return userGroupField.getText().trim();
  }

  private String getUserName() {
    return username.getText().trim();
  }

  private String getPassword() {
    // The password chars become a String and are trimmed, so leading or trailing spaces never
    // reach the entry.
    return (new String(password.getPassword())).trim();
  }

  private String getServerURL() {
    return serverUrls.getSelectedItemString().trim();
  }

  private boolean isSavePassword() {
    // A hidden checkbox counts as unchecked, so saveTo stores false whenever the entry does not
    // allow saving passwords.
    return savePasswordCheckBox.isVisible() && savePasswordCheckBox.isSelected();
  }

  private void loadFrom(LoginEntry loginListEntry) {
    if (loginListEntry == null) {
      prepareComponentWithDefaultValues();
      return;
    }
    connectionNameField.setText(loginListEntry.getConnectionName());
    connectionComment.setText(loginListEntry.getConnectionComment());
    // Moves the caret back to the start so a long comment is shown from its first line rather than
    // scrolled to the end.
    connectionComment.setCaretPosition(0);
    username.setText(loginListEntry.getConnectionData().getUserName());
    userGroupField.setText(loginListEntry.getConnectionData().getUserGroup());
    password.setText(loginListEntry.getConnectionData().getPassword());
    serverUrls.setSelectedItem(loginListEntry.getConnectionData().getServerURL());
    // The checkbox is ticked only when the entry both wants and allows a saved password, and it is
    // shown only when saving is possible.
    savePasswordCheckBox.setSelected(loginListEntry.isSavePassword() && loginListEntry.isSavingPasswordPossible());
    savePasswordCheckBox.setVisible(loginListEntry.isSavingPasswordPossible());

    // "en" selects English and any other value selects German; getLanguage must not return null
    // here, since equals is called on it.
    String selectedLanguage = loginListEntry.getLanguage().equals("en") ? ENGLISH_ENGLISCH_EN : GERMAN_DEUTSCH_DE;
    language.setSelectedItem(selectedLanguage);
  }

  /**
   * Resets for "no entry": empty texts, empty server URL, hidden and unticked save box, and
   * language index 0, which is German.
   */
  private void prepareComponentWithDefaultValues() {
    connectionNameField.setText("");
    connectionComment.setText("");
    username.setText("");
    userGroupField.setText("");
    password.setText("");
    serverUrls.setSelectedItem("");
    savePasswordCheckBox.setSelected(false);
    savePasswordCheckBox.setVisible(false);
    language.setSelectedIndex(0);
  }

  /**
   * Writes the name, comment, credentials, URL, user group, save flag and language into the entry
   * and its ConnectionData. SSL settings in ConnectionData are left as they are because no field
   * on this panel holds them; only showSSLDialog changes those.
   */
  private void saveTo(LoginEntry loginListEntry) {
    if (loginListEntry == null) {
      return;
    }
    loginListEntry.setConnectionName(getConnectionName());
    loginListEntry.setConnectionComment(getConnectionComment());
    loginListEntry.getConnectionData().setUserName(getUserName());
    loginListEntry.getConnectionData().setPassword(getPassword());
    loginListEntry.getConnectionData().setServerURL(getServerURL());
    loginListEntry.getConnectionData().setUserGroup(getUserGroup());
    loginListEntry.setSavePassword(isSavePassword());
    loginListEntry.setLanguage(getLanguage());
  }

  @Override
  public String getComponentName() {
    return "LoginDetails";
  }

  public JComponent getFirstFocusComponent() {
    return username;
  }

  private void showSSLDialog() {
    // Flushes the fields first so the dialog receives the entry's current server URL and
    // credentials.
    LoginEntry selectedLoginEntry = getSelectedLoginEntry();
    if (selectedLoginEntry == null) {
      IBISMessage.getInstance().showWarning(this, getLangString("login.dialog.loginWarning"));
      return;
    }
    SSLConfigDialog sslConfigDialog = SSLConfigDialog.buildSSLDialogForLogin(this,
                                                                             selectedLoginEntry.getConnectionData());
    sslConfigDialog.setVisible(true);
    // On cancel the entry keeps its previous security settings.
    if (sslConfigDialog.isCanceled()) {
      return;
    }
    ConnectionData connectionData = sslConfigDialog.getConnectionData();
    // loginEntry is the same object that getSelectedLoginEntry just returned, so the seven
    // security settings from the dialog land in the entry being edited.
    loginEntry.getConnectionData().setServerAuth(connectionData.isServerAuth());
    loginEntry.getConnectionData().setServerTrustStoreFile(connectionData.getServerTrustStoreFile());
    loginEntry.getConnectionData().setServerTrustStorePassword(connectionData.getServerTrustStorePassword());
    loginEntry.getConnectionData().setClientAuth(connectionData.isClientAuth());
    loginEntry.getConnectionData().setClientKeyStoreFile(connectionData.getClientKeyStoreFile());
    loginEntry.getConnectionData().setClientKeyStorePassword(connectionData.getClientKeyStorePassword());
    loginEntry.getConnectionData().setEnableHostnameVerification(connectionData.isEnableHostnameVerification());
  }

  /**
   * The && chain short-circuits: a connection is attempted only after username, password and URL
   * pass the local checks, and the user group is checked only after the connection succeeds. Each
   * step shows its own message.
   */
  public boolean validatePanel() {
    LoginEntry currentLoginEntry = getSelectedLoginEntry();
    if (currentLoginEntry == null) {
      IBISMessage.getInstance().showWarning(this, getLangString("login.dialog.loginWarning"));
      return false;
    }

    return isValidLoginEntry(currentLoginEntry) &&
        isValidConnection(currentLoginEntry) &&
        isValidAdditionalUserGroup(currentLoginEntry);
  }

  /**
   * Validate login entry and report on errors.
   *
   * @param currentLoginEntry to validate
   * @return <code>true</code> when validation ok, <code>false</code> otherwise.
   */
  private boolean isValidLoginEntry(LoginEntry currentLoginEntry) {
    // Stops at the first failing check in the order username, password, server URL, so the user
    // sees one warning at a time.
    LoginEntryValidator validator = new LoginEntryValidator(currentLoginEntry);
    if (isInvalidUsername(validator.isValidUsername())) {
      return false;
    }
    if (isInvalidPassword(validator.isValidPassword())) {
      return false;
    }
    return !isInvalidServerURL(validator.isValidServerURL());
  }

  /**
   * Returns true when the input is invalid, after warning and moving focus to the username field;
   * valid input returns false with no side effects.
   */
  private boolean isInvalidUsername(boolean validUsername) {
    if (validUsername) {
      return false;
    }
    IBISMessage.getInstance().showWarning(this, getLangString("LoginMissingUsername"), getWarningTitle());
    ComponentUtils.requestFocus(username);
    return true;
  }

  private boolean isInvalidPassword(boolean validPassword) {
    if (validPassword) {
      return false;
    }
    IBISMessage.getInstance().showWarning(this, getLangString("LoginMissingPassword"), getWarningTitle());
    ComponentUtils.requestFocus(password);
    return true;
  }

  private boolean isInvalidServerURL(boolean validServerURL) {
    if (validServerURL) {
      return false;
    }
    IBISMessage.getInstance().showWarning(this, getLangString("LoginMissingServerURL"), getWarningTitle());
    ComponentUtils.requestFocus(serverUrls);
    return true;
  }

  /**
   * Validate additional user group and report on errors.
   *
   * @param currentLoginEntry with additional user group to validate
   * @return <code>true</code> when additional user group validation ok, <code>false</code> otherwise.
   */
  private boolean isValidAdditionalUserGroup(LoginEntry currentLoginEntry) {
    LoginEntryValidator validator = new LoginEntryValidator(currentLoginEntry);
    // showErrorMessage is called on every result, including non-errors; success is read from
    // isError, and only a WrongUserGroupError moves focus.
    LoginEntryValidationError error = validator.isValidUserGroup();
    error.showErrorMessage(this);
    if (error instanceof WrongUserGroupError) {
      ComponentUtils.requestFocus(userGroupField);
    }
    return !error.isError();
  }

  /**
   * Validate connection and report on errors.
   *
   * @param currentLoginEntry to validate
   * @return <code>true</code> when connection validation ok, <code>false</code> otherwise.
   */
  private boolean isValidConnection(LoginEntry currentLoginEntry) {
    LoginEntryValidator validator = new LoginEntryValidator(currentLoginEntry);
    // Each known error type sends focus to the field that caused it. Username and password are
    // also fully selected so retyping replaces them.
    LoginEntryValidationError error = validator.validateConnection();
    error.showErrorMessage(this);
    if (error instanceof UserNotFoundError) {
      ComponentUtils.requestFocus(username);
      username.selectAll();
    } else if (error instanceof PasswordChangeError pwChangeError) {
      // Only the field receives the new password; the entry keeps the old value until the next
      // saveTo, and success is still decided by isError.
      this.password.setText(pwChangeError.getNewPassword());
    } else if (error instanceof WrongPasswordError) {
      ComponentUtils.requestFocus(password);
      password.selectAll();
    } else if (error instanceof WrongServerURLError) {
      ComponentUtils.requestFocus(serverUrls);
    }
    return !error.isError();
  }

  private String getWarningTitle() {
    return getLangString("LoginMissingInput");
  }

  @Override
  protected String getLangString(String keyString) {
    return bundle.getString(keyString);
  }

  @Override
  protected String getLangString(String keyString, Object[] params) {
    return bundle.getMessage(keyString, params);
  }

}
