/*
 * Builds and drives the wizard page for an HTTP connector, whose layout depends on whether the
 * module is an input listener, an input non-listener, or an output or medium connector.
 * initializePanel builds every component group once, and prepareComponents then shows the matching
 * authentication panel and one of three context cards. The prepareElementsForMode methods load
 * model properties into the widgets and into instance state: SSL stores, aliases, and the header
 * and POST variable tables. The SSL, header and POST dialogs edit that state, and savePanel writes
 * it all back as model properties, removing stale prefixed entries first. validatePanel checks the
 * URL and delegates to the authentication and OAuth2 panels.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.oauth2.ui.OAuth2AuthorizationConfigPanel;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.InfoButtonWithBalloonTip;
import com.velnonex.ibis.configuration.ui.dialog.CheckBoxedGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.panels.CallerAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.panels.ListenerAuthenticationPanel;
import com.velnonex.ibis.configuration.ui.util.DeferredTextComponentUpdateNotifier;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;

/**
 * HTTP Connector configuration panel
 *
 */
public class HTTPConnectorPanel extends ConnectorWizardBasePanel {

    /**
     * tracer
     */
    private static final IBISTracer Tracer = IBISTracer.getTracer(HTTPConnectorPanel.class);

    // Inputs and Output names
    private static final String PROPERTY_KEY_BASE64 = "Base64";

    /**
     * Model property flagging that output is sent as an HTML form POST; savePanel writes true only
     * for output or medium connectors with the format box ticked.
     */
    private static final String PROPERTY_KEY_HTMLFORMAT = "HTMLFormat";

    /**
     * Model property holding the POST field name that carries the message data; the text is
     * trimmed on save.
     */
    private static final String PROPERTY_KEY_HTMLMESSAGE = "HTMLMessage";

    /**
     * Prefix for POST variable properties: a variable user with value bob is stored as
     * HTMLTaguser=user plus HTMLTaguserValue=bob, and every property with this prefix is removed
     * before saving.
     */
    private static final String IDENTIFIER_HTTPPOSTVARIBALE = "HTMLTag";

    /**
     * Prefix for header properties, so a header Accept with value text/xml becomes the property
     * httpheader.Accept=text/xml.
     */
    private static final String IDENTIFIER_HTTPHEADER = "httpheader.";

    public static final String AJAX_XML_CONVERT = "AJAXxmlConversion";

    public static final String AJAX_XML_CONVERT_GROUP_INPUTS = "AJAXxmlConversionGroupInputs";

    /**
     * Model property for returning an error message in the synchronous response; it is read with a
     * default of false.
     */
    private static final String ERROR_MSG = "ReturnErrorMessage";

    /**
     * New modules get true; savePanel writes false only when the property is absent, so modules
     * that lack it keep false while new ones keep true.
     */
    public static final String USE_QUALIFIED_HTTPHEADER_OUTPUT = "UseQualifiedHttpHeaderOutput";

    /**
     * Card names for the context panel; prepareComponents shows exactly one of them, chosen from
     * the connector's direction and listener flag.
     */
    private static final String PANEL_INPUTLISTENER = "input_listener";

    private static final String PANEL_INPUTNOLISTENER = "input_no_listener";

    private static final String PANEL_OUTPUT = "output";

    /**
     * static path part of all listener URLs
     * we can use this part to verify the integrity of a set listener URL
     */
    private static final String LISTENER_SERVER_URL_STATIC_PATH_PART = "/ibis/servlet/IBISHTTPUploadServlet/";

    /**
     * complete static server part of the listener URL
     * we can use this to create a new, default listener URL
     */
    private static final String LISTENER_SERVER_URL_COMPLETE_STATIC_PART = "http://localhost:8000" + LISTENER_SERVER_URL_STATIC_PATH_PART;

    /**
     * Keys passed to showAuthCard; they are only compared by value and never registered with a
     * layout, because the two authentication wrappers are switched with setVisible.
     */
    private static final String PANEL_INPUTOUTPUTNOLISTENER_AUTHENTICATION = "input_no_listener_authentication";

    private static final String PANEL_INPUTLISTENER_AUTHENTICATION = "input_listener_authentication";

    // JComponents
    private IBISJTextField txtServerURL;

    private IBISJTextField txtPostFieldName;

    private IBISJCheckBox ckbEncoding;

    private IBISJCheckBox ckbAjaxXml;

    private IBISJCheckBox ckbGroup;

    private IBISJCheckBox ckbHttpXml;

    private IBISJCheckBox ckbActivateSynchronousMode;

    private IBISJCheckBox ckbOutputError;

    private IBISJButton btnSSL;

    // variables used to save the different authentication options
    private boolean isServerAuthentication;

    /**
     * Server trust store, decoded from the SSLKeyStore property or returned by the SSL dialog;
     * transient, so it is not serialized with the panel and is rebuilt from the model.
     */
    private transient KeyStore trustStore;

    private boolean isClientAuthentication;

    /**
     * Client key store, loaded from SSLKeyStoreClientAuth and stored again with keyStorePassword
     * when saved.
     */
    private transient KeyStore keyStore;

    private String keyStorePassword;

    private String trustStoreAlias;

    private String keystoreAlias;

    /**
     * Either aliasText, meaning only an alias name is kept, or a store option that defaults to
     * keyFile when missing on load or empty on save.
     */
    private String clientAuthOption;

    private String serverAuthOption;

    /**
     * POST variables as name to value; the dialog result replaces the table on confirm, and it is
     * reloaded from the model only for output or medium connectors.
     */
    private Hashtable<String, String> fHttpPostVariables = new Hashtable<>();

    /**
     * Headers as name, without the httpheader. prefix, to value; setFields clears the table and
     * refills it from the model.
     */
    private Hashtable<String, String> fHeaders = new Hashtable<>();

    /**
     * Card-layout holder for the listener, non-listener and output specific groups.
     */
    private IBISJPanel contextPanel;

    /**
     * Wrapper rows of the page; showAuthCard keeps exactly one of the two visible.
     */
    private DialogPanel authenticationListenerPanelD;

    private DialogPanel authenticationNoListenerPanelD;

    private IBISJCheckBox ckbFormatOutput;

    private TestConnectionPanel testConnectionPanel;

    /**
     * Warning row with a restore button, shown only for listener connectors whose URL fails
     * isValidListenerServerURL.
     */
    private IBISJPanel invalidListenerURLPanel;

    private IBISJButton restoreDefaultURLButton;

    private ListenerAuthenticationPanel authenticationListenerPanel;

    private CallerAuthenticationPanel authenticationNoListenerPanel;

    /**
     * OAuth2 settings; selecting them clears caller authentication and the reverse, and the panel
     * is hidden for input listeners.
     */
    private OAuth2AuthorizationConfigPanel oAuth2AuthorizationConfigPanel;

    /**
     * Constructs a HttpConnectorPanel.
     */
    public HTTPConnectorPanel() {
        // Only the title is set here; the components are built later in initializePanel.
        setTitle(getLangString("HttpConnectorDialogTitle"));
    }

    @Override
    protected void initializePanel() {
        DialogPanel panel = new DialogPanel();
        DialogPanel basicConfigurationPanel = createBasicConfigurationPanel();
        // The no-listener panel is created before createOAuth2AuthorizationPanel runs below, so
        // the OAuth2 item listener can always reach it; both wrappers start hidden until
        // prepareComponents picks one.
        authenticationListenerPanelD = createAuthenticationListenerPanel();
        authenticationNoListenerPanelD = createAuthenticationNoListenerPanel();
        authenticationListenerPanelD.setVisible(false);
        authenticationNoListenerPanelD.setVisible(false);
        DialogPanel httpHeaderPanel = createHTTPHeaderPanel();
        DialogPanel encodingPanel = createEncodingPanel();
        // create a panel with a card layout
        contextPanel = IBISComponentFactory.createPanel(new CardLayout())
                                                        .withName("Context");
        DialogPanel conversionPanel = createConversionPanel();
        DialogPanel httpResponsePanel = createSynchronousHTTPResponsePanel();
        DialogPanel httpPostPanel = createHTTPPostPanel();

        DialogPanel inputListenerPanel = new DialogPanel();
        inputListenerPanel.addAsRow(conversionPanel);
        inputListenerPanel.addAsRow(httpResponsePanel);

        DialogPanel inputNoListenerPanel = new DialogPanel();
        // no listener specific components here, but an empty one anyway.
        DialogPanel outputPanel = new DialogPanel();
        outputPanel.addAsRow(httpPostPanel);

        // Cards are registered under the PANEL_ names so that showCard can switch between them by
        // name.
        contextPanel.add(inputListenerPanel, PANEL_INPUTLISTENER);
        contextPanel.add(inputNoListenerPanel, PANEL_INPUTNOLISTENER);
        contextPanel.add(outputPanel, PANEL_OUTPUT);

        testConnectionPanel = new TestConnectionPanel(this);
        // Rows appear in this order: base settings, both authentication wrappers, OAuth2,
        // connection test, headers, encoding, and the context card.
        panel.addAsRow(basicConfigurationPanel);
        panel.addAsRow(authenticationListenerPanelD);
        panel.addAsRow(authenticationNoListenerPanelD);
        panel.addAsRow(createOAuth2AuthorizationPanel());
        panel.addAsRow(testConnectionPanel);
        panel.addAsRow(httpHeaderPanel);
        panel.addAsRow(encodingPanel);
        panel.addAsRow(contextPanel);
        this.addScrollable(panel);
    }

    private IBISJPanel createOAuth2AuthorizationPanel() {
        oAuth2AuthorizationConfigPanel = new OAuth2AuthorizationConfigPanel("HTTP Connector");
        // Selecting OAuth2 unticks caller authentication and refreshes its enabled fields;
        // deselecting changes nothing here.
        oAuth2AuthorizationConfigPanel.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                disableAuthenticationData();
            }
        });
        return oAuth2AuthorizationConfigPanel;
    }

    /**
     * Relies on createAuthenticationNoListenerPanel having run already, which the construction
     * order in initializePanel ensures.
     */
    private void disableAuthenticationData() {
        authenticationNoListenerPanel.setSelected(false);
        authenticationNoListenerPanel.setContentEnabledOrDisabled();
    }

    private void showInputListenerAuthPanel() {
        showAuthCard(PANEL_INPUTLISTENER_AUTHENTICATION);
    }

    private void showInputNoListenerAuthPanel() {
        showAuthCard(PANEL_INPUTOUTPUTNOLISTENER_AUTHENTICATION);
    }

    private void showInputListenerPanel() {
        showCard(PANEL_INPUTLISTENER);
    }

    private void showInputNoListenerPanel() {
        showCard(PANEL_INPUTNOLISTENER);
    }

    private void showOutputPanel() {
        showCard(PANEL_OUTPUT);
    }

    private void showAuthCard(String panelName) {
        // Any name other than the listener key shows the non-listener panel.
        if (PANEL_INPUTLISTENER_AUTHENTICATION.equals(panelName)) {
            authenticationNoListenerPanelD.setVisible(false);
            authenticationListenerPanelD.setVisible(true);
        } else {
            authenticationListenerPanelD.setVisible(false);
            authenticationNoListenerPanelD.setVisible(true);
        }
        // OAuth2 is made visible first and hidden again only for an input listener, the same
        // condition that setFields and validatePanel use.
        this.oAuth2AuthorizationConfigPanel.setVisible(true);
        if (getModel().isInputConnector() && getModel().isListenerConnector()) {
            this.oAuth2AuthorizationConfigPanel.setVisible(false);
        }
    }

    private void showCard(String panelName) {
        // The cast holds because contextPanel is created with a CardLayout in initializePanel.
        CardLayout cl = (CardLayout) contextPanel.getLayout();
        cl.show(contextPanel, panelName);
    }

    private DialogGroupPanel createBasicConfigurationPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogBaseConfig"));

        IBISJPanel urlRowPanel = new IBISJPanel(new BorderLayout(5, 5));
        IBISJLabel lblURL = new IBISJLabel(getLangString("HttpConnectorDialogHost"));
        txtServerURL = IBISComponentFactory.createTextField()
                                                            .withName("ServerURL");
        // The URL is mandatory; validatePanel reports it when empty.
        txtServerURL.setMandatory(true);
        txtServerURL.setHint(getLangString("HintISServerURL"));
        btnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration"))
                                                   .withName("SSL");
        // The SSL dialog edits the instance fields, not the model; savePanel copies them into the
        // model.
        btnSSL.addActionListener(e -> showSSLDialog());

        btnSSL.setMargin(new Insets(0, 4, 0, 4));
        urlRowPanel.add(lblURL, BorderLayout.WEST);
        urlRowPanel.add(txtServerURL, BorderLayout.CENTER);
        urlRowPanel.add(btnSSL, BorderLayout.EAST);
        panel.addAsRow(urlRowPanel);

        invalidListenerURLPanel = new IBISJPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        invalidListenerURLPanel.setVisible(false);
        IBISJLabel invalidListenerURLLabel = new IBISJLabel(getLangString("HttpConnectorDialogInvalidListenerURL"));
        invalidListenerURLLabel.setForeground(Color.red);
        invalidListenerURLPanel.add(InfoButtonWithBalloonTip.groupComponentWithInfoButton(invalidListenerURLLabel, getLangString("HttpConnectorDialogInvalidListenerURLInfo")));
        invalidListenerURLPanel.add(Box.createHorizontalStrut(5));
        restoreDefaultURLButton = IBISComponentFactory.createButton(getLangString("HttpConnectorDialogRestoreDefaultListenerURL"))
                                                                   .withName("RestoreDefaultListenerURL");
        // Restore writes the default URL for this module name and rechecks it, which hides the
        // warning row.
        restoreDefaultURLButton.addActionListener(e -> {
            setDefaultListenerURLInField();
            showOrHideInvalidListenerURLPanel();
        });
        restoreDefaultURLButton.setMargin(new Insets(0, 4, 0, 4));
        invalidListenerURLPanel.add(restoreDefaultURLButton);
        panel.addAsRow(invalidListenerURLPanel);

        // Each text change rechecks the URL through the deferred notifier, so the warning row
        // follows what the user types.
        DeferredTextComponentUpdateNotifier.installListener(txtServerURL, e -> showOrHideInvalidListenerURLPanel());

        return panel;
    }

    private void showOrHideInvalidListenerURLPanel() {
        // Non-listener connectors never show the warning, whatever the URL holds.
        invalidListenerURLPanel.setVisible(getModel().isListenerConnector() && !isValidListenerServerURL(txtServerURL.getText()));
    }

    /**
     * Package-private, unlike the other builders; the panel is kept in authenticationListenerPanel
     * for prepare, validate and save.
     */
    DialogPanel createAuthenticationListenerPanel() {
        authenticationListenerPanel = new ListenerAuthenticationPanel(CallerAuthenticationPanel.ConnectorType.HTTP_CONN_TYPE);
        return authenticationListenerPanel;
    }

    private DialogPanel createAuthenticationNoListenerPanel() {
        authenticationNoListenerPanel = new CallerAuthenticationPanel(CallerAuthenticationPanel.ConnectorType.HTTP_CONN_TYPE);
        // Selecting caller authentication unticks OAuth2; on any state change the panel refreshes
        // which of its fields are enabled.
        authenticationNoListenerPanel.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                oAuth2AuthorizationConfigPanel.setSelected(false);
            }
            authenticationNoListenerPanel.setContentEnabledOrDisabled();
        });
        return authenticationNoListenerPanel;
    }

    private DialogGroupPanel createHTTPHeaderPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogHeaders"));
        // show dialog for managing http headers
        IBISJButton btnHeaderList = IBISComponentFactory.createButton(getLangString("HttpConnectorDialogConfigureHeaders"))
                                                                      .withName("HeaderList");
        btnHeaderList.addActionListener(e -> showHttpHeaderListDialog());

        panel.addAsRow(btnHeaderList, new IBISJLabel());
        return panel;
    }

    private DialogGroupPanel createEncodingPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogEncoding"));
        ckbEncoding = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogBase64"))
                                                          .withName("Encoding");
        panel.addAsRow(ckbEncoding);
        return panel;
    }

    private DialogGroupPanel createConversionPanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogConversion"));
        ckbAjaxXml = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogAJAXxmlConversion"))
                                                         .withName("ConvertAjaxToXml");
        ckbGroup = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogAJAXxmlConversionGroupedInputs"))
                                                       .withName("GroupInputFields");
        ckbHttpXml = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogInputXML"))
                                                         .withName("ConvertHttpToXml");
        // AJAX conversion and input grouping share a row; these options live only in the input
        // listener card.
        panel.addAsRow(ckbAjaxXml, ckbGroup);
        panel.addAsRow(ckbHttpXml);
        return panel;
    }

    private DialogGroupPanel createSynchronousHTTPResponsePanel() {
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("HttpConnectorDialogSyncron"));
        ckbActivateSynchronousMode = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogSyncronActivate"))
                                                                         .withName("Activate");
        ckbOutputError = IBISComponentFactory.createCheckBox(getLangString("HttpConnectorDialogErrorMsgReturn"))
                                                             .withName("ErrorOutput");
        panel.addAsRow(ckbActivateSynchronousMode);
        panel.addAsRow(ckbOutputError);
        return panel;
    }

    private DialogPanel createHTTPPostPanel() {
        // only output
        CheckBoxedGroupPanel panel = new CheckBoxedGroupPanel(getLangString("HttpConnectorDialogHtmlFormat")) {

            @Override
            public String getComponentName() {
                return "FormatOutput";
            }

        };
        panel.addItemListener(e -> { panel.setContentEnabledOrDisabled(); });
        ckbFormatOutput = panel.getCheckBox();
        IBISJLabel lblPostFieldName = new IBISJLabel(getLangString("HttpConnectorDialogDataPostVarName"));
        txtPostFieldName = IBISComponentFactory.createTextField()
                                                                .withName("PostFieldName");
        txtPostFieldName.setHint(getLangString(""));
        IBISJButton btnHttpPostValues = IBISComponentFactory.createButton(getLangString("HttpConnectorDialogButtonPostFields"))
                                                                          .withName("HttpPostValues");
        btnHttpPostValues.addActionListener(e -> showHttpPostValueDialog());

        panel.addAsRow(lblPostFieldName, txtPostFieldName);
        panel.addAsRow(DialogPanel.createKeepPreferredSizePane(btnHttpPostValues));
        // Sets the starting enabled state; later changes arrive through the item listener above.
        panel.setContentEnabledOrDisabled();
        return panel;
    }

    /**
     * show dialog for SSL configuration
     */
    void showSSLDialog() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showSSLDialog()");
        }
        // The dialog works on a data object built from the current fields, so cancelling leaves
        // them unchanged.
        SSLConnectionData connectionData = new SSLConnectionData();
        connectionData.setServerAuth(isServerAuthentication);
        connectionData.setServerTrustStore(trustStore);
        connectionData.setClientAuth(isClientAuthentication);
        connectionData.setClientKeyStore(keyStore);
        connectionData.setClientKeyStorePassword(keyStorePassword);
        connectionData.setTrustStoreAlias(trustStoreAlias);
        connectionData.setKeyStoreAlias(keystoreAlias);
        connectionData.setServerAliasOption(serverAuthOption);
        connectionData.setClientAliasOption(clientAuthOption);
        SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
        if (isModeView()) {
            configDialog.setReadOnly();
        }
        configDialog.setVisible(true);
        // Results are read once setVisible returns; the auth flags and password are taken from any
        // ConnectionData, while stores, aliases and options are taken only from an
        // SSLConnectionData result.
        if (!configDialog.isCanceled()) {
            ConnectionData newConnectionData = configDialog.getConnectionData();

            isServerAuthentication = newConnectionData.isServerAuth();
            isClientAuthentication = newConnectionData.isClientAuth();
            keyStorePassword = newConnectionData.getClientKeyStorePassword();

            if (newConnectionData instanceof SSLConnectionData) {
                trustStore = ((SSLConnectionData)newConnectionData).getServerTrustStore();
                keyStore = ((SSLConnectionData)newConnectionData).getClientKeyStore();
                trustStoreAlias = ((SSLConnectionData)newConnectionData).getTrustStoreAlias();
                keystoreAlias = ((SSLConnectionData)newConnectionData).getKeyStoreAlias();
                serverAuthOption = newConnectionData.getServerAliasOption();
                clientAuthOption = newConnectionData.getClientAliasOption();
            }
        }
    }

    /**
     * show dialog for editing http post values
     */
    void showHttpPostValueDialog() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showHttpPostValueDialog()");
        }
        // The dialog starts from the current table; the table is replaced only on confirm and
        // reaches the model in savePanel.
        HTTPPostVarDialog dialog = new HTTPPostVarDialog(this, fHttpPostVariables);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            // retrieve post variables
            fHttpPostVariables = dialog.getPostVars();
        }
    }

    /**
     * show dialog for editing http headers
     */
    void showHttpHeaderListDialog() {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showHttpHeaderListDialog()");
        }
        // Same pattern as the POST dialog, but on confirm the headers are also pushed to the model
        // at once.
        HTTPHeaderDialog dialog = new HTTPHeaderDialog(this, fHeaders);
        dialog.pack();
        dialog.pack();
        dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
        if (!dialog.isCanceled()) {
            // retrieve headers
            fHeaders = dialog.getPostVars();
            // Confirmed headers are added or overwritten in the model here; headers deleted in the
            // dialog stay in the model until savePanel removes every httpheader. property and
            // writes the table again.
            saveHeaderListToModel();
        }
    }

    @Override
    protected void prepareComponents() {
        // The output description is the default and is replaced below for input connectors.
        setDescription(getLangString("HttpConnectorDialogOutputInfoText"));
        // The connection test and the SSL button are hidden only for an input listener.
        testConnectionPanel.setVisible(!getModel().isInputConnector() || !getModel().isListenerConnector());
        btnSSL.setVisible(!getModel().isInputConnector() || !getModel().isListenerConnector());
        restoreDefaultURLButton.setVisible(!isModeView());
        showOrHideInvalidListenerURLPanel();
        // Three cases: an input listener gets listener authentication and the listener card; an
        // input non-listener gets caller authentication and an empty card; an output connector
        // gets caller authentication and the POST card.
        if (getModel().isInputConnector()) {
            setDescription(getLangString("HttpConnectorDialogInputInfoText"));
            if (getModel().isListenerConnector()) {
                showInputListenerAuthPanel();
                showInputListenerPanel();
                authenticationListenerPanel.prepareComponents(getModel());
            } else {
                showInputNoListenerAuthPanel();
                showInputNoListenerPanel();
                authenticationNoListenerPanel.prepareComponents(getModel());
            }
        } else {
            showInputNoListenerAuthPanel();
            showOutputPanel();
            authenticationNoListenerPanel.prepareComponents(getModel());
        }
    }

    @Override
    public void prepareElementsForModeEdit() {
        super.prepareElementsForModeEdit();
        // Edit and view modes both load the widgets from the model, while new mode uses defaults
        // instead.
        setFields();
    }

    /**
     * @see com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel#prepareElementsForModeNew()
     */
    @Override
    public void prepareElementsForModeNew() {
        super.prepareElementsForModeNew();
        // default
        ckbActivateSynchronousMode.setSelected(true);
        // url for listener
        if (getModel().isListenerConnector()) {
            setDefaultListenerURLInField();
        }
        // New modules opt in to qualified header output; savePanel handles modules that lack the
        // property.
        getModel().setProperty(USE_QUALIFIED_HTTPHEADER_OUTPUT, true);
    }

    private void setDefaultListenerURLInField() {
        txtServerURL.setText(LISTENER_SERVER_URL_COMPLETE_STATIC_PART + getModuleName());
    }

    @Override
    public void prepareElementsForModeView() {
        super.prepareElementsForModeView();
        setFields();
    }

    private void setFields() {
        // ServerName defaults to empty, and the warning row is rechecked right after loading.
        txtServerURL.setText(getModel().getProperty("ServerName", ""));
        showOrHideInvalidListenerURLPanel();
        // encoding, conversion, synchron mode
        ckbEncoding.setSelected(getModel().getBoolProperty(PROPERTY_KEY_BASE64));
        ckbAjaxXml.setSelected(getModel().getBoolProperty(AJAX_XML_CONVERT));
        ckbGroup.setSelected(getModel().getBoolProperty(AJAX_XML_CONVERT_GROUP_INPUTS));
        ckbActivateSynchronousMode.setSelected(getModel().getBoolProperty("SynchronMode"));
        // Only the error flag is read with an explicit default of false.
        ckbOutputError.setSelected(getModel().getBoolProperty(ERROR_MSG, false));
        ckbHttpXml.setSelected(getModel().getBoolProperty("InputXml"));

        // selected output format on a HTTP form
        if (getModel().isOutputConnector() || getModel().isMediumConnector()) {
            // For output or medium connectors the table is cleared, then refilled only when
            // HTMLFormat is true.
            fHttpPostVariables.clear();

            ckbFormatOutput.setSelected(getModel().getBoolProperty(PROPERTY_KEY_HTMLFORMAT));
            if (ckbFormatOutput.isSelected()) {
                txtPostFieldName.setText(getModel().getProperty(PROPERTY_KEY_HTMLMESSAGE));
                fillHttpPostVariablesFromModel();
            }
        }
        // header fields
        fHeaders.clear();
        // Headers are cleared first so that a repeated load keeps no entries missing from the
        // model.
        fillHttpHeaderFromModel();

        // SSL settings are read into fields, not widgets, for later use by showSSLDialog and
        // savePanel.
        sslServerAuth();
        sslClientAuth();
        if (!getModel().isInputConnector() || !getModel().isListenerConnector()) {
            // OAuth2 data is loaded only where that panel is visible, that is, not for input
            // listeners.
            oAuth2AuthorizationConfigPanel.setSelected(getModel().getBoolProperty("isOAuth2Selected", false));
            oAuth2AuthorizationConfigPanel.setData(getModel());
        }
    }

    private void sslServerAuth() {
        // An alias, meaning SSLTruststoreAlias is set and SSLServerAuthOption equals aliasText in
        // any case, takes precedence over an encoded store in SSLKeyStore.
        String trustStorePropertyValue = getModel().getProperty("SSLKeyStore");

        if (StringUtil.isSet(getModel().getProperty("SSLTruststoreAlias")) && getModel().containsProperty("SSLServerAuthOption") &&
                getModel().getProperty("SSLServerAuthOption").equalsIgnoreCase("aliasText")) {
            isServerAuthentication = true;
            trustStoreAlias = getModel().getProperty("SSLTruststoreAlias", "");
            serverAuthOption = getModel().getProperty("SSLServerAuthOption", "");
        } else if (trustStorePropertyValue != null) {
            // Read keystore input
            try {
                // Set SSL options
                isServerAuthentication = true;
                // The option defaults to keyFile when absent; authentication is flagged before
                // loading, so it stays on even if decoding fails.
                serverAuthOption = getModel().getProperty("SSLServerAuthOption", "keyFile");
                trustStore = KeyStore.getInstance("jks");
                // The decoded bytes are read as a JKS store with a null password, which
                // KeyStore.load accepts by skipping the integrity check; any failure is logged and
                // shown as a warning instead of stopping the load.
                trustStore.load(new FastByteArrayInputStream(Encoder.decode(trustStorePropertyValue)), null);
            } catch (Throwable t) {
                Tracer.error(t);
                IBISMessage.getInstance().showWarning(this, t);
            }
        }
    }

    private void sslClientAuth() {
        String keyStorePropertyValue = getModel().getProperty("SSLKeyStoreClientAuth");
        // Same precedence as the server side: an alias with option aliasText takes precedence over
        // the encoded store in SSLKeyStoreClientAuth.
        if (StringUtil.isSet(getModel().getProperty("SSLKeystoreAlias")) && getModel().containsProperty("SSLClientAuthOption") &&
                getModel().getProperty("SSLClientAuthOption").equalsIgnoreCase("aliasText")) {
            isClientAuthentication = true;
            clientAuthOption = getModel().getProperty("SSLClientAuthOption", "");
            keystoreAlias = getModel().getProperty("SSLKeystoreAlias", "");
        }

        else if (keyStorePropertyValue != null) {
            // Read keystore input
            try {
                // Set SSL options
                isClientAuthentication = true;
                clientAuthOption = getModel().getProperty("SSLClientAuthOption", "keyFile");
                keyStore = KeyStore.getInstance("jks");
                keyStore.load(new FastByteArrayInputStream(Encoder.decode(keyStorePropertyValue)), null);
                // The password is read only in the store branch, because alias mode does not use
                // it.
                keyStorePassword = getModel().getProperty("SSLKeyStoreClientAuthPassword", "");
            } catch (Throwable t) {
                Tracer.error(t);
                IBISMessage.getInstance().showWarning(this, t);
            }
        }
    }

    /**
     * read http header from model and fill fHeaders
     */
    private void fillHttpHeaderFromModel() {
        // Scans every model property; the part after the prefix becomes the header name.
        IBISProperty[] props = getModel().getPropertyArray();
        for (IBISProperty prop : props) {
            String propName = prop.getName();
            if (propName.startsWith(IDENTIFIER_HTTPHEADER)) {
                fHeaders.put(propName.substring(IDENTIFIER_HTTPHEADER.length()), prop.getStringValue());
            }
        }
    }

    /**
     * read http post variables from model and fill fHttpPostVariables
     */
    private void fillHttpPostVariablesFromModel() {
        IBISProperty[] props = getModel().getPropertyArray();
        for (IBISProperty prop : props) {
            String propName = prop.getName();
            // Entries ending in Value hold values and are skipped; each name entry looks up its
            // partner, so HTMLTaguser=user pulls HTMLTaguserValue and maps user to that value.
            if (propName.startsWith(IDENTIFIER_HTTPPOSTVARIBALE) && !propName.endsWith("Value")) {
                fHttpPostVariables.put(prop.getStringValue(), getModel().getProperty(propName + "Value"));
            }
        }
    }

    @Override
    public WizardErrors validatePanel() {
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
        String txtServerURLText = txtServerURL.getText();
        // Only an empty URL is an error; a listener URL of the wrong form only shows the warning
        // row and does not block saving.
        if (StringUtil.isNotSet(txtServerURLText)) {
            errors.addError(getLangString("HTTPRosettaNetInputConnectorURLMissing"), txtServerURL);
        }
        // The authentication panel to validate is chosen by the listener flag alone.
        if (getModel().isListenerConnector()) {
            authenticationListenerPanel.validatePanel(errors);
        } else {
            authenticationNoListenerPanel.validatePanel(errors);
        }

        if (!getModel().isInputConnector() || !getModel().isListenerConnector()) {
            if(this.oAuth2AuthorizationConfigPanel.isSelected()) {
                // Each OAuth2 error is attached to the OAuth2 panel's first error component.
                WizardErrors wizardErrors = this.oAuth2AuthorizationConfigPanel.validateData();
                for (String error : wizardErrors.getErrors()) {
                    errors.addError(error,  wizardErrors.getFirstErrorComponent());
                }
            }
        }
        return errors;
    }

    private boolean isValidListenerServerURL(String txtServerURLText) {
        URL serverURL;
        // Valid means the text parses as a URL and its path starts with the static servlet path
        // and is longer than it.
        boolean isValidServerURL = true;
        try {
            serverURL = new URL(txtServerURLText);
            boolean startsWithCorrectPath = serverURL.getPath().startsWith(LISTENER_SERVER_URL_STATIC_PATH_PART);
            // For the path /ibis/servlet/IBISHTTPUploadServlet/ alone this is false, and for
            // /ibis/servlet/IBISHTTPUploadServlet/Orders it is true; text that cannot be parsed,
            // such as text with no protocol, throws MalformedURLException and counts as invalid.
            boolean tailLengthIsGreaterThanZero = serverURL.getPath().length() != LISTENER_SERVER_URL_STATIC_PATH_PART.length();
            isValidServerURL = startsWithCorrectPath && tailLengthIsGreaterThanZero;
        } catch (MalformedURLException e) {
            isValidServerURL = false;
        }
        return isValidServerURL;
    }

    @Override
    public void savePanel() {
        // Authentication data is saved from one panel, chosen by the listener flag; OAuth2 data is
        // saved only for non-listener connectors.
        getModel().setProperty("ServerName", txtServerURL.getText());
        if (getModel().isListenerConnector()) {
            authenticationListenerPanel.saveData(getModel());
        } else {
            authenticationNoListenerPanel.saveData(getModel());
            getModel().setProperty("isOAuth2Selected", this.oAuth2AuthorizationConfigPanel.isSelected());
            oAuth2AuthorizationConfigPanel.saveData(getModel());
        }
        // save encoding, conversion, synchron mode
        getModel().setProperty(PROPERTY_KEY_BASE64, ckbEncoding.isSelected());
        getModel().setProperty(AJAX_XML_CONVERT, ckbAjaxXml.isSelected());
        getModel().setProperty(AJAX_XML_CONVERT_GROUP_INPUTS, ckbGroup.isSelected());
        getModel().setProperty("SynchronMode", ckbActivateSynchronousMode.isSelected());
        getModel().setProperty(ERROR_MSG, ckbOutputError.isSelected());
        getModel().setProperty("InputXml", ckbHttpXml.isSelected());
        // Writes false only when absent, so the true set for new modules in
        // prepareElementsForModeNew survives.
        if (!getModel().containsProperty(USE_QUALIFIED_HTTPHEADER_OUTPUT)) {
            getModel().setProperty(USE_QUALIFIED_HTTPHEADER_OUTPUT, false);
        }
        // save HTML POST format
        removeAllHttpPostVariablesFromModel();
        // All POST variable properties were removed just above, so variables deleted in the dialog
        // are gone; they are written back only for output or medium connectors with the format box
        // ticked.
        if ((getModel().isOutputConnector() || getModel().isMediumConnector()) && ckbFormatOutput.isSelected()) {
            getModel().setProperty(PROPERTY_KEY_HTMLFORMAT, true);
            getModel().setProperty(PROPERTY_KEY_HTMLMESSAGE, txtPostFieldName.getText().trim());
            saveHttpPostVariablesToModel();
        } else {
            // In every other case HTMLFormat is given null, and HTMLMessage is left as it is.
            getModel().setProperty(PROPERTY_KEY_HTMLFORMAT, null);
        }

        // save HTTP Headers
        // first remove old ones
        removeOldHeaderListFromModel();
        // Removing and then writing keeps the model's httpheader. entries identical to fHeaders.
        saveHeaderListToModel();

        // SSL settings are written last, each side storing a key store, an alias, or nothing.
        saveServerAuthenticationToModel();
        saveClientAuthenticationToModel();
    }

    private void saveClientAuthenticationToModel() {
        // Three cases: a loaded store without an alias is encoded into the model with its password
        // and option, and the alias is removed; an alias removes the store and password; anything
        // else removes all client SSL properties.
        if (isClientAuthentication && keyStore != null && StringUtil.isNotSet(keystoreAlias)) {
            // first: add password for key store
            getModel().setProperty(new PasswordProperty("SSLKeyStoreClientAuthPassword", keyStorePassword));
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                // The store is written with the same password that is saved next to it, then
                // encoded into a string property.
                keyStore.store(os, keyStorePassword.toCharArray());
                getModel().setProperty("SSLKeyStoreClientAuth", new String(Encoder.encode(os.getInputStream())));

                // set correct option
                if ("".equalsIgnoreCase(clientAuthOption)) {
                    clientAuthOption = "keyFile";
                }

                getModel().setProperty("SSLClientAuthOption", clientAuthOption);

                // remove old property
                getModel().removeProperty("SSLKeystoreAlias");
            } catch (Throwable t) {
                Tracer.error(t);
                // Failures show an error dialog; the password property written before the try
                // block remains.
                IBISMessage.getInstance().showError(this, t);
            }
        } else if (isClientAuthentication && StringUtil.isSet(keystoreAlias)) {
            getModel().setProperty("SSLKeystoreAlias", keystoreAlias);
            getModel().setProperty("SSLClientAuthOption", clientAuthOption);
            getModel().removeProperty("SSLKeyStoreClientAuth");
            getModel().removeProperty("SSLKeyStoreClientAuthPassword");
        } else {
            // remove key store entries
            getModel().removeProperty("SSLKeyStoreClientAuthPassword");
            getModel().removeProperty("SSLKeyStoreClientAuth");
            getModel().removeProperty("SSLKeystoreAlias");
            getModel().removeProperty("SSLClientAuthOption");
        }
    }

    private void saveServerAuthenticationToModel() {
        // Same three cases as the client side, but the trust store has no password property of its
        // own in the model.
        if (isServerAuthentication && trustStore != null && StringUtil.isNotSet(trustStoreAlias)) {
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                trustStore.store(os, "velnonex".toCharArray());
                getModel().setProperty("SSLKeyStore", new String(Encoder.encode(os.getInputStream())));

                // set correct option
                if ("".equalsIgnoreCase(serverAuthOption)) {
                    serverAuthOption = "keyFile";
                }

                getModel().setProperty("SSLServerAuthOption", serverAuthOption);
                // remove old property
                getModel().removeProperty("SSLTruststoreAlias");
            } catch (Throwable t) {
                Tracer.error(t);
                IBISMessage.getInstance().showError(this, t);
            }
        } else if (isServerAuthentication && StringUtil.isSet(trustStoreAlias)) {
            getModel().setProperty("SSLTruststoreAlias", trustStoreAlias);
            getModel().setProperty("SSLServerAuthOption", serverAuthOption);
            getModel().removeProperty("SSLKeyStore");
        } else {
            // remove key store entries
            getModel().removeProperty("SSLKeyStore");
            getModel().removeProperty("SSLTruststoreAlias");
            getModel().removeProperty("SSLServerAuthOption");
        }
    }

    /**
     * set post variables on model
     */
    private void saveHttpPostVariablesToModel() {
        // Entries with an empty name are skipped; each kept entry writes a name property and a
        // Value property, the pair that fillHttpPostVariablesFromModel reads back.
        Set<Map.Entry<String, String>> httpPostEntries = fHttpPostVariables.entrySet();

        for (Map.Entry<String, String> entry : httpPostEntries) {
            String name = entry.getKey();

            if (StringUtil.isSet(name)) {
                getModel().setProperty(IDENTIFIER_HTTPPOSTVARIBALE + name, name);
                getModel().setProperty(IDENTIFIER_HTTPPOSTVARIBALE + name + "Value", entry.getValue());
            }
        }
    }

    /**
     * remove all post variables from model
     */
    private void removeAllHttpPostVariablesFromModel() {
        // The property array is fetched once before any removal; Value partners share the prefix
        // and are removed as well.
        IBISProperty[] props = getModel().getPropertyArray();

        for (IBISProperty prop : props) {
            String propName = prop.getName();

            if (propName.startsWith(IDENTIFIER_HTTPPOSTVARIBALE)) {
                getModel().removeProperty(propName);
            }
        }
    }

    /**
     * put header fields on the model
     */
    private void saveHeaderListToModel() {
        // Keys get the prefix added back; unlike POST variables, empty keys are not filtered out
        // here.
        Set<Map.Entry<String, String>> entries = fHeaders.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            getModel().setProperty(IDENTIFIER_HTTPHEADER + entry.getKey(), entry.getValue());
        }
    }

    /**
     * delete header fields from the model
     */
    private void removeOldHeaderListFromModel() {
        IBISProperty[] props = getModel().getPropertyArray();
        for (IBISProperty prop : props) {
            String propName = prop.getName();
            if (propName.startsWith(IDENTIFIER_HTTPHEADER)) {
                getModel().removeProperty(propName);
            }
        }
    }

    @Override
    public TestCase getTestCase() {
        // The test sends the model serialized by saveToString, together with the current user name
        // and the connector label, so it covers whatever the model holds when the test runs.
        return new TestCase(this) {

            @Override
            public void runTest() throws Exception {
                // The client is obtained while ignoring connection errors; if the test call
                // throws, the exception leaves runTest.
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                client.testConnection(CurrentUser.getName(), "HTTP Connector", HTTPConnectorPanel.this.getModel().saveToString());
            }
        };
    }
}
