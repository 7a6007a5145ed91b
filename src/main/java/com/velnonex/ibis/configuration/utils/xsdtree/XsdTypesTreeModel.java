/*
 * Tree model that presents a schema's types grouped under complex, simple and built-in category
 * nodes. Each constructor builds an XsdTypesTreeNodeRoot from the schema and registers a new
 * XsdSchemaListener on it. reinit rebuilds the whole root. Adding a type updates both the schema's
 * defined bits and the tree, and getTreeNode searches the three categories when started from the
 * root.
 */
package com.velnonex.ibis.configuration.utils.xsdtree;

import com.velnonex.ibis.configuration.utils.xsd.XsdBit;
import com.velnonex.ibis.configuration.utils.xsd.XsdComplexTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.XsdDocument;
import com.velnonex.ibis.configuration.utils.xsd.XsdSimpleTypeTopLevel;
import com.velnonex.ibis.configuration.utils.xsd.impl.XsdHelper;

import java.util.ArrayList;
import java.util.List;

public class XsdTypesTreeModel extends XsdTreeModel {

	/**
	 * Takes only the schema of the given model; that model keeps its own root. Every construction
	 * adds another listener to the shared schema.
	 */
	public XsdTypesTreeModel(XsdTreeModel model) {
		super(null);
		setRoot(new XsdTypesTreeNodeRoot(model.getSchema()));
		_schema = model.getSchema();
		_schema.addEventListener(new XsdSchemaListener(this));

	}

	public XsdTypesTreeModel(XsdDocument schema) {
		super(null);
		setRoot(new XsdTypesTreeNodeRoot(schema));
		_schema = schema;
		_schema.addEventListener(new XsdSchemaListener(this));
	}

	@Override
	public void reinit() {
		XsdTypesTreeNodeRoot root = new XsdTypesTreeNodeRoot(_schema);
		setRoot(root);
		// Reports a structure change on the new root so views drop all nodes built from the old
		// one.
		nodeStructureChanged(root);
	}
	
	public XsdTreeNode addSimpleType(XsdSimpleTypeTopLevel simpleType) {
		// The schema is updated first. The node is then inserted at index getChildCount, so it
		// lands last, and insertNodeInto fires the insert event for the views.
		_schema.getDefinedBits().addSimpleType(simpleType);
		XsdTypesTreeNodeRoot root = (XsdTypesTreeNodeRoot) getRoot();
		XsdTreeNode newChild = new XsdTreeNode(simpleType, false, true);
		
		insertNodeInto(newChild, root.getSimpleTypesSubRoot(),
				root.getSimpleTypesSubRoot().getChildCount());
		
		return newChild;
	}

	public XsdTreeNode addComplexType(XsdComplexTypeTopLevel complexType) {
		_schema.getDefinedBits().addComplexType(complexType);
		XsdTypesTreeNodeRoot root = (XsdTypesTreeNodeRoot) getRoot();
		XsdTreeNode newChild = new XsdTreeNode(complexType, false, true);
		
		insertNodeInto(newChild, root.getComplexTypesSubRoot(),
				root.getComplexTypesSubRoot().getChildCount());
		
		return newChild;
	}


	/**
	 * return a tree node with xsd bit. Starting from the root, the complex,
	 * simple and built-in type sub roots are searched.
	 */
	@Override
	public XsdTreeNode getTreeNode(XsdTreeNode from, XsdBit bit) {
		// Bits that are not a type, node, documentation or facet return null without any search.
		// From null or the root, the children of the complex, simple and built-in sub-roots are
		// gathered in that order for getTreeNodeDeep. Any other start node uses the base search.
		if (bit == null
				|| (!(XsdHelper.isType(bit) || XsdHelper.isNode(bit)
						|| (bit.getCategory() == XsdBit.DOCUMENTATION) || (bit
						.getCategory() == XsdBit.FACET)))) {
			return null;
		} else if (from == null || from == getRoot()) {
			List<XsdTreeNode> childs = new ArrayList<XsdTreeNode>();

			XsdTypesTreeNodeRoot root = (XsdTypesTreeNodeRoot) getRoot();
			childs.addAll(root.getComplexTypesSubRoot().getChildList());
			childs.addAll(root.getSimpleTypesSubRoot().getChildList());
			childs.addAll(root.getBuildInTypesSubRoot().getChildList());

			return getTreeNodeDeep(childs, bit);
		} else
			return super.getTreeNode(from, bit);
	}

}
