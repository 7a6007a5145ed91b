/*
 * Picks a NativeSyntax subclass from a database product name by testing case-sensitive prefixes in
 * a fixed order: MySQL or MariaDB, Oracle, H2, SQL Server, PostgreSQL, DB2. Any other name,
 * including HSQL, ADABAS D, SQL Anywhere or an unset name, yields DefaultSyntax. The
 * property-based overloads read metadata through DBUtils, take its DB_PRODUCT value and pass it to
 * the string overload. The single-argument overload creates each generator with a fresh
 * IBISPropertyHandler and overrides getTableDatatypes to return an empty list.
 */
package com.velnonex.ibis.common.database.syntax;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Collections;
import java.util.List;

import org.dom4j.Document;

/**
 * 
 * This factory creates the SQL syntax generator matching the
 * underlying Database.
 * 
 */
public class DBSyntaxFactory {
	/**
	 * Prevents instances; every entry point is a static getInstance overload.
	 */
	private DBSyntaxFactory(){}
	
	public static NativeSyntax getInstance(IBISPropertyHandler props)   {
		// Fetches metadata for the given properties and hands it to the metadata overload, which
		// only extracts the product name from it.
		Document metadata = DBUtils.getMetadata(props, "");
		return getInstance(props, metadata);
	}
	
	public static NativeSyntax getInstance(IBISPropertyHandler props, Document metaData)  {
		// If DB_PRODUCT is missing or unset, no prefix test matches and DefaultSyntax is returned.
		String dbName = DBUtils.getMetadataProperty(metaData, "DB_PRODUCT");
		return getInstance(props, dbName);
	}

	
	public static NativeSyntax getInstance(IBISPropertyHandler props,
			String dbName) {
		// The order matters only where one name could be the prefix of another. The test is
		// case-sensitive, so "mysql" falls through to DefaultSyntax.
		if(startsWithOrEquals(dbName, DatabaseProductName.MYSQL.toString()) || startsWithOrEquals(dbName, DatabaseProductName.MARIADB.toString())) {
			return new MySQLSyntax(props);
		}else if(startsWithOrEquals(dbName, DatabaseProductName.ORACLE.toString())){
			return new OracleSyntax(props);
		}else if(startsWithOrEquals(dbName, DatabaseProductName.H2.toString())){
			return new H2Syntax(props);
		}else if(startsWithOrEquals(dbName, DatabaseProductName.SQL_SERVER.toString())){
			return new MSSQLSyntax(props);
		}else if(startsWithOrEquals(dbName, DatabaseProductName.POSTGRESQL.toString())){
			return new PostgreSQLSyntax(props);
		}else if(startsWithOrEquals(dbName, DatabaseProductName.DB2.toString())){
			return new DB2Syntax(props);
		}else {
			return new DefaultSyntax(props);
		}
	}
	
	
	
	
	/**
	 * 
	 * fetch an Database-syntax generator, without an active Connection, using the input dbName
	 * 
	 * @param dbName dbType to get a suitable syntax-generator
	 * 
	 * @return a syntax-generator 
	 */
	public static NativeSyntax getInstance(String dbName) {
		if(startsWithOrEquals(dbName, DatabaseProductName.MYSQL.toString()) || startsWithOrEquals(dbName, DatabaseProductName.MARIADB.toString())) {
			// Each branch returns an anonymous subclass whose getTableDatatypes yields an
			// immutable empty list. It therefore works from the name alone, with a newly
			// constructed property handler.
			return new MySQLSyntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props){
					return Collections.emptyList();
				}
			};
		}else if(startsWithOrEquals(dbName, DatabaseProductName.ORACLE.toString())){
			return new OracleSyntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
			};
		}else if(startsWithOrEquals(dbName, DatabaseProductName.H2.toString())){
			return new H2Syntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
				
			};
		}else if(startsWithOrEquals(dbName, DatabaseProductName.SQL_SERVER.toString())){
			return new MSSQLSyntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
				
			};
		}else if(startsWithOrEquals(dbName, DatabaseProductName.POSTGRESQL.toString())){
			return new PostgreSQLSyntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
				
			};
		}else if(startsWithOrEquals(dbName, DatabaseProductName.DB2.toString())){
			return new DB2Syntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
				
			};
		}else {
			return new DefaultSyntax(new IBISPropertyHandler()){
				@Override
				List<TypeInfo> getTableDatatypes(IBISPropertyHandler props) {
					return Collections.emptyList();
				}
			};
		}
	}
	
	
	/** 
	 * 
	 * if checked-String equals or is a prefix of stringToCheck this method will return <tt>true</tt>
	 * 
	 * @param stringToCheck input string to check
	 * @param checked what the stringToCheck is compared to.
	 * 
	 * @return true if checked equals or is a prefix of stringToCheck 
	 */
	private static boolean startsWithOrEquals(String stringToCheck, String checked) {
		// Null or unset input can never match, so it goes to the final else branch.
		if(StringUtil.isNotSet(stringToCheck)) {
			return false;
		}
		
		// A case-sensitive prefix test, so "Oracle" and "Oracle Database" both match ORACLE. An
		// exact match already returns true here.
		if(stringToCheck.startsWith(checked)) {
			return true;
		}
		
		if(stringToCheck.equals(checked)) {
			return true;
		}
		return false;
	}
	
}
