/*
 * Collects SQL builders for tables whose names the caller passes in, so unlike the other table
 * enums it keeps no name state. The enum has no constants and only holds static methods. Several
 * builders splice caller text straight into the SQL, so callers must pass valid SQL fragments.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexGenericTableDef {
	;

	/**
	 * CURRENT_TIMESTAMP goes in as SQL text and is not bound. Rows with status zero or above come
	 * back highest priority first, and rows of equal priority come back oldest retrieve time
	 * first.
	 */
	public static String selectEventsToAddToQueueStatement(final String tableName, final String CURRENT_TIMESTAMP) {
		return "SELECT * FROM " + tableName + " WHERE is_plugin_id = ? and retrieve_time < " + CURRENT_TIMESTAMP +
			" AND " + "  status >= 0 " +
			" ORDER BY priority DESC, retrieve_time ASC";
	}
	
	/**
	 * whereClause is appended with no separator, so it must start with a space and carry its own
	 * WHERE keyword.
	 */
	public static String deleteFromTableWithWhereClauseStatement(final String tableName, final String whereClause) {
		return "DELETE FROM " + tableName + whereClause;
	}

	public static String processArchiveEventsDeleteStatement(String tableName) {
		return "DELETE FROM " + tableName + " WHERE arc_timestamp < ?";
	}

	public static String deleteArchiveEventStatement(String tableName) {
		return "DELETE FROM " + tableName + " WHERE id=?";
	}

	public static String selectEntriesForMessageIDStatement(String tableName) {
		return "SELECT * FROM " + tableName + " WHERE message_id = ?";
	}

	public static String processArchiveEventsSelectStatement(String tableName) {
		return "SELECT * FROM " + tableName + " WHERE arc_timestamp < ?";
	}

	/**
	 * Copies the row with the bound id from tableFromName into tableToName, adds one to its status
	 * and sets arc_timestamp to the CURRENT_TIMESTAMP text. Message and comment become quoted
	 * literals, which leaves id as the only placeholder.
	 */
	public static String insertArchiveEventStatement(final String tableToName, final String tableFromName, final String CURRENT_TIMESTAMP,
			final String message, final String comment) {
		return "insert into " + tableToName +
			" (id, is_plugin_id, pk1, pk2, pk3, pk4," +
			"pk5, pk6, pk7, pk8, pk9, " +
			"is_structure_name, verb, priority, " +
			"timestamp, status, retrieve_time, arc_timestamp, is_message, is_comment) " +
			"select id, is_plugin_id, " +
			"pk1, pk2, pk3, pk4, pk5, pk6, pk7, pk8, pk9, is_structure_name, verb, priority, timestamp, status + 1, retrieve_time, " + CURRENT_TIMESTAMP + ", " + quoteLiteral(message) + ", " + quoteLiteral(comment) +
			" from " + tableFromName + " where id=?";
	}

	/**
	 * Doubles single quotes, so it's becomes 'it''s'. A null value becomes the literal 'null'
	 * through String.valueOf.
	 */
	private static String quoteLiteral(final String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public static String selectStatement(String tableName) {
		return "SELECT * FROM " + tableName;
	}
	
	public static String oracleUserSchemaStatement() {
		return "SELECT distinct OWNER FROM DBA_TAB_PRIVS WHERE GRANTEE = ?";
	}
	
	public static String oracleUserPrivilegesStatement() {
		return "SELECT distinct PRIVILEGE FROM DBA_TAB_PRIVS WHERE OWNER = ?";
	}

	public static String tableExistsStatement(String tableName) {
		// The condition is never true, so the query returns no rows and only its success or
		// failure matters.
		return "SELECT * FROM " + tableName + " WHERE 0=1 ";
	}

	public static String rowCountWithWhereClauseStatement(String tableNameWithWhereClause) {
		return "SELECT COUNT( * ) FROM " + tableNameWithWhereClause;
	}

	static String updateIsUserStatement(String tableName) {
		return "UPDATE "+tableName+" SET IS_USER = ? WHERE IS_USER = ?";
	}

	static String selectFromTableWithWhereClauseStatement(String tableName, String whereClause) {
		return "SELECT * FROM " + tableName + whereClause;
	}

	static String deleteFromTableForWorkFlowIdStatement(String tableName) {
		return "DELETE FROM " + tableName + " WHERE is_workflowId = ? ";
	}

	
}
