/*
 * Table model for module properties. Three leading columns show module name, module type and
 * property name, followed by the source system column and one column per remote system as
 * BaseDeploymentTableModel lays them out.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

/**
 * Deployment table of the system connectors: module name, module type and module property.
 */
public class ModuleDeploymentTableModel extends BaseDeploymentTableModel {

	public ModuleDeploymentTableModel(String[] remoteSystems) {
		// Without a given column name, the source column is headed by the local system label.
		this(remoteSystems, COLUMN_NAMES.getColumnLocalsystem());
	}

	public ModuleDeploymentTableModel(String[] remoteSystems, String sourceSystemColumnName) {
		super(new String[] { COLUMN_NAMES.getColumnModulename(), COLUMN_NAMES.getColumnModuletype(),
				COLUMN_NAMES.getColumnModulePropertyName() }, sourceSystemColumnName, remoteSystems);
	}

	@Override
	protected String getLeadingValue(DeploymentTableRow row, int columnIndex) {
		// Every column index above 1 yields the property name, which fills the third leading
		// column.
		switch (columnIndex) {
		case 0:
			return row.getModuleName();
		case 1:
			return row.getModuleType();
		default:
			return row.getPropertyName();
		}
	}
}
