package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.repository.tree.RepositoryTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.I_IBISComponent;
import com.velnonex.ibis.configuration.ui.datatip.DataTipManager;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CollapseAllAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.ExpandAllAction;
import com.velnonex.ibis.configuration.ui.tree.actions.ExpandAllDetailsAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeLevelDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeLevelUpAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeUpAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.SearchNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.SelectAllNodesAction;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.WorkbenchTreeColors;
import com.velnonex.ibis.utils.IBISTracer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Base JTree for nodes of type T. It owns lazily created toolset actions and binds their
 * accelerators while the tree has focus. It builds a fresh context menu on each right click and
 * provides a search field. Subclasses supply the append, edit and delete actions and an
 * AbstractBaseTreeModel.
 */
public abstract class AbstractBaseTree<T extends DefaultMutableTreeNode> extends JTree implements I_IBISComponent, I_ActionMethod {

  /**
   * The font size of the search field.
   */
	public static final float SEARCH_TEXT_FONT_SIZE = 13.0f;

	private static final IBISTracer TRACER = IBISTracer.getTracer(AbstractBaseTree.class);

	public static final int SEARCH_FIELD_HEIGHT = 14;

  private boolean isCopyPasteEnabled = false;
  private boolean isNodeMovementEnabled = false;
  private boolean isNodeLevelMovementEnabled = false;

	private TreeMouseAdapter treeMouseAdapter;
	private TreeKeyAdapter treeKeyAdapter;

	private MoveNodeUpAction<T> moveNodeUpAction;
	private MoveNodeDownAction<T> moveNodeDownAction;
	private MoveNodeLevelUpAction<T> moveNodeLevelUpAction;
	private MoveNodeLevelDownAction<T> moveNodeLevelDownAction;
	private CopyTreeNodesAction<T> copyTreeNodesAction;
	private PasteTreeNodesAction<T> pasteTreeNodesAction;
	private ExpandAllAction<T> expandAllAction;
  private ExpandAllDetailsAction<T> expandAllDetailsAction;
	private CollapseAllAction<T> collapseAllAction;
	private SelectAllNodesAction<T> selectAllNodesAction;

  private String componentName = "Base";

	private TreeExpansionListener treeExpansionListener;
	private TreeWillExpandListener treeWillExpandListener;
	private TreeSelectionListener treeSelectionListener;

	private boolean isPopupMenuSelection;
	private IBISJTextField txtSearch;
	private SearchNodesAction searchNodesAction;

	public AbstractBaseTree(boolean nodeMovementEnabled) {
		this(nodeMovementEnabled, false);
	}

  public AbstractBaseTree(boolean nodeMovementEnabled, boolean copyPasteEnabled) {
    this(nodeMovementEnabled, copyPasteEnabled, true);
  }

  public AbstractBaseTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled) {
    this(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, true);
  }

	/**
	 * Constructor
	 *
	 * @param nodeMovementEnabled Activate features to move a tree node up or down
	 */
  public AbstractBaseTree(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled, boolean showRootNode) {
    // This is JTree's no-argument constructor, which installs a sample model. The cast in
    // getTreeModel fails until setTreeModel supplies an AbstractBaseTreeModel.
    super();
    // init calls overridable and abstract methods (createTreeCellRenderer and the append, edit and
    // delete action getters) before subclass fields are initialised. Overrides must cope with that
    // and may return null. Every registration step skips null actions.
    init(nodeMovementEnabled, copyPasteEnabled, nodeLevelMovementEnabled, showRootNode);
  }

  private void init(boolean nodeMovementEnabled, boolean copyPasteEnabled, boolean nodeLevelMovementEnabled, boolean showRootNode) {
    setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
    setCellRenderer(createTreeCellRenderer());
    setRootVisible(showRootNode);
    // Root handles let top-level nodes be expanded even when the root is hidden.
    setShowsRootHandles(true);
    setSingleSelection();
    addTreeSelectionListener(getTreeSelectionListener());
    addTreeExpansionListener(getTreeExpandListener());
    addTreeWillExpandListener(getTreeWillExpandListener());
    DataTipManager.get().register(this);
    // JTree shows per-node tool tips only while it is registered with the ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent(this);
    // Bindings are registered in this order: copy, paste, cut, then move down and up, then level
    // down and up, then the base set in registerKeyBindings. Because the first toolset action to
    // claim a stroke keeps it, reordering these calls changes which shortcut survives a clash.
    setCopyPasteEnabled(copyPasteEnabled);
    setNodeMovementEnabled(nodeMovementEnabled);
    setNodeLevelMovementEnabled(nodeLevelMovementEnabled);
    registerKeyBindings();

    setBackground(WorkSpace.getColorProperty(WorkbenchTreeColors.BackgroundNotSelected));
    // Keeps the background in step with later changes to the tree background option.
    WorkSpace.addPropertyChangeListener(WorkbenchTreeColors.BackgroundNotSelected.getName(), propertyChangeEvent -> {
      setBackground(WorkSpace.getColorProperty(WorkbenchTreeColors.BackgroundNotSelected));
    });
  }

    /**
     *
     * @return The BaseTreeCellRenderer for Tree Cells. Subclasses should override this Method if they need
     * their own Tree Cell Renderer.
     */
  protected BaseTreeCellRenderer createTreeCellRenderer() {
    return new BaseTreeCellRenderer();
  }

	public void registerKeyBindings() {
    registerKeyBinding(getAppendNodeAction());
		registerKeyBinding(getEditSelectedNodeAction());
		registerKeyBinding(getCollapseAllAction());
		registerKeyBinding(getExpandAllAction());
    registerKeyBinding(getExpandAllDetailsAction());
		registerKeyBinding(getSelectAllAction());
		registerKeyBinding(getDeleteSelectedNodesAction());
		registerKeyBinding(getSearchNodesAction());
	}

	/**
	 * This removes only the base set. Copy/paste and movement bindings follow their enable flags
	 * through the setters.
	 */
	public void deregisterKeyBindings() {
		deregisterKeyBinding(getAppendNodeAction());
		deregisterKeyBinding(getEditSelectedNodeAction());
		deregisterKeyBinding(getCollapseAllAction());
		deregisterKeyBinding(getExpandAllAction());
    deregisterKeyBinding(getExpandAllDetailsAction());
		deregisterKeyBinding(getSelectAllAction());
		deregisterKeyBinding(getDeleteSelectedNodesAction());
		deregisterKeyBinding(getSearchNodesAction());
	}

	private void updateNodeLevelMovementKeyBindings() {
    if(isNodeLevelMovementEnabled()){
      registerKeyBinding(getMoveNodeLevelDownAction());
      registerKeyBinding(getMoveNodeLevelUpAction());
    }
    else{
      deregisterKeyBinding(getMoveNodeLevelDownAction());
      deregisterKeyBinding(getMoveNodeLevelUpAction());
    }
  }

  private void updateNodeMovementKeyBindings() {
    if(isNodeMovementEnabled()){
      registerKeyBinding(getMoveNodeDownAction());
      registerKeyBinding(getMoveNodeUpAction());
    }
    else{
      deregisterKeyBinding(getMoveNodeDownAction());
      deregisterKeyBinding(getMoveNodeUpAction());
    }
  }

  private void updateCopyPasteKeyBindings() {
    if(isCopyPasteEnabled()){
      registerKeyBinding(getCopyAction());
      registerKeyBinding(getPasteAction());
      registerKeyBinding(getCutAction());
    }
    else{
      deregisterKeyBinding(getCopyAction());
      deregisterKeyBinding(getPasteAction());
      deregisterKeyBinding(getCutAction());
    }
  }

  public void deregisterKeyBinding(AbstractToolsetAction action) {
    if (action != null) {
      deregisterKeyBinding(action.getAcceleratorKey(), action);
    }
  }

  /**
   * The input entry is removed by key stroke alone, so whichever action is bound to that stroke
   * loses it. Only this component's own maps are touched, so a default binding for the stroke in
   * the parent maps becomes active again.
   */
  private void deregisterKeyBinding(KeyStroke keyStroke, AbstractToolsetAction action) {
    if ((keyStroke != null) && (action != null)) {
      getInputMap(JComponent.WHEN_FOCUSED).remove(keyStroke);
      getActionMap().remove(action.getValue(Action.NAME));
    }
  }

  public void registerKeyBinding(AbstractToolsetAction action) {
    if(action != null) {
      registerKeyBinding(action.getAcceleratorKey(), action);
    }
  }

  /**
  * Registers the key binding in the input and action maps, taking care of shortcut conflicts:
  * if another toolset action already uses the key stroke, the accelerator of this action is removed.
  */
  private void registerKeyBinding(KeyStroke keyStroke, AbstractToolsetAction action) {
    // A key stroke that is free in this tree's maps, or held by an action that is not an
    // AbstractToolsetAction (such as JTree's built-in bindings), is taken over. If a different
    // toolset action already holds it, this action gets no binding and its accelerator is cleared.
    // So the first toolset action registered for a stroke wins, and registration order decides
    // conflicts. Registering the same action again changes nothing.
    if ((keyStroke != null) && (action != null)) {
      Object registeredKeyStrokeName = getInputMap(JComponent.WHEN_FOCUSED).get(keyStroke);
      Action registeredAction = getRegisteredAction(registeredKeyStrokeName);
      if ((registeredKeyStrokeName == null) || !(registeredAction instanceof AbstractToolsetAction)) {
        getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, action.getValue(Action.NAME));
        getActionMap().put(action.getValue(Action.NAME), action);
      } else if (!registeredAction.equals(action)) {
        action.putValue(Action.ACCELERATOR_KEY, null);
      }
    }
  }

  private Action getRegisteredAction(Object registeredActionName) {
    if (registeredActionName != null) {
      return getActionMap().get(registeredActionName);
    }
    return null;
  }


  /**
	 * Sets (change if it was multiple interval) the selection model to a single selection model where 
	 * only one item can be selected.
	 * 
	 */
	public void setSingleSelection() {
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	}

	public boolean isSingleSelection() {
		return getSelectionModel().getSelectionMode() == TreeSelectionModel.SINGLE_TREE_SELECTION;
	}

  /**
   * Sets (change if it was single) the selection model to a multiple interval selection model where 
   * many items can be selected.
   * 
   */
  public void setMultipleIntervalSelection() {
    getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
  }

  /**
   * Performs action based on double click of a node in the tree.
   * 
   * @param evt the mouse event (not null).
   */
  public void doDoubleClickAction(MouseEvent evt) {
	  if (TRACER.isDebugEnabled()) {
	    TRACER.debug("doDoubleClickAction()");
	  }

    evt.consume();

    T node = getSelectedNode();
    // Only leaves open the edit action, and the action receives a null event.
    if (node != null && node.isLeaf()) {
      Action editAction = getEditSelectedNodeAction();
      if (editAction != null) {
        editAction.actionPerformed(null);
      }
    }
  }

  /**
   * Performs action based on right click of a node in the tree.
   * 
   * @param evt the mouse event (not null).
   */
  public void doRightClickAction(MouseEvent evt) {
    TRACER.debug("doRightClickAction()");

    evt.consume();

    // While this flag is set, the selection listener skips showing details for a single selected
    // node, so a right-click selection does not open details. It is reset after show returns.
    isPopupMenuSelection = true;

    // With no node or one node selected, the right-clicked row becomes the selection. A click on
    // no row clears the selection. A larger selection is kept so the menu acts on all of it.
    int numberOfSelectedRows = getSelectedNodeCount();
    if (numberOfSelectedRows <= 1) {
      Point point = evt.getPoint();
      TreePath nodePath = getPathForLocation(point.x, point.y);
      getSelectionModel().setSelectionPath(nodePath);
    }          

    // getContextMenu builds a new menu on every call, so the menu reflects the current flags and
    // selection.
    ISPopupMenu popupMenu = getContextMenu();
    // Enabled states are recomputed after the selection change, so canPerform sees the nodes the
    // menu will act on.
    setTreeActionsEnabled();
    popupMenu.show(evt);
    isPopupMenuSelection = false;
  }

  /**
   * Performs action based on left click of a node in the tree.
   * 
   * @param evt the mouse event (not null).
   */
  public void doLeftClickAction(MouseEvent evt) {
    TRACER.debug("doLeftClickAction()");

    evt.consume();
  }

  /**
   * Called before the tree node in parameter is expanded.
   *
   */
   protected void doTreeWillExpand(TreePath treePath) throws ExpandVetoException {}

  /**
   * Called before the tree node in parameter is collapsed.
   *
   */
   protected void doTreeWillCollapse(TreePath treePath) throws ExpandVetoException {}

  /**
   * Called after the tree node in parameter was expanded.
   *
   */
   protected void doTreeNodeExpanded(TreePath treePath) {}

  /**
   * Called after the tree node in parameter was collapsed.
   *
   */
   protected void doTreeNodeCollapsed(TreePath treePath) {}

  /**
   * Shows details based on a selected tree node.
   * 
   * @param selectedNode the selected tree node, can be null.
   */
   public void showDetailsForSelectedNode(T selectedNode) {}

  /**
   * Returns the variable to check the selection is related with
   * popup menu or not.
   * 
   * @return - the boolean value for selection. True, if the selection is not made by the popup menu.
   */
  boolean isNotPopupMenuSelection() {
    return !isPopupMenuSelection;
  }

  /**
   * Appends the child node under the root node.
   * 
   * @param childNode the tree node that will be appended, not null.
   */
  public void appendNode(T childNode) {
    appendNode(childNode, false);
  }

  /**
   * Appends the child node under the root node.
   * 
   * @param childNode the tree node that will be appended, not null.
   *  @param shouldBeVisible Scrolls the appended Node to Visible within the JTree
   */
  public void appendNode(T childNode, boolean shouldBeVisible) {
    // A null parent is passed on; placing the child under the root is left to the model's
    // appendNode.
    appendNode(null, childNode, shouldBeVisible);
  }

  /**
   * Appends the child node under the parent node.
   * 
   * @param parentNode the parent tree node, not null.
   * @param childNode the child tree node that will be appended, not null.
   */
  public void appendNode(T parentNode, T childNode) {
    appendNode(parentNode, childNode, false);
  }

  /**
   * Appends the child node under the parent node.
   * 
   * @param parentNode the parent tree node, not null.
   * @param childNode the child tree node that will be appended, not null.
   *  @param shouldBeVisible Scrolls the appended Node to Visible within the JTree
   */
  public void appendNode(T parentNode, T childNode, boolean shouldBeVisible) {
    // A null child is ignored. Scrolling expands the child's ancestors as needed so the child can
    // be shown.
    if (childNode != null) {
      getTreeModel().appendNode(parentNode, childNode);
      if (shouldBeVisible) {
        scrollPathToVisible(new TreePath(childNode.getPath()));
      }
    }
  }

  /**
   * Returns the root tree node of the tree model.
   * 
   * @return the root tree node of the tree model.
   */
  public T getRootNode() {
    // Unchecked cast; the result is null when the model has no root.
    return (T) getModel().getRoot();
  }

  /**
   * Returns the action that appends a child node.
   * 
   * @return the action that appends a child node, or
   *          null if the action will be created in the subclass.
   */
  public abstract AppendTreeNodeAction<T> getAppendNodeAction();

  /**
   * Returns the concrete tree model, if subclass needs it.
   * 
   * @return the tree model, not null.
   */
  public AbstractBaseTreeModel<T> getTreeModel() {
      return (AbstractBaseTreeModel<T>) getModel();
  }

  /**
   * Returns the copy action based on trees selected nodes.
   * 
   * @return the copy action based on trees selected nodes, 
   *          or null if the action will be created in the subclass.
   */
  public CopyTreeNodesAction<T> getCopyAction() {
    // Each action is created once and cached. The same instance is bound to its key, placed in
    // every context menu and enabled by setTreeActionsEnabled.
    if (copyTreeNodesAction == null) {
      copyTreeNodesAction = new CopyTreeNodesAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return copyTreeNodesAction;
  }

  /**
   * Returns the cut action based on trees selected nodes.
   * 
   * @return the cut action based on trees selected nodes, 
   *          or null if the action will be created in the subclass.
   */
  public CutTreeNodesAction<T> getCutAction() {
	  // With a null cut action, the cut key binding and menu item are skipped unless a subclass
	  // returns one.
	  return null;
  }

  /**
   * Returns the paste action of the tree.
   * 
   * @return the paste action of the tree, 
   *          or null if the action will be created in the subclass.
   */
  public PasteTreeNodesAction<T> getPasteAction() {
    if (pasteTreeNodesAction == null) {
      pasteTreeNodesAction = new PasteTreeNodesAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return pasteTreeNodesAction;
  }

  /**
   * Returns the delete action based on selected nodes.
   * 
   * @return the delete action based on selected nodes, 
   *          or null if the action will be created in the subclass.
   */
  public abstract DeleteTreeNodesAction<T> getDeleteSelectedNodesAction();

  /**
   * Returns the delete action based on selected nodes.
   * 
   * @return the delete action based on selected nodes,
   *          or null if the action will be created in the subclass.
   */
  public DeleteTreeNodesAction<RepositoryTreeNode> getDeleteSelectedNodesVersionsBulkAction() {
    // Typed for RepositoryTreeNode whatever T is. Returning null here leaves it out of the menu
    // and out of enabling.
    return null;

  }

  /**
   * Returns the edit action based on a selected node.
   * 
   * @return the edit action based on a selected node,
   *          or null if the action will be created in the subclass.
   */
  public abstract EditTreeNodeAction<T> getEditSelectedNodeAction();

  /**
   * Returns the collapse all action.
   * 
   * @return the collapse all action.
   */
  public CollapseAllAction<T> getCollapseAllAction() {
    if (collapseAllAction == null) {
      collapseAllAction = new CollapseAllAction<T>(){
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return collapseAllAction;
  }

  /**
   * Returns the expand all action.
   * 
   * @return the expand all action.
   */
  public ExpandAllAction<T> getExpandAllAction() {
    if (expandAllAction == null) {
      // Unlike the other actions, this one receives the tree through its constructor.
      expandAllAction = new ExpandAllAction<T>(this);
    }
    return expandAllAction;
  }

  /**
   * Returns the expand all details action.
   * 
   * @return the expand all details action.
   */
  public ExpandAllDetailsAction<T> getExpandAllDetailsAction() {
    if (expandAllDetailsAction == null) {
      expandAllDetailsAction = new ExpandAllDetailsAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return expandAllDetailsAction;
  }

  /**
   * Returns the select all action.
   * 
   * @return the select all action.
   */
  public SelectAllNodesAction<T> getSelectAllAction() {
    if (selectAllNodesAction == null) {
      selectAllNodesAction = new SelectAllNodesAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return selectAllNodesAction;
  }

  /**
   * Returns the move down action.
   * 
   * @return the move down action.
   */
  public MoveNodeDownAction<T> getMoveNodeDownAction() {
    if (moveNodeDownAction == null) {
      moveNodeDownAction = new MoveNodeDownAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return moveNodeDownAction;
  }

  /**
   * Returns the move up action.
   * 
   * @return the move up action.
   */
  public MoveNodeUpAction<T> getMoveNodeUpAction() {
    if (moveNodeUpAction == null) {
      moveNodeUpAction = new MoveNodeUpAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return moveNodeUpAction;
  }

  /**
   * Returns the move Level up action.
   *
   * @return the move Level up action.
   */
  public MoveNodeLevelUpAction<T> getMoveNodeLevelUpAction() {
    if (moveNodeLevelUpAction == null) {
      moveNodeLevelUpAction = new MoveNodeLevelUpAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return moveNodeLevelUpAction;
  }

  /**
   * Returns the Level move down action.
   *
   * @return the move down action.
   */
  public MoveNodeLevelDownAction<T> getMoveNodeLevelDownAction() {
    if (moveNodeLevelDownAction == null) {
      moveNodeLevelDownAction = new MoveNodeLevelDownAction<T>() {
        public AbstractBaseTree<T> getBaseTree() {
          return AbstractBaseTree.this;
        }
      };
    }
    return moveNodeLevelDownAction;
  }

  public SearchNodesAction getSearchNodesAction() {
    if (searchNodesAction == null) {
      searchNodesAction = new SearchNodesAction() {
        public JComponent getDecoratedComponent() {
          return AbstractBaseTree.this;
        }

        public String getSearchValue() {
          return AbstractBaseTree.this.getSearchTextField().getText();
        }

        // A visible root is always searchable, even when it has no children. With a hidden root
        // there must be at least one child. Without a root there is nothing to search.
        protected boolean hasSearchableContent() {
          if (AbstractBaseTree.this.getRootNode() != null) {
            if (AbstractBaseTree.this.isRootVisible()) {
              return true;
            }
            return !AbstractBaseTree.this.getRootNode().isLeaf();
          }
          return false;

        }
      };
    }
    return searchNodesAction;
  }

  public IBISJTextField getSearchTextField() {
    if (txtSearch == null) {
      txtSearch = createSearchTextField();
    }
    return txtSearch;
  }

  private IBISJTextField createSearchTextField() {
    IBISJTextField txtSearchField = IBISComponentFactory.createTextField("")
        .withName("Search");
    txtSearchField.setPreferredSize(new Dimension(0, SEARCH_FIELD_HEIGHT));
    txtSearchField.setFont(txtSearchField.getFont().deriveFont(SEARCH_TEXT_FONT_SIZE));
    // Enter searches forward, Ctrl+Enter searches backward
    txtSearchField.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        // Consuming Enter keeps the field's own Enter binding, and window-level bindings such as a
        // default button, from also acting.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && getSearchNodesAction() != null) {
          e.consume();
          if (e.isControlDown()) {
            getSearchNodesAction().searchBackward();
          } else {
            getSearchNodesAction().searchForward();
          }
        }
      }
    });

    return txtSearchField;
  }

	/**
	 * Returns the tree mouse adapter.
	 * 
	 * @return the tree mouse adapter.
	 */
	public MouseAdapter getMouseAdapter() {
		// The constructor does not add this adapter; callers add it to the tree. It is cached, so
		// repeated calls return the same instance.
		if (treeMouseAdapter == null) {
			treeMouseAdapter = new TreeMouseAdapter();
		}
		return treeMouseAdapter;
	}

  /**
   * Mouse adapter that dispatches clicks on the tree to the
   * right click, left click and double click actions.
   */
  class TreeMouseAdapter extends MouseAdapter {

      @Override
      public void mouseClicked(MouseEvent event) {
        if (isEnabled()) {
          // Platforms flag the popup trigger on press or release, so for click events the
          // right-button test is the dependable one.
          if (SwingUtilities.isRightMouseButton(event) || event.isPopupTrigger()) {
            doRightClickAction(event);
          }
          else if (SwingUtilities.isLeftMouseButton(event)) {
            // A double click with Alt, Ctrl or Shift held does nothing. A double click that misses
            // every node falls through to doLeftClickAction. Click counts above two also count as
            // double.
            if (isDoubleClick(event)) {
              if (isNoModifierKeyInUse(event)) {
                doDoubleClickAction(event);
              }
            }
            else {
              doLeftClickAction(event);
            }
          }
        }
      }

      private boolean isNoModifierKeyInUse(MouseEvent event) {
    	  return !event.isAltDown() && !event.isControlDown() && !event.isShiftDown();
      }

	  private boolean isDoubleClick(MouseEvent event) {
		  boolean returnValue = false;
		  if (event.getClickCount() >= 2) {
			  returnValue = isClickOnTreeNode(event);
			  if (!returnValue && TRACER.isInfoEnabled()) {
				  TRACER.info("Skip double click which was not performed on a tree node.");
			  }
		  }
		  return returnValue;
	  }

	  private boolean isClickOnTreeNode(MouseEvent event) {
		  boolean returnValue = false;
		  TreePath pathForLocation = AbstractBaseTree.this.getPathForLocation(event.getX(), event.getY());
		  if (pathForLocation != null && pathForLocation.getLastPathComponent() instanceof DefaultMutableTreeNode) {
			  returnValue = true;
		  }
		  return returnValue;
	  }
  }

	/**
	 * Returns the tree key adapter.
	 * 
	 * @return the tree key adapter.
	 */
	public KeyAdapter getKeyAdapter() {
		// The constructor does not add this adapter either; callers add it.
		if (treeKeyAdapter == null) {
			treeKeyAdapter = new TreeKeyAdapter();
		}
		return treeKeyAdapter;
	}

	/**
	 * Opens the context menu at the mouse position when the context menu key is pressed.
	 */
	class TreeKeyAdapter extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent event) {
			if (isEnabled() && isPopupTrigger(event)) {
				// The menu opens at the pointer, so the key does nothing while the pointer is
				// outside the tree, where getMousePosition returns null. The synthetic event has
				// click count 1 and popup trigger true. doRightClickAction uses its point to pick
				// the row.
				Point mousePosition = getMousePosition();
				if (mousePosition != null) {
					event.consume();
					doRightClickAction(new MouseEvent(AbstractBaseTree.this, 0, Calendar.getInstance().getTimeInMillis(), event.getModifiers(), mousePosition.x, mousePosition.y,
							                    1, true));
				}
			}
		}

		private boolean isPopupTrigger(KeyEvent event) {
			return event.getKeyCode() == KeyEvent.VK_CONTEXT_MENU;
		}
	}

	/**
	 * Returns the tree selection listener.
	 * 
	 * @return the tree selection listener.
	 */
	public TreeSelectionListener getTreeSelectionListener() {
		if (treeSelectionListener == null) {
			treeSelectionListener = new AbstractBaseTreeSelectionListener();
		}
		return treeSelectionListener;
	}

	/**
	 * Returns the tree TreeExpansionListener.
	 * 
	 * @return the tree TreeExpansionListener.
	 */
	public TreeExpansionListener getTreeExpandListener() {
		if (treeExpansionListener == null) {
			treeExpansionListener = new AbstractBaseTreeExpandListener();
		}
		return treeExpansionListener;
	}

	/**
	 * Returns the tree TreeWillExpandListener.
	 * 
	 * @return the tree TreeWillExpandListener.
	 */
	public TreeWillExpandListener getTreeWillExpandListener() {
		if (treeWillExpandListener == null) {
			treeWillExpandListener = new AbstractBaseTreeWillExpandListener();
		}
		return treeWillExpandListener;
	}

  class AbstractBaseTreeSelectionListener implements TreeSelectionListener {

    public void valueChanged(TreeSelectionEvent event) {
      // An empty selection always clears the details, even during a popup selection. A single node
      // shows details only outside a popup selection. With two or more nodes the details are left
      // as they are.
      if (getSelectedNodeCount()==0) {
        showDetailsForSelectedNode(null);
      }
      if (getSelectedNodeCount() == 1 && isNotPopupMenuSelection()) {
        showDetailsForSelectedNode(getSelectedNode());
      }
    }
  }

  class AbstractBaseTreeExpandListener implements TreeExpansionListener {

    public void treeCollapsed(TreeExpansionEvent event){
        doTreeNodeCollapsed(event.getPath());
   }

    public void treeExpanded(TreeExpansionEvent event){
      doTreeNodeExpanded(event.getPath());
    }
  }

  class AbstractBaseTreeWillExpandListener implements TreeWillExpandListener {

    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException{
        // An ExpandVetoException thrown by doTreeWillCollapse or doTreeWillExpand propagates to
        // JTree, which then cancels the change.
        doTreeWillCollapse(event.getPath());
   }

    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {

      doTreeWillExpand(event.getPath());
    }
  }

  /**
   * This is the first entry of getSelectionPaths, which need not be the lead or most recently
   * clicked node.
   */
  public T getSelectedNode() {
    List<T> nodes = getSelectedNodes();
    if (nodes.isEmpty()) {
      return null;
    }
    else {
      return nodes.get(0);
    }
  }

  /**
   * Never returns null. The list is empty when nothing is selected, and null path components are
   * skipped.
   */
  public List<T> getSelectedNodes() {
    List<T> nodeList;
    if (getSelectedNodeCount() > 0) {
      TreePath[] selectionPaths = getSelectionPaths();
      if (selectionPaths != null) {
        nodeList = new ArrayList<T>(selectionPaths.length);
        for (TreePath selectionPath : selectionPaths) {
          T lastPathComponent = (T)selectionPath.getLastPathComponent();
          if (lastPathComponent != null) {
            nodeList.add(lastPathComponent);
          }
        }
      }
      else {
        nodeList = new ArrayList<T>(0);
      }
    }
    else {
      nodeList = new ArrayList<T>(0);
    }
    return nodeList;
  }

  public int getSelectedNodeCount() {
    return getSelectionCount();
  }

  public boolean isCopyPasteEnabled() {
    return isCopyPasteEnabled;
  }

  public boolean isNodeMovementEnabled() {
    return isNodeMovementEnabled;
  }

  public boolean isNodeLevelMovementEnabled() {
    return isNodeLevelMovementEnabled;
  }

  public void setTreeActionsEnabled() {
    setTreeActionEnabled(getAppendNodeAction());
    setTreeActionEnabled(getEditSelectedNodeAction());
    setTreeActionEnabled(getDeleteSelectedNodesAction());
    setTreeActionEnabled(getDeleteSelectedNodesVersionsBulkAction());
    setTreeActionEnabled(getMoveNodeUpAction());
    setTreeActionEnabled(getMoveNodeLevelUpAction());
    setTreeActionEnabled(getMoveNodeDownAction());
    setTreeActionEnabled(getMoveNodeLevelDownAction());
    setTreeActionEnabled(getCopyAction());
    setTreeActionEnabled(getCutAction());
    setTreeActionEnabled(getPasteAction());
    setTreeActionEnabled(getExpandAllAction());
    setTreeActionEnabled(getExpandAllDetailsAction());
    setTreeActionEnabled(getCollapseAllAction());
    setTreeActionEnabled(getSelectAllAction());
    setTreeActionEnabled(getSearchNodesAction());
  }

  /**
   * The enabled state is taken from canPerform at the time of the call. Within this class this
   * runs only from setTreeActionsEnabled, which doRightClickAction calls before showing the menu.
   * Swing does not fire a key binding whose action is disabled.
   */
  public void setTreeActionEnabled(AbstractToolsetAction action) {
    if (action != null) {
      action.setEnabled(action.canPerform());
    }
  }

  protected ISPopupMenu getContextMenu() {
    return createContextMenu();
  }

  private ISPopupMenu createContextMenu() {
    ISPopupMenu popupMenu = new ISPopupMenu();

      if (getEditSelectedNodeAction() != null) {
        popupMenu.addOrNotActionMenuItem(getEditSelectedNodeAction());
      }
    appendEditActionsToContextMenu(popupMenu);

    if (getAppendNodeAction() != null) {
      popupMenu.addSeparator();
      popupMenu.addOrNotActionMenuItem(getAppendNodeAction());
    }

    appendCreateActionsToContextMenu(popupMenu);

    // The base getSelectAllAction never returns null, so this section and its separator always
    // appear unless a subclass overrides the getter.
    if (getSelectAllAction() != null ||
        isCopyPasteEnabled() ||
        getDeleteSelectedNodesAction() != null ||
        getDeleteSelectedNodesVersionsBulkAction() != null) {
      popupMenu.addSeparator();

      if (getSelectAllAction() != null) {
        popupMenu.addOrNotActionMenuItem(getSelectAllAction(), getSelectAllAction().canUseSelection());
      }
      if (isCopyPasteEnabled()) {

        if (getCopyAction() != null) {
          popupMenu.addOrNotActionMenuItem(getCopyAction());
        }
        if (getCutAction() != null) {
          popupMenu.addOrNotActionMenuItem(getCutAction());
        }
        if (getPasteAction() != null) {
          popupMenu.addOrNotActionMenuItem(getPasteAction());
        }
        appendCopyPasteActionsToContextMenu(popupMenu);
      }
      if (getSearchNodesAction() != null) {
        popupMenu.addOrNotActionMenuItem(getSearchNodesAction());
      }
      if (getDeleteSelectedNodesAction() != null) {
        popupMenu.addOrNotActionMenuItem(getDeleteSelectedNodesAction());
      }
      if (getDeleteSelectedNodesVersionsBulkAction() != null) {
        popupMenu.addOrNotActionMenuItem(getDeleteSelectedNodesVersionsBulkAction());
      }
      if (getAddFavouritesAction() != null) {
        // A conflict needs at least two selected nodes with differing favourite states. In that
        // case separate add-list and remove-list actions replace the single add action.
        boolean conflictFlag = getFavouriteConflictFlag();
        if (getSelectedNodeCount() != 1 && conflictFlag) {
          popupMenu.addOrNotActionMenuItem(getAddFavouritesListAction());
          popupMenu.addOrNotActionMenuItem(getRemoveFavouritesListAction());
        } else {
          popupMenu.addOrNotActionMenuItem(getAddFavouritesAction());
        }
      }
      appendDeleteActionsToContextMenu(popupMenu);
    }
    
    appendVersionActionsToContextMenu(popupMenu);
    appendImportExportActionsToContextMenu(popupMenu);
    appendServerSideValidationActionToContextMenu(popupMenu);

    // The base expand and collapse getters never return null, so this section always appears
    // unless they are overridden.
    if (isNodeMovementEnabled() || isNodeLevelMovementEnabled() || getExpandAllAction() != null || getCollapseAllAction() != null || getExpandAllDetailsAction() != null) {
      popupMenu.addSeparator();

      if (isNodeMovementEnabled()) {
        if (getMoveNodeUpAction() != null) {
          popupMenu.addOrNotActionMenuItem(getMoveNodeUpAction());
        }
        if (getMoveNodeDownAction() != null) {
          popupMenu.addOrNotActionMenuItem(getMoveNodeDownAction());
        }
      }
      if (isNodeLevelMovementEnabled()) {
        if (getMoveNodeLevelUpAction() != null) {
          popupMenu.addOrNotActionMenuItem(getMoveNodeLevelUpAction());
        }
        if (getMoveNodeLevelDownAction() != null) {
          popupMenu.addOrNotActionMenuItem(getMoveNodeLevelDownAction());
        }
      }
      if (getExpandAllAction() != null) {
          popupMenu.addOrNotActionMenuItem(getExpandAllAction());
      }
      if (getExpandAllDetailsAction() != null) {
          popupMenu.addOrNotActionMenuItem(getExpandAllDetailsAction());
      }
      if (getCollapseAllAction() != null) {
          popupMenu.addOrNotActionMenuItem(getCollapseAllAction());
      }
    }

    appendOtherActionsToContextMenu(popupMenu);

    // This runs last, after every built-in section and hook, so an override sees the complete menu
    // and can change it.
    modifyContextMenu(popupMenu);

    return popupMenu;
  }

  /**
   * Returns true if the selected nodes differ in their favourite state.
   */
  private boolean getFavouriteConflictFlag() {
    // Every selected node is cast to ModuleTreeNode, so a selection holding any other node type
    // throws ClassCastException. An empty or single selection gives false. Example: favourite
    // states true, true, false return true at the third node.
    boolean isFirstFavourite = false;
    List<T> nodeList = getSelectedNodes();
      for (int i = 0; i < nodeList.size(); i++) {
          ModuleTreeNode node = (ModuleTreeNode) nodeList.get(i);
          if (i == 0) {
              isFirstFavourite = node.getModuleData().isFavourite();
          }
          else if (isFirstFavourite != node.getModuleData().isFavourite()) {
              return true;
          }
      }
      return false;
  }

  protected void appendDeleteActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendCopyPasteActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendImportExportActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendVersionActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendOtherActionsToContextMenu(ISPopupMenu popupMenu) {
   }

  protected void appendEditActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
  }

  protected void appendServerSideValidationActionToContextMenu(ISPopupMenu popupMenu) {
  }

  public void modifyContextMenu(ISPopupMenu popupMenu) {
  }

  public void setNodeLevelMovementEnabled(boolean nodeLevelMovementEnabled) {
    // The flag must be set before the update, which reads it through the getter to decide between
    // registering and removing.
    this.isNodeLevelMovementEnabled = nodeLevelMovementEnabled;
    updateNodeLevelMovementKeyBindings();
  }

  public void setCopyPasteEnabled(boolean copyPasteEnabled) {
    this.isCopyPasteEnabled = copyPasteEnabled;
    updateCopyPasteKeyBindings();
  }

  public void setNodeMovementEnabled(boolean nodeMovementEnabled) {
    this.isNodeMovementEnabled = nodeMovementEnabled;
    updateNodeMovementKeyBindings();
  }

  public void setTreeModel(AbstractBaseTreeModel<T> model) {
    setModel(model);
  }

  /**
   * Expands the provided tree node.
   * @param treeNode the tree node that will be expanded.
   */
  public void expand(T treeNode) {
    if (treeNode == null) {
      return;
    }
    TreeUIUtil.expand(this, TreeUtil.getTreePath(treeNode));
  }

  /**
   * Expands all the children of the root node.
   */
  public void expandAll() {
    TreeUIUtil.expandAll(this);
  }

  /**
   * Collapses the provided tree node.
   * @param treeNode the tree node that will be collapsed.
   */
  public void collapse(T treeNode) {
    if (treeNode == null) {
      return;
    }
    TreeUIUtil.collapse(this, TreeUtil.getTreePath(treeNode));
  }

  /**
   * Removes all tree nodes.
   */
  public void removeAllTreeNodes() {
    getTreeModel().removeAllTreeNodes();
  }

  /**
   * Ensures that the root node, or its first child if the root is hidden,
   * is visible, expanding tree nodes and scrolling the tree,
   * if necessary.
   */
  public void showTreeNode() {
    T node = getRootNode();
    if (node != null) {
      if (isRootVisible()) {
        showTreeNode(node);
      }
      else if (node.getChildCount() > 0) {
        // With a hidden root, its first child is shown instead. Nothing happens when the root has
        // no children.
        showTreeNode((T)node.getChildAt(0));
      }
    }
  }

  /**
   * Ensures that an tree element, specified by the tree node,
   * is visible, expanding tree nodes and scrolling the tree,
   * if necessary.
   * @param treeNode the tree node that will be shown,
   *                  will done nothing if the tree node is null.
   */
  public void showTreeNode(T treeNode) {
    if (treeNode == null) {
      return;
    }
    // Skipped when the node is already the first selected one, so no selection event re-triggers
    // the details view.
    if (!treeNode.equals(getSelectedNode())) {
      TreeUIUtil.selectAndScrollTo(this, treeNode);
    }
  }

  /**
   * Selects all visible tree nodes.
   */
  public void selectAll() {
    // Each visible node is added with addSelectionPath. In single-selection mode each add replaces
    // the previous one, so only the last visible node stays selected. A real select-all needs
    // setMultipleIntervalSelection first.
    getSelectionModel().clearSelection();
    selectVisibleTreeNode(getRootNode());
  }

  private void selectVisibleTreeNode(T node) {
    if (node == null) {
      return;
    }
    TreePath treePath = TreeUtil.getTreePath(node);
    if (isVisible(node)) {
      addToSelection(treePath);
    }
    // This reduces to isVisible(treePath). JTree counts a path as visible when all its ancestors
    // are expanded, and it always counts the root path. Recursion therefore goes one level below a
    // collapsed node, selects nothing there, and stops.
    if (isVisible(treePath) && (isVisible(treePath) || node.isRoot())) {
      for (int i = 0; i < node.getChildCount(); i++) {
        selectVisibleTreeNode((T)node.getChildAt(i));
      }
    }
  }

  /**
   * JTree always treats the root path as viewable, so a hidden root is judged by isRootVisible
   * instead.
   */
  private boolean isVisible(T node) {
    if (node.isRoot()) {
      return isRootVisible();
    }
    return isVisible(TreeUtil.getTreePath(node));
  }

  private void addToSelection(TreePath treePath) {
    getSelectionModel().addSelectionPath(treePath);
  }

  public String getComponentName() {
    return componentName;
  }

  public String getName() {
    String parentName = "";
    if (getParent() != null) {
      parentName = getParent().getName();
    }
    // A missing parent gives an empty prefix, and a parent without a name gives "null". Example: a
    // parent named "Main" and component name "Base" yield "Main.Base.Tree".
    return parentName + "." + getComponentName() + ".Tree";
  }

  public void setComponentName(String componentName) {
    this.componentName = componentName;
  }



}
