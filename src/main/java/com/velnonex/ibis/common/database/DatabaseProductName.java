/*
 * Each constant carries the product-name string that toString returns, and DBSyntaxFactory
 * compares these strings as case-sensitive prefixes of a reported database name to choose a syntax
 * generator.
 */
package com.velnonex.ibis.common.database;

/**
 * 
 * Enumeration lists all database products which are avaliable in this Application. 
 *
 */
public enum DatabaseProductName {
	
	H2("H2"),
	HSQL("HSQL Database Engine"),
	ORACLE("Oracle"),
	MYSQL("MySQL"),
	DB2("DB2"),
	SQL_SERVER("Microsoft SQL Server"),
	POSTGRESQL("PostgreSQL"),
	ADABAS_D("ADABAS D"),
	SYBASE("SQL Anywhere"),
	MARIADB("MariaDB"),
	UNKNOWN("UNKOWN");
	
	private final String productName;
	
	private DatabaseProductName(String productName){
		this.productName = productName;
	}
	
	@Override
	public String toString() {
		return productName;
	}

}
