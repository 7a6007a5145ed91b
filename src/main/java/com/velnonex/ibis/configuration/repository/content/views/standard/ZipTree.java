/*
 * Swing tree that shows ZipEntryTreeNode items from a ZipTreeModel whose root is labelled "Zip".
 * It supplies no append, delete or edit actions, and resetRootNode puts in a fresh root to clear
 * whatever the tree showed.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;

public class ZipTree extends AbstractBaseTree<ZipEntryTreeNode>{

    
    public ZipTree() {
    	super(false,
    	        false,
    	        false,
    	        false);
    	ZipTreeModel zipTreeModel = new ZipTreeModel();
    	setTreeModel(zipTreeModel);
    }

	/**
	 * Returning null from this and the next two overrides means the tree supplies no action for
	 * adding, deleting or editing nodes.
	 */
	@Override
	public AppendTreeNodeAction getAppendNodeAction() {
		return null;
	}

	@Override
	public DeleteTreeNodesAction getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction getEditSelectedNodeAction() {
		return null;
	}
	
	/**
	 * Swaps in a new root with the same "Zip" label the model starts with, so all earlier child
	 * nodes drop out of the tree.
	 */
	public void resetRootNode(){
		ZipEntryTreeNode zipRootNode = new ZipEntryTreeNode("Zip");
		getTreeModel().setRoot(zipRootNode);
	}
	
}
