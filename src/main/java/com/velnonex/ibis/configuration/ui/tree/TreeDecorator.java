/*
 * Wraps an AbstractBaseTree in the shared decorator and hands the tree's own actions, adapters and
 * search components to it. Each toolbar hook adds a separator and buttons for its group only when
 * the tree offers matching actions; the swap variable group stays empty. init wires a selection
 * listener that refreshes which actions are enabled and shows the selection count, then fires it
 * once so the starting state is shown. Enabling or disabling the decorated component re-registers
 * key bindings or stops editing.
 */
package com.velnonex.ibis.configuration.ui.tree;

import com.velnonex.ibis.configuration.module.LocalModuleTree;
import com.velnonex.ibis.configuration.module.ServerModuleTree;
import com.velnonex.ibis.configuration.ui.AbstractDecorator;
import com.velnonex.ibis.configuration.ui.AbstractSearchAction;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.components.IBISJToolBar;
import com.velnonex.ibis.configuration.ui.factories.ScrollPaneFactory;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CopyTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.CutTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeLevelDownAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeLevelUpAction;
import com.velnonex.ibis.configuration.ui.tree.actions.MoveNodeUpAction;
import com.velnonex.ibis.configuration.ui.tree.actions.PasteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A decorator class for the tree ui components - such as dnd operations
 * or changing the model. The decorated component provides methods to find
 * the actual decorated components.
 *
 *
 */
public class TreeDecorator extends AbstractDecorator<AbstractBaseTree<?>> {

    /**
     * Creates a new decorator around the tree.
     * All elements to be changed are implemented with
     * generic types from the generic ScrollPaneFactory, so this
     * constructor makes sure the methods from the abstract super class
     * are used.
     *
     * @param tree the tree to be decorated
     */
    public TreeDecorator(AbstractBaseTree<?> tree) {
        super(tree);
        // init runs after the superclass constructor, because it needs getTree() to return the
        // decorated tree.
        init();
    }

    /**
     * Creates a new decorator around the tree.
     * All elements to be changed are implemented with
     * generic types from the generic ScrollPaneFactory, so this
     * constructor makes sure the methods from the abstract super class
     * are used.
     *
     * @param tree the tree to be decorated
     */
    public TreeDecorator(AbstractBaseTree<?> tree, int maxRows) {
        // Same as the constructor above, but also passes maxRows on to the superclass.
        super(tree, maxRows);
        init();
    }

    private void init() {
        // On each selection change, the tree recomputes which actions are enabled and the number
        // of selected nodes is shown.
        TreeSelectionListener treeSelectionListener = (TreeSelectionEvent event) -> {
            getTree().setTreeActionsEnabled();
            showSelectedElementsInfo(getTree().getSelectedNodeCount());
        };
        getTree().addTreeSelectionListener(treeSelectionListener);
        // Only applies when this tree is a server or local module tree and the module editor
        // panel's tree of that kind has a module node selected; in that case the panel is flagged
        // as having a module selected.
        if (isServerModuleTreeNodeSelected() || isLocalModuleTreeNodeSelected()) {
            enableMenuAndToolbarActions();
        }
        // The listener is called directly with an event carrying no paths. Its body ignores the
        // event, so this applies the current selection state right away at construction.
        treeSelectionListener.valueChanged(new TreeSelectionEvent(getTree(), null, false, null, null));
    }

    private boolean isServerModuleTreeNodeSelected() {
        // The null check on the selected node comes before isModule, so an empty selection yields
        // false instead of calling isModule on null.
        return getTree() instanceof ServerModuleTree && BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode() != null
                && BasePanel.getModuleEditorPanel().getServerModuleTree().getSelectedNode().isModule();
    }

    private boolean isLocalModuleTreeNodeSelected() {
        return getTree() instanceof LocalModuleTree && BasePanel.getModuleEditorPanel().getLocalModuleTree().getSelectedNode() != null
                && BasePanel.getModuleEditorPanel().getLocalModuleTree().getSelectedNode().isModule();
    }

    private void enableMenuAndToolbarActions(){
        BasePanel.getModuleEditorPanel().setIsModuleSelected(true);
    }

    /**
     * @return the scrollpane used by this decorator
     */
    @Override
    public JScrollPane createScrollPane(AbstractBaseTree<?> tree, int scrollpaneHeight) {
        return ScrollPaneFactory.createScrollPane(tree, scrollpaneHeight);
    }

    @Override
    protected boolean isCopyPasteEnabled() {
        return getTree().isCopyPasteEnabled();
    }

    @Override
    protected boolean isSwapVariableMapEntryEnabled() {
        return false;
    }

    @Override
    protected boolean isMovementEnabled() {
        // The movement group counts as enabled if either sibling movement or level movement is
        // allowed.
        return getTree().isNodeMovementEnabled() || getTree().isNodeLevelMovementEnabled();
    }

    @Override
    protected void addDeleteActionToToolBar(IBISJToolBar toolBar) {
        DeleteTreeNodesAction<?> deleteAction = getTree().getDeleteSelectedNodesAction();
        // Without a delete action, neither the separator nor the button is added.
        if (deleteAction != null) {
            addToolBarSeparator(toolBar);
            toolBar.addOrNotActionButton(deleteAction, "DeleteNode");
        }
    }

    @Override
    protected void addMoveUpDownActionToToolBar(IBISJToolBar toolBar) {
        // add actions
        MoveNodeUpAction<?> moveUpAction = getTree().getMoveNodeUpAction();
        MoveNodeDownAction<?> moveDownAction = getTree().getMoveNodeDownAction();

        MoveNodeLevelUpAction<?> moveLevelUpAction = getTree().getMoveNodeLevelUpAction();
        MoveNodeLevelDownAction<?> moveLevelDownAction = getTree().getMoveNodeLevelDownAction();
        // The separator goes in only if some enabled kind of movement has at least one action; the
        // buttons below are added per enabled kind, independently of this test.
        if (canAddNodeMovementActions(moveUpAction, moveDownAction, moveLevelUpAction, moveLevelDownAction)) {
            addToolBarSeparator(toolBar);
        }
        if (getTree().isNodeMovementEnabled()) {
            toolBar.addOrNotActionButton(moveUpAction, "MoveNodeUp");
            toolBar.addOrNotActionButton(moveDownAction, "MoveNodeDown");
        }
        if (getTree().isNodeLevelMovementEnabled()) {
            toolBar.addOrNotActionButton(moveLevelUpAction, "MoveNodeLevelUp");
            toolBar.addOrNotActionButton(moveLevelDownAction, "MoveNodeLevelDown");
        }
    }

    private boolean canAddNodeMovementActions(
            MoveNodeUpAction<?> moveUpAction,
            MoveNodeDownAction<?> moveDownAction,
            MoveNodeLevelUpAction<?> moveLevelUpAction,
            MoveNodeLevelDownAction<?> moveLevelDownAction) {
        // Example: sibling movement enabled with only moveDownAction set, and level movement
        // disabled, gives true; both kinds disabled gives false, whatever actions exist.
        return (getTree().isNodeMovementEnabled() && (moveUpAction != null || moveDownAction != null))
                || (getTree().isNodeLevelMovementEnabled() && (moveLevelUpAction != null || moveLevelDownAction != null));
    }

    @Override
    protected void addCopyPasteActionToToolBar(IBISJToolBar toolBar) {
        // add copy action
        final CopyTreeNodesAction<?> copyAction = getTree().getCopyAction();
        final PasteTreeNodesAction<?> pasteAction = getTree().getPasteAction();
        final CutTreeNodesAction<?> cutAction = getTree().getCutAction();
        // A single separator precedes the copy, paste and cut group when at least one of the three
        // actions exists.
        if (copyAction != null || pasteAction != null || cutAction != null) {
            addToolBarSeparator(toolBar);
        }
        // All three actions are passed on, nulls included, with addOrNotActionButton receiving
        // each one.
        toolBar.addOrNotActionButton(copyAction, "CopyNode");
        toolBar.addOrNotActionButton(pasteAction ,"PasteNode");
        toolBar.addOrNotActionButton(cutAction, "CutAction");
    }

    @Override
    protected void addSwapVariableActionToToolBar(IBISJToolBar toolBar) {
        // do nothing
    }

    @Override
    protected void addAppendEditActionToToolBar(IBISJToolBar toolBar) {
        final AppendTreeNodeAction<?> appendAction = getTree().getAppendNodeAction();
        final EditTreeNodeAction<?> editAction = getTree().getEditSelectedNodeAction();
        // A separator is added only when an append or edit action exists.
        if (appendAction != null || editAction != null) {
            addToolBarSeparator(toolBar);
        }
        toolBar.addOrNotActionButton(appendAction, "AppendNode");
        toolBar.addOrNotActionButton(editAction, "EditNode");
    }

    @Override
    public void setDecoratedComponentEnabled(boolean enabled) {
        super.setDecoratedComponentEnabled(enabled);
        // Key bindings are removed on every call and registered again only when enabling, after
        // which the tree re-evaluates its actions.
        getTree().deregisterKeyBindings();
        if (enabled) {
            getTree().registerKeyBindings();
            getTree().setTreeActionsEnabled();
        } else {
            // Disabling also ends any node edit in progress.
            getTree().stopEditing();
        }
    }

    public AbstractBaseTree<?> getTree() {
        // Every other method here reaches the tree through this accessor.
        return getDecoratorComponent();
    }

    @Override
    public MouseAdapter getMouseAdapter() {
        return getTree().getMouseAdapter();
    }

    @Override
    public KeyAdapter getKeyAdapter() {
        return getTree().getKeyAdapter();
    }

    @Override
    public String getComponentName() {
        return "TreeDecorator";
    }

    @Override
    protected IBISJTextField getSearchTextField() {
        return getTree().getSearchTextField();
    }

    @Override
    protected AbstractSearchAction getSearchAction() {
        return getTree().getSearchNodesAction();
    }

}
