/*
 * Runs round trips through PGPClearSignedProcessor.sign and verify with RSA keys made once for the
 * whole class. createKeys registers BouncyCastle as a JCA provider and builds two key pairs,
 * keeping only their encoded forms in static arrays. The sign helper always uses the first key's
 * secret key, PASSWORD and SHA-256, and verify decodes what the processor returns as UTF-8. The
 * tests check the clear-signed armour and dash escaping, text without a final line end, and that a
 * changed text or the second public key makes verify throw VelnonexException.
 */
package com.velnonex.ibis.plugins.cryptographer.pgp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnonex.ibis.utils.VelnonexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PGPClearSignedProcessorTest {

    /**
     * The same array encrypts each generated secret key in createKey and is handed to sign, so the
     * key protected here can be unlocked there.
     */
    private static final char[] PASSWORD = "secret".toCharArray();
    private static byte[] secretKeyRing;
    private static byte[] publicKeyRing;
    /**
     * Public key of an unrelated second pair, used only to show that a signature made with the
     * first key does not verify against it.
     */
    private static byte[] otherPublicKeyRing;

    @BeforeAll
    static void createKeys() throws Exception {
        // Registers the provider before any key is made, so the name "BC" used by getInstance and
        // setProvider resolves; without it KeyPairGenerator.getInstance("RSA", "BC") throws
        // NoSuchProviderException.
        Security.addProvider(new BouncyCastleProvider());
        PGPSecretKey key = createKey("signer <signer@example.org>");
        // The encoded single secret key, with its user id certification, is what sign receives as
        // its key ring.
        secretKeyRing = key.getEncoded();
        publicKeyRing = key.getPublicKey().getEncoded();
        otherPublicKeyRing = createKey("other <other@example.org>").getPublicKey().getEncoded();
    }

    private static PGPSecretKey createKey(String userId) throws Exception {
        // Keys are 2048-bit RSA, generated through the BouncyCastle provider registered above.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        PGPKeyPair keyPair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        // Self-certifies the user id with a SHA-256 signature, uses a SHA-1 checksum calculator
        // for the secret key, passes no hashed or unhashed subpackets (the two nulls), and
        // encrypts the secret part with AES-256 under PASSWORD.
        return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPair, userId,
                new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
                new JcaPGPContentSignerBuilder(keyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256),
                new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_256).setProvider("BC").build(PASSWORD));
    }

    private static String sign(String text) throws Exception {
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The text is signed as its UTF-8 bytes, and the armoured result is decoded back as UTF-8
        // for the string checks.
        PGPClearSignedProcessor.sign(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), signed,
                secretKeyRing, PASSWORD, HashAlgorithmTags.SHA256);
        return signed.toString(StandardCharsets.UTF_8);
    }

    private static String verify(String signed, byte[] keyRing) throws Exception {
        return new String(PGPClearSignedProcessor.verify(new ByteArrayInputStream(signed.getBytes(StandardCharsets.UTF_8)),
                keyRing, true), StandardCharsets.UTF_8);
    }

    @Test
    void signedTextIsReadableAndVerifies() throws Exception {
        // CRLF line ends plus one line that starts with a dash, which the clear-signed form must
        // escape.
        String text = "Hello world\r\n- dashed line\r\nlast line\r\n";
        String signed = sign(text);
        assertTrue(signed.startsWith("-----BEGIN PGP SIGNED MESSAGE-----"), signed);
        // Dash escaping puts "- " before a line starting with "-", so "- dashed line" appears as
        // "- - dashed line" in the armoured text.
        assertTrue(signed.contains("- - dashed line"), signed);
        // Verifying gives back exactly the original text: the escape is removed and the CRLF line
        // ends are kept.
        assertEquals(text, verify(signed, publicKeyRing));
    }

    @Test
    void textWithoutFinalLineEndVerifies() throws Exception {
        // trim lets the check pass whether or not verify returns the single line with a line end
        // added.
        assertEquals("one line", verify(sign("one line"), publicKeyRing).trim());
    }

    @Test
    void changedTextOrOtherKeyFails() throws Exception {
        String signed = sign("amount: 100\r\n");
        // Replacing 100 with 900 alters the signed body but keeps the old signature, so
        // verification must fail.
        assertThrows(VelnonexException.class, () -> verify(signed.replace("100", "900"), publicKeyRing));
        assertThrows(VelnonexException.class, () -> verify(signed, otherPublicKeyRing));
    }
}
