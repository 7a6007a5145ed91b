/*
 * Swing tree of favourite modules that serves as a drag source for dropping modules into a
 * technical workflow that is being edited. The constructor sets up single selection, a default
 * drag gesture recognizer, quick-find keys, right-click selection, observer registrations and
 * font-size listening. dragGestureRecognized starts a drag only when a module is selected, the
 * workflow is in edit mode, a workflow is shown and the module is not protected. The context menu
 * gains a remove-favourite entry whose action is rebuilt on each call by getAddFavouritesAction,
 * and actionPerformed routes that entry's text to it. treeWillExpand loads favourite children on
 * demand, and font-size changes reload the model while keeping the tree state.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.FavouriteModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNodeRenderer;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.actions.LocalModuleAddFavouriteAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleAddFavouriteAction;
import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.quickfind.TreeQuickFindAction;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.TreeUIUtil;
import com.velnonex.ibis.configuration.ui.tree.actions.AddFavouritesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.observer.ObservationManager;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.configuration.workflowtool.systemdiagram.ModuleTreeNodeTransferable;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This ModuleTree Component handles favourite-modules for Copy
 * Operations (e.g. D&D)
 *
 */
public class FavouriteModulesTreeForDragAndDrop extends BaseModuleTree implements TreeWillExpandListener, PropertyChangeListener {

  private static final IBISTracer Tracer = IBISTracer.getTracer(FavouriteModulesTreeForDragAndDrop.class);

  /**
   * Minimum gap in milliseconds between protected-module messages, compared against myLastDragTime
   * in canDragByTime.
   */
  private static final int HALF_A_SECOND = 500;
  /**
   * Time in milliseconds of the last refused drag of a protected module; it starts at 0, so the
   * first refusal always passes the 500 ms check and shows the message.
   */
  private long myLastDragTime = 0;

  /**
   * Holds the action most recently built by getAddFavouritesAction; each call replaces it,
   * including calls made while building the menu and handling a click.
   */
  private AddFavouritesAction<ModuleTreeNode> addFavouritesAction;


  /**
   * construct method
   *
   * @param treeName String
   */
  public FavouriteModulesTreeForDragAndDrop(String treeName) {
    Tracer.debug("FavouriteModulesTreeForDragAndDrop(treeName=" + treeName + ")");
    // A JTree row height of zero or less makes the renderer decide each row's height, so rows
    // follow label size changes.
    this.setRowHeight(0);

    // register me as listener for font-size changes
    WorkSpace.addPropertyChangeListener(this);


    // Single selection means getSelectedNode names exactly the node being dragged or acted on by
    // the menu.
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

    // create dragSource
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
        this, DnDConstants.ACTION_MOVE, this);

    // create quick find
    TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
    treeQuickFindAction.registerKeyBoardEvents(this);

    // A right click selects the row under the pointer before the popup opens, so menu actions
    // apply to that row; a click on empty space clears the selection, and node-dependent menu
    // entries are then left out.
    this.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent e) {

        if (SwingUtilities.isRightMouseButton(e)) {
          TreePath path = getPathForLocation(e.getX(), e.getY());

          if (path == null) {
            clearSelection();
            return;
          }

          if (!isPathSelected(path)) {
            setSelectionPath(path);
          } else {
            // If the row is already selected, only the anchor and lead move to it and the existing
            // selection is kept.
            setAnchorSelectionPath(path);
            setLeadSelectionPath(path);
          }
        }
      }
    });

    ObservationManager.register("MODULE_UPDATED", this);

    ObservationManager.register("SERVER_MODULE_DELETED", this);
    ObservationManager.register("SERVER_MODULE_RENAMED", this);
    ObservationManager.register("SERVER_MODULE_MOVED", this);

    // This tree listens to its own expansion so favourite nodes can load their children before
    // they are shown.
    addTreeWillExpandListener(this);
  }

  /**
   * <i>Implementation of DragGestureListener (Interface)</i>
   *
   * @param event DragGestureEvent
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent event) {
    // The debug check avoids building the message string when debug output is off.
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("dragGestureRecognized(event=" + event + ")");
    }

    // InvalidDnDOperationException from startDrag is swallowed, so a drag that cannot start leaves
    // the tree unchanged.
    try {
      ModuleTreeNode draggedModuleTreeNode = getSelectedNode();
      if (draggedModuleTreeNode == null) {
        return;
      }
      // A drag is accepted only while a technical workflow is edited and a workflow is on display;
      // otherwise the gesture is silently ignored.
      if (!BasePanel.getWorkflowPanel().isTechnicalWorkflowEdit()) {
        //if technical workflow is not edited, return
        return;
      }
      if (!BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay()) {
        //if no workflow is opened, return
        return;
      }

      if (draggedModuleTreeNode.isModule()) {
        // Protected modules are refused. Example: a refusal at t=1000 shows the message, and a
        // gesture at t=1300 gives 300, which is not over 500, so no message appears but the time
        // is still set to 1300; the message returns only after a pause of more than 500 ms.
        if (draggedModuleTreeNode.getModuleData().isProtected()) {
          long cTime = System.currentTimeMillis();
          if (canDragByTime(cTime)) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString(
                "RuntimeLicense.ProtectedModule.NoUseInWorkflow"));
          }

          myLastDragTime = cTime;
          return;
        }

        // The transferable wraps the dragged node, and passing this tree as listener means
        // dragDropEnd is called when the drop finishes.
        event.startDrag(DragSource.DefaultCopyDrop,
            new ModuleTreeNodeTransferable(draggedModuleTreeNode), this);
      } else if (draggedModuleTreeNode instanceof PluginTreeNode ) {
        // Plugin nodes end here, and any other non-module node also falls through without starting
        // a drag.
        return;
      }

    } catch (InvalidDnDOperationException e) {
      // do nothing
    }
  }

  /**
   * True only when more than 500 ms have passed since the last refusal; a gap of exactly 500
   * counts as too soon.
   */
  private boolean canDragByTime(long cTime) {
    return cTime - myLastDragTime > HALF_A_SECOND;
  }



  /**
   * <i>Implementation of DragSourceListener (Interface)</i>
   *
   * @param e DragSourceDropEvent
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent e) {
    // Only a successful drop clears the selection; a cancelled drag keeps the node selected.
    if (e.getDropSuccess()) {
      this.clearSelection();
    }
  }


  @Override
  public void actionPerformed(ActionEvent e) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("actionPerformed(e=" + e + ")");
    }

    // The cast requires the event source to be a JMenuItem, and its localized text identifies the
    // chosen command.
    JMenuItem source = (JMenuItem) e.getSource();

    String sourceText = source.getText();

    ModuleTreeNode selectedNode = getSelectedNode();

    // The action is rebuilt for the current selection; it is null with no selection, no module
    // data, or a module that is not a favourite found in either module tree, and the event then
    // goes to the superclass.
    addFavouritesAction = getAddFavouritesAction(selectedNode);
    if(null != addFavouritesAction && sourceText.equals(BasePanel.getLangString("RemoveFavourite"))) {
      addFavouritesAction.actionPerformed(e);
    } else {
      super.actionPerformed(e);
    }

  }

  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu myPopupMenu) {


    // The remove-favourite entry is added only when a node with module data is selected; the
    // action passed may still be null if neither module tree has the module.
    myPopupMenu.addSeparator();
    ModuleTreeNode moduleTreeNode = getSelectedNode();
    if (moduleTreeNode != null && moduleTreeNode.getModuleData() != null) {
      myPopupMenu.addCommandMenuItem(this, "RemoveFavourite", getAddFavouritesAction(moduleTreeNode));
    }
  }


  /**
   * The server module tree is searched by module name first and the local tree only if that fails;
   * both branches also require the favourite flag. The anonymous subclass makes getModuleTreeNodes
   * return this tree's selection, and setTreenode binds the clicked node.
   */
  private AddFavouritesAction getAddFavouritesAction(ModuleTreeNode moduletreenode) {
    if (moduletreenode == null) {
      return null;
    }
    ModuleData moduleData = moduletreenode.getModuleData();
    if (moduleData == null) {
      return null;
    }
    if(BasePanel.getModuleEditorPanel().getServerModuleTree().findModuleTreeNode(moduleData.getModuleName()) != null && moduleData.isFavourite()) {

      this.addFavouritesAction =  new ServerModuleAddFavouriteAction(BasePanel.getModuleEditorPanel().getServerModuleTree(), moduleData.isFavourite()) {
        @Override
        public List<ModuleTreeNode> getModuleTreeNodes() {
          return FavouriteModulesTreeForDragAndDrop.this.getSelectedNodes();
        }
      };

      this.addFavouritesAction.setTreenode(moduletreenode);
      return this.addFavouritesAction;
    } else {
      if(BasePanel.getModuleEditorPanel().getLocalModuleTree().findModuleTreeNode(moduleData.getModuleName()) != null && moduleData.isFavourite()) {
        this.addFavouritesAction =  new LocalModuleAddFavouriteAction(BasePanel.getModuleEditorPanel().getLocalModuleTree(), moduleData.isFavourite()) {
          @Override
          public List<ModuleTreeNode> getModuleTreeNodes() {
            return FavouriteModulesTreeForDragAndDrop.this.getSelectedNodes();
          }
        };
        this.addFavouritesAction.setTreenode(moduletreenode);
        return this.addFavouritesAction;
      }
    }

    return null;
  }

  @Override
  public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
    // The cast requires every node of this tree to be a ModuleTreeNode.
    ModuleTreeNode nodeToExpand = (ModuleTreeNode) event.getPath().getLastPathComponent();
    // Only favourite module nodes load their children. Because this runs before the expansion
    // happens, the children exist by the time the node opens.
    if (nodeToExpand.isModule()) {
      if(nodeToExpand instanceof FavouriteModuleTreeNode) {
        ((FavouriteModuleTreeNode) nodeToExpand).loadChildren(this);
      }
    }
  }

  /**
   * Collapsing is never vetoed.
   */
  @Override
  public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
  }

  /**
   * Left empty so the base class builds no initial nodes for this tree.
   */
  @Override
  protected void createInitialTree(ModuleTreeNode rootNode, String userName, String userGroup) {
    // don't create any tree here
  }

  @Override
  public String getComponentName() {
    return "FavouriteModulesTreeForDragAndDrop";
  }


  @Override
  public void removeModuleTreeNode(String moduleName) {
    super.removeModuleTreeNode(moduleName);
  }


  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt != null) {
      String propertyName = evt.getPropertyName();
      // Only property names that start with "Designer." are checked, and of those only the default
      // font size triggers work.
      if (StringUtil.isSet(propertyName)
          && propertyName.startsWith("Designer.")) {
          if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
              // Renderers are told synchronously about the new label size before the model reload.
              // The tree state is saved before the reload and restored after it, so expansion and
              // selection survive the structure change that reload fires.
              ObservationManager.notifySync(ModuleTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
              TreeState state = TreeUIUtil.saveTreeState(this);
              getTreeModel().reload();
              TreeUIUtil.restoreTreeState(this, state);
          }
      }
    }
  }

}
