/*
 * Immutable holder for a key pair, its X.509 certificate and a private key.
 */
package com.velnonex.ibis.plugins.smime;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record SMIMECredential(KeyPair keyPair, X509Certificate x509Certificate, PrivateKey privateKey){}
