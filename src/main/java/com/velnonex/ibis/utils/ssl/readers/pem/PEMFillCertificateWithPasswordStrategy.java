/*
 * Reads every object from a PEM stream, collecting certificates in file order and keeping one key
 * pair, then writes the private key into the key store with those certificates as its chain.
 * Encrypted key pairs are decrypted with the password given at construction, which also protects
 * the stored key entry. Without a key pair nothing is written, so the caller's store stays empty.
 * Subclasses change the writing step and the alias through writeKeyPairAndCertificates and
 * getAliasForPrivateKey.
 */
package com.velnonex.ibis.utils.ssl.readers.pem;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class PEMFillCertificateWithPasswordStrategy implements PEMFillKeyStoreStrategy {

    private static final IBISTracer TRACER = IBISTracer.getTracer(PEMFillCertificateWithPasswordStrategy.class);

    public static final String PRIVATE_KEY_ALIAS = "0";
    /**
     * Used twice: to decrypt encrypted PEM keys and as the protection password of the stored key
     * entry.
     */
    private final char[] password;

    public PEMFillCertificateWithPasswordStrategy(final char[] password) {
        this.password = password;
    }

    @Override
    public void fillKeyStoreWithCertificates(final PEMParser pemParser, final KeyStore keyStore) throws IOException, KeyStoreException, CertificateException {
        final List<Certificate> certificates = new ArrayList<>();

        // Converts Bouncy Castle PEM key structures into JCA KeyPair objects through the provider
        // named "BC".
        final JcaPEMKeyConverter pemKeyConverter = new JcaPEMKeyConverter().setProvider("BC");
        // Built up front even when no encrypted key appears; it is only invoked for
        // PEMEncryptedKeyPair objects.
        final PEMDecryptorProvider decryptProvider = new JcePEMDecryptorProviderBuilder().build(password);

        PrivateKey privateKey = null;
        KeyPair keyPair = null;
        Object object;
        // readObject returns null at the end of the input, which ends the loop; objects of types
        // not tested below are skipped.
        while ((object = pemParser.readObject()) != null) {
            if (TRACER.isDebugEnabled()) {
                TRACER.debug("fillKeyStoreWithCertificates(): found=" + object.getClass().getCanonicalName());
            }
            if (object instanceof X509CertificateHolder) {
                final X509Certificate certificate = IBISKeyUtils.convertCertificateFromHolder((X509CertificateHolder) object);
                certificates.add(certificate);
            } else if (object instanceof PEMEncryptedKeyPair) {
                // Each of the three key branches replaces keyPair, so in a file with two keys only
                // the later one survives.
                final PEMKeyPair decryptedKeyPair = ((PEMEncryptedKeyPair) object).decryptKeyPair(decryptProvider);
                keyPair = pemKeyConverter.getKeyPair(decryptedKeyPair);
            } else if (object instanceof PEMKeyPair) {
                keyPair = pemKeyConverter.getKeyPair((PEMKeyPair) object);
            } else if (object instanceof KeyPair) {
                // A KeyPair already in JCA form is taken as is.
                keyPair = (KeyPair) object;
            }
        }

        if (keyPair != null) {
            // Only the private half is kept; the public key of the pair is dropped.
            privateKey = keyPair.getPrivate();
        }

        writeKeyPairAndCertificates(keyStore, certificates, privateKey, password);
    }

    protected void writeKeyPairAndCertificates(final KeyStore keyStore, final List<Certificate> certificates, final PrivateKey privateKey,
            final char[] password) throws KeyStoreException {
        if (privateKey != null) {
            // The list is in file order, so the first certificate in the PEM becomes the head of
            // the chain stored with the key.
            final Certificate[] chain = certificates.toArray(new Certificate[certificates.size()]);
            // Any entry already under this alias is replaced.
            keyStore.setKeyEntry(getAliasForPrivateKey(), privateKey, password, chain);
        }
    }

    /**
     * Overridden by PEMFillPrivateKeyOrCertificatesWithPasswordStrategy; because
     * writeKeyPairAndCertificates calls it dynamically, the subclass's key lands under the
     * subclass alias.
     */
    protected String getAliasForPrivateKey() {
        return PRIVATE_KEY_ALIAS;
    }

}
