package com.velnonex.ibis.configuration.ruleeditor;

import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeModel;
import com.velnonex.ibis.configuration.utils.xmltree.XmlTreeNode;

import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.util.NodeComparator;

/**
 * This class implements an edit which can be undone or redone. In this context,
 * the edit concerns a modification of an attribute of a XML tree node.
 *
 * To check if the node has changed or not use {@link #isModified()}
 *
 */
public class NodeModificationUndoableEdit extends AbstractUndoableEdit {
	// XML tree model
	private XmlTreeModel treeModel = null;
	private XmlTreeNode treeNode = null;
	// XML node elements
	private Element originalXmlElement = null;
	private Element modifiedXmlElement = null;
	// XML attribute lists
	private List<Attribute> originalXmlAttributes = null;
	private List<Attribute> modifiedXmlAttributes = null;

	/**
	 * Only Element nodes are tracked. If modifiedXmlNode is not an Element, undo and redo do
	 * nothing. If only originalXmlNode is not one, undo passes a null attribute list.
	 */
	public NodeModificationUndoableEdit(XmlTreeModel treeModel, XmlTreeNode treeNode, Node originalXmlNode, Node modifiedXmlNode) {
    	this.treeModel = treeModel;
    	this.treeNode = treeNode;
		// Get the XML node elements
    	if (originalXmlNode instanceof Element) {
    		originalXmlElement = (Element) originalXmlNode;
    		originalXmlAttributes = originalXmlElement.attributes();
    	}
    	if (modifiedXmlNode instanceof Element) {
    		modifiedXmlElement = (Element) modifiedXmlNode;
    		modifiedXmlAttributes = modifiedXmlElement.attributes();
    	}
	}

    @Override
    public void undo() throws CannotUndoException {
        	if (modifiedXmlElement == null) { return; }
    		// Undo writes the original attribute list onto the modified element, not onto
    		// originalXmlElement. The tree is then told to refresh treeNode.
    		modifiedXmlElement.setAttributes(originalXmlAttributes);
    		treeModel.fireViewUpdate(treeNode);
    }

    @Override
    public void redo() throws CannotRedoException {
    	if (modifiedXmlElement == null) { return; }
		modifiedXmlElement.setAttributes(modifiedXmlAttributes);
		treeModel.fireViewUpdate(treeNode);
    }

    @Override
    public boolean canUndo() {
        // Always true, and undo/redo never call the superclass, so AbstractUndoableEdit's done
        // state is not tracked and repeated undo or redo is allowed.
        return true;
    }

    @Override
    public boolean canRedo() {
        return true;
    }

    /**
     * Returns true when exactly one side is an Element, and false when neither is. Otherwise the
     * result comes from a NodeComparator comparison, where any nonzero result counts as modified.
     */
    public boolean isModified() {
    	if (originalXmlElement == null && modifiedXmlElement != null) {
    		return true;
    	} else if (originalXmlElement != null && modifiedXmlElement == null) {
    		return true;
    	} else if (originalXmlElement == null && modifiedXmlElement == null) {
    		return false;
    	}
        NodeComparator nodeComparator = new NodeComparator();
        int compResult = nodeComparator.compare(originalXmlElement, modifiedXmlElement);
        return (compResult != 0);
    }
}
