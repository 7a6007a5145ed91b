/*
 * Report comparison node that also stores a report identifier, which stays null when the
 * single-argument constructor is used.
 */
package com.velnonex.ibis.configuration.compare.tree.report;

public class ReportNode extends ReportCompareTreeNode {

	private String myReportID;
	
	public ReportNode(Object userObject) {
		super(userObject);
	}

	public ReportNode(Object userObject, String id) {
		super(userObject);
		myReportID = id;
	}


	public String getMyReportID() {
		return myReportID;
	}
}
