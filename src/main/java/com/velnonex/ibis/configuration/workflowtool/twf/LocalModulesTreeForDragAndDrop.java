/*
 * Swing tree of local modules that serves as a drag source and as a context-menu host for putting
 * modules into a technical workflow that is being edited. The constructor sets up single
 * selection, a drag recognizer, quick find, right-click selection, observer registrations for
 * local deletes, publishes and server renames, and font-size listening. dragGestureRecognized
 * starts a copy drag for unprotected modules and for plugin nodes, and putModuleToWorkflow offers
 * insertion through the menu after checks against the draw panel. Menu entries built by
 * appendOtherActionsToContextMenu or getMyPopupMenu are dispatched in actionPerformed by comparing
 * each item's localized text. The edit and settings actions are created once and reused, while the
 * favourite action is built anew on each call.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNodeRenderer;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.actions.LocalModuleAddFavouriteAction;
import com.velnonex.ibis.configuration.module.actions.ServerModuleEditAction;
import com.velnonex.ibis.configuration.module.actions.ShowTechnicalModuleSettingsAction;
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
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This ModuleTree Component handles <i>local</i>-modules for Copy
 * Operations (e.g. D&D)
 * 
 */
public class LocalModulesTreeForDragAndDrop extends BaseModuleTree implements PropertyChangeListener {

  private static final IBISTracer TRACER = IBISTracer.getTracer(LocalModulesTreeForDragAndDrop.class);

  /**
   * Serves both as the menu command key and as the key for the localized label that
   * actionPerformed compares against.
   */
  private static final String COMMAND_PUT_MODULE_TO_WORKFLOW = "PutModuleToWorkflow";

  private static final int HALF_A_SECOND = 500;
  /**
   * Time in milliseconds of the last refused protected-module drag; it starts at 0, so the first
   * refusal always shows the message.
   */
  private long lastDragTime = 0;

  /**
   * The edit and settings actions are created on first use and then reused; favouriteAction is
   * replaced on every getFavouritesAction call.
   */
  private ServerModuleEditAction editAction;
  private ShowTechnicalModuleSettingsAction editSettingsAction;
  private LocalModuleAddFavouriteAction favouriteAction;

  /**
   * construct method
   * 
   * @param treeName String
   */
  public LocalModulesTreeForDragAndDrop(String treeName) {
    TRACER.debug("LocalModulesTreeForDragAndDrop(treeName=" + treeName + ")");
    // A row height of zero lets the renderer size each row, which suits font-size changes.
    this.setRowHeight(0);

    // register me as listener for font-size changes
    WorkSpace.addPropertyChangeListener(this);


    // Single selection keeps getSelectedNode pointing at exactly one node for drags and menu
    // commands.
    getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    // create dragSource
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
        this, DnDConstants.ACTION_MOVE, this);

    // create quick find
    TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
    treeQuickFindAction.registerKeyBoardEvents(this);

    // A right click selects the row under the pointer so menu commands act on it; a click on empty
    // space clears the selection.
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
            setAnchorSelectionPath(path);
            setLeadSelectionPath(path);
          }
        }
      }
    });


    ObservationManager.register("LOCAL_MODULE_DELETED", this);
    ObservationManager.register("LOCAL_MODULES_PUBLISHED", this);
    ObservationManager.register("SERVER_MODULE_RENAMED", this);

  }

  @Override
  public boolean isLocalModuleTree() {
    return true;
  }

  /**
   * <i>Implementation of DragGestureListener (Interface)</i>
   * 
   * @param event DragGestureEvent
   */
  @Override
  public void dragGestureRecognized(DragGestureEvent event) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("dragGestureRecognized(event=" + event + ")");
    }

    // InvalidDnDOperationException is swallowed, so a drag that cannot start has no effect.
    try {
      ModuleTreeNode draggedModuleTreeNode = getSelectedNode();
      if (draggedModuleTreeNode == null) {
        return;
      }
      if (!BasePanel.getWorkflowPanel().isTechnicalWorkflowEdit()) {
        //if technical workflow is not edited, return
        return;
      }
      if (!BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay()) {
        //if no workflow is opened, return
        return;
      }

      // Unlike the favourites tree, plugin nodes fall through to startDrag here; only nodes that
      // are neither modules nor plugins return.
      if (draggedModuleTreeNode.isModule()) {
        // A protected module is refused. The message shows only when more than 500 ms have passed
        // since the last refusal, and each refusal moves that time forward, so repeated gestures
        // show one message.
        if (draggedModuleTreeNode.getModuleData().isProtected()) {
          long cTime = System.currentTimeMillis();
          if (canDragByTime(cTime)) {
            IBISMessage.getInstance().showInformation(BasePanel.getLangString(
                "RuntimeLicense.ProtectedModule.NoUseInWorkflow"));
          }
          lastDragTime = cTime;
          return;
        }
      } else if (!(draggedModuleTreeNode instanceof PluginTreeNode)) {
        return;
      }

      // Reached only by unprotected modules and plugin nodes, once edit mode and a displayed
      // workflow are confirmed.
      event.startDrag(DragSource.DefaultCopyDrop,
          new ModuleTreeNodeTransferable(draggedModuleTreeNode), this);
    } catch (InvalidDnDOperationException e) {
      // do nothing
    }
  }

  private boolean canDragByTime(long cTime) {
    return cTime - lastDragTime > HALF_A_SECOND;
  }

  /**
   * <i>Implementation of DragSourceListener (Interface)</i>
   * 
   * @param e DragSourceDropEvent
   */
  @Override
  public void dragDropEnd(DragSourceDropEvent e) {
    if (e.getDropSuccess()) {
      this.clearSelection();
    }
  }

  /**
   * Appends the module actions to the context menu.
   * 
   * @param myPopupMenu ISPopupMenu
   */
  @Override
  protected void appendOtherActionsToContextMenu(ISPopupMenu myPopupMenu) {
    myPopupMenu.addSeparator();

    ModuleTreeNode moduleTreeNode = getSelectedNode();
    // With a module selected, the put entry gets the draw panel's display state as its flag;
    // without one it is added with false.
    if (moduleTreeNode != null && moduleTreeNode.getModuleData() != null) {
      myPopupMenu.addCommandMenuItem(this, COMMAND_PUT_MODULE_TO_WORKFLOW,
          BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay());
    } else {
      myPopupMenu.addCommandMenuItem(this, COMMAND_PUT_MODULE_TO_WORKFLOW, false);
    }
    // The edit and properties entries are added whether or not a node is selected.
    myPopupMenu.addCommandMenuItem(this, "EditModule", getServerModuleEditAction());
    if (moduleTreeNode != null && moduleTreeNode.getModuleData() != null) {
      // The label depends on the current favourite flag, and actionPerformed accepts either label
      // for the same action.
      myPopupMenu.addCommandMenuItem(this,
          moduleTreeNode.getModuleData().isFavourite()?"RemoveFavourite":"AddFavourite",
          getFavouritesAction(moduleTreeNode));
    }
    myPopupMenu.addCommandMenuItem(this, "ShowProperties", getShowTechnicalModuleSettingsAction());

    // getWorkflowMenu may return null; then neither the separator nor the submenu is added.
    JMenu workflows = BaseModuleTree.getWorkflowMenu(moduleTreeNode);
    if (workflows != null) {
      myPopupMenu.addSeparator();
      myPopupMenu.add(workflows);
    }
  }

  /**
   * Static, and called from actionPerformed for the put command. Nothing happens for a null or
   * non-module node, outside technical workflow edit mode, or when no workflow is shown. Nodes in
   * the "System Connector" plugin group and the "Workflow Starter" plugin skip the
   * canAddModuleToDrawPanel check; every other module must pass it.
   */
  public static void putModuleToWorkflow(ModuleTreeNode selectedNode) {
    if (selectedNode == null || !selectedNode.isModule()) {
      return;
    }
    if (!BasePanel.getWorkflowPanel().isTechnicalWorkflowEdit()) {
      //if technical workflow is not edited, return
      return;
    }
    if (!BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay()) {
      //if no workflow is opened, return
      return;
    }
    if (selectedNode.isPluginGroup("System Connector") || selectedNode.isPlugin("Workflow Starter")
        || BasePanel.getWorkflowPanel().getDrawPanel().canAddModuleToDrawPanel(selectedNode.getModuleData(), true)) {
      BasePanel.getWorkflowPanel().getDrawPanel().putModuleToWorkflow(selectedNode);
    }

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (TRACER.isDebugEnabled()) {
      TRACER.debug("actionPerformed(e=" + e + ")");
    }
    // The cast requires a JMenuItem source; its localized text selects the branch below.
    JMenuItem source = (JMenuItem) e.getSource();
    String sourceText = source.getText();

    ModuleTreeNode selectedNode = getSelectedNode();

    // Each branch matches one localized label, and any text that matches none of them goes to the
    // superclass.
    if (sourceText.equals(BasePanel.getLangString("ShowProperties"))) {
      getShowTechnicalModuleSettingsAction().actionPerformed(e);
    }
    else if (sourceText.equals(BasePanel.getLangString("EditModule"))) {
      getServerModuleEditAction().actionPerformed(e);
    }
    else if (sourceText.equals(BasePanel.getLangString(COMMAND_PUT_MODULE_TO_WORKFLOW))) {
      putModuleToWorkflow(selectedNode);
    }
    else if (sourceText.equals(BasePanel.getLangString("RemoveFavourite")) ||sourceText.equals(BasePanel.getLangString("AddFavourite"))) {
      // getFavouritesAction returns null when the node has no module data, and the click is then
      // ignored.
      AddFavouritesAction<ModuleTreeNode> act = getFavouritesAction(selectedNode);
      if (null != act)
        act.actionPerformed(e);
    }
      else { // super class handles the shared actions
      super.actionPerformed(e);
    }

  }

  /**
   * The single cached instance reads the current selection on every call, so it follows later
   * selection changes; it returns null when nothing is selected.
   */
  private ShowTechnicalModuleSettingsAction getShowTechnicalModuleSettingsAction() {
    if (editSettingsAction == null) {
      editSettingsAction = new ShowTechnicalModuleSettingsAction() {
        @Override
        public ModuleData getSelectedModuleData() {
          if (LocalModulesTreeForDragAndDrop.this.getSelectedNode()==null) {
            return null;
          }
          return LocalModulesTreeForDragAndDrop.this.getSelectedNode().getModuleData();
        }
      };
    }
    return editSettingsAction;
  }

  private ServerModuleEditAction getServerModuleEditAction() {
    if (editAction == null) {
      // Created once with this tree and the flag true, then reused for every edit command.
      this.editAction = new ServerModuleEditAction(this, true);
    }
    return editAction;
  }
  
  /**
   * Builds a new menu with the same entries as appendOtherActionsToContextMenu, but without the
   * leading separator or null checks. It reads the selected node's module data directly, so a
   * module node with data must be selected before calling.
   */
  ISPopupMenu getMyPopupMenu() {
    ModuleTreeNode moduleTreeNode = getSelectedNode();

    ISPopupMenu  myPopupMenu = new ISPopupMenu();
    myPopupMenu.addCommandMenuItem(this, COMMAND_PUT_MODULE_TO_WORKFLOW,
        BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay());
    
    myPopupMenu.addCommandMenuItem(this, "EditModule", getServerModuleEditAction());
    myPopupMenu.addCommandMenuItem(this,
        moduleTreeNode.getModuleData().isFavourite()?"RemoveFavourite":"AddFavourite",
        getFavouritesAction(moduleTreeNode));
    myPopupMenu.addCommandMenuItem(this, "ShowProperties", getShowTechnicalModuleSettingsAction());
    
    JMenu workflows = BaseModuleTree.getWorkflowMenu(moduleTreeNode);
    if (workflows != null) {
      myPopupMenu.addSeparator();
      myPopupMenu.add(workflows);
    }
    
    return myPopupMenu;
  }
  
  /**
   * Builds a new action on each call and captures the given node, so getModuleTreeNodes returns a
   * one-element list of that node rather than the current selection. The node must not be null.
   */
  private AddFavouritesAction<ModuleTreeNode> getFavouritesAction(ModuleTreeNode moduleTreeNode) {
    ModuleData moduleData = moduleTreeNode.getModuleData();
    if (moduleData != null) {
      this.favouriteAction = new LocalModuleAddFavouriteAction(this, moduleData.isFavourite()) {
        @Override
        public List<ModuleTreeNode> getModuleTreeNodes() {
          List<ModuleTreeNode> nodeList = new ArrayList<ModuleTreeNode>();
          nodeList.add(moduleTreeNode);
          return nodeList;
        }
      };
      return favouriteAction;
    } else {
      return null;
    }
  }
  
  @Override
  public String getComponentName() {
    return "LocalModulesTreeForDragAndDrop";
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    if (evt != null) {
      String propertyName = evt.getPropertyName();
      if (StringUtil.isSet(propertyName)
          && propertyName.startsWith("Designer.")) {
        // Labels are resized first, then the tree state is saved, the model reloaded and the state
        // restored, so expanded rows and the selection survive the reload.
        if (propertyName.equals(SystemUserOptions.DefaultFontSize.getName())) {
          ObservationManager.notifySync(ModuleTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
          TreeState state = TreeUIUtil.saveTreeState(this);
          getTreeModel().reload();
          TreeUIUtil.restoreTreeState(this, state);
        }
      }
    }
  }

}
