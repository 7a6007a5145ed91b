/*
 * Edits the plugin or plugin group selected in the plugin tree. A group is renamed on the server
 * through modifyObject with the plugin_group type. A plugin is changed in a dialog: a changed name
 * is renamed on the server first, and then the full entry, stamped with the current user and date,
 * is written as plugin XML into the user's workspace directory and uploaded as plugin.xml. Either
 * way the tree is flagged changed and refreshed, and if nothing is left selected, the item is
 * selected by its new name. Default groups, protected plugins, admin tool plugins and plugins with
 * a registered server class cannot be edited.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.admin.PluginTreeNode;
import com.velnonex.ibis.configuration.admin.dialogs.PluginEditDialog;
import com.velnonex.ibis.configuration.admin.dialogs.PluginGroupRenameDialog;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.TreeState;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.VelnonexPlugins;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.formatter.TimestampValidatorUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.Date;

/** 
 * The Class EditPluginOrGroupAction.
 */
public abstract class EditPluginOrGroupAction extends
		EditTreeNodeAction<PluginTreeNode> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(EditPluginOrGroupAction.class);

	public EditPluginOrGroupAction() {
		super(BasePanel.getLangString("EditPlugin"));
	}

	@Override
	public boolean canPerform() {
		if (super.canPerform()) {
            // No selection count is checked here, unlike the delete action; the selected node is
            // used directly after the inherited check.
            PluginTreeNode selectedNode = getPluginTree().getSelectedNode();

            if (selectedNode.isRoot()) {
                return false;
            }
            if (selectedNode.isPluginGroup()) {
                return !IBISPluginEngine.isDefaultPluginGroup(selectedNode.getPluginGroup());
            }
            if (selectedNode.isPlugin()) {
                final VelnonexPlugins velnonexPlugins = new VelnonexPlugins();
                // Stricter than deletion: protected plugins are excluded too, besides admin tool
                // group plugins and those whose server class VelnonexPlugins reports as
                // registered.
                return !IBISPluginEngine.isProtectedPlugin(selectedNode.getPluginName()) && !IBISPluginEngine.isAdminToolGroup(selectedNode.getPluginGroup()) && !velnonexPlugins.isServerClassRegister(selectedNode.getPluginData().getServerJavaClass());
            }
		}
		return false;
	}

	@Override
	public void editNode(PluginTreeNode nodeToEdit) throws VelnonexException {
		I_IBISClientInterface client = IBISClient.getInstance();
        // Without a client connection no dialog opens and nothing changes.
        if (client == null) {
            return;
        }
        
        // Any node that is not a group is handled as a plugin; canPerform already excludes the
        // root.
        if (nodeToEdit.isPluginGroup()) {
            editPluginGroup(nodeToEdit, client);
        } else {
            editPlugin(nodeToEdit, client);
        }
	}

	
	private void editPlugin(PluginTreeNode nodeToEdit,
			I_IBISClientInterface client) throws VelnonexException {

		PluginEditDialog dialog = new PluginEditDialog(getBaseTree(), getPluginTree(), nodeToEdit.getPluginData());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
		
		if (dialog.isCanceled()) {
			return;
		}

		String newPluginName = dialog.getPluginName();
		String newPluginGroup = dialog.getPluginGroup();
		String newPluginComment = dialog.getPluginComment();
		String newPluginClientClass = dialog.getClientPluginClass();
		String newPluginClientComment = dialog.getClientPluginComment();
		String newPluginClientImage = dialog.getClientPluginImage();
		String newPluginServerClass = dialog.getServerPluginClass();
		String newPluginServerComment = dialog.getServerPluginComment();
		// correct image if necessary
		if (newPluginClientImage.length() == 0) {
			// A blank image is filled in from the client plugin class, as on creation.
			newPluginClientImage = PluginTreeData
					.readImageNameFormClientPlugin(newPluginClientClass);
		}
		
        String oldPluginName = nodeToEdit.getPluginName();
        // Only a changed name triggers the server-side rename, and it runs before the upload; e.g.
        // renaming A to B first sends modifyObject(user, A, plugin, B, empty).
        if (!newPluginName.equals(oldPluginName)) {
          client.modifyObject(CurrentUser.getName(), oldPluginName, "plugin", newPluginName, "");
		}
		
		// create plugin
		Date currentDate = new Date();
		// The entry is rebuilt with a fresh PluginData, so its stored user and date become the
		// current user and now.
		PluginData pluginData = new PluginData(newPluginName, newPluginGroup,
				newPluginServerClass, newPluginServerComment,
				newPluginClientClass, newPluginClientComment, newPluginClientImage,
				newPluginComment, CurrentUser.getName(), TimestampValidatorUtil.getDateFormatted(currentDate));

        // Unlike creation, the XML goes through a file in the user directory, and the upload then
        // reads PluginManager's local plugins file.
        IBISPluginEngine.writePluginsAsXMLFile(WorkSpace.getDirectoryUser().getAbsolutePath(), Collections.singletonList(pluginData));

		try {
            // upload XML syntax file to server
            FileInputStream inStream = new FileInputStream(PluginManager.getLocalPluginsFile());
            client.uploadFileUncompressed(
            		CurrentUser.getName(), "plugin.xml",
                    "plugin", inStream);
			
            getPluginTree().setTreeDataChanged();
            getPluginTree().refresh();
            if (getPluginTree().getSelectedNodeCount() == 0) {
                getPluginTree().showPluginNode(newPluginName, newPluginGroup);
        	}
			
		} catch ( FileNotFoundException e ) {
            // A missing local plugins file is logged and rethrown as IError, and the tree is not
            // refreshed in that case.
            Tracer.error("editPlugin()", e);
            throw new VelnonexException("IError", e);
        }
	}

	@Override
	public void reloadTreeModelAndRestoreTreeState(TreeState state, PluginTreeNode nodeToEdit) {
	}

	private void editPluginGroup(PluginTreeNode nodeToEdit,
			I_IBISClientInterface client) throws VelnonexException {

		PluginGroupRenameDialog dialog = new PluginGroupRenameDialog(getBaseTree(), getPluginTree(), nodeToEdit.getPluginGroup());
		dialog.pack();
		dialog.pack();
		dialog.setLocationRelativeToOwner();
        dialog.setVisible(true);
		
		if (dialog.isCanceled()) {
			return;
		}

		// The old group name is taken from the dialog, not from the node.
		String oldPluginGroupName = dialog.getOldPluginGroupName();
		String newPluginGroupName = dialog.getNewPluginGroupName();
		
      // Only the rename is sent; no plugin XML is written or uploaded for a group.
      client.modifyObject(CurrentUser.getName(), oldPluginGroupName, "plugin_group", newPluginGroupName, "");

	  getPluginTree().setTreeDataChanged();
	  getPluginTree().refresh();
	  // The group is selected by its new name only when the refresh left no node selected.
	  if (getPluginTree().getSelectedNodeCount() == 0) {
          getPluginTree().showPluginGroupNode(newPluginGroupName);
	  }
	}

	@Override
	public AbstractBaseTree<PluginTreeNode> getBaseTree() {
		return getPluginTree();
	}

	public abstract PluginTreeData getPluginTree();


}
