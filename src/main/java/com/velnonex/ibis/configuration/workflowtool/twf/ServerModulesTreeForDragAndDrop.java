/*
 * Shows a Swing tree of server modules. A module can be dragged into the displayed technical
 * workflow or placed there with a context-menu command. The constructor sets single selection and
 * registers this tree as the listener for drag gestures. It also adds a quick-find keyboard
 * action, right-click selection, lazy child loading on expand, five module-change observation
 * topics and workspace property changes. dragGestureRecognized and putModuleToWorkflow both return
 * early unless the workflow panel is in technical-workflow edit mode and a workflow is displayed.
 * actionPerformed picks a menu command by comparing the item's text with localized labels and
 * passes anything unmatched to BaseModuleTree.
 */
package com.velnonex.ibis.configuration.workflowtool.twf;

import com.velnonex.ibis.configuration.module.BaseModuleTree;
import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.module.ModuleTreeNodeRenderer;
import com.velnonex.ibis.configuration.module.PluginTreeNode;
import com.velnonex.ibis.configuration.module.ServerModuleTreeNode;
import com.velnonex.ibis.configuration.module.actions.ServerModuleAddFavouriteAction;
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
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ServerModulesTreeForDragAndDrop extends BaseModuleTree implements TreeWillExpandListener,
        PropertyChangeListener {
    
    private static final IBISTracer Tracer = IBISTracer.getTracer(ServerModulesTreeForDragAndDrop.class);
    
    private static final String COMMAND_PUT_MODULE_TO_WORKFLOW = "PutModuleToWorkflow";
    private static final int HALF_A_SECOND = 500;
    /**
     * Time of the last attempt to drag a protected module, used to limit its information message.
     * Attempts at 0, 300 and 900 ms after a first one show the message at the first and at 900 ms
     * only, because the gap must be over 500 ms and the timestamp moves on every attempt.
     */
    private long myLastDragTime = 0;
    /**
     * Caches the ServerModuleEditAction made by getServerModuleEditAction, while editAction caches
     * the ShowTechnicalModuleSettingsAction.
     */
    private ServerModuleEditAction showSettingsAction;
    private ShowTechnicalModuleSettingsAction editAction;
    private ServerModuleAddFavouriteAction favouriteAction;

        public ServerModulesTreeForDragAndDrop(String treeName) {
            Tracer.debug("ServerModulesTreeForDragAndDrop(treeName=" + treeName + ")");
            // In JTree a row height of zero or less makes the renderer size each row, so rows
            // follow the font-size changes handled in propertyChange.
            setRowHeight(0);
            WorkSpace.addPropertyChangeListener(this);
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    
                DragSource dragSource = DragSource.getDefaultDragSource();       
                // The recognizer accepts only move gestures, while startDrag shows the copy-drop
                // cursor.
                dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
        
                TreeQuickFindAction treeQuickFindAction = new TreeQuickFindAction();
                treeQuickFindAction.registerKeyBoardEvents(this);
                
                addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // On a right-click the row under the pointer is selected, so the popup
                        // menu acts on that row. A click on empty space clears the selection. On a
                        // row that is already selected, only the anchor and lead are moved to it.
                        if (SwingUtilities.isRightMouseButton(e)) {
                            TreePath path = getPathForLocation(e.getX(), e.getY());
                            if (path == null) {
                                clearSelection();
                                return;
                            } else if (!isPathSelected(path)) {
                                setSelectionPath(path);
                            } else {
                                setAnchorSelectionPath(path);
                                setLeadSelectionPath(path);
                            }
                        }
                    }
               });
                
                addTreeWillExpandListener(this);
                // Subscribes this tree to the add, update, delete, rename and move module topics.
                ObservationManager.register("MODULE_ADDED", this);
                ObservationManager.register("MODULE_UPDATED", this);
                ObservationManager.register("SERVER_MODULE_DELETED", this);
                ObservationManager.register("SERVER_MODULE_RENAMED", this);
                ObservationManager.register("SERVER_MODULE_MOVED", this);
        }

            @Override
            public void dragGestureRecognized(final DragGestureEvent event){
        
                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("dragGestureRecognized(event=" + event + ")");
                }
        
                // InvalidDnDOperationException from AWT, for example when a drag is already
                // running, ends the gesture silently.
                try {
        
                    // The drag uses the selected node rather than testing the pointer position.
                    // The right-click handler and single selection keep the two in line.
                    final ModuleTreeNode draggedModuleTreeNode = getSelectedNode();
                    if (draggedModuleTreeNode == null) {
                        return;
                    }
        
                    if (!BasePanel.getWorkflowPanel().isTechnicalWorkflowEdit()) {
                        return;
                    }
        
                    if (!BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay()) {
                        return;
                    }
        
                    // A protected module is refused with a message, subject to the time limit. A
                    // node that is not a module starts a drag only if it is a PluginTreeNode, and
                    // any other node is ignored.
                    if (draggedModuleTreeNode.isModule()) {
                        if (draggedModuleTreeNode.getModuleData().isProtected()) {
                            final long cTime = System.currentTimeMillis();
                            if (canDragByTime(cTime)) {
                                IBISMessage.getInstance().showInformation(
                                                BasePanel.getLangString("RuntimeLicense.ProtectedModule.NoUseInWorkflow"));
                            }
                            myLastDragTime = cTime;
                            return;
                        }
                    } else if (!(draggedModuleTreeNode instanceof PluginTreeNode)) {
                        return;
                    }
        
                    // The node travels wrapped in ModuleTreeNodeTransferable. This tree is the
                    // drag source listener, so dragDropEnd is called when the drop finishes.
                    event.startDrag(DragSource.DefaultCopyDrop, new ModuleTreeNodeTransferable(draggedModuleTreeNode), this);
                }
                catch (InvalidDnDOperationException e) {
                    // ignore
                }
            }
    
        private boolean canDragByTime(long cTime) {
            return cTime - myLastDragTime > HALF_A_SECOND;
        }
    
        @Override
        public void dragDropEnd(DragSourceDropEvent e) {
            // The selection is cleared only after a successful drop, so a cancelled drag leaves
            // the node selected.
            if (e.getDropSuccess()) {
                clearSelection();
            }
        }
    
        /**
         * Used by the context-menu command and takes only module nodes. The plugin group "System
         * Connector" and the plugin "Workflow Starter" skip the canAddModuleToDrawPanel check, and
         * every other module must pass it before the draw panel places it.
         */
        public static void putModuleToWorkflow(ModuleTreeNode selectedNode) {
            if (selectedNode != null && selectedNode.isModule()) {
                if (!BasePanel.getWorkflowPanel().isTechnicalWorkflowEdit()) {
                    return;
                }
                if (!BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay()) {
                    return;
                }
                    if (!(selectedNode.isPluginGroup("System Connector")
                            || selectedNode.isPlugin("Workflow Starter")) 
                            && !BasePanel.getWorkflowPanel().getDrawPanel().canAddModuleToDrawPanel(selectedNode.getModuleData(), true)) {
                        return;
                    }
                    BasePanel.getWorkflowPanel().getDrawPanel().putModuleToWorkflow(selectedNode);
            }
        }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (Tracer.isDebugEnabled()) {
            Tracer.debug("actionPerformed(e=" + e + ")");
        }

        
        // The cast assumes every event comes from a menu item. The command is matched on display
        // text, so if two labels localize to the same text, the first branch wins.
        JMenuItem source = (JMenuItem) e.getSource();
        
        String sourceText = source.getText();
        
        ModuleTreeNode selectedNode = getSelectedNode();
        
        if (sourceText.equals(BasePanel.getLangString("ShowProperties"))) {
            
            getShowTechnicalModuleSettingsAction().actionPerformed(e);
            
        } else if (sourceText.equals(BasePanel.getLangString("EditModule"))) {
            
            getServerModuleEditAction().actionPerformed(e);
            
        } else if (sourceText.equals(BasePanel.getLangString(COMMAND_PUT_MODULE_TO_WORKFLOW))) {
            
            putModuleToWorkflow(selectedNode);
            
        } else if (sourceText.equals(BasePanel.getLangString("RemoveFavourite")) 
                   || sourceText.equals(BasePanel.getLangString("AddFavourite"))) {
            
            
            // Add and Remove share one path, because the action's mode comes from the module's
            // current favourite flag.
            AddFavouritesAction<ModuleTreeNode> addFavouritesAction = getFavouritesAction(selectedNode);
            
            if (null != addFavouritesAction) {
                addFavouritesAction.actionPerformed(e);
            }            
            
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * Created once and then reused for every menu build and command.
     */
    private ServerModuleEditAction getServerModuleEditAction() {
        
        if (showSettingsAction == null) {
            
            showSettingsAction = new ServerModuleEditAction(this, true);
        }
        return showSettingsAction;
    }
    
    
    private ShowTechnicalModuleSettingsAction getShowTechnicalModuleSettingsAction() {
        
        if (editAction == null) {
            
            // The anonymous subclass reads the tree's selection each time it runs, so one cached
            // instance follows later selections. It returns null when nothing is selected.
            editAction = new ShowTechnicalModuleSettingsAction() {

                @Override
                public ModuleData getSelectedModuleData() {
                    
                    if (ServerModulesTreeForDragAndDrop.this.getSelectedNode() == null) {
                        
                        return null;
                    }
                    
                    return ServerModulesTreeForDragAndDrop.this.getSelectedNode().getModuleData();
                }
            };
        }
        return editAction;
    }
    
    @Override
    protected void appendOtherActionsToContextMenu(ISPopupMenu myPopupMenu) {
        myPopupMenu.addSeparator();
        ModuleTreeNode moduleTreeNode = getSelectedNode();
        // allow putting module to workflow,
        if (moduleTreeNode != null && moduleTreeNode.getModuleData() != null) {
            // The command is enabled only when the selected node has module data and a workflow is
            // displayed. The edit-mode check happens later, inside putModuleToWorkflow.
            myPopupMenu.addCommandMenuItem(this, COMMAND_PUT_MODULE_TO_WORKFLOW,
                BasePanel.getWorkflowPanel().getDrawPanel().isWorkflowInDisplay());
        } else {
            myPopupMenu.addCommandMenuItem(this, COMMAND_PUT_MODULE_TO_WORKFLOW, false);
        }
        myPopupMenu.addCommandMenuItem(this, "EditModule", getServerModuleEditAction());
        
        if (moduleTreeNode != null && moduleTreeNode.getModuleData() != null) {
            // The favourites toggle appears only for the "head" version, and its label matches the
            // module's current favourite state.
            if (moduleTreeNode.getModuleData().getVersion().equals("head")) {
                myPopupMenu.addCommandMenuItem(this, moduleTreeNode.getModuleData().isFavourite() 
                        ? "RemoveFavourite" 
                        : "AddFavourite",
                        getFavouritesAction(moduleTreeNode));
            }
        }
        
        myPopupMenu.addCommandMenuItem(this, "ShowProperties",
            getShowTechnicalModuleSettingsAction());
        // The workflows submenu is added after a separator only when getWorkflowMenu returns one
        // for this node.
        final JMenu workflows = BaseModuleTree.getWorkflowMenu(moduleTreeNode);
        if (workflows != null) {
            myPopupMenu.addSeparator();
            myPopupMenu.add(workflows);
        }
    }
    
    /**
     * Builds a new action bound to the given node on every call and overwrites favouriteAction. It
     * returns null when the node has no module data, and callers check for that.
     */
    private AddFavouritesAction<ModuleTreeNode> getFavouritesAction(final ModuleTreeNode moduleTreeNode) {
    
        ModuleData moduleData = moduleTreeNode.getModuleData();
        
        if(moduleData != null) {
            favouriteAction = new ServerModuleAddFavouriteAction(this, 
                  moduleData.isFavourite()) {
    
                    @Override
                    public List<ModuleTreeNode> getModuleTreeNodes() {
                        List<ModuleTreeNode> nodeList = new ArrayList<ModuleTreeNode>();
                        nodeList.add(moduleTreeNode);
                        return nodeList;
                    }
            };
            
            return favouriteAction;
        }
        
        return null;
    }

    @Override
    public void treeWillExpand(final TreeExpansionEvent event)
                    throws ExpandVetoException {

        // Children are loaded on demand, and only for module nodes that are ServerModuleTreeNode.
        // The tree is passed to loadChildren, and other nodes expand with the children they
        // already have.
        ModuleTreeNode nodeToExpand = (ModuleTreeNode) event.getPath()
                        .getLastPathComponent();
        if (nodeToExpand.isModule() && nodeToExpand instanceof ServerModuleTreeNode) {
            ((ServerModuleTreeNode) nodeToExpand).loadChildren(this);
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event)
                    throws ExpandVetoException {
     // do nothing
    }

    @Override
    protected void createInitialTree(ModuleTreeNode rootNode,
                    String userName, String userGroup) {
        // do nothing
    }

    @Override
    public String getComponentName() {
        return "ServerModulesTreeForDragAndDrop";
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only workspace properties whose names start with "Designer." are looked at, and only the
        // default font size causes any work. Renderers are told synchronously so labels take the
        // new size before the model reloads. The tree state is saved before the reload and
        // restored after it.
        if (evt != null) {
            String propertyName = evt.getPropertyName();
            if (StringUtil.isSet(propertyName)
                            && propertyName.startsWith("Designer.")) {
                if (propertyName.equals(SystemUserOptions.DefaultFontSize
                                .getName())) {
                    ObservationManager.notifySync(ModuleTreeNodeRenderer.LABEL_SIZE_CHANGE_EVENT);
                    TreeState state = TreeUIUtil.saveTreeState(this);
                    getTreeModel().reload();
                    TreeUIUtil.restoreTreeState(this, state);
                }
            }
        }
    }
}
