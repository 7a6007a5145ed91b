/*
 * Holds constants only; the class is final and its private constructor means it is never
 * instantiated.
 */
package com.velnonex.ibis.portal.bpc;

/**
 * Constants shared by the BPC deployment on the server and its dialogs in the client.
 */
public final class BPCDeploymentConstants {

    /** The name proposed for a new API key created in the BPC portal server. */
    public static final String DEFAULT_API_KEY_NAME = "velnonex API key";

    private BPCDeploymentConstants() {
    }
}
