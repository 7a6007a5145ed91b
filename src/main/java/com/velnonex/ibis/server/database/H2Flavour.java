/*
 * Supplies H2 specifics: a trivial validation query, the H2 dialect for the Infinispan store, and
 * column types with a BLOB capped at 52428800 bytes.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;

import org.infinispan.persistence.jdbc.DatabaseType;

public class H2Flavour extends AbstractFlavour {

	public DatabaseProductName getDatabaseProductName() {
		return DatabaseProductName.H2;
	}

	public String getValidationQuery() {
		return "select 1";
	}

	public String getShortStringType() {
		return "VARCHAR(255)";
	}

	public String getMediumLengthStringIdASCIIType() {
		return "VARCHAR(511)";
	}

	public String getLongType() {
		return "BIGINT";
	}

	public String getBinaryType() {
		return "BLOB(52428800)"; // defaults to 50 mb
	}

	@Override
	protected DatabaseType getISPNDatabaseType() {
		return DatabaseType.H2;
	}

	@Override
	protected Properties getFlavourSpecificDriverProperties() {
		Properties result = new Properties();
		// Unlike the DB2 flavour, this passes the timeout on in milliseconds without converting
		// it.
		result.setProperty("h2.socketConnectTimeout", String.valueOf(getDBTimeoutInMilliseconds()));
		return result;
	}
}
