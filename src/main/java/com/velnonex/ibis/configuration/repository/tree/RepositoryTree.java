/*
 * Shows the server-side repository directory hierarchy as a Swing tree. loadTree fetches the
 * hierarchy as an XML document, builds nodes recursively and installs them as the model root;
 * until then the model holds only a placeholder root, so path and user lookups find nothing.
 * Filters hide empty attic nodes and, without the matching user right, the .messages directory.
 * Selection changes reach registered RepositoryTreeSelectionListeners through justSelected, which
 * is muted by the shared enableTreeSelectionListeners flag while a drag hovers over rows.
 * Context-menu actions are created lazily, one instance per tree, and read the current selection
 * each time they run.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.repository.RepositoryClient;
import com.velnonex.ibis.configuration.repository.RepositoryFilter;
import com.velnonex.ibis.configuration.repository.actions.CreateRepositoryDirectoryAction;
import com.velnonex.ibis.configuration.repository.actions.DeleteRepositoryDirectoryAction;
import com.velnonex.ibis.configuration.repository.actions.DeleteRepositoryDirectoryVersionsBulkAction;
import com.velnonex.ibis.configuration.repository.actions.RefreshRepositoryDirectoryAction;
import com.velnonex.ibis.configuration.repository.actions.RenameRepositoryDirectoryAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryCompareProcessEngineAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryDeployAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryExportAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryImportAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryMigrationToSaxonAction;
import com.velnonex.ibis.configuration.repository.actions.RepositoryUnTagTreeNodeAction;
import com.velnonex.ibis.configuration.repository.actions.TagRepositoryFolderWithHEADOrDateAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.TreeUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationObserver;
import com.velnonex.ibis.configuration.utils.options.RepositoryOptions;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeFilter;
import com.velnonex.ibis.configuration.workflowtool.trees.TreeLeafFilter;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.dom4j.Document;
import org.dom4j.Element;

public class RepositoryTree extends AbstractBaseTree<RepositoryTreeNode> implements ObservationObserver {

  private static final IBISTracer TRACER = IBISTracer.getTracer(RepositoryTree.class);
  private static final int SELECTION_TIMER_DELAY_IN_MILLI_SECONDS = 400;

  /**
   * Event names for tag changes; eventOccurred in this class has an empty body, so no event
   * changes the tree.
   */
  public static final String REPOSITORY_TAG_CREATED_EVENT = "REPOSITORY_TAG_CREATED_EVENT";
  public static final String REPOSITORY_TAG_DELETED_EVENT = "REPOSITORY_TAG_DELETED_EVENT";
  public static final String REPOSITORY_TAG_RENAMED_EVENT = "REPOSITORY_TAG_RENAMED_EVENT";

  @Override
  public void eventOccurred(String name, Object object) {
  }
  
  /**
   * Drives drag-over feedback. Each new row under the pointer is selected, the drop is accepted or
   * rejected, and a one-shot timer is started that expands the row if the pointer stays on it.
   */
  private class RepositoryTreeDropTargetListener implements DropTargetListener {
    private static final int EXPAND_TIMER_DELAY_IN_MILLI_SECONDS = 750;


    /**
     * Last pointer position and row seen in dragOver, so repeated events at the same spot or over
     * the same row cause no extra work.
     */
    private Point lastPt;
    private TreePath lastPath;
    
    private final Timer expandTimer = new Timer(EXPAND_TIMER_DELAY_IN_MILLI_SECONDS,  new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ev) {
        // The root is hidden (setRootVisible(false)), so expanding it would have no visible
        // effect.
        if (TreeUtil.isRootPath(RepositoryTree.this, lastPath)) {
          return; // don't expand for root
        }
        expandPath(lastPath);
      }            
    });
    
    public RepositoryTreeDropTargetListener() {
      // Fires once per hover, not every 750 ms while the pointer rests on a row.
      expandTimer.setRepeats(false);
    }
    
    @Override
    public void dragEnter(DropTargetDragEvent event) {
      // On entry, acceptance depends only on the offered data flavors; dragOver later checks the
      // full transferable.
      acceptDrop(event, getTransferHandler().canImport(RepositoryTree.this, event.getCurrentDataFlavors()));
    }

    @Override
    public void dragExit(DropTargetEvent event) {
      // do nothing.
    }

    @Override
    public void dragOver(DropTargetDragEvent event) {
      Point pt = event.getLocation();
      // dragOver keeps firing while the pointer is still; returning here keeps the expand timer
      // from being restarted, so it can reach 750 ms and fire.
      if (pt.equals(lastPt)) {
        return;
      }
      lastPt = pt;
      // Takes the nearest row, so a pointer between rows or below the last row still targets a
      // node.
      TreePath path = getClosestPathForLocation(pt.x, pt.y);
      if (path.equals(lastPath)) {
        return;
      }      
      lastPath = path;
      // The 750 ms count starts again for each new row: resting 500 ms on A and then moving to B
      // never expands A, and B expands 750 ms after the pointer reaches it.
      expandTimer.restart();
      enableTreeSelectionListeners = false; // suppress selection listeners while selecting the drag target
      // Selecting the hovered row makes it the drop target, because drop reads the selected node.
      TreeUIUtil.selectAndScrollTo(RepositoryTree.this, path);            
      enableTreeSelectionListeners = true;
      boolean canImport = getTransferHandler().canImport(new TransferHandler.TransferSupport(RepositoryTree.this, event.getTransferable()));
      acceptDrop(event, canImport);
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
      // do nothing.      
    }

    @Override
    public void drop(DropTargetDropEvent event) {
      justSelected(getSelectedNode()); // inject a new selection event for the selected node
      ((RepositoryTreeTransferHandler) getTransferHandler()).importData(RepositoryTree.this, event);
    }
    
    /**
     * Accepts with the event's own drop action (copy or move), or rejects the drag.
     */
    private void acceptDrop(DropTargetDragEvent event, boolean acceptDrop) {
      if (acceptDrop) {
        event.acceptDrag(event.getDropAction());
      } else {
        event.rejectDrag();
      }       
    }
      
  }

  /**
   * Notified in registration order; the list allows duplicates, so a listener added twice is
   * called twice.
   */
  private final List<RepositoryTreeSelectionListener> selectionListeners = new ArrayList<>();
  
  /**
   * Each action is created on first use by its getter and then reused for every context menu.
   */
  private CreateRepositoryDirectoryAction addFolderAction = null;
  private RenameRepositoryDirectoryAction renameAction = null;
  private RefreshRepositoryDirectoryAction refreshAction = null;
  private RepositoryImportAction importDataAction = null;
  private RepositoryExportAction exportDataAction = null;
  private RepositoryDeployAction deployDataAction = null;
  private RepositoryCompareProcessEngineAction compareProcessEngineAction = null;
  private TagRepositoryFolderWithHEADOrDateAction tagDataAction = null;
  private RepositoryUnTagTreeNodeAction untagDataAction = null;
  private DeleteRepositoryDirectoryAction deleteDataAction = null;
  private DeleteRepositoryDirectoryVersionsBulkAction deleteDataVersionBulkAction = null;

  /**
   * False only while dragOver selects the hovered row; both justSelected methods do nothing while
   * it is false.
   */
  private boolean enableTreeSelectionListeners = true;

  private RepositoryMigrationToSaxonAction fServerMigrationToSaxonAction = null;

  public RepositoryTree() {
    super(false, false, false, true);
    // The model starts with a placeholder root that loadTree replaces.
    setTreeModel(new RepositoryTreeModel());    
    // The document root element stays hidden, so its children appear as top-level rows with expand
    // handles.
    setRootVisible(false);
    setShowsRootHandles(true);

    setCellRenderer(new RepositoryTreeNodeRenderer());


    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
    
    setMultipleIntervalSelection();
    
    // One delete action serves both cases; its label switches to "clear attic" text when the
    // selection is an attic directory, and to "delete directory" text otherwise.
    addTreeSelectionListener(e -> {
      String deleteActionName;
      if (RepositoryTreeUtil.isAtticDirectory(getSelectedNode())) {
        deleteActionName = BasePanel.getLangString("Repository.ClearAttic.ContextMenu");
      } else {
        deleteActionName = BasePanel.getLangString("Repository.DeleteDirectory.ContextMenu"); 
      }
      
      getDeleteSelectedNodesAction().putValue(Action.NAME, deleteActionName);
    });       

    getRepositoryTreeModel().setFilter(getTreeFilter());
    getRepositoryTreeModel().setLeafFilter(getTreeLeafFilter());
    
    Timer selectionTimer = new Timer(SELECTION_TIMER_DELAY_IN_MILLI_SECONDS, e -> {
      justSelected(getSelectedNode());
    });
    
    selectionTimer.setRepeats(false);
   
    DropTarget dropTarget = new DropTarget(this, new RepositoryTreeDropTargetListener());
    // ACTION_COPY is 1 and ACTION_MOVE is 2, so 3 is their bitwise OR.
    dropTarget.setDefaultActions(3); // copy and move
    // Lets a drop land either on a node or between two nodes.
    setDropMode(DropMode.ON_OR_INSERT);
  }
  
  public void addSelectionListener(RepositoryTreeSelectionListener repositoryTreeSelectionListener) {
    selectionListeners.add(repositoryTreeSelectionListener);
  }
  
  /**
   * Removes the first equal registration only.
   */
  public void removeSelectionListener(RepositoryTreeSelectionListener repositoryTreeSelectionListener) {
    selectionListeners.remove(repositoryTreeSelectionListener);
  }
  
  /**
   * The cast holds as long as the model set in the constructor is still installed; any other model
   * type would raise ClassCastException.
   */
  public RepositoryTreeModel getRepositoryTreeModel() {
    return (RepositoryTreeModel) getModel();
  }

  /**
   * Returns true to show a node. An attic with no entries is hidden, a DirectoryTreeNode named
   * ".messages" is shown only to users with the view right, and every other node is shown.
   */
  protected TreeFilter getTreeFilter() {
    return treeNode -> {
      if (treeNode instanceof AtticTreeNode) {
        AtticTreeNode atticTreeNode = (AtticTreeNode) treeNode;
        return !atticTreeNode.isEmpty(); // if empty, hide it!
      }

      // If treenode is the instant messages directory, only show to users
      // having the necessary user right
      if (treeNode instanceof DirectoryTreeNode && ((DirectoryTreeNode) treeNode).getName().equals(".messages")) {
        return CurrentUser.hasUseRight("repository_view_instant_messages_directory");
      }

      return true;
    };
  }

  /**
   * A node whose only child is an empty attic counts as a leaf and gets no expand handle, since
   * that attic is hidden anyway. Example: one child that is an empty attic gives true; one child
   * that is a non-empty attic gives false; with two children the node's own isLeaf decides.
   */
  protected TreeLeafFilter getTreeLeafFilter() {
    return treeNode -> {
      if (treeNode.getChildCount() == 1) {
        TreeNode childTreeNode = treeNode.getChildAt(0);
        if (childTreeNode instanceof AtticTreeNode) {
          AtticTreeNode atticTreeNode = (AtticTreeNode) childTreeNode;
          return atticTreeNode.isEmpty();
        }
      }
      return treeNode.isLeaf();
    };
  }
  
  /**
   * Calls every registered listener with the node, which may be null when nothing is selected.
   */
  public void justSelected(RepositoryTreeNode repositoryTreeNode) {
    if (!enableTreeSelectionListeners) {
      return;
    }
    for (RepositoryTreeSelectionListener listener : selectionListeners) {
      listener.justSelected(repositoryTreeNode);
    }
  }  
  
  /**
   * Same muting and order as justSelected, but calls justSelectedForce on each listener.
   */
  public void justSelectedForce(RepositoryTreeNode repositoryTreeNode) {
    if (!enableTreeSelectionListeners) {
      return;
    }
    for (RepositoryTreeSelectionListener listener : selectionListeners) {
      listener.justSelectedForce(repositoryTreeNode);
    }
  }

  public void loadTree() throws VelnonexException {
    loadTree(null);
  }
  
  /**
   * Asks the server for the tree, using the filter's property list when one is given. The new
   * hierarchy is built off-model and installed with a single setRoot. A VelnonexException from
   * getTree propagates before the model changes, so the current tree stays in place.
   */
  public void loadTree(RepositoryFilter treeFilter) throws VelnonexException {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("loadTree() filter: " + treeFilter);
    }
    // A new client is made on each load from the current user's name, client UID and additional
    // user group.
    RepositoryClient rc = new RepositoryClient(
        IBISClient.getInstance(), CurrentUser.getName(), CurrentUser.getClientUID(),
        CurrentUser.getUsedAdditionalUserGroup());
    Document treeDocument;
    if (treeFilter != null) {
      treeDocument = rc.getTree(treeFilter.asListProperty());
    } else {
      treeDocument = rc.getTree();
    }

    Element rootElement = treeDocument.getRootElement();
    // the document root becomes the (invisible) tree root
    RepositoryTreeNode rootNode = new RepositoryTreeNode(rootElement);

    // The root element itself becomes only the hidden root node; each child element is built
    // recursively beneath it.
    for (Element childXMLElementObject : rootElement.elements()) {
      buildTree(rootNode, childXMLElementObject);
    }
    
    getRepositoryTreeModel().setRoot(rootNode);
  }

  /**
   * Depth-first: each node comes from the factory and is added to its parent before its own
   * children, so siblings keep document order. Example: <a><b/><c/></a> gives a with children b
   * then c.
   */
  private void buildTree(RepositoryTreeNode parentNode, Element xmlElement) {
    RepositoryTreeNode childNode = RepositoryTreeNodeFactory.createRepositoryTreeNode(xmlElement);
    parentNode.add(childNode);

    List<Element> childXMLElements = xmlElement.elements();
    if (childXMLElements != null && !childXMLElements.isEmpty()) {
      for (Element childXMLElementObject : childXMLElements) {
        buildTree(childNode, childXMLElementObject);
      }
    }
  }
  
  /**
   * A null path gives null; otherwise the lookup uses the path's string form.
   */
  public RepositoryTreeNode getNodeByRepositoryPath(Path repositoryPath) {
    if (repositoryPath == null) {
      return null;
    }
    return getNodeByRepositoryPath(repositoryPath.toString());
  }

  /**
   * Searches the whole model breadth-first, so on duplicate paths the shallowest match wins.
   * Matching is an exact string comparison with each node's repository path. An unset string
   * returns null, and nodes that are not RepositoryTreeNodes are skipped.
   */
  public RepositoryTreeNode getNodeByRepositoryPath(String repositoryPath) {
    if (StringUtil.isNotSet(repositoryPath)) {
      return null;
    }
    
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
    Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();

      if (node instanceof RepositoryTreeNode) {
        RepositoryTreeNode repositoryTreeNode = (RepositoryTreeNode) node;
        if (repositoryPath.equals(repositoryTreeNode.getRepositoryPath())) {
          return repositoryTreeNode;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first UserTreeNode in breadth-first order whose name equals user, or null; a null
   * user matches nothing.
   */
  public UserTreeNode getNodeByUserName(String user) {
    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) getModel().getRoot();
    Enumeration<TreeNode> enumeration = rootNode.breadthFirstEnumeration();

    while (enumeration.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();

      if (node instanceof UserTreeNode && ((UserTreeNode) node).getName().equals(user)) {
        return (UserTreeNode) node;
      }
    }
    return null;
  }

  /**
   * The anonymous subclass reads the tree's selected nodes each time the action asks, not when the
   * action is created; its repository-object list is always a fresh empty list.
   */
  public RepositoryExportAction getExportDataAction() {
    if (exportDataAction == null) {
      exportDataAction = new RepositoryExportAction() {

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
          List<RepositoryObject> repositoryObjectList = new ArrayList<>();
          // nothing to do, as only the selected nodes are relevant!
          return repositoryObjectList;
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
          return RepositoryTree.this.getSelectedNodes();
        }
      };
    }
    return exportDataAction;
  }

  public RepositoryImportAction getImportDataAction() {
    if (importDataAction == null) {
      importDataAction = new RepositoryImportAction(this);
    }
    return importDataAction;
  }

  /**
   * Same lazy pattern as export; the selected nodes come from the tree, and the object list is
   * null.
   */
  public RepositoryDeployAction getDeployDataAction() {
    if (deployDataAction == null) {
      deployDataAction = new RepositoryDeployAction() {

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
          // nothing to do, as only the selected nodes are relevant!
          return null;
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
          return RepositoryTree.this.getSelectedNodes();
        }
      };
    }
    return deployDataAction;
  }

  /**
   * Private because it is used only by the import/export section of the context menu.
   */
  private RepositoryCompareProcessEngineAction getCompareProcessEngineAction() {
    if (compareProcessEngineAction == null) {
      compareProcessEngineAction = new RepositoryCompareProcessEngineAction(this) {

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
          // nothing to do, as only the selected nodes are relevant!
          return null;
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
          return RepositoryTree.this.getSelectedNodes();
        }
      };
    }
    return compareProcessEngineAction;
  }

  /**
   * Tag action bound to the current tree selection, shown only when versioning is licensed.
   */
  public TagRepositoryFolderWithHEADOrDateAction getTagDataAction() {
    if (tagDataAction == null) {
      tagDataAction = new TagRepositoryFolderWithHEADOrDateAction() {

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
          // nothing to do, as only the selected nodes are relevant!
          return null;
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
          return RepositoryTree.this.getSelectedNodes();
        }
      };
    }
    return tagDataAction;
  }

  public RepositoryUnTagTreeNodeAction getUntagDataAction() {
    if (untagDataAction == null) {
      untagDataAction = new RepositoryUnTagTreeNodeAction(this);
    }
    return untagDataAction;
  }
  
  public RenameRepositoryDirectoryAction getRenameDirectoryAction() {
    if (renameAction == null) {
      renameAction = new RenameRepositoryDirectoryAction(this);
    }
    return renameAction;
  }
  
  /**
   * Rename is enabled according to canRename. Refresh is added disabled unless the user is named
   * "root" or the selected node or its parent is named "Diagram Images"; only then does canRefresh
   * decide. Example: user "alice" on an ordinary folder gets a disabled refresh, while on "Diagram
   * Images" canRefresh decides.
   */
  @Override
protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
    popupMenu.addActionMenuItem(getRenameDirectoryAction(), getRenameDirectoryAction().canRename());
    if (!"root".equals(CurrentUser.getName()) && !"Diagram Images".equals(getSelectedNode().getName()) && !"Diagram Images".equals(getSelectedNode().getParent().toString())) {
      popupMenu.addActionMenuItem(getRefreshDirectoryAction(), false);
    } else {
      popupMenu.addActionMenuItem(getRefreshDirectoryAction(), getRefreshDirectoryAction().canRefresh());
    }
    popupMenu.addActionMenuItem(getMigrationToSaxonAction(), getMigrationToSaxonAction().canPerform());
  }
  
  private RefreshRepositoryDirectoryAction getRefreshDirectoryAction() {
    if (refreshAction == null) {
      refreshAction = new RefreshRepositoryDirectoryAction(this);
    }
    return refreshAction;
  }

  /**
   * These four items are added without an enable flag and appear after a separator.
   */
  @Override
  protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
    popupMenu.addSeparator();
    popupMenu.addActionMenuItem(getImportDataAction());
    popupMenu.addActionMenuItem(getExportDataAction());
    popupMenu.addActionMenuItem(getDeployDataAction());
    popupMenu.addActionMenuItem(getCompareProcessEngineAction());
  }

  @Override
  protected void appendVersionActionsToContextMenu(ISPopupMenu popupMenu) {
    // Without versioning the tag section is left out completely, separator included.
    if (CurrentUser.hasVersioningLicensed()) {
      popupMenu.addSeparator();
      popupMenu.addActionMenuItem(getTagDataAction());
      popupMenu.addActionMenuItem(getUntagDataAction());
    }
  }

  /**
   * The argument is ignored; listeners are notified again for the tree's last selected node.
   */
  @Override
  public void showDetailsForSelectedNode(RepositoryTreeNode selectedNode) {
    refresh();
  }

  public void refresh() {
    // JTree returns null here when nothing is selected, so listeners may receive null.
    RepositoryTreeNode node = (RepositoryTreeNode) getLastSelectedPathComponent();
    justSelected(node);
  }

  /**
   * The target path is saved in the workspace before the server call, so it stays saved even when
   * the move fails. A VelnonexException is logged and shown to the user. The finally block fetches
   * pending events at once on both success and failure, so other views update without waiting.
   */
  public void moveToTargetNode(RepositoryTreeNode fromTreeNode, RepositoryTreeNode targetTreeNode) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("moveToTargetNode(from=" + fromTreeNode + ", target=" + targetTreeNode + ")");
    }
    try {
      WorkSpace.setStringProperty(RepositoryOptions.SelectedTreeNode, TreeUtil.getPersistablePath(targetTreeNode));
      // Uses the blocking client instance, so the move finishes before the event flush in finally.
      RepositoryClient client = new RepositoryClient(IBISClient.getBlockingInstance(), CurrentUser.getName(), CurrentUser.getClientUID(), CurrentUser.getUsedAdditionalUserGroup());
      client.moveDirectory(fromTreeNode.getRepositoryPath(), targetTreeNode.getRepositoryPath());
    } catch (VelnonexException ex) {
      TRACER.error("Could not move the directory tree nodes.", ex);
      IBISMessage.getInstance().showError(this, ex);
      return;
    } finally {
      //update all components with subscripted list events
      IBISEventWorkerThread.getInstance().getEventsImmediately();
    }
  }

  @Override
  public AppendTreeNodeAction<RepositoryTreeNode> getAppendNodeAction() {
    if (addFolderAction == null) {
      addFolderAction = new CreateRepositoryDirectoryAction(this);
    }
    
    return addFolderAction;
  }
  
  /**
   * The selection listener in the constructor changes this action's label between clear-attic and
   * delete-directory text.
   */
  @Override
  public DeleteTreeNodesAction<RepositoryTreeNode> getDeleteSelectedNodesAction() {
    if (deleteDataAction == null) {
      deleteDataAction = new DeleteRepositoryDirectoryAction(this);
    }
    
    return deleteDataAction;
  }
  
  @Override
  public DeleteTreeNodesAction<RepositoryTreeNode> getDeleteSelectedNodesVersionsBulkAction() {
    if (deleteDataVersionBulkAction == null) {
      deleteDataVersionBulkAction = new DeleteRepositoryDirectoryVersionsBulkAction(this);
    }
    
    return deleteDataVersionBulkAction;
  }

  /**
   * The repository tree offers no edit-node action.
   */
  @Override
  public EditTreeNodeAction<RepositoryTreeNode> getEditSelectedNodeAction() {
    return null;
  }
  
  /**
   * Besides the selected nodes, this action also gets the tree itself through getRepositoryTree;
   * its object list is null.
   */
  public RepositoryMigrationToSaxonAction<RepositoryTreeNode> getMigrationToSaxonAction() {
    if (fServerMigrationToSaxonAction == null) {
      fServerMigrationToSaxonAction = new RepositoryMigrationToSaxonAction<RepositoryTreeNode>() {

        @Override
        public RepositoryTree getRepositoryTree() {
          return RepositoryTree.this;
        }

        @Override
        public List<RepositoryObject> getSelectedRepositoryObjects() {
          return null;
        }

        @Override
        public List<RepositoryTreeNode> getSelectedRepositoryTreeNodes() {
          return RepositoryTree.this.getSelectedNodes();
        }

      };
    }
    return fServerMigrationToSaxonAction;
  }

  @Override
  public String getComponentName() {
    return "Repository";
  }
  
}
