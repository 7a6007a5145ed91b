/*
 * Tree node for a report that carries an ID and a report type; the renderer maps the type to an
 * icon, and ReportTreeUtils treats the node as a report.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

public class ReportTreeReportNode extends ReportTreeNode
{

	private String myReportID = null;

	private String myReportType = null;

	public ReportTreeReportNode(Object userObject, String id, String reportType)
	{
		super(userObject);
		this.myReportID = id;
		this.myReportType = reportType;
	}

	public String getID()
	{
		return myReportID;
	}

	public String setReportType(String reportType)
	{
		this.myReportType = reportType;
		return reportType;
	}

	public String getReportType()
	{
		return myReportType;
	}
}
