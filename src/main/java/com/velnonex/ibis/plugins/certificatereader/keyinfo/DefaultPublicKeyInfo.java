package com.velnonex.ibis.plugins.certificatereader.keyinfo;

import java.security.PublicKey;

import org.dom4j.Element;

/**
 * This is the default public key info summary, which is used for public keys other then the supported
 * ones (RSA and EC-based keys).
 * This class simply does nothing.
 */
class DefaultPublicKeyInfo implements PublicKeyInfo {
    DefaultPublicKeyInfo(PublicKey publicKey) {

    }

    /**
     * Always returns null, so callers must handle a missing key-info node.
     */
    @Override
    public Element getKeyInfoAsNode() {
        return null;
    }
}
