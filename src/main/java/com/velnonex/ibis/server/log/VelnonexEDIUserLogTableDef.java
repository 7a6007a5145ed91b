/*
 * Defines the three-column table that stores user data per rule name as a CLOB with a timestamp,
 * and builds its SQL. The builders insert, update and select rows keyed by rule name, and each one
 * reads the shared mutable table name when it is called.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexEDIUserLogTableDef {
	IS_RULE_NAME("is_ruleName", "VARCHAR"),
	IS_USER_DATA("is_userData", "CLOB"),
	IS_TIME("is_time", "BIGINT");

	private static String tableName = "velnonexEDIUser";

	private static final String SELECT_FROM="SELECT * FROM ";
	private static final String WHERE_KEY=" WHERE ";

	/**
	 * The value is padded with spaces, so with the default name selectEDIRuleMetaDataStatement
	 * yields "SELECT * FROM velnonexEDIUser WHERE is_ruleName = ? ".
	 */
	private static final String VALUE=" = ? ";

	private final String columnName;
	private final String columnType;

	VelnonexEDIUserLogTableDef(final String columnName, final String columnType) {
		this.columnName = columnName;
		this.columnType = columnType;
	}

	public static String tableName() {
		return tableName;
	}

	@Override
	public String toString() {
		return columnName;
	}

	public static String[] columns() {
		final VelnonexEDIUserLogTableDef[] values = values();
		final String[] stringValues = new String[values.length];

		for (int i = 0; i < values.length; i++) {
			stringValues[i] = values[i].toString();
		}

		return stringValues;
	}

	private static String getColumnDeclarations() {
		final VelnonexEDIUserLogTableDef[] values = values();
		final StringBuilder sb = new StringBuilder();

		for (int i = 0; i < values.length; i++) {
			final VelnonexEDIUserLogTableDef value = values[i];

			if (i > 0) {
				sb.append(", ");
			}

			sb.append(value.columnName);
			sb.append(" ");
			sb.append(value.columnType);
		}

		return sb.toString();
	}

	public static String createStatement() {
		return "CREATE CACHED TABLE " + tableName + " (" + getColumnDeclarations() + ")";
	}

	public static String insertStatement() {
		return "INSERT INTO " + tableName + " (" + IS_RULE_NAME + ", " + IS_USER_DATA + ", " + IS_TIME + ") VALUES (?,?,?)";
	}
	
	/**
	 * Bind order: user data, time, then the rule name that selects the row.
	 */
	public static String updateStatement() {
		return "UPDATE " + tableName + " SET " +IS_USER_DATA +" = ?," + IS_TIME +" = ? WHERE " + IS_RULE_NAME + " = ?";
	}
	
	static String selectEDIRuleMetaDataStatement() {
		return SELECT_FROM +tableName+ WHERE_KEY +IS_RULE_NAME + VALUE;
	}

	static void setTableName(final String tableName) {
		VelnonexEDIUserLogTableDef.tableName = tableName;
	}

	public String columnName() {
		return columnName;
	}

	/**
	 * Matches on the user data column itself: rows whose data equals the second placeholder get
	 * the value of the first.
	 */
	static String updateIsUserDataStatement() {
		return "UPDATE " + tableName + " SET " +IS_USER_DATA +" = ?" + WHERE_KEY +IS_USER_DATA + " = ?";
	}
}
