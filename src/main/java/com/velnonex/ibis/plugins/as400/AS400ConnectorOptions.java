/*
 * Property keys shared by the wizard panel, which stores the connector settings, and the runtime
 * connector, which reads them.
 */
package com.velnonex.ibis.plugins.as400;

/**
 * all options of the AS400 Connector
 */
public class AS400ConnectorOptions {
    
    public static final String AS400_ADDRESS = "as400.address";
    public static final String AS400_LOGIN = "as400.login";
    public static final String AS400_PASSWORD = "as400.password";
    public static final String AS400_DEBUG = "as400.debug";
    public static final String AS400_PROGNAME = "as400.progname";
}
