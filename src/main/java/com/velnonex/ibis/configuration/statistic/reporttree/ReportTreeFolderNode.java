/*
 * Marker type that the renderer and ReportTreeUtils recognize as a folder.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

public class ReportTreeFolderNode extends ReportTreeNode
{

	public ReportTreeFolderNode(Object userObject)
	{
		super(userObject);
	}
}
