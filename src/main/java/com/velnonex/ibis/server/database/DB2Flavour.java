/*
 * Supplies DB2 specifics: a validation query against the SYSIBM dummy table, the DB2 dialect for
 * the Infinispan store, and column types, including a non-logged 2G BLOB for binary data.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.infinispan.persistence.jdbc.DatabaseType;

public class DB2Flavour extends AbstractFlavour {

	@Override
	protected Properties getFlavourSpecificDriverProperties() {
		Properties result = new Properties();
		// The millisecond timeout is truncated to whole seconds and used for three timeouts. For
		// example, 1500 ms gives 1, and anything below 1000 ms gives 0.
		result.setProperty("connectionTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(getDBTimeoutInMilliseconds())));
		result.setProperty("blockingReadConnectionTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(getDBTimeoutInMilliseconds())));
		result.setProperty("commandTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(getDBTimeoutInMilliseconds())));
		return result;
	}

	@Override
	public DatabaseProductName getDatabaseProductName() {
		return DatabaseProductName.DB2;
	}

	@Override
	public String getValidationQuery() {
		return "SELECT 1 FROM SYSIBM.SYSDUMMY1";
	}

	@Override
	protected DatabaseType getISPNDatabaseType() {
		return DatabaseType.DB2;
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
		return "BLOB(2G) NOT LOGGED";
	}

}
