package com.velnonex.ibis.configuration.utils;

import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ssl.IBISKeyUtils;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Interprets raw bytes as a JKS keystore, then as PEM, then as a single DER certificate. The first
 * format that succeeds wins; getKeyStore returns null if none does.
 */
public class KeyStoreHelper {

    private static final IBISTracer TRACER = IBISTracer.getTracer(KeyStoreHelper.class);

    private final byte[] data;
    private KeyStore keyStore;
    private String usedAlias;
    private String usedSecKey;

    public KeyStoreHelper(byte[] data) {
        this.data = data;
    }

    public void startImport() {
        // First try JKS keystore format
        try {
            TRACER.debug("Try to determine JKS.");
            KeyStore ks = KeyStore.getInstance("JKS");
            // With a null password, KeyStore.load does not check keystore integrity.
            ks.load(new FastByteArrayInputStream(data), null);
            keyStore = ks;
        } catch (Exception t) {
            // Failures are only debug-logged so the next format is tried.
            TRACER.debug(t);
        }

        // Try PEM format
        if (keyStore == null) {
            importPemTypeCertificate();
        }

        // now try DER-type certificates
        if (keyStore == null) {
            try {
                TRACER.debug("Try to determine DER certificate.");
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate cert = cf.generateCertificate(new FastByteArrayInputStream(data));
                KeyStore ks = KeyStore.getInstance("JKS");
                // Loading from null creates an empty keystore.
                ks.load(null, null);
                // The alias is set here and in the PEM path. After a JKS load, usedAlias and
                // usedSecKey stay null.
                usedAlias = "Imported";
                ks.setCertificateEntry(usedAlias, cert);
                keyStore = ks;
            } catch (Exception ex) {
                TRACER.debug(ex);
            }
        }
    }

    private void importPemTypeCertificate() {
        try {
            TRACER.debug("Try to determine PEM.");

            // PEM content is read as US-ASCII text.
            PEMParser pemParser = new PEMParser(new StringReader(new String(data, StandardCharsets.US_ASCII)));

            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);

            Object o;
            PrivateKey pk = null;
            List<java.security.cert.Certificate> certs = new ArrayList<>();

            // we need to distinguish between certificate, keys etc

            while ((o = pemParser.readObject()) != null) {
                TRACER.debug("Inside PEM: " + o.getClass().getName());
                if (o instanceof X509CertificateHolder) {
                    X509Certificate certificate = IBISKeyUtils.convertCertificateFromHolder((X509CertificateHolder) o);
                    certs.add(certificate);
                } else if (o instanceof PEMKeyPair) {
                    // Needs the "BC" provider to be registered. Otherwise the exception abandons
                    // the whole PEM import.
                    KeyPair keyPair = new JcaPEMKeyConverter().setProvider("BC").getKeyPair((PEMKeyPair) o);
                    pk = keyPair.getPrivate();
                } else if (o instanceof KeyPair) {
                    KeyPair pair = (KeyPair) o;
                    pk = pair.getPrivate();
                } else if (o instanceof PrivateKeyInfo) {
                    pk = new JcaPEMKeyConverter().setProvider("BC").getPrivateKey((PrivateKeyInfo) o);
                }
            }
            pemParser.close();

            // A key takes precedence, with all certificates stored as its chain under one alias.
            if (pk != null) {
                TRACER.debug("Found private key");

                usedAlias = "Imported private key";
                usedSecKey = "KEY_PASSWORD_PLACEHOLDER";
                // The key entry is protected with this fixed value; getUsedSecKey returns it so
                // the entry can be read back.
                ks.setKeyEntry(usedAlias, pk, usedSecKey.toCharArray(), certs.toArray(new java.security.cert.Certificate[0]));
                keyStore = ks;
            } else if (!certs.isEmpty()) {
                TRACER.debug("Found certificates.");
                for (int i = 0; i < certs.size(); i++) {
                    // Certificates alone are stored as Imported0, Imported1, and so on, and
                    // usedAlias stays null.
                    ks.setCertificateEntry("Imported" + i, certs.get(i));
                }
                keyStore = ks;
            }
        } catch (Exception ex) {
            // keyStore is assigned only at the end, so any failure leaves it null and the DER
            // attempt follows.
            TRACER.debug(ex);
        }
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getUsedAlias() {
        return usedAlias;
    }

    public String getUsedSecKey() {
        return usedSecKey;
    }
}
