/*
 * Provides SQL type names and keyword fragments, with their surrounding spaces built in, for
 * assembling statement strings by concatenation. The members are protected in a final class, so in
 * practice they are reachable only from this package.
 */
package com.velnonex.ibis.server.log;

public final class LogsDBConstants {

    // Datentypen
    protected static final String VARCHAR = "VARCHAR";
    protected static final String BIGINT = "BIGINT";
    protected static final String BIT = "BIT";
    protected static final String VARCHAR256 = "VARCHAR(256)";

    // Commands
    protected static final String SELECT = "SELECT ";
    protected static final String FROM = " FROM ";
    protected static final String WHERE_KEY = " WHERE ";
    /**
     * VALUE, IS_WHERE and AND_JOIN each carry one ? placeholder, so every use adds one JDBC
     * parameter to bind.
     */
    protected static final String VALUE = " = ? ";
    protected static final String SET = " SET ";
    protected static final String OR_KEY = " OR ";
    protected static final String UPDATE = "UPDATE ";
    protected static final String IS_WHERE = " = ? WHERE ";
    protected static final String DELETE_FROM = "DELETE FROM ";
    protected static final String AND_JOIN = " = ? AND ";
    protected static final String SELECT_FROM = "SELECT * FROM ";

}
