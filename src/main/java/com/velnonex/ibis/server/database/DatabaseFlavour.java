package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;

import org.infinispan.persistence.jdbc.configuration.JdbcStringBasedStoreConfigurationBuilder;

/**
 * Interface for specific "flavours" of different database vendors.
 * 
 * Vendors of databases have different implementations of common standards like SQL and thus also driver
 * implementations. It is therefore necessary to deal with them differently as well.
 * 
 * This interface serves as abstraction of all these different database flavours and provides methods for obtaining the 
 * needed implementation specific values and functionality.
 */
public interface DatabaseFlavour {

	/**
	 * The timeout is kept in milliseconds. Each flavour converts it to the unit its driver
	 * expects.
	 */
	public long getDBTimeoutInMilliseconds();
	public void setDBTimeoutInMilliseconds(long timeoutInMilliseconds);

	public void setUser(String user);

	public void setPassword(String password);

	public void setUserConfiguredDriverProperties(Properties properties);

	public DatabaseProductName getDatabaseProductName();

	/**
	 * Returns a simple, non-destructive, fast query to check if the database is up and running. 
	 * Queries that access only meta tables are perfect. 
	 * @return a simple query statement
	 */
	public String getValidationQuery();

	/**
	 * Modifies the passed {@link JdbcStringBasedStoreConfigurationBuilder} to use a schema
	 * and table structure that does not potentially conflict with ordinary IBIS tables 
	 * (i.e. prefixes the table with ISPN and gives it different column names).
	 * 
	 * Additionally chooses correct SQL types depending on the target DBMS.
	 * 
	 * @param builder builder to modify
	 */
	public void applyISPNTableProperties(JdbcStringBasedStoreConfigurationBuilder builder);

	/**
	 * Returns the SQL equivalent of VARCHAR, holding up to 255 characters but also only up to 255 bytes
	 * @return the SQL Type name
	 */
	public String getShortStringType();

	/**
	 * Returns the SQL equivalent of a VARCHAR that can hold a medium length ASCII id string
	 * @return the SQL Type name
	 */
	public String getMediumLengthStringIdASCIIType();

	/**
	 * Returns the SQL equivalent of a BIGINT
	 * @return the SQL Type name
	 */
	public String getLongType();

	/**
	 * Returns the SQL equivalent of a BLOB
	 * @return the SQL Type name
	 */
	public String getBinaryType();
	
	/**
	 * Returns the properties to hand to the JDBC driver, including the credentials.
	 */
	public Properties getDriverProperties();

	/**
	 * Returns an extra storage clause for a LOB column. An empty string means none.
	 */
	public String getLobStorageSettings(String columnName);
}
