/*
 * Declares the saved state of the repository file browser dialog as static properties. They cover
 * the divider position (180), the last selected node of the tree, of the mapping templates view
 * and of the workflow test view, the sort column and sort order of the objects table, and the
 * dialog bounds (900 by 500). The sort order defaults to
 * AbstractRepositoryFilterTableModel.ASCENDING, so the stored number follows that model's
 * encoding. The mapping templates node defaults to a string built from @@@ separated parts.
 * SelectedTreeNode is created with only a key, and the workflow test node passes an explicit null
 * default.
 */
package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

public final class RepositoryFileBrowserOptions {

	private RepositoryFileBrowserOptions() {
	}

	/**
	 * Divider Location between Tree and Objects
	 */
	public static final IntegerProperty DividerLocation = new IntegerProperty("RepositoryFileBrowser.dividerLocation", Integer.valueOf(180));


	/**
	 * Last selected tree node
	 */
	public static final StringProperty SelectedTreeNode = new StringProperty("RepositoryFileBrowser.SelectedTreeNode");

	/**
	 * Last selected mapping templates node
	 */
	public static final StringProperty SelectedMappingTemplatesNode = new StringProperty("RepositoryFileBrowser.SelectedMappingTemplatesNode", "@@@Global@@@System@@@Mapping Templates");

	/**
	 * Last selected test node
	 */
	public static final StringProperty SelectedWorkflowTestNode = new StringProperty("RepositoryFileBrowser.SelectedWorkflowTestNode", null);


	/**
	 * Sort column of objects table
	 */
	public static final IntegerProperty ObjectsTableSortColumn = new IntegerProperty("RepositoryFileBrowser.ObjectsTableSortColumn", Integer.valueOf(1));

	/**
	 * Sort order of objects table
	 */
	public static final IntegerProperty ObjectsTableSortOrder = new IntegerProperty("RepositoryFileBrowser.ObjectsTableSortOrder", AbstractRepositoryFilterTableModel.ASCENDING);


	/**
	 * RepositoryFileBrowser dialog bounds
	 */
	public static final BoundsProperty Bounds = new BoundsProperty("RepositoryFileBrowser.Bounds", -1, -1, 900, 500);
}
