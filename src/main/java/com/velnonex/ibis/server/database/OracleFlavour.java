/*
 * Supplies the Oracle-specific column types, validation query, Infinispan database type, driver
 * timeout properties and LOB storage clause to the shared flavour base class.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;

import java.util.Properties;

import org.infinispan.persistence.jdbc.DatabaseType;

public class OracleFlavour extends AbstractFlavour {

    @Override
    public DatabaseProductName getDatabaseProductName() {
        return DatabaseProductName.ORACLE;
    }

    @Override
    public String getValidationQuery() {
        // Oracle requires a FROM clause in every SELECT, so the one-row DUAL table is used.
        return "select 1 from dual";
    }

    @Override
    public String getShortStringType() {
        return "VARCHAR2(255)";
    }

    @Override
    public String getMediumLengthStringIdASCIIType() {
        return "VARCHAR2(511)";
    }

    @Override
    public String getLongType()
    {
        // NUMERIC without a precision maps to Oracle's NUMBER, which is wide enough for any Java
        // long.
        return "NUMERIC";
    }

    @Override
    public String getBinaryType() {
        return "BLOB";
    }

    @Override
    protected DatabaseType getISPNDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    public Properties getFlavourSpecificDriverProperties() {
        Properties result = new Properties();

        // The connect timeout and both read timeouts get the same inherited millisecond value,
        // unconverted.
        result.setProperty("oracle.net.CONNECT_TIMEOUT", String.valueOf(this.getDBTimeoutInMilliseconds()));
        result.setProperty("oracle.jdbc.ReadTimeout", String.valueOf(this.getDBTimeoutInMilliseconds()));
        result.setProperty("oracle.net.READ_TIMEOUT", String.valueOf(this.getDBTimeoutInMilliseconds()));

        return result;
    }

    @Override
    public String getLobStorageSettings(String fieldName) {
        // fieldName is inserted as given, so DATA yields LOB (DATA) STORE AS SECUREFILE.
        return "LOB ("+fieldName+") STORE AS SECUREFILE";
    }

}
