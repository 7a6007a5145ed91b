/*
 * Creates an RSA key pair with a self-signed X.509 certificate for it, using Bouncy Castle, and
 * turns a certificate or key into PEM text. Keys are generated in the constructor, so each
 * instance has its own pair.
 */
package com.velnonex.ibis.plugins;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A fresh RSA key pair with a self-signed certificate, for the plugins that sign, encrypt or read certificates. */
public final class TestKeys {
    public final KeyPair keys;
    public final X509Certificate certificate;

    public TestKeys(String commonName) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // The same name is used as both subject and issuer, and the certificate is signed with its
        // own private key, which makes it self-signed.
        X500Name name = new X500Name("CN=" + commonName + ",O=Test");
        long now = System.currentTimeMillis();
        // The creation time in milliseconds is also the serial number. Validity starts 60,000 ms
        // (one minute) before now, so a check whose clock runs slightly behind still accepts it,
        // and it ends 86,400,000 ms (one day) after now.
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60_000),
                new Date(now + 86_400_000L), name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    public String pem() throws Exception {
        return pem(certificate);
    }

    /** A certificate, public or private key in PEM. */
    public static String pem(Object object) throws Exception {
        // The writer is closed at the end of the try block, which flushes it, so the text is read
        // only after the block.
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString();
    }
}
