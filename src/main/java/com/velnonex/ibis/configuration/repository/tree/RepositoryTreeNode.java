/*
 * Shows one repository entry, read from a dom4j XML element, as a Swing tree node: the display
 * name is the last segment of the element's path attribute, alongside an object count and an
 * optional writable flag. Child nodes are built lazily. The first getChildren call turns each
 * child element of the user object into a node through RepositoryTreeNodeFactory, and getChildAt,
 * getChildCount, isLeaf, children and getIndex all go through it. Write rights and owner are
 * resolved by walking up the parent chain, and getRepositoryPath rebuilds a slash path from the
 * ancestors.
 */
package com.velnonex.ibis.configuration.repository.tree;

import com.velnonex.ibis.configuration.workflowtool.trees.WorkflowAndModuleOwner;
import com.velnonex.ibis.utils.Path;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Element;

public class RepositoryTreeNode extends DefaultMutableTreeNode implements Comparable<RepositoryTreeNode>
{
	private static final long serialVersionUID = 1L;
	/**
	 * Natural order means compareTo, so children sorted in insert follow the attic, directory,
	 * user, group and name rules below.
	 */
	protected static final Comparator<RepositoryTreeNode> nodeComparator = Comparator.naturalOrder();
	
	protected String name = "";
	protected long numberOfObjects = 0;

	/**
	 * Null means the element had no writable attribute, so hasWriteableRights falls back to the
	 * node type and the parent.
	 */
	protected Boolean writable = null;

	/**
	 * Ensures child elements become nodes at most once per children vector; it is reset whenever
	 * that vector is recreated.
	 */
	protected boolean childsCreated = false;
	protected String comparePath = "";

	public RepositoryTreeNode(Element xmlElement) 
	{
		// No user object is set here, so the element only supplies name, count and writable;
		// children are built from XML only after a user object is assigned.
		super(null);
			
		setValuesFrom(xmlElement);
	}

	public void setValuesFrom(Element xmlElement)
	{
		if(xmlElement != null)
		{
			String pathValue = xmlElement.attributeValue("path");
			// objCnt defaults to "0"; a non-numeric value makes parseLong throw
			// NumberFormatException.
			String objCntValue = xmlElement.attributeValue("objCnt", "0");
			String writableValue = xmlElement.attributeValue("writable");

			// An unset path attribute leaves the name empty, which then shows as blank text and
			// sorts first among equals.
			name = StringUtil.isSet(pathValue) ? new Path(pathValue).getName() : "";
			numberOfObjects = Long.parseLong(objCntValue);
			// Any set value other than "false" (any case) counts as writable, so "no" gives TRUE;
			// an unset attribute gives null.
			writable = StringUtil.isNotSet(writableValue) ? null : "false".equalsIgnoreCase(writableValue) ? Boolean.FALSE : Boolean.TRUE;
		}
	}
	
	public Object getUserObject()
	{
		return super.getUserObject();
	}
	
	/**
	 * Builds the repository path by walking from this node up to the first
	 * user, group, root or global node; directory and attic nodes on the way
	 * are all included.
	 */
	public String getRepositoryPath()
	{
		StringBuffer result = new StringBuffer();
		TreeNode[] treeNodes = getPath();
		
		// Walks from this node toward the tree root, prepending each segment, and stops before
		// index 0 so the tree's own root is never part of the path.
		for(int i = treeNodes.length - 1; i >= 1; i--)
		{
			TreeNode treeNode = treeNodes[i];
			if(treeNode instanceof DirectoryTreeNode || treeNode instanceof AtticTreeNode)
			{
				result.insert(0, treeNode.toString());
				result.insert(0, "/");
			}
			else if(treeNode instanceof UserTreeNode || treeNode instanceof GroupTreeNode)
			{
				result.insert(0, treeNode.toString());
				result.insert(0, "/");
				// For a path [root, G, U, D], D gives "/D", then U gives "/U/D", and prepending
				// the depth-1 node G yields "/G/U/D".
				result.insert(0, treeNodes[1].toString());
				result.insert(0, "/");
				break;
			}
			else if(treeNode instanceof RootTreeNode || treeNode instanceof GlobalTreeNode)
			{
				result.insert(0, treeNode.toString());
				result.insert(0, "/");
				break;
			}
		}
		
		// Node types not matched above add nothing; if none match, the result is empty.
		return result.toString();
	}

	public boolean hasWriteableRights()
	{
		// An explicit false on this node wins before any type or parent check.
		if(Objects.equals(writable, Boolean.FALSE))
		{
			return false;
		}
		
		// A group or user node ends the upward walk and counts as writable, since an explicit
		// false was already handled above.
		if(this instanceof GroupTreeNode || this instanceof UserTreeNode)
		{
			return Objects.equals(writable, Boolean.FALSE) ? false : true;
		}

		if(RepositoryTreeUtil.isReadonlySystemTreeNode(this))
		{
			return false;
		}
		
		// The cast assumes the parent is a RepositoryTreeNode; a node without a parent counts as
		// writable.
		RepositoryTreeNode parentRepositoryTreeNode = (RepositoryTreeNode)getParent();
		if(parentRepositoryTreeNode == null)
		{
			return true;
		}
		else
		{
			return parentRepositoryTreeNode.hasWriteableRights();
		}
	}

	/**
	 * User nodes give USER, group nodes map their own name, and other nodes ask their parent,
	 * giving null if none above matches.
	 */
	public WorkflowAndModuleOwner getOwner()
	{
		if(this instanceof UserTreeNode)
		{
			return WorkflowAndModuleOwner.USER;
		}
		
		if(this instanceof GroupTreeNode)
		{
			return WorkflowAndModuleOwner.getOwner(name);
		}

		RepositoryTreeNode parentRepositoryTreeNode = (RepositoryTreeNode)getParent();
		return parentRepositoryTreeNode == null ? null : parentRepositoryTreeNode.getOwner();
	}


	public String getName() 
	{
		return this.name;
	}

	public void setName(Path repositoryPath)
	{
		name = repositoryPath.getName();
	}

	public long getNumberOfObjects() 
	{
		return this.numberOfObjects;
	}

	public void setNumberOfObjects(long numberOfObjects) 
	{
		this.numberOfObjects = numberOfObjects;
	}

	/**
	 * Always sort on insert of new nodes. {@link RepositoryTreeNode#nodeComparator}
	 * is used for this.
	 * 
	 * @see javax.swing.tree.DefaultMutableTreeNode#insert(javax.swing.tree.MutableTreeNode, int)
	 */
	@Override
	public void insert(MutableTreeNode newChild, int childIndex)
	{
		super.insert(newChild, childIndex);
		// Sorting after the insert means the caller's childIndex does not decide where the child
		// ends up.
		Collections.sort((List) children, nodeComparator);
	}
	
	/**
	 * Overwrite the default implementation to ensure the children are loaded.
	 * 
	 * @see javax.swing.tree.DefaultMutableTreeNode#getChildAt(int)
	 */
	@Override
	public TreeNode getChildAt(int index) 
	{
		// Goes through getChildren so that children are built before indexing; an index out of
		// range throws from Vector.get.
		return (TreeNode) this.getChildren().get(index);
	}


	/**
	 * Method to create children once from userObject.
	 * Stays if userObject is null or childsCreated is true.
	 * Sets childsCreated to true after work is done.
	 */
	@SuppressWarnings("unchecked")
	public Vector getChildren()
	{
		if (this.children == null)
		{
			// A fresh vector drops any children built earlier, so the flag is cleared to allow
			// rebuilding from the user object.
			childsCreated = false;
			this.children = new Vector<>();
		}

		if (this.userObject != null && !childsCreated)
		{
			childsCreated = true;

			// The user object must be a dom4j Element; children are added in element order with
			// add, which bypasses the sorting done in insert.
			List<Element> childXMLElements = ((Element)this.userObject).elements();
			if (childXMLElements != null && !childXMLElements.isEmpty())
			{
				for (Element childXMLElementObject : childXMLElements)
				{
					RepositoryTreeNode childNode = RepositoryTreeNodeFactory.createRepositoryTreeNode(childXMLElementObject);
					this.children.add(childNode);
				}
			}
		}
		return this.children;
	}

	/**
	 * @see javax.swing.tree.DefaultMutableTreeNode#getChildCount()
	 */
	@Override
	public int getChildCount() 
	{
		return this.getChildren().size();
	}
	
	
	/**
	 * A node is a leaf if it has no (loaded) children.
	 * 
	 * @see javax.swing.tree.DefaultMutableTreeNode#isLeaf()
	 */
	@Override
	public boolean isLeaf()
	{
		// Asking whether a node is a leaf builds its children, so expanding indicators reflect the
		// XML children.
		return getChildCount() == 0;
	}
	
	/**
	 * @see javax.swing.tree.DefaultMutableTreeNode#children()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Enumeration children()
	{
		return this.getChildren().elements();
	}
	
	/**
	 * @see javax.swing.tree.DefaultMutableTreeNode#getIndex(javax.swing.tree.TreeNode)
	 */
	@Override
	public int getIndex(TreeNode node) 
	{
		return this.getChildren().indexOf(node);
	}

	
	public boolean insideGlobal()
	{
		 String path = getRepositoryPath();
		 
		 if(StringUtil.isNotSet(path))
		 {
			 return false;
		 }
		 
		 // True for paths such as "/Global/scripts", built when the first matching ancestor is a
		 // global node.
		 return path.startsWith("/Global");
	}

	@Override
	public String toString() 
	{
		// This name is the JTree label and the segment used by getRepositoryPath and compareTo.
		return this.name;
	}
    
	/* 
	 * Attic nodes come first, directories before users and groups, users before
	 * groups; everything else is sorted by name, ignoring case.
	 */
	@Override
	public int compareTo(RepositoryTreeNode o) 
	{
		if(this instanceof AtticTreeNode)
		{
			return -1;
		}
		if(o instanceof AtticTreeNode)
		{
			return 1;
		}
		if(this instanceof UserTreeNode && o instanceof GroupTreeNode)
		{
			return -1;
		}
		if(this instanceof GroupTreeNode && o instanceof UserTreeNode)
		{
			return 1;
		}
		if((this instanceof GroupTreeNode || this instanceof UserTreeNode) && o instanceof DirectoryTreeNode)
		{
			return 1;
		}
		if(this instanceof DirectoryTreeNode && (o instanceof GroupTreeNode || o instanceof UserTreeNode))
		{
			return -1;
		}
		
		// For example, a directory "b" still sorts before user "a", while the directories "Src"
		// and "lib" sort by name with case ignored, so "lib" comes first.
		return this.toString().compareToIgnoreCase(o.toString());
	}
}
