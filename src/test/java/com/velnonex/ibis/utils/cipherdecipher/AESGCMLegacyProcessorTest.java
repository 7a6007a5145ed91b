/*
 * Checks that AESGCMLegacyProcessor recognises and deciphers a password stored in legacy form,
 * built here with the JDK's AES/GCM cipher, and that a different key is refused by the GCM tag
 * check.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AESGCMLegacyProcessorTest {

    private static final SecretKey KEY = new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "AES");

    private static String cipherLegacy(String plain, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128-bit tag and an 8-byte all-zero IV; the test passes only if the processor deciphers
        // with the same two parameters.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, new byte[8]));
        return "AES-" + Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void deciphersAStoredLegacyPasswordAndRefusesAnotherKey() throws Exception {
        AESGCMLegacyProcessor processor = new AESGCMLegacyProcessor(new Base64CipherDecryptor());
        // The ü makes the round trip depend on UTF-8 on both sides.
        String stored = cipherLegacy("s3cret-Passwort-ü", KEY);

        assertTrue(processor.canProcess(stored));
        // The Base64 body is unchanged, so only the prefix decides recognition.
        assertFalse(processor.canProcess("DES-" + stored.substring(4)));
        assertEquals("s3cret-Passwort-ü", processor.decipherPassword(stored, KEY));

        SecretKey other = new SecretKeySpec("fedcba9876543210".getBytes(StandardCharsets.US_ASCII), "AES");
        // A wrong key fails GCM authentication with an exception rather than yielding garbled
        // text.
        assertThrows(AEADBadTagException.class, () -> processor.decipherPassword(stored, other));
    }
}
