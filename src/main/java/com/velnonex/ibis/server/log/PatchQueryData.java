/*
 * Holds one patch statement for a logs database table: either an alter statement tied to a column
 * or a create statement for a whole table, depending on which constructor is used.
 */
package com.velnonex.ibis.server.log;

public class PatchQueryData {
	private String tableName;
	private String columnName;
	private String alterQuery;
	private String createQuery;
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName (String tableName) {
		this.tableName = tableName;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
	public String getCreateQuery() {
		return createQuery;
	}
	
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	public String getAlterQuery() {
		return alterQuery;
	}
	
	public void setAlterQuery(String alterQuery) {
		this.alterQuery = alterQuery;
	}
	
	public void setCreateQuery(String createQuery) {
		this.createQuery = createQuery;
	}

    public PatchQueryData(String tableName, String columnName, String alterQuery) {
        setTableName(tableName);
        setColumnName(columnName);
        setAlterQuery(alterQuery);
        setCreateQuery("");
    }
    
    /**
     * The fields of the other kind are set to empty strings rather than null, so callers can tell
     * the kind by which query is empty, and toString prints no nulls for them.
     */
    public PatchQueryData(String tableName, String createQuery) {
        setTableName(tableName);
        setColumnName("");
        setAlterQuery("");
        setCreateQuery(createQuery);
    }
    
    public String toString() {
    	return "tableName = " + tableName
    			+ ", columnName = " + columnName
    			+ ", alterQuery = " + alterQuery
    			+ ", createQuery = " + createQuery;
    }

}
