/*
 * Swing tab that lists the server's known connections in a monitor table and lets the user add,
 * edit, delete, log in to, restart, stop and update remote systems. These operations are reached
 * through a right-click or context-key menu, the Delete key and double-click. Each menu entry is a
 * lazily created action whose canPerform reads the selected rows' system type, id, connection
 * status and version columns. Several operations go through makeCall, which sends one named
 * operation to the server client and reloads the table afterwards, and add and modify repeat a
 * one-page wizard until the user cancels or the call succeeds. Deleting deployment-stage rows
 * edits local stores instead: a JSON file in the user directory and two workspace properties. The
 * table reloads on connection log events while auto-refresh is on, and its view is written to a
 * per-user file when the toolset shuts down.
 */
package com.velnonex.ibis.configuration.admin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.admin.monitor.MonitorHelper;
import com.velnonex.ibis.configuration.admin.monitor.MonitorPane;
import com.velnonex.ibis.configuration.admin.monitor.MonitorTable;
import com.velnonex.ibis.configuration.login.LoginEntryValidator;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizard;
import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.module.wizard.SecureRemoteConnectorPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.BrowsableTextComponent;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPasswordField;
import com.velnonex.ibis.configuration.ui.components.IBISJSpinner;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.filechooser.IBISFileChooser;
import com.velnonex.ibis.configuration.ui.filechooser.JarFileFilter;
import com.velnonex.ibis.configuration.ui.layout.PropertyLayout;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.LazyTabbedPaneComponent;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.XmlUtilUI;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.MonitoringOptions;
import com.velnonex.ibis.configuration.utils.options.WorkbenchDiagramDesignerOptions;
import com.velnonex.ibis.configuration.utils.property.editor.DayToSecondTimePeriodDialog;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.repository.RemoteSystem;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class ConnectionManagerPanel extends LazyTabbedPaneComponent implements ObservationObserver, TabWithIcon{
    private static final IBISTracer Tracer = IBISTracer.getTracer(ConnectionManagerPanel.class);
    private static final String LOG_ID = "connectionLog";
    /**
     * Background colour given to colour level 0 of the monitor table in lazyConstructor.
     */
    private static final Color ERROR_COLOR = new Color(255, 200, 200);

    /**
     * Used as the divisor for both steps in convertBytesToKiloOrMegaBytes: bytes to kilobytes,
     * then kilobytes to megabytes.
     */
    private static final int KILO_TO_MEGABYTES = 1024;
    /**
     * Exact system type text of a remote connector row. Restart, stop and both library actions
     * require a row of this type.
     */
    private static final String TYPE_REMOTE_CONNECTOR = "Remote Connector";
    private static final int ADDPANEL_WIDTH = 800;
    private static final int ADDPANEL_HEIGHT = 400;
    private static final String UNDERSCORE = "_";
    private static final String CONNECTION_MANAGER = "ConnectionManager";
    private static final String DELETE_CONNECTION = "deleteConnection";
    private static final String VELNONEX_IS = "velnonex IS";
    private static final String  I_ERROR = "IError";
    /**
     * The is_* constants are column names that getRowValue looks up in the monitor table model.
     * RemoteConnectorUrl, PingTime, WatchDogPort and ServerUrl are property keys in a connection's
     * ModulePropertyHandler.
     */
    private static final String IS_SYSTEM_ID = "is_systemId";
    private static final String REMOTE_CONNECTOR_URL = "RemoteConnectorUrl";
    private static final String IS_CONNECTION_STATUS = "is_connectionStatus";
    private static final String IS_VERSION = "is_version";
    private static final String PING_TIME = "PingTime";
    private static final String WATCH_DOG_PORT = "WatchDogPort";
    private static final String SERVER_URL = "ServerUrl";
    /**
     * Both are set only in lazyConstructor. Every method that reads the table or reloads the pane
     * assumes it has already run.
     */
    private MonitorPane connectionLogPane;
    private MonitorTable monitorTable;
    /**
     * Each action field starts null and is created on first use by its get...Action method, so
     * every popup menu reuses the same action objects.
     */
    private AddConnectionAction addConnectionAction;
    private EditConnectionAction editConnectionAction;
    private DeleteConnectionAction deleteConnectionAction;
    private ConnectionLoginAction loginAction;
    private RestartRemoteConnectionAction restartConnectionAction;
    private StopRemoteConnectionAction stopConnectionAction;
    private UpdateSystemLibrariesAction updateLibrariesAction;
    private UpdateLibraryAction updateLibraryAction;

    /**
     * System types of deployment-stage rows. Delete removes these from local stores instead of
     * calling the server, and edit is disabled for them.
     */
    public static final String DEPLOYMENT_STAGES_COMPARE = "Remote VELNONEX Process Engine (Compare)";
    public static final String DEPLOYMENT_STAGES = "Remote VELNONEX Process Engine (Deploy)";
    /**
     * Workspace keys for the stored deployment systems. Selected systems are kept under
     * LAST_IS_WF_DEPLOY, the rest under LAST_RS_WF_DEPLOY, in the format written by
     * storeRemoteSystems.
     */
    private static final String LAST_IS_WF_DEPLOY = "Last.IS.WF.Deploy";
    private static final String LAST_RS_WF_DEPLOY = "Last.RS.WF.Deploy";
    public static final String IS_SYSTEM_TYPE = "is_systemType";

    /**
     * Constructor
     */
    public ConnectionManagerPanel() {
        super();
        Tracer.debug("ConnectionManagerPanel()");
    }

    /**
     * Returns whether the current user has the right for the Connection Manager.
     *
     * @return
     */
    public static boolean canAdd(){
        // Static, so the right can be checked without an instance. canAddTab delegates here.
        return CurrentUser.hasUseRight("Connection Manager");
    }


    @Override
    public boolean canAddTab(){
        return canAdd();
    }

    @Override
    public String getTabPaneTitle(){
        return getLangString(CONNECTION_MANAGER);
    }

    @Override
    protected void reloadPanelData(){
        // Besides the base reload, the monitor pane is reloaded. This needs connectionLogPane,
        // which exists only after lazyConstructor.
        super.reloadPanelData();
        connectionLogPane.reload();
    }

    @Override
    public String getHelpIdentifier(){
        return "Monitoring.ConnectionManager";
    }

    @Override
    protected void lazyConstructor(){
        Tracer.debug("lazyConstructor()");
        // The view directory must exist before the MonitorPane is built on a path inside it and
        // before the view is saved at shutdown. mkdir creates only the last directory level.
        ensureViewDirectory();
        setLayout(new BorderLayout());
        connectionLogPane = new MonitorPane(LOG_ID, WorkSpace.getDirectoryInstallMonitorView() + File.separator);
        monitorTable = connectionLogPane.getMonitorTable();
        monitorTable.setColorLevel(0, ERROR_COLOR);
        // String cells whose value is exactly "Toolset" are displayed with the translated toolset
        // label. The model keeps "Toolset", which is why isWorkbenchType accepts both spellings.
        monitorTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                    final boolean hasFocus, final int row, final int column) {

                final Component tableCellComponent =
                        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                replaceToolsetByWorkbench(value, tableCellComponent);

                return tableCellComponent;
            }

            private void replaceToolsetByWorkbench(final Object possibleToolsetValue, final Component tableCellComponent) {
                if ("Toolset".equals(possibleToolsetValue) && (tableCellComponent instanceof JLabel)) {
                    ((JLabel) tableCellComponent).setText(MonitorHelper.getTranslatedToolsetLabel());
                }
            }
        });
        JScrollPane scrollPane = connectionLogPane.getScrollPane();
        // Right clicks on the scroll pane, including empty space below the rows, open the same
        // menu. doRightClickAction then selects the row under the click if nothing is selected.
        scrollPane.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                if(SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()){
                    e.consume();
                    doRightClickAction(e);
                }
            }
        });
        monitorTable.addKeyListener(new KeyAdapter(){
            @Override
            public void keyPressed(KeyEvent e){
                // The Delete key skips the menu. It needs exactly one selected row, no
                // display-only right and a type that is neither webclient nor workbench. It then
                // sends deleteConnection for the selected system id with no properties.
                if (e.getKeyCode() == KeyEvent.VK_DELETE){
                    e.consume();
                    if (!isDisplayMonitoringOnly() && monitorTable.getSelectedRowCount() == 1){
                        String type = getSelectedSystemType();
                        if (!isGuiType(type)){
                            makeCall(DELETE_CONNECTION, null);
                        }
                    }
                }else if (this.isPopupTrigger(e)){
                    e.consume();
                    Point p = ConnectionManagerPanel.this.getMousePosition();
                    if (p != null){
                        e.consume();
                        MouseEvent evt = new MouseEvent(ConnectionManagerPanel.this, 0, Calendar.getInstance().getTimeInMillis(),
                                e.getModifiersEx(), (int) p.getX(), (int) p.getY(), 1, true);
                        doRightClickAction(evt);
                    }
                }else{
                    super.keyPressed(e);
                }
            }

            // 525 is the context menu key
            private boolean isPopupTrigger(KeyEvent evt){
                return (evt.getKeyCode() == KeyEvent.VK_CONTEXT_MENU);
            }
        });
        monitorTable.addMouseListener(new MouseAdapter(){
            @Override
            public void mouseClicked(MouseEvent e){
                // A double-click logs in only when the type contains "velnonex IS", the user is
                // not already on another server and the status is not "Error". These are the same
                // conditions ConnectionLoginAction checks.
                if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() >= 2){
                    e.consume();
                    String type = getSelectedSystemType();
                    if (StringUtil.isSet(type) && type.contains(VELNONEX_IS)
                            && !CurrentUser.isOnOtherServer() && isNotErrorConnectionStatus()){
                        login(getSelectedSystemId());
                    }
                }else if(SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()){
                    e.consume();
                    doRightClickAction(e);
                }else{
                    super.mouseClicked(e);
                }
            }
        });
        add(connectionLogPane, BorderLayout.CENTER);
        // Connection log events arrive in receiveEventList. The shutdown notification arrives in
        // eventOccurred, which saves the table view.
        IBISEventWorkerThread.getInstance().subscribe(this, "ConnectionLogEvent");
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
    }

    @Override
    public void eventOccurred(String subject, Object object){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("eventOccurred(subject=" + subject + ", object=" + object + ")");
        }
        // On shutdown the current table view is written as pretty-printed ISO-8859-1 XML to the
        // per-user file named by getViewName. Other subjects are only traced.
        if (subject.equals("TOOLSET_SHUTDOWN")){
            XmlUtilUI.documentToFile(monitorTable.getView(), getViewName(connectionLogPane.get_viewDirectory()), true,
                    XmlUtil.createPrettyPrintFormatISO88591());
        }
    }

    /**
     * Joins directory, user name and monitor type with underscores. For example, directory
     * "views/conn", user "user1" and type "log" give "views/conn_user1_log".
     */
    private String getViewName(String directory){
        return  directory + UNDERSCORE + CurrentUser.getName() + UNDERSCORE + connectionLogPane.get_monitorType();
    }

    /**
     * Rows of these client types can never be deleted, neither by the Delete key nor by
     * DeleteConnectionAction, and cannot be edited.
     */
    private boolean isGuiType(String type){
        return isWebClientType(type) || isWorkbenchType(type);
    }

    private boolean isPortalServer(String type){
        return ("Portal (BPC)".equals(type) || "No portal".equals(type));
    }

    private boolean isProcessServer(String type){
        return ("Process User Server (LDAP-Server)".equals(type) || "Process User Server (BPC)".equals(type)
                || "Process User Server (Keycloak)".equals(type) || "Process User Server (velnonex)".equals(type));
    }

    private boolean isMailServer(String type){
        return ("Mail Server (TWF Error)".equals(type) || "Mail Server (Monitoring)".equals(type));
    }

    /**
     * Matched by prefix, so any type starting with Log DB, Repository DB or Cache DB counts. Type
     * must not be null, and getRowValue never returns null.
     */
    private boolean isDBConnection(String type){
        return type.startsWith("Log DB") || type.startsWith("Repository DB") || type.startsWith("Cache DB");
    }

    private boolean isWebClientType(String type){
        String[] values = { "Webclient", "Webclient (Portlet)" };
        return StringUtil.isOneOf(type, values);
    }

    private boolean isWorkbenchType(String type){
        String[] values = { "Toolset", MonitorHelper.getTranslatedToolsetLabel() };
        return StringUtil.isOneOf(type, values);
    }

    private boolean isRemoteConnectorType(String type){
        return TYPE_REMOTE_CONNECTOR.equals(type);
    }

    /**
     * Case-sensitive comparison with exactly "Error". An empty cell gives an empty status, which
     * counts as not an error.
     */
    private boolean isNotErrorConnectionStatus(){
        return !getSelectedConnectionStatus().equals("Error");
    }

    /**
     * right mouse click action on the JTable
     * @param e
     */
    private void doRightClickAction(MouseEvent e){
        // An existing selection is kept even when the click lands on another row. Only an empty
        // selection is replaced by the row under the pointer. The menu is rebuilt on every click
        // from the cached actions.
        int[] selectedRows = monitorTable.getSelectedRows();
        if (selectedRows.length == 0){
            int row = monitorTable.rowAtPoint(e.getPoint());
            monitorTable.getSelectionModel().setSelectionInterval(row, row);
        }
        ISPopupMenu popupMenu = createPopupMenu();
        popupMenu.show(e);
    }

    private ISPopupMenu createPopupMenu(){
        // Entries appear in a fixed order, grouped by separators. Each action carries its own
        // canPerform check against the current selection.
        ISPopupMenu popupMenu = new ISPopupMenu();
        popupMenu.addActionMenuItem(getAddConnectionAction());
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getEditConnectionAction());
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getDeleteConnectionAction());
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getLoginAction());
        popupMenu.addActionMenuItem(getRestartRemoteConnectionAction());
        popupMenu.addActionMenuItem(getStopConnectionAction());
        popupMenu.addSeparator();
        popupMenu.addActionMenuItem(getUpdateSystemLibrariesAction());
        popupMenu.addActionMenuItem(getUpdateLibraryAction());
        return popupMenu;
    }

    private AbstractToolsetAction  getUpdateLibraryAction(){
        if(updateLibraryAction == null){
            updateLibraryAction = new UpdateLibraryAction();
        }
        return updateLibraryAction;
    }

    private AbstractToolsetAction getUpdateSystemLibrariesAction(){
        if(updateLibrariesAction == null){
            updateLibrariesAction = new UpdateSystemLibrariesAction();
        }
        return updateLibrariesAction;
    }

    private AbstractToolsetAction getStopConnectionAction(){
        if(stopConnectionAction == null){
            stopConnectionAction = new StopRemoteConnectionAction();
        }
        return stopConnectionAction;
    }

    private AbstractToolsetAction getRestartRemoteConnectionAction(){
        if(restartConnectionAction == null){
            restartConnectionAction = new RestartRemoteConnectionAction();
        }
        return restartConnectionAction;
    }

    private AbstractToolsetAction getLoginAction(){
        if(loginAction == null){
            loginAction = new ConnectionLoginAction();
        }
        return loginAction;
    }

    private AbstractToolsetAction getDeleteConnectionAction(){
        if(deleteConnectionAction == null){
            deleteConnectionAction = new DeleteConnectionAction();
        }
        return deleteConnectionAction;
    }

    private AbstractToolsetAction getEditConnectionAction(){
        if(editConnectionAction == null){
            editConnectionAction = new EditConnectionAction();
        }
        return editConnectionAction;
    }

    private AbstractToolsetAction getAddConnectionAction(){
        if(addConnectionAction == null){
            addConnectionAction = new AddConnectionAction();
        }
        return addConnectionAction;
    }

    private void ensureViewDirectory(){
        File path = new File(WorkSpace.getDirectoryInstallMonitorView());
        if(!path.exists()){
            path.mkdir();
        }
    }

    /**
     * popup menu add was selected
     */
    void add(){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("add: ");
        }
        // Starts from an empty handler and repeats: the wizard reopens whenever makeCall reports
        // an error, because it returns true on failure. The same handler object is passed to every
        // round. A cancelled wizard or a successful call ends the loop.
        ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
        boolean repeat = true;
        while(repeat){
            repeat = showRemoteConnectorAddPanel(propertyHandler, getLangString("ConnectionManagerDialogTitleAdd"),
                    getLangString("ConnectionManagerDialogDescAdd"));
            if (repeat){
                repeat = makeCall("addConnection", propertyHandler);
            }
        }
    }

    /**
     * popup menu modify was selected
     */
    void modify(){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("modify: remoteUrl = " + getUrlPopup());
        }
        try{
            // Fetches the selected connection's XML with getConnection and decodes it with the
            // server encoding. The result is then edited in the same retry loop as add. A fetch or
            // parse failure shows an error and opens no wizard.
            String xml = IBISClient.getInstance().getObject(CurrentUser.getName(), getUrlPopup(),
                    "getConnection");
            ModulePropertyHandler propertyHandler = new ModulePropertyHandler(new ByteArrayInputStream(xml.getBytes(ServerConfiguration
                    .getServerEncoding())));
            boolean repeat = true;
            while (repeat){
                repeat = showRemoteConnectorAddPanel(propertyHandler, getLangString("ConnectionManagerDialogTitleModify"),
                        getLangString("ConnectionManagerDialogDescModify"));
                if (repeat){
                    repeat = makeCall("modifyConnection", propertyHandler);
                }
            }
        }
        catch (Exception e){
            IBISMessage.getInstance().showErrorByKey(I_ERROR, e);
            Tracer.error("modify: ", e);
        }
    }

    /**
     * login to the remote system
     */
    void login(String toThisUrl){
        Tracer.debug("login(): to this url " + toThisUrl);
        // Prefills the current user's name and password, with the given id as the read-only server
        // URL. On OK the user is switched to that server, the client is released and the toolset
        // is reinitialized. Cancel changes nothing.
        SimpleLoginDialog loginDialog = new SimpleLoginDialog(this, true);
        loginDialog.setUserName(CurrentUser.getName());
        loginDialog.setPassword(CurrentUser.getPassword());
        loginDialog.setServerUrl(toThisUrl);  
        loginDialog.pack();
        loginDialog.pack();
        loginDialog.setLocationRelativeToOwner();       
        loginDialog.setVisible(true);
        if (!loginDialog.isCanceled()){
            String userName = loginDialog.getUserName();
            String password = loginDialog.getPassword();
            String serverUrl = loginDialog.getServerUrl();
            CurrentUser.loginToOtherServer(userName, password, serverUrl);
            IBISClient.release();
            BasePanel.myIBISConfigurationSuite.initializeToolset(true, false);
        }
    }

    /**
     * get the login data for the remote connector
     *
     * @param propertyHandler
     * @return true if the login data was entered, false if canceled
     */
    private boolean getLogin(ModulePropertyHandler propertyHandler){
        Tracer.debug("getLogin()");
        // The same dialog without the URL row. On OK the entered credentials are stored as Login
        // and Password in the handler later sent with synchronizeSystemJars.
        SimpleLoginDialog loginDialog = new SimpleLoginDialog(this, false);
        loginDialog.pack();
        loginDialog.pack();
        loginDialog.setLocationRelativeToOwner();
        loginDialog.setVisible(true);
        if (!loginDialog.isCanceled()){
            propertyHandler.setProperty("Login", loginDialog.getUserName());
            propertyHandler.setProperty("Password", loginDialog.getPassword());
            return true;
        }
        return false;
    }

    private String[] getSelectedSystemIds(){
        // One entry per selected row in selection order. The array is empty when nothing is
        // selected.
        int[] rows = monitorTable.getSelectedRows();
        String[] rowValues = new String[rows.length];
        for (int i = 0; i < rows.length; i++){
            rowValues[i] = getSingleRowValue(rows[i], IS_SYSTEM_ID);
        }
        return rowValues;
    }

    /**
     * popup menu upload jar is selected
     */
    private void uploadJar(){
        Tracer.debug("uploadJar()");
        ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
        // Each selected system id becomes a property key with an empty value. The serialized
        // handler is appended to the "uploadJarToRemote@@@" command string passed to uploadFile
        // together with the file stream.
        for (String element : getUrlsPopup()){
            propertyHandler.setProperty(element, "");
        }
        if (Tracer.isDebugEnabled()){
            Tracer.debug("uploadJar: propertyHandler = " + propertyHandler.saveToString());
        }
        File file = showFileDialog(getLangString("ConnectionManagerUploadJar"));
        // Cancelling the file chooser returns here, before the try, so the table is not reloaded
        // in that case.
        if (file == null){
            return;
        }
        try(FileInputStream stream = new FileInputStream(file)) {
            I_IBISClientInterface client = IBISClient.getInstance();
            if (client != null){
                client.uploadFile(CurrentUser.getName(), file.getName(), "uploadJarToRemote@@@" + propertyHandler.saveToString(), stream);
            }
        }
        catch (Exception ex){
            IBISMessage.getInstance().showErrorByKey(I_ERROR, ex);
            Tracer.error("uploadJar: ", ex);
        }
        finally{
            // Runs after a successful upload, a failure, or a null client alike.
            reloadPanelData();
        }
    }

    /**
     * popup menu update jar is selected
     */
    private void synchronizeSystemJars(){
        Tracer.debug("synchronizeSystemJars()");
        ModulePropertyHandler propertyHandler = new ModulePropertyHandler();
        // The target systems are passed the same way as in uploadJar: as keys with empty values.
        for (String element : getUrlsPopup()){
            propertyHandler.setProperty(element, "");
        }
        if (Tracer.isDebugEnabled()){
            Tracer.debug("synchronizeSystemJars: propertyHandler = " + propertyHandler);
        }
        showQuestionDialog(propertyHandler);
    }

    private void showQuestionDialog(ModulePropertyHandler propertyHandler){
        Tracer.debug("showQuestionDialog()");
        try{
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            if (client != null){
                // The first selected id chooses the path. An id containing IBISSoapServlet asks
                // for credentials. Any other id asks the server, through isUpdateIbisTools, which
                // files differ.
                if (getUrlsPopup()[0].contains("IBISSoapServlet")){
                    boolean login = getLogin(propertyHandler);
                    if (!login){
                        return;
                    }
                }
                else{
                    String sizesText = client.getObject(CurrentUser.getName(), propertyHandler.saveToString(), "isUpdateIbisTools");
                    // The reply is a properties text of sizes in bytes. An empty reply means
                    // nothing to update and returns early, but the finally block still reloads the
                    // table.
                    if (sizesText.isEmpty()){
                    	IBISMessage.getInstance().showInformation(getLangString("ConnectionManagerNothingToUpdate"));
                    	return;
                    }
                    IBISPropertyHandler sizes = new IBISPropertyHandler(new StringReader(sizesText));
                    StringBuilder sb = new StringBuilder();
                    // A missing or unparsable size falls back to 0, which leaves the question text
                    // empty.
                    long ibisToolsLength = sizes.getLongProperty("ibis_tools.jar", 0L);
                    if (ibisToolsLength > 0L){
                        sb.append("ibis_tools.jar");
                        sb.append(" (");
                        sb.append(convertBytesToKiloOrMegaBytes(ibisToolsLength));
                        sb.append(")");
                    }
                    // Without a positive ibis_tools.jar size, no question is asked. The call is
                    // then sent with only the system ids, without the updateSystemJars or jar
                    // keys.
                    if (sb.length() > 0){
                        int answer = IBISMessage.getInstance().showQuestion(
                                getLangString("ConnectionManagerUpdateQuery", sb.toString()), JOptionPane.YES_NO_CANCEL_OPTION);
                        propertyHandler.setProperty("updateSystemJars", true);
                        // A yes answer updates both jars and a no answer only ibis.jar. Any other
                        // answer returns without calling the server.
                        if (answer == JOptionPane.YES_OPTION){
                            propertyHandler.setProperty("ibis.jar", "");
                            propertyHandler.setProperty("ibis_tools.jar", "");
                        }
                        else if (answer == JOptionPane.NO_OPTION){
                            propertyHandler.setProperty("ibis.jar", "");
                        }
                        else{
                            return;
                        }
                    }
                }
                // Sent with an empty remote URL, because the target systems travel as keys inside
                // the serialized handler.
                client.modifyObject(CurrentUser.getName(), "", "synchronizeSystemJars", "", propertyHandler.saveToString());

            }
        }
        catch (Exception e){
            IBISMessage.getInstance().showErrorByKey(I_ERROR, e);
            Tracer.error("showQuestionDialog: ", e);
        }
        finally{
            reloadPanelData();
        }
    }

    /**
     * Integer division at both steps. For example, 5,000,000 bytes gives 4882 KB, which exceeds
     * 1024, so the result is "4MB". 500,000 bytes gives "488KB". 1,048,576 bytes gives exactly
     * 1024 KB, not above the limit, so "1024KB". Zero or negative input gives "".
     */
    String convertBytesToKiloOrMegaBytes(long bytes){
        if (bytes > 0L){
            long kiloBytes = (bytes / KILO_TO_MEGABYTES);
            if (kiloBytes > KILO_TO_MEGABYTES){
                return (kiloBytes / KILO_TO_MEGABYTES) + "MB";
            }
            return kiloBytes + "KB";
        }
        return "";
    }

    private boolean makeCall(String operation, ModulePropertyHandler propertyHandler){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("makeCall: objectType = " + operation);
        }
        String remoteUrl = "";
        String propertiesAsString = "";
        // A null handler means a plain command on the selected row: its system id is the URL and
        // no properties are sent. With a handler, the properties are serialized. addConnection
        // leaves the URL empty.
        if (propertyHandler == null){
            remoteUrl = getSelectedSystemId();
        }
        else{
            propertiesAsString = propertyHandler.saveToString();
            // For modifyConnection the selected row's id wins. The handler's RemoteConnectorUrl is
            // used only when the selected id is empty.
            if (operation.equals("modifyConnection")){
                remoteUrl = getSelectedSystemId();
                if (remoteUrl.isEmpty()){
                    remoteUrl = propertyHandler.getProperty(REMOTE_CONNECTOR_URL);
                }
            }
        }
        // skipErrorDialog is false here, so every failure shows a dialog. The add and modify loops
        // rely on the true-on-error result to reopen the wizard.
        return makeCall(remoteUrl, operation, propertiesAsString, false);
    }

    /**
     * Sends one operation to the server and reports failure, not success: true means an exception
     * was caught. The table is reloaded in every case, error or not. An VelnonexException shows its
     * dialog unless skipErrorDialog is set; any other exception always shows one. If no client is
     * available, nothing is sent and false is returned.
     */
    private boolean makeCall(String remoteUrl, String operation, String propertiesAsString, boolean skipErrorDialog){
        boolean endWithError = false;
        try{
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            if (client != null){
                client.modifyObject(CurrentUser.getName(), remoteUrl, operation, "", propertiesAsString);
            }
        }catch (VelnonexException ex){
            if(!skipErrorDialog){
                IBISMessage.getInstance().showError(ex);
            }
            Tracer.error("makeCall: ", ex);
            endWithError =true;
        }
        catch (Exception ex){
            IBISMessage.getInstance().showErrorByKey(I_ERROR, ex);
            Tracer.error("makeCall: ", ex);
            endWithError =true;
        }finally{
            reloadPanelData();
        }
        return endWithError;
    }

    /**
     * show a dialog to add or modify a remote connector
     *
     * @param propertyHandler
     * @return
     */
    private boolean showRemoteConnectorAddPanel(ModulePropertyHandler propertyHandler, String title, String desc){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("showRemoteConnectorAddPanel: ");
        }
        // One-page wizard in EDIT mode over the given handler. finished(), read after showAsDialog
        // returns, tells the caller whether to send the call.
        ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(propertyHandler, WizardMode.EDIT);
        moduleEditorWizard.addPanel("HTTPSPanel", new RemoteConnectorAddPanel(title, desc));
        moduleEditorWizard.setFirst();
        moduleEditorWizard.setPreferredSize(new Dimension(ADDPANEL_WIDTH, ADDPANEL_HEIGHT));
        moduleEditorWizard.showAsDialog("");
        return moduleEditorWizard.finished();
    }

    /**
     * show a file dialog
     *
     * @param title the title of the dialog
     * @return the selected file
     */
    private File showFileDialog(String title) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("showFileDialog(title=" + title + ")");
        }
        // Only single files can be chosen, limited by the jar filter. Returns null when the dialog
        // is not approved.
        IBISFileChooser fileChooser = new IBISFileChooser(title);
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setFileFilter(new JarFileFilter());
        if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            return fileChooser.getSelectedFile();
        } else {
            return null;
        }
    }

    /**
     * These read one column of the first selected row, which is what JTable.getSelectedRow
     * returns.
     */
    private String getSelectedSystemType(){
        return getSelectedRowValue(IS_SYSTEM_TYPE);
    }

    private String getSelectedSystemId(){
        return getSelectedRowValue(IS_SYSTEM_ID);
    }

    private String getSelectedConnectionStatus(){
        return getSelectedRowValue(IS_CONNECTION_STATUS);
    }

    /**
     * a wizard panel to add or modify a remote connector
     */
    private class RemoteConnectorAddPanel extends ModuleEditorWizardBasePanel{
        /**
         * Spinner value used when the handler has no WatchDogPort.
         */
        private static final int WATCH_DOG_DEFAULT_PORT_NUMBER = 8686;
        private IBISJComboBox<String> remoteUrlComboBox;
        private IBISJTextField pingTimeTextField;
        private IBISJSpinner watchDogPort;
        private IBISJTextField serverUrlTextField;

        public RemoteConnectorAddPanel(String title, String desc){
            super();
            setTitle(title);
            setDescription(desc);
        }

        @Override
        protected void initializePanel(){
            // The two entries are only suggestions. The combo is editable, and prepareComponents
            // selects the stored RemoteConnectorUrl, or an empty string for a new connection.
            String[] urls = { "http://localhost:8585/rc", "http://localhost:8000/ibis/servlet/IBISSoapServlet" };
            remoteUrlComboBox = IBISComponentFactory.createComboBox(urls).withName("RemoteUrls");
            remoteUrlComboBox.setEditable(true);
            pingTimeTextField = IBISComponentFactory.createTextField().withName(PING_TIME);
            // Not editable by typing, so the seconds value changes only through the period dialog
            // opened by the browse button.
            pingTimeTextField.setEditable(false);
            BrowsableTextComponent pingTimeBrowsable = new BrowsableTextComponent(pingTimeTextField, "...", new AbstractToolsetAction(){
                @Override
                public void perform(ActionEvent event){
                    DayToSecondTimePeriodDialog dialog = new DayToSecondTimePeriodDialog(ConnectionManagerPanel.this);
                    // The field's seconds are handed to the dialog as a Long. The dialog's value
                    // is written back only on OK.
                    Long value = Long.valueOf(pingTimeTextField.getText());
                    dialog.setValue(value);
                    dialog.pack();
                    dialog.pack();
                    dialog.setLocationRelativeToOwner();
                    dialog.setVisible(true);
                    if (!dialog.isCanceled()){
                        pingTimeTextField.setText(dialog.getValue());
                    }
                }
            });
            watchDogPort = IBISComponentFactory.createPortSpinner(WATCH_DOG_DEFAULT_PORT_NUMBER).withName(WATCH_DOG_PORT);
            serverUrlTextField = IBISComponentFactory.createTextField().withName(SERVER_URL);
            IBISJButton remoteConnectorButton = IBISComponentFactory
                    .createButton(
                            getLangString(
                                    "ConnectionManagerSSLConfiguration")).withName("RemoteConnector");
            remoteConnectorButton.setMargin(new Insets(2, 2, 2, 2));
            // Opens the SSL settings for the same model, see showRemoteConfiguration.
            remoteConnectorButton.addActionListener(e -> showRemoteConfiguration());
            String groupName = getLangString("ConnectionManagerConnectionData");
            DialogGroupPanel connectionDataPanel = new DialogGroupPanel(groupName);
            JPanel boxLayoutPanel = DialogPanel.createBoxLayoutPanel(new Component[] { remoteUrlComboBox, remoteConnectorButton });
            // Gives the URL row the preferred height of a plain text field, matching the IS URL
            // row below it.
            boxLayoutPanel.setPreferredSize(new Dimension(boxLayoutPanel.getPreferredSize().width, serverUrlTextField.getPreferredSize().height));
            connectionDataPanel.addAsRow("ConnectionManagerRemoteUrl", boxLayoutPanel);
            connectionDataPanel.addAsRow("ConnectionManagerISUrl", serverUrlTextField);
            groupName = "Monitoring";
            DialogGroupPanel monitoringPanel = new DialogGroupPanel(groupName);
            monitoringPanel.addAsRow("ConnectionManagerPingTime", pingTimeBrowsable);
            monitoringPanel.addAsRow("ConnectionManagerWatchdogPort", watchDogPort);
            // Aligns the label column of both groups.
            DialogPanel.normalizeDividerPosition(connectionDataPanel, monitoringPanel);
            DialogPanel wizardPanel = new DialogPanel();
            wizardPanel.addAsRow(connectionDataPanel);
            wizardPanel.addAsRow(monitoringPanel);
            add(wizardPanel);
        }

        @Override
        protected void prepareComponents(){
            remoteUrlComboBox.setSelectedItem(getModel().getProperty(REMOTE_CONNECTOR_URL, ""));
            String url = CurrentUser.getUrl();
            if (url.contains("localhost")){
                try{
                    url = IBISUtilsHandler.replaceChars(url, "localhost", InetAddress.getLocalHost().getHostName());
                }
                catch (Exception ex){
                    Tracer.error("prepareComponents: ignore ", ex);
                }
            }
            // PingTime is stored in milliseconds but shown in seconds. The default 300000 ms
            // appears as "300".
            long pingTimeMillis = Long.parseLong(getModel().getProperty(PING_TIME, "300000"));
            if (Tracer.isDebugEnabled()){
                Tracer.debug("prepareComponents: " + pingTimeMillis + " sec");
            }
            pingTimeTextField.setText(Long.toString(pingTimeMillis / 1000L));
            serverUrlTextField.setText(getModel().getProperty(SERVER_URL, url));
            int port = getModel().getIntProperty(WATCH_DOG_PORT, WATCH_DOG_DEFAULT_PORT_NUMBER);
            // Bounds checking keeps a stored port outside the spinner's range from being set as
            // is.
            watchDogPort.setValueWithBoundsChecking(Integer.valueOf(port));
        }

        @Override
        public WizardErrors validatePanel(){
            return null;
        }

        @Override
        public void savePanel(){
            // Converts the seconds back to milliseconds. For example, "300" is stored as "300000".
            // The port is stored as an int.
            getModel().setProperty(REMOTE_CONNECTOR_URL, remoteUrlComboBox.getSelectedItemString());
            getModel().setProperty(SERVER_URL, serverUrlTextField.getText());
            getModel().setProperty(WATCH_DOG_PORT, ((Integer) watchDogPort.getValue()).intValue());
            long pingTimeMillis = Long.parseLong(pingTimeTextField.getText()) * 1000L;
            getModel().setProperty(PING_TIME, Long.toString(pingTimeMillis));
        }

        void showRemoteConfiguration(){
            // Saves first, so the SSL wizard starts from the values currently in this panel.
            savePanel();
            ModuleEditorWizard moduleEditorWizard = new ModuleEditorWizard(getModel(), WizardMode.EDIT);
            SecureRemoteConnectorPanel panel = new SecureRemoteConnectorPanel(getLangString("RemoteSSLDescription"));
            moduleEditorWizard.addPanel("HTTPSPanel", panel );
            moduleEditorWizard.setFirst();
            moduleEditorWizard.setPreferredSize(new Dimension(ADDPANEL_WIDTH, ADDPANEL_HEIGHT));
            moduleEditorWizard.showAsDialog(getLangString("ConnectionManagerSSLConfiguration"));
            // Re-selects RemoteConnectorUrl from the model after the SSL dialog, so the combo
            // shows the URL the model now holds.
            remoteUrlComboBox.setSelectedItem(getModel().getProperty(REMOTE_CONNECTOR_URL));
        }
    }

    /**
     * a dialog to get the login data for the remote connector
     */
    private static class SimpleLoginDialog extends AbstractDialog{
        private IBISJTextField userNameField;
        private IBISJPasswordField passwordField;
        private IBISJTextField serverUrlField;
        /**
         * True shows the server URL row and the login title, description and OK label. False gives
         * the synchronize variant with only name and password.
         */
        boolean showUrl;

        public SimpleLoginDialog(Component parent, boolean showURL){
            super(getTopParentFrame(parent));
            showUrl = showURL;
            buildDialog();
        }

        @Override
        protected String getDialogTitle(){
        	if (showUrl){
        		return getLangString("ConnectionManagerLogin.DialogTitle");
        	}
        	else{
        		return getLangString("ConnectionManagerSynchronize.DialogTitle");
        	}
        	
        }

        @Override
        protected String getDialogDescription(){
        	if (showUrl){
        		return getLangString("ConnectionManagerLogin.DialogDescription");
        	}
        	else{
        		return getLangString("ConnectionManagerSynchronize.DialogDescription");
        	}
        }

        public String getUserName(){
            return this.userNameField.getText();
        }

        public void setUserName(String userName){
            this.userNameField.setText(userName);
        }

        public String getPassword(){
            return new String(passwordField.getPassword());
        }

        public void setPassword(String password){
            this.passwordField.setText(password);
        }

        public void setServerUrl(String serverUrl){
            this.serverUrlField.setText(serverUrl);
        }

        public String getServerUrl(){
            return this.serverUrlField.getText();
        }

        @Override
        protected JComponent getFirstFocusComponent(){
            return getOkButton();
        }

        @Override
        protected boolean validateDialog(){
            // Checks name, password and URL in that order. The first invalid field gets the focus
            // and the dialog stays open.
            LoginEntryValidator validator = new LoginEntryValidator(getUserName(), getPassword(), getServerUrl(), null);
            if (!validator.isValidUsername()){
                ComponentUtils.requestFocus(this.userNameField);
                return false;
            }
            if (!validator.isValidPassword()){
                ComponentUtils.requestFocus(this.passwordField);
                return false;
            }
            if (!validator.isValidServerURL()){
                ComponentUtils.requestFocus(this.serverUrlField);
                return false;
            }
            return true;
        }

        @Override
        protected JComponent createInputPane(){
            userNameField = IBISComponentFactory.createTextField(30).withName("UserName");
            userNameField.setAllowWhitespaces(false);
            // The pattern matches a leading dot or any run of characters other than letters,
            // digits, hyphen, underscore, dot and space.
            userNameField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", BasePanel.getLangString("LimitedIdentifierString"));
            passwordField = new IBISJPasswordField();
            serverUrlField = IBISComponentFactory.createTextField().withName("ServerURL");
            serverUrlField.setEditable(false);
            JPanel creationPanel = new JPanel(new PropertyLayout());
            creationPanel.setBorder(INPUT_PANE_BORDER);
            creationPanel.add(new JLabel(getLangString("LoginName")));
            creationPanel.add(userNameField);
            creationPanel.add(new JLabel(getLangString("Password")));
            creationPanel.add(passwordField);
            if (showUrl){
            	creationPanel.add(new JLabel(getLangString("login.dialog.serverURL")));
            	creationPanel.add(serverUrlField);
            }
            return creationPanel;
        }

        @Override
        protected String getOkButtonLabelKey(){
        	if (showUrl){
        		return "ServerLogin";
        	}
        	else {
        		return super.getOkButtonLabelKey();
        	}
        }

        @Override
        protected String getOkButtonLabelMnemonicKey(){
        	if (showUrl){
        		return "ServerLogin_MNEMONIC";
        	}
        	else {
        		return super.getOkButtonLabelMnemonicKey();
        	}
        }

        @Override
         public String getComponentName(){
             return CONNECTION_MANAGER;
         }
    }

    @Override
    public void receiveEventList(Vector<EventData> eventList){
        Tracer.debug("receiveEventList(...)");
        // With the AutoRefreshConnectionManager option off, a batch causes no reload at all.
        for (int i = 0; i < eventList.size(); i++){
            EventData eventData = eventList.elementAt(i);
            //we analyze the type of the event
            if (eventData.isEventType("ConnectionLogEvent") && WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshConnectionManager)){
                //we want to update the table in the dialog
                reloadPanelData();
                //we only want to reload the panel data once for this event list
                break;
            }
        }
    }

    // *********** Table helper methods ***********

    String getSingleRowValue(int rowIndex, String columnName){
        return getRowValue(rowIndex, columnName);
    }

    private String getRowValue(int rowIndex, String columnName){
        // Looks the column up by name on each call. A null cell gives an empty string, so callers
        // never receive null.
        int index = monitorTable.getMonitorTableModel().findColumn(columnName);
        Object value = monitorTable.getMonitorTableModel().getValueAt(rowIndex, index);
        if (value != null){
            return value.toString();
        }
        return "";
    }

    String getSelectedRowValue(String columnName){
        return getSingleRowValue(monitorTable.getSelectedRow(), columnName);
    }

    /**
     * check for empty values
     *
     * @param name
     * @return
     */
    private boolean isEmptyRow(String name){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("isEmptyRow: name = " + name);
        }
        // Returns false as soon as any selected row has an unset value in the column. Otherwise it
        // returns true, which includes an empty selection.
        int rows[] = monitorTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++){
            String s = getSingleRowValue(rows[i], name);
            if (StringUtil.isNotSet(s)){
                return false;
            }
        }
        return true;
    }

    /**
     * check for an equal value
     *
     * @param name
     * @param value
     * @return
     */
    private boolean equalsRows(String name, String value){
        if (Tracer.isDebugEnabled()){
            Tracer.debug("equalsRows: name = " + name + ", value = " + value);
        }
        // True only when every selected row holds exactly the given value. An empty selection also
        // gives true.
        int rows[] = monitorTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++){
            String s = getSingleRowValue(rows[i], name);
            if (!s.equals(value)){
                return false;
            }
        }
        return true;
    }

    private String getUrlPopup(){
        // System ids serve as server addresses: login, modify and the upload commands use them as
        // URLs.
        return getSelectedSystemId();
    }

    private String[] getUrlsPopup(){
        return getSelectedSystemIds();
    }

    private boolean isDisplayMonitoringOnly(){
        // Holders of this right can view the table but not change anything. Every action except
        // login checks it.
        return CurrentUser.hasUseRight("monitoring_display_only");
    }

    private boolean isSingleRowSelected(){
        return (monitorTable.getSelectedRowCount() == 1);
    }

    @Override
    public boolean isDirty(){
        // The panel holds no unsaved edits, so it is never dirty and save has nothing to write.
        return false;
    }

    @Override
    public void save(){
        //nothing to do
    }

    @Override
    public String getComponentName(){
        return CONNECTION_MANAGER;
    }

    // *********** Actions ***********

    private class AddConnectionAction extends AbstractToolsetAction{
        public AddConnectionAction(){
            super(BasePanel.getLangString("ConnectionManagerAdd"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                // Adding depends only on the base check and the display-only right, not on the
                // selection.
                return (!isDisplayMonitoringOnly());
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            add();
        }
    }

    private class EditConnectionAction extends AbstractToolsetAction{
        public EditConnectionAction(){
            super(BasePanel.getLangString("IBISTableModify"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                // Editing needs exactly one row whose type is not a client, portal, process user
                // server, mail server, database or deployment stage.
                if (isSingleRowSelected()){
                    String type = getSelectedSystemType();
                    return !isGuiType(type) && !"Portal".equals(type)
                            && !isPortalServer(type) && !isProcessServer(type)
                            && !isMailServer(type) && !isDBConnection(type) && !isDeploymentStages(type);
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            modify();
        }

        private boolean isDeploymentStages(String type) {
            return DEPLOYMENT_STAGES_COMPARE.equals(type) || DEPLOYMENT_STAGES.equals(type);
        }
    }

    /**
     * delete connection command
     */
    private class DeleteConnectionAction extends AbstractToolsetAction{
        public DeleteConnectionAction(){
            super(BasePanel.getLangString("IBISTableDelete"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                // Every selected row is checked. One row with an empty or protected type disables
                // delete for the whole selection. Deployment-stage rows are allowed.
                int[] rows = monitorTable.getSelectedRows();
                if (rows.length > 0){
                    for (int i = 0; i < rows.length; i++){
                        String type = getRowValue(rows[i], IS_SYSTEM_TYPE);
                        boolean notAllowed = type.isEmpty() || isGuiType(type)
                                || isProcessServer(type) || isPortalServer(type)
                                || isMailServer(type) || isDBConnection(type);
                        if (notAllowed){
                            return false;
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            int[] rows = monitorTable.getSelectedRows();
            String[] urls = null;
            ArrayList<String> url = new ArrayList<String>();
            String[] status = new String[rows.length];
            ArrayList<String> compareDeployList = new ArrayList<String>();
            ArrayList<String> deployList = new ArrayList<String>();

            int i = 0;
            // Rows are split into deploy stages, compare stages and server connections. status is
            // filled only for server connections and advanced with them, so status[j] belongs to
            // urls[j].
            for (int row : rows) {
                String type = getRowValue(row, IS_SYSTEM_TYPE);
                if (DEPLOYMENT_STAGES.equals(type)) {
                    deployList.add(getRowValue(row, IS_SYSTEM_ID));
                } else if (DEPLOYMENT_STAGES_COMPARE.equals(type)) {
                    compareDeployList.add(getRowValue(row, IS_SYSTEM_ID));
                } else {
                    url.add(getRowValue(row, IS_SYSTEM_ID));
                    status[i] = getRowValue(row, IS_CONNECTION_STATUS);
                    i++;
                }
            }


            // Local deployment entries are removed first, and the table is reloaded before the
            // server deletes begin.
            if(!deployList.isEmpty() || !compareDeployList.isEmpty()) {
                deleteCompareAndDeploySystem(compareDeployList, deployList);
                reloadPanelData();
            }

            urls = url.toArray(new String[url.size()]);

            for (int j = 0; j < urls.length; j++) {
                // Rows that already showed status "Error" are deleted without an error dialog. For
                // other rows a failure is shown. Each delete is a separate call, and each call
                // reloads the table.
                makeCall(urls[j], DELETE_CONNECTION, null, "Error".equalsIgnoreCase(status[j]));
            }
        }

        public void deleteCompareAndDeploySystem(List<String> compareDeployList, List<String> deployList) {
            if (!compareDeployList.isEmpty()) {
                updateRemoteSystem(compareDeployList);
            }

            if (!deployList.isEmpty()) {
                updateRemoteSystemForDeploy(deployList);
            }
        }

        private void updateRemoteSystem(List<String> compareDeployList) {
            // A read failure gives null and stops here, leaving the file untouched.
            Map<String, LinkedHashMap<String, String>> remoteSystemsMap = getRemoteSystemsMap();
            if (remoteSystemsMap == null) {
                return;
            }

            Iterator<Map.Entry<String, LinkedHashMap<String, String>>> iterator = remoteSystemsMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String,LinkedHashMap<String, String>> entry=iterator.next();
                for (String val : compareDeployList) {
                    LinkedHashMap<String, String> value = entry.getValue();
                    String urlPort = "http://" + value.get("url") + ":" + value.get("port") +  " (" + value.get("userName") + ")";
                    if (StringUtil.isSet(value.get("protocol"))) {
                        urlPort = value.get("protocol") + "://" + value.get("url") + ":" + value.get("port") +  " (" + value.get("userName") + ")";
                    }
                    if (urlPort.equals(val)) {
                        iterator.remove();
                    }
                }
            }

            // The remaining map is written back to the same remoteSystems.json in the user
            // directory. A write failure is only traced.
            String path = WorkSpace.getDirectoryUser().getPath() + File.separator + "remoteSystems.json";
            File location = new File(path);
            try (FileWriter fileWriter = new FileWriter(location)) {
                fileWriter.write(new ObjectMapper().writeValueAsString(remoteSystemsMap));
            } catch (IOException e) {
                Tracer.error(e.getMessage());
            }
        }

        private Map<String, LinkedHashMap<String, String>> getRemoteSystemsMap() {
            String path = WorkSpace.getDirectoryUser().getPath() + File.separator + "remoteSystems.json";
            File remoteSystemFile = new File(path);
            Map<String, LinkedHashMap<String, String>> remoteSystemsMap = new HashMap<>();
            // A missing or zero-length file yields an empty map. A read or parse failure is traced
            // and yields null.
            if (remoteSystemFile.exists()) {
                try {
                    remoteSystemsMap = remoteSystemFile.length() == 0 ? new HashMap<>() : new ObjectMapper().readValue(remoteSystemFile, Map.class);
                } catch (IOException e) {
                    Tracer.error(e.getMessage());
                    return null;
                }
            }

            return remoteSystemsMap;
        }

        private void updateRemoteSystemForDeploy(List<String> deployList) {
            // Round trip through the workspace properties: read all stored systems, drop those
            // whose display id matches, then store the rest.
            List<RemoteSystem> remoteSystemsList = getRemoteSystems();
            Iterator<RemoteSystem> iterator = remoteSystemsList.iterator();

            while(iterator.hasNext()) {
                RemoteSystem remoteSystem = iterator.next();
                for (String val : deployList) {
                    String urlPort = remoteSystem.getUrl() + " (" + remoteSystem.getLogin() +  ")";
                    if (urlPort.equals(val)) {
                        iterator.remove();
                        break;
                    }
                }
            }

            storeRemoteSystems(remoteSystemsList);
        }

        protected void storeRemoteSystems(List<RemoteSystem> allRemoteSystems) {
            // Both lists are reset to "@@@", which the readers treat as empty, before the
            // remaining systems are appended.
            WorkSpace.setProperty(LAST_IS_WF_DEPLOY, "@@@");
            WorkSpace.setProperty(LAST_RS_WF_DEPLOY, "@@@");
            for (RemoteSystem rs : allRemoteSystems) {
                if (rs.isSelected()) {
                    // Each system is four fields joined by "@@@": url, login, ciphered password
                    // and userOrGroup. The second selected system is appended after the first, so
                    // the property becomes urlA@@@loginA@@@pwA@@@ugA@@@urlB@@@...; unselected
                    // systems go to the other key.
                    String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@" + PropertyHelper.cipherPassword(rs.getPassword()) + "@@@" + rs.getUserOrGroup();
                    String alreadySelected = WorkSpace.getProperty(LAST_IS_WF_DEPLOY);
                    if (!alreadySelected.equalsIgnoreCase("@@@"))
                        value = alreadySelected + "@@@" + value;
                    WorkSpace.setProperty(LAST_IS_WF_DEPLOY, value);
                } else {
                    String value = rs.getUrl() + "@@@" + rs.getLogin() + "@@@" + PropertyHelper.cipherPassword(rs.getPassword()) + "@@@" + rs.getUserOrGroup();
                    String alreadySelected = WorkSpace.getProperty(LAST_RS_WF_DEPLOY,"");
                    if (!alreadySelected.equalsIgnoreCase("@@@"))
                        value = alreadySelected + "@@@" + value;
                    WorkSpace.setProperty(LAST_RS_WF_DEPLOY, value);
                }
            }
            WorkSpace.saveProperties();
        }

        public List<RemoteSystem> getRemoteSystems() {
            // The "@@@" marker means no stored systems. Systems from the IS key come back
            // selected, and those from the RS key come back unselected, preserving the flag
            // through storeRemoteSystems.
            String lastUsedIS = WorkSpace.getProperty(LAST_IS_WF_DEPLOY);
            if (StringUtil.isSet(lastUsedIS) && lastUsedIS.equalsIgnoreCase("@@@")) lastUsedIS = null;
            String lastUsedRS = WorkSpace.getProperty(LAST_RS_WF_DEPLOY);
            if (StringUtil.isSet(lastUsedRS) && lastUsedRS.equalsIgnoreCase("@@@")) lastUsedRS = null;
            List<RemoteSystem> rsList = new ArrayList<RemoteSystem>();
            if (lastUsedIS != null) {
                rsList.addAll(getRemoteSystemsPreselected(lastUsedIS, true));
            }
            if (lastUsedRS != null) {
                rsList.addAll(getRemoteSystemsPreselected(lastUsedRS, false));
            }
            return rsList;
        }

        protected List<RemoteSystem> getRemoteSystemsPreselected(String systems, boolean selected) {
            List<RemoteSystem> rsList = new ArrayList<RemoteSystem>();
            // The exploded list is read in groups of four, in the field order written by
            // storeRemoteSystems. A password is deciphered only when it looks like a ciphered
            // string.
            List<String> isList = StringUtil.explode("@@@", systems);
            for (int i = 0; i < isList.size(); i += 4) {
                String url = isList.get(i);
                String login = isList.get(i + 1);
                String password = isList.get(i + 2);
                if (PropertyHelper.isMaybeValidCipheredPasswordString(password))
                    password = PropertyHelper.decipherPassword(password);
                String userOrGroup = isList.get(i + 3);
                // With SaveAndPreselectDeployment on, an empty userOrGroup is replaced by "user:
                // ".
                boolean isSaveAndPreselectDeploymentEnabled = WorkSpace.getBooleanProperty(WorkbenchDiagramDesignerOptions.SaveAndPreselectDeployment);
                if(isSaveAndPreselectDeploymentEnabled && userOrGroup.isEmpty()) {
                    userOrGroup = "user:  ";
                }
                RemoteSystem rs = new RemoteSystem(url, login, password, userOrGroup);
                rs.setSelected(selected);
                rsList.add(rs);
            }
            return rsList;
        }
    }

    /**
     * connection login command
     */
    private class ConnectionLoginAction extends AbstractToolsetAction{
        public ConnectionLoginAction(){
            super(BasePanel.getLangString("ConnectionManagerLogin"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isSingleRowSelected()){
                    String type = getSelectedSystemType();
                    // Login is offered only for a single velnonex IS row with a non-error status,
                    // and not while already logged in to another server.
                    return StringUtil.isSet(type) && type.contains(VELNONEX_IS)
                            && !CurrentUser.isOnOtherServer() && isNotErrorConnectionStatus();
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            login(getUrlPopup());
        }
    }

    /**
     * restart connection command
     */
    private class RestartRemoteConnectionAction extends AbstractToolsetAction{
        public RestartRemoteConnectionAction(){
            super(BasePanel.getLangString("ConnectionManagerRestart"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                // Restart needs one remote connector row that is not in error and shows a version.
                if (isSingleRowSelected()){
                    String type = getSelectedSystemType();
                    boolean isRemoteConnector = isRemoteConnectorType(type) && isNotErrorConnectionStatus();
                    boolean isSetVersion = StringUtil.isSet(getSelectedVersion());
                    return isRemoteConnector && isSetVersion;
                }
            }
            return false;
        }

        private String getSelectedVersion(){
            return getSelectedRowValue(IS_VERSION);
        }

        @Override
        public void perform(ActionEvent event){
            makeCall("restartRemoteConnection", null);
        }
    }

    /**
     * stop connection command
     */
    private class StopRemoteConnectionAction extends AbstractToolsetAction{
        public StopRemoteConnectionAction(){
            super(BasePanel.getLangString("ConnectionManagerStop"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                if (isSingleRowSelected()){
                    String type = getSelectedSystemType();
                    return isRemoteConnectorType(type) && isNotErrorConnectionStatus();
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            // Type and id are read before the call because makeCall reloads the table afterwards.
            String type = getSelectedSystemType();
            String url = getSelectedRowValue(IS_SYSTEM_ID);
            makeCall("stopRemoteConnection", null);
            if (isRemoteConnectorType(type)){
                int result = IBISMessage.getInstance().showQuestion(getLangString("ConnectionManagerRemoveStoppedConnection"));
                // A yes answer removes the stopped connection. Its error dialog is suppressed,
                // since the connection was just stopped.
                if (result == JOptionPane.YES_OPTION){
                    // Only after a yes answer is the stopped connector's row deleted.
                    makeCall(url, DELETE_CONNECTION, null, true);
                }
            }
        }
    }

    /**
     * update System Jars command
     */
    private class UpdateSystemLibrariesAction extends AbstractToolsetAction{
        public UpdateSystemLibrariesAction(){
            super(BasePanel.getLangString("ConnectionManagerSynchronizeSystemJars"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                if (isSingleRowSelected()){
                    // The conditions below read only the selected row.
                    String type = getSelectedSystemType();
                    // Synchronizing needs a remote connector or a type starting with "velnonex IS",
                    // a status of exactly "OK", and an older version, checked in
                    // isSynchronizeJars.
                    boolean canUploadJar = (isRemoteConnectorType(type) || type.startsWith(VELNONEX_IS))
                            && equalsRows(IS_CONNECTION_STATUS, "OK");
                    return canUploadJar && isSynchronizeJars();
                }
            }
            return false;
        }

        /**
         * check the version
         *
         * @return
         */
        private boolean isSynchronizeJars() {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("isSynchronizeJars: IBISConfigurationSuite.myServerBuildBranch = "
                        + IBISConfigurationSuite.myServerBuildBranch);
            }
            // Without a known server build branch the comparison uses "Head".
            String serverBranch;
            if (StringUtil.isSet(IBISConfigurationSuite.myServerBuildBranch)) {
                serverBranch = IBISConfigurationSuite.myServerBuildBranch;
            } else {
                serverBranch = "Head";
            }
            int[] rows = monitorTable.getSelectedRows();
            // Only the first selected row decides, because every branch of the loop returns. An
            // empty selection gives true. A missing version or one equal to the server branch
            // gives false.
            for (int row : rows) {
                String version = getSingleRowValue(row, IS_VERSION);
                Tracer.debug("isSynchronizeJars: version of row " + row + " = " + version);
                if (StringUtil.isNotSet(version) || version.equals(serverBranch)) {
                    return false;
                }
                // The first three characters act as the major version. For example, server branch
                // A.B.12 and row version A.B.9-rc share "A.B", so checkVersion decides.
                String majorVersion = version.substring(0, 3);
                String majorServerBranch = serverBranch.substring(0, 3);
                if (majorVersion.equals(majorServerBranch)) {
                    return checkVersion(serverBranch, version);
                } else {
                    return false;
                }
            }
            return true;
        }

        private boolean checkVersion(String serverBranch, String version) {
            // Takes the third dot-separated part, cut at the first "-". For A.B.9-rc that is 9,
            // and for A.B.12 it is 12. The row needs synchronizing only when its number is lower:
            // 9 < 12 gives true.
            String[] versionArray = version.split("[.]");
            int minorVersion = version.contains("-") ? Integer.valueOf(versionArray[2].substring(0, versionArray[2].indexOf("-")))
                    : Integer.valueOf(versionArray[2]);
            String[] branchArray = serverBranch.split("[.]");
            int minorServerBranch = serverBranch.contains("-") ? Integer.valueOf(branchArray[2].substring(0, branchArray[2].indexOf("-")))
                    : Integer.valueOf(branchArray[2]);
            return (minorVersion < minorServerBranch);
        }

        @Override
        public void perform(ActionEvent event){
            synchronizeSystemJars();
        }
    }

    /**
     * upload jar command
     */
    private class UpdateLibraryAction extends AbstractToolsetAction{
        public UpdateLibraryAction(){
            super(BasePanel.getLangString("ConnectionManagerUploadJar"));
        }

        @Override
        public boolean canPerform(){
            if (super.canPerform()){
                if (isDisplayMonitoringOnly()){
                    return false;
                }
                // Upload needs one remote connector row with status "OK" and a set version, as
                // checked by isEmptyRow.
                if (isSingleRowSelected()){
                    String type = getSelectedSystemType();
                    boolean canUploadJar = isRemoteConnectorType(type) && equalsRows(IS_CONNECTION_STATUS,
                            "OK");
                    return canUploadJar && isEmptyRow(IS_VERSION);
                }
            }
            return false;
        }

        @Override
        public void perform(ActionEvent event){
            uploadJar();
        }
    }

    // *********** AutoRefresh methods ***********

    @Override
    public boolean isAutoRefreshEnabled(){
        // Reads the option by name with a default of true, so auto-refresh counts as enabled until
        // it is switched off.
        return WorkSpace.getBooleanProperty(MonitoringOptions.AutoRefreshConnectionManager.getName(), true);
    }

    @Override
    public void setAutoRefreshEnabled(boolean enabled){
        // Stores the flag that receiveEventList consults before reloading.
        WorkSpace.setBooleanProperty(MonitoringOptions.AutoRefreshConnectionManager, enabled);
    }

    @Override
    public boolean isAutoRefreshSelectable(){
        return true;
    }

    @Override
    public Character getTabIconFileName() {
        return '\uf8da';
    }
}
