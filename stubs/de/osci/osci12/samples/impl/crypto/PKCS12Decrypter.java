// Stand-in for OSCI-Transport 1.2 (de.osci.osci12), which no package registry serves; the OSCI intermediary is a host that is not rebuilt:
// decrypts with the private key of a PKCS#12 file (its first key entry).
package de.osci.osci12.samples.impl.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

public class PKCS12Decrypter {
    private final PrivateKey key;
    private final X509Certificate certificate;

    public PKCS12Decrypter(InputStream pkcs12, String password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(pkcs12, password.toCharArray());
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(alias)) {
                key = (PrivateKey) ks.getKey(alias, password.toCharArray());
                certificate = (X509Certificate) ks.getCertificate(alias);
                return;
            }
        }
        throw new GeneralSecurityException("The PKCS#12 file holds no private key");
    }

    public X509Certificate getCertificate() { return certificate; }

    /** Unwraps a key that was wrapped with this key's certificate. */
    public java.security.Key unwrap(byte[] wrapped, String algorithm) throws GeneralSecurityException {
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        c.init(javax.crypto.Cipher.UNWRAP_MODE, key);
        return c.unwrap(wrapped, algorithm, javax.crypto.Cipher.SECRET_KEY);
    }
}
