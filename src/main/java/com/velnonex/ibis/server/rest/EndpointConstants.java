/*
 * Holds string keys shared by the REST endpoints for request parameters and properties; the
 * private constructor throws, so the class serves only its constants.
 */
package com.velnonex.ibis.server.rest;

/**
 * Contains parameters and property names needed/generated within the
 * IBIS REST endpoints.
 *
 */
public class EndpointConstants {

    /**
     * Throwing here also blocks instantiation through reflection, which can bypass the private
     * modifier.
     */
    private EndpointConstants() {
        throw new IllegalStateException("Constants class");
    }

    public static final String RULE_FILE_NAME = "ruleFileName";
    public static final String RULE_FILE = "ruleFile";

    public static final String QUALIFIER_FILE = "qualifierFile";

    public static final String KEYSTORE_FILE_CONTENT = "keystoreFileContent";

    public static final String PROPERTY_NAME = "propertyName";

    public static final String OWNER = "owner";

    public static final String KEYSTORE_FILE = "keystoreFile";

    public static final String ALIAS = "alias";

    public static final String PRIVATE_KEY_PASSWORD = "privateKeyPassword";

    public static final String DRIVER = "Driver";
    public static final String PLUGIN = "Plugin";

    public static final String LIBRARY_FILE_NAME = "libraryFileName";
    public static final String LIBRARY = "libraryFile";
    public static final String LIBRARY_TYPE = "libraryType";

    public static final String DIAGRAM_NAME = "diagramName";
    public static final String MODULE_NAME = "moduleName";
    public static final String REPOSITORY_FILE_WITH_PATH = "repositoryFilePath";

    /**
     * Same value as RULE_FILE_NAME, so both constants read and write the same key.
     */
    public static final String EDI_RULE_FILENAME = "ruleFileName";
}
