/*
 * Table model that turns each SBOMLibrary row into three text columns: name, version and a
 * combined license string. No cell can be edited.
 */
package com.velnonex.ibis.configuration.utils.dialogs;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.ui.util.ResourceManager;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.sbom.SBOMLibrary;
import com.velnonex.ibis.utils.sbom.SBOMLicense;

import java.util.List;
import java.util.stream.Collectors;

public class ThirdPartyInformationTableModel extends AbstractBaseTableModel<SBOMLibrary> {

	/**
	 * These indices must follow the order of the headers passed to super in the constructor.
	 */
	private static final int COLUMN_LIBRARY_NAME = 0;
	private static final int COLUMN_VERSION_NUMBER = 1;
	private static final int COLUMN_LICENSE_TYPE = 2;

	public ThirdPartyInformationTableModel(ResourceManager resourceManager) {
		super(
				resourceManager.getString("ThirdPartyTable.Column.Library"),
				resourceManager.getString("ThirdPartyTable.Column.Version"),
				resourceManager.getString("ThirdPartyTable.Column.LicenseName")
		);
	}

	@Override
	public Class<SBOMLibrary> getRowClass() {
		return SBOMLibrary.class;
	}

	@Override
	public boolean isCellEditable(final int rowIndex, final int columnIndex) {
		return false;
	}
	@Override
	public Object getValueAt(final int rowIndex, final int columnIndex) {
		SBOMLibrary row = this.getRow(rowIndex);
		switch (columnIndex) {
		case COLUMN_LIBRARY_NAME:
			return row.getName();
		case COLUMN_VERSION_NUMBER:
			return row.getVersion();
		case COLUMN_LICENSE_TYPE:
			return this.getLicenseTypes(row);
		default:
			// Any other column index returns an empty string instead of failing.
			return "";
		}
	}

	/**
	 * Gets one label per license, drops unset labels, sorts the rest and joins them with ", ". For
	 * example, licenses with ids "Z" and "A" give "A, Z".
	 */
	private String getLicenseTypes(SBOMLibrary row) {
		List<SBOMLicense> licenses = row.getLicenses();
		// An empty list returns "" straight away.
		if (licenses.isEmpty()) {
			return "";
		}
		return licenses.stream()
				.map(this::getLicenseName)
				.filter(StringUtil::isSet)
				.sorted()
				.collect(Collectors.joining(", "));
	}

	/**
	 * Prefers the license id and falls back to the name when the id is not set. If both are unset,
	 * the filter in getLicenseTypes drops the entry.
	 */
	private String getLicenseName(SBOMLicense license) {
		if (StringUtil.isSet(license.getId())) {
			return license.getId();
		}
		return license.getName();
	}

}
