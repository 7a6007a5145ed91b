/*
 * Supplies the PostgreSQL-specific column types, validation query, Infinispan database type and
 * JDBC driver timeouts to the shared flavour base class.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.infinispan.persistence.jdbc.DatabaseType;

public class PostgreSqlFlavour extends AbstractFlavour {

    @Override
    protected Properties getFlavourSpecificDriverProperties() {
        Properties result = new Properties();

        // Timeouts are passed to the driver in seconds
        result.setProperty("loginTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(this.getDBTimeoutInMilliseconds())));
        // toSeconds truncates, so 30000 ms gives "30", 1500 ms gives "1", and anything under 1000
        // ms gives "0". Both properties always get the same value.
        result.setProperty("socketTimeout", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(this.getDBTimeoutInMilliseconds())));

        return result;
    }

    @Override
    public DatabaseProductName getDatabaseProductName() {
        return DatabaseProductName.POSTGRESQL;
    }

    @Override
    public String getValidationQuery() {
        return "select 1";
    }

    @Override
    protected DatabaseType getISPNDatabaseType() {
        return DatabaseType.POSTGRES;
    }

    @Override
    public String getShortStringType() {
        return "varchar(255)";
    }

    @Override
    public String getMediumLengthStringIdASCIIType() {
        return "varchar(511)";
    }

    @Override
    public String getLongType() {
        // bigint is eight bytes, matching the range of a Java long.
        return "bigint";
    }

    @Override
    public String getBinaryType() {
        // bytea is PostgreSQL's variable-length binary type and takes the place of a BLOB.
        return "bytea";
    }

}
