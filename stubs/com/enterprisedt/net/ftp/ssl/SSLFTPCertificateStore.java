// Stand-in for edtFTPj/PRO's certificate store of SSLFTPClient, which no package registry serves: the certificates the
// client trusts as roots of a server's certificate chain.
package com.enterprisedt.net.ftp.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

public class SSLFTPCertificateStore {
    private final KeyStore store;

    public SSLFTPCertificateStore() {
        try {
            store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
        } catch (java.io.IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create a certificate store", e);
        }
    }

    /** Adds every certificate of the key store. */
    public void importKeyStore(KeyStore keyStore) {
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                java.security.cert.Certificate c = keyStore.getCertificate(alias);
                if (c != null) store.setCertificateEntry(alias, c);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot read the certificates of the key store: " + e.getMessage(), e);
        }
    }

    KeyStore keyStore() { return store; }

    boolean isEmpty() throws GeneralSecurityException { return store.size() == 0; }
}
