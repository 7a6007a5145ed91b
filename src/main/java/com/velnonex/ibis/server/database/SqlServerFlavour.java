/*
 * Supplies the SQL Server-specific column types, validation query, Infinispan database type and
 * driver timeouts to the shared flavour base class.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.infinispan.persistence.jdbc.DatabaseType;

public class SqlServerFlavour extends AbstractFlavour {

	@Override
	protected Properties getFlavourSpecificDriverProperties() {
        Properties result = new Properties();

        // The login timeout is passed in seconds, the lock timeout in milliseconds
        result.setProperty("loginTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(this.getDBTimeoutInMilliseconds())));
        // With a timeout of 45000 ms, loginTimeout becomes "45" while lockTimeout stays "45000". A
        // timeout under 1000 ms truncates loginTimeout to "0".
        result.setProperty("lockTimeout", String.valueOf(this.getDBTimeoutInMilliseconds()));

        return result;
	}

	@Override
	public DatabaseProductName getDatabaseProductName() {
        return DatabaseProductName.SQL_SERVER;
	}

	@Override
	public String getValidationQuery() {
		return "SELECT 1";
	}

	@Override
	protected DatabaseType getISPNDatabaseType() {
		return DatabaseType.SQL_SERVER;
	}

	@Override
	public String getShortStringType() {
		return "VARCHAR(255)";
	}

	@Override
	public String getMediumLengthStringIdASCIIType() {
		return "VARCHAR(511)";
	}

	@Override
	public String getLongType() {
		return "BIGINT";
	}

	@Override
	public String getBinaryType() {
		// IMAGE is SQL Server's variable-length binary column type.
		return "IMAGE";
	}
}
