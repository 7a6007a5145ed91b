/*
 * Interactive XML tree that wires an XmlBaseTreeModel, a renderer and an editor together. It
 * supplies actions for appending elements, attributes, text, comments and processing instructions,
 * and for deleting nodes. Each action is created lazily once and bound back to this tree through
 * an anonymous subclass, so key bindings, the context menu and enabling all work on the same
 * instances. The four non-element append actions are handled alike in all three places, while the
 * element action serves as the generic append action.
 */
package com.velnonex.ibis.configuration.ui.tree.xml;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTree;
import com.velnonex.ibis.configuration.ui.tree.actions.AppendTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.actions.DeleteTreeNodesAction;
import com.velnonex.ibis.configuration.ui.tree.actions.EditTreeNodeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.actions.AppendAttributeAction;
import com.velnonex.ibis.configuration.ui.tree.xml.actions.AppendCommentAction;
import com.velnonex.ibis.configuration.ui.tree.xml.actions.AppendElementAction;
import com.velnonex.ibis.configuration.ui.tree.xml.actions.AppendProcessingInstructionAction;
import com.velnonex.ibis.configuration.ui.tree.xml.actions.AppendTextAction;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;

/**
 * Base class for an interactive xml tree.
 */
public class XmlBaseTree extends AbstractBaseTree<XmlBaseTreeNode> {
	
	/**
	 * Created on first use by getDeleteSelectedNodesAction; the append fields below follow the
	 * same lazy pattern.
	 */
	private DeleteTreeNodesAction<XmlBaseTreeNode> fDeleteNodesAction;
	
	private AppendElementAction fAppendElementAction;
	private AppendAttributeAction fAppendAttributeAction;
	private AppendTextAction fAppendTextAction;
	private AppendProcessingInstructionAction fAppendProcessingInstructionAction;
	private AppendCommentAction fAppendCommentAction;

	public XmlBaseTree() {
		super(true, true, true);
		setTreeModel(getXmlTreeModel());
		// The renderer must be set before the editor is built, because getXmlTreeCellEditor reads
		// it back through getCellRenderer().
		setCellRenderer(getXmlTreeCellRenderer());
		setCellEditor(getXmlTreeCellEditor());
	}
	
	/**
	 * These factory methods return a new instance on every call, and subclasses can override them
	 * to supply their own model, renderer or editor, which the constructor then installs.
	 */
	public XmlBaseTreeModel getXmlTreeModel() {
		return new XmlBaseTreeModel();
	}
	
	public XmlBaseTreeCellRenderer getXmlTreeCellRenderer() {
		return new XmlBaseTreeCellRenderer();
	}
	
	public XmlBaseTreeCellEditor getXmlTreeCellEditor() {
		// The cast needs the current renderer to be an XmlBaseTreeCellRenderer, which holds for
		// the one the constructor installs.
		return new XmlBaseTreeCellEditor(this, (XmlBaseTreeCellRenderer) getCellRenderer());
	}

	@Override
	public void registerKeyBindings() {
		// Base bindings are registered first. The element append action is not registered here; it
		// is reached through getAppendNodeAction instead.
		super.registerKeyBindings();
		registerKeyBinding(getAppendAttributeAction());
		registerKeyBinding(getAppendCommentAction());
		registerKeyBinding(getAppendProcessingInstructionAction());
		registerKeyBinding(getAppendTextAction());
	}

	@Override
	public void deregisterKeyBindings() {
		// Deregisters exactly the actions registered above, so the two methods must be kept in
		// step.
		super.deregisterKeyBindings();
		deregisterKeyBinding(getAppendAttributeAction());
		deregisterKeyBinding(getAppendCommentAction());
		deregisterKeyBinding(getAppendProcessingInstructionAction());
		deregisterKeyBinding(getAppendTextAction());
	}
	
	@Override
	public AppendTreeNodeAction<XmlBaseTreeNode> getAppendNodeAction() {
		return getAppendElementAction();
	}
	
	@Override
	protected void appendCreateActionsToContextMenu(ISPopupMenu popupMenu) {
		// Items are added after the inherited ones in the order attribute, text, comment,
		// processing instruction, which is the order they appear in the menu.
		super.appendCreateActionsToContextMenu(popupMenu);
		popupMenu.addActionMenuItem(getAppendAttributeAction());
		popupMenu.addActionMenuItem(getAppendTextAction());
		popupMenu.addActionMenuItem(getAppendCommentAction());
		popupMenu.addActionMenuItem(getAppendProcessingInstructionAction());
	}
	
	private AppendTreeNodeAction<XmlBaseTreeNode> getAppendElementAction() {
		// Built once; the anonymous override ties the action to this tree instance.
		if (fAppendElementAction == null) {
			fAppendElementAction = new AppendElementAction() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fAppendElementAction;
	}
	
	private AppendTreeNodeAction<XmlBaseTreeNode> getAppendAttributeAction() {
		if (fAppendAttributeAction == null) {
			fAppendAttributeAction = new AppendAttributeAction() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fAppendAttributeAction;
	}
	
	private AppendTreeNodeAction<XmlBaseTreeNode> getAppendTextAction() {
		if (fAppendTextAction == null) {
			fAppendTextAction = new AppendTextAction() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fAppendTextAction;
	}
	
	private AppendTreeNodeAction<XmlBaseTreeNode> getAppendProcessingInstructionAction() {
		if (fAppendProcessingInstructionAction == null) {
			fAppendProcessingInstructionAction = new AppendProcessingInstructionAction() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fAppendProcessingInstructionAction;
	}
	
	private AppendTreeNodeAction<XmlBaseTreeNode> getAppendCommentAction() {
		if (fAppendCommentAction == null) {
			fAppendCommentAction = new AppendCommentAction() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fAppendCommentAction;
	}
	
	@Override
	public DeleteTreeNodesAction<XmlBaseTreeNode> getDeleteSelectedNodesAction() {
		// Same lazy, tree-bound pattern as the append actions.
		if (fDeleteNodesAction == null) {
			fDeleteNodesAction = new DeleteTreeNodesAction<XmlBaseTreeNode>() {
				@Override
				public AbstractBaseTree<XmlBaseTreeNode> getBaseTree() {
					return XmlBaseTree.this;
				}
			};
		}
		return fDeleteNodesAction;
	}
	
	@Override
	public EditTreeNodeAction<XmlBaseTreeNode> getEditSelectedNodeAction() {
		// No edit action is supplied, so callers receive null.
		return null;
	}
	
	@Override
	public void setTreeActionsEnabled() {
		// Enables the same four append actions that are bound to keys and listed in the context
		// menu.
		super.setTreeActionsEnabled();
		setTreeActionEnabled(getAppendAttributeAction());
		setTreeActionEnabled(getAppendCommentAction());
		setTreeActionEnabled(getAppendProcessingInstructionAction());
		setTreeActionEnabled(getAppendTextAction());
	}
}
