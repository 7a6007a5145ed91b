/*
 * Runs CryptographerServerPlugin through EngineRun with module properties built in each test and
 * checks three of its modes. The first is an AES round trip, with refusals of a short password and
 * an unknown type. The second is CMS enveloped-data decryption, with the keystore passed as a
 * property. The third is an AWS signature version 4 HMAC chain that the test recomputes on its
 * own. The helpers build the module properties, self-signed certificates, the keystore and the
 * HMAC values that the plugin output is compared against.
 */
package com.velnonex.ibis.plugins.cryptographer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.plugins.EngineRun;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class CryptographerServerPluginTest {
    /**
     * Thirty-two characters long and used as the AES password in both directions; the round trip
     * only works because encryption and decryption get the same string.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    /**
     * Builds a fresh module on every call, so encryption and decryption share nothing but the
     * properties set here; only Type, Subtype and Password vary between calls.
     */
    private static String run(String type, String subtype, String key, String input) throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("Type", type);
        module.setProperty("Subtype", subtype);
        module.setProperty("Password", key);
        module.setProperty("AESKeyLength", "AES-256");
        // With BASE64 I/O the ciphertext comes out as text, which is what lets the test hand it
        // straight back as decryption input.
        module.setProperty("AESIOType", "BASE64");
        module.setProperty("isAESMessageDigest", "false");
        // The input is sent as UTF-8 bytes and the output read back as text; the third argument, a
        // workflow handler in the database tests, is null here.
        return EngineRun.run(CryptographerServerPlugin.class, module, null, input.getBytes(StandardCharsets.UTF_8)).text();
    }

    @Test
    void aesEncryptsAndDecryptsWithTheSameKey() throws Exception {
        String cipher = run("AES", "ENCRYPT", KEY, "Order 4711 & more");
        // The ciphertext may contain only Base64 characters; the ciphertext itself is the failure
        // message.
        assertTrue(cipher.matches("[A-Za-z0-9+/=]+"), cipher);
        assertEquals("Order 4711 & more", run("AES", "DECRYPT", KEY, cipher));

        // A nine-character password is expected to fail with AES-256 and surface as
        // VelnonexException.
        assertThrows(VelnonexException.class, () -> run("AES", "ENCRYPT", "too short", "x"));
        VelnonexException unknown = assertThrows(VelnonexException.class, () -> run("ROT13", "ENCRYPT", KEY, "x"));
        // The unknown Type is reported through a message key, so the check looks for that key
        // inside the message text.
        assertTrue(unknown.getMessage().contains("CryptographerUnknownType"), unknown.getMessage());
    }

    /**
     * Self-signed: subject and issuer are the same name, and the certificate is signed with the
     * pair's own private key. It has serial one and is valid from now for 86400000 ms, that is 24
     * hours.
     */
    private static X509Certificate certificate(KeyPair key, String name) throws Exception {
        X500Name subject = new X500Name("CN=" + name);
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, key.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
    }

    private static String decryptCms(KeyPair key, byte[] message) throws Exception {
        // Loading with nulls creates an empty JKS store. It is then filled with one private key
        // entry under alias "key", whose chain is a self-signed certificate for that same key.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        keyStore.setKeyEntry("key", key.getPrivate(), "pw".toCharArray(), new Certificate[] { certificate(key, "key") });
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The entry password and the store password are both "pw", the value later given as
        // CMS.Decrypt.Password, so one password opens both.
        keyStore.store(stored, "pw".toCharArray());
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("Type", "CMS_ASN1");
        module.setProperty("CMS.Decrypt", "true");
        // The stored keystore bytes are encoded by Encoder and carried as ASCII text in the
        // property, so the plugin receives the whole keystore from its configuration.
        module.setProperty("CMS.Decrypt.Keystore", new String(Encoder.encode(stored.toByteArray()), StandardCharsets.US_ASCII));
        module.setProperty("CMS.Decrypt.Alias", "key");
        module.setProperty("CMS.Decrypt.Password", "pw");
        return EngineRun.run(CryptographerServerPlugin.class, module, null, message).text();
    }

    /** A CMS message for two recipients is decrypted with the key of the one listed second; a key of neither is refused. */
    @Test
    void cmsDecryptsWithTheKeyOfAnyRecipient() throws Exception {
        // Registers Bouncy Castle so that the setProvider("BC") calls below resolve.
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair mine = generator.generateKeyPair();
        CMSEnvelopedDataGenerator envelope = new CMSEnvelopedDataGenerator();
        // DER sorts the recipients: the one named "a" comes before "b"
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate(mine, "b")).setProvider("BC"));
        // A throwaway key pair that is never kept; its recipient named "a" sorts ahead of ours,
        // which puts our recipient second.
        envelope.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate(generator.generateKeyPair(), "a")).setProvider("BC"));
        // The content is AES-128-CBC encrypted once, and its content key is wrapped for each
        // recipient's RSA public key.
        byte[] message = envelope.generate(new CMSProcessableByteArray("Order 4711".getBytes(StandardCharsets.UTF_8)),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider("BC").build()).getEncoded();

        assertEquals("Order 4711", decryptCms(mine, message));
        // Each generateKeyPair call yields a new pair, so this key matches neither recipient and
        // decryption must fail.
        assertThrows(VelnonexException.class, () -> decryptCms(generator.generateKeyPair(), message));
    }

    /**
     * HMAC-SHA256 of the UTF-8 content under a raw key, the single step that the signing-key chain
     * below repeats.
     */
    private static byte[] hmac(byte[] key, String content) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }

    /** An AWS signature version 4 configuration saved on an earlier day signs with the date of the run. */
    @Test
    void awsV4SignsWithTheCurrentDate() throws Exception {
        IBISPropertyHandler module = new IBISPropertyHandler();
        module.setProperty("Type", "AWS_4PASS_CRYPTOGRAPHER");
        module.setProperty("AWSv4Sig.Key", "to sign");
        // The stored date is an earlier day; the test expects the plugin to ignore it in favour of
        // the day of the run.
        module.setProperty("AWSv4Sig.Date", "20150830");
        module.setProperty("AWSv4Sig.Region", "us-east-1");
        module.setProperty("AWSv4Sig.Service", "iam");
        module.setProperty("AWSv4.PrivateKey", "secret");
        module.setProperty("AWSv4Sig.EncodingType", "UTF-8");
        // The input is empty: the string to sign comes from AWSv4Sig.Key, and the output is the
        // hex signature.
        String signature = EngineRun.run(CryptographerServerPlugin.class, module, null, new byte[0]).text();

        // Start of the signature version 4 signing-key chain: the first key is "AWS4" followed by
        // the private key, and the first message is today's date in yyyyMMdd form.
        byte[] key = hmac("AWS4secret".getBytes(StandardCharsets.UTF_8), new SimpleDateFormat("yyyyMMdd").format(new Date()));
        // Region, service and the fixed "aws4_request" are then each HMACed under the previous
        // result.
        key = hmac(hmac(hmac(key, "us-east-1"), "iam"), "aws4_request");
        // The final HMAC of the string to sign under the derived key, as lowercase hex, must equal
        // the plugin output exactly.
        assertEquals(Hex.encodeHexString(hmac(key, "to sign")), signature);
    }
}
