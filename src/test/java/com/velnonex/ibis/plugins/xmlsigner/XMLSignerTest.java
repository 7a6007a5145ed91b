/*
 * Tests XML signing and certificate path checking. The first test signs an order with a generated
 * key pair, stored the way the module properties expect: PEM text passed through Encoder.encode.
 * It verifies the signed message with the public key alone and expects a changed message to be
 * refused with the key XMlSignVerifyInvalidSignature. The second test builds a list from a
 * self-signed root out of the JVM's default trust store and a leaf issued by a CA that store does
 * not hold. The handler must reject that list even though the root is trusted.
 */
package com.velnonex.ibis.plugins.xmlsigner;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.plugins.TestKeys;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.jupiter.api.Test;

/** Signs a message with a private and public key, then verifies it with the public key, as the wizard stores the keys. */
class XMLSignerTest {

    /**
     * PEM is ASCII, so US-ASCII is used both to get its bytes and to read the encoded result back
     * as a String.
     */
    private static String key(String pem) {
        return new String(Encoder.encode(pem.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
    }

    @Test
    void signedMessageVerifiesAndATamperedOneDoesNot() throws Exception {
        TestKeys keys = new TestKeys("Signer");
        IBISPropertyHandler sign = new IBISPropertyHandler();
        sign.setProperty("xml.sign", "true");
        sign.setProperty("xml.private.key", key(TestKeys.pem(keys.keys.getPrivate())));
        sign.setProperty("xml.public.key", key(TestKeys.pem(keys.keys.getPublic())));
        String signed = EngineRun.run(XMLSigner.class, sign, null, "<order><id>1</id></order>".getBytes(StandardCharsets.UTF_8)).text();
        // The Signature element is placed inside order, right after id, in the XML-DSig namespace,
        // so the signature travels within the signed element.
        assertTrue(signed.contains("<order><id>1</id><Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">"), signed);

        IBISPropertyHandler verify = new IBISPropertyHandler();
        // The verifying module gets only the public key, with no private key.
        verify.setProperty("xml.verify", "true");
        verify.setProperty("xml.public.key", key(TestKeys.pem(keys.keys.getPublic())));
        String verified = EngineRun.run(XMLSigner.class, verify, null, signed.getBytes(StandardCharsets.UTF_8)).text();
        assertTrue(verified.contains("<id>1</id>"), verified);
        // Changing the id after signing alters the signed content, so the digest no longer matches
        // and verification must throw.
        String tampered = signed.replace("<id>1</id>", "<id>2</id>");
        Exception refused = assertThrows(Exception.class, () -> EngineRun.run(XMLSigner.class, verify, null, tampered.getBytes(StandardCharsets.UTF_8)));
        assertTrue(refused.getMessage().contains("XMlSignVerifyInvalidSignature"), refused.getMessage());
    }

    /** A signer certificate from an unknown issuer does not pass because a root the JVM trusts is in the same list. */
    @Test
    void untrustedSignerIsNotAcceptedThroughATrustedRootInTheList() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore loads the JVM's default trusted certificates.
        tmf.init((KeyStore) null);
        // Picks any currently valid self-signed certificate among the accepted issuers to serve as
        // a trusted root. orElseThrow stops the test if there is none.
        X509Certificate root = Arrays.stream(((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers())
                .filter(c -> c.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && c.getNotAfter().after(new Date()))
                .findFirst().orElseThrow();
        TestKeys issuer = new TestKeys("Unknown CA");
        TestKeys signer = new TestKeys("Signer");
        long now = System.currentTimeMillis();
        // The leaf names Unknown CA as its issuer and is signed with that CA's private key. It has
        // serial 1 and is valid from a minute ago for one day.
        X509Certificate leaf = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Unknown CA,O=Test"), BigInteger.ONE, new Date(now - 60_000), new Date(now + 86_400_000L),
                new X500Name("CN=Signer,O=Test"), signer.keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.keys.getPrivate())));
        XMLSignerX509CertificateKeyHandler handler = new XMLSignerX509CertificateKeyHandler();
        // A list holding only the trusted root passes, so the root on its own is accepted.
        handler.validatePath(List.of(root));
        // The leaf comes first, and the root is not its issuer, so path validation fails. Having
        // the trusted root in the same list does not make the leaf acceptable.
        assertThrows(CertPathValidatorException.class, () -> handler.validatePath(List.of(leaf, root)));
    }
}
