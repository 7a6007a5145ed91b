/*
 * Builds and runs the module editor: two module trees, server and local, sit in tabs on the left
 * of a split pane, and a card layout on the right swaps between a server detail pane and a local
 * detail pane, each holding a properties tab at index 0 and the active editor plugin's tab at
 * index 1. Selecting a tree tab switches the card and records the choice in the WorkSpace. Showing
 * a module resolves its plugin name through PluginManager to a client class, which is created by
 * reflection, cached per side and loaded with the module. Server events passed to receiveEventList
 * update the ServerModules cache and are rebroadcast through ObservationManager. initialize must
 * run before restoreWorkSpace and most other methods, and the panel state is saved on toolset
 * shutdown, on destruction, or by a JVM shutdown hook if neither has saved it.
 */
package com.velnonex.ibis.configuration.module;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.globalsearch.GlobalSearchNavigation;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.module.actions.LocalModuleCreateAction;
import com.velnonex.ibis.configuration.module.plugins.AbstractConnectorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_IBISModuleEditorPlugin;
import com.velnonex.ibis.configuration.module.plugins.I_ModulePlugin;
import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTabbedPane;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.panels.CardLayoutPanel;
import com.velnonex.ibis.configuration.ui.tree.TreeDecorator;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.FileUtil;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.IconConstants;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.ModuleEditorOptions;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.utils.xmltree.XmlPanelChild;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTree;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.designer.DesignerToolWindowManager;
import com.velnonex.ibis.configuration.workflowtool.utils.LastEditorUserNameExtractor;
import com.velnonex.ibis.configuration.workflowtool.utils.ModuleBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.ModulePropertiesResult;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

/**
 * The constructor registers this instance through setModuleEditorPanel, so the static helpers and
 * the event handlers below reach the live panel through getModuleEditorPanel rather than through a
 * reference passed in.
 */
public class ModuleEditorPanel extends BasePanel implements I_IBISClientPluginInterface,
                                                            I_EventBasePanel,
                                                            ObservationObserver,
                                                            I_SupportsHelp,
                                                            GlobalSearchNavigation,
                                                            PropertyChangeListener,
                                                            TabWithIcon {

    /**
     * Language key for the title and tooltip of the fixed properties tab that initialize adds to
     * both detail tabbed panes.
     */
    private static final String PROPERTIES = "Properties";
    private static final IBISTracer TRACER = IBISTracer.getTracer(ModuleEditorPanel.class);

    /**
     * Commands that actionPerformed matches against the text of the event source; texts not listed
     * there fall through to the BasePanel handling.
     */
    public static final String CMD_EDIT_MODULE = "EditModule";
    public static final String CMD_DEPLOY_MODULE = "ModuleDeployMenu";
    public static final String CMD_PUBLISH_MODULE = "PublishModule";
    public static final String CMD_EDIT_PROPERTIES = "EditProperties";
    public static final String CMD_SHOW_PROPERTIES = "ShowProperties";
    public static final String CMD_DELETE_MODULE = "DeleteModule";
    public static final String CMD_ADD_FAVOURITE = "AddFavourite";
    public static final String CMD_REMOVE_FAVOURITE = "RemoveFavourite";

    /**
     * These two values serve both as language keys for the tree tab titles and as the value stored
     * under LastTabbedPane, which restoreWorkSpace compares with equals.
     */
    public static final String TABBEDPANE_SERVER = "ServerModuleTree";
    public static final String TABBEDPANE_LOCAL = "LocalModuleTree";
    /**
     * Card names under which initialize registers the two detail tabbed panes in the
     * CardLayoutPanel; showModuleCard switches between them by these names.
     */
    public static final String SERVER_MODULE_CARD = "ServerModule";
    public static final String LOCAL_MODULE_CARD = "LocalModule";

    /**
     * Notified synchronously by setVisible each time the panel is shown or hidden.
     */
    public static final String MODULE_EDITOR_ACTIVATED_EVENT = "MODULE_EDITOR_ACTIVATED_EVENT";
    public static final String MODULE_EDITOR_DEACTIVATED_EVENT = "MODULE_EDITOR_DEACTIVATED_EVENT";

    /**
     * Additional event data values that processReceivedEvents checks before the event info; both
     * are handled as a module modification.
     */
    private static final String EDIT_MODULE = "Edit_Module";
    private static final String RELEASE_MODULE = "Release_Module";
    public static final String MODULE_EDITOR = "ModuleEditor";

    /**
     * Separate caches of editor plugins, keyed by client class name, for the local and the server
     * detail panes. A Swing component can have only one parent, so the same plugin class needs its
     * own instance in each pane. Both caches are cleared when the toolset destructor event
     * arrives.
     */
    private final Map<String, I_IBISModuleEditorPlugin> myModulePluginsForLocalView = new HashMap<String, I_IBISModuleEditorPlugin>();
    private final Map<String, I_IBISModuleEditorPlugin> myModulePluginsForServerView = new HashMap<String, I_IBISModuleEditorPlugin>();

    /**
     * Tab index 0 holds the server tree and index 1 the local tree, fixed by the order of addTab
     * in initialize; showServerModuleTreeTabbedPane and showLocalModuleTreeTabbedPane select by
     * these indexes.
     */
    private IBISJTabbedPane moduleTreesTabbedPane;

    private ServerModuleTree serverModuleTree;
    private LocalModuleTree localModuleTree;

    private CardLayoutPanel cardLayoutContainer;
    private IBISJSplitPane splitPane;

    /**
     * Created in the constructor so they exist before initialize; their first tab is the
     * properties panel, and any second tab is the current editor plugin.
     */
    private final IBISJTabbedPane serverModuleTabbedPane;
    private ModulePropertyPanel serverModulePropertyPanel;

    private final IBISJTabbedPane localModuleTabbedPane;
    private ModulePropertyPanel localModulePropertyPanel;
    private ModuleTopBarPanel moduleTopBarPanel;

    /**
     * Set by persistPanelState and read by the shutdown hook, so a state saved once by the toolset
     * events is not saved again when the JVM exits.
     */
    private boolean localStateSaved = false;

    /**
     * In the code shown this flag and isPublish are only read and written through their accessors;
     * nothing in this class acts on them.
     */
    private boolean isModuleSelected = false;
    private boolean isPublish = false;



    /**
     * Creates only the three tabbed panes; trees, property panels and layout are built later in
     * initialize. Registers for the two toolset events that eventOccurred handles.
     */
    public ModuleEditorPanel() {
        TRACER.debug("ModuleEditorPanel");
        moduleTreesTabbedPane = IBISComponentFactory.createTabbedPane().withName("ModuleTrees");

        serverModuleTabbedPane = IBISComponentFactory.createTabbedPane().withName("ServerModules");
        localModuleTabbedPane = IBISComponentFactory.createTabbedPane().withName("LocalModules");
        setModuleEditorPanel(this);

        ObservationManager.register("TOOLSET_DESTRUCTOR", this);
        ObservationManager.register("TOOLSET_SHUTDOWN", this);

    }

    @Override
    public String getPluginName()
    {
        // The display name is the translated MODULE_EDITOR string, which getComponentName and
        // getHelpIdentifier also return untranslated.
        return getLangString(MODULE_EDITOR);
    }

    @Override
    public String getImageName() {
        return "22x22/colored/tabbar_module_22.png";
    }

    /**
     * This panel hosts editor plugins rather than being one; createModuleEditorPlugin uses this
     * same flag to reject classes that are not module editor plugins.
     */
    @Override
    public boolean isModuleEditorPlugin() {
        return false;
    }
    public void setPublish(boolean publish)
    {
        this.isPublish=publish;
    }
    public boolean isPublish()
    {
        return isPublish;
    }

    /**
     * Reads the node from the property panel of the card that is visible, defaulting to the local
     * one. A module whose plugin name is, for example, "Chart" yields the help id "Plugin.Chart";
     * no node, no module data or an empty plugin name falls back to MODULE_EDITOR. Requires
     * initialize to have created the panels.
     */
    @Override
    public String getHelpIdentifier() {
        ModuleTreeNode moduleTreeNode = localModulePropertyPanel.getCurrentModuleTreeNode();
        if (cardLayoutContainer.isCardShown(ModuleEditorPanel.SERVER_MODULE_CARD)) {
            moduleTreeNode = serverModulePropertyPanel.getCurrentModuleTreeNode();
        }
        if (moduleTreeNode != null) {
            ModuleData moduleData = moduleTreeNode.getModuleData();
            if (moduleData != null ) {
                String pluginName = moduleTreeNode.getModuleData().getPluginName();
                if ( StringUtil.isSet(pluginName) ) {
                    return "Plugin." + pluginName;
                }
            }
        }
        return MODULE_EDITOR;
    }



    @Override
    public void initialize()
    {
        TRACER.debug("initialize()");
        // Builds the whole component tree once; the order of addTab calls below fixes the tab
        // indexes that other methods rely on.
        setLayout(new BorderLayout());
        moduleTopBarPanel = new ModuleTopBarPanel();

        serverModuleTree = new ServerModuleTree();
        // In a Swing JTree a row height of zero or less lets the cell renderer decide each row's
        // height, so the rows follow the renderer's label size.
        serverModuleTree.setRowHeight(0);
        localModuleTree = new LocalModuleTree();
        localModuleTree.setRowHeight(0);

        TreeDecorator serverTreeDecorator = new TreeDecorator(serverModuleTree);
        serverTreeDecorator.setShowStatusBar(true);
        moduleTreesTabbedPane.addTab(getLangString(TABBEDPANE_SERVER), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_SERVER), serverTreeDecorator);

        TreeDecorator localTreeDecorator = new TreeDecorator(localModuleTree);
        localTreeDecorator.setShowStatusBar(true);
        moduleTreesTabbedPane.addTab(getLangString(TABBEDPANE_LOCAL), ImageServer.getInstance().getImageIcon(IconConstants.CONTEXT_MENU_LOCAL), localTreeDecorator);

        serverModulePropertyPanel = new ModulePropertyPanel();
        serverModulePropertyPanel.setToolTipText(serverModulePropertyPanel.getPluginName());
        serverModuleTabbedPane.addTab(getLangString(PROPERTIES), null, serverModulePropertyPanel, getLangString(PROPERTIES));

        localModulePropertyPanel = new ModulePropertyPanel();
        localModulePropertyPanel.setToolTipText(localModulePropertyPanel.getPluginName());
        localModuleTabbedPane.addTab(getLangString(PROPERTIES), null, localModulePropertyPanel, getLangString(PROPERTIES));
        // Switching back to the properties tab re-reads the module properties, so that changes
        // made in the plugin tab are reflected each time the user returns to it.
        localModuleTabbedPane.addChangeListener((ChangeEvent event) -> {
            if (localModuleTabbedPane.getSelectedIndex() == 0) {
                // the properties tab got selected
                localModulePropertyPanel.refreshModuleProperties();
            }
        });

        // Only one of the two detail panes is visible at a time; the tree tab listener and the
        // show*ModuleCard methods keep the card in step with the selected tree tab.
        cardLayoutContainer = new CardLayoutPanel(0, 0);
        cardLayoutContainer.addCard(serverModuleTabbedPane, SERVER_MODULE_CARD);
        cardLayoutContainer.addCard(localModuleTabbedPane, LOCAL_MODULE_CARD);

        IBISJPanel moduleEditorPanel = IBISComponentFactory.createPanel(new BorderLayout()).withName("ModuleEditorDetails");
        moduleEditorPanel.add(moduleTopBarPanel, BorderLayout.NORTH);
        moduleEditorPanel.add(cardLayoutContainer, BorderLayout.CENTER);

        splitPane = IBISComponentFactory.createHorizontalSplitPane(moduleTreesTabbedPane, moduleEditorPanel).withName("Main");

        // The divider position is read from the WorkSpace here and written back by
        // persistPanelState.
        splitPane.setDividerLocation(WorkSpace.getIntegerProperty(ModuleEditorOptions.DividerLocationTreeAndEditor));
        splitPane.setOpaque(false);
        add(splitPane, BorderLayout.CENTER);

        // Added after both tree tabs exist, so the selection change from adding the first tab does
        // not reach the listener while the other components are still missing.
        moduleTreesTabbedPane.addChangeListener(new TabbedPaneStateChangeListener());

        // The server card is the default, matching the server tree tab that is selected first.
        showServerModuleCard();

        // Workspace property changes reach propertyChange, which reacts only to the designer font
        // size.
        WorkSpace.addPropertyChangeListener(this);


        // The hook runs on its own thread when the JVM exits and saves the current module, the
        // local modules and the divider only if persistPanelState has not already run through the
        // toolset events.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                if (!localStateSaved) {
                    //no destructors are called on shutdown, therefore we save our local settings here
                    TRACER.debug("Start shutdown hook: close module panel");
                    persistPanelState();
                }
            }
        });

    }
    @Override
    public void restoreWorkSpace() {
        // Loads both trees first, because getAndShowTreeNode below looks up the remembered paths
        // in the freshly built trees.
        TRACER.debug("restoreWorkSpace()");

        localModuleTree.openLocalModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
        reloadServerModuleTreeFromLocalFiles(serverModuleTree);

        String lastTabbedPane = WorkSpace.getStringProperty(ModuleEditorOptions.LastTabbedPane);

        // The stored string is turned into a name path; getAndShowTreeNode returns null when the
        // remembered module is no longer in the tree, which the checks below handle.
        String[] lastServerModulePathArray = TreeUtil.getPersistablePath(WorkSpace.getStringProperty(ModuleEditorOptions.LastServerModule));
        ModuleTreeNode lastServerModuleTreeNode = serverModuleTree.getAndShowTreeNode(lastServerModulePathArray);

        String[] lastLocalModulePathArray = TreeUtil.getPersistablePath(WorkSpace.getStringProperty(ModuleEditorOptions.LastLocalModule));
        ModuleTreeNode lastLocalModuleTreeNode = localModuleTree.getAndShowTreeNode(lastLocalModulePathArray);


        // Only a module node opens server details; folders and missing nodes leave the server
        // properties cleared.
        if (lastServerModuleTreeNode != null && lastServerModuleTreeNode.isModule()) {
            showServerModuleDetails(lastServerModuleTreeNode);
        } else {
            getServerModulePropertyPanel().clearModuleProperties();
        }

        if (lastLocalModuleTreeNode != null && lastLocalModuleTreeNode.isModule()) {
            // Saves whatever module the local plugin currently holds before the remembered module
            // is loaded into the local editor.
            saveCurrentModule();
            localModuleTree.openModuleEditor(lastLocalModuleTreeNode);
        }

        // A stored value matching neither constant, such as none at all, leaves the server tab and
        // server card chosen by initialize.
        if (TABBEDPANE_SERVER.equals(lastTabbedPane)) {
            showServerModuleTreeTabbedPane();
            showServerModuleCard();
        } else if (TABBEDPANE_LOCAL.equals(lastTabbedPane)) {
            showLocalModuleTreeTabbedPane();
            showLocalModuleCard();
        }
    }

    public ServerModuleTree getServerModuleTree() {
        return serverModuleTree;
    }

    public LocalModuleTree getLocalModuleTree() {
        return localModuleTree;
    }

    public boolean isModuleSelected() {
        return isModuleSelected;
    }

    public void setIsModuleSelected(boolean moduleSelected)
    {
        isModuleSelected = moduleSelected;
    }



    /**
     * Compares the translated title of the selected tab with the translated TABBEDPANE_SERVER, so
     * it depends on the titles set in initialize being used unchanged.
     */
    public boolean isServerModuleTreeTabbedPaneSelected() {
        return getCurrentModuleTreeTabbedPaneTitle().equals(getLangString(TABBEDPANE_SERVER));
    }

    public boolean isLocalModuleTreeTabbedPaneSelected() {
        return getCurrentModuleTreeTabbedPaneTitle().equals(getLangString(TABBEDPANE_LOCAL));
    }

    /**
     * Requires a selected tab; initialize adds two, so after it runs an index is always available.
     */
    private String getCurrentModuleTreeTabbedPaneTitle() {
        return moduleTreesTabbedPane.getTitleAt(moduleTreesTabbedPane.getSelectedIndex());
    }

    public void showServerModuleTreeTabbedPane() {
        // Index 0 is the server tree tab; the tab change listener then switches the card and
        // stores the choice.
        moduleTreesTabbedPane.setSelectedIndex(0);
    }

    public void showLocalModuleTreeTabbedPane() {
        moduleTreesTabbedPane.setSelectedIndex(1);
    }

    /**
     * Reloads the ServerModules cache first and then rebuilds each server tree from it, keeping
     * expansion and selection. The null checks let this be called before either panel exists.
     */
    public static void refreshServerModuleTrees() {
        TRACER.debug("refreshServerModuleTrees()");
        ServerModules.getInstance().loadModules();
        if (getModuleEditorPanel() != null) {
            reloadServerModuleTreeFromLocalFilesWithRestore(getModuleEditorPanel().getServerModuleTree());
        }
        if (getWorkflowPanel() != null) {
            reloadServerModuleTreeFromLocalFilesWithRestore(getWorkflowPanel().getTwfServerModulesTreeForDragAndDrop());
        }
    }

    /**
     * Reloads the tree freshly from the local files but restores the states of the treenodes
     * such as selections and expanded nodes.
     *
     * @param moduleTree the module tree to reload.
     */
    public static void reloadServerModuleTreeFromLocalFilesWithRestore(BaseModuleTree moduleTree) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("reloadServerModuleTreeFromLocalFilesWithRestore(moduleTree=" + moduleTree + ")");
        }
        // The state is captured before the model is rebuilt, since the reload replaces the nodes
        // that the saved paths describe.
        TreeState state = TreeUIUtil.saveTreeState(moduleTree);

        ArrayList<TreePath> versionParentTreePaths = new ArrayList<TreePath>();

        // Version children of a server module are loaded only on demand, so each module with an
        // expanded version node is recorded here and gets its children reloaded after the rebuild.
        if (moduleTree instanceof ServerModuleTree) {

            // If someone has expanded a version node and the model gets reloaded,
            // the parent node has to load its children again before the expansion can be restored.

            // 1. Looking for expanded version nodes
            for (TreePath treePath : TreeUIUtil.getExpandedTreePaths(moduleTree)) {
                if (treePath.getLastPathComponent() instanceof ModuleVersionTreeNode) {
                    // parent is a "real" module
                    ModuleTreeNode versionParent = (ModuleTreeNode) ((ModuleVersionTreeNode) treePath.getLastPathComponent()).getParent();
                    // now look if we already handled the parent or not. We just want one path for each module
                    // so multiple versions don't require us to reload multiple times
                    TreePath versionParentTreePath = TreeUtil.getTreePath(versionParent);
                    // Several expanded versions of one module yield only one parent path, so each
                    // module's children are loaded once.
                    if (!versionParentTreePaths.contains(versionParentTreePath)) {
                        // we did not load that parent -> put it on our list
                        versionParentTreePaths.add(versionParentTreePath);
                    }
                }
            }
        }

        // Rebuilds the tree for the current user's name, group and super group; from here on the
        // old TreePath objects point at discarded nodes.
        reloadServerModuleTreeFromLocalFiles(moduleTree);

        for (TreePath oldVersionParentPath : versionParentTreePaths) {
            // versionParent list now contains every parent node of a module which has
            // expanded version nodes inside

            // 1. get path by names because it may be we don't have the treePath object anymore
            String[] oldVersionParentPathAsStrings = TreeUtil.convert(oldVersionParentPath);
            if (oldVersionParentPathAsStrings != null) {
                // we got the names
                // 2. now let's search the node again with names like the user is searching a module
                TreePath newVersionParentPath = TreeUtil.findTreePathByNames(moduleTree, oldVersionParentPathAsStrings);
                if (newVersionParentPath != null) {
                    ServerModuleTreeNode serverModuleTreeNode = (ServerModuleTreeNode) newVersionParentPath.getLastPathComponent();
                    // Loading the children recreates the version nodes, so restoreTreeState below
                    // can find and expand the saved version paths.
                    serverModuleTreeNode.loadChildren(moduleTree);
                }
            }
        }
        // Restoring runs last, after the version children exist again.
        TreeUIUtil.restoreTreeState(moduleTree, state);
    }


    /**
     * Same steps as the server variant, but the rebuild loads the local modules; version parents
     * are only collected when the given tree is a ServerModuleTree.
     */
    public static void reloadLocalModuleTreeFromLocalFilesWithRestore(BaseModuleTree moduleTree) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("reloadLocalModuleTreeFromLocalFilesWithRestore (moduleTree="  + moduleTree + ")");
        }
        TreeState state = TreeUIUtil.saveTreeState(moduleTree);

        ArrayList<TreePath> versionParentTreePaths = new ArrayList<TreePath>();

        if (moduleTree instanceof ServerModuleTree) {

            for (TreePath treePath : TreeUIUtil.getExpandedTreePaths(moduleTree)) {
                if (treePath.getLastPathComponent() instanceof ModuleVersionTreeNode) {
                    // parent is a "real" module
                    ModuleTreeNode versionParent = (ModuleTreeNode) ((ModuleVersionTreeNode) treePath.getLastPathComponent()).getParent();
                    // now look if we already handled the parent or not. We just want one path for each module
                    // so multiple versions don't require us to reload multiple times
                    TreePath versionParentTreePath = TreeUtil.getTreePath(versionParent);
                    if (!versionParentTreePaths.contains(versionParentTreePath)) {
                        // we did not load that parent -> put it on our list
                        versionParentTreePaths.add(versionParentTreePath);
                    }
                }
            }
        }

        reloadLocalModuleTreeFromLocalFiles(moduleTree);

        for (TreePath oldVersionParentPath : versionParentTreePaths) {
            // versionParent list now contains every parent node of a module which has
            // expanded version nodes inside

            // 1. get path by names because it may be we don't have the treePath object anymore
            String[] oldVersionParentPathAsStrings = TreeUtil.convert(oldVersionParentPath);
            if (oldVersionParentPathAsStrings != null) {
                // we got the names
                // 2. now let's search the node again with names like the user is searching a module
                TreePath newVersionParentPath = TreeUtil.findTreePathByNames(moduleTree, oldVersionParentPathAsStrings);
                if (newVersionParentPath != null) {
                    ServerModuleTreeNode serverModuleTreeNode = (ServerModuleTreeNode) newVersionParentPath.getLastPathComponent();
                    serverModuleTreeNode.loadChildren(moduleTree);
                }
            }
        }
        TreeUIUtil.restoreTreeState(moduleTree, state);
    }

    /**
     * Rebuilds without keeping expansion or selection, scoped to the current user's name, group
     * and super group.
     */
    public static void reloadServerModuleTreeFromLocalFiles(BaseModuleTree moduleTree) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("reloadServerModuleTreeFromLocalFiles(moduleTree=" + moduleTree + ")");
        }
        moduleTree.openServerModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
    }

    /**
     * Local counterpart of reloadServerModuleTreeFromLocalFiles, also without keeping tree state.
     */
    public static void reloadLocalModuleTreeFromLocalFiles(BaseModuleTree moduleTree) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("reloadLocalModuleTreeFromLocalFiles(moduleTree=" + moduleTree + ")");
        }
        moduleTree.openLocalModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup());
    }


    /**
     * Serializes the module to XML and uploads it under the name "module.xml###" followed by this
     * client's id. A special user uploads to the group that already holds a module of that name on
     * the server, falling back to the given group; other users always use the given group. With no
     * client nothing is uploaded and nothing is thrown.
     */
    public static void uploadLocalModuleSettings(ModuleData moduleData, String userGroup) throws VelnonexException {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("uploadWorkingModuleSettings(moduleData=" + moduleData + ", userGroup=" + userGroup + ")");
        }
        I_IBISClientInterface client = IBISClient.getBlockingInstance();
        if (client != null) {
            ByteArrayInputStream inStream = null;
            try {
                byte[] modulesAsXml = DefaultModulesWriter.getModuleAsXml(moduleData, moduleData.getPluginName());
                inStream = new ByteArrayInputStream(modulesAsXml);

                if (CurrentUser.isSpecialUser()) {
                    String group = getExistingroup(moduleData.getModuleName());
                    if (group != null) {
                        client.uploadFileUncompressed(CurrentUser.getName(), "module.xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Modules(group), inStream);
                    } else {
                        client.uploadFileUncompressed(CurrentUser.getName(), "module.xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Modules(userGroup), inStream);
                    }
                } else {
                    client.uploadFileUncompressed(CurrentUser.getName(), "module.xml###" + CurrentUser.getClientUID(), ModuleHelper.getObjectType4Modules(userGroup), inStream);
                }
            } finally {
                // Closed in finally so the stream is released even when the upload throws.
                FileUtil.close(inStream);
            }
        }
    }

    private static String getExistingroup(String moduleName) {
        // Keeps modules whose type is unset or equal to "technical", ignoring case.
        ArrayList<ArrayList<ModuleData>> datalist = ServerModules.getInstance().getGroupModuleDataList((ModuleData moduleData) -> {
            if (moduleData != null) {
                String moduleType = moduleData.getType();
                return StringUtil.isNotSet(moduleType)
                        || "technical".equalsIgnoreCase(moduleType);
            }
            return false;
        });
        // The outer list is matched by position with getUserGroupsList, so the index of the inner
        // list that holds the module names its group. The first match wins, and null means the
        // module name was not found.
        for (ArrayList<ModuleData> moduledatalist : datalist) {
            for (ModuleData data : moduledatalist) {
                if (data.getModuleName().equals(moduleName)) {
                    return ServerWorkflows.getInstance().getUserGroupsList().get(datalist.indexOf(moduledatalist));
                }
            }
        }
        return null;
    }



    @Override
    public void initializeToolBar(IBISJToolBar toolbar) {
        TRACER.debug("initializeToolBar(toolBar=...)");
        if (isServerModuleTreeTabbedPaneSelected()) {
            I_IBISModuleEditorPlugin moduleEditorPlugin = getCurrentServerSideModuleEditorPlugin();
            if (moduleEditorPlugin != null) {
                moduleEditorPlugin.initializeServerSideToolBar(toolbar);
            } else {
                getServerModulePropertyPanel().initializeToolBar(toolbar);
            }
        } else {
            I_IBISModuleEditorPlugin moduleEditorPlugin = getCurrentModuleEditorPlugin();
            if (moduleEditorPlugin != null) {
                moduleEditorPlugin.initializeToolBar(toolbar);
            } else {
                getLocalModulePropertyPanel().initializeToolBar(toolbar);
            }
        }
    }

    /**
     * Keeps the current plugin tab if it already belongs to the requested class; otherwise removes
     * the tab at index 1 and adds one for the cached or newly created plugin. For example, with
     * plugin A open and class B requested, A's tab is removed, B's tab added and index 1 selected.
     * If B cannot be created, only the properties tab remains and is selected; a plugin that is
     * not a JPanel is returned without a tab.
     */
    public I_IBISModuleEditorPlugin setLocalModuleEditorTabbedPane(String pluginClass) {
        TRACER.debug("setModuleEditorTabbedPane(pluginClass=" + pluginClass + ")");
        I_IBISModuleEditorPlugin activePlugin = getCurrentModuleEditorPlugin();
        if (activePlugin != null) {
            if (!pluginClass.equals(activePlugin.getClass().getName())) {
                localModuleTabbedPane.remove(1);
                activePlugin = null;
            }
        }
        if (activePlugin == null) {
            activePlugin = getModuleEditorPluginByClientClassName(pluginClass);
            if (activePlugin != null) {
                String pluginName = activePlugin.getPluginName();
                if (activePlugin instanceof JPanel) {
                    JPanel componentToAdd = (JPanel) activePlugin;
                    localModuleTabbedPane.addTab(pluginName, null, componentToAdd, pluginName);
                    componentToAdd.setToolTipText(pluginName);
                }
            }
        }
        if (localModuleTabbedPane.getTabCount() >= 2) {
            localModuleTabbedPane.setSelectedIndex(1);
        } else {
            localModuleTabbedPane.setSelectedIndex(0);
        }
        return activePlugin;
    }

    /**
     * Server side of setLocalModuleEditorTabbedPane, drawing on the server view cache so the
     * server pane never shares a component with the local pane.
     */
    public I_IBISModuleEditorPlugin setServerModuleEditorTabbedPane(String pluginClass) {
        TRACER.debug("setServerSideModuleEditorTabbedPane(pluginClass=" + pluginClass + ")");
        I_IBISModuleEditorPlugin activePlugin = getCurrentServerSideModuleEditorPlugin();
        if (activePlugin != null) {
            if (!pluginClass.equals(activePlugin.getClass().getName())) {
                serverModuleTabbedPane.remove(1);
                activePlugin = null;
            }
        }
        if (activePlugin == null) {
            activePlugin = getServerSideModuleEditorPluginByClientClassName(pluginClass);
            if (activePlugin != null) {
                String pluginName = activePlugin.getPluginName();
                if (activePlugin instanceof JPanel) {
                    JPanel componentToAdd = (JPanel) activePlugin;
                    serverModuleTabbedPane.addTab(pluginName, null, componentToAdd, pluginName);
                    componentToAdd.setToolTipText(pluginName);
                }
            }
        }
        if (serverModuleTabbedPane.getTabCount() >= 2) {
            serverModuleTabbedPane.setSelectedIndex(1);
        } else {
            serverModuleTabbedPane.setSelectedIndex(0);
        }

        return activePlugin;
    }

    public IBISJTabbedPane getLocalModuleTabbedPane() {
        return localModuleTabbedPane;
    }

    /**
     * Returns null for null data without looking anything up; otherwise resolves by the module's
     * plugin name.
     */
    public I_IBISModuleEditorPlugin getModuleEditorPlugin(ModuleData moduleData) {
        TRACER.debug("getModuleEditorPlugin(moduleData=" + moduleData + ")");
        return moduleData == null ? null : getModuleEditorPlugin(moduleData.getPluginName());
    }

    /**
     * Maps the plugin name to its client class through PluginManager and uses the local view
     * cache. An unknown name shows an error to the user and returns null.
     */
    public I_IBISModuleEditorPlugin getModuleEditorPlugin(String pluginName) {
        TRACER.debug("getModuleEditorPlugin(pluginName=" + pluginName + ")");
        PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
        if (pluginData != null) {
            return getModuleEditorPluginByClientClassName(pluginData.getClientJavaClass());
        } else {
            IBISMessage.getInstance().showErrorByKey("Could not find the module editor plugin '" + pluginName + "'.");
            return null;
        }
    }

    /**
     * A failed creation returns null and is not cached, so the next request for the same class
     * tries to create it again.
     */
    public I_IBISModuleEditorPlugin getModuleEditorPluginByClientClassName(String pluginClientClassName) {
        TRACER.debug("getModuleEditorPluginByClientClassName(pluginClientClassName=" + pluginClientClassName + ")");

        if (myModulePluginsForLocalView.containsKey(pluginClientClassName)) {
            return myModulePluginsForLocalView.get(pluginClientClassName);
        }
        I_IBISModuleEditorPlugin pluginObject = createModuleEditorPlugin(pluginClientClassName);
        if (pluginObject != null) {
            myModulePluginsForLocalView.put(pluginClientClassName, pluginObject);
        }

        return pluginObject;
    }

    private I_IBISModuleEditorPlugin getServerSideModuleEditorPluginByClientClassName(String pluginClientClassName) {
        TRACER.debug("getServerSideModuleEditorPluginByClientClassName(pluginClientClassName=" + pluginClientClassName + ")");
        if (myModulePluginsForServerView.containsKey(pluginClientClassName)) {
            return myModulePluginsForServerView.get(pluginClientClassName);
        }
        I_IBISModuleEditorPlugin pluginObject = createModuleEditorPlugin(pluginClientClassName);
        if (pluginObject != null) {
            myModulePluginsForServerView.put(pluginClientClassName, pluginObject);
        }

        return pluginObject;
    }

    /**
     * Loads the class by name and calls its no-argument constructor by reflection; each failure is
     * logged and yields null. An I_ModulePlugin is initialized and restored without further
     * checks, and exceptions from its initialize or restoreWorkSpace propagate to the caller. Any
     * other plugin must report isModuleEditorPlugin and extend BasePanel, and a failure while
     * initializing it is logged and returns null.
     */
    public static I_IBISModuleEditorPlugin createModuleEditorPlugin(String pluginClientClassName) {
        Class pluginClientClass;
        try {
            pluginClientClass = Class.forName(pluginClientClassName);
        } catch (ClassNotFoundException ex) {
            TRACER.error("Could not find the client plugin class '" + pluginClientClassName + "'." + ex.getMessage(), ex);
            return null;
        }
        Object pluginClientObject;
        try {
            pluginClientObject = pluginClientClass.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            TRACER.error("Could not instantiate the client plugin class '" + pluginClientClassName + "'." + e.getMessage(), e);
            return null;
        }
        I_IBISModuleEditorPlugin pluginObject;
        try {
            pluginObject = (I_IBISModuleEditorPlugin) pluginClientObject;
        } catch (ClassCastException ex) {
            TRACER.error("The client plugin class '" + pluginClientClassName + "' did not implemented the interface 'I_IBISClientPluginInterface'. " + ex.getMessage(), ex);
            return null;
        }

        if (pluginObject instanceof I_ModulePlugin) {

            // The long runner indicator is switched on around initialization and switched off in
            // finally, so it is reset even when initialize or restoreWorkSpace throws.
            IBISConfigurationSuite.longRunner(true, true);
            try {
                pluginObject.initialize();
                pluginObject.restoreWorkSpace();
                return pluginObject;
            } finally {
                IBISConfigurationSuite.longRunner(false, true);
            }

        } else if (!pluginObject.isModuleEditorPlugin()) {
            TRACER.error("The client plugin class '" + pluginClientClassName + "' is not a module editor plugin.");
            return null;
        } else if (!(pluginObject instanceof BasePanel)) {
            TRACER.error("The client plugin class '" + pluginClientClassName + "' is not a instance of the BasePanel.");
            return null;
        }
        try {
            pluginObject.initialize();
            pluginObject.restoreWorkSpace();
        } catch (Exception ex) {
            TRACER.error("could not initialize the client plugin class '" + pluginClientClassName + "' ---> " + ex.getMessage(), ex);
            return null;
        }
        return pluginObject;
    }

    /**
     * Writes every module of the local tree to the local modules file; a failure is only logged
     * and leaves the previous file contents to whatever the writer did.
     */
    public void saveLocalModules() {
        TRACER.debug("saveLocalModules()");
        File localModuleFile = LocalModules.getInstance().getLocalModulesFile();
        try {
            DefaultModulesWriter.writeAllModulesToFile(localModuleTree, localModuleFile);
        } catch (Exception e) {
            TRACER.error("Could not save the modules to the local file:" + localModuleFile.getAbsolutePath(), e);
        }
    }

    /**
     * Returns false only when the active local plugin threw while saving or updating its data, and
     * true when it saved or no plugin tab is open.
     */
    public boolean saveCurrentModule() {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("saveCurrentModule()");
        }
        I_IBISModuleEditorPlugin currentModuleEditorPlugin = getCurrentModuleEditorPlugin();

        if (currentModuleEditorPlugin != null) {
            try {
                ModuleErrors moduleErrors = currentModuleEditorPlugin.save();
                ModuleTreeNode pluginsModuleTreeNode = currentModuleEditorPlugin.getCurrentModuleTreeNode();
                ModuleData pluginsModuleData = pluginsModuleTreeNode.getModuleData();
                // setting errors every time, in order to not keep any old ones
                pluginsModuleData.setModuleErrors(moduleErrors);

                if (currentModuleEditorPlugin instanceof AbstractConnectorPlugin) {
                    IBISPropertyHandler modulePropertyHandler = ((AbstractConnectorPlugin) currentModuleEditorPlugin).getModel();
                    // The connector flags are copied only when both properties exist; IsActive is
                    // copied on its own.
                    if (modulePropertyHandler.containsProperty("InputConnector")
                            && modulePropertyHandler.containsProperty("OutputConnector")) {
                        pluginsModuleData.setInputConnectorValue(modulePropertyHandler.getBoolProperty("InputConnector", false));
                        pluginsModuleData.setOutputConnectorValue(modulePropertyHandler.getBoolProperty("OutputConnector", false));
                    }
                    if (modulePropertyHandler.containsProperty("IsActive")) {
                        pluginsModuleData.setActive(modulePropertyHandler.getBoolProperty("IsActive"));
                    }
                }

                // Only a modified plugin marks the module as "modified" and refreshes its last
                // update time.
                if (currentModuleEditorPlugin.isModified()) {
                    pluginsModuleData.setStatus("modified");
                    pluginsModuleData.actualizeLastUpdate();
                }
                // The node repaint is queued on the event thread, and the null checks cover a tree
                // that the destructor event has already cleared by the time it runs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (getLocalModuleTree() != null
                                && getLocalModuleTree().getTreeModel() != null) {
                            getLocalModuleTree().getTreeModel().nodeChanged(pluginsModuleTreeNode);
                        }
                    }
                });
            } catch (Throwable ex) {
                TRACER.error("Could not save the current plugin:" + currentModuleEditorPlugin.getPluginName(), ex);
                return false;
            }
        } else {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("saveCurrentModule() Nothing to save, no module editor plugin active!");
            }
        }
        return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("actionPerformed(e=" + e + ")");
        }
        // A null source text becomes the empty string, which matches no case and goes to the
        // BasePanel handler. Delete and Copy act on the visible tree, Publish and Edit Properties
        // on the local tree, Show Properties, Deploy and Edit on the server tree, and Refresh is
        // passed to the workflow panel.
        String sourceText = getSourceText(e);
        if (sourceText == null) {
            sourceText = "";
        }
        switch (sourceText) {
            case "Save":
                saveCurrentModule();
                break;
            case "New":
                ModuleTreeNode selectedNode = getCurrentModuleTreeNode();
                LocalModuleCreateAction.createModule(selectedNode, true);
                break;
            case CMD_DELETE_MODULE:
                if (isServerModuleTreeTabbedPaneSelected()) {
                    getServerModuleTree().getDeleteSelectedNodesAction().actionPerformed(e);
                } else {
                    getLocalModuleTree().getDeleteSelectedNodesAction().actionPerformed(e);
                }
                break;
            case "Copy":
                if (isServerModuleTreeTabbedPaneSelected()) {
                    getServerModuleTree().getCopyAction().actionPerformed(e);
                } else {
                    getLocalModuleTree().getCopyAction().actionPerformed(e);
                }
                break;
            case CMD_PUBLISH_MODULE:
                getLocalModuleTree().getPublishLocalModuleAction().actionPerformed(e);
                break;
            case CMD_EDIT_PROPERTIES:
                getLocalModuleTree().getEditModulePropertiesAction().actionPerformed(e);
                break;
            case CMD_SHOW_PROPERTIES:
                getServerModuleTree().getShowModulePropertiesAction().actionPerformed(e);
                break;
            case CMD_DEPLOY_MODULE:
                getServerModuleTree().getDeployModuleAction().actionPerformed(e);
                break;
            case CMD_EDIT_MODULE:
                getServerModuleTree().getEditSelectedNodeAction().actionPerformed(e);
                break;
            case "Refresh":
                getWorkflowPanel().actionPerformed(e);
                break;
            default:
                super.actionPerformed(e);
                break;
        }
    }

    public I_IBISModuleEditorPlugin getCurrentModuleEditorPlugin() {
        TRACER.debug("getCurrentModuleEditorPlugin()");
        // Index 1 holds the plugin; any failure reading or casting it, such as a component that is
        // not a plugin, yields null.
        if (localModuleTabbedPane.getTabCount() == 1) {
            return null;
        }
        try {
            return (I_IBISModuleEditorPlugin) localModuleTabbedPane.getComponentAt(1);
        } catch (Exception ex) {
            return null;
        }
    }

    public I_IBISModuleEditorPlugin getCurrentServerSideModuleEditorPlugin() {
        TRACER.debug("getCurrentServerSideModuleEditorPlugin()");
        if (serverModuleTabbedPane.getTabCount() == 1) {
            return null;
        }
        try {
            return (I_IBISModuleEditorPlugin) serverModuleTabbedPane.getComponentAt(1);
        } catch (Exception ex) {
            return null;
        }
    }

    public I_IBISClientPluginInterface getActiveLocalModuleTabPlugin() {
        // Returns the tab whose plugin interface should be active: the editor plugin when more
        // than the properties tab exists, else the property panel.
        if (localModuleTabbedPane.getTabCount() > 1) {
            return getCurrentModuleEditorPlugin();
        } else {
            return getLocalModulePropertyPanel();
        }
    }

    public void removeAllLocalTabbedPanesExceptPropertiesPane() {
        // Removes from the end until one tab remains, so the properties tab at index 0 survives.
        while (localModuleTabbedPane.getTabCount() > 1) {
            localModuleTabbedPane.remove(localModuleTabbedPane.getTabCount() - 1);
        }
    }

    public void removeAllServerTabbedPanesExceptPropertiesPane() {
        while (serverModuleTabbedPane.getTabCount() > 1) {
            serverModuleTabbedPane.remove(serverModuleTabbedPane.getTabCount() - 1);
        }
    }

    public ModulePropertyPanel getLocalModulePropertyPanel() {
        return localModulePropertyPanel;
    }

    public ModulePropertyPanel getServerModulePropertyPanel() {
        return serverModulePropertyPanel;
    }

    void showServerModuleCard() {
        // Shows the card only when it is not already shown.
        if (!cardLayoutContainer.isCardShown(SERVER_MODULE_CARD)) {
            showModuleCard(SERVER_MODULE_CARD);
        }
    }

    void showLocalModuleCard() {
        if (!cardLayoutContainer.isCardShown(LOCAL_MODULE_CARD)) {
            showModuleCard(LOCAL_MODULE_CARD);
        }
    }

    private void showModuleCard(String cardName) {
        cardLayoutContainer.showCard(cardName);
    }

    /**
     * Protected modules, folders and null are handled like no selection: server properties cleared
     * and plugin tab removed. A module with a known plugin is loaded into the server pane's plugin
     * with a property handler built from the server properties string and is set read-only; an
     * unknown plugin leaves only the properties tab. Menus are refreshed only while this panel is
     * the selected tab of the suite.
     */
    public void showServerModuleDetails(ModuleTreeNode selectedNode) {
        // select the server module tree tab
        showServerModuleTreeTabbedPane();
        if (selectedNode != null && selectedNode.isModule() && !selectedNode.getModuleData().isProtected()) {
            keepAsLastShownServerModule(selectedNode);
            getServerModulePropertyPanel().setCurrentModuleTreeNode(selectedNode);

            String pluginName = selectedNode.getPluginName();
            if (pluginName == null) {
                pluginName = "";
            }
            ModulePropertyHandler moduleProperties = null;
            PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
            if (pluginData != null) {
                I_IBISModuleEditorPlugin moduleEditorPlugin = setServerModuleEditorTabbedPane(pluginData.getClientJavaClass());
                if (moduleEditorPlugin != null) {
                    String modulePropertiesString = getServerModulePropertyPanel().getModulePropertiesString();
                    moduleProperties = ModulePropertyPanel.initServerSideModulePropertyHandler(modulePropertiesString, moduleEditorPlugin);
                    // The plugin is loaded by module name on the server side, and
                    // setEditable(false) then targets the plugin tab at index 1 that
                    // setServerModuleEditorTabbedPane just selected.
                    moduleEditorPlugin.load(moduleProperties, selectedNode.getModuleData().getModuleName());
                    ((I_IBISModuleEditorPlugin) serverModuleTabbedPane.getComponentAt(1)).setEditable(false);
                }
            } else {
                removeAllServerTabbedPanesExceptPropertiesPane();
            }
            // Receives the handler built for the plugin, or null when no plugin was loaded.
            getServerModulePropertyPanel().refreshModuleProperties(moduleProperties);
        } else {
            getServerModulePropertyPanel().setCurrentModuleTreeNode(null);
            getServerModulePropertyPanel().refreshModuleProperties();
            removeAllServerTabbedPanesExceptPropertiesPane();
        }
        updateTopBarPanel();
        if (myIBISConfigurationSuite.isTabbedPaneSelected(ModuleEditorPanel.class.getName())) {
            myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        }
    }

    @Override
    public void navigateToResultLocation(GlobalSearchResult searchResult) {
        // retrieve module name from the result
        String selectedModuleName = searchResult.getName();
        if (searchResult instanceof ModulePropertiesResult) {
            selectedModuleName = ((ModulePropertiesResult) searchResult).getModuleName();
        }
        TRACER.debugf("Search for %s in ModuleTree", selectedModuleName);

        // display the tab which contains the object and select it in tree
        if (searchResult instanceof TagResult) {

            // A tag result finds its module version by object name and version, then selects each
            // tag child whose text equals the result name; every child of that node is treated as
            // a tag node.
            String tagObject = ((TagResult) searchResult).getObjectName();
            String version = ((TagResult) searchResult).getVersion();
            ModuleTreeNode moduleTreeNode = getServerModuleTree().getModuleTreeNode(tagObject, version);
            int childCount = moduleTreeNode.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ModuleTagTreeNode tagNode = (ModuleTagTreeNode) moduleTreeNode.getChildAt(i);
                if (searchResult.getName().equals(tagNode.toString())) {
                    TreeUIUtil.selectAndScrollTo(getServerModuleTree(), tagNode);
                }
            }
        } else {
            getServerModuleTree().showTreeNode(selectedModuleName);
        }

        // Switches to the server tab and card only when needed, since the tab listener also stores
        // the choice and refreshes menus.
        if (!isServerModuleTreeTabbedPaneSelected()) {
            showServerModuleTreeTabbedPane();
            showServerModuleCard();
        }
        // Property results open the module's details, select the properties tab and search the XML
        // tree for the matched text.
        if (searchResult instanceof ModulePropertiesResult) {
            showServerModuleDetails(getServerModuleTree().getSelectedNode());
            serverModuleTabbedPane.setSelectedIndex(0);

            XmlPanelChild activeComponent = getServerModulePropertyPanel().getMyPropertiesPanel().getActiveComponent();
            if (activeComponent instanceof XmlTree) {
                ((XmlTree) activeComponent).searchText(-1, searchResult.getName(), true);
            }
        }
    }

    /**
     * Forwards to the tree with the current user's name, group and super group and the given
     * module and reload flag.
     */
    public static void reloadFavouriteModuleTreeFromLocalFiles(BaseModuleTree moduleTree, ModuleData moduleData, boolean isReload) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("reloadFavouriteModuleTreeFromLocalFiles(moduleTree=" + moduleTree + ")");
        }
        moduleTree.openFavouriteModules(CurrentUser.getName(), CurrentUser.getGroup(), CurrentUser.getSuperGroup(), moduleData, isReload);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Reacts only to the default font size option and only when its name starts with
        // "Designer."; the renderers are told of the new label size first, then both trees are
        // rebuilt with their expansion and selection kept.
        if (evt != null) {
            String propertyName = evt.getPropertyName();
            if (StringUtil.isSet(propertyName)) {
                // react to font size changes
                if (propertyName.startsWith("Designer.")) {
                    if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
                        // tell everyone that the label size has changed
                        ObservationManager.notifySync(ModuleTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
                        if (getModuleEditorPanel() != null) {
                            ServerModuleTree serverModTree = getModuleEditorPanel().getServerModuleTree();
                            if (serverModTree != null) {
                                reloadServerModuleTreeFromLocalFilesWithRestore(serverModTree);
                            }
                            LocalModuleTree localModTree = getModuleEditorPanel().getLocalModuleTree();
                            if (localModTree != null) {
                                reloadLocalModuleTreeFromLocalFilesWithRestore(localModTree);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs when the tree tab changes: stores the chosen tab, shows the matching card, and
     * refreshes menu, toolbar and top bar only while this panel is the selected tab of the suite.
     */
    private class TabbedPaneStateChangeListener implements ChangeListener {


        @Override
        public void stateChanged(ChangeEvent event) {
            if (event.getSource() instanceof IBISJTabbedPane) {
                if (isServerModuleTreeTabbedPaneSelected()) {
                    keepLastUsedTabbedPane(TABBEDPANE_SERVER);
                    showServerModuleCard();
                } else {
                    keepLastUsedTabbedPane(TABBEDPANE_LOCAL);
                    showLocalModuleCard();
                }
                if (myIBISConfigurationSuite.isTabbedPaneSelected(ModuleEditorPanel.class.getName())) {
                    myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
                    updateTopBarPanel();
                }
            }
        }
    }

    /**
     * These three setters store values that restoreWorkSpace reads back on the next start.
     */
    public static void keepLastUsedTabbedPane(String tabbedPane) {
        WorkSpace.setStringProperty(ModuleEditorOptions.LastTabbedPane, tabbedPane);
    }

    public static void keepAsLastShownServerModule(ModuleTreeNode moduleTreeNode) {
        WorkSpace.setStringProperty(ModuleEditorOptions.LastServerModule, TreeUtil.getPersistablePath(moduleTreeNode));
    }

    public static void keepAsLastEditedLocalModule(ModuleTreeNode moduleTreeNode) {
        WorkSpace.setStringProperty(ModuleEditorOptions.LastLocalModule, TreeUtil.getPersistablePath(moduleTreeNode));
    }

    /**
     * Processes the events on the event dispatch thread; from any other thread invokeAndWait
     * blocks the caller until they are done. An exception is logged and shown with its stack
     * trace.
     */
    @Override
    public void receiveEventList(final Vector eventList) {
        TRACER.debug("receiveEventList(eventList=...)");

        try {

            if (SwingUtilities.isEventDispatchThread()) {
                processReceivedEvents(eventList);
            } else {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        processReceivedEvents(eventList);
                    }
                });
            }

        } catch (Exception ex) {
            TRACER.error("Could not process the module events!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    private void processReceivedEvents(Vector eventList) {

        // Module events are handled by their additional data first and then by event info, so an
        // Edit_Module or Release_Module event counts as a modification whatever its info says.
        // Objects containing "@chart@" are skipped, and event types other than module and version
        // tag events are only traced.
        for (int i = 0; i < eventList.size(); i++) {
            EventData eventData = (EventData) eventList.elementAt(i);
            if (eventData.isEventType("ModuleEvent")) {
                // chart events are ignored here
                if (!eventData.getObjectName().contains("@chart@")) {
                    String additionalEventData = eventData.getAdditionalEventData();
                    if (EDIT_MODULE.equals(additionalEventData)) {
                        processModuleModificationEvents(eventData);
                    } else if (RELEASE_MODULE.equals(additionalEventData)) {
                        processModuleModificationEvents(eventData);
                    } else if (eventData.isEventInfo("ObjectDeletion")) {
                        processModuleDeletionEvents(eventData);
                    } else if (eventData.isEventInfo("ObjectCreation")) {
                        processModuleCreationEvents(eventData);
                    } else if (eventData.isEventInfo("ObjectModification")) {
                        processModuleModificationEvents(eventData);
                    } else if (eventData.isEventInfo("ObjectRenamed")) {
                        processModuleRenamedEvents(eventData);
                    } else if (eventData.isEventInfo("ObjectMovement")) {
                        processModuleMovementEvents(eventData);
                    }
                }
            } else if (eventData.isEventType("VersionTagEvent")) {
                TRACER.debug("\n\n------------MODULE----------- Event:\n" + eventData + "\n\n");
                //taglists are updated by the processTaggingCreateEvent and processTaggingDeletedEvent
                if (eventData.isEventInfo("ObjectCreation")) {
                    processTaggingCreateEvent(eventData);
                } else if (eventData.isEventInfo("ObjectModification")) {
                    processTaggingModificationEvent(eventData);
                } else if (eventData.isEventInfo("ObjectDeletion")) {
                    processTaggingDeletedEvent(eventData);
                }
            } else {
                if (TRACER.isDebugEnabled()) {
                    TRACER.debug(eventData.getEventType() + " ignored here ...");
                }
            }

        }
    }

    private void processTaggingCreateEvent(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processTaggingCreateEvent(eventData=" + eventData + ")");
        }

        // The object name is split on "@@@" and needs at least three parts: "a@@@b@@@c" gives the
        // tag name "c". The tag is added to the taglist of the event's user or group before
        // observers are notified.
        if ("module".equals(eventData.getAdditionalEventData())) {
            String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
            String createdTagName = parts[2]; //parts[1] is the version; not needed
            String userOrUserGroupName = eventData.getUserName();
            ServerTaglists.getInstance().addTag(userOrUserGroupName, createdTagName);
            ObservationManager.notifySync("MODULE_TAG_CREATED_EVENT", parts);
        }
    }

    private void processTaggingModificationEvent(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processTaggingModificationEvent(eventData=" + eventData + ")");
        }

        // Moving a module tag event
        if ("module".equals(eventData.getAdditionalEventData())) {
            String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
            ObservationManager.notifySync("MODULE_TAG_MOVED_EVENT", parts);
        }

        // Rename module tag event
        if ("renameTagModule".equals(eventData.getAdditionalEventData())) {
            String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
            ObservationManager.notifySync("MODULE_TAG_MODIFIED_EVENT", parts);
        }
    }

    private void processTaggingDeletedEvent(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processTaggingDeletedEvent(eventData=" + eventData + ")");
        }
        // Needs at least four parts; the tag leaves the taglist only when the fourth part is
        // "delete", ignoring case, but observers are notified in either case.
        if ("module".equals(eventData.getAdditionalEventData())) {
            String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
            String deletedTagName = parts[2]; //parts[1] is the version; not needed
            String deleteOrRemoveFlag = parts[3];
            String userOrUserGroupName = eventData.getUserName();
            if ("delete".equalsIgnoreCase(deleteOrRemoveFlag)) {
                ServerTaglists.getInstance().removeTag(userOrUserGroupName, deletedTagName);
            }

            ObservationManager.notifySync("MODULE_TAG_DELETED_EVENT", parts);
        }
    }

    private void processModuleCreationEvents(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processModuleCreationEvent(eventData=" + eventData + ")");
        }
        try {
            String newModuleName = eventData.getObjectName();
            // A null group means the creator is neither this user, their group or super group, nor
            // visible to a special user, so the event is ignored.
            String moduleGroup = getWorkflowOrModuleGroup(eventData.getUserName());
            if (moduleGroup != null) {

                ModuleData serverModuleData = ServerModules.getAnyModuleData(newModuleName);
                ModuleData containerModuleData = ServerModules.getInstance().cacheModuleData(serverModuleData, moduleGroup);

                // The flag tells observers whether this client made the change; only then, and
                // only while the panel is showing, is the new module revealed in the server tree.
                ObservationManager.notifySync("MODULE_ADDED", new ModuleAddEventData(moduleGroup, containerModuleData, CurrentUser.isMyClientUID(eventData.getClientId())));
                if (CurrentUser.isMyClientUID(eventData.getClientId()) && isShowing()) {
                    showServerModuleTreeTabbedPane();
                    getServerModuleTree().showTreeNode(containerModuleData.getModuleName());
                }
            } else {
                TRACER.error("Ignoring event: Could not find the module group for the new module!");
            }
        } catch (Exception ex) {
            TRACER.error("Could not process the module creation event!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    private void processModuleModificationEvents(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processModuleModificationEvent(eventData=" + eventData + ")");
        }

        try {
            // Modules are looked up under their "head" key; a module missing from the cache is
            // ignored.
            ModuleKey moduleKey = new ModuleKey(eventData.getObjectName(), "head");
            if (ServerModules.getInstance().existsModuleData(moduleKey)) {
                ModuleData containerModuleData = ServerModules.getInstance().getModuleData(moduleKey);

                if (containerModuleData != null) {
                    ModuleData serverModuleData = ServerModules.getAnyModuleData(containerModuleData.getModuleName());

                    // A module that the server no longer returns is handled like a deletion:
                    // removed from the cache, observers told, and the server properties cleared if
                    // they showed it.
                    if (serverModuleData == null) {
                        TRACER.info("The just modified module " + containerModuleData.getModuleName() + " no longer exists on the server!");
                        ServerModules.getInstance().removeModuleData(containerModuleData);
                        ObservationManager.notifySync("SERVER_MODULE_DELETED", new ModuleDeletedEventData(containerModuleData.getModuleName(), CurrentUser.isMyClientUID(eventData.getClientId())));
                        if (containerModuleData.getModuleName().equals(
                                BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().getCurrentModuleName())) {
                            BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().clearModuleProperties();
                        }
                    } else {
                        // Updates the cached object from the fetched one instead of replacing it
                        // in the cache, then forces its property handler to reload.
                        containerModuleData.setFromOther(serverModuleData);
                        ServerModules.getInstance().forceModulePropertyHandlerReload(containerModuleData);

                        if (CurrentUser.isSpecialUser()) {
                            refreshServerModuleTrees();
                        }

                        ObservationManager.notifySync("MODULE_UPDATED", new ModuleUpdatedEventData(containerModuleData.getModuleName(), CurrentUser.isMyClientUID(eventData.getClientId())));

                        // While the server tab is selected, the details are refreshed if they show
                        // this module, and a change made by this client is revealed and scrolled
                        // to.
                        if (isServerModuleTreeTabbedPaneSelected()) {
                            ModuleTreeNode moduleTreeNode = getServerModuleTree().findModuleTreeNode(containerModuleData.getModuleName());

                            if (containerModuleData.getModuleName().equals(getServerModulePropertyPanel().getCurrentModuleName())) {
                                showServerModuleDetails(moduleTreeNode);
                            }
                            if (CurrentUser.isMyClientUID(eventData.getClientId())) {
                                getServerModuleTree().showTreeNode(containerModuleData.getModuleName());
                                if (moduleTreeNode != null) {
                                    getServerModuleTree().scrollPathToVisible(moduleTreeNode.getTreePath());
                                }
                            }
                        }
                    }
                }
            } else {
                TRACER.info("Ignoring event: Could not find the local 'server module data' which has been modified: " + eventData.getObjectName());
            }
        } catch (Exception ex) {
            TRACER.error("Could not process the module modification event!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    private void processModuleRenamedEvents(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processModuleRenamedEvents(eventData=" + eventData + ")");
        }

        try {
            // The old name comes from the object name and the new name from the additional data.
            // The fetched data is cached under the old module's owner before the old entry is
            // removed. When the server returns no data for the new name, the whole server tree set
            // is reloaded instead.
            String oldModuleName = eventData.getObjectName();
            String newModuleName = eventData.getAdditionalEventData();
            ModuleKey oldModuleKey = new ModuleKey(oldModuleName, "head");
            if (!ServerModules.getInstance().existsModuleData(oldModuleKey)) {
                TRACER.info("Ignoring event: Could not find the local 'server module data' to rename: " + eventData.getObjectName());
                return;
            }
            ModuleData oldModuleData = ServerModules.getInstance().getModuleData(oldModuleKey);
            if (oldModuleData == null) {
                return;
            }
            String moduleOwner = ServerModules.getInstance().getUserGroup(oldModuleKey);
            // read the new modifications from the server
            ModuleData serverModuleData = ServerModules.getAnyModuleData(newModuleName);
            // cache the fetched server module data
            ModuleData containerModuleData = ServerModules.getInstance().cacheModuleData(serverModuleData, moduleOwner);
            // remove the old data from the cache
            ServerModules.getInstance().removeModuleData(oldModuleData);

            if (serverModuleData != null) {
                // module data exists
                if (oldModuleData.getModuleName().equals(BasePanel.getModuleEditorPanel().getLocalModulePropertyPanel().getCurrentModuleName())) {
                    saveCurrentModule();
                }
                ModuleData localModuleData = LocalModules.getInstance().getModuleData(oldModuleKey);
                if (localModuleData != null) {
                    // local module data exists
                    ModuleTreeNode localModuleTreeNode = getLocalModuleTree().findModuleTreeNode(oldModuleName);
                    if (localModuleTreeNode != null) {
                        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(oldModuleData);
                        if (moduleEditorPlugin != null) {
                            // copy the old local module to the new local module name
                            moduleEditorPlugin.copy(localModuleTreeNode, newModuleName);

                            // delete the old local working files
                            moduleEditorPlugin.deleteLocalWorkingFiles(localModuleTreeNode);

                            // refresh the local module name
                            localModuleData.setModuleName(newModuleName);
                        }
                    }
                }

                // check the tree status (node is expanded or not)
                boolean childNodesAreExpanded = false;
                // Expansion is read from whether the first child's path is visible, before
                // observers rebuild the nodes under the new name.
                ModuleTreeNode oldModuleTreeNode = getServerModuleTree().findModuleTreeNode(oldModuleName);
                if (oldModuleTreeNode != null && oldModuleTreeNode.getChildCount() > 0) {
                    //At least one version
                    childNodesAreExpanded = getServerModuleTree().isVisible(((ModuleTreeNode) oldModuleTreeNode.getFirstChild()).getTreePath());
                }

                ObservationManager.notifySync("SERVER_MODULE_RENAMED", new ModuleRenamedEventData(oldModuleData, containerModuleData, CurrentUser.isMyClientUID(eventData.getClientId())));
                ModuleTreeNode newModuleTreeNode = getServerModuleTree().findModuleTreeNode(containerModuleData.getModuleName());
                if (newModuleTreeNode != null && CurrentUser.isMyClientUID(eventData.getClientId())) {
                    getServerModuleTree().showTreeNode(newModuleName);
                    if (childNodesAreExpanded) {
                        getServerModuleTree().expandPath(newModuleTreeNode.getTreePath());
                    }
                    getServerModuleTree().scrollPathToVisible(newModuleTreeNode.getTreePath());
                }

                // The local editor is pointed at the renamed node, reloaded and remembered as the
                // last edited module.
                if (oldModuleData.getModuleName().equals(BasePanel.getModuleEditorPanel().getLocalModulePropertyPanel().getCurrentModuleName())) {
                    ModuleTreeNode localModuleTreeNode = getLocalModuleTree().findModuleTreeNode(newModuleName);
                    if (localModuleTreeNode != null) {
                        getLocalModulePropertyPanel().setCurrentModuleTreeNode(localModuleTreeNode);
                        getLocalModulePropertyPanel().refreshModuleProperties();

                        I_IBISModuleEditorPlugin moduleEditorPlugin = BasePanel.getModuleEditorPanel().getModuleEditorPlugin(oldModuleData);
                        if (moduleEditorPlugin != null) {
                            moduleEditorPlugin.load(localModuleTreeNode);
                        }

                        getLocalModuleTree().showTreeNode(localModuleTreeNode);
                        keepAsLastEditedLocalModule(localModuleTreeNode);
                    }
                }

                // Local workflows that refer to the old module name are updated to the new one.
                BasePanel.getWorkflowPanel().renameModuleInLocalWorkflows(oldModuleName, newModuleName);
            } else {
                TRACER.info("Ignoring event: Could not find the 'server module data' may be due to rename using CLI: " + eventData.getObjectName() + "\n"
                        + " Refreshing the Module editor");
                refreshServerModuleTrees();
            }
        } catch (Exception ex) {
            TRACER.error("Could not process the module rename event!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    private void processModuleMovementEvents(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processModuleMovementEvents(eventData=" + eventData + ")");
        }

        try {
            String movedModuleName = eventData.getObjectName();
            // The target user or group comes from the additional data; the old entry is removed
            // and the fetched data cached under the target group, which may be null when the
            // target is not visible to this user.
            String targetUserOrGroup = eventData.getAdditionalEventData();
            String targetModuleGroup = getWorkflowOrModuleGroup(targetUserOrGroup);
            ModuleKey oldModuleKey = new ModuleKey(movedModuleName, "head");
            if (ServerModules.getInstance().existsModuleData(oldModuleKey)) {
                ModuleData oldModuleData = ServerModules.getInstance().getModuleData(oldModuleKey);

                if (oldModuleData != null) {
                    ServerModules.getInstance().removeModuleData(oldModuleData);
                    ModuleData serverModuleData = ServerModules.getAnyModuleData(movedModuleName);
                    ModuleData containerModuleData = ServerModules.getInstance().cacheModuleData(serverModuleData, targetModuleGroup);

                    ObservationManager.notifySync(
                            "SERVER_MODULE_MOVED",
                            new ModuleMovedEventData(oldModuleData, containerModuleData, targetModuleGroup, CurrentUser.isMyClientUID(eventData.getClientId())));

                    // When the server properties show the moved module, the tree is brought to the
                    // target user or group node.
                    if (oldModuleData.getModuleName().equals(
                            BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().getCurrentModuleName())) {
                        ModuleTreeNode serverModuleTreeNode = getServerModuleTree().findModuleTreeNode(containerModuleData.getModuleName());
                        if (serverModuleTreeNode != null) {
                            getServerModuleTree().showTreeNode(targetUserOrGroup);
                        }
                    }
                }
            } else {
                TRACER.info("Ignoring event: Could not find the local 'server module data' to move: " + movedModuleName);
            }
        } catch (Exception ex) {
            TRACER.error("Could not process the module movement event!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    private void processModuleDeletionEvents(EventData eventData) {
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("processModuleDeletionEvent(eventData=" + eventData + ")");
        }

        try {
            // Removes the cached "head" entry, tells observers, and clears the server properties
            // when they showed the deleted module.
            ModuleKey moduleKey = new ModuleKey(eventData.getObjectName(), "head");
            if (ServerModules.getInstance().existsModuleData(moduleKey)) {
                ModuleData moduleData = ServerModules.getInstance().getModuleData(moduleKey);

                if (moduleData != null) {
                    ServerModules.getInstance().removeModuleData(moduleData);

                    ObservationManager.notifySync("SERVER_MODULE_DELETED", new ModuleDeletedEventData(moduleData.getModuleName(), CurrentUser.isMyClientUID(eventData.getClientId())));
                    if (moduleData.getModuleName().equals(BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().getCurrentModuleName())) {
                        BasePanel.getModuleEditorPanel().getServerModulePropertyPanel().clearModuleProperties();
                    }
                }
            } else {
                TRACER.info("Ignoring event: Could not find the local 'server module data' to delete: " + eventData.getObjectName());
            }
        } catch (Exception ex) {
            TRACER.error("Could not process the module deletion event!", ex);
            IBISMessage.getInstance().showErrorStackTrace(ex);
        }
    }

    /**
     * Determines the group of a workflow or module depending on the current user.
     *
     * @param userName
     *            the username that could also be a group name
     * @return an empty string if the given name is the current user, the given <code>userName</code>
     *         if it is the current group or super group or the current user is a special user,
     *         otherwise <code>null</code>
     */
    public static String getWorkflowOrModuleGroup(String userName) {
        TRACER.debug("getWorkflowOrModuleGroup(userName=" + userName + ")");
        // Matches ignore case and return the given spelling: with the current group "Dev", the
        // name "dev" returns "dev". The user name is checked before the group and super group.
        if (userName.equalsIgnoreCase(CurrentUser.getName())) {
            return "";
        } else if (userName.equalsIgnoreCase(CurrentUser.getGroup())) {
            return userName;
        } else if (userName.equalsIgnoreCase(CurrentUser.getSuperGroup())) {
            return userName;
        } else if (CurrentUser.isSpecialUser()) {
            return userName;
        } else {
            return null;
        }
    }

    public IBISJTabbedPane getModuleTreesTabbedPane() {
        return moduleTreesTabbedPane;
    }



    public ModuleData showLocalModuleDetails(ModuleTreeNode selectedNode) {
        // The properties are refreshed before the plugin is chosen. A module with a known plugin
        // is loaded into the local plugin tab and its data returned; an unknown plugin shows an
        // error, keeps only the properties tab and returns null. The successful path returns
        // before the menu and toolbar refresh at the end.
        getLocalModulePropertyPanel().setCurrentModuleTreeNode(selectedNode);
        getLocalModulePropertyPanel().refreshModuleProperties();
        if (selectedNode != null && selectedNode.isModule()) {
            ModuleData moduleData = selectedNode.getModuleData();
            keepAsLastEditedLocalModule(selectedNode);

            String pluginName = moduleData.getPluginName();
            if (pluginName == null) {
                pluginName = "";
            }
            PluginData pluginData = PluginManager.getInstance().getPluginData(pluginName);
            if (pluginData == null) {
                IBISMessage.getInstance().showError(this, "Could not find the plugin '" + pluginName + "' to open the module editor for.");
                getModuleEditorPanel().removeAllLocalTabbedPanesExceptPropertiesPane();
                return null;
            } else {
                I_IBISModuleEditorPlugin moduleEditorPlugin = setLocalModuleEditorTabbedPane(pluginData.getClientJavaClass());

                if (moduleEditorPlugin == null) {
                    return null;
                }
                moduleEditorPlugin.load(selectedNode);
                updateTopBarPanel();
                return moduleData;

            }
        } else {
            removeAllLocalTabbedPanesExceptPropertiesPane();
        }
        updateTopBarPanel();
        if (myIBISConfigurationSuite.isTabbedPaneSelected(ModuleEditorPanel.class.getName())) {
            myIBISConfigurationSuite.setMenuAndToolBar(ModuleEditorPanel.class.getName());
        }
        return null;
    }

    private void doEventOccurred(String subject) {
        // Shutdown only persists the state. The destructor event persists first, because
        // persistPanelState needs splitPane and the trees, then clears the plugin caches and
        // destroys and nulls the components; after it most methods of this panel can no longer
        // run.
        if (subject.equals("TOOLSET_SHUTDOWN")) {
            persistPanelState();
        }
        if (subject.equals("TOOLSET_DESTRUCTOR")) {
            try {
                persistPanelState();

                clearUndoRedoQueue();
                myModulePluginsForLocalView.clear();
                myModulePluginsForServerView.clear();

                Destructor.destruct(moduleTreesTabbedPane);
                moduleTreesTabbedPane = null;
                Destructor.destruct(serverModuleTree);
                serverModuleTree = null;
                Destructor.destruct(localModuleTree);
                localModuleTree = null;

                // Any DesignerToolWindowManager held directly by the card container is destroyed
                // before the container itself.
                for (Component component : cardLayoutContainer.getComponents() ) {
                    if ( component instanceof DesignerToolWindowManager ) {
                        Destructor.destruct(((DesignerToolWindowManager) component));
                    }
                }

                Destructor.destruct(cardLayoutContainer);
                cardLayoutContainer = null;
                Destructor.destruct(splitPane);
                splitPane = null;

                Destructor.destruct(this);
            } catch (Exception ex) {
                TRACER.error("Could not destruct the ModuleEditorPanel.", ex);
            }
        }
    }

    @Override
    public void eventOccurred(final String subject, Object object) {
        // Handled directly on the event dispatch thread and queued onto it from any other thread,
        // without waiting.
        if ( EventQueue.isDispatchThread() ) {
            doEventOccurred(subject);
        } else {
            SwingUtilities.invokeLater(() -> {
                doEventOccurred(subject);
            });
        }
    }

    private void persistPanelState() {
        // Saves the current module, then all local modules, then the divider position, and marks
        // the state as saved for the shutdown hook.
        saveCurrentModule();
        saveLocalModules();
        WorkSpace.setIntegerProperty(ModuleEditorOptions.DividerLocationTreeAndEditor, splitPane.getDividerLocation());
        localStateSaved = true;
    }

    @Override
    public void setVisible(final boolean visible) {
        TRACER.debug("setVisible(visible=" + visible + ")");
        // Hiding queues a save of the current module on the event thread; a failure there is only
        // logged. Observers are notified after the visibility has changed.
        if (!visible) {
            SwingUtilities.invokeLater(() -> {
                try {
                    saveCurrentModule();
                } catch (Throwable ex) {
                    TRACER.error("Could not save the current module.", ex);
                }
            });
        }
        super.setVisible(visible);
        ObservationManager.notifySync(visible ? MODULE_EDITOR_ACTIVATED_EVENT : MODULE_EDITOR_DEACTIVATED_EVENT);
    }

    @Override
    public String getComponentName() {
        return MODULE_EDITOR;
    }

    public void updateTopBarPanel() {
        // In server mode the top bar is emptied; otherwise the warning and information follow the
        // selected node of the visible tree, and with no selection the previous texts stay.
        if ( IBISConfigurationSuite.ToolsetInServerMode ) {
            hideTopBarPanel();
        }
        else {
            ModuleTreeNode node = getCurrentModuleTreeNode();

            if ( node != null ) {
                setTopBarWarning(getModuleWarningToShow(node));
                setTopBarInformation(getModuleInformationToShow(node));
            }
        }
    }

    private ModuleTreeNode getCurrentModuleTreeNode() {
        // Uses the selection of whichever tree tab is selected.
        if (isServerModuleTreeTabbedPaneSelected()) {
            return getServerModuleTree().getSelectedNode();
        }

        return getLocalModuleTree().getSelectedNode();
    }

    public void setTopBarInformation(String infoText) {
        getModuleTopBarPanel().setInformation(infoText);
    }

    public void setTopBarWarning(String warningText) {
        getModuleTopBarPanel().setWarning(warningText);
    }

    /**
     * Returns the warning shown on top of the module editor, e.g. when the module is checked out
     * by another user.
     * @return warning message or an empty string
     */
    protected String getModuleWarningToShow(ModuleTreeNode node) {
        // The checkout state lives on the head module: a version node reads its parent's data, and
        // a tag node, which sits under a version, reads its grandparent's. A blocked module yields
        // the translated warning naming the checkout user; anything else yields empty text.
        if ( node.isModule() ) {
            ModuleData headModuleData = node.getModuleData();

            if ( node instanceof ModuleVersionTreeNode ) {
                headModuleData = ((ModuleTreeNode) node.getParent()).getModuleData();
            }
            else if ( node instanceof ModuleTagTreeNode ) {
                headModuleData = ((ModuleTreeNode) node.getParent().getParent()).getModuleData();
            }
            ModuleBlockedDetector detector = new ModuleBlockedDetector(headModuleData);
            if ( detector.isBlocked() ) {
                LastEditorUserNameExtractor extractor = new LastEditorUserNameExtractor(headModuleData.getCheckoutUser());
                String userName = extractor.getExtractedUserName();
                return getLangString("Module.AlreadyCheckedOut.Warning", new String[] { userName });
            }
        }

        return "";
    }

    /**
     * Returns the information shown on top of the module editor.
     * @return information message
     */
    protected String getModuleInformationToShow(ModuleTreeNode node) {
        // Returns empty text here; being protected, it can be overridden to supply information for
        // the top bar.
        return "";
    }

    protected void hideTopBarPanel() {
        // Hiding is done by setting both texts empty rather than removing the panel.
        setTopBarInformation("");
        setTopBarWarning("");
    }


    public ModuleTopBarPanel getModuleTopBarPanel() {
        return moduleTopBarPanel;
    }

    @Override
    public Character getTabIconFileName() {
        return '\uf5c3';
    }


}
