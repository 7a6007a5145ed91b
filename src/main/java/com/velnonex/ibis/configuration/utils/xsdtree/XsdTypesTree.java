/*
 * Tree view that lists a schema's complex and simple types and offers a popup action to add a new
 * named type under the selected category node. setModel wraps any XsdTreeModel in an
 * XsdTypesTreeModel for the same schema and expands the two category sub-roots. The add action
 * asks for a name and rejects names already in use. It then builds the XML definition and the type
 * object, inserts the type through the model, and selects the new node.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.ui.ISPopupMenu;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.ImageServer;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdXmlHelper;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.dom4j.Element;

public class XsdTypesTree extends XsdTree {

	/**
	 * Offered in the edit menu only when a category node is selected.
	 */
	protected Action _addType;
	public static final String MENU_ADD_TYPE = "XsdAddType";

	/**
	 * Shares the schema of the linked tree; the cast requires that tree's model to be an
	 * XsdTreeModel.
	 */
	public XsdTypesTree(XsdTree linkedXsdTree) {
		this((XsdTreeModel) linkedXsdTree.getModel());
	}

	public XsdTypesTree(XsdTreeModel model) {
		setModel(model);
		_addType = new AbstractAction(BasePanel.getLangString(MENU_ADD_TYPE),
				ImageServer.getInstance().getImageIcon(
						"16x16/colored/xml_element_16.png")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				String value = requestName(BasePanel
						.getLangString("XsdTreeRequestTopTypeNameDescription"));
				// A null name ends the action without any change, and a name already in use is
				// skipped silently.
				if (value != null) {
					if (!isNameAlreadyUsed(value, true)) {
						// The category is recognised by the node's label text. Any other selected
						// node, including "simple types", leads to a new simple type created with
						// "string". A complex type is created with "sequence".
						if ("complex types".equals(getSelectedNode().toString())) {
							Element xmlDefinition = XsdXmlHelper
									.createComplexTypeTopLevel(getXsdTreeModel()
											.getSchema(), value, "sequence");
							XsdComplexTypeTopLevel xsdComplexType = XsdHelper
									.createComplexTypeTopLevel(xmlDefinition,
											getXsdTreeModel().getSchema());

							// addComplexType registers the type in the schema and appends its node
							// last under the complex types sub-root. selectAndScrollTo then brings
							// that node into view.
							XsdTreeNode treeNode = ((XsdTypesTreeModel) getModel()).addComplexType(xsdComplexType);
							selectAndScrollTo(new TreePath(treeNode.getPath()));
						} else {
							Element xmlDefinition = XsdXmlHelper
									.createSimpleType(getXsdTreeModel()
											.getSchema(), value,
											"string");
							XsdSimpleTypeTopLevel xsdSimpleType = XsdHelper
									.createSimpleTypeTopLevel(xmlDefinition,
											getXsdTreeModel().getSchema());

							XsdTreeNode treeNode = ((XsdTypesTreeModel) getModel()).addSimpleType(xsdSimpleType);
							selectAndScrollTo(new TreePath(treeNode.getPath()));
						}
					}
				}
			}
		};
	}
	
    @Override
    protected JPopupMenu getViewMenu() {
        ISPopupMenu viewMenu = new ISPopupMenu();
        
        // The view menu contains only the expand action; its menu item is kept in _expandMenuItem.
        _expandMenuItem = viewMenu.add(_actionExpand);
        
        return viewMenu;
    }

    @Override
	protected TreeModel createModel() {
		// An empty model over a fresh document, also used as the fallback when parsing a schema
		// fails.
		return new XsdTypesTreeModel(XsdHelper.createDocument());
	}

	@Override
	public void setModel(TreeModel newModel) {
		// An XsdTreeModel gets its own types root over the same schema; other models are set
		// unchanged. Expansion happens only in the wrapped case, because only then is the root an
		// XsdTypesTreeNodeRoot.
		super
				.setModel(newModel instanceof XsdTreeModel ? new XsdTypesTreeModel(
						(XsdTreeModel) newModel)
						: newModel);
		if (newModel instanceof XsdTreeModel) {
			XsdTypesTreeNodeRoot root = (XsdTypesTreeNodeRoot) getXsdTreeModel()
					.getRoot();
			expandPath(new TreePath(root.getComplexTypesSubRoot()
					.getPath()));
			expandPath(new TreePath(root.getSimpleTypesSubRoot()
					.getPath()));
		}
	}

	@Override
	protected JPopupMenu getEditMenu() {
		ISPopupMenu editMenu = new ISPopupMenu();
		// The selected node is null-checked before its label is compared with the two category
		// names.
		if (getSelectedNode() != null && ("simple types".equals(getSelectedNode().toString()) || "complex types".equals(getSelectedNode().toString()))) {
			editMenu.add(_addType);
			return editMenu;
		} else {
			return super.getEditMenu();
		}
	}

	@Override
	protected TreeModel createModel(XsdDocument schema) {
		TreeModel model;
		try {
			// Any Throwable while building from the schema is shown with its stack trace. An empty
			// model is returned instead, so the tree still receives a model.
			model = new XsdTypesTreeModel(schema);
		} catch (Throwable t) {
			// problem on parsing!
			IBISMessage.getInstance().showErrorStackTrace(t);
			model = createModel();
		}
		return model;
	}

	@Override
	public String getComponentName() {
		return "XsdTypes";
	}
	

	@SuppressWarnings("unchecked")
	private void expandTopLevels() {
		// Expands each direct child of the root, if there is a root; the raw Enumeration is why
		// unchecked warnings are suppressed.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
		if (root != null) {
			Enumeration childs = root.children();
			if (childs != null) {
				while(childs.hasMoreElements()) {
					expandPath(new TreePath(childs.nextElement()));
				}
			}
		}
	}

}
