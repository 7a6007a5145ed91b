/*
 * Keeps message types as a two-level tree: a hidden root, then one group node per message type
 * name, then one row per IDoc type. fill looks up or creates the group for each entry through
 * getOrAddRoot and appends a leaf to it. Every insert and removal fires an event carrying the
 * child's index. removeAllRows empties the root.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.treetable.DynamicTreeTableModel;
import com.velnonex.ibis.configuration.utils.treetable.TreeTableModel;

import java.util.ArrayList;

public class MessageTypesTreeTableModel extends DynamicTreeTableModel 
{
	private final MessageTypesTreeTableNode root;
	
	private static final String[] columnNames = new String[]
	{
		BasePanel.getLangString("BapiExplorer.IDocSearch.table.col.type"),
		BasePanel.getLangString("BapiExplorer.IDocSearch.table.col.cimtype"),
		BasePanel.getLangString("BapiExplorer.IDocSearch.table.col.released"),
		BasePanel.getLangString("BapiExplorer.IDocSearch.table.col.description")
	};
	
	private static final String[] getterMethodNames = new String[]
    {
        "getType",
        "getCimType",
        "getReleased",
        "getDescription"
    };

    /**
     * Only the first column, the tree column, has a setter.
     */
    private static final String[] setterMethodNames = new String[]
    {
        "setType",
        null,
        null,
        null
    };
    
    private static final Class[] classes = new Class[]
    {
        TreeTableModel.class,
        String.class,
        String.class,
        String.class
    };

	public MessageTypesTreeTableModel(MessageTypesTreeTableNode root) 
	{
		super(root, columnNames, getterMethodNames, setterMethodNames, classes);
		this.root = root;
	}
	
	/**
	 * Linear search by user object; the first group whose name equals type is returned, otherwise
	 * a new group is appended at the end.
	 */
	public MessageTypesTreeTableNode getOrAddRoot(String type)
	{
		for(int i = 0; i < root.getChildCount(); ++i)
		{
			MessageTypesTreeTableNode treeNode = (MessageTypesTreeTableNode) root.getChildAt(i);
			String nodeName = (String)treeNode.getUserObject();
			// equals is case-sensitive, so "ORDERS" and "orders" make two separate groups.
			if(nodeName.equals(type))
			{
				return treeNode;
			}
		}
		
		MessageTypesTreeTableNode treeNode = new MessageTypesTreeTableNode(type);
		root.add(treeNode);
		// The new child was appended, so its index is the child count minus one; with three groups
		// already present, that index is 3.
		this.fireTreeNodesInserted(this, getPathToRoot(root), new int[]{root.getChildCount()-1}, new Object[]{treeNode});
		return treeNode;
	}
	
	public void removeAllRows()
	{
		// Removing from the last index down keeps the indexes of the remaining children unchanged,
		// so each event reports the position the node really had.
		for(int i = root.getChildCount() - 1; i >= 0; --i)
		{
			MessageTypesTreeTableNode treeNode = (MessageTypesTreeTableNode) root.getChildAt(i);
			root.remove(treeNode);
			this.fireTreeNodesRemoved(this, getPathToRoot(root), new int[]{i}, new Object[]{treeNode});
		}
	}
	
	public void fill(ArrayList<MessageType> messageTypes)
	{
		// A null list changes nothing. Existing groups are kept, so calling fill again without
		// removeAllRows adds rows to them.
		if(messageTypes != null)
		{
			for(MessageType messageType : messageTypes)
			{
				// Entries that share a message type share one group; two entries for "ORDERS" give
				// one group with two rows.
				MessageTypesTreeTableNode aRootNode = getOrAddRoot(messageType.getMessageType());
				MessageTypesTreeTableNode newNode = new MessageTypesTreeTableNode(messageType.getIdocType(),
																				  messageType.getCimType(),
																				  messageType.getReleased(),
																				  messageType.getDescription());
				aRootNode.add(newNode);
				this.fireTreeNodesInserted(this, getPathToRoot(aRootNode), new int[]{aRootNode.getChildCount()-1}, new Object[]{newNode});
			}
		}
	}
}
