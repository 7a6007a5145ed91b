/*
 * Defines the table that records uploaded keys and certificates, one constant per column, and
 * builds its SQL from the shared table name. The insert stores ten of the eleven columns. Updates
 * refresh validity and certificate details for one name and property pair, and the expired-key
 * query reports entries ordered by validity.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexKeyManagerTableDef {    
    IS_NAME("is_name", "VARCHAR"),
    IS_PROPERTY_NAME("is_propertyName", "VARCHAR"),
    IS_DESCRIPTION("is_description", "VARCHAR"),
    IS_TAG("is_tag", "VARCHAR"),
    IS_TYPE("is_type", "VARCHAR"),
    IS_URL("is_URL", "VARCHAR"),
    IS_VALIDITY("is_validity", "BIGINT"),
    IS_VALIDITY_CLIENT("is_validityClient", "BIGINT"),
    IS_OWNER("is_owner", "VARCHAR"),// who has uploaded the key
    IS_SERIAL_NUMBER("is_serial_number","VARCHAR"), // serial number of the uploaded cer/key
    IS_SUBJECT("is_subject", "VARCHAR");
    
    
    /**
     * Read on each builder call, so setTableName affects only statements built afterwards.
     */
    private static String tableName = "velnonexKeyManager";

    private final String columnName;
    private final String columnType;

    VelnonexKeyManagerTableDef(final String columnName, final String columnType) {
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
    	VelnonexKeyManagerTableDef[] values = values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    private static String getColumnDeclarations() {
        final VelnonexKeyManagerTableDef[] values = values();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            final VelnonexKeyManagerTableDef value = values[i];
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
     * Lists ten columns with ten placeholders and leaves is_validityClient out, so that column
     * gets its default on insert.
     */
    public static String insertStatement() {
    	return "INSERT INTO " + tableName + " (" + IS_NAME + ", " + IS_PROPERTY_NAME
    	+ ", " + IS_DESCRIPTION + ", " + IS_TAG + ", " + IS_TYPE + ", " + IS_URL
    	+ ", " + IS_VALIDITY + ", " + IS_OWNER + ", " + IS_SERIAL_NUMBER + ", " + IS_SUBJECT
    	+ ") VALUES (?,?,?,?,?,?,?,?,?,?)";
    }
    
	static String selectDistinctKeyPropDescStatement() {
		return "SELECT DISTINCT " + IS_DESCRIPTION + " FROM " + tableName;
	}
	/**
	 * Bind order: validity, serial number, subject, then the name and property name that identify
	 * the row.
	 */
	static String updateKeyManagerStatement() {
		return "UPDATE "+tableName+" SET "+IS_VALIDITY+"=?, "+IS_SERIAL_NUMBER+"=?, "+IS_SUBJECT+"=? WHERE " +
				IS_NAME+" = ? AND "+IS_PROPERTY_NAME+" =? ";
	}
	/**
	 * A validity of 0 never matches, so such keys are never reported. Other keys below the bound
	 * limit come back soonest-expiring first, with eight columns and without the serial number,
	 * subject or client validity.
	 */
	static String selectExpiredKeysStatement() {
		return "SELECT "+IS_NAME+", "+IS_PROPERTY_NAME+", "+IS_DESCRIPTION+", "+IS_TAG+", "+IS_TYPE+", "+IS_URL+", "+IS_VALIDITY+", "+IS_OWNER+" FROM "+tableName+
		" WHERE "+IS_VALIDITY+" < ? AND "+IS_VALIDITY+" <> 0 ORDER BY "+IS_VALIDITY+" ASC ";
	}
	static public void setTableName(String tableName) {
		VelnonexKeyManagerTableDef.tableName = tableName;
	}
	public String columnName() {
		return columnName;
	}
}
