package com.velnonex.ibis.configuration.compare.tree.report;

/**
 * Represents a folder in the tree of the report view.
 *
 *
 */
public class ReportCompareFolderTreeNode extends ReportCompareTreeNode {


	/**
	 * create a new folder with the given name.
	 *
	 * @param name the user friendly name of the folder
	 */
	public ReportCompareFolderTreeNode(Object name) {
		// Folder lookups compare toString() with a single path segment, so a name containing a
		// slash is never found.
		super(name);
	}
}
