/*
 * One pass over an open PEM parser that writes what it finds into a given, already loaded key
 * store; each implementation decides which objects become entries.
 */
package com.velnonex.ibis.utils.ssl.readers.pem;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import org.bouncycastle.openssl.PEMParser;

public interface PEMFillKeyStoreStrategy {

    void fillKeyStoreWithCertificates(PEMParser pemParser, KeyStore keyStore) throws IOException, KeyStoreException, CertificateException;

}
