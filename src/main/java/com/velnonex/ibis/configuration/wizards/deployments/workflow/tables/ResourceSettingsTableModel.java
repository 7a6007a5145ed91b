/*
 * Table model for resource settings with five leading columns, each read from a
 * DeploymentTableRow: artifact name, artifact type, partner id, referenced workflow and resource
 * link. The source and remote system columns from BaseDeploymentTableModel follow them.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

/**
 * Deployment table of the resources of a system diagram: artifact name and type, partner id,
 * referenced workflow and resource link.
 */
public class ResourceSettingsTableModel extends BaseDeploymentTableModel {

	public ResourceSettingsTableModel(String[] remoteSystems) {
		this(remoteSystems, COLUMN_NAMES.getColumnLocalsystem());
	}

	public ResourceSettingsTableModel(String[] remoteSystems, String sourceSystemColumnName) {
		// The order of these names must match the cases in getLeadingValue, because the column
		// index selects the row field.
		super(new String[] { COLUMN_NAMES.getColumnArtifactName(), COLUMN_NAMES.getColumnArtifactType(),
				COLUMN_NAMES.getColumnPmNameId(), COLUMN_NAMES.getColumnReferencedTWF(),
				COLUMN_NAMES.getColumnResourceLinks() }, sourceSystemColumnName, remoteSystems);
	}

	@Override
	protected String getLeadingValue(DeploymentTableRow row, int columnIndex) {
		// Artifact name and type come from the row's module name and type, and the resource link
		// comes from its property name. Any index above 3 falls through to the property name.
		switch (columnIndex) {
		case 0:
			return row.getModuleName();
		case 1:
			return row.getModuleType();
		case 2:
			return row.getPIdName();
		case 3:
			return row.getReferencedTWF();
		default:
			return row.getPropertyName();
		}
	}
}
