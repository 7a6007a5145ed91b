/*
 * Swing panel that shows one cluster node in one of the modes reported by the owning
 * ClusterStatusPanel: a property sheet of node information, a server trace or web service log
 * viewer, or a workbench log viewer that reads local files. The constructor registers the panel as
 * a change listener on the node and builds a toolbar plus a mode-specific centre panel; every node
 * change and every refresh button press goes through refreshPanel, which reloads the node and then
 * updates the active centre panel. In the log modes the toolbar combo lists log files as "name
 * timestamp (N KB)" strings, and the buttons parse that text to get the file name and size.
 * cleanup must be called when the panel is discarded so the node stops notifying it.
 */
package com.velnonex.ibis.configuration.admin.cluster.trace;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.admin.cluster.ClusterStatusPanel;
import com.velnonex.ibis.configuration.admin.cluster.list.NodeListItem;
import com.velnonex.ibis.configuration.admin.logging.ToolsetTraceLogPanel;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.components.RolloverButton;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.util.ComponentUtils;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.property.I18nPropertyNameRenderer;
import com.velnonex.ibis.configuration.utils.property.IBISPropertySheetPanel;
import com.velnonex.ibis.configuration.utils.property.viewer.PropertyViewerRegistry;
import com.velnonex.ibis.server.cluster.data.Node;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for node changes; each ChangeEvent from the node triggers a full refreshPanel with an
 * empty log name.
 */
public class ClusterNodeDetailsPanel extends IBISJPanel implements ChangeListener {

    public static final String COMPONENT_NAME = "clusterNodeDetailsPanel";

    /**
     * Logger
     */
    private static final IBISTracer TRACER = IBISTracer.getTracer( ClusterNodeDetailsPanel.class );
    private static final long serialVersionUID = 1L;
    /**
     * Zero margins shared by the previous and next search buttons so they stay as small as their
     * icons.
     */
    private final Insets insets = new Insets(0, 0, 0, 0);
    /**
     * Fields holding Swing or node objects are transient so the serializable panel does not try to
     * write them.
     */
    private final transient Border emptyBorder = BorderFactory.createEmptyBorder(2, 0, 2, 0);
    /**
     * The node shown by this panel; it is both the source of change events and the object
     * refreshed by loadNode.
     */
    private final transient NodeListItem node;
    private NodeTraceLogPanel nodeTraceLogPanel;
    private ToolsetTraceLogPanel toolsetLogPanel;
    private IBISPropertySheetPanel propertySheetPanel;
    public RolloverButton searchButton;
    public JButton buttonRefresh;
    public ClusterStatusPanel clusterStatusPanel;
    public IBISJComboBox<Object> comboBoxTables;
    /**
     * Workbench log mode only: maps each combo entry to the file-name prefix before its last
     * hyphen, so the full local file name can be rebuilt from the selected entry.
     */
    public Map<String, String> toolsetLogs;
    private IBISJTextField searchField;
    /**
     * Tracks whether the search field and its previous and next buttons are currently shown;
     * toggleSearchField flips it and getSearchText reads it.
     */
    private boolean isSearchField=false;
    private RolloverButton previousButton;
    private RolloverButton nextButton;
    private IBISJButton viewButton;
    private IBISJButton downloadButton;

    /**
     * Threshold compared with the size parsed from the selected entry; above it, viewing asks
     * whether to download, view or cancel instead of loading directly.
     */
    public static final int FILE_SIZE = 500*1024;

    /**
     * Last size in KB read from the selected combo entry by getFileSize; zero disables the view
     * and download buttons.
     */
    private int value;

    /**
     * The listener is registered before the components are built, so a node change during
     * construction already reaches stateChanged. Only the server information mode loads data at
     * once; the log modes wait for the user to pick and view a file.
     */
    public ClusterNodeDetailsPanel( NodeListItem node, ClusterStatusPanel clusterStatusPanel ) {
        this.node = node;
        this.clusterStatusPanel = clusterStatusPanel;

        this.node.addNodeChangeListener( this );

        initComponents();

        if( ClusterStatusPanel.ClusterStatusPanelMode.SERVER_INFORMATION_MODE.equals( this.clusterStatusPanel.getClusterStatusPanelMode() ) ) {
            refreshPanel("");
        }
    }

    /**
     * Reloads the node from the cluster, then updates whichever centre panel the mode created. The
     * log panels receive an action command of "Refresh_" followed by the given name. In server
     * information mode the name is ignored and the property sheet is rebuilt from the reloaded
     * node.
     */
    public void refreshPanel(String log) {
        loadNode();
        if( this.clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.SERVER_INFORMATION_MODE ) {
            initializePropertySheetPanel();
        } else if( this.clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE ) {
            this.toolsetLogPanel.actionPerformed(new ActionEvent(this, 0, "Refresh_" + log));
        } else {
                // Trace and web service log modes land here; a hidden log panel is left untouched,
                // so refreshes are not sent to it.
                if(this.nodeTraceLogPanel.isVisible()) {
                    this.nodeTraceLogPanel.actionPerformed( new ActionEvent( this, 0, "Refresh_" + log ) );
                }
            }
        }

    /**
     * Builds the toolbar: the centred node name always, then a refresh button. In the three log
     * modes it also adds the search controls, the log file combo, and view and download buttons.
     * It runs from initComponents before the centre panel exists, so the listeners below only
     * reach nodeTraceLogPanel or toolsetLogPanel when they fire, not while they are being created.
     */
    private IBISJToolBar createToolbar() {

        String nodeName = this.node.getNodeName().getName();
        IBISJToolBar result = IBISComponentFactory.createToolBar( nodeName ).withName( "nodeToolBar" );

        // The etched border is set on this panel itself, not on the toolbar.
        setBorder( BorderFactory.createEtchedBorder());
        result.setFloatable( false );
        result.setBorderPainted( false );
        result.add( Box.createHorizontalGlue() );
        result.add( new JLabel( "       " + nodeName + "       " ) );
        result.add( Box.createHorizontalGlue() );

        if( clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE ||
            clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE ||
            clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE ) {
            searchButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SEARCH)) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    toggleSearchField();
                }
            }, "OpenSearchField");
            searchButton.setToolTipText(BasePanel.getLangString("Search"));
            result.add(searchButton);
            searchButton.setBorder(BorderFactory.createEmptyBorder());
            // Search stays disabled until a log file has been loaded through the view button.
            searchButton.setEnabled(false);

            searchField = IBISComponentFactory.createTextField().withName("Search");
            if (clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
                // Enter in the field searches from the current position (direction 0); the
                // previous and next buttons pass -1 and 1. Each call returns a Color that becomes
                // the field's text colour to show the search result.
                searchField.addActionListener(e -> setForegroundColor(ToolsetTraceLogPanel.searchKey(toolsetLogPanel,searchField.getText(), 0)));
                previousButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT))
                {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setForegroundColor(ToolsetTraceLogPanel.searchKey(toolsetLogPanel, searchField.getText(),-1));
                    }
                }, "PreviousSearchResult");
                nextButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setForegroundColor(ToolsetTraceLogPanel.searchKey(toolsetLogPanel, searchField.getText(),1));
                    }
                }, "NextSearchResult");
            } else {
                searchField.addActionListener(e -> setForegroundColor(NodeTraceLogPanel.searchKey(nodeTraceLogPanel,searchField.getText(), 0)));
                previousButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_LEFT))
                {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setForegroundColor(NodeTraceLogPanel.searchKey(nodeTraceLogPanel, searchField.getText(),-1));
                    }
                }, "PreviousSearchResult");
                nextButton = ComponentUtils.createButton(new AbstractAction("", ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_MINI_ARROW_RIGHT)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setForegroundColor(NodeTraceLogPanel.searchKey(nodeTraceLogPanel, searchField.getText(),1));
                    }
                }, "NextSearchResult");
            }

            searchField.setFont(new Font(searchField.getFont().getName(),Font.PLAIN,10));
            // The field takes the search button's minimum size so the toolbar height does not
            // change when the field appears.
            searchField.setPreferredSize(new Dimension(searchButton.getMinimumSize().width, searchButton.getMinimumSize().height));
            result.addSeparator(new Dimension(2, 0));
            // Inserted before the separator just added, so the field sits directly after the
            // search button while the arrow buttons follow the separator.
            result.add(searchField, result.getComponentCount() - 1);
            searchField.setVisible(false);


            previousButton.setToolTipText(BasePanel.getLangString("SearchBackward") + " ( shift F3 )");
            result.add(previousButton);
            previousButton.setMargin(insets);
            previousButton.setBorder(emptyBorder);
            previousButton.setVisible(false);

            nextButton.setToolTipText(BasePanel.getLangString("SearchForward") + " ( F3 )");
            result.add(nextButton);
            nextButton.setMargin(insets);
            nextButton.setBorder(emptyBorder);
            nextButton.setVisible(false);

            // Combo entries are strings such as "a1.log <timestamp> (12 KB)": the text before the
            // first space is the file name and the number between "(" and " KB" is the size.
            comboBoxTables = (IBISJComboBox) IBISComponentFactory.createComboBox().withName("TraceLogList");
            comboBoxTables.setMinimumSize(new Dimension(60, 20));
            comboBoxTables.setPreferredSize(new Dimension(60, 20));
            result.add(new JLabel(IBISConfigurationSuite.getLangString("LogFiles")), comboBoxTables);
            result.add(comboBoxTables);
            result.addSeparator();

            if(clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE) {
                fetchServerTraceLogFiles( "Tracelog_Files");
            } else if(clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE) {
                fetchServerTraceLogFiles( "Webservicelog_Files");
            } else if(clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
                fetchWorkbenchTraceLogFiles();
            }
            // The item listener is attached only after the first fill, so populating the combo
            // does not fire it. The initial button state is set below from getFileSize instead.
            comboBoxTables.addItemListener(itemListener);

            //Refresh Button
            ImageIcon refreshImage = ImageServer.getInstance().getImageIcon( IconConstants.TOOLBAR_REFRESH );
            // This button is replaced by the assignment after this block, which builds the refresh
            // button that the toolbar actually contains.
            buttonRefresh = (JButton) IBISComponentFactory.createButton( new AbstractToolsetAction(null, refreshImage) {
                @Override
                public void perform( ActionEvent event ) {
                    String selectedItemString = comboBoxTables.getSelectedItemString();
                    refreshPanel(selectedItemString.substring(0, selectedItemString.indexOf(" ")));
                }
            } ).withName( "refreshButton" );

            ImageIcon viewButtonIcon = ImageServer.getInstance().getImageIcon("16x16/BPD-configuration-list_data-object_16.png");
            viewButton = IBISComponentFactory.createButton(new AbstractToolsetAction(null, viewButtonIcon) {
                @Override
                public void perform(ActionEvent event) {
                    String selectedItemString = comboBoxTables.getSelectedItemString();
                    // Parses the size of the selected entry, for example 12 from "a1.log
                    // <timestamp> (12 KB)". A selection without "(" or " KB" makes substring or
                    // parseInt throw.
                    int i = selectedItemString.indexOf("(");
                    int filesize = Integer.parseInt(selectedItemString.substring(i + 1, selectedItemString.indexOf(" KB")));
                    String yesNo = getLangString("LogPanel.Question.SaveChanges");
                    String title = getLangString("LogPanel.Question.Title");
                    Object[] saveViewCancel = {getLangString("LogPanel.Question.Download"), getLangString("LogPanel.Question.View"), getLangString("LogPanel.Question.Cancel")};
                    if(
                       clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE ||
                            clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE
                    ) {
                        // Large files prompt for Download (index 0), View (index 1) or Cancel. Any
                        // other result, including -1 when the dialog is closed, returns before the
                        // buttons below are enabled.
                        if (filesize > FILE_SIZE) {
                            int choose=JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite, yesNo, title, JOptionPane.DEFAULT_OPTION,
                                    JOptionPane.QUESTION_MESSAGE, null, saveViewCancel, saveViewCancel[0]);
                            if (choose==0){
                                nodeTraceLogPanel.saveServerTraceFile(selectedItemString.substring(0, selectedItemString.indexOf(" ")));
                            } else if (choose==1){
                                nodeTraceLogPanel.loadData(selectedItemString.substring(0, selectedItemString.indexOf(" ")));
                            } else {
                                return;
                            }
                        } else {
                            nodeTraceLogPanel.loadData(selectedItemString.substring(0, selectedItemString.indexOf(" ")));
                        }
                    }
                    else if( clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
                        // For workbench logs the name is rebuilt as the stored prefix, a hyphen
                        // only when WorkSpace reports the unique-file client UID flag, and the
                        // entry's text up to the first space. For example, prefix "wb-trace" and
                        // entry "a1.log ..." give "wb-trace-a1.log".
                        if (toolsetLogs != null) {
                            String traceFileName = toolsetLogs.get(selectedItemString)+
                                    (WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "")+
                                    selectedItemString.substring(0,selectedItemString.indexOf(" "));

                            if (filesize > FILE_SIZE) {
                                int choose=JOptionPane.showOptionDialog(BasePanel.myIBISConfigurationSuite, yesNo, title, JOptionPane.DEFAULT_OPTION,
                                        JOptionPane.QUESTION_MESSAGE, null, saveViewCancel, saveViewCancel[0]);
                                if (choose==0){
                                    toolsetLogPanel.saveTraceFile(traceFileName);
                                } else if (choose==1){
                                    toolsetLogPanel.loadData(traceFileName);
                                } else {
                                    return;
                                }
                            } else {
                                toolsetLogPanel.loadData(traceFileName);
                            }
                        }
                    }
                    // Refresh and search become usable only after a file has actually been loaded
                    // or saved here.
                    buttonRefresh.setEnabled(true);
                    searchButton.setEnabled(true);
                }
            } ).withName( "viewButton" );

            viewButton.setBorderPainted(false);
            viewButton.setPreferredSize(new Dimension(viewButtonIcon.getIconWidth(), viewButtonIcon.getIconHeight()));
            viewButton.setToolTipText(BasePanel.getLangString("ViewFileForLogPanel"));
            viewButton.setOpaque(false);
            value = getFileSize();
            if(value == 0) {
                viewButton.setEnabled(false);
            }
            result.add(viewButton);
            result.addSeparator();

            ImageIcon downloadImage = ImageServer.getInstance().getImageIcon( IconConstants.RULE_ARROW_DOWN );
            // Saves the selected file without viewing it: server modes pass the entry's file name
            // to the node log panel, and workbench mode rebuilds the local name the same way as
            // the view button.
            downloadButton = IBISComponentFactory.createButton( new AbstractToolsetAction(null, downloadImage) {
                @Override
                public void perform( ActionEvent event ) {
                    String selectedItemString = comboBoxTables.getSelectedItemString();
                    if(
                            clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE ||
                                    clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE
                    ) {
                        nodeTraceLogPanel.saveServerTraceFile(selectedItemString.substring(0,selectedItemString.indexOf(" ")));
                    }
                    else if( clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
                        String traceFileName = toolsetLogs.get(selectedItemString)+
                        (WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "")+selectedItemString.substring(0,selectedItemString.indexOf(" "));
                        toolsetLogPanel.saveTraceFile(traceFileName);
                    }
                }
            } ).withName( "downloadButton" );
            downloadButton.setBorderPainted(false);
            downloadButton.setPreferredSize(new Dimension(downloadImage.getIconWidth(), downloadImage.getIconHeight()));
            downloadButton.setToolTipText(BasePanel.getLangString("DownloadFile"));
            downloadButton.setOpaque(false);
            value = getFileSize();
            if(value == 0) {
                downloadButton.setEnabled(false);
            }
            result.add( downloadButton );
            result.addSeparator();
        }

        // The refresh button present in every mode. It stays disabled until a file has been
        // viewed, and in server information mode nothing enables it in this panel.
        ImageIcon refreshImage = ImageServer.getInstance().getImageIcon( IconConstants.TOOLBAR_REFRESH );
        buttonRefresh = (JButton) IBISComponentFactory.createButton( new AbstractToolsetAction(null, refreshImage) {
            @Override
            public void perform( ActionEvent event ) {
                String selectedItemString = comboBoxTables.getSelectedItemString();
                // Server log modes pass the whole selected entry, including timestamp and size, to
                // refreshPanel; workbench mode passes the rebuilt local file name instead.
                if( clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE ||
                        clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE) {
                    refreshPanel( selectedItemString);
                }
                else if( clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE){
                    String traceFileName= toolsetLogs.get(selectedItemString)+
                            (WorkSpace.isTraceUniqueFileAndClientUIDSet() ? "-" : "")+
                            selectedItemString.substring(0,selectedItemString.indexOf(" "));
                    refreshPanel( traceFileName);
                }

            }
        } ).withName( "refreshButton" );
        buttonRefresh.setBorderPainted(false);
        buttonRefresh.setPreferredSize( new Dimension( refreshImage.getIconWidth(), refreshImage.getIconHeight() ));
        buttonRefresh.setOpaque(false);
        buttonRefresh.setEnabled(false);
        result.add( buttonRefresh );
        result.addSeparator();

        return result;
    }

    /**
     * Returns the size in KB from the selected entry, or 0 when nothing is selected or the text is
     * empty. Zero also results for files under 1024 bytes, because fetchWorkbenchTraceLogFiles
     * shows sizes rounded down to whole KB.
     */
    private int getFileSize() {
        String selectedFileInfo = comboBoxTables.getSelectedItemString();
        if (StringUtil.isSet(selectedFileInfo)) {
            selectedFileInfo = selectedFileInfo.substring(selectedFileInfo.indexOf("(")+1, selectedFileInfo.indexOf(" KB"));
            return Integer.parseInt(selectedFileInfo);
        } else return 0;
    }

    /**
     * Only SELECTED events are handled, so the deselect event that accompanies each change is
     * ignored. Both buttons are enabled first and then disabled again when the new selection
     * reports 0 KB.
     */
    private final transient ItemListener itemListener = event -> {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            value = getFileSize();
            viewButton.setEnabled(true);
            downloadButton.setEnabled(true);
            if (value == 0) {
                viewButton.setEnabled(false);
                downloadButton.setEnabled(false);
            }
        }
    };

    /**
     * Replaces the combo items with the server's list for the given key, in the order returned.
     * Only VelnonexException is caught and logged. A missing client makes requireNonNull throw.
     */
    public void fetchServerTraceLogFiles(String logFiles){
        I_IBISClientInterface client = IBISClient.getBlockingInstanceIgnoreConnectionErrors();
        try {
            List<String> result = Objects.requireNonNull(client).getObjectList(
                    CurrentUser.getName(), "" ,logFiles);
            if(comboBoxTables.getItemCount() >= 0) {
                comboBoxTables.removeAllItems();
                result.forEach(comboBoxTables::addItem);
            }
        } catch (VelnonexException e) {
            TRACER.error("Error while fetching log files from the server", e);
        }
    }

    /**
     * Lists the user log directory, keeps files whose names start with the workbench trace prefix,
     * and sorts them newest first by modification time. Each file becomes "name timestamp
     * (size/1024 KB)". A missing or unreadable directory makes listFiles return null, which
     * requireNonNull turns into a NullPointerException. toolsetLogs is recreated on every call, so
     * it only describes the current list.
     */
    public void fetchWorkbenchTraceLogFiles() {
        File directory = new File(WorkSpace.getSystemUserLogDirectory());
        File[] logFiles = directory.listFiles();
        String traceHeaderPrefix = WorkSpace.getWorkbenchTraceLogEnabledFormat();
        toolsetLogs = new HashMap<>();
        List<String> result = Arrays.stream(Objects.requireNonNull(logFiles))
                .filter(file -> file.getName().startsWith(traceHeaderPrefix))
                .sorted(Comparator.comparingLong(File::lastModified).reversed()).map(file ->
                        file.getName() + " " + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ")
                                .format(new File(file.getPath()).lastModified()) + "(" + file.length() / 1024 + " KB)")
                .collect(Collectors.toUnmodifiableList());
        if(comboBoxTables.getItemCount() >= 0) {
            comboBoxTables.removeAllItems();
            for (String traceFileName : result) {
                // Splits at the last hyphen, which comes from the file name because the timestamp
                // uses slashes and colons. For example, "wb-trace-a1.log <time> (12 KB)" stores
                // key "a1.log <time> (12 KB)" with value "wb-trace", and the combo shows the key.
                // With no hyphen, the whole string is the key and the value is empty.
                toolsetLogs.put(traceFileName.substring(traceFileName.lastIndexOf("-")+1),
                        traceFileName.substring(0,Math.max(0,traceFileName.lastIndexOf("-"))));
                comboBoxTables.addItem(traceFileName.substring(traceFileName.lastIndexOf("-")+1));
            }
        }
    }

    /**
     * Adds the toolbar first, then exactly one centre component chosen by mode. Any mode other
     * than server information and workbench log, including trace and web service log, gets a
     * NodeTraceLogPanel built for that mode's file type.
     */
    private void initComponents() {
        if( TRACER.isDebugEnabled() ) {
            TRACER.debug( "initComponents" );
        }

        setLayout( new BorderLayout() );
        add( createToolbar(), BorderLayout.NORTH );

        DialogPanel dialogPanel = new DialogPanel();
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        ClusterStatusPanel.ClusterStatusPanelMode mode = clusterStatusPanel.getClusterStatusPanelMode();
        if( mode == ClusterStatusPanel.ClusterStatusPanelMode.SERVER_INFORMATION_MODE){
            this.propertySheetPanel = new IBISPropertySheetPanel();
            this.add( this.propertySheetPanel, BorderLayout.CENTER );
        } else if(mode == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
            toolsetLogPanel = new ToolsetTraceLogPanel();
            this.add(toolsetLogPanel, BorderLayout.CENTER);
        } else
        {
            this.nodeTraceLogPanel = new NodeTraceLogPanel( clusterStatusPanel.getClusterClient(), node.getNodeName(), mode.getFileType());
            this.add( this.nodeTraceLogPanel, BorderLayout.CENTER );
        }
    }

    /**
     * Detaches from the node so it no longer refreshes this panel, then releases the log panel
     * used by the mode. Server information mode has no extra cleanup.
     */
    public void cleanup() {
        this.node.removeNodeChangeListener( this );
        if(clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.TRACE_LOG_MODE ||
                clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WEB_SERVICE_LOG_MODE) {
            this.nodeTraceLogPanel.cleanup();
        } else if(clusterStatusPanel.getClusterStatusPanelMode() == ClusterStatusPanel.ClusterStatusPanelMode.WORKBENCH_LOG_MODE) {
            toolsetLogPanel.cleanup();
        }
    }

    @Override
    public void stateChanged( ChangeEvent e ) {
        refreshPanel("");
    }

    /**
     * The property update is queued with invokeLater so the Swing components change on the event
     * dispatch thread. It reads the node information map when the task runs, which is after
     * loadNode has replaced the node data.
     */
    private void initializePropertySheetPanel() {
        if( TRACER.isDebugEnabled() ) {
            TRACER.debug( "initializePropertySheetPanel" );
        }
        ClusterNodeDetailsPanel cndp = this;

        SwingUtilities.invokeLater( () -> {

            MapProperty mp = cndp.node.getNodeInformation().getNodeInformationMap();

            IBISProperty[] props = mp.getPropertyArray();
            cndp.propertySheetPanel.setProperties( props );
            cndp.propertySheetPanel.setMode( 0 );
            cndp.propertySheetPanel.setDescriptionFeatureVisible( true );
            cndp.propertySheetPanel.setDescriptionVisible( true );
            cndp.propertySheetPanel.getTable().setPropertyNameRenderer( new I18nPropertyNameRenderer() );
            cndp.propertySheetPanel.getTable().setHeaderEnabled( true );
            // Column 0 holds property names and column 1 holds values; both headers come from
            // language strings.
            cndp.propertySheetPanel.getTable().getTableHeader().getColumnModel().getColumn(0).setHeaderValue(BasePanel.getLangString("ServerConfigurationColumnName"));
            cndp.propertySheetPanel.getTable().getTableHeader().getColumnModel().getColumn(1).setHeaderValue(BasePanel.getLangString("ServerConfigurationColumnValue"));
            cndp.propertySheetPanel.setToolBarVisible( false );
            cndp.propertySheetPanel.setEditorRegistry( new PropertyViewerRegistry() );
        }
        );
    }

    /**
     * Asks the ClusterStatusPanel to load a fresh copy of the node by name and passes it into the
     * node object. A null result keeps the previous data. Any exception is only logged as a
     * warning, without the exception itself, so refreshPanel goes on with the data it already had.
     */
    private void loadNode() {
        if( TRACER.isDebugEnabled() ) {
            TRACER.debug( "loadNode" );
        }

        try{
            if( node != null) {
                Node tmpNode = clusterStatusPanel.loadNode( node.getNodeName() );
                if( tmpNode != null ) {
                    node.setNode( tmpNode, true );
                }
            }

        }catch( Exception ex) {
            TRACER.warn( "loadNode: An error occurred while loading the node." );
        }
    }

    /**
     * Shows or hides the search field together with its arrow buttons. When showing, it selects
     * the existing text and requests focus, so typing replaces the previous search term.
     */
    public void toggleSearchField() {
        if (isSearchField == false) {
            nextButton.setVisible(true);
            previousButton.setVisible(true);
            isSearchField = true;
            searchField.setVisible(true);
            searchField.setSelectionStart(0);
            searchField.setSelectionEnd(searchField.getText().length());
            searchField.requestFocus();

        } else {
            nextButton.setVisible(false);
            previousButton.setVisible(false);
            isSearchField = false;
            searchField.setVisible(false);
        }
    }

    /**
     * Returns null while the search field is hidden, even if it still holds text.
     */
    public String getSearchText () {
        return isSearchField ? searchField.getText(): null;
    }

    /**
     * Receives the Color returned by the searchKey calls to mark the outcome of a search in the
     * field's text.
     */
    public void setForegroundColor(Color fore) {
        searchField.setForeground(fore);
    }

    public NodeTraceLogPanel getNodeTracelog() {
        return nodeTraceLogPanel;
    }
    public ToolsetTraceLogPanel getToolSetlog() {
        return toolsetLogPanel;
    }
    /**
     * Compares with the mode currently reported by the ClusterStatusPanel, not one stored at
     * construction.
     */
    public boolean isPanelMode(ClusterStatusPanel.ClusterStatusPanelMode mode){
        return this.clusterStatusPanel.getClusterStatusPanelMode()==mode;
    }
}
