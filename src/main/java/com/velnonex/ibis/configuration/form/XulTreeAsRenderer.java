/*
 * Tree view of a XUL document built on the XSL tree renderer, with a model that makes a
 * XulTreeNode for the root and for every node it creates. Drops carrying the serialized XUL node
 * flavor are taken directly, and other drops use the inherited handling. Paste, copy drops and
 * drops from another document insert clones, and cloned elements are passed through
 * XulBoard.deepAddIdAttributes before insertion. A move within this document inserts the dragged
 * node itself.
 */
package com.velnonex.ibis.configuration.form;

import com.velnonex.ibis.configuration.utils.istreetable.ISXslTreeAsRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XmlProcessingTreeNode;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeCellRenderer;
import com.velnonex.ibis.configuration.utils.xmltree.XsltTreeModel;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class XulTreeAsRenderer extends ISXslTreeAsRenderer {

	public XulTreeAsRenderer(Document document) {
		super(new XsltTreeModel(new XulTreeNode(document)) {

			@Override
			public void setDocument(Branch document, URI locationURI) {

				// Replaces the whole tree: stores the document and its location, then builds a new
				// root node that carries the model's distinct setting.
				branchDocument = document;
				documentLocationURI = locationURI;

				XulTreeNode node = new XulTreeNode(document);
				node.setDistinct(isDistinct);
				setRoot(node);

			}

			@Override
			public XmlProcessingTreeNode createTreeNode(org.dom4j.Node xmlNode) {
				// Every node the model creates gets the model's current distinct setting.
				XulTreeNode node = new XulTreeNode(xmlNode);
				node.setDistinct(isDistinct());
				return node;
			}

		});

		((XmlTreeCellRenderer)getCellRenderer()).addDoubt("_xulid");

	}

	@Override
	protected XmlProcessingTreeNode getDropedTreeNode(Transferable transferable) throws UnsupportedFlavorException, IOException {
		// The serialized XUL node flavor is read directly as a tree node; any other transfer goes
		// to the inherited handling.
		if (transferable.isDataFlavorSupported(XulNodeTransferable.getSerializedDataFlavor())) {
			return (XmlProcessingTreeNode)transferable.getTransferData(XulNodeTransferable.getSerializedDataFlavor());
		} else {
			return super.getDropedTreeNode(transferable);
		}
	}

	@Override
	public void paste() {

		XmlProcessingTreeNode selected = getSelectedNode();

		// Needs exactly one selected target and a non-empty clipboard, otherwise it beeps; each
		// clipboard entry is cloned, so the source stays untouched and repeated pastes insert
		// fresh copies, which are added under the selected node and selected and scrolled to in
		// turn.
		if (getSelectionCount() == 1 && !_clipBoardNodes.isEmpty()) {
			Iterator itarator = _clipBoardNodes.iterator();
			while (itarator.hasNext()) {
				XmlProcessingTreeNode node = (XmlProcessingTreeNode)((TreePath)itarator.next()).getLastPathComponent();
				Node xmlNode= (Node)node.getXmlNode().clone();
				if (xmlNode.getNodeType() == Node.ELEMENT_NODE) {
					XulBoard.deepAddIdAttributes((Element)xmlNode, true);
				}
				XmlProcessingTreeNode pasted = getTreeModel().addXmlNode(xmlNode, selected, -1, node.isDistinct());
				if (pasted != null) {
					selectAndScrollTo(new TreePath(pasted.getPath()));
				}
			}
		} else
			java.awt.Toolkit.getDefaultToolkit().beep();

	}

	/**
	 * Processes the TreeNode after a Drop
	 */
	@Override
	public XmlProcessingTreeNode doDrop(XmlProcessingTreeNode treeNode, int dropAction) {
		XmlProcessingTreeNode processingTreeNode;
		// Nodes from another document, and any copy drop, are cloned and detached so the original
		// stays in place; a move within this document passes the dragged node on unchanged.
		if (treeNode.getXmlNode().getDocument() != getTreeModel().getDocument().getDocument() || dropAction == DnDConstants.ACTION_COPY) {
			processingTreeNode = getTreeModel().createTreeNode(((Node) treeNode.getXmlNode().clone()).detach());
			if (processingTreeNode.getXmlNode().getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) processingTreeNode.getXmlNode();
				XulBoard.deepAddIdAttributes(e, true);
				List<Attribute> attributes = e.attributes();
				for (Attribute a : attributes) {
					// Attributes whose names start with two underscores are removed from the
					// dropped copy's top element only, not from its descendants.
					if (a.getName().startsWith("__")) {
						a.detach();
					}
				}
			}
		} else {
			processingTreeNode = treeNode;
		}
		return super.doDrop(processingTreeNode, dropAction);
	}

}
