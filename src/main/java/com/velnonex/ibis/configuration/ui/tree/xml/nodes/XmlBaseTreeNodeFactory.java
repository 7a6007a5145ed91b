/*
 * Converts a dom4j node into the matching tree node by testing its node type in turn. Element and
 * attribute nodes keep their name and namespace prefix. Attribute, text, comment and
 * processing-instruction nodes also copy their string value. Every other case ends in an
 * exception.
 */
package com.velnonex.ibis.configuration.ui.tree.xml.nodes;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

public final class XmlBaseTreeNodeFactory {

	public static XmlBaseTreeNode createTreeNode(Node node)
	{
		// A null node skips every branch and reaches the exception, whose message then shows
		// [null].
		if (node != null) {
			// Document, CDATA and namespace nodes match a branch with no body, so they fall
			// through to the same exception as unknown types.
			if (node.getNodeType() == Node.DOCUMENT_NODE) {
				//TODO: not implemented yet
			}
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				// The namespace's prefix is passed as the prefix argument.
				XmlElementTreeNode element = new XmlElementTreeNode(node.getName(), ((Element)node).getNamespacePrefix());
				return element;
			}
			if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
				XmlAttributeTreeNode attribute = new XmlAttributeTreeNode(node.getName(), ((Attribute)node).getNamespacePrefix());
				// No value is set for elements, but attributes store their text directly as the
				// node value.
				attribute.setValue(node.getStringValue());
				return attribute;
			}
			if (node.getNodeType() == Node.TEXT_NODE) {
				XmlTextTreeNode text = new XmlTextTreeNode();
				text.setValue(node.getStringValue());
				return text;
			}
			if (node.getNodeType() == Node.COMMENT_NODE) {
				XmlCommentTreeNode comment = new XmlCommentTreeNode();
				comment.setValue(node.getStringValue());
				return comment;
			}
			if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
				XmlProcessingInstructionTreeNode instruction = new XmlProcessingInstructionTreeNode();
				instruction.setValue(node.getStringValue());
				return instruction;
			}
			if (node.getNodeType() == Node.CDATA_SECTION_NODE) {
				//TODO: not implemented yet
			}
			if (node.getNodeType() == Node.NAMESPACE_NODE) {
				//TODO: not implemented yet
			}
		}
		throw new IllegalArgumentException("Node is of unsupported type [" + node + "]!");
	}
}
