/*
 * Provides a read-only tree of variable types: the append, delete and edit node actions all return
 * null. The model is created once, lazily, from the schema list and the WSDL-message-only flag.
 */
package com.velnonex.ibis.configuration.workflowtool.variable;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.utils.workflow.schema.SchemaWrapper;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class VariableTypeTree extends AbstractBaseTree<DefaultMutableTreeNode> {

	private static final long serialVersionUID = 1L;

	private final List<SchemaWrapper> allSchemas;
	/**
	 * Guards initTreeIfNeeded so the model is built at most once per tree instance.
	 */
	private boolean treeModelInitialized = false;

	/**
	 * Read only when the model is built. Changing it afterwards does not rebuild the tree.
	 */
	private boolean onlyShowWSDLMessageSchemas = false;

	public VariableTypeTree(List<SchemaWrapper> allSchemas) {
		super(false, false);
		this.allSchemas = allSchemas;
		setCellRenderer(new VariableTypeTreeCellRenderer());
	}

	public void setOnlyShowWSDLMessageSchemas(boolean onlyShowWSDLMessageSchemas) {
		this.onlyShowWSDLMessageSchemas = onlyShowWSDLMessageSchemas;
	}

	@Override
	public AppendTreeNodeAction<DefaultMutableTreeNode> getAppendNodeAction() {
		return null;
	}

	@Override
	public DeleteTreeNodesAction<DefaultMutableTreeNode> getDeleteSelectedNodesAction() {
		return null;
	}

	@Override
	public EditTreeNodeAction<DefaultMutableTreeNode> getEditSelectedNodeAction() {
		return null;
	}

	@Override
	public String getComponentName() {
		return "VariableType";
	}

	/**
	 * Initialize the tree if this hasn't already been done
	 */
	public void initTreeIfNeeded() {
		if (!treeModelInitialized) {
			// The flag value at this moment decides the tree's content for the life of this tree.
			setTreeModel(new VariableTypeTreeModel(allSchemas, onlyShowWSDLMessageSchemas));
			treeModelInitialized = true;
		}
	}

}
