/*
 * Tree model for ZipTree that starts with a single "Zip" root node and reports ZipEntryTreeNode to
 * the base model as its node type.
 */
package com.velnonex.ibis.configuration.repository.content.views.standard;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class ZipTreeModel extends AbstractBaseTreeModel<ZipEntryTreeNode>{
	
    public ZipTreeModel() {
        super(new ZipEntryTreeNode("Zip"));
        
    }
    

    @Override
    protected Class<ZipEntryTreeNode> getNodeClass() {
    	return ZipEntryTreeNode.class;
    }

}
