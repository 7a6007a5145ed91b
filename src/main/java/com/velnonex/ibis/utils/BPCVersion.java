/*
 * Holds version strings for BPC and for its interaction, documentation and web-app front and back
 * ends, loaded from a properties resource through a given class loader. fetchActualBPCVersion
 * reads the resource and puts the BPC version in bpcVersion. It copies the single modules version
 * into all six module fields. If the resource is missing or unreadable, the error is logged and an
 * instance with all fields null is returned, so callers must handle null. The setters let callers
 * change single values after loading.
 */
package com.velnonex.ibis.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BPCVersion {

    private final static IBISTracer TRACER = IBISTracer.getTracer(BPCVersion.class);

    private String bpcVersion;

    /**
     * When loaded from the resource, all six module fields always hold the same value.
     */
    private String interactionFEVersion;
    private String interactionBEVersion;
    private String documentationFEVersion;
    private String documentationBEVersion;
    private String webAppFEVersion;
    private String webAppBEVersion;

    private static final String BPC_VERSION_PROPERTY = "bpc.version";
    private static final String BPC_IS_MODULES_VERSION_PROPERTY = "bpcIsModules.version";
    /**
     * Looked up through ClassLoader.getResourceAsStream, so the path is taken from the class-path
     * root and has no leading slash.
     */
    private static final String BPC_VERSION_PROPERTIES = "com/velnonex/ibis/utils/bpcversion.properties";


    public String getInteractionFEVersion() {
        return interactionFEVersion;
    }

    public void setInteractionFEVersion(String interactionFEVersion) {
        this.interactionFEVersion = interactionFEVersion;
    }

    public String getInteractionBEVersion() {
        return interactionBEVersion;
    }

    public void setInteractionBEVersion(String interactionBEVersion) {
        this.interactionBEVersion = interactionBEVersion;
    }

    public String getDocumentationFEVersion() {
        return documentationFEVersion;
    }

    public void setDocumentationFEVersion(String documentationFEVersion) {
        this.documentationFEVersion = documentationFEVersion;
    }

    public String getDocumentationBEVersion() {
        return documentationBEVersion;
    }

    public void setDocumentationBEVersion(String documentationBEVersion) {
        this.documentationBEVersion = documentationBEVersion;
    }

    public String getBpcVersion() {
        return bpcVersion;
    }

    public void setBpcVersion(String bpcVersion) {
        this.bpcVersion = bpcVersion;
    }

    public String getWebAppFEVersion() {
        return webAppFEVersion;
    }

    public void setWebAppFEVersion(String webAppFEVersion) {
        this.webAppFEVersion = webAppFEVersion;
    }

    public String getWebAppBEVersion() {
        return webAppBEVersion;
    }

    public void setWebAppBEVersion(String webAppBEVersion) {
        this.webAppBEVersion = webAppBEVersion;
    }


    /**
     * try-with-resources closes the stream on every path. A null stream means the resource is
     * absent, and it is reported as an IOException so the caller treats it like a read error.
     */
    private static Properties getBPCVersionProperties(ClassLoader cl) throws IOException {
        try (InputStream is = cl.getResourceAsStream(BPC_VERSION_PROPERTIES)) {
            TRACER.debug("Enter in getBPCVersionProperties method :---> ");
            if (is == null) {
                throw new IOException("Resource not found: " + BPC_VERSION_PROPERTIES);
            }
            Properties versionProps = new Properties();
            versionProps.load(is);
            TRACER.debug(" <--- Exit from getBPCVersionProperties method");
            return versionProps;
        }
    }

    public static BPCVersion fetchActualBPCVersion(ClassLoader cl) {

        try {
            Properties versionProps = getBPCVersionProperties(cl);
            // A key missing from the file yields an empty string rather than null, so only a
            // failed load leaves fields null.
            return createBPCModuleReleaseVersion(
                    versionProps.getProperty(BPC_VERSION_PROPERTY, ""),
                    versionProps.getProperty(BPC_IS_MODULES_VERSION_PROPERTY, ""));
        } catch (IOException e) {
            // The failure is logged but not thrown, so startup continues with an empty version
            // object.
            TRACER.error("[" + BPCVersion.class.getName() +
                    "] Could not load version from file " + BPC_VERSION_PROPERTIES, e);
            return new BPCVersion();
        }
    }

    /**
     * Creates a BPCVersion instance holding the versions of the different modules BPC contains
     *
     * @param bpcModulesVersion   BPC version
     * @param bpcIsModulesVersion version used for all the interaction, documentation and web app modules
     * @return the filled BPCVersion
     */
    private static BPCVersion createBPCModuleReleaseVersion(String bpcModulesVersion, String bpcIsModulesVersion) {

        // Each module field gets the same shared value, while bpcVersion gets its own.
        BPCVersion bpcVersion = new BPCVersion();

        bpcVersion.setInteractionFEVersion(bpcIsModulesVersion);
        bpcVersion.setInteractionBEVersion(bpcIsModulesVersion);
        bpcVersion.setDocumentationFEVersion(bpcIsModulesVersion);
        bpcVersion.setDocumentationBEVersion(bpcIsModulesVersion);
        bpcVersion.setWebAppFEVersion(bpcIsModulesVersion);
        bpcVersion.setWebAppBEVersion(bpcIsModulesVersion);
        bpcVersion.setBpcVersion(bpcModulesVersion);

        return bpcVersion;
    }
}
