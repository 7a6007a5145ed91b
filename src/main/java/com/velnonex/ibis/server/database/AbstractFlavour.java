/*
 * Shared base for database flavours. It keeps the connection settings set from outside (timeout,
 * user, password and user-configured driver properties) and merges them with each subclass's
 * driver defaults into one set of driver properties. It also lays out the Infinispan JDBC store
 * table with an ISPN prefix and fixed column names, taking the dialect and the column SQL types
 * from the subclass.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Properties;

import org.infinispan.persistence.jdbc.DatabaseType;
import org.infinispan.persistence.jdbc.configuration.JdbcStringBasedStoreConfigurationBuilder;

public abstract class AbstractFlavour implements DatabaseFlavour {

	private static final IBISTracer Tracer = IBISTracer.getTracer(AbstractFlavour.class);
	/**
	 * The factory sets this from the configured socket timeout, and subclasses read it through
	 * getDBTimeoutInMilliseconds to build their timeout properties.
	 */
	private long socketTimeoutInMilliseconds;
	private String password;
	private String user;
	private Properties userConfiguredDriverProperties;

	public long getDBTimeoutInMilliseconds() {
		return this.socketTimeoutInMilliseconds;
	}

	public void setDBTimeoutInMilliseconds(long timeoutInMilliseconds) {
		this.socketTimeoutInMilliseconds = timeoutInMilliseconds;
	}

	protected abstract Properties getFlavourSpecificDriverProperties();

	@Override
	public abstract DatabaseProductName getDatabaseProductName();
	@Override
	public abstract String getValidationQuery();
	protected abstract DatabaseType getISPNDatabaseType();

	public void applyISPNTableProperties(JdbcStringBasedStoreConfigurationBuilder builder) {
		builder.dialect(getISPNDatabaseType());
		builder.table().tableNamePrefix("ISPN");
		builder.table().idColumnName("ID").idColumnType(getShortStringType());
		builder.table().timestampColumnName("TIMESTAMP").timestampColumnType(getLongType());
		builder.table().dataColumnName("DATA").dataColumnType(getBinaryType());
	}

	public abstract String getShortStringType();
	public abstract String getMediumLengthStringIdASCIIType();
	public abstract String getLongType();
	public abstract String getBinaryType();

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserConfiguredDriverProperties(Properties properties) {
		this.userConfiguredDriverProperties = properties;
	}

	@Override
	public Properties getDriverProperties() {
		// Flavour-specific entries become defaults of the result, so getProperty falls back to
		// them, while the user, password and user-configured entries set below take precedence.
		Properties result = new Properties(getFlavourSpecificDriverProperties());
		// A missing user is only traced. Execution goes on without setting the property.
		if (this.user == null) {
			try {
				throw new VelnonexException("Database user not found");
			} catch (VelnonexException e) {
				Tracer.error("Database user not found : " , e );
			}
		}
		if (this.user != null) {
			result.setProperty("user", this.user);
		}
		if (this.password != null) {
			result.setProperty("password", this.password);
		}
		// Applied last, so a user-configured user or password key replaces the value set above.
		if (userConfiguredDriverProperties != null) {
			result.putAll(this.userConfiguredDriverProperties);
		}
		return result;
	}

	@Override
	public String getLobStorageSettings(String fieldName) {
		return "";
	}

}
