/*
 * Reads the EDI user log table through the shared QueryData code, optionally limited to the
 * visible users via the user-data column. readCell writes every cell as text and, as a side
 * effect, remembers the first column's value in the columnName field. The create statement and the
 * flag telling whether one was configured are static, so setCreateTable changes them for all
 * instances and getCreateTable and isEDIUserCreateQueryExistInLogsDBConfig read that shared state.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.dom4j.Element;

public class QueryDataEDIUserLog extends QueryData {

	private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataEDIUserLog.class);

	private static final String[] LOG_COLUMNS = VelnonexEDIUserLogTableDef.columns();

	private static String createTable = VelnonexEDIUserLogTableDef.createStatement();
	
    /**
     * Starts true and only updateCreateTable sets it false, when given null; a later non-null
     * statement does not set it back to true.
     */
    private static boolean isEDIUserCreateQueryExistInLogsDBConfig = true;

	/**
	 * Holds the last non-null value read from the first column of LOG_COLUMNS; readCell's
	 * parameter of the same name hides it, hence the explicit this.
	 */
	String columnName;

	public QueryDataEDIUserLog() {
		// Default empty constructor
	}
	
	public QueryDataEDIUserLog(String xmlRequest, Set<String> visibleUsers) throws VelnonexException {
		super(xmlRequest);
		tableNames = VelnonexEDIUserLogTableDef.tableName();

		if (visibleUsers != null) {
			// A non-null set, even an empty one, installs the filter; null means no restriction.
			setFilter(VelnonexEDIUserLogTableDef.IS_USER_DATA.columnName(), visibleUsers);
		}
	}

	@Override
	public String getUserColumnName() {
		return VelnonexEDIUserLogTableDef.IS_USER_DATA.columnName();
	}

	// ----------------------------------------------------------------
	// default methods implementation
	// ----------------------------------------------------------------

	@Override
	void resetColumnsToDefault() {
		Tracer.debug("resetColumnsToDefault: ");
		columns = LOG_COLUMNS;
	}

	@Override
	void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
			throws SQLException {
		// Both branches read with getString, so dates and numbers appear as the driver's string
		// form, not converted as in the other log readers.
		Object type = columnTypes.get(columnName.toUpperCase());
		// type is not String
		if ((type != null) && !type.equals(STRING)) {
			String s = result.getString(resultColumnNr);
			if (s != null) {
				element.setText(s);
			}
		} else {
			String s = result.getString(resultColumnNr);
			if (s != null) {
				element.setText(s);
				// Exact, case-sensitive match; a null cell leaves the previously stored value in
				// place.
				if (LOG_COLUMNS[0].equals(columnName)) {
					this.columnName = s;
				}
			}
		}
	}

	@Override
	void setTableName(String tableName) {
		if (tableName != null)
			VelnonexEDIUserLogTableDef.setTableName(tableName);
	}

	@Override
	void setCreateTable(String newCreateTable) {
		updateCreateTable(newCreateTable);
	}

	/**
	 * Static, because both fields it changes are shared by all instances; null keeps the current
	 * statement and only clears the flag.
	 */
	private static void updateCreateTable(String newCreateTable) {
		Tracer.debug("updateCreateTable: ");
		if (newCreateTable != null)
			createTable = newCreateTable;
		else
		    isEDIUserCreateQueryExistInLogsDBConfig = false;
	}

	@Override
	void setCreateIndex(String createIndex) {
		// Empty implementation
	}

	@Override
	public Element addColumnElement(Element element, String columnName) {
		// Case-insensitive match on the user-data column.
		Element elem = super.addColumnElement(element, columnName);
		if (columnName.equalsIgnoreCase("is_userData"))
			elem.addAttribute("type", "i18n");
		return elem;
	}

      public static String getCreateTable() {
            return createTable;
      }
      
      public static boolean isEDIUserCreateQueryExistInLogsDBConfig() {
            return isEDIUserCreateQueryExistInLogsDBConfig;
      }

}
