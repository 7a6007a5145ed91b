/*
 * Top-level owner node of the report tree; its type (user, group or super group) selects the
 * renderer icon and the right that ReportTreeUtils checks.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

public class ReportTreeUserNode extends ReportTreeNode
{

	public final static String TYPE_USER = "user";
	public final static String TYPE_GROUP = "group";
	public final static String TYPE_SUPER_GROUP = "superGroup";

	private String myOwner;
	private String myType;

	public ReportTreeUserNode(Object userObject, String type, String owner)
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

	public String getType()
	{
		return myType;
	}

	public void setType(String type)
	{
		this.myType = type;
	}
	
	public boolean isSuperGroup(){
		// The constant is compared first, so a null type makes all three checks return false
		// instead of throwing.
		return ReportTreeUserNode.TYPE_SUPER_GROUP.equals(getType());
	}
	
	public boolean isGroup(){
		return ReportTreeUserNode.TYPE_GROUP.equals(getType());
	}
	
	public boolean isUser(){
		return ReportTreeUserNode.TYPE_USER.equals(getType());
	}
}
