/*
 * Encrypts and decrypts passwords with AES in GCM mode, writing and parsing text that carries a
 * fixed prefix. cipherPassword draws a fresh IV from the injected SecureRandom for every value and
 * joins the Base64 IV and cipher text with a colon. decipherPassword splits that form back apart
 * and decrypts with the same IV and tag length. canProcess and getType expose the prefix so a
 * caller can pick this processor for a stored value.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Ciphers with AES/GCM and a random 12 byte IV per value. The result is
 * "AESGCM-" + Base64(IV) + ":" + Base64(cipher text with tag).
 */
public class AESGCMProcessor implements CipherProcessor, DecipherProcessor {

    private static final String AESGCM_PREFIX = "AESGCM-";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM requires that an IV never repeat under one key, so every cipherPassword call draws a new
     * one.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a tag of this length when encrypting and checks it when decrypting, so both
     * directions must use the same value.
     */
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * A colon is not in the Base64 alphabet, so splitting a well-formed value on it yields exactly
     * the IV and the cipher text.
     */
    private static final String SEPARATOR = ":";

    private final SecureRandom secureRandom;

    AESGCMProcessor(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    @Override
    public String cipherPassword(String data, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException {
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        // The output is the plaintext length plus 16 tag bytes. For example, an 8-byte password
        // gives 24 bytes, which Base64 encodes as 32 characters.
        byte[] cipherText = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = Base64.getEncoder();
        return AESGCM_PREFIX + encoder.encodeToString(iv) + SEPARATOR + encoder.encodeToString(cipherText);
    }

    @Override
    public boolean canProcess(String cipheredPassword) {
        return cipheredPassword != null && cipheredPassword.startsWith(AESGCM_PREFIX);
    }

    @Override
    public String getType() {
        return AESGCM_PREFIX;
    }

    @Override
    public String getDecipheredPropertyValue(String cipheredPassword) {
        // Only strips the prefix, leaving the IV:ciphertext text undecrypted.
        return StringUtils.removeStart(cipheredPassword, AESGCM_PREFIX);
    }

    @Override
    public String decipherPassword(String cipheredPassword, SecretKey secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException {
        String[] parts = cipheredPassword.substring(AESGCM_PREFIX.length()).split(SEPARATOR);
        // split drops trailing empty strings, so a value with no colon, or one ending in a colon,
        // gives one part and is rejected here before any decoding.
        if (parts.length != 2) {
            throw new IllegalBlockSizeException("Not an AESGCM cipher text");
        }
        Base64.Decoder decoder = Base64.getDecoder();
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, decoder.decode(parts[0])));
        // doFinal checks the tag and throws a BadPaddingException subtype if the key, IV or cipher
        // text do not match.
        return new String(cipher.doFinal(decoder.decode(parts[1])), StandardCharsets.UTF_8);
    }
}
