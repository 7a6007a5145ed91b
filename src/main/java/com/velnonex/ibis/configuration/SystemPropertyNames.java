/*
 * Collects the string keys of JVM system properties that the client refers to, both its own flags
 * and standard JVM keys such as os.name, java.version and user.home, so every caller uses one
 * spelling per key.
 */
package com.velnonex.ibis.configuration;

public interface SystemPropertyNames
{
    String NO_SERVER_NAME_IN_WINDOW_TITLE_PROPERTY = "com.velnonex.noServerNameInWindowTitle";
    String SHOW_EDT_VIOLATIONS_PROPERTY = "com.velnonex.showEDTViolations";
    String ACTIVATE_UI_DEBUG_MODE_PROPERTY = "com.velnonex.activateUIDebugMode";
    /**
     * The key for the client's own SAX driver setting is the short "sax.driver"; the standard SAX
     * key is kept separately as ORG_XML_SAX_DRIVER_PROPERTY.
     */
    String IBIS_INTERNAL_SAX_DRIVER_PROPERTY = "sax.driver";
    String ORG_XML_SAX_DRIVER_PROPERTY = "org.xml.sax.driver";
    String IBIS_CLIENT_IS_RUNNING_PROPERTY = "com.velnonex.ibis.client";
    String SUN_AWT_EXCEPTION_HANDLER_PROPERTY = "sun.awt.exception.handler";
    String SUN_AWT_NOERASEBACKGROUND_PROPERTY = "sun.awt.noerasebackground";
    String SUN_ARCH_DATA_MODEL_PROPERTY = "sun.arch.data.model"; // "32" versus "64"
    String FILE_ENCODING_PROPERTY = "file.encoding"; // "ISO-8859-1" or "UTF-8"
    String JAVA_LIBRARY_PATH_PROPERTY = "java.library.path";
    String JAVA_RUNTIME_NAME_PROPERTY = "java.runtime.name";
    String JAVA_VENDOR_PROPERTY = "java.vendor";
    String JAVA_VERSION_PROPERTY = "java.version";
    String JAVA_SPECIFICATION_VERSION_PROPERTY = "java.specification.version";
    String OS_NAME_PROPERTY = "os.name";
    String OS_VERSION_PROPERTY = "os.version";
    String USER_HOME_PROPERTY = "user.home"; // the user's home directory
    String VELNONEX_TOOLSET_WORKDIR_PROPERTY = "velnonex.toolset.workdir";
}
