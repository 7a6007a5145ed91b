/*
 * Table model for system variables: module name, module type and variable name lead, followed by
 * the source and remote system columns from BaseDeploymentTableModel.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

/**
 * Deployment table of the system variables: module name, module type and variable name.
 */
public class VariablesDeploymentTableModel extends BaseDeploymentTableModel {

	public VariablesDeploymentTableModel(String[] remoteSystems) {
		this(remoteSystems, COLUMN_NAMES.getColumnLocalsystem());
	}

	public VariablesDeploymentTableModel(String[] remoteSystems, String sourceSystemColumnName) {
		super(new String[] { COLUMN_NAMES.getColumnModulename(), COLUMN_NAMES.getColumnModuletype(),
				COLUMN_NAMES.getColumnPropertyname() }, sourceSystemColumnName, remoteSystems);
	}

	@Override
	protected String getLeadingValue(DeploymentTableRow row, int columnIndex) {
		// The variable name is kept in the row's property name, and every index above 1 returns
		// it.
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
