/*
 * Implements a connector setup wizard page with three rows: a server address with an SSL settings
 * button, a connection test, and a picker for callable flows. prepareComponents copies the saved
 * connector model into the widgets and into the SSL fields, decoding stored key stores. savePanel
 * rebuilds a model from the widgets and those fields through a builder and replaces the stored
 * properties. The refresh button calls savePanel, fetches the flow list on a worker thread and
 * refills the picker, id-to-name map and model list. initializePanel must run first, because every
 * other method uses the widgets it creates.
 */
package com.velnonex.ibis.plugins.iguasu.ui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.module.plugins.utils.TestCase;
import com.velnonex.ibis.configuration.module.plugins.utils.panels.TestConnectionPanel;
import com.velnonex.ibis.configuration.module.wizard.ConnectorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextArea;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFilled;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellFixed;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSmallButton;
import com.velnonex.ibis.configuration.ui.dialog.cells.DlgCellSpacer;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.VirtimoColors;
import com.velnonex.ibis.font.IconProvider;
import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.builder.IGUASUConnectorModelBuilder;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUCallableFlowModel;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import de.virtimo.Icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class IGUASUConnectorWizardPanel extends ConnectorWizardBasePanel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnectorWizardPanel.class);
    /**
     * Used as the refresh button margin, so only its left edge gets 4 pixels of padding.
     */
    private static final Insets INSETS = new Insets(0, 4, 0, 0);
    /**
     * Null when the icon provider returns an empty Optional; the refresh button then has no icon.
     */
    private static final Icon REFRESH_ICON = IconProvider.getIcon(Icons.REFRESH, 20, 16, VirtimoColors.PRIMARY_ORANGE).orElse(null);

    /**
     * Holds the three rows built in initializePanel and is also the component the flow-loading
     * worker dialog is shown over.
     */
    DialogPanel wizardPanel = new DialogPanel();

    private final transient ResourceManager resourceManager;

    private DialogGroupPanel callableFlowPanel;
    private TestConnectionPanel testConnectionPanel;

    private IBISJTextField iguasuHostName;
    private IBISJComboBox<Object> iguasuCallableFlows;
    private IBISJLabel iguasuCallableFlowName;
    private IBISJTextArea iguasuCallableFlowDescription;
    private IBISJButton refreshButton;

    /**
     * The SSL fields below mirror SSLConnectionData. They are filled either from the saved model
     * in prepareComponents or from the SSL dialog. When an auth option equals "aliasText", only
     * the alias field is used; otherwise the key store and its password are used.
     */
    private boolean serverAuth;
    private transient KeyStore trustStore;
    private String trustStorePassword;
    private boolean clientAuth;
    private transient KeyStore keyStore;
    private String keyStorePassword;
    private transient List<IGUASUCallableFlowModel> callableFlowModelList;

    /**
     * Raw JSON text of the most recent flow-list response. It is written from the worker thread in
     * reloadCallableIGUASUFlows.
     */
    private String callableIguasuFlowsJsonStr;
    /**
     * Maps flow id to flow name. savePanel uses it to derive the stored flow name from the
     * selected id. prepareComponents seeds it with the saved pair, and processIguasuFlowData
     * replaces it after a refresh.
     */
    private Map<String, String> iguasuFlowMap = new HashMap<>();

    private String serverAuthOption;
    private String trustStoreAlias;
    private String clientAuthOption;
    private String keystoreAlias;

    private transient IGUASUPropertyHandler iguasuPropertyHandler = new IGUASUPropertyHandler();

    public IGUASUConnectorWizardPanel() {
        // The resource manager must be assigned before setTitle, because the overridden
        // getLangString reads it.
        this.resourceManager = ResourceManager.getInstance(IGUASUConnectorWizardPanel.class, "bundle");
        super.setTitle(this.getLangString("IGUASUConnector.panel.title"));
    }

    @Override
    public String getTitle() {
        return this.getLangString("IGUASUConnector.panel.title");
    }

    @Override
    protected void initializePanel() {
        // Row order matters: the connection row creates iguasuHostName, and the flow selector
        // later sizes itself from that field.
        TRACER.info("Initializing panel");
        this.wizardPanel.addAsRow(createConnectionPanel());
        this.wizardPanel.addAsRow(createTestConnectionPanel());
        this.wizardPanel.addAsRow(createCallableFlowPanel());
        this.addCentered(this.wizardPanel);
    }

    private JComponent createConnectionPanel() {
        TRACER.info("Creating Connection panel");
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("IGUASUConnector.panel.connection"));
        // Java evaluates arguments left to right, so the host field exists before createSSLButton
        // reads its preferred height.
        panel.addAsRow(new JLabel(getLangString("IGUASUConnector.label.URL")), new DlgCellFilled(createIguasuHostNameField()), new DlgCellSpacer(3), new DlgCellSmallButton(createSSLButton()));
        return panel;
    }

    private AbstractButton createSSLButton() {
        IBISJButton sslButton = IBISComponentFactory.createButton(this.getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
        // Gives the SSL button the same height as the host field next to it, keeping its own
        // preferred width.
        sslButton.setPreferredSize(new Dimension(sslButton.getPreferredSize().width, this.iguasuHostName.getPreferredSize().height));
        sslButton.setEnabled(true);
        sslButton.addActionListener(e -> showSSLConfig());
        return sslButton;
    }

    private void showSSLConfig() {
        // The dialog starts from the current SSL fields and becomes read-only in view mode.
        SSLConfigDialog configDialog = SSLConfigDialog.buildDialog(this, loadExistingConnectionDataToSSLDialogModel(), true);
        if (isModeView()) {
            configDialog.setReadOnly();
        }
        configDialog.setVisible(true);

        // The result is read right after setVisible returns. A cancel leaves every SSL field as it
        // was.
        if (configDialog.isCanceled()) {
            return;
        }

        if (configDialog.getConnectionData() instanceof SSLConnectionData) {
            SSLConnectionData connectionData = (SSLConnectionData) configDialog.getConnectionData();
            saveNewConnectionDataFromSSLDialogModel(connectionData);
        }
    }

    /**
     * Copies the dialog result into the fields. When an auth kind is switched off, only its flag
     * changes; its old store and alias values stay in place. getTrustStore and getKeyStore then
     * return an empty string for that side. A null trust store password becomes ""; the key store
     * password is normalized later in savePanel.
     */
    private void saveNewConnectionDataFromSSLDialogModel(SSLConnectionData connectionData) {
        serverAuth = connectionData.isServerAuth();
        if (connectionData.isServerAuth()) {
            serverAuthOption = connectionData.getServerAliasOption();
            if ("aliasText".equals(connectionData.getServerAliasOption())) {
                trustStoreAlias = connectionData.getTrustStoreAlias();
            } else {
                trustStorePassword = (connectionData.getServerTrustStorePassword() == null) ? "" : connectionData.getServerTrustStorePassword();
                trustStore = connectionData.getServerTrustStore();
            }
        }

        clientAuth = connectionData.isClientAuth();
        if (connectionData.isClientAuth()) {
            clientAuthOption = connectionData.getClientAliasOption();
            if ("aliasText".equals(connectionData.getClientAliasOption())) {
                keystoreAlias = connectionData.getKeyStoreAlias();
            } else {
                keyStorePassword = connectionData.getClientKeyStorePassword();
                keyStore = connectionData.getClientKeyStore();
            }
        }
    }

    /**
     * Builds the dialog model from the fields, the reverse of
     * saveNewConnectionDataFromSSLDialogModel. A side whose auth flag is false is left at the
     * SSLConnectionData defaults.
     */
    private SSLConnectionData loadExistingConnectionDataToSSLDialogModel() {
        SSLConnectionData connectionData = new SSLConnectionData();
        if (serverAuth) {
            connectionData.setServerAuth(true);
            connectionData.setServerAliasOption(serverAuthOption);
            if ("aliasText".equals(serverAuthOption)) {
                connectionData.setTrustStoreAlias(trustStoreAlias);
            } else {
                connectionData.setServerTrustStore(trustStore);
                connectionData.setServerTrustStorePassword(trustStorePassword);
            }
        }

        if (clientAuth) {
            connectionData.setClientAuth(true);
            connectionData.setClientAliasOption(clientAuthOption);
            if ("aliasText".equals(clientAuthOption)) {
                connectionData.setKeyStoreAlias(keystoreAlias);
            } else {
                connectionData.setClientKeyStore(keyStore);
                connectionData.setClientKeyStorePassword(keyStorePassword);
            }
        }
        return connectionData;
    }

    private Component createIguasuHostNameField() {
        this.iguasuHostName = IBISComponentFactory.createTextField(20).withName("iguasuURL");
        this.iguasuHostName.setMandatory(true);
        this.iguasuHostName.setHint(this.getLangString("IGUASUConnector.URL.hint"));
        // All three document events re-check enablement, so typing, deleting and attribute changes
        // each update the dependent controls. This relies on the flow picker, test panel and
        // refresh button already existing.
        this.iguasuHostName.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                IGUASUConnectorWizardPanel.this.enableHostnameRelatedComponents();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                IGUASUConnectorWizardPanel.this.enableHostnameRelatedComponents();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                IGUASUConnectorWizardPanel.this.enableHostnameRelatedComponents();
            }
        });
        return this.iguasuHostName;
    }

    private void enableHostnameRelatedComponents() {
        // Whitespace-only text counts as unset. For example, "  " disables the picker, test panel
        // and refresh button.
        boolean valueIsSet = StringUtils.isNotBlank(iguasuHostName.getText());
        this.iguasuCallableFlows.setEditable(valueIsSet);
        this.iguasuCallableFlows.setEnabled(valueIsSet);
        this.testConnectionPanel.setEnabled(valueIsSet);
        this.refreshButton.setEnabled(valueIsSet);
    }

    private JComponent createTestConnectionPanel() {
        this.testConnectionPanel = new TestConnectionPanel(this);
        return this.testConnectionPanel;
    }

    /**
     * Flow id, name and description rows. prepareComponents hides the whole group for input
     * connectors.
     */
    private JComponent createCallableFlowPanel() {
        this.callableFlowPanel = new DialogGroupPanel(getLangString("IGUASUConnector.panel.flow"));


        this.callableFlowPanel.addAsRow(
                new JLabel(this.getLangString("IGUASUConnector.label.flowID")),
                new DlgCellFilled(createIguasuCallableFlowSelector()),
                new DlgCellFixed(createCallableFlowsRefreshButton()));

        this.callableFlowPanel.addAsRow(
                new JLabel(this.getLangString("IGUASUConnector.label.flowName")),
                new DlgCellFilled(this.createIguasuCallableFlowName())
        );
        this.callableFlowPanel.addAsRow(
                new JLabel(this.getLangString("IGUASUConnector.label.flowDescription")),
                createIguasuCallableFlowDescription()
        );
        return this.callableFlowPanel;
    }

    private Component createIguasuCallableFlowSelector() {
        this.iguasuCallableFlows = IBISComponentFactory.createComboBox().withName("iguasuListener");
        this.iguasuCallableFlows.setMandatory(false);
        // Editable so an id not in the loaded list can be typed. It stays disabled until a host is
        // entered.
        this.iguasuCallableFlows.setEditable(true);
        this.iguasuCallableFlows.setEnabled(false);
        this.iguasuCallableFlows.setMinimumSize(new Dimension(5, 1));
        // Matches the host field's height and makes the picker 5 pixels wider.
        this.iguasuCallableFlows.setPreferredSize(new Dimension(this.iguasuHostName.getPreferredSize().width + 5, this.iguasuHostName.getPreferredSize().height));
        this.iguasuCallableFlows.addActionListener(e -> {
            // Runs only after a flow list has been loaded; before that, a typed id does not change
            // the name or description.
            if (StringUtils.isNotBlank(this.iguasuCallableFlows.getSelectedItemString()) && callableFlowModelList != null) {
                // Joins the names of every model whose id equals the selection. With no match the
                // label becomes "", and with two models sharing an id their names are
                // concatenated.
                this.iguasuCallableFlowName.setText(callableFlowModelList.stream()
                            .filter(flowObj -> this.iguasuCallableFlows.getSelectedItemString().equals(flowObj.getId()))
                            .map(IGUASUCallableFlowModel::getName)
                            .collect(Collectors.joining()));

                this.iguasuCallableFlowDescription.setText(callableFlowModelList.stream()
                        .filter(flowObj -> this.iguasuCallableFlows.getSelectedItemString().equals(flowObj.getId()))
                        .map(IGUASUCallableFlowModel::getDescription)
                        .collect(Collectors.joining()));
            }
        });
        return this.iguasuCallableFlows;
    }

    private JButton createCallableFlowsRefreshButton() {
        TRACER.info("Creating Listener button");
        this.refreshButton = IBISComponentFactory.createButton(REFRESH_ICON).withName("refreshListener");
        this.refreshButton.setSelectedIcon(REFRESH_ICON);
        this.refreshButton.setPressedIcon(REFRESH_ICON);
        this.refreshButton.setEnabled(false);
        this.refreshButton.setMargin(INSETS);
        this.refreshButton.addActionListener(e -> {
            // Saves first so that getModel holds the current URL and SSL settings; the request
            // body is built from those saved properties.
            this.savePanel();
            IGUASUConnectorModel iguasuConnectorModel = new IGUASUConnectorModel(this.getModel());
            reloadCallableIGUASUFlows(iguasuConnectorModel);
        });
        return this.refreshButton;
    }

    private void reloadCallableIGUASUFlows(IGUASUConnectorModel iguasuConnectorModel) {
        IBISWorkerThread wThread = new IBISWorkerThread() {
            @Override
            public void run() {
                // Refuses the request unless both a trust source and a key source are configured.
                // The exception is attached to the worker instead of being thrown.
                if (!isValidSSLConfiguration(iguasuConnectorModel)) {
                    this.setException(new IGUASUConnectorException("IGUASUConnector.error.ssl.NotConfigured"));
                    return;
                }

                try {
                    // Sends the model as JSON to the server-side "getCallableIguasuFlows" call,
                    // under the current user's name.
                    callableIguasuFlowsJsonStr = IBISClient.getInstance().getObject(CurrentUser.getName(), new Gson().toJson(iguasuConnectorModel), "getCallableIguasuFlows");

                    // The picker is refilled only when the reply is non-blank and contains the
                    // text "instances". Any other reply leaves the list, map and picker as they
                    // were.
                    if (StringUtils.isNotBlank(callableIguasuFlowsJsonStr) && StringUtils.contains(callableIguasuFlowsJsonStr, "instances")) {
                        processIguasuFlowData(callableIguasuFlowsJsonStr);
                    }
                } catch (VelnonexException e) {
                    this.setException(e);
                }
            }
        };
        WorkerDialog workerDialog = new WorkerDialog(ComponentUtils.getTopParentFrame(this), wThread);
        // The user can cancel the load; a minimum display time of 2500 is set on the dialog.
        workerDialog.setCancelable(true);
        workerDialog.setWorkerName(this.getLangString("IGUASUConnector.label.loadingFlows"));
        workerDialog.setWorkerInfo("");
        workerDialog.setMinimumDisplayTime(2500);
        workerDialog.show(wizardPanel);
    }

    private boolean isValidSSLConfiguration(IGUASUConnectorModel model) {
        // Both halves must hold. For example, a trust store with neither a key store nor a key
        // store alias yields false, which blocks both the refresh and the connection test.
        return (StringUtil.isSet(model.getTruststore()) || StringUtil.isSet(model.getTrustStoreAlias()))
                && (StringUtil.isSet(model.getKeystore()) || StringUtil.isSet(model.getKeystoreAlias()));
    }

    private Component createIguasuCallableFlowName() {
        this.iguasuCallableFlowName = IBISComponentFactory.createLabel().withName("iguasuFlowName");
        this.iguasuCallableFlowName.setEnabled(true);
        return this.iguasuCallableFlowName;
    }

    private Component createIguasuCallableFlowDescription() {
        // A five-row text area inside a scroll pane; it is read-only because the description comes
        // from the server.
        this.iguasuCallableFlowDescription = IBISComponentFactory.createTabTextArea(5).withName("iguasuFlowDescription");
        this.iguasuCallableFlowDescription.setEnabled(true);
        this.iguasuCallableFlowDescription.setEditable(false);
        return ScrollPaneFactory.createScrollPane(this.iguasuCallableFlowDescription);
    }

    private void processIguasuFlowData(String json) {
        // Expects a top-level object whose "instances" member is an array; each element is read as
        // a callable flow model.
        JsonArray callableFlowJSONArray = JsonParser.parseString(json).getAsJsonObject().get("instances").getAsJsonArray();
        Type type = new TypeToken<List<IGUASUCallableFlowModel>>(){}.getType();
        callableFlowModelList = new Gson().fromJson(callableFlowJSONArray, type);
        // Keeps the current selection text so it can be restored after the items are replaced.
        String tempSelectedItem = Objects.toString(this.iguasuCallableFlows.getSelectedItem(), "");
        this.iguasuCallableFlows.removeAllItems();
        // Collectors.toMap throws on duplicate ids and on a null name, so such a reply makes the
        // worker fail partway through. The picker order follows the map's iteration order, not the
        // JSON order.
        iguasuFlowMap = StreamSupport.stream(callableFlowJSONArray.spliterator(), true).map(flows -> new Gson().fromJson(flows, IGUASUCallableFlowModel.class)).collect(Collectors.toMap(IGUASUCallableFlowModel::getId, IGUASUCallableFlowModel::getName));
        iguasuFlowMap.forEach((key, value) -> this.iguasuCallableFlows.addItem(key));
        // Restores the earlier selection by value. An id missing from the new list stays only as
        // typed text, because the picker is editable.
        if (StringUtils.isNotBlank(tempSelectedItem)) {
            this.iguasuCallableFlows.setSelectedItem(tempSelectedItem);
        }
    }

    @Override
    public TestCase getTestCase() {
        // The test reads the properties currently held by getModel() and does not call savePanel
        // itself.
        return new TestCase(this) {
            @Override
            public void runTest() throws Exception {
                TRACER.info("Inside Test Connection()");
                // Only a VelnonexException from the server call is wrapped here, with a localized
                // message.
                try {
                    testConnectionOnServerSide();
                } catch (VelnonexException e) {
                    TRACER.error("Test connection failed.", e);
                    // The VelnonexException is wrapped in a localized connector error and kept as
                    // the cause.
                    throw new IGUASUConnectorException(IGUASUConnectorWizardPanel.this.getLangString("IGUASUConnector.error.test.connection.failed"), e);
                }
            }

            private void testConnectionOnServerSide() throws VelnonexException {
                IGUASUConnectorModel model = new IGUASUConnectorModel(IGUASUConnectorWizardPanel.this.getModel());

                // Uses the same both-sides SSL rule as the flow refresh, but here it throws a
                // localized error.
                if (!isValidSSLConfiguration(model)) {
                    throw new IGUASUConnectorException(IGUASUConnectorWizardPanel.this.getLangString("IGUASUConnector.error.ssl.NotConfigured"));
                }

                TRACER.info("initiating IBISClient call for test connection");
                // Serializes the model's property handler to a string and passes it to the
                // server-side connection test, labeled "IGUASU Connector".
                I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                client.testConnection(CurrentUser.getName(), "IGUASU Connector", iguasuPropertyHandler.getPropertyHandler(model).saveToString());
            }
        };
    }

    @Override
    protected void prepareComponents() {
        final IGUASUConnectorModel iguasuConnectorModel = new IGUASUConnectorModel(this.getModel());

        // Selects the saved flow key. When the key is absent from the picker items, the editable
        // picker still shows it as text.
        this.iguasuCallableFlows.setSelectedItem(iguasuConnectorModel.getIguasuCallableFlowKey());
        this.iguasuCallableFlowName.setText(iguasuConnectorModel.getIguasuCallableFlowName());
        this.iguasuCallableFlowDescription.setText(iguasuConnectorModel.getIguasuCallableFlowDescription());

        // The flow group is hidden for input connectors and shown for all others.
        this.callableFlowPanel.setVisible(!this.getModel().isInputConnector());

        if (iguasuConnectorModel.getIguasuURL() != null) {
            String url = iguasuConnectorModel.getIguasuURL().toString();
            if (iguasuConnectorModel.getIguasuURL().getHost() != null) {
                iguasuHostName.setText(iguasuConnectorModel.getIguasuURL().getAuthority().concat(iguasuConnectorModel.getIguasuURL().getPath()));
            } else {
                iguasuHostName.setText(url);
            }
            // Enablement changes only when a URL was saved; otherwise the controls keep their
            // creation state.
            iguasuCallableFlows.setEnabled(StringUtils.isNotBlank(url));
            testConnectionPanel.setEnabled(StringUtils.isNotBlank(url));
            refreshButton.setEnabled(StringUtils.isNotBlank(url));
        }

        // Seeds the map with the saved id and name, so savePanel keeps that name without a
        // refresh. A null key is allowed, because the map is a HashMap.
        this.iguasuFlowMap.put(iguasuConnectorModel.getIguasuCallableFlowKey(), iguasuConnectorModel.getIguasuCallableFlowName());

        setSSLFields(iguasuConnectorModel);
    }

    /**
     * Only the sides whose auth flag is set in the model are loaded; the other side's fields are
     * left as they are.
     */
    private void setSSLFields(IGUASUConnectorModel model) {
        if (model.isServerAuth()) {
            setServerAuthenticationFields(model);
        }

        if (model.isClientAuth()) {
            setClientAuthenticationFields(model);
        }
    }

    private void setServerAuthenticationFields(IGUASUConnectorModel model) {
        try {
            serverAuth = true;
            serverAuthOption = model.getServerAuthOption();

            if ("aliasText".equals(model.getServerAuthOption())) {
                trustStoreAlias = model.getTrustStoreAlias();
            } else {
                // A missing option defaults to "keyFile" before the stored trust store is decoded.
                if (StringUtil.isNotSet(serverAuthOption)) {
                    serverAuthOption = "keyFile";
                }

                trustStore = KeyStore.getInstance("jks");
                trustStorePassword = model.getTrustStorePassword();
                // An empty password is passed as null, which makes KeyStore.load skip the
                // integrity check.
                char[] password = trustStorePassword.isEmpty() ? null : trustStorePassword.toCharArray();

                try (FastByteArrayInputStream keyStream = new FastByteArrayInputStream(Encoder.decode(model.getTruststore()))) {
                    trustStore.load(keyStream, password);
                }
            }
        } catch (Exception e) {
            TRACER.error("Failed to set server authentication details.", e);
            IBISMessage.getInstance().showWarning(this, e);
        }
    }

    private void setClientAuthenticationFields(IGUASUConnectorModel model) {
        try {
            clientAuth = true;
            clientAuthOption = model.getClientAuthOption();

            if ("aliasText".equals(model.getClientAuthOption())) {
                keystoreAlias = model.getKeystoreAlias();
            } else {
                // A missing option defaults to "keyFile". Unlike the server side, the password is
                // passed as a char array even when it is empty.
                if (StringUtil.isNotSet(clientAuthOption)) {
                    clientAuthOption = "keyFile";
                }

                keyStore = KeyStore.getInstance("jks");
                keyStorePassword = model.getKeyStorePassword();

                try (FastByteArrayInputStream keyStream = new FastByteArrayInputStream(Encoder.decode(model.getKeystore()))) {
                    keyStore.load(keyStream, keyStorePassword.toCharArray());
                }
            }
        } catch (Exception e) {
            TRACER.error("Failed to set client authentication details.", e);
            IBISMessage.getInstance().showWarning(this, e);
        }
    }

    @Override
    public WizardErrors validatePanel() {
        // Collects localized messages; an empty result means the page is valid.
        WizardErrors errors = new WizardErrors(this.getLangString("MissingInput"));

        if (StringUtils.isBlank(this.iguasuHostName.getText())) {
            errors.addError(this.getLangString("IGUASUConnector.error.URLBlank"));
        }

        try {
            // The host text is checked by building the same URI that savePanel stores; a
            // URISyntaxException becomes the invalid-URL message.
            getURL(this.iguasuHostName.getText());
        } catch (IGUASUConnectorException e) {
            errors.addError(this.getLangString("IGUASUConnector.error.invalidURL"));
        }
        return errors;
    }

    private URI getURL(String iguasuHostName) throws IGUASUConnectorException {
        try {
            // Builds a URI with scheme "wss" and the whole field text as the host. No port or path
            // is set separately.
            URIBuilder builder = new URIBuilder();
            builder.setScheme("wss".toLowerCase());
            builder.setHost(iguasuHostName);
            return builder.build();
        } catch (URISyntaxException e) {
            throw new IGUASUConnectorException(e.getMessage());
        }
    }

    @Override
    public void savePanel() {
        // Stays null when the URI cannot be built, and the builder receives null.
        URI iguasuURL = null;
        try {
            iguasuURL = getURL(this.iguasuHostName.getText());
        } catch(IGUASUConnectorException e) {
            TRACER.info("No domain name is added/URL is blank");
        }

        // Both passwords must be non-null before getKeyStore runs, because getKeyStore calls
        // toCharArray on keyStorePassword.
        trustStorePassword = trustStorePassword != null ? trustStorePassword : "";
        keyStorePassword = keyStorePassword != null ? keyStorePassword : "";

        final IGUASUConnectorModel model = new IGUASUConnectorModelBuilder(iguasuURL)
                .flow(iguasuCallableFlows.getSelectedItemString(), iguasuFlowMap.getOrDefault(iguasuCallableFlows.getSelectedItemString(), iguasuCallableFlows.getSelectedItemString()), iguasuCallableFlowDescription.getText())
                .serverAuth(serverAuth, serverAuthOption)
                .trustStoreFile(getTrustStore(), trustStorePassword)
                .trustStoreAlias(trustStoreAlias)
                .clientAuth(clientAuth, clientAuthOption)
                .keyStoreFile(getKeyStore(), keyStorePassword)
                .keyStoreAlias(keystoreAlias)
                .build();

        ModulePropertyHandler modulePropertyHandler = this.getModel();
        // Removes the connector's existing properties before the new set is applied and saved.
        iguasuPropertyHandler.removeProperties(modulePropertyHandler);
        modulePropertyHandler.setProperties(iguasuPropertyHandler.getPropertyHandler(model));
        modulePropertyHandler.save();
    }

    private String getTrustStore() {
        // Encodes the trust store as a string for the model. It returns "" when server auth is
        // off, when no store is loaded, or when storing fails after the error has been shown.
        if (serverAuth && trustStore != null) {

            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                String password = (trustStorePassword == null) ? "" : trustStorePassword;
                trustStore.store(os, password.toCharArray());
                return new String(Encoder.encode(os.getInputStream()));
            } catch (Exception e) {
                TRACER.error(e);
                IBISMessage.getInstance().showError(this, e);
            }
        }
        return "";
    }

    private String getKeyStore() {
        // Same as getTrustStore for the client key store. It relies on savePanel having replaced a
        // null keyStorePassword.
        if (this.clientAuth && this.keyStore != null) {

            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                keyStore.store(os, keyStorePassword.toCharArray());
                return new String(Encoder.encode(os.getInputStream()));
            } catch (Exception e) {
                TRACER.error(e);
                IBISMessage.getInstance().showError(this, e);
            }
        }
        return "";
    }

    @Override
    protected String getLangString(String i18nKey) {
        return this.resourceManager.getString(i18nKey);
    }

    @Override
    protected String getLangString(String i18nKey, Object... params) {
        return this.resourceManager.getMessage(i18nKey, params);
    }
}
