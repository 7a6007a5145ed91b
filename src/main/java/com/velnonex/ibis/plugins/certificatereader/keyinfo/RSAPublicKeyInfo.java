/*
 * Summarises an RSA public key as a dom4j element whose text is the modulus bit length, with the
 * modulus as a formatted byte string and the exponent in decimal as children. Each getter guards
 * on a null modulus, returning 0, null or zero respectively.
 */
package com.velnonex.ibis.plugins.certificatereader.keyinfo;

import com.velnonex.ibis.plugins.certificatereader.X509CertExtensionsFormatter;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RSAPublicKeyInfo implements PublicKeyInfo {

    private final RSAPublicKey key;
    private final X509CertExtensionsFormatter formatter = new X509CertExtensionsFormatter();

    public RSAPublicKeyInfo(PublicKey publicKey) {
        this.key = (RSAPublicKey) publicKey;
    }

    /**
     * bitLength excludes the sign bit, so a modulus between 2^2047 and 2^2048 reports 2048.
     */
    public int getPublicKeyLength() {
        if (key.getModulus() != null) {
            return key.getModulus().bitLength();
        }
        return 0;
    }

    public String getPublicKeyModulus() {
        if (key.getModulus() != null) { //RSA-Key...
            // toByteArray gives two's complement, so a modulus with its top bit set gains a
            // leading zero byte; a 2048-bit modulus yields 257 bytes before formatting.
            return formatter.getByteHexString(key.getModulus().toByteArray());
        }

        return null;
    }

    public BigInteger getPublicKeyExponent() {
        if (key.getModulus() != null) { //RSA-Key...
            return key.getPublicExponent();
        }
        return BigInteger.valueOf(0);
    }

    @Override
    public Element getKeyInfoAsNode() {
        Element rsaKey = DocumentHelper.createElement("rsaPublicKey");
        rsaKey.setText(String.valueOf(getPublicKeyLength()));
        rsaKey.addElement("modulus").setText(getPublicKeyModulus());
        rsaKey.addElement("exponent").setText(String.valueOf(getPublicKeyExponent()));
        return rsaKey;
    }
}
