/*
 * Defines the process log table, keeping its twenty columns as constants, and builds the SQL for
 * writing and querying entries. Entries are keyed mostly by workflow id, and the updates rewrite
 * global process ids, workflow ids or owners in place. Each builder reads the shared table name
 * when called, and qualified prefixes a column with that same name.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexLogTableDef {
    IS_GLOBAL_PID("is_globalPId", "VARCHAR"),
    IS_WORKFLOW_ID("is_workflowId", "BIGINT"),
    IS_WORKFLOW_NAME("is_workflowName", "VARCHAR"),
    IS_TAG("is_tag", "VARCHAR"),
    IS_INPUT_MODULE("is_inputModule", "VARCHAR"),
    IS_OUTPUT_MODULE("is_outputModule", "VARCHAR"),
    IS_INPUT_SIZE("is_inputSize", "BIGINT"),
    IS_OUTPUT_SIZE("is_outputSize", "BIGINT"),
    IS_START_TIME("is_startTime", "BIGINT"),
    IS_ENDTIME("is_endTime", "BIGINT"),
    IS_SUCCESS("is_success", "BIT"),
    IS_MESSAGE("is_message", "VARCHAR"),
    IS_OWNER("is_owner", "VARCHAR"),
    IS_PRIORITY("is_priority", "INTEGER"),
    IS_NODE("is_node", "VARCHAR"),
    /**
     * Unlike the other columns these carry a length, which goes into the CREATE statement as
     * written.
     */
    IS_USER_DEFINED1("is_userDefined1", "VARCHAR(256)"),
    IS_USER_DEFINED2("is_userDefined2", "VARCHAR(256)"),
    IS_USER_DEFINED3("is_userDefined3", "VARCHAR(256)"),
    IS_USER_DEFINED4("is_userDefined4", "VARCHAR(256)"),
    IS_USER_DEFINED5("is_userDefined5", "VARCHAR(256)");
    
    private static String tableName = "velnonexLog";

    private final String columnName;
    private final String columnType;

    VelnonexLogTableDef(final String columnName, final String columnType) {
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

    /**
     * This is an instance method, so it is called on a constant such as IS_TAG.columns(); every
     * constant returns the same twenty names in declaration order.
     */
    public String[] columns() {
    	VelnonexLogTableDef[] values = values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    private static String getColumnDeclarations() {
        final VelnonexLogTableDef[] values = values();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            final VelnonexLogTableDef value = values[i];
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

    /**
     * Package-private here, so only code in this package can rename the table.
     */
    static void setTableName(final String tn) {
        tableName = tn;
    }
    
    /**
     * With the default table name, IS_TAG.qualified() gives "velnonexLog.is_tag". It follows later
     * setTableName calls.
     */
    public String qualified() {
    	return tableName + "." + columnName;
    }
    
    /**
     * Twenty columns and twenty placeholders follow declaration order, so each value's bind index
     * equals its constant's ordinal plus one.
     */
    public static String insertStatement() {
    	return "INSERT INTO " + tableName + " (" + IS_GLOBAL_PID + ", " + IS_WORKFLOW_ID
    	+ ", " + IS_WORKFLOW_NAME + ", " + IS_TAG + ", " + IS_INPUT_MODULE + "," + IS_OUTPUT_MODULE
    	+ ", " + IS_INPUT_SIZE + ", " + IS_OUTPUT_SIZE + ", " + IS_START_TIME + ", " + IS_ENDTIME
    	+ ", " + IS_SUCCESS + ", " + IS_MESSAGE + ", " + IS_OWNER + ", " + IS_PRIORITY 
    	+ ", " + IS_NODE + ", " + IS_USER_DEFINED1+ ", " + IS_USER_DEFINED2 + ", " + IS_USER_DEFINED3 +  
      	", " + IS_USER_DEFINED4 + ", " + IS_USER_DEFINED5  + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";    	    	
    }

	static String selectCountSystemLogPIDStatement() {
		return "SELECT COUNT(*) FROM "+tableName+" WHERE "+IS_WORKFLOW_ID+" = ?";
	}

	static String updateGlobalSystemIDLogStatement() {
		// Bind order: new global id, workflow id, old global id; only rows matching both old
		// values change.
		return "UPDATE "+tableName+" SET "+IS_GLOBAL_PID+" = ? WHERE "+IS_WORKFLOW_ID+" = ? AND "+IS_GLOBAL_PID+" = ?";
	}

	static String updateWorkflowSystemIDLogStatement() {
		return "UPDATE "+tableName+" SET "+IS_WORKFLOW_ID+" = ? WHERE "+IS_WORKFLOW_ID+" = ?";
	}

	/**
	 * Bind order: workflow id, output module, output size, success. The newest entry by end time,
	 * then by start time, comes first.
	 */
	static String selectErrorMsgFromVelnonexLogStatement() {
		return "SELECT " + IS_MESSAGE+" from " + tableName +
				" WHERE " +IS_WORKFLOW_ID+" = ?" +
				" AND " +IS_OUTPUT_MODULE+" = ?" +
				" AND " +IS_OUTPUT_SIZE+ " = ?" +
				" AND " +IS_SUCCESS+"=? ORDER BY "+IS_ENDTIME+" DESC, "+IS_START_TIME+" DESC";
	}

	public static String selectSystemLogQueryStatement() {
		// Counts successful rows per owner by comparing the BIT column with the literal '1';
		// columnName gives the same text as toString.
		return "select distinct " + IS_OWNER.columnName() + ",  count(*) as countRow" + " from " + tableName + " where " + IS_SUCCESS.columnName() + "= '1' group by " + IS_OWNER.columnName();
	}

	static String selectSpecialSystemLoggingStatement() {
		return "SELECT "+IS_WORKFLOW_ID+" FROM "+tableName+" WHERE "+IS_WORKFLOW_NAME+" = ?";
	}

	static String deleteSystemLogEntryStatement() {
		// The workflow id is fixed at 0 here, and only the end time is bound.
		return "DELETE FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = 0 AND " + IS_ENDTIME + " = ? ";
	}

	static String selectWorkFlowNameAndMaxEndTimeForProcessIdStatement() {
		// For the bound workflow id, returns each workflow name with its latest end time and its
		// row count.
		return "SELECT "+IS_WORKFLOW_NAME+", MAX("+IS_ENDTIME+"), COUNT(*) FROM "+tableName+" WHERE "+IS_WORKFLOW_ID+" = ? GROUP BY "+IS_WORKFLOW_NAME;
	}

	static String updateIsOwnerStatement() {
		return "UPDATE "+tableName+" SET "+IS_OWNER+" = ? WHERE "+IS_OWNER+" = ?";
	}

	public String columnName() {
		return columnName;
	}
    
}
