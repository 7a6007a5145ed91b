/*
 * Check box tree node that carries an owner and one of the user, group or super group type
 * strings, using the same constant values as ReportTreeUserNode. It extends CheckBoxTreeNode
 * directly, so it matches none of the ReportTreeNode subclass checks in the report tree renderer
 * or ReportTreeUtils.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

public class UserTreeNode extends CheckBoxTreeNode
{
	static IBISTracer Tracer = IBISTracer.getTracer(UserTreeNode.class);
	
	public final static String TYPE_USER = "user";
	public final static String TYPE_GROUP = "group";
	public final static String TYPE_SUPER_GROUP = "superGroup";
	
	private String myOwner;
	private String myType;
	
	/**
	 * @return Returns the myType.
	 */
	public String getType()
	{
		return myType;
	}

	/**
	 * @param type The myType to set.
	 */
	public void setType(String type)
	{
		this.myType = type;
	}

	public UserTreeNode(Object userObject, String type, String owner)
	{
		super(userObject); 
		this.myType = type;
		this.myOwner = owner;
	}

	public String getOwner()
	{
		return myOwner;
	}

	public void setOwner(String myOwner)
	{
		this.myOwner = myOwner;
	}
}
