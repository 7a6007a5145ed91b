/*
 * Tree model for the report comparison tree, typed to ReportCompareTreeNode. Besides its nodes, it
 * holds the compared user and a scope string, which callers set and read only through plain
 * accessors.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

import com.velnonex.ibis.configuration.ui.tree.AbstractBaseTreeModel;

public class ReportCompareTreeModel extends AbstractBaseTreeModel<ReportCompareTreeNode> {

	/**
	 * Both fields start null and stay so until their setters run; nothing in this class reads them
	 * itself.
	 */
	private String compareUser;
	private String scope;
	
	public ReportCompareTreeModel() {
		super(new ReportCompareTreeNode(null, true));
	}

	public ReportCompareTreeModel(ReportCompareTreeNode rootNode) {
		super(rootNode); 
	}
	
	public ReportCompareTreeModel(ReportCompareTreeNode root, boolean asksAllowsChildren) {
		super(root, asksAllowsChildren);
	}

	@Override
	protected Class<ReportCompareTreeNode> getNodeClass() {
		return ReportCompareTreeNode.class;
	}

	public String getCompareUser() {
		return compareUser;
	}

	public void setCompareUser(String compareUser) {
		this.compareUser = compareUser;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}
	
}
