/*
 * Holds the property keys that the IGUASU connector's UI and property handling share, plus a
 * default timeout; the private constructor keeps the class from being instantiated.
 */
package com.velnonex.ibis.plugins.iguasu.ui;

public class IGUASUConnectorUIConstants {

    private IGUASUConnectorUIConstants() {

    }

    public static final String IGUASU_URL_KEY = "IguasuURL";
    public static final String OPTION_SSL_TRUSTSTORE = "SSLTrustStore";
    public static final String OPTION_SSL_TRUSTSTORE_PASS = "SSlTrustStorePass";
    public static final String OPTION_SSL_KEYSTORE = "SSLKeyStore";
    public static final String OPTION_SSL_KEYSTORE_PASS = "SSLKeyStorePass";
    public static final String IGUASU_CALLABLE_FLOW_KEY = "IguasuCallableFlowKey";
    public static final String IGUASU_CALLABLE_FLOW_NAME = "IguasuCallableFlowName";
    public static final String IGUASU_CALLABLE_FLOW_DESCRIPTION = "IguasuCallableFlowDescription";
    public static final String TIMEOUT_INTERVAL = "TimeoutInterval";
    public static final String OPTION_SSL_AUTH_SERVER = "SSLAuthServer";
    public static final String OPTION_SSL_AUTH_CLIENT = "SSLAuthClient";
    public static final int DEFAULT_TIMEOUT_VALUE = 600;
    public static final String KEY_FILE = "keyFile";
    /**
     * IGUASUPropertyHandler compares this with the server and client auth options; a match stores
     * only an alias property instead of a store path and password.
     */
    public static final String ALIAS_TEXT = "aliasText";

}
