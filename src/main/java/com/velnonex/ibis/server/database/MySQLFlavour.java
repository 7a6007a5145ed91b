/*
 * Supplies the MySQL-specific column types, validation query, Infinispan database type and JDBC
 * driver properties to the shared flavour base class. Every method returns a fixed value except
 * the driver properties, which are built from the inherited database timeout.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;

import org.infinispan.persistence.jdbc.DatabaseType;

public class MySQLFlavour extends AbstractFlavour {

    @Override
    public DatabaseProductName getDatabaseProductName() {
        return DatabaseProductName.MYSQL;
    }

    @Override
    public String getValidationQuery() {
        return "select 1";
    }

    @Override
    public String getShortStringType()
    {
        return "VARCHAR(255)";
    }

    @Override
    public String getMediumLengthStringIdASCIIType() {
        // latin1 stores one byte per character, so this 511-character id column takes at most 511
        // bytes in an index key whatever the table's default character set is.
        return "VARCHAR(511) CHARACTER SET latin1";
    }

    @Override
    public String getLongType()
    {
        return "BIGINT";
    }

    @Override
    public String getBinaryType() {
        return "LONGBLOB";
    }

    @Override
    protected DatabaseType getISPNDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public Properties getFlavourSpecificDriverProperties() {
        Properties result = new Properties();

        // Both Connector/J timeouts take milliseconds, so the inherited value is passed
        // unconverted.
        result.setProperty("connectTimeout", String.valueOf(this.getDBTimeoutInMilliseconds()));
        result.setProperty("socketTimeout", String.valueOf(this.getDBTimeoutInMilliseconds()));

        return result;
    }
}
