/*
 * Builds a Swing form for configuring an outgoing REST request and copies its state to and from an
 * IBISPropertyHandler. The constructor stacks group panels for URL and method, SSL/TLS choice,
 * request options, caller authentication, OAuth2, request data and headers. Listeners keep these
 * panels consistent: the method combo toggles the payload controls and the reserved header set,
 * and the authentication and OAuth2 checkboxes clear each other. setData must run before saveData,
 * validateData or the headers dialog, because all of them read the handler it stores. SSL
 * trust-store, client key-store and HSM settings live in fields between calls; setData loads them,
 * openSSLConfigDialog edits them and saveData writes them back.
 */
package com.velnonex.ibis.plugins.rest.ui;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.RowLayout;
import com.velnonex.ibis.configuration.ui.panels.CallerAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.plugins.rest.RESTConnectorClient;
import com.velnonex.ibis.plugins.rest.RESTConnectorProperties;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.XMLDocumentProperty;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.security.KeyStore;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/**
 * Between setData and saveData, SSL material is held in fields rather than in the property
 * handler, and the handler only sees it again when saveData encodes it.
 */
public class RequestPropertiesPanel extends IBISJPanel {

  private static final long serialVersionUID = 1L;
  /**
   * Logs failures raised while key stores are decoded, loaded, stored or encoded.
   */
  private static final IBISTracer TRACER = IBISTracer.getTracer(RequestPropertiesPanel.class);

  /**
   * Default REST invocation URL.
   */
  private static final String DEFAULT_URL = "https://";

  /**
   * Written to Request.Header.Accept only when setData is called with initDefaults true.
   */
  private static final String DEFAULT_ACCEPT_VALUE = "*/*";
  /**
   * Written to Request.Header.Accept-Encoding under the same initDefaults condition as the Accept
   * default.
   */
  private static final String DEFAULT_ACCEPT_ENCODING_VALUE =
      "gzip, deflate, zip, identity";
  /**
   * Option value stored under SSLServerAuthOption or SSLClientAuthOption when a store is embedded
   * as encoded bytes rather than referenced by alias; it is also the fallback when the option is
   * missing on load or empty on save.
   */
  private static final String KEY_FILE = "keyFile";
  /**
   * Selecting its checkbox clears the OAuth2 checkbox, and the OAuth2 listener does the reverse,
   * so a user click leaves at most one of the two selected.
   */
  private CallerAuthenticationPanel authenticationPanel;

  /**
   * Top level group panel which contains all Request Data related controls. Used
   * for convenience.
   */
  protected IBISJPanel requestDataGroupPanel;
  /**
   * REST invocation URL field.
   */
  private IBISJTextField urlField;
  /**
   * REST invocation method.
   */
  private IBISJComboBox<String> methodsComboBox;
  /**
   * Does the request transmit user's payload data to the REST service?
   */
  private IBISJCheckBox ckbSendPayload;
  /**
   * Holds the request option checkboxes.
   */
  private DialogPanel checkboxPanel;
  /**
   * Checkbox for auto-follow-redirect feature.
   */
  private IBISJCheckBox autoFollowRedirect;

  /**
   * Saved as selected only while checkboxPanel is visible, which the method listener ties to GET.
   */
  private IBISJCheckBox insecureTrustManager;
  /**
   * Follows the same visibility rule as insecureTrustManager when saveData writes it.
   */
  private IBISJCheckBox insecureHostName;

  /**
   * Contains field and checkbox components which form the header information for
   * the current content type selection.
   */
  protected ContentTypeHeaderPanel contentTypeHeaderPanel;
  /**
   * indicates if the server authenticates
   */
  private boolean serverAuth;
  /**
   * Contains the trust-store of the secure connection.
   */
  private transient KeyStore trustStore;
  /**
   * Indicates if the client authenticates
   */
  private boolean clientAuth;
  /**
   * Contains the key-store of the secure connection.
   */
  private transient KeyStore keyStore;
  /**
   * Password for opening the keyStore.
   */
  private String keyStorePassword;

  /**
   * Panel allowing for configuring of an OAuth2 authorization (optional)
   */
  private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;


  /**
   * When set, saveServerAuthTruststore writes this alias and removes the embedded SSLKeyStore
   * instead of encoding trustStore.
   */
  private String trustStoreAlias;

  /**
   * When set, saveClientAuthKeystore writes this alias and drops the embedded client key store and
   * its password.
   */
  private String keystoreAlias;

  /**
   * Read from and written to SSLClientAuthOption; on load, the value aliasText (case ignored)
   * selects the alias path.
   */
  private String clientAuthOption;
  /**
   * Read from and written to SSLServerAuthOption; on load, aliasText (case ignored) selects the
   * alias path.
   */
  private String serverAuthOption;

  // Panel properties data.
  // Holds List(String) of reserved HTTP header names that
  // the user must not delete or rename.
  private final Set<String> defaultHeaderNames = new TreeSet<>();

  /**
   * Handler passed to the most recent setData call; every load and save reads and writes it
   * directly, so it is null until setData runs.
   */
  private IBISPropertyHandler properties;
  /**
   * Package-visible pair placed in one ButtonGroup; the choice is stored as Request.IsSSLSelected.
   */
  IBISJRadioButton sslRadioButton;
  IBISJRadioButton tlsRadioButton;
  /**
   * Yellow warning row, shown only while the SSL radio button is selected.
   */
  IBISJLabel warningLabel;
  /**
   * Last value read from Request.IsSSLSelected in setData; saveData reads the radio button instead
   * of this field.
   */
  boolean isSslSelected;

  /**
   * HSM settings are filled by loadClientAuthHSM or the SSL dialog, and are written by
   * saveClientAuthHSM only while clientHSMAuth is true and trustStoreHSM is non-null.
   */
  private String sslHsmProviderPath;
  private String sslHsmPin;
  private String sslHsmPinAlias;
  private boolean isSSLHsmPinAliasSelected;
  private String sslHsmAliasForClientAuth;
  private boolean clientHSMAuth;
  /**
   * Saved under SSLHSMKeyStore as encoded JKS bytes, stored with an empty password array.
   */
  private transient KeyStore trustStoreHSM;


  /**
   * Constructs a new empty panel.
   */
  public RequestPropertiesPanel() {
    super(new RowLayout());

    // Reserved header names handed to the headers dialog; the TreeSet keeps them sorted and
    // ignores the repeated adds of Content-Type and Content-Encoding made by methodNameChanged.
    defaultHeaderNames.add("Accept");
    defaultHeaderNames.add("Accept-Charset");
    defaultHeaderNames.add("Accept-Encoding");
    defaultHeaderNames.add("Accept-Language");
    defaultHeaderNames.add("User-Agent");

    // initPanel is protected, so an override in a subclass runs here before that subclass's own
    // field initializers.
    initPanel();
  }

  /**
   * This method loads the initial wizard panel.
   */
  protected void initPanel() {

    // The listener reads contentTypeHeaderPanel, which is assigned a few lines below; it is
    // reached only on a later toggle of the checkbox.
    ckbSendPayload =
        IBISComponentFactory.createCheckBox(
                RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.RequestData.Payload"),
                false)
            .withName("SendPayload");
    // Enables the media-type and charset combos only while a payload is sent, and disables them
    // otherwise.
    ckbSendPayload.addItemListener(event -> {
      if (ckbSendPayload.isSelected()) {
        contentTypeHeaderPanel.mediaTypeCB.setEnabled(true);
        contentTypeHeaderPanel.charsetCB.setEnabled(true);
      } else {
        contentTypeHeaderPanel.mediaTypeCB.setEnabled(false);
        contentTypeHeaderPanel.charsetCB.setEnabled(false);
      }
    });

    contentTypeHeaderPanel = new ContentTypeHeaderPanel();
    // Both combos start disabled to match the initially unchecked payload box.
    contentTypeHeaderPanel.mediaTypeCB.setEnabled(false);
    contentTypeHeaderPanel.charsetCB.setEnabled(false);
    // The content type panel sits inside the request data group, so hiding the group also hides
    // these controls, and saveData and validateData skip them.
    requestDataGroupPanel = buildRequestDataPanel(contentTypeHeaderPanel, ckbSendPayload);

    // The order of these adds sets the vertical order. Listeners created here refer to
    // checkboxPanel and oAuth2AuthorizationConfigPanel, which only exist after the later calls, so
    // those listeners must not fire before initPanel finishes.
    add(createBaseConfigurationPanel());
    add(createSslConfigurationPanel());
    add(createRequestOptionsPanel());
    add(createAuthenticationPanel());
    add(createOAuth2AuthorizationPanel());
    add(requestDataGroupPanel);
    add(contentTypeHeaderPanel.createSingleFileMultipartPanel());
    add(buildHeadersGroupPanel());
  }

  /**
   * Builds the URL row, with an SSL button that opens the SSL dialog, and the method row.
   */
  protected Component createBaseConfigurationPanel() {
    urlField = createURLField();

    methodsComboBox = createMethodNamesCombobox();
    // Being editable lets a user type a method that is not listed. isPostPutOrPatchMethod compares
    // exact strings, so a typed post takes the non-body branch of methodNameChanged, while
    // saveData still stores it as POST.
    methodsComboBox.setEditable(true);
    methodsComboBox.addItemListener(e -> {
      // Only SELECTED events are used, because each change also fires DESELECTED for the old item.
      // Request options are shown only for GET; for example, choosing POST hides them, and
      // saveData then stores both fallback flags as false.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        checkboxPanel.setVisible(isGETMethod((String) e.getItem()));
      }
    });

    IBISJButton sslButton = IBISComponentFactory.createButton(
            RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.SSL"))
        .withName("SSL");

    sslButton.addActionListener(e -> openSSLConfigDialog());

    DialogGroupPanel baseConfigGroupPanel = new DialogGroupPanel(
        RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.BaseConfig"));
    baseConfigGroupPanel.addAsRow(
        new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Field.URL")),
        new DlgCellFilled(urlField), new DlgCellSmallButton(sslButton));
    baseConfigGroupPanel.addAsRow(
        new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Field.Method")),
        methodsComboBox);

    return baseConfigGroupPanel;
  }

  /**
   * Creates the SSL/TLS selection panel together with the warning shown while
   * SSL is selected.
   */
  private Component createSslConfigurationPanel() {
      DialogPanel sslConfigurationPanel = new DialogGroupPanel(RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.SSLConfigurationTitle"));
      // SSL starts selected, matching the true default that setData uses for
      // Request.IsSSLSelected.
      sslRadioButton = new IBISJRadioButton("SSL", true);
      tlsRadioButton = new IBISJRadioButton("TLS");

      // The ButtonGroup makes SSL and TLS mutually exclusive.
      ButtonGroup sslTlsGroup = new ButtonGroup();
      sslTlsGroup.add(sslRadioButton);
      sslTlsGroup.add(tlsRadioButton);

      IBISJPanel radioPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
      sslRadioButton.setBackground(Color.WHITE);
      tlsRadioButton.setBackground(Color.WHITE);
      radioPanel.setBackground(Color.WHITE);
      radioPanel.add(sslRadioButton);
      radioPanel.add(tlsRadioButton);

      warningLabel = new IBISJLabel(RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.SSLDeprecatedWarningMessage", new Object[] {Float.valueOf(0.0F)}));
      warningLabel.setForeground(Color.BLACK);
      warningLabel.setOpaque(true);
      warningLabel.setBackground(Color.YELLOW);
      warningLabel.setVisible(false); // default: hidden

      sslConfigurationPanel.addAsRow(radioPanel);
      sslConfigurationPanel.addAsRow(warningLabel);

      // Runs once now so the label matches the initial SSL selection.
      toggleWarningLabel(); // initial state check

      // ActionListeners fire on user clicks; the programmatic setSelected calls in setData do not
      // trigger them.
      sslRadioButton.addActionListener(e -> toggleWarningLabel());
      tlsRadioButton.addActionListener(e -> toggleWarningLabel());

      /* Check again once the pending UI events have been processed. */
      SwingUtilities.invokeLater(this::toggleWarningLabel);

      return sslConfigurationPanel;
  }

  /**
   * Shows the warning exactly while SSL is selected; revalidate and repaint lay the row out again
   * when its visibility flips.
   */
  private void toggleWarningLabel() {
    warningLabel.setVisible(sslRadioButton.isSelected());
    warningLabel.revalidate();
    warningLabel.repaint();
  }

  /**
   * The group title is a literal rather than a language string. The group's visibility is changed
   * by the method listener and read by saveData when it stores the two fallback flags.
   */
  private Component createRequestOptionsPanel() {
    checkboxPanel = new DialogGroupPanel("Request options");
    autoFollowRedirect =
        IBISComponentFactory.createCheckBox(
                RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.AutoFollowRedirect"))
            .withName("AutoFollowRedirect");
    insecureTrustManager =
        IBISComponentFactory.createCheckBox(
                RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.FallBackToInsecureTrustManager"))
            .withName("InsecureTrustManager");
    insecureHostName =
        IBISComponentFactory.createCheckBox(
                RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.FallbackToInsecureHostnameVerification"))
            .withName("InsecureHostName");
    checkboxPanel.addAsRow(autoFollowRedirect);
    checkboxPanel.addAsRow(insecureTrustManager, new InfoButtonWithBalloonTip(
        RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.FallBackToInsecureTrustManagerDesc")));
    checkboxPanel.addAsRow(insecureHostName, new InfoButtonWithBalloonTip(
        RESTConnectorClient.getLangString("RESTConnector.RequestPropertiesPanel.FallbackToInsecureHostnameVerificationDesc")));
    return checkboxPanel;
  }

  private Component createAuthenticationPanel() {
    authenticationPanel = new CallerAuthenticationPanel(CallerAuthenticationPanel.ConnectorType.REST_CONN_TYPE);
    // Selecting caller authentication clears the OAuth2 checkbox, which relies on
    // oAuth2AuthorizationConfigPanel being created by the following initPanel call.
    authenticationPanel.getCheckBox().addItemListener(event -> {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            oAuth2AuthorizationConfigPanel.getCheckBox().setSelected(false);
        }
    });
    return authenticationPanel;
  }

  /**
   * Creates drop-down box with the REST methods.
   */
  private IBISJComboBox<String> createMethodNamesCombobox() {
    // A fixed list in which GET comes first; GET is also the default that setData reads from
    // Request.Method.
    String[] entries =
        new String[] {"GET", "POST", "PUT", "PATCH", "DELETE", "OPTIONS", "HEAD"};
    IBISJComboBox<String> methodNames =
        IBISComponentFactory.createComboBox(entries)
          .withName("Methods");
    // Shows a localized label for each method by looking up a key with the method name appended,
    // for example RESTConnector.CallerWizardPanel.MethodPOST. When the lookup returns null, the
    // raw name stays.
    methodNames.setRenderer(new BasicComboBoxRenderer() {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList list,
          Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value,
            index, isSelected, cellHasFocus);
        String langString =
            RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Method"
                + value);
        if (langString != null) {
          setText(langString);
        }
        return component;
      }
    });
    // Fires for both the DESELECTED and SELECTED events of one change, so methodNameChanged runs
    // twice. JComboBox updates its model before firing either event, so both calls see the new
    // selection.
    methodNames.addItemListener(e -> methodNameChanged(methodNames.getSelectedItemString()));
    // Applies the method again when focus leaves, so a method typed into the editable field takes
    // effect without an item event.
    methodNames.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {}

      @Override
      public void focusLost(FocusEvent e) {
        methodNameChanged(methodNames.getSelectedItemString());
      }
    });

    return methodNames;
  }

  /**
   * Creates text-box to edit the invocation URL.
   */
  private IBISJTextField createURLField() {
    IBISJTextField textField =
        IBISComponentFactory.createTextField()
            .withName("Request.URI");
    textField.setName("Request.URI");
    // Whitespace is rejected and the field is mandatory; setHint supplies the missing-URL hint
    // text.
    textField.setAllowWhitespaces(false);
    textField.setHint(BasePanel.getLangString("HintURLMissing"));
    textField.setMandatory(true);
    return textField;
  }

  /**
   * Event method which is called when user changes the selection of HTTP method
   * name.
   */
  protected void methodNameChanged(String newMethodName) {
    // POST, PUT or PATCH: Content-Type and Content-Encoding are reserved and the content combos
    // enabled first, then the payload box decides the outcome. With the box unchecked, the names
    // are removed again and the combos disabled; POST with the box checked leaves them reserved
    // and enabled.
    if (isPostPutOrPatchMethod(newMethodName)) {
      defaultHeaderNames.add("Content-Type");
      defaultHeaderNames.add("Content-Encoding");

      ckbSendPayload.setVisible(false);
      contentTypeHeaderPanel.mediaTypeCB.setEnabled(true);
      contentTypeHeaderPanel.charsetCB.setEnabled(true);
      requestDataGroupPanel.setVisible(true);

      String selectedValue = contentTypeHeaderPanel.mediaTypeCB.getSelectedItemString();
      // Read before removeMultipartMediaType runs, so the single-part switch follows the media
      // type that was selected before the call.
      boolean isMultipartFormdata = selectedValue.contains("multipart/form-data");

      // Body methods pass false here and other methods pass true, so multipart handling differs
      // only by method family.
      contentTypeHeaderPanel.removeMultipartMediaType(false);
      contentTypeHeaderPanel.setSingleMsgPartEnabled(isMultipartFormdata);

      if (!ckbSendPayload.isSelected()) {
        defaultHeaderNames.remove("Content-Type");
        defaultHeaderNames.remove("Content-Encoding");
        contentTypeHeaderPanel.mediaTypeCB.setEnabled(false);
        contentTypeHeaderPanel.charsetCB.setEnabled(false);
      } else {
        defaultHeaderNames.add("Content-Type");
        defaultHeaderNames.add("Content-Encoding");
      }
      ckbSendPayload.setVisible(true);
      requestDataGroupPanel.setVisible(true);
    } else {
      if (!ckbSendPayload.isSelected()) {
        defaultHeaderNames.remove("Content-Type");
        defaultHeaderNames.remove("Content-Encoding");
        contentTypeHeaderPanel.mediaTypeCB.setEnabled(false);
        contentTypeHeaderPanel.charsetCB.setEnabled(false);
      } else {
        defaultHeaderNames.add("Content-Type");
        defaultHeaderNames.add("Content-Encoding");
      }
      ckbSendPayload.setVisible(true);
      requestDataGroupPanel.setVisible(true);
      contentTypeHeaderPanel.removeMultipartMediaType(true);
      contentTypeHeaderPanel.setSingleMsgPartEnabled(false);
    }
    // Lets the group lay itself out again after its children change visibility.
    requestDataGroupPanel.revalidate();
  }

  /**
   * Exact, case-sensitive match, so post or Put returns false.
   */
  private boolean isPostPutOrPatchMethod(String methodName) {
    return methodName.equals("POST") || methodName.equals("PUT")
        || methodName.equals("PATCH");
  }

  /**
   * Exact, case-sensitive match used only to decide whether the request options group is visible.
   */
  private boolean isGETMethod(String methodName) {
    return methodName.equals("GET");
  }

  /**
   * Creates the group panel holding the Request Data components.
   */
  protected IBISJPanel buildRequestDataPanel(
      ContentTypeHeaderPanel contentTypeHeaderPanelToUse,
      IBISJCheckBox ckbSendPayload) {
    // Takes the content panel and checkbox as parameters so an override can arrange them
    // differently; initPanel keeps the result in requestDataGroupPanel, whose visibility gates
    // content-type validation and saving.
    DialogGroupPanel panel = new DialogGroupPanel(
        RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.RequestData"));
    panel.addAsRow(ckbSendPayload);

    panel.addAsRow(contentTypeHeaderPanelToUse);
    return panel;
  }

  /**
   * Builds the Headers button group panel.
   */
  protected Component buildHeadersGroupPanel() {
    DialogGroupPanel headersGroupPanel = new DialogGroupPanel(
        RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Headers"));
    IBISJButton editHeadersButton =
        IBISComponentFactory.createButton(
                RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.EditHeaders"))
            .withName("EditHeaders");
    // saveData runs first so the dialog sees the current form values rather than only what setData
    // loaded. After OK, the dialog writes the headers into the same handler, and setData reloads
    // every control with initDefaults false so the Accept headers are not reset.
    editHeadersButton.addActionListener(e -> {
      HTTPHeadersDialog dialog =
          new HTTPHeadersDialog(RequestPropertiesPanel.this,
              "Request.Header.", defaultHeaderNames);
      saveData();
      dialog.setData(getProperties());
      dialog.pack();
      dialog.pack();
      dialog.setLocationRelativeToOwner();
      dialog.setVisible(true);
      if (!dialog.isCanceled()) {
        dialog.writeDataToPropertyHandler(getProperties());
        setData(getProperties(), false);
      }
    });
    headersGroupPanel.addAsRow(editHeadersButton, Box.createHorizontalGlue());
    return headersGroupPanel;
  }

  /**
   * Binds the panel to a handler and copies its values into the controls. The handler is stored
   * first because every getProperties call below reads it. Passing initDefaults true overwrites
   * Accept and Accept-Encoding with the defaults.
   */
  public void setData(IBISPropertyHandler properties, boolean initDefaults) {
    RESTConnectorProperties restConnectorProperties =
        new RESTConnectorProperties(new IBISPluginPropertyHandler(properties));
    this.properties = properties;

    if (initDefaults) {
      getProperties().setProperty("Request.Header.Accept", DEFAULT_ACCEPT_VALUE);
      getProperties().setProperty("Request.Header.Accept-Encoding",
          DEFAULT_ACCEPT_ENCODING_VALUE);
    }

    String requestURI = restConnectorProperties.getRequestURIWithNoExtraQueryParams();
    urlField.setText(StringUtil.isSet(requestURI) ? requestURI : DEFAULT_URL);

    methodsComboBox.setSelectedItem(getProperties().getProperty("Request.Method", "GET"));
    // Called explicitly before the payload box is restored, so its branch sees the box's previous
    // state; if setSelected below changes the box, its own listener then updates the combos.
    methodNameChanged(methodsComboBox.getSelectedItem());
    ckbSendPayload.setSelected(getProperties().getBoolProperty("Request.Payload", false));
    // A missing flag means SSL, matching the radio button's default from the constructor.
    isSslSelected = getProperties().getBoolProperty("Request.IsSSLSelected", true);
    if (isSslSelected) {
      sslRadioButton.setSelected(true);
      tlsRadioButton.setSelected(false);
    } else {
      sslRadioButton.setSelected(false);
      tlsRadioButton.setSelected(true);
    }
    autoFollowRedirect.setSelected(getProperties().getBoolProperty("Request.AutoRedirect",false));
    insecureTrustManager.setSelected(getProperties().getBoolProperty("Allow.Fallback.Insecure.Trust.Manager.Test.Rest",false));
    insecureHostName.setSelected(getProperties().getBoolProperty("Allow.Fallback.Insecure.Host.Name.Test.Rest",false));
    contentTypeHeaderPanel.setData(RESTConnectorProperties.getRequestContentTypePropertyName(), getProperties());
    authenticationPanel.prepareComponents(getProperties());
    oAuth2AuthorizationConfigPanel.getCheckBox().setSelected(getProperties().getBoolProperty("requireOAuthAuthorization",false));
    oAuth2AuthorizationConfigPanel.setData(getProperties());

    // SSL material is loaded last. Each loader sets fields only when its properties are present
    // and otherwise leaves the values from an earlier call or dialog.
    loadServerAuthTruststore();
    loadClientAuthKeystore();
    loadClientAuthHSM();
  }

  /**
   * Alias case: SSLTruststoreAlias is set and SSLServerAuthOption equals aliasText (case ignored),
   * so only the alias and option are kept. Otherwise an embedded SSLKeyStore is decoded and loaded
   * as JKS with the option defaulting to keyFile. A failure is logged and shown as a warning, and
   * serverAuth stays true.
   */
  private void loadServerAuthTruststore() {
    if (StringUtil.isSet(getProperties().getProperty("SSLTruststoreAlias"))
            && getProperties().containsProperty("SSLServerAuthOption") && getProperties()
            .getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {

      serverAuth = true;
      trustStoreAlias = getProperties().getProperty("SSLTruststoreAlias", "");
      serverAuthOption = getProperties().getProperty("SSLServerAuthOption", "");

    } else if (StringUtil.isSet(getProperties().getProperty("SSLKeyStore"))) {
      try {
        serverAuth = true;
        if (serverAuth) {
          serverAuthOption = getProperties().getProperty("SSLServerAuthOption", KEY_FILE);
          trustStore = KeyStore.getInstance("jks");
          trustStore.load(new FastByteArrayInputStream(Encoder.decode(getProperties().getProperty("SSLKeyStore"))),null);
        }
      } catch (Throwable t) {
        TRACER.error(t);
        IBISMessage.getInstance().showWarning(this, t.getMessage());
      }
    }
  }

  /**
   * Writes every control back into the handler given to setData. The URI overrides are blanked,
   * Test.Request is set to true, and Request.QueryParams is created only if it is absent. The
   * content type is saved only while the request data group is visible and removed otherwise. SSL
   * material is encoded from the fields last.
   */
  public void saveData() {
    getProperties().setProperty("Request.URI", urlField.getText());
    getProperties().setProperty("Request.URI.Override.SchemeDomainPort", "");
    getProperties().setProperty("Request.URI.Override.PathQuery", "");
    setRequestQueryParamsProperty();
    // Upper-cased, so a typed post is stored as POST.
    getProperties().setProperty("Request.Method", methodsComboBox.getSelectedItemString().toUpperCase());
    getProperties().setProperty("Request.Payload", ckbSendPayload.isSelected());
    getProperties().setProperty("Request.IsSSLSelected", sslRadioButton.isSelected());
    getProperties().setProperty("Request.AutoRedirect", autoFollowRedirect.isSelected());
    getProperties().setProperty("Test.Request", true);
    // Stored as false whenever the options group is hidden, whatever the checkbox shows.
    getProperties().setProperty("Allow.Fallback.Insecure.Trust.Manager.Test.Rest", checkboxPanel.isVisible() && insecureTrustManager.isSelected());
    getProperties().setProperty("Allow.Fallback.Insecure.Host.Name.Test.Rest", checkboxPanel.isVisible() && insecureHostName.isSelected());
    if (requestDataGroupPanel.isVisible()) {
      contentTypeHeaderPanel.saveData(RESTConnectorProperties.getRequestContentTypePropertyName(), getProperties());
    } else {
      getProperties().removeProperty(RESTConnectorProperties.getRequestContentTypePropertyName());
    }
    authenticationPanel.saveData(getProperties());
    getProperties().setProperty("requireOAuthAuthorization",oAuth2AuthorizationConfigPanel.getCheckBox().isSelected());
    oAuth2AuthorizationConfigPanel.saveData(getProperties());
    saveClientAuthKeystore();
    saveServerAuthTruststore();
    saveClientAuthHSM();
  }

  /**
   * Three outcomes. With server auth on, a loaded store and no alias, the store is encoded into
   * SSLKeyStore and the alias is removed. With an alias, only the alias and option are kept.
   * Otherwise all three server-auth properties are removed. An empty option becomes keyFile.
   */
  private void saveServerAuthTruststore() {
    if (serverAuth && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
      try (final FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        // loadServerAuthTruststore later reads these bytes back with a null password, which
        // KeyStore.load accepts by skipping the integrity check.
        trustStore.store(os, "TRUSTSTORE_PASSWORD_PLACEHOLDER".toCharArray());
        getProperties().setProperty("SSLKeyStore", new String(Encoder.encode(os.getInputStream())));
        if ("".equalsIgnoreCase(serverAuthOption)) {
          serverAuthOption = KEY_FILE;
        }
        getProperties().setProperty("SSLServerAuthOption", serverAuthOption);
        getProperties().removeProperty("SSLTruststoreAlias");
      } catch (Throwable t) {
        TRACER.error(t);
        IBISMessage.getInstance().showError(this, t);
      }
    } else if(serverAuth && StringUtil.isSet(trustStoreAlias)) {
      getProperties().setProperty("SSLTruststoreAlias", trustStoreAlias);
      getProperties().setProperty("SSLServerAuthOption", serverAuthOption);
      getProperties().removeProperty("SSLKeyStore");
    } else {
      getProperties().removeProperty("SSLKeyStore");
      getProperties().removeProperty("SSLTruststoreAlias");
      getProperties().removeProperty("SSLServerAuthOption");
    }
  }

  //Load client authentication
  private void loadClientAuthKeystore() {
    // Mirrors loadServerAuthTruststore for client authentication: the alias path needs
    // SSLKeystoreAlias and an aliasText option. Otherwise the presence of SSLKeyStoreClientAuth
    // alone triggers decoding, even if its value is empty.
    if (StringUtil.isSet(getProperties().getProperty("SSLKeystoreAlias"))
            && getProperties().containsProperty("SSLClientAuthOption") && getProperties().getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText"))  {
      clientAuth = true;
      clientAuthOption = getProperties().getProperty("SSLClientAuthOption", "");

      keystoreAlias = getProperties().getProperty("SSLKeystoreAlias", "");
    } else if (getProperties().containsProperty("SSLKeyStoreClientAuth")) {
      try {
        clientAuth = true;
        clientAuthOption = getProperties().getProperty("SSLClientAuthOption", KEY_FILE);
        // Loaded as JKS with a null password, like the trust store; the stored password is read
        // separately below and defaults to empty.
        keyStore = KeyStore.getInstance("jks");
        keyStore.load(new FastByteArrayInputStream(Encoder.decode(getProperties().getProperty(
                "SSLKeyStoreClientAuth"))), null);
        keyStorePassword = getProperties().getProperty("SSLKeyStoreClientAuthPassword", "");
      } catch (Throwable t) {
        TRACER.error(t);
        IBISMessage.getInstance().showWarning(this, t);
      }
    }
  }

  /**
   * Has the same three outcomes as saveServerAuthTruststore. The password is written as a
   * PasswordProperty and also used to store the key store. keyStorePassword must be non-null: its
   * toCharArray call sits inside the try, so a null is caught and shown as an error.
   */
  private void saveClientAuthKeystore() {
    if (clientAuth && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
      getProperties().setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
      try (final FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        keyStore.store(os, keyStorePassword.toCharArray());
        getProperties().setProperty("SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));
        if ("".equalsIgnoreCase(clientAuthOption)) {
          clientAuthOption = KEY_FILE;
        }
        getProperties().setProperty("SSLClientAuthOption", clientAuthOption);
        getProperties().removeProperty("SSLKeystoreAlias");
      } catch (Throwable t) {
        TRACER.error(t);
        IBISMessage.getInstance().showError(this, t);
      }
    } else if(clientAuth && StringUtil.isSet(keystoreAlias)) {
      getProperties().setProperty("SSLKeystoreAlias", keystoreAlias);
      getProperties().setProperty("SSLClientAuthOption", clientAuthOption);
      getProperties().removeProperty("SSLKeyStoreClientAuth");
      getProperties().removeProperty("SSLKeyStoreClientAuthPassword");
    } else {
      getProperties().removeProperty("SSLKeyStoreClientAuth");
      getProperties().removeProperty("SSLKeyStoreClientAuthPassword");
      getProperties().removeProperty("SSLKeystoreAlias");
      getProperties().removeProperty("SSLClientAuthOption");
    }
  }

  /**
   * Only a set SSLHSMKeyStore triggers loading. Every HSM field then comes from properties with
   * empty or false defaults, the bytes are loaded as JKS with no password, and errors go through
   * handleErrorException.
   */
  private void loadClientAuthHSM() {
    if (StringUtil.isSet(getProperties().getProperty("SSLHSMKeyStore"))) {
      try {
        clientHSMAuth = true;
        sslHsmProviderPath = getProperties().getProperty("SSLHSMProviderPath", "");
        sslHsmPin = getProperties().getProperty("SSLHSMPin", "");
        sslHsmPinAlias = getProperties().getProperty("SSLHSMPinAlias", "");
        isSSLHsmPinAliasSelected = getProperties().getBoolProperty("SSLHSMIsPinAliasSelected", false);
        sslHsmAliasForClientAuth = getProperties().getProperty("SSLHSMAliasForUserMessageSigning", "");
        trustStoreHSM = KeyStore.getInstance("jks");
        trustStoreHSM.load(new FastByteArrayInputStream(Encoder.decode(getProperties().getProperty("SSLHSMKeyStore"))), null);
      } catch (Exception t) {
        handleErrorException(t);
      }
    }
  }


  /**
   * Writes all HSM properties, including SSLHSMAuthClient, only when clientHSMAuth is on and a
   * store exists. Otherwise six HSM properties are removed, and SSLHSMAuthClient is not among
   * them.
   */
  private void saveClientAuthHSM() {
    if (clientHSMAuth && trustStoreHSM != null) {
      getProperties().setProperty("SSLHSMAuthClient", clientHSMAuth);
      getProperties().setProperty("SSLHSMProviderPath", sslHsmProviderPath);
      getProperties().setProperty("SSLHSMPin", sslHsmPin);
      getProperties().setProperty("SSLHSMPinAlias", sslHsmPinAlias);
      getProperties().setProperty("SSLHSMIsPinAliasSelected", isSSLHsmPinAliasSelected);
      getProperties().setProperty("SSLHSMAliasForUserMessageSigning", sslHsmAliasForClientAuth);
      try (final FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
        trustStoreHSM.store(os, new char[0]);
        getProperties().setProperty("SSLHSMKeyStore", new String(Encoder.encode(os.getInputStream())));
      } catch (Exception t) {
        handleErrorException(t);
      }
    } else {
      getProperties().removeProperty("SSLHSMKeyStore");
      getProperties().removeProperty("SSLHSMProviderPath");
      getProperties().removeProperty("SSLHSMPin");
      getProperties().removeProperty("SSLHSMPinAlias");
      getProperties().removeProperty("SSLHSMIsPinAliasSelected");
      getProperties().removeProperty("SSLHSMAliasForUserMessageSigning");
    }
  }


  /**
   * Creates the initial empty XML structure for Request.QueryParams property
   * and sets it. Used only if the property does not exist yet.
   */
  private void setRequestQueryParamsProperty() {
    // Returns early so an existing query-param document is never replaced by an empty one.
    if (getProperties().containsProperty("Request.QueryParams")) {
      return;
    }

    // The new document holds only an empty QueryParams root element.
    Document queryParamsDocument = DocumentHelper.createDocument();
    queryParamsDocument.addElement("QueryParams");

    getProperties().setProperty(
        new XMLDocumentProperty("Request.QueryParams", queryParamsDocument));
  }

  /**
   * Validates the current content of the panel and returns the detected errors.
   */
  public WizardErrors validateData() {
    WizardErrors errors = new WizardErrors();

    if (urlField.getText().isEmpty() || urlField.getText().equalsIgnoreCase(DEFAULT_URL)) {
        errors.addError(RESTConnectorClient.getLangString("RESTConnector.CallerWizardPanel.Error.URLEmpty"), urlField);
    }

    // The content type is validated only while its group is visible, the same condition saveData
    // uses.
    if (requestDataGroupPanel.isVisible()) {
      String httpMethod = methodsComboBox.getSelectedItemString();
      contentTypeHeaderPanel.validateData(errors, httpMethod);
    }

    authenticationPanel.validatePanel(errors);

    // Each OAuth2 error is copied across and tied to the first error component of the OAuth2
    // result.
    if (oAuth2AuthorizationConfigPanel.isVisible() && oAuth2AuthorizationConfigPanel.getCheckBox().isSelected()) {
      WizardErrors wizardErrors = oAuth2AuthorizationConfigPanel.validateData();
      for (String error : wizardErrors.getErrors()) {
        errors.addError(error, wizardErrors.getFirstErrorComponent());
      }
    }
    return errors;
  }

  /**
   *
   * Opens SSL Config Dialog
   *
   */
  protected void openSSLConfigDialog() {
    // Copies every SSL field into a fresh data object for the dialog; the panel's fields change
    // only if the dialog is not canceled.
    SSLConnectionData connectionData = new SSLConnectionData();
    connectionData.setServerAuth(this.serverAuth);
    connectionData.setServerTrustStore(this.trustStore);
    connectionData.setClientAuth(this.clientAuth);
    connectionData.setClientKeyStore(this.keyStore);
    connectionData.setClientKeyStorePassword(this.keyStorePassword);
    connectionData.setTrustStoreAlias(this.trustStoreAlias);
    connectionData.setKeyStoreAlias(this.keystoreAlias);
    connectionData.setServerAliasOption(this.serverAuthOption);
    connectionData.setClientAliasOption(this.clientAuthOption);

    connectionData.setClientHSMAuth(this.clientHSMAuth);
    connectionData.setSslHsmProviderPath(this.sslHsmProviderPath);
    connectionData.setSslHsmPin(this.sslHsmPin);
    connectionData.setSslHsmPinAlias(this.sslHsmPinAlias);
    connectionData.setIsSSLHsmPinAliasSelected(this.isSSLHsmPinAliasSelected);
    connectionData.setSslHsmAliasForClientAuth(this.sslHsmAliasForClientAuth);
    connectionData.setTrustStoreHSM(this.trustStoreHSM);

    SSLConfigDialog configDialog;

    // A plugin availability check decides whether the dialog variant with HSM options is built.
    if (CurrentUser.checkIfPluginIsAvailable("HSM Connector")) {
      configDialog = SSLConfigDialog.buildSSLDialogForHSM(this, connectionData, true);
    } else {
      configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
    }
    // Read-only mode is inferred from the URL field's editability.
    if (this.isModeView()) {
      configDialog.setReadOnly();
    }
    configDialog.setVisible(true);
    if (!configDialog.isCanceled()) {
      ConnectionData newConnectionData = configDialog.getConnectionData();
      // Auth flags and the client password are taken from any ConnectionData. Stores, aliases,
      // options and HSM values are taken only when the result is an SSLConnectionData; otherwise
      // the previous values stay.
      this.serverAuth = newConnectionData.isServerAuth();
      this.clientAuth = newConnectionData.isClientAuth();
      this.clientHSMAuth = newConnectionData.isClientHSMAuth();
      this.keyStorePassword = newConnectionData.getClientKeyStorePassword();
      if (newConnectionData instanceof SSLConnectionData) {
        SSLConnectionData sslConnectionData;
        sslConnectionData = (SSLConnectionData) newConnectionData;
        this.trustStore = sslConnectionData.getServerTrustStore();
        this.keyStore = sslConnectionData.getClientKeyStore();
        this.trustStoreAlias = sslConnectionData.getTrustStoreAlias();
        this.keystoreAlias = sslConnectionData.getKeyStoreAlias();
        this.serverAuthOption = newConnectionData.getServerAliasOption();
        this.clientAuthOption = newConnectionData.getClientAliasOption();
        this.sslHsmProviderPath = sslConnectionData.getSslHsmProviderPath();
        this.sslHsmPin = sslConnectionData.getSslHsmPin();
        this.sslHsmPinAlias = sslConnectionData.getSslHsmPinAlias();
        this.isSSLHsmPinAliasSelected = sslConnectionData.getIsSSLHsmPinAliasSelected();
        this.sslHsmAliasForClientAuth = sslConnectionData.getSslHsmAliasForClientAuth();
        this.trustStoreHSM = sslConnectionData.getTrustStoreHSM();
      }
    }
  }

  /**
   * Should this panel be shown in read only mode?
   */
  protected boolean isModeView() {
    // Read-only mode is derived entirely from the URL field, so making the panel read-only means
    // making that field non-editable.
    return !urlField.isEditable();
  }

  /**
   * Returns null until setData has run.
   */
  public IBISPropertyHandler getProperties() {
    return properties;
  }

  private JComponent createOAuth2AuthorizationPanel() {
    oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel("REST Connector");
    // Mirrors the authentication listener: selecting OAuth2 deselects caller authentication and
    // refreshes that panel's enabled state.
    oAuth2AuthorizationConfigPanel.getCheckBox().addItemListener(e -> {
        if(e.getStateChange() == ItemEvent.SELECTED) {
            authenticationPanel.setSelected(false);
            authenticationPanel.setContentEnabledOrDisabled();
        }
    });
    return oAuth2AuthorizationConfigPanel;
  }

  /**
   * Shared by the HSM load and save paths; it logs the exception and then shows it to the user as
   * an error.
   */
  private void handleErrorException(Exception t) {
    TRACER.error("Exception: ", t);
    IBISMessage.getInstance().showError(this, t);
  }

}
