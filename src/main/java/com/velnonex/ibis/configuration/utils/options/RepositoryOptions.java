package com.velnonex.ibis.configuration.utils.options;

import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterTableModel;
import com.velnonex.ibis.configuration.repository.content.views.standard.VersionsTableModel;
import com.velnonex.ibis.utils.property.type.BoundsProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

/**
 * Holds the repository view's dividers, selection and sort settings. The "Repository." prefix
 * keeps these keys separate from RepositoryFileBrowserOptions, even where field names match. The
 * objects table takes its sort-order default from AbstractRepositoryFilterTableModel. The versions
 * table takes its default from VersionsTableModel, so each default follows its own table model's
 * constant.
 */
public final class RepositoryOptions {

	/**
	 * Private, so no instances exist.
	 */
	private RepositoryOptions() {
	}

	/**
	 * Divider Location between Tree and Objects
	 */
	public static final IntegerProperty DividerLocationTreeAndObjects = new IntegerProperty(
			"Repository.divider.TreeAndObjects", Integer.valueOf(240));

	/**
	 * Divider Location between Objects and Versions
	 */
	public static final IntegerProperty DividerLocationObjectsAndVersions = new IntegerProperty(
			"Repository.divider.ObjectsAndVersions", Integer.valueOf(400));

	/**
	 * Divider Location between Rules and Sets of the RuleRepository
	 */
	public static final IntegerProperty DividerLocationRulesAndRuleSets = new IntegerProperty(
			"Repository.divider.RulesAndRuleSets", Integer.valueOf(90));

	/**
	 * Divider Location between Rules and Versions of the RuleRepository
	 */
	public static final IntegerProperty DividerLocationRulesAndVersions = new IntegerProperty(
			"Repository.divider.RulesAndVersions", Integer.valueOf(400));

	/**
	 * Last selected tree node
	 */
	public static final StringProperty SelectedTreeNode = new StringProperty("Repository.SelectedTreeNode");

	/**
	 * Sort column of objects table
	 */
	public static final IntegerProperty ObjectsTableSortColumn = new IntegerProperty("Repository.ObjectsTableSortColumn", Integer.valueOf(1));

	/**
	 * Sort order of objects table
	 */
	public static final IntegerProperty ObjectsTableSortOrder = new IntegerProperty("Repository.ObjectsTableSortOrder", AbstractRepositoryFilterTableModel.ASCENDING);
	

	/**
	 * Sort column of Versions table
	 */
	public static final IntegerProperty VersionsTableSortColumn = new IntegerProperty("Repository.VersionsTableSortColumn", Integer.valueOf(0));

	/**
	 * Sort order of Versions table
	 */
	public static final IntegerProperty VersionsTableSortOrder = new IntegerProperty("Repository.VersionsTableSortOrder", VersionsTableModel.DESCENDING);

	/**
	 * Selected repository view
	 */
	public static final IntegerProperty SelectedRepositoryView = new IntegerProperty("Repository.SelectedRepositoryView", Integer.valueOf(0));

	/**
	 * Repository FileWizard dialog bounds
	 */
	public static final BoundsProperty FileWizardBounds = new BoundsProperty("Repository.FileWizard.Bounds", -1, -1, 608, 508);
}
