/*
 * Converts between a dom4j Document and a tree of XmlBaseTreeNode objects. setDocument clears the
 * tree and rebuilds it recursively from the root element. Under each element node it adds
 * processing instructions, then attributes, then child elements, with a text child for any set
 * string value. getDocument walks the tree back into a new Document using only element nodes with
 * their attributes and values, so text, comment and processing instruction nodes are not written
 * out.
 */
package com.velnonex.ibis.configuration.ui.tree.xml;

import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlAttributeTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlBaseTreeNodeFactory;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlElementTreeNode;
import com.velnonex.ibis.configuration.ui.tree.xml.nodes.XmlTextTreeNode;
import com.velnonex.ibis.configuration.workflowtool.trees.FilterableTreeModel;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.ProcessingInstruction;

/**
 * Extension of {@link FilterableTreeModel} that holds custom {@link XmlBaseTreeNode} nodes.
 */
public class XmlBaseTreeModel extends FilterableTreeModel<XmlBaseTreeNode> {

	public XmlBaseTreeModel() {
		// Placeholder root shown until a document is loaded.
		super(new XmlBaseTreeNode("XmlTreeRoot", ""));
	}
	
	@Override
	protected Class<XmlBaseTreeNode> getNodeClass() {
		return XmlBaseTreeNode.class;
	}

	public void setDocument(Document document) {
		// Old nodes are removed first, so a null document, or one without a root element, leaves
		// the model as removeAllTreeNodes left it.
		removeAllTreeNodes();
		if (document != null) {
			setDocument(document.getRootElement());
		}
	}
	
	private void setDocument(Element rootElement) {
		if (rootElement != null) {
			// The root element becomes the tree root itself, and its children are appended beneath
			// it.
			setRoot(XmlBaseTreeNodeFactory.createTreeNode(rootElement));
			appendChildren(getRootNode(), rootElement);
		}
	}
	
	private void appendChildren(XmlBaseTreeNode parentTreeNode, Node node) {
		// Only elements have children here; attributes reach this method through the recursion
		// below and stop at this check.
		if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
			Element element = (Element) node;
			
			List<ProcessingInstruction> pis = element.processingInstructions();
			for (ProcessingInstruction pi : pis) {
				appendNode(parentTreeNode, pi);
			}
			
			Iterator<Attribute> attributeIterator = element.attributeIterator();
			appendChildren(parentTreeNode, attributeIterator);
			
			Iterator<Element> elementIterator = element.elementIterator();
			appendChildren(parentTreeNode, elementIterator);
		}
	}
	
	private void appendChildren(XmlBaseTreeNode parentTreeNode, Iterator<? extends Node> iterator) {
		while (iterator.hasNext()) {
			Node node = iterator.next();
			
			XmlBaseTreeNode child = appendNode(parentTreeNode, node);
			
			// An unset string value adds no text child. For an element, dom4j's string value
			// includes the text of nested elements, so a parent with a text-bearing child also
			// gets a text node holding that text.
			if (StringUtil.isSet(node.getStringValue())) {
				XmlTextTreeNode valueNode = new XmlTextTreeNode();
				valueNode.setValue(node.getStringValue());
				appendNode(child, valueNode);
			}
			
			appendChildren(child, node);
		}
	}
	
	/**
	 * The node kind follows the dom4j node type through the factory, and the new node is returned
	 * so children can be appended under it.
	 */
	private XmlBaseTreeNode appendNode(XmlBaseTreeNode parentTreeNode, Node childNode) {
		XmlBaseTreeNode child = XmlBaseTreeNodeFactory.createTreeNode(childNode);
		appendNode(parentTreeNode, child);
		return child;
	}
	
	public Document getDocument() {
		// The root element takes its name from the tree root. With the placeholder root, which is
		// not an XmlElementTreeNode, the document holds just that empty element.
		Element rootElement = DocumentHelper.createElement(getRootNode().getName());
		getDocumentFromChildren(getRootNode(), rootElement);
		return DocumentHelper.createDocument(rootElement);
	}
	
	private void getDocumentFromChildren(XmlBaseTreeNode parentTreeNode, Element rootElement) {
		// Nodes other than XmlElementTreeNode contribute nothing.
		if (parentTreeNode instanceof XmlElementTreeNode) {
			XmlElementTreeNode elementTreeNode = (XmlElementTreeNode) parentTreeNode;
			
			List<XmlAttributeTreeNode> attributes = elementTreeNode.getAttributes();
			for (XmlAttributeTreeNode attribute : attributes) {
				rootElement.addAttribute(attribute.getName(), attribute.getValue());
			}
			
			// Text comes from the element node's own value, not from its XmlTextTreeNode children.
			rootElement.setText(elementTreeNode.getValue());
			
			int childs = parentTreeNode.getChildCount();
			for (int i = 0; i < childs; i++) {
				Object childNode = parentTreeNode.getChildAt(i);
				// Only element children are written, and attribute, text, comment and processing
				// instruction children are skipped. Attributes were already taken from
				// getAttributes above.
				if (!(childNode instanceof XmlElementTreeNode)) {
					continue;
				}
				XmlElementTreeNode childTreeNode = (XmlElementTreeNode) childNode;
				Element childElement = rootElement.addElement(childTreeNode.getName());
				
				getDocumentFromChildren(childTreeNode, childElement);
			}
		}
	}
}
