/*
 * Shows the repository view of the client: a tree of users, groups and directories on the left,
 * the currently chosen filter view on the right, and a dockable search window, and keeps all of
 * them in step with server events. The constructor only registers observer subjects; the widgets
 * are built later in lazyConstructor, so each process method first checks that the tree exists.
 * Tree selection flows through justSelected into the active view's listObjects, while picking
 * another entry in the view combo box reloads the tree with that view's filter and swaps the split
 * pane's right side. Server events come in through receiveEventList, are moved onto the Swing
 * event thread and are dispatched by type to handlers that patch tree nodes and view rows in
 * place. Divider position, selected node, selected view and tool-window layout are written to the
 * WorkSpace on shutdown and read back when the widgets are built.
 */
package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.globalsearch.GlobalSearchNavigation;
import com.velnonex.ibis.configuration.help.I_SupportsHelp;
import com.velnonex.ibis.configuration.repository.actions.RepositoryFileAddAction;
import com.velnonex.ibis.configuration.repository.content.RepositoryTableDecorator;
import com.velnonex.ibis.configuration.repository.content.RepositoryValueObjectAccess;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.bpmrules.BpmRulesRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.content.views.unittest.UnitTestRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.repository.tree.AtticTreeNode;
import com.velnonex.ibis.configuration.repository.tree.GroupTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTree;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNodeFactory;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreePanel;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeSelectionListener;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeTransferHandler;
import com.velnonex.ibis.configuration.repository.tree.UserTreeNode;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJButton;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJPanel;
import com.velnonex.ibis.configuration.ui.components.IBISJSplitPane;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.docking.ISToolWindowManager;
import com.velnonex.ibis.configuration.ui.table.actions.CopyRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.CutRowsAction;
import com.velnonex.ibis.configuration.ui.table.actions.PasteRowsAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.Destructor;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.I_EventBasePanel;
import com.velnonex.ibis.configuration.utils.I_IBISClientPluginInterface;
import com.velnonex.ibis.configuration.utils.LazyPanel;
import com.velnonex.ibis.configuration.utils.TabWithIcon;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.configuration.versioning.ServerTaglists;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.globalsearch.result.GlobalSearchResult;
import com.velnonex.ibis.server.globalsearch.result.RepositoryResult;
import com.velnonex.ibis.server.globalsearch.result.TagResult;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class is the main panel for the repository within the IBIS Client (IBIS Configuration Tool).
 *
 */
public class RepositoryPanel extends LazyPanel implements I_IBISClientPluginInterface, I_EventBasePanel, ObservationObserver, I_SupportsHelp, RepositoryTreeSelectionListener, GlobalSearchNavigation, TabWithIcon
{

    /**
     * Dockable search window. The user enters a name filter and a content filter, the server is
     * queried when the button is clicked or Enter is pressed, and selecting exactly one result row
     * moves the outer tree and the active view to that object. It reads the enclosing panel's
     * repositoryTree and activeFilterPanel from its selection listener, so it is created in
     * lazyConstructor after both of those exist.
     */
    private class RepositorySearchPane extends IBISJPanel
    {

        /** The file filter. */
        private IBISJTextField fileFilterField;

        /** The content filter. */
        private IBISJTextField contentFilterField;

        /** The search button. */
        private IBISJButton searchButton;

        /** the result table. */
        private RepositorySearchResultTable resultTable;

        /** the underlying table model for the result table. */
        private RepositorySearchResultTableModel resultTableModel;

        /**
         * The input rows go above the result table. Both helpers run here, so resultTableModel and
         * the text fields are set before any click can reach doSearch.
         */
        public RepositorySearchPane()
        {
            super();
            setLayout(new BorderLayout());
            add(createInputPanel(), BorderLayout.NORTH);
            add(createResultsPanel(), BorderLayout.CENTER);
        }

        /**
         * Create the panel in which the user can define its search parameters (filter).
         *
         * @return
         */
        private JPanel createInputPanel()
        {
            // One listener is shared by both text fields, so pressing Enter in either field acts
            // like a click on the search button; doClick fires the button's action listener and
            // through it doSearch.
            KeyAdapter searchImmediately = new KeyAdapter()
            {
                @Override
                public void keyPressed(KeyEvent evt)
                {
                    if(evt.getKeyCode() == KeyEvent.VK_ENTER)
                    {
                        searchButton.doClick();
                    }
                }
            };

            fileFilterField = IBISComponentFactory.createTextField("", 20).withName("FileFilter");
            fileFilterField.addKeyListener(searchImmediately);
            contentFilterField = IBISComponentFactory.createTextField("", 20).withName("ContentFilter");
            contentFilterField.addKeyListener(searchImmediately);

            // The button label is taken from the language resources under the given key. The
            // lambda runs doSearch on the event thread for each click.
            searchButton = IBISComponentFactory.createButton(BasePanel.getLangString("Repository.Search.ButtonLabel")).withName("Search");
            searchButton.addActionListener(e -> doSearch());

            // The two filter fields take one row each, with a language key passed alongside; the
            // button gets a row of its own. The 5-pixel empty border matches the margin of the
            // results panel.
            DialogPanel inputPanel = new DialogPanel();
            inputPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            inputPanel.addAsRow("Repository.Search.FileFilter", fileFilterField);
            inputPanel.addAsRow("Repository.Search.ContentFilter", contentFilterField);
            inputPanel.addAsRow(searchButton);
            return inputPanel;
        }

        /**
         * Do the repository search (contacting the server).
         */
        public void doSearch()
        {
            TRACER.debug("doSearch()");

            // The old results are cleared before the server call, so a failed search leaves an
            // empty table rather than rows from an earlier search.
            resultTableModel.deleteAllRows();

            // A new client is built for each search from the current user's name, client UID and
            // additional user group, using the instance that getBlockingInstance returns.
            RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

            try
            {
                // Both filter texts are passed as typed, without trimming; how they are matched is
                // left to searchObject.
                String nameFilter = fileFilterField.getText();
                String contentFilter = contentFilterField.getText();

                List<RepositoryObject> repositoryObjects = client.searchObject(nameFilter, contentFilter);

                // Rows are appended in the order in which searchObject returned them.
                resultTableModel.appendRows(repositoryObjects);
            }
            catch(VelnonexException e)
            {
                // On failure the table stays empty, because it was cleared above, and the stack
                // trace is shown to the user.
                TRACER.debug("Could not execute the search.", e);
                IBISMessage.getInstance().showErrorStackTrace(e);
            }

        }

        /**
         * Create the panel for the search results display.
         *
         * @return
         */
        private JPanel createResultsPanel()
        {
            // The model has to exist before the table is built from it. doSearch and the selection
            // listener below both read and write rows through this model.
            resultTableModel = new RepositorySearchResultTableModel();
            resultTable = new RepositorySearchResultTable(resultTableModel);
            resultTable.getSelectionModel().addListSelectionListener(e -> {
                // Navigation runs only on the final event of a selection change and only when
                // exactly one row is selected. Intermediate events while the mouse is still
                // dragging, and selections of several rows, are ignored.
                if(!e.getValueIsAdjusting() && resultTable.getSelectedRowCount() == 1)
                {
                    int row = resultTable.getSelectedRow();
                    RepositoryObject selectedRepositoryObject = resultTableModel.getRow(row);
                    // The object's full path identifies its row in the active view. The parent of
                    // that path is used to find the tree node that holds the object.
                    Path repositoryPath = new Path(selectedRepositoryObject.getPath());

                    // The node is selected in the tree and justSelected is also called explicitly
                    // before the object is looked up in activeFilterPanel, so the lookup runs
                    // against the listing for that node.
                    RepositoryTreeNode node = repositoryTree.getNodeByRepositoryPath(repositoryPath.getParent());
                    TreeUIUtil.selectTreeNode(repositoryTree, node);
                    repositoryTree.justSelected(node);

                    // The lookup can give null when the active view does not list the object. The
                    // result is passed on unchanged to selectRepositoryObject.
                    RepositoryObject repObject = activeFilterPanel.getRepositoryObject(repositoryPath);

                    activeFilterPanel.selectRepositoryObject(repObject);
                }
            });

            // The decorator supplies a header text from the language resources. The compound
            // border puts an etched frame around the decorator's own border instead of replacing
            // it.
            RepositoryTableDecorator objectsTablePanel = new RepositoryTableDecorator(BasePanel.getLangString("Repository.Search.ResultTable.Header"), resultTable);
            objectsTablePanel.setBorder(new CompoundBorder(BorderFactory.createEtchedBorder(), objectsTablePanel.getBorder()));

            // Adds a 5-pixel empty margin around the decorated table, matching the margin of the
            // input panel.
            IBISJPanel resultTableComp = new IBISJPanel(new BorderLayout());
            resultTableComp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            resultTableComp.add(objectsTablePanel, BorderLayout.CENTER);
            return resultTableComp;
        }
    }


    /** This tracer is used to log messages. */
    private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryPanel.class);

    /** If this message occurs as an event then the repository tree is refreshed. */
    public static final String REFRESH_REPOSITORY = "RefreshRepository";

    /** The name of the plugin. */
    private static final String PLUGIN_NAME = "Repository";

    /** The splitpane which contains the tree and distinct table. */
    private IBISJSplitPane mainSplitPane;

    /** The repository tree wrapper panel. */
    private RepositoryTreePanel repositoryTreePanel;

    /** The repository tree panel. */
    private RepositoryTree repositoryTree;

    /** Parent component of the 'Repository Browser' view. */
    private ISToolWindowManager toolWindowManager;

    /** The currently active view. */
    private AbstractRepositoryFilterPanel activeFilterPanel;

    /** the view list. */
    private IBISJComboBox<AbstractRepositoryFilterPanel> filterList;

    /**
     * Constructs a new RepositoryPanel.
     */
    public RepositoryPanel()
    {
        // Only observer registration happens here. Until lazyConstructor runs, repositoryTree,
        // filterList, activeFilterPanel and the other widget fields stay null, and the event
        // handlers return early.
        TRACER.debug("RepositoryPanel()");

        setLayout(new BorderLayout());

        // These two subjects drive persistSettings and the teardown in eventOccurred.
        ObservationManager.register("TOOLSET_SHUTDOWN", this);
        ObservationManager.register("TOOLSET_DESTRUCTOR", this);

        // Any component can force a tree reload by notifying this subject; eventOccurred maps it
        // to refreshTree.
        ObservationManager.register(REFRESH_REPOSITORY, this);

        ObservationManager.register("MODULE_UPDATED", this);
        ObservationManager.register("MODULE_TAG_CREATED_EVENT", this);
        ObservationManager.register("MODULE_TAG_MOVED_EVENT", this);

        // processTaggingCreateEvent and processTaggingOtherEvent publish these same repository tag
        // subjects with notifySync.
        ObservationManager.register("REPOSITORY_TAG_CREATED_EVENT", this);
        ObservationManager.register("REPOSITORY_TAG_DELETED_EVENT", this);
        ObservationManager.register("REPOSITORY_TAG_RENAMED_EVENT", this);
    }

    /**
     * Brings a global search hit into view. It re-selects the view stored in the workspace,
     * selects and lists the tree node of the hit's parent path, and selects the object row.
     * Callers must pass either a TagResult or a RepositoryResult, because any other result type
     * goes to the RepositoryResult cast.
     */
    @Override
    public void navigateToResultLocation(GlobalSearchResult searchResult)
    {
        // setViewActivated(int) does nothing when that view is already selected, and it falls back
        // to the first view for an index outside the combo box range, such as -1.
        setViewActivated(WorkSpace.getIntegerProperty(RepositoryOptions.SelectedRepositoryView));
        Path path;

        if(searchResult instanceof TagResult)
        {
            path = new Path(((TagResult) searchResult).getPath());
        }
        else
        {
            path = new Path(((RepositoryResult) searchResult).getPath());
        }

        TRACER.debugf("Search for %s in Repository", path.getName());

        RepositoryTreeNode node = repositoryTree.getNodeByRepositoryPath(path.getParent());
        TreeUIUtil.selectTreeNode(repositoryTree, node);
        repositoryTree.justSelected(node);

        // activeFilterPanel is read only after setViewActivated. Switching the combo box replaces
        // this field through applyViewChange and viewActivated, so reading it earlier could give
        // the view that is being left.
        RepositoryObject repObject = activeFilterPanel.getRepositoryObject(path);

        activeFilterPanel.selectRepositoryObject(repObject);

        // special procedure: If the search result is a TagResult, the resulting object should
        // be prepared for the tag detail view.
        if(searchResult instanceof TagResult)
        {
            activeFilterPanel.selectVersions(searchResult.getName());
        }
    }

    @Override
    public String getHelpIdentifier()
    {
        // A fixed identifier that does not depend on the language strings.
        return "Repository";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void lazyConstructor()
    {
        // Builds the widgets in a fixed order: the tree, the view combo box with the first view
        // active, the split pane, the tool window manager with the search window, a deferred
        // restore of the selected node, and finally the tree load from the server. The first
        // element of getFilterList becomes the initial view, so that list must not be empty.
        TRACER.debug("lazyConstructor()");

        repositoryTree = new RepositoryTree();
        // This panel is both the tree's selection listener and the owner passed to its transfer
        // handler. DropMode.ON makes drops land on nodes rather than between them, which matches
        // copyToTargetNode and moveToTargetNode taking a target node.
        repositoryTree.addSelectionListener(this);
        repositoryTree.setTransferHandler(new RepositoryTreeTransferHandler(this));
        repositoryTree.setDragEnabled(true);
        repositoryTree.setDropMode(DropMode.ON);
        repositoryTreePanel = new RepositoryTreePanel(repositoryTree);

        List<AbstractRepositoryFilterPanel> repositoryViewList = RepositoryUtils.getFilterList();
        // createFilterListComboBox also stores the box in filterList, which setViewActivated,
        // viewActivated and persistSettings rely on.
        IBISJComboBox<AbstractRepositoryFilterPanel> filters = createFilterListComboBox(repositoryViewList);
        // The first view is active before the combo box fires any event; restoreSettings can
        // switch to another view later.
        activeFilterPanel = repositoryViewList.get(0);
        activeFilterPanel.setViewList(filters);

        mainSplitPane = IBISComponentFactory.createHorizontalSplitPane(repositoryTreePanel, activeFilterPanel).withName("Main");
        // The divider position is applied here and applied again in restoreSettings after the tree
        // has loaded.
        mainSplitPane.setDividerLocation(WorkSpace.getIntegerProperty(RepositoryOptions.DividerLocationTreeAndObjects));
        mainSplitPane.setOpaque(false);

        // The tool-window layout is kept under this workspace file name. restore is called here
        // and once more in the deferred task below.
        toolWindowManager = new ISToolWindowManager("repository_workspace.xml");

        toolWindowManager.setContent("RepositoryContentWindow", mainSplitPane);

        toolWindowManager.restore();

        // The search window is added after the first restore. It is built here but reads the tree
        // and view fields only later, from its selection listener.
        toolWindowManager.addToolWindow("Repository.Search.title", new RepositorySearchPane());

        add(toolWindowManager, BorderLayout.CENTER);

        // invokeLater defers this task until after this method has finished, including the
        // loadTree call below, so the stored node path is looked up in a loaded tree. The null
        // checks cover the case where the destructor event has cleared the fields before the task
        // runs.
        SwingUtilities.invokeLater(() -> {
            if(toolWindowManager != null)
            {
                toolWindowManager.restore();
            }

            // The stored string is turned back into an array of node names. When that yields null,
            // the current user's own node is selected instead.
            String wsValue = WorkSpace.getStringProperty(RepositoryOptions.SelectedTreeNode);

            String[] previousSelectedPathArray = TreeUtil.getPersistablePath(wsValue);

            if(previousSelectedPathArray != null)
            {
                if(repositoryTree != null)
                {
                    // The names are matched against the tree. If no matching path is found,
                    // nothing is expanded or selected.
                    TreePath previousSelectedPath = TreeUtil.findTreePathByNames(repositoryTree, previousSelectedPathArray);
                    if(previousSelectedPath != null)
                    {
                        repositoryTree.expandPath(previousSelectedPath);
                        TreeUIUtil.selectAndScrollTo(repositoryTree, previousSelectedPath);

                        // in case that the requested node is not currently used inside the setSelectionPath procedure:
                        RepositoryTreeNode selectedNode = repositoryTree.getSelectedNode();
                        if(selectedNode != null)
                        {
                            repositoryTree.justSelected(selectedNode);
                        }
                    }
                }
            }
            else
            {
                // we have no selected node, but we want to select the one with the current user...
                if(repositoryTree != null)
                {
                    // The fallback is the node that matches the logged-in user's name. When there
                    // is no such node, the tree stays without a selection.
                    UserTreeNode node = repositoryTree.getNodeByUserName(CurrentUser.getName());
                    if(node != null)
                    {
                        TreeUIUtil.selectTreeNode(repositoryTree, node);
                        repositoryTree.justSelected(node);
                    }
                }
            }
        });

        try
        {
            // On success the tree and the view are enabled and restoreSettings applies the stored
            // view. For example, with a stored index of 2, setSelectedIndex(2) fires DESELECTED
            // for view 0 and SELECTED for view 2, which reloads the tree with view 2's filter.
            // With a stored index of 0, or one out of range, no change event fires.
            repositoryTree.loadTree();
            activeFilterPanel.setEnabled(true);
            repositoryTreePanel.setRepositoryTreeEnabled(true);
            restoreSettings();
        }
        catch(VelnonexException e)
        {
            // On failure the tree and the view are disabled and restoreSettings is skipped, so the
            // divider keeps the value set above and the first view stays active.
            TRACER.error("Could not load the repository model from the server.", e);
            repositoryTreePanel.setRepositoryTreeEnabled(false);
            activeFilterPanel.setEnabled(false);
            IBISMessage.getInstance().showErrorByKey("RepositoryDBError", e);
        }
    }

    /**
     * Creates the combo box once and caches it in filterList. Later calls return the same box and
     * do not use their argument.
     */
    private IBISJComboBox<AbstractRepositoryFilterPanel> createFilterListComboBox(List<AbstractRepositoryFilterPanel> repositoryViewList)
    {
        if(filterList == null)
        {
            filterList = createFilterList(repositoryViewList);
        }

        return filterList;
    }

    private IBISJComboBox<AbstractRepositoryFilterPanel> createFilterList(List<AbstractRepositoryFilterPanel> repositoryViewList)
    {
        // The combo box holds the view panels themselves as items, in the order of the given list,
        // so an item's index is the view number stored in the workspace.
        IBISJComboBox<AbstractRepositoryFilterPanel> filter = IBISComponentFactory.createComboBox(repositoryViewList.toArray(new AbstractRepositoryFilterPanel[] {})).withName("Filter");

        filter.setToolTipText(getLangString("Repository.View"));

        // The listener keeps the object selected in the view being left and hands it to the view
        // being entered. JComboBox sends the DESELECTED event for the old item before the SELECTED
        // event for the new one, so the remembered object is already stored when applyViewChange
        // runs.
        filter.addItemListener(new ItemListener()
        {
            // This field persists across switches and is overwritten only by a non-null selection.
            // When the user leaves a view in which nothing is selected, the object picked before
            // that is offered to the next view.
            private RepositoryObject lastSelectedRepositoryObject = null;


            @Override
            public void itemStateChanged(ItemEvent e)
            {
                // e.getItem() is the old view for DESELECTED events and the new view for SELECTED
                // events. This local variable shadows the method's own filter variable.
                AbstractRepositoryFilterPanel filter = (AbstractRepositoryFilterPanel) e.getItem();

                if(e.getStateChange() == ItemEvent.SELECTED)
                {
                    applyViewChange(filter, lastSelectedRepositoryObject);
                }
                else if(e.getStateChange() == ItemEvent.DESELECTED)
                {
                    RepositoryObject repObj = filter.getSelectedRepositoryObject();

                    if(repObj != null)
                    {
                        lastSelectedRepositoryObject = repObj;
                    }

                    // Every view that is left is unloaded, whether or not it had a selection.
                    filter.unload();
                }
            }
        });

        return filter;
    }

    /**
     * Apply the change of the new filter to the currently selected filter.
     *
     * @param repositoryFilterView
     *            the actual filter view implementation.
     * @param lastSelectedRepositoryObject
     *            the repository object to select in the new view.
     */
    private void applyViewChange(AbstractRepositoryFilterPanel repositoryFilterView, RepositoryObject lastSelectedRepositoryObject)
    {
        // Tree expansion and selection are saved before the reload with the new view's tree filter
        // and put back afterwards, so switching views keeps the user's place in the tree. The new
        // view is then given the restored node, made active and asked to select the remembered
        // object.
        TreeState state = TreeUIUtil.saveTreeState(repositoryTree);

        try
        {
            // set tree with filter
            repositoryTree.loadTree(repositoryFilterView.getTreeFilter());
            repositoryFilterView.setEnabled(true);
            repositoryTreePanel.setRepositoryTreeEnabled(true);

            TreeUIUtil.restoreTreeState(repositoryTree, state);
            // The restored selection is given to the new view before viewActivated, which lists
            // the tree's selected node in it.
            repositoryFilterView.setCurrentRepositoryTreeNode(repositoryTree.getSelectedNode());

            // set the filter view panel to the right component
            viewActivated(repositoryFilterView);

            // select the corresponding repository object
            repositoryFilterView.getOverviewTable().setSelectedRepositoryObject(lastSelectedRepositoryObject);
        }
        catch(VelnonexException e)
        {
            // On failure the new view and the tree are disabled and the error is shown under the
            // RepositoryDBError key; viewActivated and the object selection are not reached.
            TRACER.error("Could not load the repository model from the server.", e);
            repositoryFilterView.setEnabled(false);
            repositoryTreePanel.setRepositoryTreeEnabled(false);
            IBISMessage.getInstance().showErrorByKey("RepositoryDBError", e);
        }
    }

    public void refreshTree()
    {
        // Reloads the tree from the server with the active view's filter while keeping expansion,
        // selection and the selected table rows. The rows are captured before loadTree so they can
        // be selected again once the tree state is back. When no view is active, the tree is not
        // reloaded and only its saved state is reapplied.
        TRACER.debug("refreshTree()");

        try
        {
            TreeState state = TreeUIUtil.saveTreeState(repositoryTree);

            List<RepositoryObject> oldSelectedRepositoryObjects = null;

            if(activeFilterPanel != null)
            {
                oldSelectedRepositoryObjects = activeFilterPanel.getOverviewTable().getCurrentSelectedRepositoryObjects();

                repositoryTree.loadTree(activeFilterPanel.getTreeFilter());
                activeFilterPanel.setEnabled(true);
                repositoryTreePanel.setRepositoryTreeEnabled(true);
            }

            TreeUIUtil.restoreTreeState(repositoryTree, state);

            if(activeFilterPanel != null && oldSelectedRepositoryObjects != null)
            {
                activeFilterPanel.selectRepositoryObjects(oldSelectedRepositoryObjects);
            }
        }
        catch(VelnonexException e)
        {
            // A failure disables the view and the tree and shows the error; the captured row
            // selection is not restored.
            TRACER.error("Could not load the repository model from the server.", e);
            activeFilterPanel.setEnabled(false);
            repositoryTreePanel.setRepositoryTreeEnabled(false);

            IBISMessage.getInstance().showErrorByKey("RepositoryDBError", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void justSelected(RepositoryTreeNode repositoryTreeNode)
    {
        // Listing is skipped when the node equals the view's current node, so selecting the same
        // node again does not reload its objects, and null selections are ignored.
        // justSelectedForce lists the node without this check.
        if((repositoryTreeNode != null) && !repositoryTreeNode.equals(activeFilterPanel.getCurrentRepositoryTreeNode()))
        {
            justSelectedForce(repositoryTreeNode);
        }
    }

    @Override
    public void justSelectedForce(RepositoryTreeNode repositoryTreeNode)
    {
        activeFilterPanel.listObjects(repositoryTreeNode);
    }

    /**
     * Called when a new view is activated. Set the activate view panel to the right component.
     *
     * @param treeFilterView
     *            the activate view panel.
     */
    public void viewActivated(AbstractRepositoryFilterPanel treeFilterView)
    {
        // Puts the given view on the right side of the split pane and lists the tree's selected
        // node in it. The divider position is read before setRightComponent and set again
        // afterwards, because replacing the component can move the divider.
        activeFilterPanel = treeFilterView;

        if(activeFilterPanel != null)
        {
            int dividerLocationBak = mainSplitPane.getDividerLocation();

            if(filterList != null)
            {
                // The same combo box instance is passed to each view that becomes active.
                activeFilterPanel.setViewList(filterList);
            }

            mainSplitPane.setRightComponent(activeFilterPanel);

            mainSplitPane.setDividerLocation(dividerLocationBak);
        }
        else
        {
            // This branch is reached when null is passed in; the null is still stored in
            // activeFilterPanel above.
            TRACER.error("No panel found for view " + treeFilterView);
        }

        if(activeFilterPanel != null)
        {
            // The view lists whatever node the tree has selected, which may be null, and
            // prepareComponents then sets its controls to match.
            activeFilterPanel.listObjects(repositoryTree.getSelectedNode());

            // now make sure that the components of this panel are in the right state:
            activeFilterPanel.prepareComponents();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize()
    {
        TRACER.debug("initialize()");
    }

    /**
     * Called to persist the current settings of this panel.
     */
    private void persistSettings()
    {
        // Writes the panel's state to the WorkSpace and saves it. Each widget part has a null
        // check, so this also works when the lazy constructor never ran; in that case the view
        // index written is -1.
        if(mainSplitPane != null)
        {
            WorkSpace.setIntegerProperty(RepositoryOptions.DividerLocationTreeAndObjects, mainSplitPane.getDividerLocation());
        }

        if(repositoryTree != null && repositoryTree.getSelectedNode() != null)
        {
            // The selected node is stored as a path string that lazyConstructor turns back into
            // names with getPersistablePath. Without a selection, the value stored earlier is left
            // in place.
            WorkSpace.setStringProperty(RepositoryOptions.SelectedTreeNode, TreeUtil.getPersistablePath(repositoryTree.getSelectedNode()));
        }

        // The value is -1 when filterList does not exist. setViewActivated maps such an index to
        // the first view the next time the panel is built.
        WorkSpace.setIntegerProperty(RepositoryOptions.SelectedRepositoryView, getCurrentlySelectedViewAsInt());

        if(activeFilterPanel != null)
        {
            // Only the active view saves its own state here.
            activeFilterPanel.savePanel();
        }

        if(toolWindowManager != null)
        {
            toolWindowManager.persist();
        }

        // Writes all the properties set above to storage in a single call.
        WorkSpace.saveProperties();
    }

    private int getCurrentlySelectedViewAsInt()
    {
        // Gives the combo box index, or -1 before the combo box exists; JComboBox also reports -1
        // when nothing is selected.
        if(filterList == null)
        {
            return -1;
        }

        return filterList.getSelectedIndex();
    }

    /**
     * Called to restore the current settings of this panel.
     */
    private void restoreSettings()
    {

        // Runs only after a successful tree load. The stored view index is applied last because
        // switching views reloads the tree through the combo box listener.
        mainSplitPane.setDividerLocation(WorkSpace.getIntegerProperty(RepositoryOptions.DividerLocationTreeAndObjects));

        setViewActivated(WorkSpace.getIntegerProperty(RepositoryOptions.SelectedRepositoryView));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restoreWorkSpace()
    {
    }

    @Override
    public String getPluginName()
    {
        // The tab name is the language string looked up with the key Repository.
        return getLangString(PLUGIN_NAME);
    }

    @Override
    public String getImageName()
    {
        return "22x22/colored/tabbar_repository_22.png";
    }

    @Override
    public boolean isModuleEditorPlugin()
    {
        return false;
    }

    @Override
    public void initializeToolBar(IBISJToolBar toolBar)
    {
        // This panel is passed along with the toolbar, so toolbar commands can reach
        // actionPerformed below.
        super.initializeToolBar(this, toolBar);
    }

    @Override
    protected void addSaveToolBar(ActionListener listener, IBISJToolBar toolBar, boolean enabled)
    {
        // The enabled argument is replaced with false, so the save button added here starts
        // disabled whatever value the caller passes.
        super.addSaveToolBar(listener, toolBar, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("actionPerformed(e=" + e + ")");
        }

        // Commands are dispatched by their source text. Refresh clears the client caches and
        // reloads the tree; New, Copy, Cut and Paste pass the same event to the matching action of
        // the active view's table, if it has one; SelectAll is consumed without effect; anything
        // else goes to the base class.
        String sourceText = getSourceText(e);

        switch(sourceText)
        {
        case "Refresh":
            // force cache reload
            RepositoryValueObjectAccess.ClientCacheManager.getInstance().clearCaches();
            refreshTree();
            break;
        case "New":
            // Each table action may be null when the active view does not offer that operation,
            // and the event is then dropped without effect.
            RepositoryFileAddAction addAction = getSelectedFilter().getOverviewTable().getAddRepositoryObjectAction();

            if(addAction != null)
            {
                addAction.actionPerformed(e);
            }

            break;

        case "Copy":
            CopyRowsAction copyAction = getSelectedFilter().getOverviewTable().getCopyAction();

            if(copyAction != null)
            {
                copyAction.actionPerformed(e);
            }
            break;

        case "Cut":
            CutRowsAction cutAction = getSelectedFilter().getOverviewTable().getCutAction();

            if(cutAction != null)
            {
                cutAction.actionPerformed(e);
            }
            break;

        case "Paste":
            PasteRowsAction pasteAction = getSelectedFilter().getOverviewTable().getPasteAction();

            if(pasteAction != null)
            {
                pasteAction.actionPerformed(e);
            }
            break;

        // Matching this case keeps SelectAll from reaching the base class, but no work is done for
        // it.
        case "SelectAll":

            break;

        default:
            // now let's see if we can handle it or should better ask our superclass ...
            if(TRACER.isDebugEnabled())
            {
                TRACER.debug("actionPerformed not implemented here, call base class");
            }

            // Commands that are not recognised here, including toolbar commands that are not
            // repository specific, are passed on unchanged.
            super.actionPerformed(e);
            break;
        }
    }

    private AbstractRepositoryFilterPanel getSelectedFilter()
    {
        // Returns the same object as activeFilterPanel; after the destructor has run this is null.
        return activeFilterPanel;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void receiveEventList(Vector<EventData> eventList)
    {
        // Receives a batch of server events, possibly on a thread other than the event thread.
        // Processing changes Swing components, so the batch runs directly when already on the
        // event thread and otherwise through invokeAndWait, which blocks the caller until the
        // whole batch is done.
        TRACER.debug("receiveEventList(eventList...)");

        try
        {
            if(SwingUtilities.isEventDispatchThread())
            {
                processReceivedEvents(eventList);
            }
            else
            {
                SwingUtilities.invokeAndWait(() -> {
                    processReceivedEvents(eventList);
                });
            }
        }
        catch(Exception e)
        {
            // Any exception ends the batch at the event that raised it and the remaining events
            // are not processed. This includes an interrupt and an exception thrown during
            // processing and wrapped by invokeAndWait; the error is logged and shown to the user.
            TRACER.error("Could not process the repository events!", e);

            IBISMessage.getInstance().showErrorStackTrace(e);
        }
    }

    /**
     * Method processReceivedEvents.
     *
     * @param eventList
     *            Vector<EventData>
     */
    void processReceivedEvents(Vector<EventData> eventList)
    {
        // Events are handled one by one in list order. For RepositoryEvent the info string picks
        // the handler, and continue stops after the first match; info values matching none of the
        // five are passed over. For VersionTagEvent, ObjectCreation has its own handler and every
        // other info goes to processTaggingOtherEvent.
        for(EventData eventData : eventList)
        {
            // is the event a repository event...
            if(eventData.isEventType("RepositoryEvent"))
            {
                if(eventData.isEventInfo("ObjectCreation"))
                {
                    processCreationEvent(eventData);
                    continue;
                }

                if(eventData.isEventInfo("ObjectDeletion"))
                {
                    processDeletionEvent(eventData);
                    continue;
                }

                if(eventData.isEventInfo("ObjectModification"))
                {
                    processModificationEvent(eventData);
                    continue;
                }

                if(eventData.isEventInfo("ObjectRenamed"))
                {
                    processRenamingEvent(eventData);
                    continue;
                }

                if(eventData.isEventInfo("ObjectMovement"))
                {
                    processMovementEvent(eventData);
                    continue;
                }
            }
            else if(eventData.isEventType("VersionTagEvent"))
            {
                if(eventData.isEventInfo("ObjectCreation"))
                {
                    processTaggingCreateEvent(eventData);
                    continue;
                }
                else
                {
                    processTaggingOtherEvent(eventData);
                    continue;
                }
            }
            else if(TRACER.isDebugEnabled())
            {
                // Events of any other type are only traced, and only when debug tracing is on.
                TRACER.debug(eventData.getEventType() + " ignored here...");
            }
        }
    }

    private void processTaggingCreateEvent(EventData eventData)
    {
        // Handles a new tag on a repository object. It updates the cached tag list of the user or
        // group above the selected tree node, notifies observers, and refreshes the version list
        // when the tagged object is the one selected in the view. Only events whose additional
        // data equals repository are handled; others pass through without effect.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processTaggingCreateEvent(eventData=" + eventData + ")");
        }

        try
        {
            if("repository".equals(eventData.getAdditionalEventData()))
            {
                // this path needed to enable reload of current version in repository in case of tagging...
                String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));
                String path = parts[0];
                String createdTagName = parts[2];

                // go up along the current tree to find the enclosing group or user node
                RepositoryTreeNode selectedNode = repositoryTree.getSelectedNode();

                // Walks up from the selected node to the nearest group or user node, counting the
                // selected node itself if it is one. For example, a directory selected two levels
                // below a user node climbs twice and uses that user's name. With no selection, or
                // no such ancestor, the tag lists are not touched.
                while(selectedNode != null && !((selectedNode instanceof GroupTreeNode) || (selectedNode instanceof UserTreeNode)))
                {
                    selectedNode = (RepositoryTreeNode) selectedNode.getParent();
                }

                if(selectedNode != null)
                {
                    String userOrUserGroupName = selectedNode.getName();

                    // The tag is added to the local list first, and then the whole list for that
                    // owner is downloaded again.
                    ServerTaglists.getInstance().addTag(userOrUserGroupName, createdTagName);
                    ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
                }

                // Observers are notified synchronously with the split parts; this panel is
                // registered for the subject, but its own eventOccurred takes no action for it.
                ObservationManager.notifySync("REPOSITORY_TAG_CREATED_EVENT", parts);

                RepositoryObject selectedRepositoryObject = activeFilterPanel.getSelectedRepositoryObject();

                // The full path strings are compared, so only the exact selected object gets its
                // versions refreshed.
                if(selectedRepositoryObject != null && selectedRepositoryObject.getPath().equals(path))
                {
                    activeFilterPanel.refreshVersions(selectedRepositoryObject);
                }
            }
        }
        catch(VelnonexException e)
        {
            TRACER.error("Error during create tag event processing", e);
        }
    }

    /**
     * get the selected repository objects in the table.
     *
     * @return
     */
    public List<RepositoryObject> getSelectedRepositoryObjects()
    {
        // Reads the current table selection of the active view each time it is called.
        return activeFilterPanel.getOverviewTable().getCurrentSelectedRepositoryObjects();
    }

    private void processTaggingOtherEvent(EventData eventData)
    {
        // Handles tag events other than creation. With additional data activeTag, the object name
        // is a user or group name whose node is reloaded and whose tag list is downloaded again.
        // With repository, the object name is split on @@@ as in processTaggingCreateEvent; index
        // 3 holds the Delete or Rename flag and index 4 the old tag name for a rename.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processTaggingOtherEvent " + eventData.getAdditionalEventData());
        }

        try
        {
            if("activeTag".equals(eventData.getAdditionalEventData()))
            {
                String userOrUserGroupName = eventData.getObjectName();

                // The node is looked up by user name; when none matches, only the tag list is
                // downloaded again.
                TreeNode node = repositoryTree.getNodeByUserName(userOrUserGroupName);
                if(node != null)
                {
                    reload(node);
                }

                ServerTaglists.getInstance().downloadFromServer(userOrUserGroupName);
            }
            else if("repository".equals(eventData.getAdditionalEventData()))
            {
                String[] parts = StringUtil.convertStringArray(StringUtil.explode("@@@", eventData.getObjectName()));

                String path = parts[0];
                String tagName = parts[2];

                String renameOrDeleteOrRemoveFlag = parts[3];

                // Unlike the create handler, the owner here is the user named in the event, not
                // the one above the selected tree node.
                String userOrUserGroupName = eventData.getUserName();

                RepositoryObject selectedRepositoryObject = activeFilterPanel.getSelectedRepositoryObject();

                if(selectedRepositoryObject != null && selectedRepositoryObject.getPath().equals(path))
                {
                    activeFilterPanel.refreshVersions(selectedRepositoryObject);
                }

                // Flags are compared ignoring case, so delete and DELETE match as well; any other
                // flag only refreshes versions. Delete needs at least four parts, and Rename needs
                // five.
                if("Delete".equalsIgnoreCase(renameOrDeleteOrRemoveFlag))
                {
                    ServerTaglists.getInstance().removeTag(userOrUserGroupName, tagName);
                    ObservationManager.notifySync("REPOSITORY_TAG_DELETED_EVENT", parts);
                }

                if("Rename".equalsIgnoreCase(renameOrDeleteOrRemoveFlag))
                {
                    String oldTagName = parts[4];

                    ServerTaglists.getInstance().removeTag(userOrUserGroupName, oldTagName);
                    ServerTaglists.getInstance().renameTag(userOrUserGroupName, tagName);
                    ObservationManager.notifySync("REPOSITORY_TAG_RENAMED_EVENT", parts);
                }
            }
        }
        catch(VelnonexException e)
        {
            // Tag list errors are only traced; the rest of the batch continues with the next
            // event.
            TRACER.error("Error during event processing", e);
        }
    }

    /**
     * Process the event which informs the client about creation of a new repository element.
     *
     * @param eventData
     *            the interesting event data.
     */
    private void processCreationEvent(EventData eventData)
    {
        // Applies a creation event whose additional data is an XML document. The root element name
        // chooses the case: Directory, Group and User add a tree node under the right parent, and
        // Object adds a row to the active view when that view shows the object's directory. Empty
        // additional data is ignored with an info trace.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processCreationEvent(eventData=" + eventData + ")");
        }

        try
        {
            String additionalEventData = eventData.getAdditionalEventData();

            if(StringUtil.isSet(additionalEventData))
            {
                Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));

                Element currentElement = additionalEventDataDocument.getRootElement();

                String type = currentElement.getName();

                // process the creation of a new directory, group or user tree node.
                if(StringUtil.isOneOf(type, "Directory", "Group", "User"))
                {
                    // The selection from before the change is kept so that it can be put back when
                    // the event came from another client.
                    RepositoryTreeNode currentSelectedNode = repositoryTree.getSelectedNode();
                    RepositoryTreeNode parentNode;

                    // get the parent tree node
                    if("Directory".equals(type))
                    {
                        Path repositoryPath = getPathFromElement(currentElement);
                        parentNode = repositoryTree.getNodeByRepositoryPath(repositoryPath.getParent());
                    }
                    else
                    {
                        String parentPath = currentElement.attributeValue("parentpath");
                        parentNode = repositoryTree.getNodeByRepositoryPath(parentPath);
                    }

                    if(parentNode != null)
                    {
                        // The element is removed from its parsed document before the factory
                        // builds the new node from it.
                        currentElement.detach();

                        RepositoryTreeNode newNode = RepositoryTreeNodeFactory.createRepositoryTreeNode(currentElement);

                        // The new node is appended after the parent's existing children and the
                        // parent's subtree is reloaded with the tree state kept. Any exception
                        // from the reload is swallowed, so the selection step below still runs.
                        parentNode.add(newNode);
                        try
                        {
                            reload(parentNode);
                        }
                        catch(Exception e)
                        {
                            // ignore me...
                        }

                        // Only the client that caused the creation moves its selection to the new
                        // node and lists it. Other clients put back the selection remembered
                        // above.
                        if(CurrentUser.isMyClientUID(eventData.getClientId()))
                        {
                            TreeUIUtil.selectTreeNode(repositoryTree, newNode);
                            repositoryTree.justSelected(newNode);
                        }
                        else
                        {
                            TreeUIUtil.selectTreeNode(repositoryTree, currentSelectedNode);
                        }
                    }
                    else
                    {
                        // No node is added when the parent cannot be found in the current tree.
                        TRACER.error("Repository creation event: Could not found the parent node for the new node: " + additionalEventData);
                    }
                }

                // process the creation of a new object in the currently active view.
                if("Object".equals(type))
                {
                    Path repositoryPath = getPathFromElement(currentElement);
                    RepositoryTreeNode repositoryTreeNode = activeFilterPanel.getCurrentRepositoryTreeNode();

                    // The object is inserted only when the active view's current node is exactly
                    // the object's directory, compared as path strings. For example, an object
                    // whose parent path is d is added only while the view shows d.
                    if((repositoryTreeNode != null) && repositoryTreeNode.getRepositoryPath().equals(repositoryPath.getParent().toString()))
                    {
                        RepositoryObject existingRepositoryObject = activeFilterPanel.getRepositoryObject(repositoryPath);

                        // The fetch is skipped when the view already holds an object at that path,
                        // so the same creation reported twice does not add a second row.
                        if(existingRepositoryObject == null)
                        {
                            // The object's full data is fetched with the client from
                            // getNonBlockingInstance; a null answer adds nothing.
                            RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

                            RepositoryObject repositoryObject = client.getObject(repositoryPath.toString());

                            if(repositoryObject != null)
                            {
                                activeFilterPanel.insertRepositoryObject(repositoryObject);

                                if(CurrentUser.isMyClientUID(eventData.getClientId()))
                                {
                                    activeFilterPanel.selectRepositoryObject(repositoryObject);
                                }
                            }
                        }
                    }
                    else
                    {
                        TRACER.info("Ignoring the object creation event. User is in another directory.");
                    }
                }
            }
            else
            {
                TRACER.info("Ignoring the event because the additional event data was not set.");
            }
        }
        catch(VelnonexException e)
        {
            TRACER.error("Could not get/read/parse the additional event data document", e);
        }
    }

    /**
     * Process the event which informs the client about deletion of a repository element.
     *
     * @param eventData
     *            the interesting event data.
     */
    private void processDeletionEvent(EventData eventData)
    {
        // Applies a deletion. Directory and Object elements carry the removed location in oldpath,
        // and Group and User elements carry it in path. A removed directory node is taken out of
        // the tree, and a removed object is taken out of the active view while its directory node
        // is refreshed. When the deleted node is the one the view shows, the tree is refreshed.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processDeletionEvent(eventData=" + eventData + ")");
        }

        try
        {
            String additionalEventData = eventData.getAdditionalEventData();

            if(StringUtil.isSet(additionalEventData))
            {
                Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
                Element currentElement = additionalEventDataDocument.getRootElement();

                String type = currentElement.getName();

                if("Directory".equals(type))
                {
                    Path deletedRepositoryPath = getOldPathFromElement(currentElement);

                    RepositoryTreeNode deletedRepositoryTreeNode = repositoryTree.getNodeByRepositoryPath(deletedRepositoryPath);

                    if(deletedRepositoryTreeNode != null)
                    {
                        RepositoryTreeNode parentNode = (RepositoryTreeNode) deletedRepositoryTreeNode.getParent();

                        if(parentNode != null)
                        {
                            // The node is removed through the tree model rather than through the
                            // parent node, so the tree is told of the removal without a reload of
                            // the parent.
                            repositoryTree.getRepositoryTreeModel().removeNodeFromParent(deletedRepositoryTreeNode);

                            // An attic parent is refreshed, which also reloads its own parent, and
                            // once the attic is empty its parent is reloaded once more.
                            if(parentNode instanceof AtticTreeNode)
                            {
                                actualizeRepositoryTreeNode(parentNode);

                                AtticTreeNode atticTreeNode = (AtticTreeNode) parentNode;

                                if(atticTreeNode.isEmpty())
                                {
                                    reload(parentNode.getParent());
                                }
                            }
                            else
                            {
                                // Parents other than attic nodes only get a nodeChanged
                                // notification, so the tree repaints that node.
                                repositoryTree.getRepositoryTreeModel().nodeChanged(parentNode);
                            }
                        }

                        // is the current user 'on' the deleted tree node, then we refresh the tree node object list.
                        if(deletedRepositoryTreeNode.equals(activeFilterPanel.getCurrentRepositoryTreeNode()))
                        {
                            repositoryTree.refresh();
                        }
                    }
                    else
                    {
                        // The directory is not in this tree, so only its parent node, if present,
                        // is refreshed.
                        actualizeRepositoryTreeNode(deletedRepositoryPath.getParent());
                    }
                }

                if("Object".equals(type))
                {
                    Path deletedRepositoryPath = getOldPathFromElement(currentElement);

                    RepositoryObject repositoryObject = activeFilterPanel.getRepositoryObject(deletedRepositoryPath);

                    if(repositoryObject != null)
                    {
                        // The view's current node is read before the row is removed, so it can be
                        // selected again afterwards.
                        RepositoryTreeNode currentRTN = activeFilterPanel.getCurrentRepositoryTreeNode();

                        activeFilterPanel.removeRepositoryObject(repositoryObject);

                        actualizeRepositoryTreeNode(deletedRepositoryPath.getParent());

                        // If the view was showing an attic node that is now empty, the selection
                        // moves up to the attic's parent and that node is listed. Otherwise the
                        // same node is selected again and listed through the tree's justSelected.
                        if(currentRTN instanceof AtticTreeNode)
                        {
                            AtticTreeNode atticNode = (AtticTreeNode) currentRTN;
                            if(atticNode.isEmpty())
                            {
                                TreeUIUtil.selectTreeNode(repositoryTree, atticNode.getParent());
                                repositoryTree.justSelected((RepositoryTreeNode) atticNode.getParent());
                            }
                            else
                            {
                                TreeUIUtil.selectTreeNode(repositoryTree, currentRTN);
                                repositoryTree.justSelected(repositoryTree.getSelectedNode());
                            }
                        }
                        else
                        {
                            TreeUIUtil.selectTreeNode(repositoryTree, currentRTN);
                            repositoryTree.justSelected(repositoryTree.getSelectedNode());
                        }
                    }
                    else
                    {
                        // The active view does not list the object, so only its directory node is
                        // refreshed.
                        actualizeRepositoryTreeNode(deletedRepositoryPath.getParent());
                    }
                }

                if(StringUtil.isOneOf(type, "Group", "User"))
                {
                    // Group and user nodes are removed directly from their parent node, and then
                    // the parent's subtree is reloaded with the tree state kept.
                    String deletedRepositoryPath = currentElement.attributeValue("path");

                    RepositoryTreeNode deletedRepositoryTreeNode = repositoryTree.getNodeByRepositoryPath(deletedRepositoryPath);

                    if(deletedRepositoryTreeNode != null)
                    {
                        RepositoryTreeNode parentNode = (RepositoryTreeNode) deletedRepositoryTreeNode.getParent();

                        parentNode.remove(deletedRepositoryTreeNode);

                        reload(parentNode);

                        // is the current user 'on' the deleted tree node, then we refresh the tree node object list.
                        if(deletedRepositoryTreeNode.equals(activeFilterPanel.getCurrentRepositoryTreeNode()))
                        {
                            repositoryTree.refresh();
                        }
                    }
                }
            }
        }
        catch(VelnonexException e)
        {
            TRACER.error("Could not get/read/parse the additional event data document", e);
        }
    }

    private Path getPathFromElement(Element currentElement)
    {
        // Builds a Path from the path attribute, which these handlers use as the current or new
        // location; getOldPathFromElement reads oldpath, the location before the change.
        return new Path(currentElement.attributeValue("path"));
    }

    private Path getOldPathFromElement(Element currentElement)
    {
        return new Path(currentElement.attributeValue("oldpath"));
    }

    /**
     * Process the event which informs the client about modification of elements.
     *
     * @param eventData
     *            the event data which should be processed.
     */
    private void processModificationEvent(EventData eventData)
    {
        // Only Object elements are handled, and only when they have no inUse attribute set and a
        // view is active. The view then refreshes the row at oldpath using the new path and the
        // sender's client id. Modifications of directories, groups and users are not handled here.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processModificationEvent(eventData=" + eventData + ")");
        }

        try
        {
            String additionalEventData = eventData.getAdditionalEventData();

            if(StringUtil.isSet(additionalEventData))
            {
                Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
                Element currentElement = additionalEventDataDocument.getRootElement();

                String type = currentElement.getName();

                // process the modification of a repository object...
                if("Object".equals(type) && !StringUtil.isSet(currentElement.attributeValue("inUse")) && activeFilterPanel != null)
                {
                    Path newRepositoryPath = getPathFromElement(currentElement);
                    Path oldRepositoryPath = getOldPathFromElement(currentElement);

                    activeFilterPanel.refreshRepositoryObject(oldRepositoryPath, newRepositoryPath, eventData.getClientId());
                }
            }
            else if(TRACER.isInfoEnabled())
            {
                TRACER.info("Ignoring the event because the additional event data was not set.");
            }
        }
        catch(VelnonexException e)
        {
            TRACER.error("Could not process the repository modification event.", e);
        }
    }

    /**
     * Process the event which informs the client about the movement of elements.
     *
     * @param eventData
     *            the event data which should be processed.
     */
    private void processMovementEvent(EventData eventData)
    {
        // Applies a move. A moved directory keeps its tree node object, which is detached, renamed
        // and attached under the new parent. A moved object leaves the active view, is fetched and
        // inserted again if the view shows its new directory, and the counts of attic nodes
        // involved are adjusted.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processMovementEvent(eventData=" + eventData + ")");
        }

        try
        {
            String additionalEventData = eventData.getAdditionalEventData();

            if(StringUtil.isSet(additionalEventData))
            {
                Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
                Element currentElement = additionalEventDataDocument.getRootElement();

                String type = currentElement.getName();

                // process the movement of a repository directory
                if("Directory".equals(type))
                {
                    Path newRepositoryPath = getPathFromElement(currentElement);
                    Path oldRepositoryPath = getOldPathFromElement(currentElement);

                    // The node object itself is moved: it is removed from its old parent, renamed
                    // to the new path and added under the new parent if that parent is in the
                    // tree; otherwise it stays detached. The whole model is reloaded, so the tree
                    // state is saved before any change and restored afterwards.
                    RepositoryTreeNode oldRepositoryTreeNode = repositoryTree.getNodeByRepositoryPath(oldRepositoryPath);

                    if(oldRepositoryTreeNode != null)
                    {
                        RepositoryTreeNode oldParentRepositoryTreeNode = (RepositoryTreeNode) oldRepositoryTreeNode.getParent();

                        TreeState state = TreeUIUtil.saveTreeState(repositoryTree);

                        oldParentRepositoryTreeNode.remove(oldRepositoryTreeNode);

                        oldRepositoryTreeNode.setName(newRepositoryPath);

                        RepositoryTreeNode newParentRepositoryTreeNode = repositoryTree.getNodeByRepositoryPath(newRepositoryPath.getParent());

                        if(newParentRepositoryTreeNode != null)
                        {
                            newParentRepositoryTreeNode.add(oldRepositoryTreeNode);
                        }

                        repositoryTree.getRepositoryTreeModel().reload();

                        TreeUIUtil.restoreTreeState(repositoryTree, state);

                        // Only the originating client selects the moved directory. It uses the
                        // forced listing because the node object is unchanged and the plain
                        // justSelected of this panel skips a node equal to the current one.
                        if(CurrentUser.isMyClientUID(eventData.getClientId()))
                        {
                            TreeUIUtil.selectTreeNode(repositoryTree, oldRepositoryTreeNode);
                            repositoryTree.justSelectedForce(oldRepositoryTreeNode);
                        }
                    }
                }

                // process the movement of a repository object...
                if("Object".equals(type))
                {
                    Path newRepositoryPath = getPathFromElement(currentElement);
                    Path oldRepositoryPath = getOldPathFromElement(currentElement);

                    // The object is first removed from the view at its old path; when the view
                    // does not list it, nothing is removed.
                    RepositoryObject existingRepositoryObject = activeFilterPanel.getRepositoryObject(oldRepositoryPath);

                    if(existingRepositoryObject != null)
                    {
                        activeFilterPanel.removeRepositoryObject(existingRepositoryObject);
                    }

                    // When the view shows the destination directory, the object is fetched and
                    // inserted there. If the old parent is an attic node, its count drops by one
                    // but not below zero: a count of 1 becomes 0, and a count of 0 stays 0.
                    if((activeFilterPanel.getCurrentRepositoryTreeNode() != null) && activeFilterPanel.getCurrentRepositoryTreeNode().getRepositoryPath().equals(newRepositoryPath.getParent().toString()))
                    {
                        RepositoryClient client = new RepositoryClient(IBISClient.getNonBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());

                        RepositoryObject repositoryObject = client.getObject(newRepositoryPath.toString());

                        if(repositoryObject != null)
                        {
                            activeFilterPanel.insertRepositoryObject(repositoryObject);

                            if(CurrentUser.isMyClientUID(eventData.getClientId()))
                            {
                                activeFilterPanel.selectRepositoryObject(repositoryObject);
                            }
                        }

                        // if the old parent is an attic node, decrease its object count
                        Path rp = oldRepositoryPath.getParent();

                        RepositoryTreeNode rpNode = repositoryTree.getNodeByRepositoryPath(rp);
                        if(rpNode instanceof AtticTreeNode)
                        {
                            AtticTreeNode atticNode = (AtticTreeNode) rpNode;
                            atticNode.setNumberOfObjects(Math.max(0L, atticNode.getNumberOfObjects() - 1L));
                            reload(atticNode.getParent());
                        }
                    }
                    else
                    {
                        // if the new parent is an empty attic node, increase its object count
                        Path rp = newRepositoryPath.getParent();
                        // The count is raised only when the attic reports itself empty, for
                        // example from 0 to 1; an attic that is not empty keeps its count
                        // unchanged.
                        RepositoryTreeNode rpNode = repositoryTree.getNodeByRepositoryPath(rp);
                        if(rpNode instanceof AtticTreeNode)
                        {
                            AtticTreeNode atticNode = (AtticTreeNode) rpNode;
                            if(atticNode.isEmpty())
                            {
                                atticNode.setNumberOfObjects(1L + atticNode.getNumberOfObjects());
                                reload(atticNode.getParent());
                            }
                        }
                    }
                }
            }

        }
        catch(VelnonexException e)
        {
            TRACER.error("Could not get/read/parse the additional event data document", e);
        }
    }

    /**
     * Process the event which informs the client about renaming of elements.
     *
     * @param eventData
     *            the interesting event data.
     */
    private void processRenamingEvent(EventData eventData)
    {
        // Handles renames of tree nodes only, and Object renames pass through without action. The
        // node found at oldpath is removed from its parent, renamed to the new path and added
        // back, which places it after its siblings, and then the parent is reloaded.
        if(repositoryTree == null)
        {
            // not yet constructed...
            return;
        }

        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("processRenamingEvent(eventData=" + eventData + ")");
        }

        try
        {
            String additionalEventData = eventData.getAdditionalEventData();

            if(StringUtil.isSet(additionalEventData))
            {
                Document additionalEventDataDocument = XmlUtil.getDocument(new StringReader(additionalEventData));
                Element currentElement = additionalEventDataDocument.getRootElement();

                String type = currentElement.getName();

                // Both paths are read before the type check, for every element type.
                Path newRepositoryPath = getPathFromElement(currentElement);
                Path oldRepositoryPath = getOldPathFromElement(currentElement);

                if(StringUtil.isOneOf(type, "Directory", "Group", "User"))
                {
                    RepositoryTreeNode currentSelectedNode = repositoryTree.getSelectedNode();
                    RepositoryTreeNode repositoryTreeNode = repositoryTree.getNodeByRepositoryPath(oldRepositoryPath);

                    if(repositoryTreeNode != null)
                    {
                        RepositoryTreeNode parentRepositoryTreeNode = (RepositoryTreeNode) repositoryTreeNode.getParent();

                        if(parentRepositoryTreeNode != null)
                        {
                            parentRepositoryTreeNode.remove(repositoryTreeNode);

                            repositoryTreeNode.setName(newRepositoryPath);
                            parentRepositoryTreeNode.add(repositoryTreeNode);

                            reload(parentRepositoryTreeNode);

                            // The originating client, and any client that had this node selected,
                            // selects it again and forces a listing under its new name. Other
                            // clients put back their previous selection, which the reload may have
                            // dropped.
                            if(CurrentUser.isMyClientUID(eventData.getClientId()))
                            {
                                TreeUIUtil.selectTreeNode(repositoryTree, repositoryTreeNode);
                                repositoryTree.justSelectedForce(repositoryTreeNode);
                            }
                            else if(repositoryTreeNode.equals(currentSelectedNode))
                            {
                                TreeUIUtil.selectTreeNode(repositoryTree, repositoryTreeNode);
                                repositoryTree.justSelectedForce(repositoryTreeNode);
                            }
                            else
                            {
                                TreeUIUtil.selectTreeNode(repositoryTree, currentSelectedNode);
                            }
                        }
                    }
                }
            }
            else
            {
                TRACER.info("Ignoring the event because the additional event data was not set.");
            }
        }
        catch(VelnonexException e)
        {
            // Parse or read errors are traced, and the batch continues with the next event.
            TRACER.error("Could not get/read/parse the additional event data document", e);
        }
    }

    /**
     * Refresh all views at the given {@link Path}.
     *
     * @param repositoryPath
     *            the path within the repository.
     */
    private void actualizeRepositoryTreeNode(Path repositoryPath)
    {
        if(TRACER.isDebugEnabled())
        {
            // A path that is not in the tree gives a null node, which the overload below ignores.
            TRACER.debug("actualizeRepositoryTreeNode(repositoryPath=" + repositoryPath + ")");
        }

        RepositoryTreeNode repositoryTreeNode = repositoryTree.getNodeByRepositoryPath(repositoryPath);
        actualizeRepositoryTreeNode(repositoryTreeNode);
    }

    /**
     * Refresh the treenode and its distinct viewpanel.
     *
     * @param repositoryTreeNode
     *            the node or null.
     */
    private void actualizeRepositoryTreeNode(RepositoryTreeNode repositoryTreeNode)
    {
        if(TRACER.isDebugEnabled())
        {
            // Marks the node as changed and, for attic nodes, reloads the parent. Both steps
            // swallow exceptions, so a refresh problem does not abort the event handler that
            // called this method.
            TRACER.debug("actualizeRepositoryTreeNode(repositoryTreeNode=" + repositoryTreeNode + ")");
        }

        if(repositoryTreeNode != null)
        {
            try
            {
                repositoryTree.getRepositoryTreeModel().nodeChanged(repositoryTreeNode);
            }
            catch(Exception e)
            {
                // ignore me...
            }

            if(repositoryTreeNode instanceof AtticTreeNode)
            {
                try
                {
                    reload(repositoryTreeNode.getParent());
                }
                catch(Exception e)
                {
                    // ignore me...
                }
            }
        }
    }

    /**
     * The given tree node is reloaded without letting the tree collapse. Otherwise the expanded nodes are not shown as expanded after the intermediate structural change.
     *
     * @param treeNode
     *            the tree node which has changed its state.
     */
    public void reload(TreeNode treeNode)
    {
        if(TRACER.isDebugEnabled())
        {
            TRACER.debug("reload(treeNode=" + treeNode + ")");
        }

        // The state is saved right before the model call and restored right after it; other code
        // that reloads the model, such as the move handler, saves and restores state around the
        // model call in the same way.
        TreeState state = TreeUIUtil.saveTreeState(repositoryTree);

        repositoryTree.getRepositoryTreeModel().reload(treeNode);

        TreeUIUtil.restoreTreeState(repositoryTree, state);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void eventOccurred(String subject, Object object)
    {
        if(TRACER.isDebugEnabled())
        {
            // Handles the observer subjects registered in the constructor. Shutdown persists the
            // settings, the refresh subject reloads the tree, and the destructor tears down the
            // components; all other subjects, including the module and tag subjects, fall through
            // without action.
            TRACER.debug("eventOccurred(subject=" + subject + ", object=...)");
        }

        switch(subject)
        {
        case "TOOLSET_SHUTDOWN":
            persistSettings();
            break;
        case REFRESH_REPOSITORY:
            refreshTree();
            break;
        case "TOOLSET_DESTRUCTOR":
            try
            {
                // Child components exist only after the lazy constructor has run, so they are
                // destroyed and their fields cleared only in that case; the panel itself is
                // destroyed either way. Clearing the fields makes the deferred task from
                // lazyConstructor and the event handlers skip their work.
                if(isLazyConstructorCalled())
                {
                    Destructor.destruct(repositoryTreePanel);
                    repositoryTreePanel = null;

                    Destructor.destruct(repositoryTree);
                    repositoryTree = null;

                    Destructor.destruct(activeFilterPanel);
                    activeFilterPanel = null;

                    Destructor.destruct(toolWindowManager);
                    toolWindowManager = null;

                    Destructor.destruct(mainSplitPane);
                    mainSplitPane = null;
                }

                Destructor.destruct(this);
            }
            catch(Exception e)
            {
                TRACER.error("Could not destruct the RepositoryPanel.", e);
            }
            break;
        default:
            break;
        }
    }

    /**
     * set the unit test view panel active.
     */
    public void setUnitTestViewActivated()
    {
        // Selects the combo box entry whose class is exactly UnitTestRepositoryObjectsPanel; a
        // subclass does not match.
        setViewActivated(UnitTestRepositoryObjectsPanel.class);
    }

    /**
     * select the given repository folder tree node in the repository tree.
     *
     * @param repositoryFolder
     *            the path of the repository tree node to select.
     */
    public void setSelectedRepositoryFolder(String repositoryFolder)
    {
        // Only selects the node; unlike doRepositorySearch, it does not call justSelected itself.
        TreeUIUtil.selectTreeNode(repositoryTree, repositoryTree.getNodeByRepositoryPath(repositoryFolder));
    }

    /**
     * Set the current view for the rpo table to the BPM rule table view.
     */
    public void setBpmRuleViewActivated()
    {
        // Selects the entry whose class is exactly BpmRulesRepositoryObjectsPanel, or the first
        // view when there is none.
        setViewActivated(BpmRulesRepositoryObjectsPanel.class);
    }

    /**
     * Method setViewActivated.
     *
     * @param clazz
     *            Class<? extends AbstractRepositoryFilterPanel>
     */
    private void setViewActivated(Class<? extends AbstractRepositoryFilterPanel> clazz)
    {
        // search for the index...
        if(clazz == null)
        {
            setViewActivated(0);
        }

        // Scans the combo box model in order and compares exact classes; the first match is
        // selected, and when nothing matches, the first view is used.
        for(int i = 0; i < filterList.getModel().getSize(); i++)
        {
            if(filterList.getModel().getElementAt(i).getClass().equals(clazz))
            {
                setViewActivated(i);
                return;
            }
        }
        setViewActivated(0);
    }

    /**
     * Method setViewActivated.
     *
     * @param view
     *            int
     */
    public void setViewActivated(int view)
    {
        // Indices outside the model range, such as -1 as written by persistSettings without a
        // combo box, select index 0. With three views, for example, 5 selects 0, and 1 selects 1
        // unless 1 is already selected, in which case nothing happens. Selecting a different entry
        // fires the combo box listener, which unloads the old view and activates the new one.
        if(view < 0 || view >= filterList.getModel().getSize())
        {
            filterList.setSelectedIndex(0);
        }
        else
        {
            if(getCurrentlySelectedViewAsInt() == view)
            {
                return;
            }

            filterList.setSelectedIndex(view);
        }
    }

    /**
     * Method setSelectedRepositoryObject.
     *
     * @param repositoryObject
     *            RepositoryObject
     */
    public void setSelectedRepositoryObject(RepositoryObject repositoryObject)
    {
        // The tree node is found from the object's parent path; the view is not listed again here
        // before the object is selected.
        TreeUIUtil.selectTreeNode(repositoryTree, repositoryTree.getNodeByRepositoryPath(repositoryObject.getParentPath()));

        activeFilterPanel.selectRepositoryObject(repositoryObject);
    }

    /**
     * This method copies the given repository object to the repository tree node.
     *
     * @param from
     *            the repository object to copy.
     * @param targetTreeNode
     *            the target tree node to paste the repository object.
     */
    public void copyToTargetNode(List<RepositoryObject> from, RepositoryTreeNode targetTreeNode)
    {
        if(TRACER.isDebugEnabled())
        {
            // The target node is stored as the selected node in the workspace and listed in the
            // view before the paste, so the paste goes to the target directory. In the finally
            // block, the event worker is asked to fetch events at once, so the resulting server
            // events update the tree even when the paste fails.
            TRACER.debug("copyToTargetNode(from=repositoryObject, target=" + targetTreeNode + ")");
        }

        try
        {
            WorkSpace.setStringProperty(RepositoryOptions.SelectedTreeNode, TreeUtil.getPersistablePath(targetTreeNode));

            activeFilterPanel.listObjects(targetTreeNode);
            activeFilterPanel.getOverviewTable().pasteRepositoryObject(from);
        }
        finally
        {
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        }
    }

    /**
     * This method moves the given repository object to the repository tree node.
     *
     * @param from
     *            the repository object to move.
     * @param targetTreeNode
     *            the target tree node to move the repository object to.
     */
    public void moveToTargetNode(List<RepositoryObject> from, RepositoryTreeNode targetTreeNode)
    {
        if(TRACER.isDebugEnabled())
        {
            // Same sequence as copyToTargetNode, but the view's table is asked to move the objects
            // instead of pasting them.
            TRACER.debug("moveToTargetNode(from=repositoryObject, target=" + targetTreeNode + ")");
        }

        try
        {
            WorkSpace.setStringProperty(RepositoryOptions.SelectedTreeNode, TreeUtil.getPersistablePath(targetTreeNode));

            activeFilterPanel.listObjects(targetTreeNode);
            activeFilterPanel.getOverviewTable().moveRepositoryObject(from);
        }
        finally
        {
            IBISEventWorkerThread.getInstance().getEventsImmediately();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getComponentName()
    {
        return "Repository";
    }

    /**
     * Do the repository search for the given repository path.
     *
     * @param repositoryPath
     */
    public void doRepositorySearch(Path repositoryPath)
    {
        // Same navigation as a single-row selection in the search window: select and list the
        // parent directory node, then select the object at the full path in the active view.
        RepositoryTreeNode node = repositoryTree.getNodeByRepositoryPath(repositoryPath.getParent());
        TreeUIUtil.selectTreeNode(repositoryTree, node);
        repositoryTree.justSelected(node);

        RepositoryObject repObject = activeFilterPanel.getRepositoryObject(repositoryPath);

        activeFilterPanel.selectRepositoryObject(repObject);
    }

    @Override
    public Character getTabIconFileName()
    {
        return '\uf187';
    }



}
