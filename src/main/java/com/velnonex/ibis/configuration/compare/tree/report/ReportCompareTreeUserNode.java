/*
 * Report comparison node for a user, keeping an owner name taken from its user object.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

public class ReportCompareTreeUserNode extends ReportCompareTreeNode {

	private String owner;

	public ReportCompareTreeUserNode(Object userObject) {
		super(userObject);
		// Only this constructor sets owner; the two-argument one leaves it null. The user object
		// must be a String or this cast fails.
		this.owner = (String) userObject;
	}

	public ReportCompareTreeUserNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}
	
	public String getOwner() {
		return this.owner;
	}

}
