/*
 * Base report tree node; compareTo orders nodes by their string form, ignoring case.
 */
package com.velnonex.ibis.configuration.statistic.reporttree;

import com.velnonex.ibis.configuration.utils.trees.CheckBoxTreeNode;

public class ReportTreeNode extends CheckBoxTreeNode 
{
	public ReportTreeNode(Object userObject)
	{
		super(userObject);
	}
	
	public int compareTo(Object o)
	{
		// Example: "alpha" sorts before "Beta", and a null argument compares as the text "null".
		return String.valueOf(this).compareToIgnoreCase(String.valueOf(o));
	}
	
}
