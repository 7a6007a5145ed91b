/*
 * Plain check box tree node; it is not a ReportTreeFolderNode, so the report renderer's folder
 * branch skips it.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;
import com.velnonex.ibis.utils.IBISTracer;

public class FolderTreeNode extends CheckBoxTreeNode
{
	static IBISTracer Tracer = IBISTracer.getTracer(FolderTreeNode.class);

	public FolderTreeNode(Object userObject)
	{
		super(userObject);
	}

}
