/*
 * Chooses a PublicKeyInfo by the key's algorithm name, matched exactly and case-sensitively
 * against RSA and EC; any other algorithm gets the default summary, whose node is null.
 */
package com.velnonex.ibis.plugins.certificatereader.keyinfo;

import java.security.PublicKey;

public class PublicKeyInfoFactory {

    public static final String RSA = "RSA";
    public static final String EC = "EC";

    public static PublicKeyInfo getPublicKeyInfo(PublicKey publicKey) {
        if (publicKey.getAlgorithm().equals(RSA)) {
            return new RSAPublicKeyInfo(publicKey);
        } else if (publicKey.getAlgorithm().equals(EC)) {
            return new ECPublicKeyInfo(publicKey);
        }
        return new DefaultPublicKeyInfo(publicKey);
    }
}
