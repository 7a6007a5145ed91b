/*
 * Holds one import table row as a map from column identifier to string value, with constants
 * naming the columns that the model and the editors look up.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.utils.IBISTracer;

import java.util.HashMap;
import java.util.Map;

public class LDAPUserImportTableRow {

	private static final IBISTracer TRACER = IBISTracer.getTracer(LDAPUserImportTableRow.class);

	public static final String COLUMN_DO_IMPORT_IDENTIFIER = "DoImport";
	public static final String COLUMN_PROCESS_ROLE_IDENTIFIER = "ProcessRole";
	public static final String COLUMN_ROLE_IDENTIFIER = "Role";
	public static final String COLUMN_USER_GROUP_IDENTIFIER = "UserGroup";
	public static final String COLUMN_USER_NAME_IDENTIFIER = "UserName";
	public static final String COLUMN_PASSWORD_IDENTIFIER = "Password";
	public static final String COLUMN_PASSWORD_RETRY_IDENTIFIER = "PasswordRetry";

	private final Map<String, String> columnValues = new HashMap<>();

	public void setDoUserImport(Boolean isUserImportOk) {
		// A null argument means the user is imported, so DoImport becomes true.
		Boolean doUserImport = true;
		if (isUserImportOk != null) {
			doUserImport = isUserImportOk;
		}
		setColumnValue(COLUMN_DO_IMPORT_IDENTIFIER, String.valueOf(doUserImport));
	}

	public void setColumnValue(String columnName, String value) {
		columnValues.put(columnName, value);
	}

	/**
	 * Same as setColumnValue with the PasswordRetry identifier.
	 */
	public void setRetryPasswordColumnValue(String value) {
		columnValues.put(COLUMN_PASSWORD_RETRY_IDENTIFIER, value);
	}

	public String getColumnValue(String columnName) {
		if (columnValues.containsKey(columnName)) {
			return columnValues.get(columnName);
		} else {
			// Missing columns are logged at info level and read as an empty string; a key stored
			// with a null value still returns null.
			if (TRACER.isInfoEnabled()) {
				TRACER.info("No value for column [" + columnName + "] found.");
			}
			return "";
		}
	}
}
