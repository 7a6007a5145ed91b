/*
 * Tree node for one row of the function parameter table. The user object holds the name, and six
 * string fields hold the other column values, which the model reads through the getters. Both
 * constructors start the node as selected and in DIG_IN_SELECTION mode. In that mode setSelected
 * passes the new state down to every descendant.
 */
package com.velnonex.ibis.plugins.sap.explorer;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class FunctionParameterTreeTableNode extends DefaultMutableTreeNode 
{
	/**
	 * setSelected tests only for DIG_IN_SELECTION, so SINGLE_SELECTION or any other value changes
	 * just this node.
	 */
	public static final int SINGLE_SELECTION = 0;
	public static final int DIG_IN_SELECTION = 4;
	
	protected int selectionMode;
	
	protected boolean isSelected;
	
	private String type;
	private String length;
	private String requested;
	private String defaultValue;
	private String description;
	private String reference;
	
	public FunctionParameterTreeTableNode(String name)
	{
		super(name);
		isSelected = true;
		setSelectionMode(DIG_IN_SELECTION);
	}
	
	public FunctionParameterTreeTableNode(String name, String type, String length, String requested, String defaultValue, String description, String reference)
	{
		super(name);
		this.type = type;
		this.length = length;
		this.requested = requested;
		this.defaultValue = defaultValue;
		this.description = description;
		this.reference = reference;
		isSelected = true;
		setSelectionMode(DIG_IN_SELECTION);
	}

	public String getName()
	{
		// The name column reads the user object, cast to String.
		return (String)getUserObject();
	}
	
	public void setName(String name)
	{
		
	}
	
    public String getType()
    {
    	return type;
    }
    
    public String getLength()
    {
    	return length;
    }
    
    public String getRequested()
    {
    	return requested;
    }
    
    public String getDefaultValue()
    {
    	return defaultValue;
    }
    
    public String getDescription()
    {
    	return description;
    }
    
    public String getReference()
    {
    	return reference;
    }

	/**
	 * Sets the selection mode of the node
	 * 
	 * @param
	 * mode the selection mode the Node will have
	 */
	@SuppressWarnings("unchecked")
	public void setSelectionMode(int mode)
	{
		selectionMode = mode;
	}

	/**
	 * gets the current selection mode of the Node
	 * @return the selection mode of the node
	 */
	public int getSelectionMode()
	{
		return selectionMode;
	}
	
	@SuppressWarnings("unchecked")
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;
		
		// children is null until a first child is added, so a leaf node updates only itself.
		if(selectionMode == DIG_IN_SELECTION && children != null)
		{
			for(Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
			{
				// The cast requires every child to be of this class, which is the only node type
				// the model adds.
				FunctionParameterTreeTableNode node = (FunctionParameterTreeTableNode) enumeration.nextElement();
				// Each child applies its own mode, so a child in SINGLE_SELECTION takes the new
				// state but does not pass it further down.
				node.setSelected(isSelected);
			}
		}
	}
	
	public boolean isSelected()
	{
		return isSelected;
	}

}
