/*
 * Builds a Swing panel for editing a database connection and converts between its widgets and a
 * DBConnectionModel. Presets read from an XML file fill the URL, driver class and user when one is
 * chosen. setModel writes a model into the widgets and keeps it, while getModel builds a fresh
 * model from the widgets plus the SSL, pooling and parameter state. The plugin name picks one of
 * two credential layouts, and ticking the internal log database box disables and blanks the
 * connection fields. Connection tests send the model's properties to the server through the
 * client, either directly or on a worker thread behind a progress dialog.
 */
package com.velnonex.ibis.plugins.db;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJCheckBox;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJRadioButton;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.dialog.WorkerDialog;
import com.velnonex.ibis.configuration.ui.dialog.security.SSLConfigDialog;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.Wizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.DBSSLConnectionData;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.IBISWorkerThread;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.plugins.ChooseAliasPanel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionModel;
import com.velnonex.ibis.plugins.db.core.model.DBConnectionPoolingModel;
import com.velnonex.ibis.plugins.db.dialogs.connectionpool.DBConnectionPoolDialog;
import com.velnonex.ibis.plugins.db.dialogs.specificparams.DBConnectionSpecificParameterDialog;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.Element;

public class DBConnectionPanel extends DialogPanel {

    /**
     * Preset file name, resolved against the install configuration directory in
     * readDBConnectionPresets; its Presets root holds Preset elements read through their name,
     * class, url and user attributes.
     */
    private final static String FILE_DB_CONNECTION_PRESETS =
            "DBConnectionPresets.xml";

    private final static String ATTRIBUTE_NAME_NAME = "name";
    private final static String ATTRIBUTE_NAME_CLASS = "class";
    /**
     * Preset name used when no preset's class matches a model's driver class or when the preset
     * file could not be read.
     */
    public final static String DB_PRESET_CUSTOM = "Custom";
    /**
     * Property-change names: the URL event fires when a preset fills the URL field, the pooling
     * event whenever the pooling checkbox changes, both with a null old value.
     */
    public final static String PROPERTY_NAME_DB_URL = "dbUrl";
    public final static String PROPERTY_NAME_CONNECTION_POOLING =
            "connectionPooling";
    /**
     * These two plugin names switch the panel to the radio-button layout with static login or
     * alias authentication; any other name, including null, gets plain username and password
     * fields.
     */
    public final static String DB_CONNECTOR = "DBConnector";
    public final static String DBO_CONNECTOR = "DBOConnector";
    public final static String COMPLEX_LOOKUP_TABLE = "ComplexLookupTable";

    private final static IBISTracer Tracer =
            IBISTracer.getTracer(DBConnectionPanel.class);

    /**
     * Parsed preset file, loaded lazily by getDBConnectionPresetsDocument; while loading returns
     * null it stays null and is read again on the next call.
     */
    private Document dbConnectionPresetsDocument = null;
    private final JLabel txtDBDriverClassLabel =
            new JLabel(getLangString("DBDriver"));
    private IBISJTextField txtDBUrl = null;
    private IBISJTextField txtDBDriverClass = null;
    /**
     * Created in init for plain plugins or in buildStaticLoginDataPanel for the two connector
     * plugins, so it is set in both layouts; the radio buttons and alias fields below stay null
     * outside the connector layout.
     */
    private IBISJTextField txtDBUsername = null;
    private IBISJPasswordField txtDBPassword = null;

    private IBISJRadioButton requireStaticLoginDataRB;
    private IBISJRadioButton requireAliasAuthenticationRB;
    private IBISJTextField aliasTextbox;
    private BrowsableTextComponent aliasBrowsableTextComponent;
    public final static String  DB_PASSWORD_CONSTANT = "DBPassword";
    public final static String  DB_USERNAME_NOT_SET_ERROR = "DBConnectionPanelErrorDBUsernameNotSet";

    private IBISJComboBox cmbDBConnectionPresets = null;
    private IBISJComboBox cmbOutputEncoding = null;
    private IBISJCheckBox ckbTrimOutput = null;
    private IBISJCheckBox ckbEncoding = null;
    private JCheckBox     ckbUseIsLogDB = null;

    private IBISJButton btnDBConnectionPool = null;
    private IBISJCheckBox ckbConnectionPool = null;

    private SSLConfigDialog configDialog = null;
    /**
     * Set by hideOutputEncoding and hideTrimOutputValues; getModel and the getSelected methods
     * then skip the hidden options.
     */
    private boolean isHideOutputEncoding = false;
    private boolean isHideTrimOutputValues = false;
    /**
     * Set once by setViewMode and handed to the pooling and parameter dialogs each time they open.
     */
    private boolean viewMode = false;

    private DBConnectionPoolDialog  connectionPoolingDialog = null;
    /**
     * Model last passed to setModel; the pooling and parameter dialogs edit it in place, and its
     * presence keeps the connection-specific button enabled. getModel never reads it.
     */
    private DBConnectionModel       dbConnectionModel;

    private DBConnectionSpecificParameterDialog     connectionSpecificParamDialog;
    private IBISJButton     btnConnectionSpecific;
    /**
     * Kept in a field so removeAllPresetsExceptList can detach and reattach it around bulk
     * removals.
     */
    private ItemListener    dbPresetItemListener;
    /**
     * Remote connector settings have no widgets here; they arrive through setModel or the setters
     * and are copied back into the model by getModel.
     */
    private boolean         isRemoteConnector;
    private String          remoteConnectorUrl;
    private String          remoteConnectorTrustStore;
    private String          remoteConnectorKeyStore;
    private String          remoteConnectorTrustStorePassword;
    private String          remoteConnectorKeyStorePassword;
    private String          pluginName;         //nullable
    private static final String USER = "user";
    /**
     * Owner for the pooling, parameter and progress dialogs; null in the one- and two-argument
     * constructors, where the workflow panel owns the pooling and parameter dialogs instead.
     */
    private Component parentComponent;

    //SSL configuration
    private IBISJButton btnSSL;
    /**
     * SSL state edited through showSSLDialog and loaded by setDBServerAuth and setDBClientAuth.
     * The File fields seed the dialog, while getModel writes the path fields, so each side keeps
     * its own copy.
     */
    private boolean isServerAuthentication;
    private File trustStore;
    private String trustStoreFilePath;
    private String trustStorePassword;
    private String serverAuthOption;
    private String trustStoreAlias;
    private boolean isClientAuthentication;
    private File keyStore;
    private String keyStoreFilePath;
    private String keyStorePassword;
    private String keystoreAlias;
    private String clientAuthOption;

    public DBConnectionPanel(String pluginName) {
        this(new PropertyLayout(5, 5), pluginName);
    }

    public DBConnectionPanel(LayoutManager layout, String pluginName) {
        super(layout);
        this.pluginName = pluginName;
        init();
        prepareComponents();
    }

    /**
     * parentComponent is assigned before init because init chooses the owner of the pooling and
     * parameter dialogs from it.
     */
    public DBConnectionPanel(Component parentComponent,
                             LayoutManager layout, String pluginName) {
        super(layout);
        this.pluginName = pluginName;
        this.parentComponent = parentComponent;
        init();
        prepareComponents();
    }

    /**
     * The wizard serves as dialog owner; testConnectionWithDialog later replaces it by its
     * enclosing frame.
     */
    public DBConnectionPanel(Wizard wizard, String pluginName) {
        super(new PropertyLayout(5, 5));
        this.pluginName = pluginName;
        this.parentComponent = wizard;
        init();
        prepareComponents();
    }

    /**
     * Runs after init, when the combo box and its listener exist, and applies the item the combo
     * box reports as selected so the fields start from that preset; an unset name is ignored
     * there.
     */
    private void prepareComponents() {
        fillPresets();
        setSelectedDBConnectionProperties(cmbDBConnectionPresets.getSelectedItemString());
    }

    /**
     * Collects the name of every child of the root, using an empty string where the name attribute
     * is missing, and adds them in natural String order, which is case-sensitive: "Zeta" sorts
     * before "alpha". Without a document the combo box stays empty.
     */
    private void fillPresets() {
        List<String> presetList = new ArrayList<>();
        if (getDBConnectionPresetsDocument() != null) {
            Iterator<Element> i = dbConnectionPresetsDocument.getRootElement().elementIterator();

            while (i.hasNext()) {
                presetList.add(i.next().attributeValue(ATTRIBUTE_NAME_NAME, ""));
            }
        }

        Collections.sort(presetList);

        for (String preset : presetList) {
            cmbDBConnectionPresets.addItem(preset);
        }
    }

    /**
     * Builds a separate group with a test button that calls testConnectionWithMessage; the
     * overridden setEnabled passes the state on to the button, so disabling the group also
     * disables the test.
     */
    public IBISJPanel getConnectionTestPanel() {
        IBISJButton btnConnectionTest = 
                IBISComponentFactory.createButton(getLangString("SystemConnectorConnectionTest")).withName("ConnectionTest");
        btnConnectionTest.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                testConnectionWithMessage();
            }
        });
        DialogGroupPanel panel = new DialogGroupPanel(getLangString("SystemConnectorConnectionTestTitle")) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                btnConnectionTest.setEnabled(enabled);
            }
        };
        panel.add(btnConnectionTest);
        return panel;
    }

    /**
     * Scans presets in document order and returns the name of the first whose class attribute
     * equals the driver class exactly; if two presets share a class, the earlier one wins whatever
     * the sorted order. A matching preset without a name yields Custom.
     */
    private String getDBPresetByDriverClass(String driverClass) {
        if (getDBConnectionPresetsDocument() == null) {
            return DB_PRESET_CUSTOM;
        }


        Element root = dbConnectionPresetsDocument.getRootElement();
        List<Element> presetList = root.elements();

        for (Element preset : presetList) {
            String presetClass = preset.attributeValue(ATTRIBUTE_NAME_CLASS, "");

            if (presetClass.equals(driverClass)) {
                return preset.attributeValue(ATTRIBUTE_NAME_NAME, DB_PRESET_CUSTOM);
            }
        }

        return DB_PRESET_CUSTOM;
    }

    /**
     * Built from the pooling dialog's default property handler, so it carries the pooling defaults
     * rather than anything shown in this panel.
     */
    public DBConnectionModel getDefaultModel() {
        DBConnectionPoolingModel poolModel = this.connectionPoolingDialog.getDefaultModel();
        return new DBConnectionModel(poolModel.getPropertyHandler());
    }

    /**
     * Each call starts from an empty property handler, so only values written here end up in the
     * result. Pooling is always evaluated because isHideConnectionPooling returns false, and the
     * pool settings come from the pooling dialog's model, not from the stored dbConnectionModel.
     */
    public DBConnectionModel getModel() {
        DBConnectionModel model = new DBConnectionModel(new IBISPropertyHandler());

        model.setUseConnectionPooling(false);
        if (!isHideConnectionPooling()) {
            boolean isPoolingSelected = getSelectedConnectionPooling();
            model.setUseConnectionPooling(isPoolingSelected);
            if (isPoolingSelected){
                model.setConnectionPooling(this.connectionPoolingDialog.getModel());
            }
        }
        // Removing first means a hidden trim option leaves no entry instead of a false value; the
        // encoding is handled the same way and is written only when its checkbox is ticked.
        model.removeTrimOuputValue();
        if (!isHideTrimOutputValues()) {
            model.setTrimOutputValue(getSelectedTrimOutput());
        }

        model.removeOutputEncoding();
        if (!isHideOutputEncoding() && ckbEncoding.isSelected()) {
            model.setOutputEncoding(getSelectedEncoding());
        }

        // With the internal log DB ticked the model also carries the internal log database model
        // from DBUtils, while the URL and credentials read below come from the fields that
        // configurePanelForInternalLogDB blanked.
        boolean useISLogDB = isInternalLogDBSelected();
        model.setUseVelnonexISLogDB(useISLogDB);
        if(useISLogDB){
            model.setVelnonexISLogDBModel(DBUtils.getModelInternalISDB());
        }

        model.setDatabaseURL(getSelectedDBUrl());
        model.setDatabaseDriverClass(getSelectedDBDriverClass());
        model.setDatabaseUsername(getSelectedDBUsername());
        model.setDatabasePassword(getSelectedDBPassword());
        setServerAndClientAuthenticationDetails(model);
        // Alias data only exists in the connector layout; for other plugins aliasTextbox is null
        // and these calls are skipped.
        if (DB_CONNECTOR.equals(pluginName) || DBO_CONNECTOR.equals(pluginName)) {
            model.setIsAliasSelected(requireAliasAuthenticationRB.isSelected());
            model.setAlias(getSelectedAlias());
        }

        // Connection-specific parameters are cleared first and written back only when the
        // parameter dialog holds at least one entry, so an empty map leaves none in the model.
        model.removeConnectionSpecificParameter();

        boolean useRemoteConnector = useRemoteConnector();
        model.setUseRemoteConnector(useRemoteConnector);
        updateRemoteConnectorProperties(model, useRemoteConnector);

        if (!isHideConnectionSpecific()) {
            Map<String, String> map = connectionSpecificParamDialog.getValueMap();

            if (!map.isEmpty()) {
                model.setConnectionSpecificParameters(map);
            }
        }
        return model;
    }

    /**
     * Server settings are written before client settings; each half fills or clears its own part
     * of the model independently.
     */
    private void setServerAndClientAuthenticationDetails(DBConnectionModel model) {
        serverAuthenticationProperties(model);
        clientAuthenticationProperties(model);
    }

    /**
     * Three cases: server auth with a truststore path and no alias writes the file-based settings;
     * server auth with an alias writes the alias settings even when a path is also set; anything
     * else switches server auth off and blanks store, password and alias. Example: path
     * "/conf/ts.jks" with alias "" takes the first case, the same path with alias "db" the second.
     */
    private void serverAuthenticationProperties(DBConnectionModel model) {
        if (isServerAuthentication && StringUtil.isSet(trustStoreFilePath) && StringUtil.isNotSet(trustStoreAlias)) {
            // A null password is not written, so the model then gets no truststore password from
            // this branch.
            if (trustStorePassword != null) {
                model.setTrustStorePassword(trustStorePassword.toCharArray());
            }
            try {
                model.setAuthServer(isServerAuthentication);
                model.setTrustStore(trustStoreFilePath);
                model.setServerAuthOption(serverAuthOption);
            }catch (Throwable t){
                Tracer.error(t);
                IBISMessage.getInstance().showError(this, t);
            }
        } else if (isServerAuthentication && StringUtil.isSet(trustStoreAlias)){
            model.setAuthServer(isServerAuthentication);
            model.setTruststoreAlias(trustStoreAlias);
            model.setServerAuthOption(serverAuthOption);
        } else {
            model.setAuthServer(false);
            model.setTrustStore("");
            model.setTrustStorePassword("".toCharArray());
            model.setTruststoreAlias("");
        }
    }

    /**
     * Mirrors the server case for the keystore: file without alias, alias, or everything switched
     * off and blanked.
     */
    private void clientAuthenticationProperties(DBConnectionModel model) {
        if( isClientAuthentication && StringUtil.isSet(keyStoreFilePath) && StringUtil.isNotSet(keystoreAlias)) {
            if (keyStorePassword != null) {
                model.setKeyStorePassword(keyStorePassword.toCharArray());
            }
            try {
                model.setAuthClient(isClientAuthentication);
                model.setKeyStore(keyStoreFilePath);
                model.setClientAuthOption(clientAuthOption);
            }catch (Throwable t){
                Tracer.error(t);
                IBISMessage.getInstance().showError(this, t);
            }
        } else if (isClientAuthentication && StringUtil.isSet(keystoreAlias)) {
            model.setAuthClient(isClientAuthentication);
            model.setKeystoreAlias(keystoreAlias);
            model.setClientAuthOption(clientAuthOption);
        } else {
            model.setAuthClient(false);
            model.setKeyStore("");
            model.setKeyStorePassword("".toCharArray());
            model.setKeystoreAlias("");
        }
    }

    private void updateRemoteConnectorProperties(DBConnectionModel model, boolean useRemoteConnector) {
        if (useRemoteConnector) {
            model.setRemoteConnectorUrl(getRemoteConnectorUrl());
            if (getRemoteConnectorUrl().contains("https")) {
                if (StringUtil.isSet(getRemoteConnectorTrustStore())) {
                    model.setPropertyKeyRemoteConnectorTrustStore(getRemoteConnectorTrustStore());
                    model.setPropertyKeyRemoteConnectorTrustStorePassword(getRemoteConnectorTrustStorePassword().toCharArray());
                }
                if (StringUtil.isSet(getRemoteConnectorKeyStore())) {
                    model.setPropertyKeyRemoteConnectorKeyStore(getRemoteConnectorKeyStore());
                    model.setPropertyKeyRemoteConnectorKeyStorePassword(getRemoteConnectorKeyStorePassword().toCharArray());
                }
            }
        }
    }


    /**
     * Returns false while the checkbox does not exist yet, since init attaches the preset listener
     * before creating it.
     */
    private boolean isInternalLogDBSelected() {
        if(ckbUseIsLogDB == null) {
            return false;
        }
        return ckbUseIsLogDB.isSelected();
    }

    /**
     * URL, driver class and username are trimmed, so whitespace-only input counts as empty in the
     * checks; password and alias are returned as typed.
     */
    public String getSelectedDBDriverClass() {
        return txtDBDriverClass.getText().trim();
    }

    public boolean getSelectedConnectionPooling() {
        return ckbConnectionPool.isSelected();
    }

    public char[] getSelectedDBPassword() {
        return txtDBPassword.getPassword();
    }

    public String getSelectedDBUrl() {
        return txtDBUrl.getText().trim();
    }

    public String getSelectedDBUsername() {
        return txtDBUsername.getText().trim();
    }

    /**
     * Only usable in the connector layout, where aliasTextbox exists.
     */
    public char[] getSelectedAlias() {
        return aliasTextbox.getText().toCharArray();
    }

    /**
     * A hidden option reports an empty encoding or a false trim flag, whatever the widgets hold.
     */
    public String getSelectedEncoding() {
        if (isHideOutputEncoding()) {
            return "";
        }

        return cmbOutputEncoding.getSelectedItemString();
    }

    public boolean getSelectedTrimOutput() {
        if (isHideTrimOutputValues()) {
            return false;
        }

        return ckbTrimOutput.isSelected();
    }

    /**
     * Unticking first also disables the encoding combo box through the checkbox listener, and the
     * flag makes getModel skip the encoding.
     */
    public void hideOutputEncoding(boolean hide) {
        ckbEncoding.setSelected(false);
        ckbEncoding.setVisible(!hide);
        cmbOutputEncoding.setVisible(!hide);
        isHideOutputEncoding = hide;
    }

    public void hideTrimOutputValues(boolean hide) {
        ckbTrimOutput.setSelected(false);
        ckbTrimOutput.setVisible(!hide);
        isHideTrimOutputValues = hide;
    }




    /**
     * Builds every widget and listener and lays them out as rows of one group; constructors call
     * it before prepareComponents, and it reads pluginName and parentComponent, which must already
     * be set.
     */
    private void init() {


        //db connector presets
        IBISJPanel urlRowPanel = new IBISJPanel(new BorderLayout(5, 5));

        cmbDBConnectionPresets = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("DBConnectionPresets");
        // Only SELECTED events reapply a preset, so the DESELECTED event for the previous item
        // does nothing.
        dbPresetItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setSelectedDBConnectionProperties(cmbDBConnectionPresets.getSelectedItemString());
                }
            }
        };

        cmbDBConnectionPresets.addItemListener(dbPresetItemListener);


        /////////////////////////////////////////////////////////////
        //VELNONEX LOG DB
        ckbUseIsLogDB = new IBISJCheckBox();
        ckbUseIsLogDB.setName("chkUserLogsDb");
        ckbUseIsLogDB.setText(getLangString("DBConnectorUseISLogDB"));
        // Toggling the log DB either disables and blanks the connection fields or reenables them
        // and reapplies the currently selected preset, which overwrites URL and driver class.
        ckbUseIsLogDB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if(isInternalLogDBSelected()){
                    configurePanelForInternalLogDB();
                } else {
                    configurePanelForOtherDB(getSelectedDBPreset());
                }
            }
        });


        /////////////////////////////////////////////////////////////
        //DBURL
        this.txtDBUrl = IBISComponentFactory.createTextField("").withName("DBUrl");
        txtDBUrl.setName("dbURL");
        txtDBUrl.setHint(getLangString("HintDBConnectorMissingUrl"));
        txtDBUrl.setMandatory(true);
        btnSSL = IBISComponentFactory.createButton(getLangString("ConnectionManagerSSLConfiguration")).withName("SSL");
        btnSSL.setToolTipText(BasePanel.getLangString("DBSSLConnectionQuestion"));
        btnSSL.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showSSLDialog();
            }
        });
        btnSSL.setMargin(new Insets(0, 4, 0, 4));
        urlRowPanel.add(this.txtDBUrl, BorderLayout.CENTER);
        urlRowPanel.add(btnSSL, BorderLayout.EAST);

        // driver class
        this.txtDBDriverClass = IBISComponentFactory.createTextField("").withName("DBDriverClass");
        txtDBDriverClass.setName("driverClass");
        txtDBDriverClass.setHint(getLangString("HintDBConnectorMissingDriverClass"));
        txtDBDriverClass.setMandatory(true);
        IBISJPanel staticLoginDataContainerPanel = new IBISJPanel(new BorderLayout());
        IBISJPanel aliasAuthenticationContainerPanel = new IBISJPanel(new BorderLayout());
        //username & password
        if (!(DB_CONNECTOR.equals(pluginName)) && !(DBO_CONNECTOR.equals(pluginName))) {
            txtDBUsername = IBISComponentFactory.createTextField("").withName("DBUsername");
            txtDBUsername.setName("user");
            txtDBUsername.setHint(getLangString("HintUserNameNotSet"));
            txtDBUsername.setMandatory(true);

            txtDBPassword = IBISComponentFactory.createPasswordField("").withName("DBPassword");
            txtDBPassword.setName("Password");
            txtDBPassword.setDefaultHint();
        } else {
            ButtonGroup radioButtonGroup = new ButtonGroup();

            requireStaticLoginDataRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseStaticLogin")).withName("RequireStaticLoginData");
            requireAliasAuthenticationRB = IBISComponentFactory.createRadioButton(BasePanel.getLangString("UseAlias")).withName("RequireAliasAuthentication");

            radioButtonGroup.add(requireStaticLoginDataRB);
            radioButtonGroup.add(requireAliasAuthenticationRB);

            // Selecting the static login button before the listeners are attached keeps the
            // listener from running while aliasTextbox is still unassigned; it is only created
            // further down in buildAliasAuthenticationPanel.
            requireStaticLoginDataRB.setSelected(true);
            requireStaticLoginDataRB.setEnabled(true);
            requireAliasAuthenticationRB.setEnabled(true);

            // Alias mode disables username and password, drops the mandatory flag on the username
            // and enables the alias field and its browse button; static mode does the reverse.
            ItemListener radioButtonListener = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    txtDBUsername.setEnabled(!requireAliasAuthenticationRB.isSelected());
                    txtDBPassword.setEnabled(!requireAliasAuthenticationRB.isSelected());
                    txtDBUsername.setMandatory(!requireAliasAuthenticationRB.isSelected());
                    aliasTextbox.setEnabled(requireAliasAuthenticationRB.isSelected());
                    aliasBrowsableTextComponent.getBrowseButton().setEnabled(requireAliasAuthenticationRB.isSelected());
                }
            };

            requireStaticLoginDataRB.addItemListener(radioButtonListener);
            requireAliasAuthenticationRB.addItemListener(radioButtonListener);

            staticLoginDataContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            staticLoginDataContainerPanel.add(buildStaticLoginDataPanel(), BorderLayout.CENTER);

            aliasAuthenticationContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            aliasAuthenticationContainerPanel.add(buildAliasAuthenticationPanel(), BorderLayout.CENTER);
        }

        // encoding
        this.cmbOutputEncoding = (IBISJComboBox) IBISComponentFactory.createEncodingComboBox().withName("OutputEncoding");
        // Starts disabled and then follows the encoding checkbox through the listener below.
        this.cmbOutputEncoding.setEnabled(false);

        this.ckbEncoding = IBISComponentFactory.createCheckBox(getLangString("DBOutEncoding")).withName("Encoding");
        this.ckbEncoding.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                cmbOutputEncoding.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        this.ckbTrimOutput = IBISComponentFactory.createCheckBox(getLangString("DBOutTrim")).withName("TrimOutput");

        // connection pool
        this.ckbConnectionPool = IBISComponentFactory.createCheckBox(getLangString("DBConnectorIsPooling")).withName("ConnectionPool");
        // Ticking pooling enables the pool settings button and disables the SSL button, unticking
        // does the reverse; the new state is also broadcast as a property change.
        this.ckbConnectionPool.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                setConnectionPoolButtonEnabled(ckbConnectionPool.isSelected());
                setSSLButtonDisabled(!ckbConnectionPool.isSelected());
                firePropertyChange(PROPERTY_NAME_CONNECTION_POOLING, null, Boolean.valueOf(ckbConnectionPool.isSelected()));
            }
        });

        this.btnDBConnectionPool = IBISComponentFactory.createButton(getLangString("EditSettings")).withName("EditPool");
        this.btnDBConnectionPool.setToolTipText(getLangString("DBConnectionPoolingDialogTitle"));
        this.btnDBConnectionPool.setMargin(new Insets(0, 2, 0, 2));
        this.btnDBConnectionPool.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDBPoolingDialog();
            }
        });
        // Initial state: pooling is unticked, so the pool button starts disabled and the SSL
        // button enabled.
        setConnectionPoolButtonEnabled(false);

        // layout:
        IBISJPanel panelDBConnectionPool = new IBISJPanel();
        panelDBConnectionPool.setLayout(new BoxLayout(panelDBConnectionPool, BoxLayout.X_AXIS));
        panelDBConnectionPool.add(this.ckbConnectionPool);
        panelDBConnectionPool.add(this.btnDBConnectionPool);
        panelDBConnectionPool.add(Box.createRigidArea(new Dimension(5, 0)));

        // The dialogs are created once and reused; their owner is the given parent component or,
        // without one, the workflow panel.
        if(parentComponent != null){
            this.connectionPoolingDialog = new DBConnectionPoolDialog(parentComponent);
            this.connectionSpecificParamDialog = new DBConnectionSpecificParameterDialog(parentComponent);
        } else {
            this.connectionPoolingDialog = new DBConnectionPoolDialog(BasePanel.getWorkflowPanel());
            this.connectionSpecificParamDialog = new DBConnectionSpecificParameterDialog(BasePanel.getWorkflowPanel());
        }

        IBISJPanel panelConnectionSpecific = new IBISJPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        this.btnConnectionSpecific = IBISComponentFactory.createButton(getLangString("DBConnectionSpecific") + "...").withName("DBConnectionSpecific");
        this.btnConnectionSpecific.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showDBConnectionSpecificParamDialog();
            }
        });

        panelConnectionSpecific.add(this.btnConnectionSpecific);

        DialogGroupPanel connSettingsPanel = new DialogGroupPanel(getLangString("LookupMappingTableDBConnection"));

        connSettingsPanel.addAsRow("DBConnectorPresets", this.cmbDBConnectionPresets);
        connSettingsPanel.addAsRow("DBURL", urlRowPanel);

        connSettingsPanel.addAsRow(this.txtDBDriverClassLabel, txtDBDriverClass);
        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            connSettingsPanel.addAsRow(this.requireStaticLoginDataRB);
            connSettingsPanel.addAsRow(staticLoginDataContainerPanel);
            connSettingsPanel.addAsRow(this.requireAliasAuthenticationRB);
            connSettingsPanel.addAsRow(aliasAuthenticationContainerPanel);
        } else {
            connSettingsPanel.addAsRow(this.txtDBUsername);
            connSettingsPanel.addAsRow(this.txtDBPassword);
        }

        connSettingsPanel.addAsRow(ckbTrimOutput);
        connSettingsPanel.addAsRow(this.ckbEncoding, this.cmbOutputEncoding);
        connSettingsPanel.addAsRow(panelDBConnectionPool);
        connSettingsPanel.addAsRow(ckbUseIsLogDB);
        connSettingsPanel.addAsRow(panelConnectionSpecific);

        this.addAsRow(connSettingsPanel);
    }

    /**
     * Seeds the SSL dialog from the current fields and, unless it is canceled, copies the result
     * back once setVisible returns. Flags and passwords are always taken over, while stores,
     * aliases and options change only for an SSLConnectionData result and only on the side whose
     * authentication is switched on.
     */
    private void showSSLDialog() {
        Tracer.debug("perform SSL config");
        DBSSLConnectionData connectionData = new DBSSLConnectionData();
        connectionData.setServerAuth(isServerAuthentication);
        connectionData.setTrustStoreFile(trustStore);
        connectionData.setServerTrustStorePassword(trustStorePassword);
        connectionData.setTrustStoreAlias(trustStoreAlias);
        connectionData.setServerAliasOption(serverAuthOption);
        connectionData.setClientAuth(isClientAuthentication);
        connectionData.setClientKeyStoreFile(keyStore);
        connectionData.setClientKeyStorePassword(keyStorePassword);
        connectionData.setKeyStoreAlias(keystoreAlias);
        connectionData.setClientAliasOption(clientAuthOption);

        configDialog = SSLConfigDialog.buildDialog(this, connectionData, true);
        configDialog.setVisible(true);

        if (!configDialog.isCanceled()) {
            ConnectionData newConnectionData = configDialog.getConnectionData();
            isServerAuthentication = newConnectionData.isServerAuth();
            isClientAuthentication = newConnectionData.isClientAuth();

            trustStorePassword = newConnectionData.getServerTrustStorePassword();
            keyStorePassword = newConnectionData.getClientKeyStorePassword();
            if (newConnectionData instanceof SSLConnectionData) {
                if (isServerAuthentication) {
                    trustStore = newConnectionData.getServerTrustStoreFile();
                    // Without a file the earlier truststore path stays in place; the keystore
                    // below is handled the same way.
                    if (trustStore != null) {trustStoreFilePath = trustStore.getAbsolutePath();}
                    trustStoreAlias = ((SSLConnectionData) newConnectionData).getTrustStoreAlias();
                    serverAuthOption = newConnectionData.getServerAliasOption();
                }
                if (isClientAuthentication) {
                    keyStore = newConnectionData.getClientKeyStoreFile();
                    if (keyStore != null) {keyStoreFilePath = keyStore.getAbsolutePath();}
                    keystoreAlias = ((SSLConnectionData) newConnectionData).getKeyStoreAlias();
                    clientAuthOption = newConnectionData.getClientAliasOption();
                }
            }
        }
    }

    /**
     * Keeps the alias text box and browse component of the alias panel so the radio listener,
     * validation and setModel can reach them.
     */
    private IBISJPanel buildAliasAuthenticationPanel() {
        ChooseAliasPanel aliasAuthenticationPanel = new ChooseAliasPanel();
        this.aliasTextbox = aliasAuthenticationPanel.getAliasTextBox();
        aliasTextbox.setName("Alias");
        this.aliasBrowsableTextComponent = aliasAuthenticationPanel.getAliasSelection();
        aliasBrowsableTextComponent.setName("IsAliasSelected");
        return aliasAuthenticationPanel;
    }

    /**
     * Creates the username and password fields for the connector layout; the same fields then
     * serve getModel, setModel and validation as in the plain layout.
     */
    private JPanel buildStaticLoginDataPanel() {
        DialogPanel staticLoginDataPanel = new DialogPanel();
        this.txtDBUsername = IBISComponentFactory.createTextField("").withName("DBUsername");
        txtDBUsername.setName("user");
        txtDBUsername.setHint(getLangString("HintUserNameNotSet"));
        txtDBUsername.setMandatory(true);

        this.txtDBPassword = IBISComponentFactory.createPasswordField("").withName("DBPassword");
        txtDBPassword.setName("Password");
        txtDBPassword.setDefaultHint();
        staticLoginDataPanel.addAsRow("DBUser", this.txtDBUsername);
        staticLoginDataPanel.addAsRow("DBPassword", this.txtDBPassword);

        return staticLoginDataPanel;
    }


    /**
     * Both always return false, and getModel consults them, so pooling and connection-specific
     * parameters are always read into the model.
     */
    public boolean isHideConnectionPooling() {
        return false;
    }


    public boolean isHideOutputEncoding() {
        return isHideOutputEncoding;
    }


    public boolean isHideTrimOutputValues() {
        return isHideTrimOutputValues;
    }

    public boolean isHideConnectionSpecific() {
        return false;
    }

    /**
     * Marks the panel read-only for the dialogs; the pool button is enabled only when pooling is
     * ticked, and the parameter button is enabled so the settings can still be opened.
     */
    public void setViewMode() {
        this.viewMode = true;

        if (ckbConnectionPool.isSelected()) {
            setConnectionPoolButtonEnabled(this.viewMode);
        }

        setConnectionSpecificButtonEnabled(this.viewMode);

        if (configDialog != null) {
            configDialog.setReadOnly();
        }
    }


    /**
     * Always disabled in log DB mode; otherwise enabled when asked or whenever a model is stored,
     * so passing false still leaves it enabled after setModel received a model.
     */
    private void setConnectionSpecificButtonEnabled(boolean enabled) {
        if (isInternalLogDBSelected()) {
            btnConnectionSpecific.setEnabled(false);
        } else {
            boolean enable = enabled || dbConnectionModel != null;
            btnConnectionSpecific.setEnabled(enable);
        }
    }


    /**
     * The pool button needs both the flag and a ticked pooling box and stays off in log DB mode;
     * the SSL button is then set opposite to the pooling box, independent of the flag.
     */
    void setConnectionPoolButtonEnabled(boolean enabled) {
        if (isInternalLogDBSelected()) {
            this.btnDBConnectionPool.setEnabled(false);
        } else {
            btnDBConnectionPool.setEnabled(enabled && ckbConnectionPool.isSelected());
        }

        if(ckbConnectionPool.isSelected()){
            //disable ssl config button
            setSSLButtonDisabled(false);
        } else {
            setSSLButtonDisabled(true);
        }
    }

    /**
     * Passes its argument straight to setEnabled, so true enables the SSL button.
     */
    void setSSLButtonDisabled(boolean enabled){
        btnSSL.setEnabled(enabled);
    }



    /**
     * Log DB mode forces the connection fields off whatever is requested.
     */
    public void setConnectionPropertyFieldsEnabled(boolean enabled) {
        if (isInternalLogDBSelected()) {
            setConnectionPropertyFields(false);
        } else {
            setConnectionPropertyFields(enabled);
        }
    }


    /**
     * Mandatory markers follow the enabled state so disabled fields are not flagged as missing; in
     * the connector layout the username is mandatory only with static login selected.
     */
    private void setConnectionPropertyFields(boolean enabled) {
        ComponentUtils.setEnableComponent(txtDBUrl, enabled);
        txtDBUrl.setMandatory(enabled);
        ComponentUtils.setEnableComponent(btnSSL, enabled);
        ComponentUtils.setEnableComponent(txtDBDriverClass, enabled);
        txtDBDriverClass.setMandatory(enabled);
        ComponentUtils.setEnableComponent(txtDBUsername, enabled);
        ComponentUtils.setEnableComponent(txtDBPassword, enabled);
        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            txtDBUsername.setMandatory(enabled && requireStaticLoginDataRB.isSelected());
            ComponentUtils.setEnableComponents(aliasTextbox, enabled);
            ComponentUtils.setEnableComponents(aliasBrowsableTextComponent, enabled);
            ComponentUtils.setEnableComponents(requireAliasAuthenticationRB, enabled);
            ComponentUtils.setEnableComponents(requireStaticLoginDataRB, enabled);
        } else {
            txtDBUsername.setMandatory(enabled);
        }
    }


    /**
     * The stored model is pushed into the pooling dialog before the box is ticked; ticking fires
     * the pooling listener, and the last call sets the pool and SSL buttons from the new box
     * state.
     */
    public void setDBConnectionPooling(boolean connectionPooling) {
        this.connectionPoolingDialog.setModel(dbConnectionModel);
        ckbConnectionPool.setSelected(connectionPooling);
        setConnectionPoolButtonEnabled(true);
    }


    /**
     * Loads the parameters into the dialog; with a model stored, the button ends up enabled.
     */
    public void setDBConnectionSpecific(Map<String, String> connectionSpecificParameters) {
        this.connectionSpecificParamDialog.setModel(connectionSpecificParameters);
        setConnectionSpecificButtonEnabled(true);
    }


    /**
     * The setters for driver class, password, URL, username and alias ignore null, so a null model
     * value keeps what the field already shows, such as a value filled in by a preset.
     */
    public void setDBDriverClass(String databaseDriverClass) {
        if (databaseDriverClass == null) {
            return;
        }

        txtDBDriverClass.setText(databaseDriverClass);
    }


    /**
     * A set encoding ticks the box, which enables the combo box through its listener, then selects
     * the encoding; an empty or null one unticks the box.
     */
    public void setDBEncoding(String encoding) {
        if (StringUtil.isSet(encoding)) {
            ckbEncoding.setSelected(true);
            cmbOutputEncoding.setSelectedItem(encoding);
        } else {
            ckbEncoding.setSelected(false);
        }
    }


    public void setDBPassword(String dbPassword) {
        if (dbPassword == null) {
            return;
        }

        txtDBPassword.setText(dbPassword);
    }


    /**
     * When the name cannot be selected and nothing ends up selected, the first preset is chosen
     * instead; any change of selection fires the preset listener, which fills the fields.
     */
    public void setDBPreset(String dbPreset) {
        cmbDBConnectionPresets.setSelectedItem(dbPreset);
        if (cmbDBConnectionPresets.getSelectedIndex() == -1) {
            setDBPresetIndex(0);
        }
    }

    /**
     * Ignores negative indexes, indexes greater than the item count, and calls on an empty combo
     * box.
     */
    public void setDBPresetIndex(int dbPresetIndex) {
        if (dbPresetIndex < 0 || dbPresetIndex > cmbDBConnectionPresets.getItemCount() || cmbDBConnectionPresets.getItemCount() == 0) {
            return;
        }
        cmbDBConnectionPresets.setSelectedIndex(dbPresetIndex);
    }


    public void setDBTrimOutput(boolean trimOutput) {
        ckbTrimOutput.setSelected(trimOutput);
    }


    public void setDBUrl(String databaseURL) {
        if (databaseURL == null) {
            return;
        }

        txtDBUrl.setText(databaseURL);
    }


    public void setDBUsername(String dbUsername) {
        if (dbUsername == null) {
            return;
        }

        txtDBUsername.setText(dbUsername);
    }

    public void setAlias(final String alias) {
        if (alias == null) {
            return;
        }
        aliasTextbox.setText(alias);
    }


    /**
     * The property fields are enabled after the presets and respect log DB mode, and the encoding
     * combo box and pool button are enabled only when their checkboxes are both ticked and
     * enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setConnectionPresetsEnabled(enabled);

        setConnectionPropertyFieldsEnabled(enabled);
        ckbTrimOutput.setEnabled(enabled);
        ckbEncoding.setEnabled(enabled);
        cmbOutputEncoding.setEnabled(ckbEncoding.isSelected() && ckbEncoding.isEnabled());

        ckbConnectionPool.setEnabled(enabled);
        btnDBConnectionPool.setEnabled(ckbConnectionPool.isSelected() && ckbConnectionPool.isEnabled());
    }

    /**
     * A model without server auth switches server auth off and leaves the other SSL fields
     * untouched. A getter failure is
     * shown as a warning; the flag and any fields assigned before it keep their new values.
     */
    public void setDBServerAuth(DBConnectionModel model) {
        if (!model.getAuthServer()){
            isServerAuthentication = false;
            return;
        }
        try {
            isServerAuthentication = true;
            trustStoreFilePath = model.getTrustStore();
            trustStorePassword = model.getTrustStorePassword();
            trustStoreAlias = model.getTruststoreAlias();
            serverAuthOption = model.getServerAuthOption();
        }catch (Throwable t){
            Tracer.error(t);
            IBISMessage.getInstance().showWarning(this, t);
        }
    }

    /**
     * A model without client auth switches client auth off and leaves the other SSL fields
     * untouched. A getter failure is
     * shown as a warning; the flag and any fields assigned before it keep their new values.
     */
    public void setDBClientAuth(DBConnectionModel model) {
        if (!model.getAuthClient()){
            isClientAuthentication = false;
            return;
        }
        try {
            isClientAuthentication = true;
            keyStoreFilePath = model.getKeyStore();
            keyStorePassword = model.getKeyStorePassword();
            keystoreAlias = model.getKeystoreAlias();
            clientAuthOption = model.getClientAuthOption();
        }catch (Throwable t){
            Tracer.error(t);
            IBISMessage.getInstance().showWarning(this, t);
        }
    }

    /**
     * With null only the button states are refreshed, and the connection-specific button stays
     * enabled if an earlier model was stored. Otherwise the preset derived from the driver class
     * is selected first, so the preset listener fills URL, driver class and an empty username
     * before the model's own values overwrite them; null model values leave the preset's values in
     * place.
     */
    public void setModel(DBConnectionModel model) {
        if (model == null) {
            setConnectionPoolButtonEnabled(false);
            setConnectionSpecificButtonEnabled(false);
            return;
        }

        //always store the incoming model!!
        this.dbConnectionModel = model;

        // Example: a driver class equal to a preset's class attribute selects that preset; an
        // empty driver class or no match selects Custom.
        String dbPreset = DBConnectionPanel.DB_PRESET_CUSTOM;
        String driverClass = model.getDatabaseDriverClass();
        if (StringUtil.isSet(driverClass)) {
            dbPreset = getDBPresetByDriverClass(driverClass);
        }

        // Unticking the log-DB box reapplies the selected preset, so that happens before the
        // preset and the model's own values are written.
        if (!model.getUseVelnonexISLogDB()) {
            setUseVelnonexLogsDb(false);
        }
        setDBPreset(dbPreset);
        setDBUrl(model.getDatabaseURL());
        setDBDriverClass(model.getDatabaseDriverClass());
        setDBServerAuth(model);
        setDBClientAuth(model);
        // In the connector layout the radio buttons follow the model's alias flag; selecting them
        // fires the radio listener, which sets the enabled states, after which the alias text is
        // made read-only or the alias widgets disabled.
        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            if (model.isAliasSelected()) {
                txtDBUsername.setEnabled(false);
                txtDBPassword.setEnabled(false);
                requireAliasAuthenticationRB.setSelected(true);
                requireStaticLoginDataRB.setSelected(false);
                setAlias(model.getAlias());
                aliasTextbox.setEditable(false);
            } else {
                requireAliasAuthenticationRB.setSelected(false);
                requireStaticLoginDataRB.setSelected(true);
                setDBUsername(model.getDatabaseUsername());
                setDBPassword(model.getDatabasePassword());
                aliasTextbox.setEnabled(false);
                aliasBrowsableTextComponent.setEnabled(false);
            }

        } else {
            setDBUsername(model.getDatabaseUsername());
            setDBPassword(model.getDatabasePassword());
        }

        setDBTrimOutput(model.getTrimOutputValue());
        setDBEncoding(model.getOutputEncoding());
        // Pooling is restored only after the preset was applied, because applying a preset unticks
        // the pooling box.
        setDBConnectionPooling(model.getUseConnectionPooling());
        setDBConnectionSpecific(model.getConnectionSpecificParameters());
        // Set after all other values: ticking the log DB box here fires its listener, which
        // disables and blanks the connection fields just filled.
        setUseVelnonexLogsDb(model.getUseVelnonexISLogDB());
        boolean  isRemoteConnector = model.getUseRemoteConnector();
        setRemoteConnector(isRemoteConnector);
        setRemoteConnectorProperties(model, isRemoteConnector);
    }

    private void setRemoteConnectorProperties(DBConnectionModel model, boolean isRemoteConnector) {
        if (isRemoteConnector) {
            setRemoteConnectorUrl(model.getRemoteConnectorUrl());
            if (model.getRemoteConnectorUrl().startsWith("https")) {
                if (StringUtil.isSet(model.getPropertyKeyRemoteConnectorTrustStore())) {
                    setRemoteConnectorTrustStore(model.getPropertyKeyRemoteConnectorTrustStore());
                    setRemoteConnectorTrustStorePassword(model.getPropertyKeyRemoteConnectorTrustStorePassword());
                }
                if (StringUtil.isSet(model.getPropertyKeyRemoteConnectorKeyStore())) {
                    setRemoteConnectorKeyStore(model.getPropertyKeyRemoteConnectorKeyStore());
                    setRemoteConnectorKeyStorePassword(model.getPropertyKeyRemoteConnectorKeyStorePassword());
                }
            }
        }
    }

    /**
     * Unset preset names are ignored; otherwise log DB mode takes precedence over the preset.
     */
    public void setSelectedDBConnectionProperties(String selectedDBConnectionPreset) {

        if (StringUtil.isNotSet(selectedDBConnectionPreset)) {
            return;
        }

        if(isInternalLogDBSelected()){
            configurePanelForInternalLogDB();
        } else {
            configurePanelForOtherDB(selectedDBConnectionPreset);
        }

    }

    /**
     * Reenables the controls, unticks pooling, then copies url, class and, when the username field
     * is empty, user from the matching Preset element. A name not found in the document leaves the
     * fields unchanged. Finally the pooling dialog gets a validation query for the resulting
     * driver class unless one was user-defined for it.
     */
    private void configurePanelForOtherDB(String selectedDBConnectionPreset) {
        setConnectionPropertyFieldsEnabled(true);
        this.ckbConnectionPool.setSelected(false);
        this.ckbConnectionPool.setEnabled(true);
        this.setConnectionPoolButtonEnabled(true);
        this.setConnectionSpecificButtonEnabled(true);
        this.setConnectionPresetsEnabled(true);
        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            requireAliasAuthenticationRB.setEnabled(true);
            requireStaticLoginDataRB.setEnabled(true);
        }


        if (getDBConnectionPresetsDocument() != null) {
            Element element = (Element) dbConnectionPresetsDocument.selectSingleNode("/Presets/Preset[@name='" + selectedDBConnectionPreset + "']");

            if (element != null) {
                String dbUrl = element.attributeValue("url", "");
                txtDBUrl.setText(dbUrl);
                // With a null old value the event is delivered even when the URL did not change.
                firePropertyChange(PROPERTY_NAME_DB_URL, null, dbUrl);
                setDBDriverClass(element.attributeValue(ATTRIBUTE_NAME_CLASS, ""));

                if (StringUtil.isNotSet(getSelectedDBUsername())) {
                    setDBUsername(element.attributeValue(USER, ""));
                }
            }
        }

        String driverClass = getSelectedDBDriverClass();
        if(!this.connectionPoolingDialog.hasUserDefinedQuery(driverClass)){
            this.connectionPoolingDialog.setValidationQuery(driverClass);
        }
    }

    /**
     * Disables every connection control, blanks URL, driver class, username and password, and
     * resets the SSL state to off with empty strings and null files; trustStoreFilePath and
     * keyStoreFilePath keep their values.
     */
    private void configurePanelForInternalLogDB() {
        setConnectionPropertyFieldsEnabled(false);
        this.ckbConnectionPool.setSelected(false);
        this.ckbConnectionPool.setEnabled(false);
        this.setConnectionPoolButtonEnabled(false);
        this.setConnectionSpecificButtonEnabled(false);
        this.setConnectionPresetsEnabled(false);

        setDBDriverClass("");
        setDBPassword("");
        setDBUrl("");
        setDBUsername("");

        isServerAuthentication = false;
        trustStore = null;
        trustStorePassword = "";
        trustStoreAlias = "";
        serverAuthOption = "";
        isClientAuthentication = false;
        keyStore = null;
        keyStorePassword = "";
        keystoreAlias = "";
        clientAuthOption = "";

        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            setAlias("");
            requireAliasAuthenticationRB.setEnabled(false);
            requireStaticLoginDataRB.setEnabled(false);
        }
    }

    private Document getDBConnectionPresetsDocument() {
        if (dbConnectionPresetsDocument == null) {
            dbConnectionPresetsDocument = readDBConnectionPresets();
        }
        return dbConnectionPresetsDocument;
    }

    Document readDBConnectionPresets() {
        File presetFile = new File(
                WorkSpace.getDirectoryInstallConf(), FILE_DB_CONNECTION_PRESETS);

         return XmlUtilUI.getDocumentUI(presetFile.getAbsolutePath(), this);
    }

    /**
     * Requires a stored model and otherwise only shows an information message. On accept the
     * dialog's model replaces the pooling settings of the stored model; on cancel the stored model
     * is untouched.
     */
    void showDBPoolingDialog() {
        if (this.dbConnectionModel == null) {
            IBISMessage.getInstance().showInformation(this,getLangString("DBConnectionSpecific.Info.NoConnectionSettings"));
            return;
        }
        this.connectionPoolingDialog.setModel(this.dbConnectionModel);
        this.connectionPoolingDialog.setViewMode(this.viewMode);
        this.connectionPoolingDialog.pack();
        this.connectionPoolingDialog.pack();
        this.connectionPoolingDialog.setLocationRelativeToOwner();
        this.connectionPoolingDialog.setVisible(true);

        if (this.connectionPoolingDialog.isCanceled()) {
            return;
        }

        this.dbConnectionModel.setConnectionPooling(this.connectionPoolingDialog.getModel());
    }


    /**
     * Same flow as the pooling dialog, applied to the connection-specific parameters of the stored
     * model.
     */
    void showDBConnectionSpecificParamDialog() {
        if (this.dbConnectionModel == null) {
            IBISMessage.getInstance().showInformation(this,getLangString("DBConnectionSpecific.Info.NoConnectionSettings"));
            return;
        }
        this.connectionSpecificParamDialog.setModel(this.dbConnectionModel.getConnectionSpecificParameters());
        this.connectionSpecificParamDialog.setViewMode(this.viewMode);
        this.connectionSpecificParamDialog.pack();
        this.connectionSpecificParamDialog.pack();
        this.connectionSpecificParamDialog.setLocationRelativeToOwner();
        this.connectionSpecificParamDialog.setVisible(true);

        if (this.connectionSpecificParamDialog.isCanceled()) {
            return;
        }

        this.dbConnectionModel.setConnectionSpecificParameters(this.connectionSpecificParamDialog.getValueMap());

    }

    /**
     * Tests the current widget state; the model is built on the calling thread before the worker
     * starts.
     */
    public void testConnectionWithDialog() throws VelnonexException {
        testConnectionWithDialog(getModel());
    }

    /**
     * The test runs in a worker thread. Its exception is stored and read after show returns, then
     * rethrown here. Any exception other than VelnonexException is wrapped with "IError".
     */
    private void testConnectionWithDialog(final DBConnectionModel model) throws VelnonexException {
        IBISWorkerThread workerThread = new IBISWorkerThread() {
            public void run() {
                try {
                    testConnectionOnServerSide(model.getPropertyHandler());
                } catch (VelnonexException e) {
                    setException(e);
                }
            }
        };

        // A wizard parent is replaced by its frame before the cast, and the field keeps that frame
        // afterwards, so the later success message is shown relative to it too.
        if ( parentComponent instanceof Wizard) {
            parentComponent = ComponentUtils.getFrame(parentComponent);
        }
        WorkerDialog progressDialog = new WorkerDialog((Frame)parentComponent, workerThread);
        progressDialog.setWorkerName(getLangString("DBConnectorTestConnectionHeader"));
        progressDialog.setWorkerInfo(getLangString("DBConnectorTestConnectionSubject"));
        progressDialog.setCancelable(false);
        progressDialog.setDisplayError(false);
        // The progress dialog neither shows errors nor can be canceled; the exception stored by
        // the worker is inspected below instead.
        progressDialog.show(this);

        Exception exception = workerThread.getException();

        if (exception instanceof VelnonexException) {
            throw (VelnonexException) exception;
        } else if (exception != null) {
            throw new VelnonexException("IError", exception);
        }
    }



    /**
     * Runs the same server test synchronously on the calling thread, without a progress dialog.
     */
    public void testConnection() throws VelnonexException {
        testConnectionOnServerSide(getModel().getPropertyHandler());
    }

    /**
     * Serializes the property handler to a string and asks the server, through the client
     * instance, to test it for the current user under a fixed connector label; failures come back
     * as VelnonexException.
     */
    void testConnectionOnServerSide(IBISPropertyHandler dbPropertyHandler)
            throws VelnonexException {
        I_IBISClientInterface client =
                IBISClient.getInstanceIgnoreConnectionErrors();

        client.testConnection(CurrentUser.getName(), "Database Connector", dbPropertyHandler.saveToString());

    }

    /**
     * Checks the same inputs as validatePanel but stops at the first missing one, shows it as an
     * error and focuses the field where one is named; in log DB mode the checks are skipped.
     * Returns true only when the threaded test succeeds.
     */
    public boolean testConnectionWithMessage() {
        Component component = ComponentUtils.getTopParentFrame(this);

            if (!isInternalLogDBSelected()) {
                if(StringUtil.isNotSet(this.getSelectedDBUrl())){
                    IBISMessage.getInstance().showError(component,
                            getLangString("DBConnectionPanelErrorDBUrlNotSet"));
                    txtDBUrl.requestFocus();
                    return false;
                }

                if(StringUtil.isNotSet(this.getSelectedDBDriverClass())){
                    IBISMessage.getInstance().showError(component,
                            getLangString("DBConnectionPanelErrorDBDriverClassNotSet"));
                    txtDBDriverClass.requestFocus();
                    return false;
                }

                if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
                    if(requireAliasAuthenticationRB.isSelected() && StringUtil.isNotSet(String.valueOf(aliasTextbox.getText()))) {
                        IBISMessage.getInstance().showError(component, getLangString("AliasNameMissing"));
                        //TODO: focus on alias name field if possible
                        return false;
                    } else if (requireStaticLoginDataRB.isSelected() && StringUtil.isNotSet(this.getSelectedDBUsername())) {
                        IBISMessage.getInstance().showError(component, getLangString(DB_USERNAME_NOT_SET_ERROR));
                        txtDBUsername.requestFocus();
                        return false;
                    }

                } else if(StringUtil.isNotSet(this.getSelectedDBUsername())){
                    IBISMessage.getInstance().showError(component, getLangString(DB_USERNAME_NOT_SET_ERROR));
                    txtDBUsername.requestFocus();
                    return false;
                }
            }

            // Any exception from the test, including a wrapped one, is shown as an error and
            // turned into false.
            try {
                testConnectionWithDialog();
                IBISMessage.getInstance().showSuccess(parentComponent,
                        getLangString("SystemConnectorConnectionTestSuccess"));

                return true;
            } catch (Exception ex) {
                IBISMessage.getInstance().showError(component, ex);
                return false;
            }
    }


    /**
     * Reapplies whichever preset is selected after removal, which differs from before when the
     * removed entry was the selected one.
     */
    public void removePreset(String presetName) {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("removePreset:" + presetName);
        }
        if (StringUtil.isSet(presetName)) {
            cmbDBConnectionPresets.removeItem(presetName);
            setSelectedDBConnectionProperties(getSelectedDBPreset());
        }
    }

    /**
     * Names are copied first because removing items shifts the indexes. The preset listener is
     * detached during removal, though each removePreset still reapplies the selection; afterwards
     * the selection is applied once more and the validation query is reset for the driver class
     * even when a user-defined one exists.
     */
    public void removeAllPresetsExceptList(List<String> exceptPresets) {

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("removeAllPresetsExceptList - " + exceptPresets);
        }
        ArrayList<String> presets = new ArrayList<String>();
        for (int i = 0; i < cmbDBConnectionPresets.getItemCount(); i++) {
            presets.add((String)cmbDBConnectionPresets.getItemAt(i));
        }
        cmbDBConnectionPresets.removeItemListener(dbPresetItemListener);
        for (String preset : presets) {
            if (!isInList(preset, exceptPresets)) {
                removePreset(preset);
            }
        }
        cmbDBConnectionPresets.addItemListener(dbPresetItemListener);
        setSelectedDBConnectionProperties(cmbDBConnectionPresets.getSelectedItemString());
        this.connectionPoolingDialog.setValidationQuery(getSelectedDBDriverClass());

    }

    /**
     * Case-insensitive: a list containing "oracle" keeps a preset named "Oracle".
     */
    private boolean isInList(String presetToCheck, List<String> presetList) {
        for (String preset : presetList) {
            if (presetToCheck.equalsIgnoreCase(preset)) {
                if(Tracer.isDebugEnabled()) {
                    Tracer.debug("isInList(): preset " + presetToCheck + " is in list");
                }
                return true;
            }
        }

        return false;
    }


    /**
     * Collects every missing input instead of stopping at the first; in log DB mode an empty error
     * set is returned. In the connector layout either the alias or the username is required,
     * depending on the selected radio button.
     */
    public WizardErrors validatePanel() {
        if(Tracer.isDebugEnabled()) {
            Tracer.debug("validatePanel()");
        }
        WizardErrors errors = new WizardErrors(getLangString("MissingInput"));

        if(isInternalLogDBSelected()){
            return errors;
        }

        if(StringUtil.isNotSet(this.getSelectedDBUrl())){
            errors.addError(getLangString("DBConnectionPanelErrorDBUrlNotSet"), txtDBUrl);
        }

        if(StringUtil.isNotSet(this.getSelectedDBDriverClass())){
            errors.addError(getLangString("DBConnectionPanelErrorDBDriverClassNotSet"), txtDBDriverClass);
        }

        if ((DB_CONNECTOR.equals(pluginName)) || (DBO_CONNECTOR.equals(pluginName))) {
            if(requireAliasAuthenticationRB.isSelected()&& StringUtil.isNotSet(String.valueOf(aliasTextbox.getText())) ) {
                errors.addError(getLangString("AliasNameMissing"), aliasTextbox);
            } else if(requireStaticLoginDataRB.isSelected() && StringUtil.isNotSet(this.getSelectedDBUsername())) {
                errors.addError(getLangString(DB_USERNAME_NOT_SET_ERROR), txtDBUsername);
            }

        } else if(StringUtil.isNotSet(this.getSelectedDBUsername())){
            errors.addError(getLangString(DB_USERNAME_NOT_SET_ERROR), txtDBUsername);
        }

        if(Tracer.isDebugEnabled()) {
            Tracer.debug("validatePanel(): "+ errors.getErrors().size()+" errors");
        }

        return errors;
    }


    public void setConnectionPresetsEnabled(boolean enabled) {
        cmbDBConnectionPresets.setEnabled(enabled);
    }

    /**
     * Enabling always applies; disabling is skipped in log DB mode, where
     * configurePanelForInternalLogDB has already disabled the presets.
     */
    public void setConnectionPresetsEnabledSkipISLogDB(boolean enabled) {
        if(!enabled){
            if(!isInternalLogDBSelected()){
                setConnectionPresetsEnabled(enabled);
            }
        }else{
            setConnectionPresetsEnabled(enabled);
        }
    }

    public String getSelectedDBPreset() {
        return cmbDBConnectionPresets.getSelectedItemString();
    }

    /**
     * Only a real change of state fires the log DB listener, which then reconfigures the panel.
     */
    public void setUseVelnonexLogsDb(boolean useVelnonexLogsDb) {
        ckbUseIsLogDB.setSelected(useVelnonexLogsDb);
    }

    /**
     * Plain flag read by getModel and written by setModel; no widget shows it.
     */
    public boolean useRemoteConnector() {
        return isRemoteConnector;
    }

    public void setRemoteConnector(boolean remoteConnector) {
        isRemoteConnector = remoteConnector;
    }

    public String getRemoteConnectorUrl() {
        return remoteConnectorUrl;
    }

    public void setRemoteConnectorUrl(String remoteConnectorUrl) {
        this.remoteConnectorUrl = remoteConnectorUrl;
    }

    public String getRemoteConnectorTrustStore() {
        return remoteConnectorTrustStore;
    }

    public void setRemoteConnectorTrustStore(String remoteConnectorTrustStore) {
        this.remoteConnectorTrustStore = remoteConnectorTrustStore;
    }

    public String getRemoteConnectorKeyStore() {
        return remoteConnectorKeyStore;
    }

    public void setRemoteConnectorKeyStore(String remoteConnectorKeyStore) {
        this.remoteConnectorKeyStore = remoteConnectorKeyStore;
    }

    public String getRemoteConnectorTrustStorePassword() {
        return remoteConnectorTrustStorePassword;
    }

    public void setRemoteConnectorTrustStorePassword(String remoteConnectorTrustStorePassword) {
        this.remoteConnectorTrustStorePassword = remoteConnectorTrustStorePassword;
    }

    public String getRemoteConnectorKeyStorePassword() {
        return remoteConnectorKeyStorePassword;
    }

    public void setRemoteConnectorKeyStorePassword(String remoteConnectorKeyStorePassword) {
        this.remoteConnectorKeyStorePassword = remoteConnectorKeyStorePassword;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * Changing the name after construction keeps the layout built in init, while getModel,
     * setModel and the validation checks switch on the new value.
     */
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }
}
