/*
 * Abstract table model for deployment rows. Its header is the subclass's leading columns, then the
 * source system column, then one column per remote system. getValueAt and setValueAt sort a column
 * index into a leading value supplied by the subclass, the row's local value, or the row's remote
 * value. The remote index is the column's offset past the local column. Only remote columns can be
 * edited.
 */
package com.velnonex.ibis.configuration.wizards.deployments.workflow.tables;

import com.velnonex.ibis.configuration.ui.table.AbstractBaseTableModel;
import com.velnonex.ibis.configuration.wizards.deployments.workflow.tables.renderer.DeploymentColumnNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Deployment table: the leading columns describe the property, the last of them holds the local
 * (or source) value, and one column per remote system follows, holding a RemoteSystemValue.
 */
public abstract class BaseDeploymentTableModel extends AbstractBaseTableModel<DeploymentTableRow> {

	protected static final DeploymentColumnNames COLUMN_NAMES = new DeploymentColumnNames();

	/** Number of columns before the first remote system; the local value is the last of them. */
	private final int leadingColumnCount;

	protected BaseDeploymentTableModel(String[] leadingColumns, String sourceSystemColumnName, String[] remoteSystems) {
		super(buildHeaders(leadingColumns, sourceSystemColumnName, remoteSystems));
		// The +1 counts the source column. For example, two leading columns and remotes A and B
		// give headers [L0, L1, Source, A, B] and a count of 3.
		this.leadingColumnCount = leadingColumns.length + 1;
	}

	private static String[] buildHeaders(String[] leadingColumns, String sourceSystemColumnName, String[] remoteSystems) {
		List<String> headers = new ArrayList<>(Arrays.asList(leadingColumns));
		headers.add(sourceSystemColumnName);
		headers.addAll(Arrays.asList(remoteSystems));
		return headers.toArray(new String[0]);
	}

	/** Value of a descriptive column (before the local value column). */
	protected abstract String getLeadingValue(DeploymentTableRow row, int columnIndex);

	@Override
	public Class<DeploymentTableRow> getRowClass() {
		return DeploymentTableRow.class;
	}

	@Override
	public Object getValueAt(DeploymentTableRow row, int columnIndex) {
		if (columnIndex < leadingColumnCount - 1) {
			return getLeadingValue(row, columnIndex);
		}
		if (columnIndex == leadingColumnCount - 1) {
			return row.getLocalSystemValue();
		}
		// In that example, column 4 maps to remote index 4 - 3 = 1, which is B.
		return row.getRemoteSystemValue(columnIndex - leadingColumnCount);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The row index is ignored, so leading and local columns are read-only in every row.
		return columnIndex >= leadingColumnCount;
	}

	@Override
	public void setValueAt(Object value, DeploymentTableRow row, int columnIndex) {
		// Writes to leading or local columns are ignored.
		if (columnIndex >= leadingColumnCount) {
			// Accepts either a RemoteSystemValue, whose text is taken, or a String; any other type
			// throws ClassCastException.
			String text = (value instanceof RemoteSystemValue) ? ((RemoteSystemValue) value).getValue() : (String) value;
			RemoteSystemValue remoteSystemValue = row.getRemoteSystemValue(columnIndex - leadingColumnCount);
			// Creates a value when the row has none at that index; otherwise the existing value is
			// updated in place.
			if (remoteSystemValue == null) {
				row.setRemoteSystemValue(new RemoteSystemValue(text), columnIndex - leadingColumnCount);
			} else {
				remoteSystemValue.setValue(text);
			}
		}
	}
}
