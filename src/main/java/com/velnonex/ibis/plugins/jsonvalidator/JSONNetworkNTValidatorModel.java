/*
 * Holds the options of a JSON schema validator as seven immutable values: six switches and a
 * schema version string. The values come from constructor arguments or from a property handler
 * under short fixed keys. saveTo writes them back under those same keys, so a saved configuration
 * reads back unchanged. The class only stores the values; it neither checks the version string nor
 * acts on the switches.
 */
package com.velnonex.ibis.plugins.jsonvalidator;

import com.velnonex.ibis.utils.IBISPropertyHandler;

public class JSONNetworkNTValidatorModel {

    /**
     * These keys carry no prefix, so they share a namespace with every other entry in the handler
     * passed in.
     */
    private static final String FAIL_FAST = "FailFast";
    private static final String DEBUG = "Debug";
    private static final String STRICT_KEYWORD_CHECK = "StrictKeywordCheck";
    private static final String FORMAT_ASSERTIONS = "FormatAssertions";
    private static final String SCHEMA_VERIFICATION = "SchemaVerification";
    private static final String AUTODETECT_VERSION = "AutoDetectVersion";
    private static final String JSON_SCHEMA_VERSION = "JSONSchemaVersion";


    private final boolean failFast;
    private final boolean strictKeywordCheck;
    private final boolean enableDebug;
    private final boolean formatAssertions;
    private final boolean schemaVerification;
    private final boolean autodetectVersion;
    private final String jsonSchemaVersion;

    /**
     * All six switches are positional booleans, so swapping two arguments still compiles. The
     * parameter order also differs from the order used in saveTo.
     */
    public JSONNetworkNTValidatorModel(boolean failFast, boolean strictKeywordCheck,
                                       boolean enableDebug, boolean formatAssertions,
                                       boolean schemaVerification,
                                       boolean autodetectVersion, String jsonSchemaVersion) {
        this.failFast = failFast;
        this.strictKeywordCheck = strictKeywordCheck;
        this.enableDebug = enableDebug;
        this.formatAssertions = formatAssertions;
        this.schemaVerification = schemaVerification;
        this.autodetectVersion = autodetectVersion;
        this.jsonSchemaVersion = jsonSchemaVersion;
    }

    /**
     * Each missing key falls back on its own. Format assertions and version autodetection default
     * to on, and the other four switches default to off.
     */
    public JSONNetworkNTValidatorModel(IBISPropertyHandler propertyHandler) {
        this.failFast = propertyHandler.getBoolProperty(FAIL_FAST, false);
        this.strictKeywordCheck = propertyHandler.getBoolProperty(STRICT_KEYWORD_CHECK, false);
        this.enableDebug = propertyHandler.getBoolProperty(DEBUG, false);
        this.formatAssertions = propertyHandler.getBoolProperty(FORMAT_ASSERTIONS, true);
        this.schemaVerification = propertyHandler.getBoolProperty(SCHEMA_VERIFICATION, false);
        this.autodetectVersion = propertyHandler.getBoolProperty(AUTODETECT_VERSION,true);
        // The version string is taken as stored, with 2020_12 as the fallback; nothing checks that
        // it names a supported version.
        this.jsonSchemaVersion = propertyHandler.getProperty(JSON_SCHEMA_VERSION,"2020_12");
    }

    public boolean isSchemaVerificationEnabled() {
        return schemaVerification;
    }

    public boolean isFormatAssertionsEnabled() {
        return formatAssertions;
    }

    public boolean isFailFastEnabled() {
        return failFast;
    }

    public boolean isStrictKeywordCheckEnabled() {
        return strictKeywordCheck;
    }

    public boolean isDebugEnabled() {
        return enableDebug;
    }

    public boolean isAutodetectVersion() {
        return autodetectVersion;
    }

    public String getJSONSchemaVersion() {
        return jsonSchemaVersion;
    }

    /**
     * All seven values are written, including the version string. Unlike
     * JSONDocumentSettings.toPropertyHandler, this fills a handler supplied by the caller instead
     * of creating a new one.
     */
    public void saveTo(IBISPropertyHandler propertyHandler) {
        propertyHandler.setProperty(DEBUG, enableDebug);
        propertyHandler.setProperty(FAIL_FAST, failFast);
        propertyHandler.setProperty(STRICT_KEYWORD_CHECK, strictKeywordCheck);
        propertyHandler.setProperty(FORMAT_ASSERTIONS, formatAssertions);
        propertyHandler.setProperty(SCHEMA_VERIFICATION, schemaVerification);
        propertyHandler.setProperty(AUTODETECT_VERSION, autodetectVersion);
        propertyHandler.setProperty(JSON_SCHEMA_VERSION, jsonSchemaVersion);
    }
}
