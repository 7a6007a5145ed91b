/*
 * An abstract toolset action whose perform only shows a confirmation message for adding to
 * favourites; the adding itself is not done in this code. canPerform requires the superclass check
 * plus either at least one selected node in the subclass's tree or a module tree node whose
 * version is "head", case-insensitively. The module tree node is state held between calls, written
 * by setTreenode and read by canPerform.
 */
package com.velnonex.ibis.configuration.ui.tree.actions;

import com.velnonex.ibis.configuration.module.ModuleTreeNode;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Allows to add the selected elements as favourites
 * 
 */
public abstract class AddFavouritesAction<T extends DefaultMutableTreeNode> extends AbstractToolsetAction {

    public AddFavouritesAction() {
        this(BasePanel.getLangString("AddFavourite"));
    }

    public AddFavouritesAction(String name) {
        super(name);
    }

    /**
     * Stays null until setTreenode is called.
     */
    private ModuleTreeNode treenode = null;

    @Override
    public void perform(ActionEvent event) throws VelnonexException {
        IBISMessage.getInstance().showInformationOrNotAgain(
                BasePanel.getWorkflowPanel(), null, null,
                BasePanel.getLangString("AddToFavourite.done"), //$NON-NLS-1$
                "HideInformationDialog" + ".TestResults.AddToFavourite" + ".Done" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        );
    }

    @Override
    public boolean canPerform() {
        // The version check runs only when nothing is selected, and it dereferences the tree node,
        // so a non-null node must already be set by then.
        if (super.canPerform())
            return getBaseTree().getSelectedNodeCount() > 0 || getTreenode().getModuleData().getVersion().equalsIgnoreCase("head"); //$NON-NLS-1$

        return false;
    }

    public ModuleTreeNode getTreenode() {
        return treenode;
    }

    public void setTreenode(ModuleTreeNode treenode) {
        this.treenode = treenode;
    }

    public abstract AbstractBaseTree<T> getBaseTree();

}
