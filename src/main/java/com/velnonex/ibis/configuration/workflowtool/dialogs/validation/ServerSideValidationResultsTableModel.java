/*
 * Maps each ServerSideValidationResult row to six display columns: severity icon, workflow diagram
 * name, workflow version, affected module, violation type and description. Headers and most cell
 * texts come from BasePanel.getLangString, and the COLUMN_ constants are the indexes the table
 * uses to size and render columns. getValueAt dispatches on the column index; the description
 * works only for repository-link consistency results and throws for any other result subtype.
 */
package com.velnonex.ibis.configuration.workflowtool.dialogs.validation;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.validation.ValidationJobType;
import com.velnonex.ibis.server.validation.impl.RepositoryLinksConsistencyCheckResult;
import com.velnonex.ibis.server.validation.impl.ServerSideValidationResult;

public class ServerSideValidationResultsTableModel extends AbstractBaseTableModel<ServerSideValidationResult> {

	/**
	 * These indexes must match the order of the header array in getColumnNames.
	 */
	public static final int COLUMN_SEVERITY = 0;

	public static final int COLUMN_DIAGRAM = 1;

	public static final int COLUMN_VERSION = 2;

	public static final int COLUMN_MODULE = 3;
	
	public static final int COLUMN_VIOLATION = 4;
	
	public static final int COLUMN_DESCRIPTION = 5;

	private static String[] getColumnNames() {
		// Header order must agree with the COLUMN_ constants; e.g. index 2 is the version header.
		return new String[] { BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnSeverity"), BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnDiagram"), BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnVersion"), BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnModule"), BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnViolation"), BasePanel.getLangString("ServerSideValidations.ResultDialog.Table.ColumnDescription"),};
	}

	public ServerSideValidationResultsTableModel() {
		super(getColumnNames());
	}

	@Override
	public Class<ServerSideValidationResult> getRowClass() {
		return ServerSideValidationResult.class;
	}

	@Override
	public Object getValueAt(final ServerSideValidationResult resultItem, final int columnIndex) {
		switch (columnIndex) {
		case COLUMN_SEVERITY:
			// Every row returns the same warning icon path, which IconCellRenderer draws; no
			// severity is read from the result.
			return "32x32/colored/message-type_warning_32.png";
		case COLUMN_DIAGRAM:
			return resultItem.getWorkflowName().getName();
		case COLUMN_VERSION:
			return resultItem.getWorkflowVersion();
		case COLUMN_MODULE:
			return this.getAffectedModuleName(resultItem);
		case COLUMN_VIOLATION:
			return this.getViolationText(resultItem.getJobType());
		case COLUMN_DESCRIPTION:
			return this.getDescription(resultItem);
		default:
			// Any index outside 0 to 5 is rejected.
			throw new IllegalArgumentException("Invalid column index " + columnIndex);
		}
	}
	
	private String getViolationText(final ValidationJobType jobType) {
		
		String keyBase = "ServerSideValidations.ResultDialog.ResultItem.Violation.";
		
		// The key is the prefix plus the job type's toString, so each ValidationJobType value
		// needs a matching language entry; a null job type yields the suffix "null".
		return BasePanel.getLangString(keyBase + jobType);
	}

	private String getAffectedModuleName(final ServerSideValidationResult resultItem) {
		String moduleName = resultItem.getModuleName().getName();
		
		// A name of Workflow and an empty name both fall back to the localized not-available text;
		// any other name is shown unchanged.
		if(!moduleName.equals("Workflow") && !"".equals(moduleName)) {
			return moduleName;
		}
		
		String keyNotAvailableText = "ServerSideValidations.ResultDialog.ResultItem.ModuleNameNotAvailable";
		return BasePanel.getLangString(keyNotAvailableText);
		
	}

	
	private String getDescription(final ServerSideValidationResult result) {
		// Chooses the description by runtime type; any other result class reaches the exception,
		// which getValueAt lets propagate.
		if (result instanceof RepositoryLinksConsistencyCheckResult) {
			return this.getDescription((RepositoryLinksConsistencyCheckResult) result);
		} 

		throw new IllegalArgumentException("Unknown validation type!");
	}
	
	private String getDescription(final RepositoryLinksConsistencyCheckResult result) {
		// The repository reference string itself is the description text.
		return result.getRepositoryReference();
	}
}
