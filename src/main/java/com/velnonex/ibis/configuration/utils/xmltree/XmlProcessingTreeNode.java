package com.velnonex.ibis.configuration.utils.xmltree;

import java.io.Serializable;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Node;

/**
 * An abstract interface for a node within the XML-Tree
 */

public interface XmlProcessingTreeNode extends MutableTreeNode, Serializable {

	/* To identify new , changed or removed XmlTreeNodes */
	/** The node wasn't changed */
	public static final int AGE_NORMAL = 0;
	/** The node is new */
	public static final int AGE_NEW = 1;
	/** The node is edited */
	public static final int AGE_EDITED = 2;
	/** The node is to be removed */
	public static final int AGE_REMOVED = 3;

	/**
	 * Sets the processed status of this node
	 * 
	 * @param b
	 */
	public void setProcessed(boolean b);

	/**
	 * @return true, if this node is processed
	 */
	public boolean isProcessed();

	/**
	 * Sets the age of this node. Age is defined by AGE_NORMAL, AGE_NEW, AGE_EDITED, AGE_REMOVED
	 * 
	 * @param age
	 */
	public void setAge(int age);

	/**
	 * Gets the age of this node. Age is defined by AGE_NORMAL, AGE_NEW, AGE_EDITED, AGE_REMOVED
	 * 
	 * @return the age of this node
	 */
	public int getAge();

	/**
	 * Sets the marked flag of this node.
	 */
	public void setMarked(boolean bool);

	/**
	 * @return true if this node is marked.
	 */
	public boolean isMarked();

	/**
	 * Sets whether this node shows attributes as rows
	 * 
	 * @param bool
	 */
	public void setAttributesAsRows(boolean bool);

	/**
	 * @return true, if this node has attributesAsRows else false
	 */
	public boolean isAttributesAsRows();

	/**
	 * Sets whether this node shows values as rows
	 * 
	 * @param bool
	 */
	public void setValuesAsRows(boolean bool);

	/**
	 * @return true if this node has valuesAsRows, else false
	 */
	public boolean isValuesAsRows();

	/**
	 * Sets this node to distinct
	 * 
	 * @param b
	 */
	public void setDistinct(boolean b);

	/**
	 * @return true if this node is distinct
	 */
	public boolean isDistinct();

	/**
	 * Reinitialize the xmlnode of this node or any children
	 * 
	 * @param bounds
	 */
	public void reinitBranch(boolean bounds);

	/**
	 * Reinitialize the XMLNode of a branch and try to stop duplicates
	 */
	public void reinitBranchStopDuplicate(boolean bounds);

	/**
	 * Returns the path to the root of the tree
	 * 
	 * @return the path to the root of the tree
	 */
	public TreeNode[] getPath();

	/**
	 * Returns a list of the children
	 * 
	 * @return a list of the children
	 */
	public List<TreeNode> getChildList();

	/**
	 * Returns whether the given TreeNode is an ancestor of this node or not
	 * 
	 * @param node
	 * @return
	 */
	public boolean isNodeAncestor(TreeNode node);

	/**
	 * Returns the previous sibling of this node
	 * 
	 * @return the previous sibling of this node
	 */
	DefaultMutableTreeNode getPreviousSibling();

	/**
	 * Returns the next sibling of this node
	 * 
	 * @return the next sibling of this node
	 */
	public DefaultMutableTreeNode getNextSibling();

	/**
	 * Returns whether this TreeNode is the root of the tree or not
	 * 
	 * @return true, if this TreeNode is root of the tree
	 */
	public boolean isRoot();

	/**
	 * Returns the DOM4J Node that corresponds to this TreeNode
	 * 
	 * @return the DOM4J Node that corresponds to this TreeNode
	 */
	public Node getXmlNode();

	/**
	 * Sets the DOM4J Node that corresponds to this TreeNode
	 * 
	 * @param node
	 *            the DOM4J Node that corresponds to this TreeNode
	 */
	public void setXmlNode(Node node);

	/**
	 * Returns a clone of this node
	 */
	public Object clone();

	/**
	 * @return true if this node is defined to be a breakpoint
	 */
	public boolean isBreakpoint();

	/**
	 * Defines this node to be a breakpoint
	 */
	public void setBreakpoint(boolean breakpoint);

	/**
	 * @return the number of child nodes of this xml tree node
	 */
	public int getXmlChildCount();

	/**
	 * Returns the text for this node
	 * 
	 * @return the text for this node
	 */
	public String getTextForNode(boolean optimizeToMaxLength, List<String> ids);

	/**
	 * Returns the error message on this node
	 * 
	 * @return the error message; or null, if there is no message
	 */
	public String getError();

	/**
	 * @param error
	 *            - the error message of this XmlTreeNode
	 */
	public void setError(String error);

	/**
	 * @return true, if this node has an error message
	 */
	public boolean isError();

	/**
	 * Sets the information (fla) if a virtual text node has been created for this node.
	 * 
	 * @param fla
	 *            <code>true</code>, if a text node has been created
	 */
	public void setTextNodeCreated(boolean fla);

	/**
	 * Returns the information (fla), if a <i>virtual</i> text node has been created so far or not.
	 * 
	 * @return <code>true</code> if a text node has been created
	 * @see #setTextNodeCreated(boolean)
	 */
	public boolean isTextNodeCreated();

	/**
	 * Sets the information (fla), if the text node has been created by the parent of this XML tree node
	 * 
	 * @param fla
	 *            <code>true</code> if a text node has been created by the parent
	 */
	public void setIsParentTextNodeCreated(boolean fla);

	/**
	 * Returns the information (fla), if the text node has been created by the parent of this XML tree node
	 * 
	 * @return <code>true</code> if a text node has been created by the parent
	 */
	public boolean isParentTextNodeCreated();

	/**
	 * Sets this node to be the initial text node
	 * 
	 * @param fla
	 */
	public void setIsInitialTextNode(boolean fla);

	/**
	 * Returns true if this node is the initial text node
	 */
	public boolean isInitialTextNode();
}
