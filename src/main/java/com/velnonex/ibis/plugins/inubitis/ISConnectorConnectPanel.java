/*
 * Builds and runs a wizard page that collects a connector's settings: server URL, a static login
 * or an alias, workflow and connector names, how returned variables are handled, and SSL trust and
 * key stores. The three prepare-mode methods all call setFields, which copies model properties
 * into the widgets and decodes any stored SSL store into the shared SSL fields. savePanel writes
 * the widgets back and then, from that same SSL state, either re-encodes the stores, stores
 * aliases, or removes the SSL properties. The SSL button's dialog is seeded from and written back
 * into that state, so a later savePanel persists whatever the dialog last returned. Two inner test
 * cases validate and save the page before sending the serialized model to the server, one to test
 * the connection and one to check that the workflow exists.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.TextProperty;

import java.awt.Component;
import java.awt.event.ItemListener;
import java.security.KeyStore;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ISConnectorConnectPanel extends ConnectorWizardBasePanel
{
  /**
   * Used for SSL load and store failures and for debug output from the SSL dialog and the two test
   * cases.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ISConnectorConnectPanel.class);

  /**
   * Applied with setSize after pack, so the SSL dialog always opens at this fixed size rather than
   * its packed size.
   */
  private static final int CONFIG_DIALOG_HEIGHT = 300;
  private static final int CONFIG_DIALOG_WIDTH = 400;

  /**
   * Property keys that savePanel writes and setFields reads; clearProperties also removes the URL,
   * workflow and connector keys.
   */
  public final static String LOGIN = "Login";
  public final static String PWD = "Password";
  public final static String SERVER_URL = "ServerURL";
  public final static String WORKFLOW_NAME = "WorkflowName";
  public final static String SYSTEM_CONNECTOR_NAME = "SystemConnectorName";
  /**
   * Key under which keyStoreServerAuth stores the trust-store password next to the encoded
   * "SSLKeyStore" value.
   */
  public final static String SSL_TRUST_STORE_PASS_PROPERTY = "SSLTrustStoreClientAuthPassword";
  /**
   * Message prefix logged when a stored store read by setFields cannot be decoded or loaded.
   */
  public static final String CONNECTION_ERROR = "Exception while loading the file: ";

  /**
   * Keys for the return-variable settings; the default prefix is both the text field's initial
   * value and the fallback when the model holds no prefix.
   */
  public static final String RETURN_VARIABLES = "ReturnVariables";
  public static final String OVERWRITE_VARIABLES = "OverwriteVariables";
  public static final String VARIABLE_PREFIX_VALUE = "VariablePrefixValue";
  public static final String DEFAULT_VARIBALE_PREFIX = "isconnector.";

    /**
     * Widgets built by the create methods that initializePanel calls; they are null until
     * initializePanel has run, so the prepare, validate and save methods must come after it.
     */
    private IBISJTextField serverURLText;

  private IBISJTextField userNameField;
  private IBISJTextField workflowText;
  private IBISJTextField connectorText;
  private IBISJPasswordField passwordField;
  private IBISJRadioButton requireAliasAuthenticationRB;
  private IBISJRadioButton requireStaticLoginDataRB;
  private IBISJTextField aliasTextbox;
  private BrowsableTextComponent aliasBrowsableTextComponent;

  /**
   * SSL state shared by setFields, performSSLConfig and savePanel; each side has a flag, a store,
   * a password, an alias and an option string, and an option of "aliasText" with a set alias means
   * an alias is saved instead of an encoded store.
   */
  private boolean serverAuth;
  private transient KeyStore trustStore;
  private boolean clientAuth;
  private transient KeyStore keyStore;
  private String keyStorePassword; // for client-password
  private String trustStorePassword; // for server-password
  private String trustStoreAlias;
  private String keystoreAlias;
  private String clientAuthOption;
  private String serverAuthOption;

  /**
   * Return-variable widgets; the group panel's checkbox turns the whole section on, and the radio
   * buttons choose between overwriting variables and adding the prefix typed in the text field.
   */
  private IBISJRadioButton overwriteVariableButton;
  private IBISJRadioButton prefixVariableButton;
  private IBISJTextField prefixVariableTextField;
  private CheckBoxedGroupPanel returnVariablesPanel;

  /**
   * Bundle looked up relative to ISConnectorWizardPanel; only the variable-handling labels come
   * from it, while the other texts use getLangString.
   */
  private final transient ResourceManager resourceManager =
      ResourceManager.getInstance(ISConnectorWizardPanel.class, "bundle");

  /**
   * Only sets title and description; the widgets are created later in initializePanel.
   */
  public ISConnectorConnectPanel()
  {
    this.setTitle(getLangString("ISConnectionPanel.Title"));
    this.setDescription(getLangString("ISParameterText"));
  }

  /**
   * The sections are stacked top to bottom in this order by RowLayout; createAuthPanel must run
   * here before any prepare method, because setFields and the radio listener use the alias widgets
   * it creates.
   */
  @Override
  public void initializePanel()
  {
    IBISJPanel wizardPanel = new IBISJPanel(new RowLayout());
    wizardPanel.add(createBaseConfigPanel());
    wizardPanel.add(new TestConnectionPanel(this));
    wizardPanel.add(createWorkflowPanel());
    wizardPanel.add(variableHandlingPanel());
    wizardPanel.add(createAuthPanel());
    wizardPanel.add(createWorkflowValidatePanel(this));
    addScrollable(wizardPanel);
  }

  private JPanel createBaseConfigPanel()
  {
    this.serverURLText = IBISComponentFactory.createTextField()
        .withName("ServerUrl");
    this.serverURLText.setName("ServerURL");
    this.serverURLText.setHint(getLangString("HintISConServerURL"));
    this.serverURLText.setMandatory(true);
    IBISJButton sslButton =
        IBISComponentFactory.createButton("SSL ...").withName("SSL");
    // Opens the SSL dialog, which reads and replaces this panel's SSL fields.
    sslButton.addActionListener(e -> {
        performSSLConfig();
    });
    DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogBaseConfig"));
    panel.addAsRow(DialogPanel.createBoxLayoutPanel(new Component[]{
        new JLabel(getLangString("HttpConnectorDialogHost")), this.serverURLText, sslButton}));
    return panel;
  }

  /**
   * Builds the login section, whose two radio buttons switch between a typed user name and
   * password and a chosen alias.
   */
  private JPanel createAuthPanel()
  {
    this.userNameField = IBISComponentFactory.createTextField()
        .withName("Login");
    this.userNameField.setHint(getLangString("HintUserNameNotSet"));
    this.userNameField.setMandatory(true);
    this.passwordField = IBISComponentFactory.createPasswordField()
        .withName("Password");
    this.passwordField.setDefaultHint();
    this.passwordField.setMandatory(true);
    ButtonGroup radioButtonGroup = new ButtonGroup();
    requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(
        BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
    requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(
        BasePanel.getLangString("UseAlias")).withName("requireAliasAuthentication");
    radioButtonGroup.add(requireStaticLoginDataRB);
    radioButtonGroup.add(requireAliasAuthenticationRB);
    // Static login is preselected before the listener is added, so this first selection does not
    // run the listener.
    requireStaticLoginDataRB.setSelected(true);
    requireStaticLoginDataRB.setEnabled(true);
    requireAliasAuthenticationRB.setEnabled(true);

    // Runs on both select and deselect events of either button and reads only the alias button's
    // state, so every event leaves login and alias widgets in matching states. It uses
    // aliasTextbox, which buildAliasAuthenticationPanel assigns further down this method, before
    // any user can click.
    ItemListener radioButtonListener = (e) -> {
      userNameField.setEnabled(!requireAliasAuthenticationRB.isSelected());
      passwordField.setEnabled(!requireAliasAuthenticationRB.isSelected());
      aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
      aliasTextbox.setEditable(requireAliasAuthenticationRB.isSelected());
      aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
    };
    requireStaticLoginDataRB.addItemListener(radioButtonListener);
    requireAliasAuthenticationRB.addItemListener(radioButtonListener);

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogAuth"));
    panel.addAsRow(requireStaticLoginDataRB);
    panel.addAsRow("ISLoginName", this.userNameField);
    panel.addAsRow("ISPassword", this.passwordField);
    panel.addAsRow(requireAliasAuthenticationRB);
    panel.addAsRow(buildAliasAuthenticationPanel());
    return panel;
  }
  /**
   * Keeps the textbox and browse component of the ChooseAliasPanel in fields so the radio
   * listener, validatePanel and savePanel can reach them.
   */
  private JPanel buildAliasAuthenticationPanel() {
    ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
    this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
    this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
    return aliasAuthenticationPanel;
  }


  /**
   * Both workflow fields are marked mandatory, and validatePanel reports each one separately if it
   * is blank after trimming.
   */
  private JPanel createWorkflowPanel()
  {
    this.workflowText = IBISComponentFactory.createTextField()
        .withName("Workflow");
    this.workflowText.setHint(getLangString("Hint.VelnonexIS.ConnectionData.WorkflowNameMissing"));
    this.workflowText.setMandatory(true);
    this.connectorText = IBISComponentFactory.createTextField()
        .withName("Connector");
    this.connectorText.setHint(getLangString("Hint.VelnonexIS.ConnectionData.ConnectorNameMissing"));
    this.connectorText.setMandatory(true);

    DialogGroupPanel panel = new DialogGroupPanel(getLangString("ISWorkflowTitle"));
    panel.addAsRow("ISWorkflowName", this.workflowText);
    panel.addAsRow("ISConnector", this.connectorText);
    return panel;
  }

  /**
   * The given panel is the target the WorkerDialog is shown on; the dialog runs a WorkflowTestCase
   * built on this panel.
   */
  private JPanel createWorkflowValidatePanel(ConnectorWizardBasePanel basePanel)
  {
    final IBISJButton validateButton = IBISComponentFactory.createButton(
        BasePanel.getLangString("ISConnector.WorkflowTestButton")).withName("TestWorkflow");

    // The names are read at click time only to fill the success text; the test itself validates
    // and saves the whole page in WorkflowTestCase.setUp before it runs.
    validateButton.addActionListener(e -> {
      String workflowName = workflowText.getText();
      String connectorName = connectorText.getText();
      WorkerDialog wDialog = new WorkerDialog(ComponentUtils.getTopParentFrame(this), getWorkflowTestCase());
      wDialog.setWorkerName(BasePanel.getLangString("ISConnector.WorkflowTestButton"));
      wDialog.setWorkerInfo("");
      wDialog.setMinimumDisplayTime(1000);
      wDialog.setSuccessInfo(
          BasePanel.getLangString("ISConnector.WorkflowTestSuccessful", workflowName, connectorName));
      wDialog.show(basePanel);
    });

    DialogGroupPanel panel = new DialogGroupPanel(BasePanel.getLangString("ISConnector.WorkflowTestTitle"));
    panel.add(validateButton);

    return panel;
  }

  /**
   * Overwrite is preselected and the prefix field starts with the default prefix, so a fresh page
   * saves overwrite mode even if the section was never opened.
   */
  private CheckBoxedGroupPanel variableHandlingPanel()
  {
    overwriteVariableButton = IBISComponentFactory.createRadioButton(
        resourceManager.getString("ISConnector.label.variablehandling.overwrite"))
        .withName("OverwriteButton");
    overwriteVariableButton.setSelected(Boolean.TRUE);
    prefixVariableButton = IBISComponentFactory.createRadioButton(
        resourceManager.getString("ISConnector.label.variablehandling.prefix"))
        .withName("PrefixButton");
    ButtonGroup variablehandlingButtonGroup = new ButtonGroup();
    variablehandlingButtonGroup.add(overwriteVariableButton);
    variablehandlingButtonGroup.add(prefixVariableButton);
    prefixVariableTextField = IBISComponentFactory.createTextField()
        .withName("prefixTextField");
    prefixVariableTextField.setText(DEFAULT_VARIBALE_PREFIX);

    // The anonymous subclass only fixes the component name of the group panel to
    // "returnVariables".
    returnVariablesPanel = new CheckBoxedGroupPanel(
        resourceManager.getString("ISConnector.label.variablehandling")) {

      @Override
      public String getComponentName() {
        return "returnVariables";
      }
    };

    returnVariablesPanel.addAsRow(overwriteVariableButton);
    returnVariablesPanel.addAsRow(DialogPanel.createBoxLayoutPanel(
        new Component[] {prefixVariableButton, prefixVariableTextField}));

    // Ties the content's enabled state to the group's checkbox whenever it changes.
    returnVariablesPanel.addItemListener(e -> {
      returnVariablesPanel.setContentEnabledOrDisabled();
    }); // end listener

    // Starts disabled; setFields sets the checkbox and content state again from RETURN_VARIABLES.
    returnVariablesPanel.setContentEnabled(false);
    return returnVariablesPanel;
  }

  @Override
  public void prepareComponents()
  {}

  /**
   * Which fields are checked depends on the login mode. In alias mode only the alias text is
   * required, tested by raw length, so an alias of spaces passes and the server URL is not
   * checked. In static mode the URL and the user name must be non-blank after trimming and the
   * password non-empty. Workflow and connector names are checked in both modes, so alias mode with
   * an empty URL and both names filled returns no errors.
   */
  @Override
  public WizardErrors validatePanel()
  {
    WizardErrors errors = new WizardErrors(getLangString("Warning"));
    if (requireAliasAuthenticationRB.isSelected())
    {
      if (aliasTextbox.getText().length() == 0)
      {
        errors.addError(getLangString("ISAliasLoginMustBeSet"), aliasTextbox);
      }
    } else
    {
      if (this.serverURLText.getText().trim().isEmpty())
      {
        errors.addError(getLangString("ISUrlMustBeSet"), this.serverURLText);
      }

      // A missing user name and an empty password give the same single error, attached to the user
      // field.
      if (this.userNameField.getText().trim().isEmpty() || this.passwordField.getPassword().length == 0)
      {
        errors.addError(getLangString("ISPwdLoginMustBeSet"), this.userNameField);
      }
    }
    if (this.workflowText.getText().trim().isEmpty())
    {
      errors.addError(getLangString("ISWorkflowMustBeSet"), this.workflowText);
    }
    if (this.connectorText.getText().trim().isEmpty())
    {
      errors.addError(getLangString("ISSysConMustBeSet"), this.connectorText);
    }
    
    return errors;
  }

  /**
   * Checks only the server URL, so the connection test in MyTestCase can run before the workflow
   * fields or login data are filled in.
   */
  public WizardErrors validateConnectionDetails()
  {
    WizardErrors errors = new WizardErrors(getLangString("Warning"));
    if (this.serverURLText.getText().trim().isEmpty())
    {
      errors.addError(getLangString("ISUrlMustBeSet"), this.serverURLText);
    }
    return errors;
  }

  /**
   * New, edit and view modes all load the page the same way; view mode differs only in making the
   * SSL dialog read-only.
   */
  @Override
  public void prepareElementsForModeNew()
  {
    setFields();
  }

  @Override
  public void prepareElementsForModeEdit()
  {
    setFields();
  }

  @Override
  public void prepareElementsForModeView()
  {
    setFields();
  }


  private void setFields()
  {
    ModulePropertyHandler model = getModel();
    String serverUrl = adaptServerUrl(model.getProperty(SERVER_URL, "http://localhost:8000"));
    this.serverURLText.setText(serverUrl);
    this.workflowText.setText(model.getProperty(WORKFLOW_NAME, ""));
    this.connectorText.setText(model.getProperty(SYSTEM_CONNECTOR_NAME, ""));

    // RETURN_VARIABLES defaults to false and OVERWRITE_VARIABLES to true, so an empty model gives
    // a disabled section with overwrite selected.
    if (model.getBoolProperty(RETURN_VARIABLES, false))
    {
      this.returnVariablesPanel.setSelected(true);
      this.returnVariablesPanel.setContentEnabled(true);

      if (model.getBoolProperty(OVERWRITE_VARIABLES, true))
      {
        this.overwriteVariableButton.setSelected(true);
      }
      else
      {
        this.prefixVariableButton.setSelected(true);
        // The stored prefix is loaded only in prefix mode; in overwrite mode the field keeps
        // whatever text it already had.
        this.prefixVariableTextField
            .setText(model.getProperty(VARIABLE_PREFIX_VALUE, DEFAULT_VARIBALE_PREFIX));
      }
    }
    else
    {
      this.returnVariablesPanel.setSelected(false);
      this.returnVariablesPanel.setContentEnabled(false);
    }
    // Each branch loads only its own data: alias mode leaves the user and password fields with
    // their earlier text, and static mode leaves the alias text as it was. Changing the radio
    // selection here also runs the item listener that enables or disables the matching widgets.
    if (model.getBoolProperty("IsAliasSelected"))
    {
      userNameField.setEnabled(false);
      passwordField.setEnabled(false);
      requireAliasAuthenticationRB.setSelected(true);
      requireStaticLoginDataRB.setSelected(false);
      aliasTextbox.setText(model.getProperty("Alias",""));
      aliasTextbox.setEditable(requireAliasAuthenticationRB.isSelected());
    }
    else
    {
      requireAliasAuthenticationRB.setSelected(false);
      requireStaticLoginDataRB.setSelected(true);
      userNameField.setText(model.getProperty(LOGIN, ""));
      passwordField.setText(model.getProperty(PWD, ""));
    }
    // The server side is loaded before the client side; each one only sets fields when its
    // properties are present, so values from an earlier load stay when they are absent.
    sslServerAuth(model);
    sslClientAuth(model);
  }

  /**
   * An alias set together with option "aliasText" wins and leaves trustStore untouched; otherwise
   * a non-empty "SSLKeyStore" value is decoded and loaded as a JKS store.
   */
  private void sslServerAuth(ModulePropertyHandler model)
  {
    String trustStorePropertyValue = model.getProperty("SSLKeyStore");
    if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias"))
        && model.containsProperty("SSLServerAuthOption")
        && getModel().getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText"))
    {
      serverAuth = true;
      trustStoreAlias = model.getProperty("SSLTruststoreAlias", "");
      serverAuthOption = model.getProperty("SSLServerAuthOption", "");
    } else if (StringUtil.isSet(trustStorePropertyValue))
    {

      try
      {
        // A store saved without an option string is treated as "keyFile".
        serverAuthOption = model.getProperty("SSLServerAuthOption", "keyFile");
        this.trustStore = KeyStore.getInstance("jks");

        // Loading with a null password skips the JKS integrity check, so no stored password is
        // needed to read the store; trustStorePassword is not read from the model here.
        this.trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
        // serverAuth turns true only after the load succeeds; on failure the exception is logged
        // and shown as a warning and the earlier state stays.
        serverAuth = true;
      } catch (Exception e)
      {
        LOGGER.error(CONNECTION_ERROR, e);
        IBISMessage.getInstance().showWarning(this, e);
      }
    }
  }

  /**
   * Mirrors sslServerAuth for the client key store, reading the "SSLKeystoreAlias" and
   * "SSLKeyStoreClientAuth" properties instead.
   */
  private void sslClientAuth(ModulePropertyHandler model)
  {
    String keyStorePropertyValue = model.getProperty("SSLKeyStoreClientAuth");
    if (StringUtil.isSet(model.getProperty("SSLKeystoreAlias"))
        && model.containsProperty("SSLClientAuthOption")
        && model.getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText"))
    {
      clientAuth = true;
      clientAuthOption = model.getProperty("SSLClientAuthOption", "");
      keystoreAlias = model.getProperty("SSLKeystoreAlias", "");
    } else if (StringUtil.isSet(keyStorePropertyValue))
    {
      try
      {
        // clientAuth is set before the store is created and loaded, so it stays true even if
        // decoding or loading then fails.
        clientAuth = true;
        this.keyStore = KeyStore.getInstance("jks");
        clientAuthOption = model.getProperty("SSLClientAuthOption", "keyFile");
        this.keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
        // The client password is read from the model only after the store has loaded.
        keyStorePassword = model.getProperty("SSLKeyStoreClientAuthPassword", "");
      } catch (Exception e)
      {
        LOGGER.error(CONNECTION_ERROR, e);
        IBISMessage.getInstance().showWarning(this, e);
      }
    }
  }

  /**
   * Every field is written whatever the mode, so the login, password and alias are all kept
   * together with the "IsAliasSelected" flag that picks one of them.
   */
  @Override
  public void savePanel()
  {
    // The URL is shortened by adaptServerUrl again, so a servlet URL typed in the field is saved
    // in its short form.
    String serverUrl = adaptServerUrl(this.serverURLText.getText());
    getModel().setProperty(SERVER_URL, serverUrl);
    getModel().setProperty(LOGIN, this.userNameField.getText());

    getModel().setProperty(new PasswordProperty(PWD, this.passwordField.getPassword()));

    getModel().setProperty(WORKFLOW_NAME, this.workflowText.getText());
    getModel().setProperty(SYSTEM_CONNECTOR_NAME, this.connectorText.getText());

    getModel().setProperty(RETURN_VARIABLES, this.returnVariablesPanel.isSelected());
    getModel().setProperty(OVERWRITE_VARIABLES, this.overwriteVariableButton.isSelected());
    // The prefix is saved even when overwrite is selected, so switching to prefix mode later
    // restores it.
    getModel().setProperty(VARIABLE_PREFIX_VALUE, this.prefixVariableTextField.getText());
    getModel().setProperty("IsAliasSelected", requireAliasAuthenticationRB.isSelected());
    getModel().setProperty(new TextProperty("Alias", aliasTextbox.getText()));
    // trustStoreServerAuth writes the client key-store properties and keyStoreServerAuth writes
    // the server trust-store properties, each choosing from the SSL fields.
    trustStoreServerAuth();
    keyStoreServerAuth();
  }

  /**
   * Chooses one of three outcomes. With client auth, a loaded store and no alias, it saves the
   * password, the store re-encoded with that password and the option, and removes the alias. With
   * client auth and an alias, for example "x", it saves "x" and the option and removes the encoded
   * store and its password. Otherwise it removes all four client properties.
   */
  private void trustStoreServerAuth()
  {
    if (clientAuth && keyStore != null && StringUtil.isNotSet(keystoreAlias))
    {
      getModel().setProperty(
          new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream())
      {
        // The store is written with keyStorePassword, so the saved bytes are protected by the same
        // password stored next to them.
        keyStore.store(os, keyStorePassword.toCharArray());
        getModel().setProperty("SSLKeyStoreClientAuth",
            new String(Encoder.encode(os.getInputStream())));
        // An empty option becomes "keyFile", the same default that sslClientAuth uses when
        // reading.
        if ("".equalsIgnoreCase(clientAuthOption))
        {
          clientAuthOption = "keyFile";

        }
        getModel().setProperty("SSLClientAuthOption", clientAuthOption);
        getModel().removeProperty("SSLKeystoreAlias");
      } catch (Exception t)
      {
        LOGGER.error("Exception: ", t);
        IBISMessage.getInstance().showError(this, t);
      }
    } else if (clientAuth
        && StringUtil.isSet(keystoreAlias))
    {
      getModel().setProperty("SSLKeystoreAlias", keystoreAlias);
      getModel().setProperty("SSLClientAuthOption", clientAuthOption);
      getModel().removeProperty("SSLKeyStoreClientAuth");
      getModel().removeProperty("SSLKeyStoreClientAuthPassword");

    } else
    {
      getModel().removeProperty("SSLKeyStoreClientAuthPassword");
      getModel().removeProperty("SSLKeyStoreClientAuth");
      getModel().removeProperty("SSLKeystoreAlias");
      getModel().removeProperty("SSLClientAuthOption");
      

    }
  }

  /**
   * Mirrors trustStoreServerAuth for the server trust store, using "SSLKeyStore",
   * "SSLTruststoreAlias" and "SSLServerAuthOption"; its last branch removes these three but not
   * the password property.
   */
  private void keyStoreServerAuth()
  {
    if (serverAuth && trustStore != null
        && StringUtil.isNotSet(trustStoreAlias))
    {
      try (FastByteArrayOutputStream os = new FastByteArrayOutputStream())
      {
        // The password property gets the field as it is, which may be null; the empty-string
        // replacement below happens after it and only affects the store call and the field.
        getModel().setProperty(
            new PasswordProperty(SSL_TRUST_STORE_PASS_PROPERTY, trustStorePassword));
        trustStorePassword = trustStorePassword != null ? trustStorePassword : "";
        trustStore.store(os, (trustStorePassword).toCharArray());
        getModel().setProperty("SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
        if ("".equalsIgnoreCase(serverAuthOption))
        {
          serverAuthOption = "keyFile";

        }
        getModel().setProperty("SSLServerAuthOption", serverAuthOption);
        getModel().removeProperty("SSLTruststoreAlias");
      } catch (Exception t)
      {
        LOGGER.error("Exception: ", t);
        IBISMessage.getInstance().showError(this, t);
      }
    } else if (serverAuth && StringUtil.isSet(trustStoreAlias))
    {
        getModel().setProperty("SSLTruststoreAlias", trustStoreAlias);
        getModel().setProperty("SSLServerAuthOption", serverAuthOption);
        // In alias mode the encoded store is removed, so setFields next time takes the alias
        // branch of sslServerAuth.
        getModel().removeProperty("SSLKeyStore");

    } else
    {
      getModel().removeProperty("SSLKeyStore");
      getModel().removeProperty("SSLTruststoreAlias");
      getModel().removeProperty("SSLServerAuthOption");

    }
  }
  
  private String adaptServerUrl(String serverURL)
  { 
    
    if (serverURL.contains("IBISSoapServlet"))
    {
      serverURL = serverURL.substring(0, serverURL.indexOf("/ibis/servlet"));
    }
    return serverURL;
  }

  /**
   * Copies the current SSL fields into an SSLConnectionData, shows the dialog, and copies the
   * results back only if it was not canceled. Flags and passwords are taken from any returned
   * ConnectionData, while stores, aliases and options are taken only when it is an
   * SSLConnectionData. Nothing is written to the model here; savePanel does that.
   */
  private void performSSLConfig()
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("perform SSL config");
    }
    SSLConnectionData _curConnectionData = new SSLConnectionData();
    _curConnectionData.setServerAuth(this.serverAuth);
    _curConnectionData.setServerTrustStore(trustStore);
    _curConnectionData.setServerTrustStorePassword(this.trustStorePassword);
    _curConnectionData.setClientAuth(this.clientAuth);
    _curConnectionData.setClientKeyStore(this.keyStore);
    _curConnectionData.setClientKeyStorePassword(this.keyStorePassword);
    _curConnectionData.setTrustStoreAlias(this.trustStoreAlias);
    _curConnectionData.setKeyStoreAlias(this.keystoreAlias);
    _curConnectionData.setServerAliasOption(this.serverAuthOption);
    _curConnectionData.setClientAliasOption(this.clientAuthOption);
    SSLConfigDialog _configDialog = SSLConfigDialog.buildDialog(this, _curConnectionData, true);
    _configDialog.pack();
    _configDialog.setLocationRelativeToOwner();
    _configDialog.setSize(CONFIG_DIALOG_WIDTH, CONFIG_DIALOG_HEIGHT);
    // In view mode the dialog opens read-only, so the user sees the settings but cannot change
    // them.
    if (isModeView())
    {
      _configDialog.setReadOnly();
    }

    _configDialog.setVisible(true);
    if (!_configDialog.isCanceled())
    {
      ConnectionData newConnectionData = _configDialog.getConnectionData();
      this.serverAuth = newConnectionData.isServerAuth();
      this.clientAuth = newConnectionData.isClientAuth();
      this.keyStorePassword = newConnectionData.getClientKeyStorePassword();
      this.trustStorePassword = newConnectionData.getServerTrustStorePassword();
      if (newConnectionData instanceof SSLConnectionData)
      {
        this.trustStore = ((SSLConnectionData)newConnectionData).getServerTrustStore();
        this.keyStore = ((SSLConnectionData)newConnectionData).getClientKeyStore();
        this.trustStoreAlias = ((SSLConnectionData)newConnectionData).getTrustStoreAlias();
        this.keystoreAlias = ((SSLConnectionData)newConnectionData).getKeyStoreAlias();
        this.serverAuthOption = newConnectionData.getServerAliasOption();
        this.clientAuthOption = newConnectionData.getClientAliasOption();
      }
    }
  }

  /**
   * Removes exactly five keys; login, password, alias, RETURN_VARIABLES and all SSL properties
   * stay in the handler.
   */
  public static void clearProperties(IBISPropertyHandler prop)
  {
    prop.removeProperty(SERVER_URL);
    prop.removeProperty(WORKFLOW_NAME);
    prop.removeProperty(SYSTEM_CONNECTOR_NAME);
    prop.removeProperty(OVERWRITE_VARIABLES);
    prop.removeProperty(VARIABLE_PREFIX_VALUE);
  }

  /**
   * Returns a new MyTestCase bound to this panel each time it is called.
   */
  @Override
  public TestCase getTestCase()
  {
      return new MyTestCase(this);
  }

  /**
   * Connection test: setUp checks only the URL and then saves the whole page, so the model
   * serialized in runTest holds the current widget values, SSL settings included.
   */
  private class MyTestCase extends TestCase
  {
      public MyTestCase(WizardBasePanel panel)
      {
          super(panel);
      }

      @Override
      public void setUp() throws Exception
      {
          // Fails setUp with all validation messages in one exception, so nothing is saved or sent
          // when the URL is blank.
          WizardErrors errors = ((ISConnectorConnectPanel)getWizardBasePanel()).validateConnectionDetails();
          if (errors != null && errors.existErrors())
          {
              throw new VelnonexException(errors.getErrorsAsString());
          }
          getWizardBasePanel().savePanel();
      }

      @Override
      public void runTest() throws Exception
      {
          LOGGER.debug("Test HTTPS connection for velnonex IS connector");
          I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
          // Sends the current user's name, a fixed label and the whole serialized module model to
          // the server's testConnection call.
          client.testConnection(CurrentUser.getName(), "velnonex IS Connector",
              ISConnectorConnectPanel.this.getModel().saveToString());
      }
  };

  public TestCase getWorkflowTestCase()
  {
      return new WorkflowTestCase(this);
  }

  /**
   * Workflow test: setUp runs the full validatePanel, so login mode, workflow and connector must
   * all be valid before the page is saved and the model is sent.
   */
  private class WorkflowTestCase extends TestCase
  {
      public WorkflowTestCase(WizardBasePanel panel)
      {
          super(panel);
      }

      @Override
      public void setUp() throws Exception
      {
          WizardErrors errors = getWizardBasePanel().validatePanel();
          if (errors != null && errors.existErrors())
          {
              throw new VelnonexException(errors.getErrorsAsString());
          }
          getWizardBasePanel().savePanel();
      }

      @Override
      public void runTest() throws Exception
      {
          LOGGER.debug("Test workflow and module for velnonex IS connector");
          I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
          // Asks the server through getObject with the command "CheckIfWorkflowModuleExistsIS";
          // the call's return value is not used here.
          client.getObject(CurrentUser.getName(), ISConnectorConnectPanel.this.getModel().saveToString(),
              "CheckIfWorkflowModuleExistsIS");
      }
  };

}
