/*
 * Builds the process user server node of the server configuration tree and runs its connection
 * tests. getProperties copies the process user map and adds the type selector. It then lets the
 * ProcessUserSystemFactory implementation for the chosen type add its own settings, with entity
 * cache options for caching systems that are not LDAP. testConnection picks the URL, login and
 * password properties for the BPC, LDAP or Keycloak type. It goes through
 * setCretendialsForConnection, prepareCredentialsAndCall and testConnectionInterfaceCall to the
 * server, and processResponse or processException turns the outcome into a message. When the dirty
 * tab holds changed process user settings, those are saved first and only LDAP is tested.
 */
package com.velnonex.ibis.configuration.admin.configuration.nodes;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.ConfigurationPanel;
import com.velnonex.ibis.configuration.admin.configuration.ServerConfigPanel;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog.ShowLDAPTestDialogAction;
import com.velnonex.ibis.configuration.admin.dialogs.ProcessRolesDialog;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.configuration.utils.options.ProcessRolesDialogOptions;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.processUser.ProcessUserLdapImpl;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SelectProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

public class ServerProcessUserTreeNode extends ServerConfigurationTreeNode {

    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerProcessUserTreeNode.class);

    /**
     * This marker is looked for in exception parameters. When it is present, processException
     * shows no dialog for LDAP errors.
     */
    public static final String ERROR_SHOWN = "errorIsShown";
    public static final String PROCESS_TEST_CONNECTION = "ProcessUserTestConnection";
    public static final String PROCESS_USER_LDAP = "ProcessUserLDAP";
    public static final String SERVER_LDAP_KEY = "ServerConfigurationProcessUserLDAPUserQuery";
    public static final String SERVER_LDAP_KEY_MAPPING = "ServerConfigurationProcessUserLDAPUserMapping";
    public static final String SERVER_LDAP_KEY_ROLE = "ServerConfigurationProcessUserLDAPRoleQuery";
    public static final String SERVER_LDAP_KEY_ROLE_MAPPING = "ServerConfigurationProcessUserLDAPRoleMapping";
    /**
     * Message key for connection failures. Suffixes such as _Credential, _BPC_Credential and
     * _BPC_ApiKeyMissing select more specific messages.
     */
    private static final String CONNECTION_ERROR_PROCESSUSER_SERVER = "ConnectionErrorProcessUserServer";



    public ServerProcessUserTreeNode() {
        super(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
    }

    public List<IBISProperty> getProperties() {

        List<IBISProperty> props = new ArrayList<IBISProperty>();

        List<String> processUserServerTypes;

        String selectedProcessUserServerType;

        MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault).copy();
        addPropertyChangeListener(map);

        SelectPropertyModel processUserServerModel = ((SelectProperty) map.get(ServerConfiguration.ProcessUserServerType)).getModel();
        selectedProcessUserServerType = processUserServerModel.getSelectedItem();

        processUserServerTypes = List.of(processUserServerModel.getItems());
        // If the stored selection is not among the selectable items, a fresh copy of the default
        // map is used from here on.
        if (!processUserServerTypes.contains(selectedProcessUserServerType)) {
            map = ServerConfiguration.ProcessUserServerConfigDefault.copy();
        }

        // The selector goes under the process user server category, the same category used for the
        // cache settings below.
        applyMapSetting(map, props, map.get(ServerConfiguration.ProcessUserServerType))
                .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

        addProcessUserSystemSpecificConfigurations(map, props);

        return props;
    }

    /**
     * Reads the ProcessUserType entry and asks the factory for a matching implementation. If there
     * is none, only the type selector remains. Any exception is logged and swallowed, so props
     * keeps whatever was added before it.
     */
    private void addProcessUserSystemSpecificConfigurations(MapProperty map, List<IBISProperty> props) {
        try {
            String processUsertype = map.getMapValue().get("ProcessUserType").getStringValue();
            ProcessUserSystemInterface pi = ProcessUserSystemFactory.simpleBasicInterface(map, processUsertype);
            if (pi == null){
                return;
            }
            // Cache options are offered only for implementations with entity caching that are not
            // the LDAP one. The timeout and the reset action appear only when caching of portal
            // entities is enabled.
            if (pi.hasEntityCaching() && !(pi instanceof ProcessUserLdapImpl)) {
                applyMapSetting(map, props,
                        ServerConfiguration.ProcessUserSystemEntityCacheEnabled)
                        .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
                if (pi.isCachingPortalEntitiesEnabled()) {
                    applyMapSetting(map, props,
                            ServerConfiguration.ProcessUserSystemEntityCacheTimeout)
                            .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
                    PortalEntityCacheResetActionProperty portalEntityCacheResetActionProperty = new PortalEntityCacheResetActionProperty();
                    portalEntityCacheResetActionProperty.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
                    props.add(portalEntityCacheResetActionProperty);
                }
            }

            // Runs for every implementation the factory returns, after the cache settings, and
            // receives this node.
            pi.applyProcessUserServerConfigurationTree(this, map, props);

        } catch (Exception t) {
            Tracer.error("throwable caught in addProcessUserSystemSpecificConfigurations", t);
        }
    }

    @Override
    public int getViewRepresentation() {
        return 1;
    }

    /**
     * After a yes confirmation, asks the server to reset the process user entity cache. The
     * request runs in a SwingWorker, and a server error is logged at debug level and shown to the
     * user.
     */
    public static class PortalEntityCacheResetActionProperty extends ActionProperty {
        public PortalEntityCacheResetActionProperty() {
            super("portalEntityCacheReset", "ServerConfigurationPropertyPortalEntityCacheReset",
                    "ServerConfigurationPropertyPortalEntityCacheResetInfo");
        }

        public void actionPerformed() {
            if (IBISMessage.getInstance().showQuestion(BasePanel.getLangString("ProcessUserServerResetEntityCacheQuestion")) != JOptionPane.YES_OPTION) {
                return;
            }
            new SwingWorker(true) {
                public Object construct() {
                    I_IBISClientInterface client = null;
                    client = IBISClient.getInstance();
                    if (client != null) {
                        try {
                            return client.getObject(CurrentUser.getName(), "", "ResetProcessUserSystemEntityCacheAction");
                        } catch (VelnonexException e) {
                            Tracer.debug("ResetProcessUserSystemEntityCacheAction error: ", e);
                            IBISMessage.getInstance().showError(e);
                        }
                    }
                    return null;
                }
            }.start();
        }
    }

    /**
     * Selects the URL, login and password properties by the display value of ProcessUserType. For
     * a type other than BPC, LDAP or Keycloak, all three stay null. Only LDAP tests can return a
     * server answer; every other path returns null.
     */
    public String testConnection(MapProperty map) {
        ConfigurationPanel panel = ServerConfigPanel.getConfigurationPanel();
        LazyTabbedPaneComponent tab = panel.getDirtyTab();
        String processUserType = map.getMapValue().get("ProcessUserType").getDisplayValue();
        IBISProperty prpPassword = null;
        IBISProperty prpUserName = null;
        IBISProperty url = null;
        IBISProperty processUser = map.get(ServerConfiguration.ProcessUserServerType);
        if (processUserType.equals("ProcessUserBPC")) {
            prpUserName = map.get(ServerConfiguration.BPCPortalServerLogin);
            prpPassword = map.get(ServerConfiguration.BPCPortalServerPwd);
            url = map.get(ServerConfiguration.BPCProcessUserServerUrl);
        } else if (processUserType.equals(PROCESS_USER_LDAP)) {
            url = map.get(ServerConfiguration.LDAPProcessUserServerUrl);
            prpPassword = map.get(ServerConfiguration.LDAPProcessUserServerPwd);
            prpUserName = map.get(ServerConfiguration.LDAPProcessUserServerLogin);
        } else if (processUserType.equals("ProcessUserKeyCloak")) {
            url = map.get(ServerConfiguration.KeycloakProcessUserServerUrl);
            prpUserName = map.get(ServerConfiguration.KeycloakLogin);
            prpPassword = map.get(ServerConfiguration.KeycloakPassword);
        }
        return setCretendialsForConnection(map, tab, prpPassword, prpUserName, url, processUser);

    }

    /**
     * If the dirty tab is a ServerConfigPanel with changed process user settings, the tab is
     * saved. For LDAP the test is then called with the login value and URL, and an error gives
     * null without a message; other types return null untested. In every other case the call goes
     * through prepareCredentialsAndCall.
     */
    private String setCretendialsForConnection(MapProperty map, LazyTabbedPaneComponent tab, IBISProperty prpPassword, IBISProperty prpUserName, IBISProperty url, IBISProperty processUser) {
        if (tab instanceof ServerConfigPanel) {
            if (((ServerConfigPanel) tab).isProcessUserServerPropertyChanged() == true) {
                tab.save();
                if (processUser.getDisplayValue().equals(PROCESS_USER_LDAP)) {
                    try {
                        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
                        return client.getObject(prpUserName.getValue().toString(), url.getValue().toString(), PROCESS_TEST_CONNECTION);
                    } catch (VelnonexException ex) {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return prepareCredentialsAndCall(map, prpPassword, prpUserName, url, processUser);
            }
        } else {
            return prepareCredentialsAndCall(map, prpPassword, prpUserName, url, processUser);
        }
    }

    /**
     * BPC uses the checkConnection command. Other types keep the ProcessUserTestConnection command
     * and have their login property overwritten with the current user name. The server is always
     * called with the current user name.
     */
    private String prepareCredentialsAndCall(MapProperty map, IBISProperty prpPassword, IBISProperty prpUserName, IBISProperty url, IBISProperty processUser) {
        String connectionString = PROCESS_TEST_CONNECTION;
        String username = "";
        if (processUser.getDisplayValue().equals("ProcessUserBPC")) {     
            connectionString = "checkConnection";
        } else {
            prpUserName.setValue(CurrentUser.getName());
        }
        username = CurrentUser.getName();
        return testConnectionInterfaceCall(map, username, url, processUser, prpUserName, connectionString);
    }

    private String testConnectionInterfaceCall(MapProperty map, String username, IBISProperty url, IBISProperty processUser, IBISProperty prpUserName, String connectionString) {
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        try {
            String object = null;
            if (processUser.getDisplayValue().equals("ProcessUserKeyCloak")) {
                // A Keycloak URL must end with a slash. Otherwise the same connection error key is
                // raised and reported through processException.
                if (!url.getStringValue().endsWith("/")) {
                    throw new VelnonexException(CONNECTION_ERROR_PROCESSUSER_SERVER);
                }
                object = client.getObject(username, url.getValue().toString(), connectionString);
            } else if (processUser.getDisplayValue().equals("ProcessUserBPC")) {
                object = getTestConnectionMessageString(url, username, connectionString, client);
            } else {
                object = client.getObject(username, url.getValue().toString(), connectionString);
            }
            // An LDAP result opens the LDAP test dialog and is returned to the caller instead of
            // being turned into a message.
            if (processUser.getDisplayValue().equals(PROCESS_USER_LDAP)) {
                new ShowLDAPTestDialogAction().perform(null);
                return object;
            } else {
                processResponse(object, map, processUser);
            }
            
        } catch (VelnonexException ex) {
            processException(ex, processUser);
        }
        return null;
    }

    /**
     * Appends the BPC status path, adding a slash only when it is missing, so "srv" and "srv/"
     * both become "srv/cxf/bpc-core/status". Any server error is replaced by the generic
     * connection error key.
     */
    private static String getTestConnectionMessageString(IBISProperty url, String userName, String connectionString,
            I_IBISClientInterface client) throws VelnonexException {
        try {
            String processUserUrl = url.getValue().toString();
            processUserUrl = processUserUrl
                    .endsWith("/") ? processUserUrl + "cxf/bpc-core/status" : processUserUrl + "/cxf/bpc-core/status";

            return client.getObject(userName, processUserUrl, connectionString);
        } catch (VelnonexException ex) {
            throw new VelnonexException(CONNECTION_ERROR_PROCESSUSER_SERVER);
        }

    }

    /**
     * Reads the server answer as a status text. "503" gives the connection error and "401" gives a
     * credential error. Anything else, null included, counts as success.
     */
    private void processResponse(String object, MapProperty map, IBISProperty processUser) {
        if ("503".equals(object)) {
            IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR_PROCESSUSER_SERVER);
        } else if ("401".equals(object)) {
            if (processUser.getDisplayValue().equals("ProcessUserBPC")) {
                String apiKey = map.get(ServerConfiguration.BPCProcessUserServerApiKey).getStringValue();
                // A key ending in ")" is cut from the last "velnonex_" up to before that bracket.
                // For example, "name (velnonex_x1)" becomes "velnonex_x1".
                if (!apiKey.isEmpty() && apiKey.charAt(apiKey.length() - 1) == ')') {
                    apiKey = apiKey.substring(apiKey.lastIndexOf("velnonex_"), apiKey.length() - 1);
                }
                // An empty key means none was configured, so the API key message is shown instead
                // of the credential one.
                if (apiKey == null || apiKey.isEmpty()) {
                    IBISMessage.getInstance()
                            .showErrorByKey(CONNECTION_ERROR_PROCESSUSER_SERVER + "_BPC_ApiKeyMissing");
                } else {
                    IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR_PROCESSUSER_SERVER + "_BPC_Credential");
                }
            } else {
                IBISMessage.getInstance().showErrorByKey(CONNECTION_ERROR_PROCESSUSER_SERVER + "_Credential");
            }
        } else {
            IBISMessage.getInstance().showSuccess(BasePanel.getLangString("SystemConnectorConnectionTestSuccess"));
        }
    }

    /**
     * Logs every error. For LDAP the dialog is skipped when the parameters contain ERROR_SHOWN;
     * for other types it is always shown.
     */
    private void processException(VelnonexException ex, IBISProperty processUser) {
        Tracer.error(PROCESS_TEST_CONNECTION + " error: ", ex);
        if (processUser.getDisplayValue().equals(PROCESS_USER_LDAP)) {
            String[] params = ex.getParams();
            if (null == params || !Arrays.toString(params).contains(ERROR_SHOWN)) {
                IBISMessage.getInstance().showError(ex);
            }
        } else {
            IBISMessage.getInstance().showError(ex);
        }
    }
    
    /**
     * Saves the node's values, then opens the process roles dialog with persisted bounds. Nothing
     * else happens after the dialog closes, whether or not it was canceled.
     */
    public class ProcessRolesActionProperty extends ActionProperty {
        public ProcessRolesActionProperty() {
            super("ProcessRoles", "ProcessRoles", "ProcessRolesDescViewModeOnly");
        }

        public void actionPerformed() {
            ServerProcessUserTreeNode.this.saveProperties();
            ProcessRolesDialog dialog = new ProcessRolesDialog(BasePanel.myIBISConfigurationSuite.getParentFrame());

            dialog.setPersistableDialogBounds(ProcessRolesDialogOptions.Bounds);
            dialog.setVisible(true);
            if (dialog.isCanceled()) {
                return;
            }
        }
    }

}
