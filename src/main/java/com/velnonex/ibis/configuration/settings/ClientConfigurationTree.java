/*
 * Read-only tree of client configuration categories: it installs its own model and cell renderer,
 * expands all nodes once built, and returns null for its append, delete and edit actions. A shared
 * action property opens the remote system selection dialog when performed.
 */
package com.velnonex.ibis.configuration.settings;

import com.velnonex.ibis.configuration.compare.RemoteSystemSelectionDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.property.type.ActionProperty;

/**
 * Tree showing the client configuration node elements.
 */
public class ClientConfigurationTree extends AbstractBaseTree<ClientConfigurationTreeNode> {

    /**
     * Action property that opens the remote system selection dialog.
     */
    public static final ActionProperty ManageRemoteConnectionsProperty = new ActionProperty(
        "ClientConfiguration.Manage.Remote.System",
        "remote.system.chooseDialog.title",
        "") {
        // A new dialog is created on each invocation, owned by BasePanel.myIBISConfigurationSuite
        // and placed relative to that owner before it is shown.
        @Override
        public void actionPerformed() {
            RemoteSystemSelectionDialog dialog = new RemoteSystemSelectionDialog(BasePanel.myIBISConfigurationSuite);
            dialog.setLocationRelativeToOwner();
            dialog.setVisible(true);
        }
    };

    /**
     * Sets up the tree model and cell renderer for the client configuration tree, then expands all nodes.
     */
    public ClientConfigurationTree() {
        super(false, false, false, false);
        setTreeModel(new ClientConfigurationTreeModel());
        setCellRenderer(new ClientConfigurationTreeCellRenderer());
        // Runs after setTreeModel, so it expands the nodes of the configuration model just
        // installed.
        expandAll();
    }

    /**
     * Returning null here and in the two overrides below gives this tree no append, delete or edit
     * action of its own.
     */
    @Override
    public AppendTreeNodeAction<ClientConfigurationTreeNode> getAppendNodeAction() {
        return null;
    }

    @Override
    public DeleteTreeNodesAction<ClientConfigurationTreeNode> getDeleteSelectedNodesAction() {
        return null;
    }

    @Override
    public EditTreeNodeAction<ClientConfigurationTreeNode> getEditSelectedNodeAction() {
        return null;
    }

    @Override
    public String getComponentName() {
        return "Configuration";
    }
}
