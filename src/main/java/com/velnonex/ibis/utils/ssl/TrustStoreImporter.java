package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.TrustStoreReader;
import com.velnonex.ibis.utils.ssl.readers.der.DERTrustStoreReader;
import com.velnonex.ibis.utils.ssl.readers.jks.JKSKeyStoreReader;
import com.velnonex.ibis.utils.ssl.readers.pem.PEMKeyStoreReader;

import java.io.File;
import java.security.KeyStore;

public class TrustStoreImporter {

    /**
     * Order matters: the first reader that returns a non-null store wins, so JKS is tried before
     * DER and PEM.
     */
    private static final TrustStoreReader[] READERS = new TrustStoreReader[] {
            new JKSKeyStoreReader(), // trust store reader for binary JKS trust stores
            new DERTrustStoreReader(), // trust store reader for binary DER trust stores
            new PEMKeyStoreReader(), // trust store reader for textual PEM trust stores
    };


    /**
     * Same as the two-argument form, with a null password.
     */
    public KeyStore importTrustStoreFromFile(final File trustStoreFile) throws EmptyKeyStoreException {
        return importTrustStoreFromFile(trustStoreFile, null);
    }

    public KeyStore importTrustStoreFromFile(final File trustStoreFile, char[] trustStorePassword)
            throws EmptyKeyStoreException {
        KeyStore trustStore = null;

        if (trustStoreFile == null) {
            throw new IllegalArgumentException("Trust store file is null!");
        }

        // try all readers:
        // JKS: binary key store
        // DER: binary certificate store
        // PEM: textual certificate store
        for (TrustStoreReader reader : READERS) {
            // A null result means this reader built no store from the file, so the next reader is
            // tried. If every reader returns null, the method returns null.
            trustStore = reader.buildTrustStore(trustStoreFile, trustStorePassword);
            if (trustStore != null) {
                break;
            }
        }

        return trustStore;
    }

}
