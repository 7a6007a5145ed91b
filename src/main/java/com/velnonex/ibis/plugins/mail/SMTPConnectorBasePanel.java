/*
 * Builds and runs the wizard panel that edits an SMTP mail connector's settings, which are held in
 * the panel's ModulePropertyHandler model. initializePanel creates every widget in four groups:
 * server, authentication, OAuth2 and message, followed by a connection-test panel. It must run
 * before the prepare, validate and save methods, because they all read those widget fields.
 * setFields copies model properties into the widgets, and savePanel(model) writes them back. The
 * SSL values are kept in instance fields, shared by the SSL dialog, the store loaders and the save
 * helpers. They are read and written only while SMTPS is the selected protocol.
 */
package com.velnonex.ibis.plugins.mail;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.URLTextComponent;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCell;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.security.KeyStore;
import java.util.Locale;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;

/**
 * Base panel for the SMTPConnectorDialog
 */
public class SMTPConnectorBasePanel extends ConnectorWizardBasePanel {

  private static final IBISTracer Tracer = IBISTracer.getTracer(SMTPConnectorBasePanel.class);
  /**
   * Bundle used for mnemonic characters; the constructor sets its locale to the JVM default.
   */
  private static final ResourceManager
      RES =
      ResourceManager.getInstance(SMTPConnectorBasePanel.class, "bundle");

  /**
   * Header checkbox of the authentication group. Checking it clears the OAuth2 selection, and
   * selecting OAuth2 unchecks it, so at most one of the two stays on.
   */
  private IBISJCheckBox authenticateCB;
  private IBISJTextField accountField;
  private IBISJPasswordField passwordField;

  /**
   * These two radios share one ButtonGroup and choose between static user/password login and login
   * through an alias.
   */
  private IBISJRadioButton requireStaticLoginDataRB;
  private IBISJRadioButton requireAliasAuthenticationRB;
  /**
   * Both alias widgets come from the ChooseAliasPanel built in buildAliasAuthenticationPanel.
   */
  private IBISJTextField aliasTextbox;
  private BrowsableTextComponent aliasBrowsableTextComponent;


  /**
   * Mirrored to the boolean model properties useTLS, useDSN and useSSL by setFields and savePanel.
   */
  private IBISJCheckBox enableTLSCB;
  private IBISJCheckBox enableDSN;
  private IBISJCheckBox enableSSL;

  /**
   * From, To and Subject are saved as typed; CC, BCC and Reply-To are saved trimmed, or null when
   * blank.
   */
  private IBISJTextField fromField;
  private IBISJTextField toField;
  private IBISJTextField ccField;
  private IBISJTextField bccField;
  private IBISJTextField subjectField;
  private IBISJTextField replyToField;

  /**
   * Holds only "SMTP" or "SMTPS". The selection decides the default port, whether the SSL button
   * is enabled, and whether SSL settings are loaded or saved.
   */
  private IBISJComboBox<String> protocol;
  private URLTextComponent urlComponent;

  private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;

  /**
   * The SSL configuration button, enabled only while SMTPS is selected.
   */
  private IBISJButton fBtnSSL;

  /**
   * true if server side authentication has to be performed
   */
  private boolean serverAuth;

  /**
   * the current truststore used
   */
  private KeyStore trustStore;

  /**
   * true if client side auth is to be performed
   */
  private boolean clientAuth;

  /**
   * the key store used for client side authentication
   */
  private KeyStore keyStore;

  /**
   * the key store password
   */
  private String keyStorePassword;

  /**
   * the current alias for trust store
   */
  private String trustStoreAlias;

  /**
   * the current keystore alias
   */
  private String keystoreAlias;

  /**
   * the current keystore auth option
   */
  private String clientAuthOption;

  /**
   * the current truststore auth option
   */
  private String serverAuthOption;

  /**
   * the model the SSL settings are saved to
   */
  private ModulePropertyHandler sslSaveModel;

  /**
   * Only sets the locale and title; the widgets are created later, in initializePanel.
   */
  public SMTPConnectorBasePanel() {
    RES.setLocale(Locale.getDefault());
    setTitle(getLangString("SMTPConnectorDialogTitle"));
  }

  @Override
  public String getDescription() {
    return getLangString("SMTPConnectorDialogDesc");
  }

  @Override
  public void initializePanel() {
    // The groups are added in display order. createAuthPane registers a listener that reads
    // oAuth2AuthorizationConfigPanel, which is created one line later. This works because the
    // lambda reads the field when an event fires, not when it is registered.
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(createServerInfoPane());
    wizardPanel.add(createAuthPane());
    wizardPanel.add(createOAuthPanel());
    wizardPanel.add(createMessagePane());
    wizardPanel.add(new TestConnectionPanel(this));
    addScrollable(wizardPanel);
  }

  /**
   * Creates the server info panel
   *
   * @return The server info panel
   */
  private JComponent createServerInfoPane() {
    protocol = (IBISJComboBox) IBISComponentFactory.createComboBox(new String[]{"SMTP",
                                                                                "SMTPS"})
        .withName("Protocol");
    protocol.setRenderer(new POP3ConnectorBasePanel.ProtocolRenderer());
    protocol.setSelectedIndex(0);

    // The host is mandatory. The initial port is the default for SMTP, the protocol selected just
    // above.
    urlComponent = new URLTextComponent("SMTPServerHost", getDefaultPortNumber());
    urlComponent.setMandatory(true);

    enableTLSCB = IBISComponentFactory.createCheckBox(
        getLangString("SMTPConnectorDialogTLS")).withName("ActivateTLS");
    enableTLSCB.setMnemonic(RES.getChar("smtp.tls_MNEMONIC"));

    enableDSN =
        IBISComponentFactory.createCheckBox(
            getLangString("SMTPConnectorDialogDSN")).withName("ActivateDSN");

    enableSSL =
        IBISComponentFactory.createCheckBox(
            getLangString("SMTPConnectorDialogSSL")).withName("ActivateSSL");

    DialogGroupPanel panel =
        new DialogGroupPanel(getLangString("SMTPConnectorDialogBaseConfig"));

    fBtnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration"))
        .withName("SSL");
    // Needs both fBtnSSL and protocol to exist, so it can only run once both have been created.
    setSSLButtonStatus();
    fBtnSSL.addActionListener(e -> showSSLConfig());

    // One row holds the protocol, the SSL button and the TLS, DSN and SSL checkboxes, separated by
    // fixed spacers.
    panel.addAsRow("MailConnectorProtocol",
                   new DlgCellFixed(protocol), new DlgCellSpacer(3),
                   new DlgCellSmallButton(fBtnSSL), new DlgCellSpacer(8),
                   new DlgCellFixed(enableTLSCB), new DlgCellSpacer(8),
                   new DlgCellFixed(enableDSN),
                   new DlgCellFixed(enableSSL)
    );

    panel.addAsRow(new IBISJLabel(getLangString("SMTPConnectorDialogHost")),
                   new DlgCell[]{new DlgCellFilled(urlComponent)});
    return panel;


  }

  /**
   * shows the ssl configuration dialog
   */
  void showSSLConfig() {
    // Copies the nine current SSL values into an SSLConnectionData, opens the SSL dialog with it,
    // and reads the result once setVisible returns.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("showSSLConfig()");
    }
    //time to show the dialog.
    SSLConnectionData connectionData = new SSLConnectionData();
    connectionData.setServerAuth(serverAuth);
    connectionData.setServerTrustStore(trustStore);
    connectionData.setClientAuth(clientAuth);
    connectionData.setClientKeyStore(keyStore);
    connectionData.setClientKeyStorePassword(keyStorePassword);
    connectionData.setTrustStoreAlias(trustStoreAlias);
    connectionData.setKeyStoreAlias(keystoreAlias);
    connectionData.setServerAliasOption(serverAuthOption);
    connectionData.setClientAliasOption(clientAuthOption);

    SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this,
                                                               connectionData, true);
    // In view mode the dialog is read-only, but a non-cancelled close still copies its data back
    // below.
    if (isModeView()) {
      configDialog.setReadOnly();
    }
    configDialog.setVisible(true);
    // Cancelling leaves every SSL field unchanged. If the dialog returns plain ConnectionData,
    // only the two auth flags and the key store password are taken. The stores, aliases and
    // options then keep their previous values.
    if (!configDialog.isCanceled()) {
      ConnectionData newConnectionData = configDialog.getConnectionData();
      serverAuth = newConnectionData.isServerAuth();
      clientAuth = newConnectionData.isClientAuth();
      keyStorePassword = newConnectionData.getClientKeyStorePassword();
      if (newConnectionData instanceof SSLConnectionData) {
        trustStore = ((SSLConnectionData) newConnectionData).getServerTrustStore();
        keyStore = ((SSLConnectionData) newConnectionData).getClientKeyStore();
        trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
        keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
        serverAuthOption = newConnectionData.getServerAliasOption();
        clientAuthOption = newConnectionData.getClientAliasOption();
      }
    }
  }

  /**
   * Creates the authentication panel
   *
   * @return The authentication panel
   */
  private JComponent createAuthPane() {
    // The group's own checkbox becomes authenticateCB, and the group reports the component name
    // "Authentication".
    CheckBoxedGroupPanel panel =
        new CheckBoxedGroupPanel(getLangString("SMTPConnectorDialogAuth")) {
          @Override
          public String getComponentName() {
            return "Authentication";
          }
        };
    authenticateCB = panel.getCheckBox();
    authenticateCB.setMnemonic(RES.getChar("smtp.needAuth_MNEMONIC"));
    // On every toggle the group content follows the checkbox. Only on selection is OAuth2 turned
    // off and the radio-dependent enable state refreshed.
    authenticateCB.addItemListener(e -> {
      // Will en- or disable all components within the corresponding panel object
      panel.setContentEnabledOrDisabled();
      if (e.getStateChange() == ItemEvent.SELECTED) {
        oAuth2AuthorizationConfigPanel.setSelected(false);
        enableDisableRadioButton();
      }
    });

    //Add authentication options
    ButtonGroup radioButtonGroup = new ButtonGroup();

    // Add radio buttons
    requireStaticLoginDataRB = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
    requireAliasAuthenticationRB = IBISComponentFactory
        .createRadioButton(BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
    radioButtonGroup.add(requireStaticLoginDataRB);
    radioButtonGroup.add(requireAliasAuthenticationRB);
    // Static login is the default choice, and both radios start disabled.
    requireStaticLoginDataRB.setSelected(true);
    requireStaticLoginDataRB.setEnabled(false);
    requireAliasAuthenticationRB.setEnabled(false);
    // Switching between radios fires one event for the deselected button and one for the selected
    // button. enableDisableRadioButton therefore runs twice, which is harmless because it only
    // sets state.
    ItemListener radioButtonListener = (e) -> enableDisableRadioButton();
    requireStaticLoginDataRB.addItemListener(radioButtonListener);
    requireAliasAuthenticationRB.addItemListener(radioButtonListener);

    //Add static data
    IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
    // A 22-pixel left inset indents the alias fields under their radio button.
    staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

    //Add alias data
    IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
    aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
    aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);

    //Add components to panel
    panel.setContentEnabledOrDisabled();
    // The user and password fields are added directly as rows under the static-login radio,
    // followed by the alias radio and the indented alias panel.
    panel.addAsRow(requireStaticLoginDataRB);
    panel.addAsRow("SMTPConnectorDialogUser", accountField);
    panel.addAsRow("SMTPConnectorDialogPassword", passwordField);
    // Same enable rule as enableDisableRadioButton: editable only when static login is chosen and
    // authentication is checked.
    accountField.setEnabled(requireStaticLoginDataRB.isSelected() && authenticateCB.isSelected());
    passwordField.setEnabled(requireStaticLoginDataRB.isSelected() && authenticateCB.isSelected());

    panel.addAsRow(requireAliasAuthenticationRB);
    panel.addAsRow(aliasAuthenticationContainerPanel);

    return panel;
  }

  /**
   * The account and password fields are editable only for static login with authentication
   * checked. The alias browse button needs the alias radio and authentication checked, while the
   * alias text box follows the radio alone. Choosing alias clears the user and password, and
   * choosing static login clears the alias, so savePanel sees only the active method's values.
   * Example: with authentication checked and the alias radio selected, the user and password are
   * emptied and disabled, and the alias becomes editable.
   */
  private void enableDisableRadioButton() {
    accountField.setEnabled(requireStaticLoginDataRB.isSelected()
        && authenticateCB.isSelected());
    passwordField.setEnabled(requireStaticLoginDataRB.isSelected()
        && authenticateCB.isSelected());
    aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
    aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected() && authenticateCB.isSelected());
    if (requireAliasAuthenticationRB.isSelected()) {
      accountField.setText("");
      passwordField.setText("");
    } else if (requireStaticLoginDataRB.isSelected()) {
      aliasTextbox.setText("");
    }
  }


  private IBISJPanel createOAuthPanel() {
    oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel();
    // Authenticate cb is deactivated when OAuth2 is used
    oAuth2AuthorizationConfigPanel.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        authenticateCB.setSelected(false);
      }
    });
    return oAuth2AuthorizationConfigPanel;
  }

  /**
   * Creates the mandatory user and password fields, each capped at 20 columns; createAuthPane
   * places them as rows itself.
   */
  private IBISJPanel buildStaticLoginDataPanel() {
    DialogPanel staticLoginDataPanel = new DialogPanel();
    accountField =
        IBISComponentFactory.createTextField(10).withName("UserName");
    accountField.setName("SMTPServerUser");
    accountField.setMandatory(true);
    accountField.setHint(getLangString("HintUserNameNotSet"));
    accountField.setMaxColumns(20);

    passwordField =
        IBISComponentFactory.createPasswordField(10).withName("Password");
    passwordField.setName("Password");
    passwordField.setMandatory(true);
    passwordField.setMaxColumns(20);
    passwordField.setDefaultHint();
    return staticLoginDataPanel;
  }


  /**
   * Exposes the alias text box and browse component so the enable and clear logic can reach them.
   */
  private IBISJPanel buildAliasAuthenticationPanel() {
    ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
    aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
    aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
    return aliasAuthenticationPanel;
  }

  /**
   * Creates the panel for message info
   *
   * @return The panel with message info
   */
  private JComponent createMessagePane() {
    // Each message field gets a hint. Every label except Reply-To also gets a mnemonic, and
    // setLabelFor sends the mnemonic focus to its field.
    fromField = IBISComponentFactory.createTextField().withName("From");
    fromField.setHint(getLangString("smtp.hint.from"));

    toField = IBISComponentFactory.createTextField().withName("To");
    toField.setHint(getLangString("smtp.hint.to"));

    ccField = IBISComponentFactory.createTextField().withName("CC");
    ccField.setHint(getLangString("smtp.hint.cc"));

    bccField = IBISComponentFactory.createTextField().withName("BCC");
    bccField.setHint(getLangString("smtp.hint.bcc"));

    subjectField =
        IBISComponentFactory.createTextField().withName("Subject");
    subjectField.setHint(getLangString("smtp.hint.subject"));

    replyToField =
        IBISComponentFactory.createTextField().withName("ReplyTo");
    replyToField.setHint(getLangString("smtp.hint.replyto"));

    IBISJLabel fromLabel =
        new IBISJLabel(getLangString("SMTPConnectorDialogSender"));
    fromLabel.setDisplayedMnemonic(RES.getChar("smtp.from_MNEMONIC"));
    fromLabel.setLabelFor(fromField);
    IBISJLabel toLabel = new IBISJLabel(getLangString("SMTPConnectorDialogReceiver"));
    toLabel.setDisplayedMnemonic(RES.getChar("smtp.to_MNEMONIC"));
    toLabel.setLabelFor(toField);
    IBISJLabel ccLabel = new IBISJLabel(getLangString("SMTPConnectorDialogReceiverCc"));
    ccLabel.setDisplayedMnemonic(RES.getChar("smtp.cc_MNEMONIC"));
    ccLabel.setLabelFor(ccField);
    IBISJLabel bccLabel =
        new IBISJLabel(getLangString("SMTPConnectorDialogReceiverBcc"));
    bccLabel.setDisplayedMnemonic(RES.getChar("smtp.bcc_MNEMONIC"));
    bccLabel.setLabelFor(bccField);
    IBISJLabel replyToLabel =
        new IBISJLabel(getLangString("SMTPConnectorDialogReplyTo"));
    replyToLabel.setLabelFor(replyToField);
    IBISJLabel subjectLabel =
        new IBISJLabel(getLangString("SMTPConnectorDialogMsgSubject"));
    subjectLabel.setDisplayedMnemonic(RES.getChar("smtp.subject_MNEMONIC"));
    subjectLabel.setLabelFor(subjectField);

    DialogGroupPanel panel =
        new DialogGroupPanel(getLangString("SMTPConnectorDialogMessageConfig"));
    panel.addAsRow(fromLabel, fromField);
    panel.addAsRow(toLabel, toField);
    panel.addAsRow(ccLabel, ccField);
    panel.addAsRow(bccLabel, bccField);
    panel.addAsRow(replyToLabel, replyToField);
    panel.addAsRow(subjectLabel, subjectField);

    return panel;

  }

  /**
   * No preparation is needed here beyond initializePanel and setFields.
   */
  @Override
  public void prepareComponents() {
    // not needed
  }

  @Override
  public void prepareElementsForModeNew() {
    // A new connector is prepared exactly like an edited one: listeners first, then the fields
    // from the model.
    prepareElementsForModeEdit();
  }


  @Override
  public void prepareElementsForModeEdit() {
    installListeners();
    setFields();
  }


  @Override
  public void prepareElementsForModeView() {
    // No protocol listener is installed in view mode; setFields updates the SSL button state
    // directly.
    setFields();
  }

  @Override
  public WizardErrors validatePanel() {
    // Each check adds a message together with the component it concerns, and the caller receives
    // all problems at once.
    WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    if (StringUtil.isNotSet(urlComponent.getHostName())) {
      errors.addError(getLangString("POP3ConnectorDialogMissingHost"), urlComponent);
    }
    // MIME and XML input keep the sender and receivers of the message when the fields are empty,
    // so only DATA input needs them.
    boolean addressRequired = !getModel().isProperty("InputStyle", "MIME") && !getModel().isProperty("InputStyle", "XML");
    try {
      // Strict parsing throws on a malformed address in every mode, and an empty field yields zero
      // addresses. So "a@@b" always fails, "" fails only when addressRequired is true, and "a@b"
      // passes.
      if (InternetAddress.parse(fromField.getText().trim(), true).length == 0 && addressRequired) {
        throw new AddressException();
      }
    } catch (AddressException ex) {
      errors.addError(getLangString("SMTPConnectorDialogWarningMissingSender"), fromField);
    }
    try {
      if (InternetAddress.parse(toField.getText().trim(), true).length == 0 && addressRequired) {
        throw new AddressException();
      }
    } catch (AddressException ex) {
      errors.addError(getLangString("SMTPConnectorDialogWarningMissingReceiver"), toField);
    }

    // Static login requires only a user name; the password is not checked. Alias login requires a
    // non-empty alias.
    if (authenticateCB.isSelected()) {
      if (!requireAliasAuthenticationRB.isSelected()) {
        if (StringUtil.isNotSet(accountField.getText())) {
          errors.addError(getLangString("POP3ConnectorDialogMissingUser"), accountField);
        }
      } else if (StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
        errors.addError(getLangString("AliasNameMissing"), aliasTextbox);
      }
    }

    // Each OAuth2 error is copied over, and all of them point at the sub-result's first error
    // component.
    if (oAuth2AuthorizationConfigPanel.isSelected()) {
      WizardErrors e = oAuth2AuthorizationConfigPanel.validateData();
      for (String error : e.getErrors()) {
        errors.addError(error, e.getFirstErrorComponent());
      }
    }
    return errors;
  }

  private void setFields() {
    ModulePropertyHandler model = getModel();
    protocol.setSelectedItem(model.getProperty("EmailProtocol"));
    // Falls back to SMTP when the model has no EmailProtocol.
    protocol.setSelectedItem(model.getProperty("EmailProtocol") != null ? model
        .getProperty("EmailProtocol") : "SMTP");

    urlComponent.setHostName(model.getProperty("SMTPServerHost"));
    // The stored port wins; otherwise the default for the protocol selected just above is used.
    urlComponent.setPort(model.getIntProperty("SMTPServerPort", getDefaultPortNumber()));


    activateTLSOrDSNEnabled(model, "useTLS", enableTLSCB);
    activateTLSOrDSNEnabled(model, "useDSN", enableDSN);
    // SSL uses the same boolean-to-checkbox helper as TLS and DSN.
    activateTLSOrDSNEnabled(model, "useSSL", enableSSL);
    setSSLButtonStatus();

    // Checking the box fires its listener, which also turns OAuth2 off before the branch below
    // runs.
    if (model.getBoolProperty("authCheckBoxSelected")) {
      authenticateCB.setSelected(true);
      accountField.setText(getModel().getProperty("SMTPServerUser"));
      passwordField.setText(getModel().getProperty("Password"));
    } else {
      authenticateCB.setSelected(false);
    }

    // Alias, OAuth2 and static login are restored as mutually exclusive modes, in that order of
    // precedence. Selecting OAuth2 fires its listener, which unchecks authenticateCB.
    if (model.getBoolProperty("IsAliasSelected")) {
      accountField.setEnabled(false);
      passwordField.setEnabled(false);
      requireAliasAuthenticationRB.setSelected(true);
      requireStaticLoginDataRB.setSelected(false);
      aliasTextbox.setText(model.getProperty("Alias"));
    } else if (model.getBoolProperty("isOAuth2Selected")) {
      accountField.setEnabled(false);
      passwordField.setEnabled(false);
      aliasTextbox.setEnabled(false);
      requireAliasAuthenticationRB.setSelected(false);
      requireStaticLoginDataRB.setSelected(false);
      oAuth2AuthorizationConfigPanel.setSelected(true);
      oAuth2AuthorizationConfigPanel.setData(model);
    } else {
      requireAliasAuthenticationRB.setSelected(false);
      requireStaticLoginDataRB.setSelected(true);
      accountField.setText(getModel().getProperty("SMTPServerUser"));
      passwordField.setText(getModel().getProperty("Password"));
    }
    // OAuth2 data is loaded in every case, so its fields show the stored values even when OAuth2
    // is off.
    oAuth2AuthorizationConfigPanel.setData(model);
    oAuth2AuthorizationConfigPanel.setContentEnabledOrDisabled();

    fromField.setText(model.getProperty("senderEmailAddress"));
    toField.setText(model.getProperty("receiverEmailAddress"));
    ccField.setText(model.getProperty("receiverEmailAddressCc"));
    bccField.setText(model.getProperty("receiverEmailAddressBcc"));
    replyToField.setText(model.getProperty("replyToEmailAddress"));
    subjectField.setText(model.getProperty("messageSubject"));

    //now set the ssl values if any
    setSSLField();
  }

  /**
   * reads the keystore, truststore from the model if available and prepares the fields
   */
  private void setSSLField() {
    //SSL settings only apply to SMTPS
    if (protocol.getSelectedItemString().equals("SMTPS")) {
      // The empty prefix means the SSL properties are read under their bare names.
      String outPrefix = "";

      //first set server auth
      setServerAuth(outPrefix);

      setClientAuth(outPrefix);
    }
  }

  /**
   * reads the server auth settings from the model
   *
   * @param outPrefix prefix for model attributes
   */
  private void setServerAuth(String outPrefix) {
    // The alias form is used only when an alias is set and SSLServerAuthOption equals "aliasText",
    // ignoring case. Example: alias "srv" with option "aliasText" restores the alias, and any
    // stored SSLKeyStore is ignored. With neither, the SSL fields keep their values.
    String trustStorePropertyValue = getModel().getProperty(outPrefix + "SSLKeyStore");
    if (StringUtil.isSet(getModel().getProperty(outPrefix + "SSLTruststoreAlias")) && getModel()
        .containsProperty(outPrefix + "SSLServerAuthOption")
        && getModel().getProperty(outPrefix + "SSLServerAuthOption")
        .equalsIgnoreCase("aliasText")) {
      serverAuth = true;
      trustStoreAlias = getModel().getProperty(outPrefix + "SSLTruststoreAlias", "");
      serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption", "");
    } else if (trustStorePropertyValue != null) {
      //ok, data we can load
      loadTrustStore(trustStorePropertyValue, outPrefix);
    }
  }

  /**
   * reads the client auth settings from the model
   *
   * @param outPrefix prefix for model attributes
   */
  private void setClientAuth(String outPrefix) {
    // Mirrors setServerAuth for the client side, using SSLKeystoreAlias, SSLClientAuthOption and
    // SSLKeyStoreClientAuth.
    String keyStorePropertyValue = getModel()
        .getProperty(outPrefix + "SSLKeyStoreClientAuth");
    if (StringUtil.isSet(getModel().getProperty(outPrefix + "SSLKeystoreAlias")) && getModel()
            .containsProperty(outPrefix + "SSLClientAuthOption") && getModel()
            .getProperty(outPrefix + "SSLClientAuthOption")
            .equalsIgnoreCase("aliasText")) {
      clientAuth = true;
      clientAuthOption =
          getModel().getProperty(outPrefix + "SSLClientAuthOption", "");
      keystoreAlias = getModel().getProperty(outPrefix + "SSLKeystoreAlias","");
    } else if (keyStorePropertyValue != null) {
      loadKeyStore(keyStorePropertyValue, outPrefix);
    }
  }

  /**
   * loads the client key store from a given encoded property
   *
   * @param keyStorePropertyValue the encoded key store
   * @param outPrefix prefix for model attributes
   */
  private void loadKeyStore(String keyStorePropertyValue, String outPrefix) {
    try {
      // Decodes the stored text into a JKS store. KeyStore.load with a null password reads a JKS
      // store without checking integrity, so the password is not needed to load it. The password
      // is restored separately, and the option defaults to keyFile. Any failure is shown as a
      // warning.
      clientAuth = true;
      //generate keystore from property
      keyStore = KeyStore.getInstance("jks");
      keyStore
          .load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)),
                null);
      //key store password from property, empty if not set
      keyStorePassword =
          getModel().getProperty(outPrefix + "SSLKeyStoreClientAuthPassword", "");
      clientAuthOption =
          getModel().getProperty(outPrefix + "SSLClientAuthOption", "keyFile");
    } catch (Exception ex) {
      handleWarningException(ex);
    }
  }

  /**
   * loads a simple java keystore for the server auth
   *
   * @param trustStorePropertyValue
   * @param outPrefix prefix for model export attributes
   */
  private void loadTrustStore(String trustStorePropertyValue, String outPrefix) {
    try {
      // Same decode-and-load as loadKeyStore, but for the server trust store; it stores no
      // password and defaults the option to keyFile.
      serverAuth = true;
      trustStore = KeyStore.getInstance("jks");
      trustStore
          .load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)),
                null);
      serverAuthOption = getModel().getProperty(outPrefix + "SSLServerAuthOption",
                                                "keyFile");
    } catch (Exception ex) {
      handleWarningException(ex);
    }
  }

  /**
   * handles the error
   *
   * @param ex
   */
  private void handleWarningException(Exception ex) {
    // Logs the exception and shows it as a warning, so loading the rest of the panel continues.
    Tracer.error(ex);
    IBISMessage.getInstance().showWarning(this, ex);
  }

  private void activateTLSOrDSNEnabled(ModulePropertyHandler model, String smtpPropTlsOrDsn,
      IBISJCheckBox enableTLSOrDSN) {
    // Selects the checkbox according to the named boolean property.
    enableTLSOrDSN.setSelected(model.getBoolProperty(smtpPropTlsOrDsn));
  }

  private void savePanel(ModulePropertyHandler model) {
    model.setProperty("EmailProtocol", protocol.getSelectedItem());
    model.setProperty("useTLS", enableTLSCB.isSelected());
    model.setProperty("useDSN", enableDSN.isSelected());
    model.setProperty("useSSL", enableSSL.isSelected());
    // Clears the auth keys first, so that with both authentication and OAuth2 off none of the old
    // values survive.
    model.removeProperty("authCheckBoxSelected");
    model.removeProperty("SMTPServerUser");
    model.removeProperty("Password");
    model.removeProperty("IsAliasSelected");
    model.removeProperty("isOAuth2Selected");


    model.setProperty("EmailProtocol", protocol.getSelectedItemString());
    model.setProperty("SMTPServerHost", urlComponent.getHostName());
    model.setProperty("SMTPServerPort", urlComponent.getPort());


    // The user, password and alias are all written, but the radio listener has already emptied
    // whichever method is inactive.
    if (authenticateCB.isSelected()) {
      model.setProperty("authCheckBoxSelected", true);
      model.setProperty("SMTPServerUser", accountField.getText().trim());
      model.setProperty(new PasswordProperty("Password", passwordField.getPassword()));
      model.setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
      model.setProperty(new TextProperty("Alias", aliasTextbox.getText()));
    }

    if (oAuth2AuthorizationConfigPanel.isSelected()) {
      model.setProperty("isOAuth2Selected", true);
      // Both tokens are written empty before the OAuth2 panel saves its own data into the model.
      model.setProperty("MailConnector.accessToken", "");
      model.setProperty("MailConnector.refreshToken", "");
      oAuth2AuthorizationConfigPanel.saveData(model);
    }

    model.setProperty("senderEmailAddress", fromField.getText());
    model.setProperty("receiverEmailAddress", toField.getText());
    model.setProperty("receiverEmailAddressCc", getTextFieldValueTrimmedOrNull(ccField));
    model.setProperty("receiverEmailAddressBcc", getTextFieldValueTrimmedOrNull(bccField));
    model.setProperty("replyToEmailAddress", getTextFieldValueTrimmedOrNull(replyToField));
    model.setProperty("messageSubject", subjectField.getText());
    // The SSL part writes to the model passed in.
    sslSaveModel = model;
    saveSSLDialog();
  }

  /**
   * saves the ssl dialog data if present
   */
  private void saveSSLDialog() {
    //SSL settings only apply to SMTPS
    if (protocol.getSelectedItemString().equals("SMTPS")) {
      // The empty prefix writes the SSL properties under their bare names.
      String outPrefix = "";
      handleServerAuth(outPrefix);

      handleClientAuth(outPrefix);
    }
  }

  /**
   * writes the server auth settings to the model
   *
   * @param outPrefix prefix for model attributes
   */
  private void handleServerAuth(String outPrefix) {
    //first server auth
    if (serverAuth && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
      //and now go to save
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        // The password set here does not matter for reading, since loadTrustStore loads with a
        // null password.
        trustStore.store(os, "velnonex".toCharArray());
        sslSaveModel.setProperty(outPrefix + "SSLKeyStore",
                               new String(Encoder.encode(os.getInputStream())));
        if ("".equalsIgnoreCase(serverAuthOption)) {
          serverAuthOption = "keyFile";
        }
        sslSaveModel.setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
        sslSaveModel.removeProperty(outPrefix + "SSLTruststoreAlias");
      } catch (Exception ex) {
        // On failure the user sees an error dialog, and any keys written before the exception stay
        // in the model.
        handleErrorException(ex);
      }
    } else if (serverAuth && StringUtil.isSet(trustStoreAlias)) {
        sslSaveModel.setProperty(outPrefix + "SSLTruststoreAlias", trustStoreAlias);
        sslSaveModel.setProperty(outPrefix + "SSLServerAuthOption", serverAuthOption);
        sslSaveModel.removeProperty(outPrefix + "SSLKeyStore");
    } else {
      sslSaveModel.removeProperty(outPrefix + "SSLKeyStore");
      sslSaveModel.removeProperty(outPrefix + "SSLTruststoreAlias");
      sslSaveModel.removeProperty(outPrefix + "SSLServerAuthOption");
    }
  }

  /**
   * writes the client auth settings to the model
   *
   * @param outPrefix prefix for model attributes
   */
  private void handleClientAuth(String outPrefix) {
    // Same three cases as handleServerAuth. Here the store is saved under keyStorePassword, and
    // that password is also written as a PasswordProperty so it can be restored on the next load.
    if (clientAuth && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
      sslSaveModel.setProperty(new PasswordProperty(
          outPrefix + "SSLKeyStoreClientAuthPassword", keyStorePassword));
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        keyStore.store(os, keyStorePassword.toCharArray());
        sslSaveModel.setProperty(outPrefix + "SSLKeyStoreClientAuth",
                               new String(Encoder.encode(os.getInputStream())));
        if ("".equalsIgnoreCase(clientAuthOption)) {
          clientAuthOption = "keyFile";
        }
        sslSaveModel.setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);
        sslSaveModel.removeProperty(outPrefix + "SSLKeystoreAlias");
      } catch (Exception ex) {
        handleErrorException(ex);
      }
    } else if (clientAuth && StringUtil.isSet(keystoreAlias)) {
        sslSaveModel.setProperty(outPrefix + "SSLKeystoreAlias", keystoreAlias);
        sslSaveModel.setProperty(outPrefix + "SSLClientAuthOption", clientAuthOption);
        // The alias form removes both the encoded key store and its password.
        sslSaveModel.removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
        sslSaveModel.removeProperty(outPrefix + "SSLKeyStoreClientAuth");
    } else {
      sslSaveModel.removeProperty(outPrefix + "SSLKeyStoreClientAuthPassword");
      sslSaveModel.removeProperty(outPrefix + "SSLKeyStoreClientAuth");
      sslSaveModel.removeProperty(outPrefix + "SSLKeystoreAlias");
      sslSaveModel.removeProperty(outPrefix + "SSLClientAuthOption");
    }
  }

  /**
   * handles an error exception
   *
   * @param ex the occured exception
   */
  private void handleErrorException(Exception ex) {
    Tracer.error(ex);
    // Unlike handleWarningException, this shows an error dialog.
    IBISMessage.getInstance().showError(this, ex);
  }

  @Override
  public void savePanel() {
    // Writes into the panel's own model, unlike the test case, which writes into a copy.
    savePanel(getModel());
  }


  private void installListeners() {
    // Changing the protocol resets the port to the new protocol's default, discarding any typed
    // port, and enables or disables the SSL button.
    protocol.addItemListener((e) -> {
      updatePortField();
      setSSLButtonStatus();
    });
  }

  private void setSSLButtonStatus() {
    // The SSL button is enabled only when SMTPS is selected.
    fBtnSSL.setEnabled(protocol.getSelectedItemString().equals("SMTPS"));
  }


  private void updatePortField() {
    // Sets both the current port and the component's default port to the selected protocol's
    // default.
    urlComponent.setPort(getDefaultPortNumber());
    urlComponent.setDefaultPort(getDefaultPortNumber());
  }

  private int getDefaultPortNumber() {
    // Delegates to MailUtils, using the selected protocol string ("SMTP" or "SMTPS").
    return MailUtils.getDefaultPort(protocol.getSelectedItemString());
  }

  private static String getTextFieldValueTrimmedOrNull(IBISJTextField textField) {
    // Example: "  a@b  " becomes "a@b", and "   " becomes null, so the blank property is stored as
    // null.
    String text = textField.getText().trim();
    if (text.length() > 0) {
      return text;
    }
    return null;
  }

  @Override
  public TestCase getTestCase() {
    return new TestCase(this) {

      @Override
      public void runTest() throws Exception {
        // Uses the client instance that ignores connection errors, then sends the current user
        // name, the connector type and the serialised copy of the model.
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        // The panel state, SSL keys included, is written into a copy of the model, which is
        // serialised and sent for the connection test.
        ModulePropertyHandler copy = new ModulePropertyHandler(SMTPConnectorBasePanel.this.getModel());
        // This also points sslSaveModel at the copy, so the panel's own model is not changed by
        // the test.
        SMTPConnectorBasePanel.this.savePanel(copy);
        client.testConnection(CurrentUser.getName(), "Mail Connector",
                                                     copy.saveToString());
      }
    };
  }

  @Override
  public String getComponentName() {
    // The fixed component name of this settings panel.
    return "SMTPConnectorSettings";
  }
}
