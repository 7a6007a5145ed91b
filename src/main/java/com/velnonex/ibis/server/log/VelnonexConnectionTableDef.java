/*
 * Describes one table as enum constants, each holding a column name and SQL type, and builds SQL
 * strings for it. Because toString returns the column name, the builders concatenate constants
 * straight into SQL text. Every builder reads the shared static table name when it is called, so a
 * setTableName call changes all statements built afterwards but not strings already built.
 * createStatement and columns follow constant declaration order, while the insert and update
 * builders name their columns explicitly, so each string fixes its own placeholder order.
 */
package com.velnonex.ibis.server.log;

/**
 * This is the table, that keeps track of links to sub systems, like portal or
 * process user server.
 */
public enum VelnonexConnectionTableDef {
	/**
	 * Declaration order sets the column order of the created table and of columns(), so moving a
	 * constant changes the table layout.
	 */
	IS_SYSTEM_ID("is_systemId", "VARCHAR"),
	IS_SYSTEM_TYPE("is_systemType", "VARCHAR"),
	IS_VERSION("is_version", "VARCHAR"),
    IS_CONNECTION_STATUS("is_connectionStatus", "VARCHAR"),  
	IS_LAST_CONNECTION("is_lastConnection", "BIGINT"),
	IS_LICENSE_LAST_UPDATE("is_licenceLastUpdate", "BIGINT"),
	IS_LICENSE_DURATION("is_licenceDuration", "BIGINT"),;
	
	/**
	 * Read on each builder call rather than captured, so a change through setTableName affects
	 * only statements built after it.
	 */
	private static String tableName = "velnonexConnection";
	
	private final String columnName;
    private final String columnType;
    
    VelnonexConnectionTableDef(final String columnName, final String columnType) {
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
    	VelnonexConnectionTableDef[] values = values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
        	stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    private static String getColumnDeclarations() {
        final VelnonexConnectionTableDef[] values = values();
        final StringBuilder sb = new StringBuilder();
        // The separator is added only before entries after the first, so the text starts
        // "is_systemId VARCHAR, is_systemType VARCHAR" and has no trailing comma.
        for (int i = 0; i < values.length; i++) {
            final VelnonexConnectionTableDef value = values[i];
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
     * Placeholders bind in this order: system id, type, version, status, last connection, license
     * last update, license duration.
     */
    public static String insertStatement() {
    	return "INSERT INTO " + tableName + " (" + IS_SYSTEM_ID + ", " + IS_SYSTEM_TYPE + ", " + IS_VERSION
    	+ ", " + IS_CONNECTION_STATUS + ", " + IS_LAST_CONNECTION
    	+ ", " + IS_LICENSE_LAST_UPDATE + ", " + IS_LICENSE_DURATION
    	+ ") VALUES (?,?,?,?,?,?,?)";
    }
    
    static String updateConnectionVersionStatement() {
		return "UPDATE "+tableName+" SET "+IS_VERSION+" = ? WHERE "+IS_SYSTEM_ID+" = ?";
	}
    
    static String updateConnectionStatement() {
		return "UPDATE "+tableName+" SET "+IS_CONNECTION_STATUS+" = ? WHERE "+IS_SYSTEM_ID+" = ?";
	}

	static String selectTypeOfConnectionStatement() {
		return "SELECT "+IS_SYSTEM_TYPE+" FROM "+tableName+" WHERE "+IS_SYSTEM_ID+" = ?";
	}

	static String deleteRemoteISConnectionStatement() {
		return "DELETE FROM "+tableName+" WHERE "+IS_SYSTEM_ID+" = ?";
	}
	
	/**
	 * Same as insertStatement but without the two license columns, which then get the column
	 * default; it has five placeholders.
	 */
	static String insertConnectionLogGUIStatement() {
    	return "INSERT INTO " + tableName + " (" + IS_SYSTEM_ID + ", " + IS_SYSTEM_TYPE + ", " + IS_VERSION
    	+ ", " + IS_CONNECTION_STATUS + ", " + IS_LAST_CONNECTION 
    	+ ") VALUES (?,?,?,?,?)";
    }

	static String updatePortalConnectionStatement() {
		return "UPDATE "+tableName+" SET "+IS_LAST_CONNECTION+" = ?  WHERE "+IS_SYSTEM_ID+" = ? ";
	}

	static String deletePortalConnectionConnectionStatement() {
		return "DELETE FROM "+tableName+" WHERE "+IS_SYSTEM_TYPE+" = 'Portal' and "+IS_SYSTEM_ID+" = ? ";
	}

	/**
	 * Bind order: status, last connection, license last update, license duration, version, then
	 * the system id that selects the row.
	 */
	static String updateLogConnectionStatement() {
		return "UPDATE "+tableName+" SET "+IS_CONNECTION_STATUS+"=?, "+IS_LAST_CONNECTION+"=?, " +
				IS_LICENSE_LAST_UPDATE+"=?, "+IS_LICENSE_DURATION+"=?, "+IS_VERSION+" = ?  WHERE "+IS_SYSTEM_ID+"=?";
	}
	static String updateConnectionStatusTimeStatement() {
		return "UPDATE "+tableName+" SET "+IS_CONNECTION_STATUS+"=?, "+IS_LAST_CONNECTION+"=?, "
		+IS_VERSION+" = ?  WHERE "+IS_SYSTEM_ID+" = ?";
	}
	static String deletePortalConnectionFromConnMangStatement() {
		
		// Takes no parameters and removes every row whose type equals either literal.
		return "DELETE FROM "+tableName+" WHERE "+IS_SYSTEM_TYPE+" = 'Portal (BPC)' OR "+IS_SYSTEM_TYPE+" = 'No portal'";
	}

	static String updateConnectionMangPortalStatement() {
		// Five placeholders set id, type, version, status and last connection on every row
		// matching either portal type literal, so more than one row can change.
		return "UPDATE "+tableName + " SET "+IS_SYSTEM_ID+" = ?  , "+IS_SYSTEM_TYPE+" = ?  , "+IS_VERSION+" = ?  , "+IS_CONNECTION_STATUS+" = ?  , "+IS_LAST_CONNECTION+" = ?  WHERE "+IS_SYSTEM_TYPE+" = 'Portal (BPC)' OR "+IS_SYSTEM_TYPE+" = 'No portal'";
	}

	static String updateConnectionMangProcessServerStatement() {
		return "UPDATE "+tableName + " SET "+IS_SYSTEM_ID+" = ?  , "+IS_SYSTEM_TYPE+" = ?  , "+IS_VERSION+" = ?  , "+IS_CONNECTION_STATUS+" = ?  , "+IS_LAST_CONNECTION+" = ?  WHERE "+IS_SYSTEM_TYPE+" = 'Process User Server (BPC)' OR "+IS_SYSTEM_TYPE+" = 'Process User Server (LDAP-Server)' OR "+IS_SYSTEM_TYPE+" = 'Process User Server (Keycloak)' OR "+IS_SYSTEM_TYPE+" = 'Process User Server (velnonex)'";
	}

	static String updateConnectionManagerStatement() {
		// Works like the portal and process server variants, but the type to match comes from a
		// sixth placeholder.
		return "UPDATE "+tableName+" SET "+IS_SYSTEM_ID+" = ?  ,"+IS_SYSTEM_TYPE+" = ?  , "+IS_VERSION+" = ?  , "+IS_CONNECTION_STATUS+" = ?  , "+IS_LAST_CONNECTION+" = ?  WHERE "+IS_SYSTEM_TYPE+" = ? ";
	}

	static String deleteConnectionManagerStatement() {
		return "DELETE FROM "+tableName+" WHERE "+IS_SYSTEM_TYPE+" = ? ";
	}
	
	public static void setTableName(String tableName) {
		VelnonexConnectionTableDef.tableName = tableName;
	}

	public String columnName() {
		return columnName;
	}
    
}
