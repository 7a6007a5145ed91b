/*
 * Unregisters either one plugin or every plugin of a group, as selected in the plugin tree.
 * canPerform admits a single non-root node, excluding default groups, admin tool group plugins,
 * and plugins for which VelnonexPlugins.isServerClassRegister is true. Before the node is removed,
 * beforeDeletion writes the affected PluginData as plugin XML into the user's workspace directory
 * and uploads it with the delete_plugin type, then flags the tree changed. After deletion the tree
 * is refreshed, and showTreeNode is called if nothing is left selected.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.PluginTreeData;
import com.velnonex.ibis.configuration.admin.PluginTreeNode;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.PluginManager;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.plugins.VelnonexPlugins;
import com.velnonex.ibis.server.IBISPluginEngine;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class DeletePluginOrGroupAction extends
		DeleteTreeNodesAction<PluginTreeNode> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	private static final IBISTracer Tracer = IBISTracer
			.getTracer(DeletePluginOrGroupAction.class);

	public DeletePluginOrGroupAction() {
		super(BasePanel.getLangString("DeletePlugin"));
	}

	@Override
	public String getDeleteQuestion() {
		// Reads the tree's selected node; canPerform requires exactly one, so the message names
		// either that plugin or that group.
		PluginTreeNode selectedNode = getPluginTree().getSelectedNode();
		if (selectedNode.isPlugin()) {
		    return getLangString("RemovePlugin", new String[]{selectedNode.getPluginName()});
		}
		return getLangString("RemovePluginGroup", new String[]{selectedNode.getPluginGroup()});
	}

    @Override
	public boolean canPerform() {
        if(super.canPerform() && getBaseTree().getSelectedNodeCount() == 1) {
	        PluginTreeNode selectedNode = getBaseTree().getSelectedNode();
	
	        if (selectedNode.isRoot()) {
	            return false;
	        }
	        if (selectedNode.isPluginGroup()) {
	            // Default groups cannot be deleted; any other group qualifies whatever it
	            // contains.
	            return !IBISPluginEngine.isDefaultPluginGroup(selectedNode.getPluginGroup());
	        }
	        if (selectedNode.isPlugin()) {
	            final VelnonexPlugins velnonexPlugins = new VelnonexPlugins();
	            // A new VelnonexPlugins is built on each check to test the plugin's server class;
	            // such plugins, and those in the admin tool group, are not deletable.
	            return !IBISPluginEngine.isAdminToolGroup(selectedNode.getPluginGroup()) && !velnonexPlugins.isServerClassRegister(selectedNode.getPluginData().getServerJavaClass());
	        }
        }
        // Reached with zero or several selected nodes, and for a node that is none of root, group
        // or plugin.
        return false;
	}

	@Override
	public void beforeDeletion(List<PluginTreeNode> selectedNodes) throws VelnonexException {

		final I_IBISClientInterface client = IBISClient.getInstance();
        if (client == null) {
            return;
        }

    	// Uses the tree's selected node rather than the selectedNodes argument, so only one node
    	// is handled per call.
    	PluginTreeNode selectedNode = getPluginTree().getSelectedNode();
        try {
        	List<PluginData> pluginDataList = null;
        	if ( selectedNode.isPlugin() ) {
        		pluginDataList = Collections.singletonList(selectedNode.getPluginData());
        	} else if ( selectedNode.isPluginGroup() ) {
        		// For a group, every registered plugin whose group name matches is gathered from
        		// PluginManager; an empty group gives an empty list that is still written and
        		// uploaded.
        		pluginDataList = getPluginsForGroup(selectedNode.getPluginGroup());
        	} else {
        		pluginDataList = Collections.emptyList();
        	}

            // write to target file
            IBISPluginEngine.writePluginsAsXMLFile(WorkSpace.getDirectoryUser().getAbsolutePath(), pluginDataList);

            // upload XML syntax file to server
            try (FileInputStream inStream = new FileInputStream(PluginManager.getLocalPluginsFile())) {

                        client.uploadFileUncompressed(
                                CurrentUser.getName(), "plugin.xml",
                                "delete_plugin", inStream);
            }
         	getPluginTree().setTreeDataChanged();
			return;
        } catch (Exception e) {
        	// Any failure in writing or uploading is wrapped as PluginUnregistrationFailed, so
        	// callers see one exception type.
        	throw new VelnonexException("PluginUnregistrationFailed", e);
        }
	}

	@Override
	public void selectNodeAfterDeletion(PluginTreeNode nodeToSelect) {
		super.selectNodeAfterDeletion(nodeToSelect);
		
		getPluginTree().refresh();
	   	// If the refresh left no selection, showTreeNode is called.
	   	if ( getPluginTree().getSelectedNodeCount() == 0 ) {
	   		getPluginTree().showTreeNode();
	   	}
	}
	
	private List<PluginData> getPluginsForGroup(String pluginGroup) {

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getPluginsForGroup(pluginGroup=" + pluginGroup + ")");
		}

		List<PluginData> result = new ArrayList<PluginData>();
		for (PluginData pluginData : PluginManager.getInstance().getPlugins()) {
			// Group names are compared exactly, so the comparison is case-sensitive.
			if ( pluginData.getPluginGroup().equals(pluginGroup) ) {
				result.add(pluginData);
			}
		}
		return result;
	}

	@Override
	public AbstractBaseTree<PluginTreeNode> getBaseTree() {
		return getPluginTree();
	}

	public abstract PluginTreeData getPluginTree();

}
