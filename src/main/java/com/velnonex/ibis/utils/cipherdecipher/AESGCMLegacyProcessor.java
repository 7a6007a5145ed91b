/*
 * Deciphers "AES-"-prefixed passwords with AES in GCM mode through the Bouncy Castle provider. The
 * strategy is a DecipherProcessor: canProcess checks the prefix, and decipherPassword strips the
 * prefix and hands the Base64 remainder to the shared Base64CipherDecryptor together with a Cipher
 * already set up for decryption. Each call first makes sure the provider is registered, then
 * builds a new Cipher from the transformation, the provider name and a fixed IV. No cipher state
 * is kept between calls.
 */
package com.velnonex.ibis.utils.cipherdecipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESGCMLegacyProcessor implements DecipherProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AESGCMLegacyProcessor.class);
    private static final String AES_PREFIX = "AES-";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String CIPHER_PROVIDER = "BC";
    /**
     * Eight zero bytes, since Java zero-fills new arrays. Any value encrypted for this processor
     * must have used the same IV, or the GCM tag check in doFinal fails.
     */
    protected static final byte[] NULL_BYTE_BLOCK8 = new byte[8];
    private static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
    private final Base64CipherDecryptor base64CipherDecryptor;


    public AESGCMLegacyProcessor(Base64CipherDecryptor base64CipherDecryptor) {
        this.base64CipherDecryptor = base64CipherDecryptor;
    }

    @Override
    public boolean canProcess(String cipheredPassword) {
        // A null argument throws NullPointerException here, because there is no isSet guard as in
        // AESProcessor.
        return cipheredPassword.startsWith(AES_PREFIX);
    }

    @Override
    public String getType() {
        return AES_PREFIX;
    }

    @Override
    public String getDecipheredPropertyValue(String s) {
        // Always throws, so property-value extraction through this processor never returns.
        throw new UnsupportedOperationException();
    }

    @Override
    public String decipherPassword(String cipheredPassword, SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, ShortBufferException, InvalidAlgorithmParameterException {
        LOGGER.debug("Entry: deciphering password using legacy AESGCM algorithm");

        // Registers the single static provider instance only when none is installed under its
        // name. Repeated calls therefore add nothing. Without it, getInstance with "BC" would
        // throw NoSuchProviderException.
        if (Security.getProvider(BOUNCY_CASTLE_PROVIDER.getName()) == null) {
            Security.addProvider(BOUNCY_CASTLE_PROVIDER);
        }
        final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(NULL_BYTE_BLOCK8);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

        // Assumes canProcess returned true. Input shorter than the four-character prefix throws
        // StringIndexOutOfBoundsException.
        String base64CipherText = cipheredPassword.substring(AES_PREFIX.length());
        return base64CipherDecryptor.decryptBase64CipherText(base64CipherText, cipher);
    }
}
